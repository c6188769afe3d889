/*
 * Holds API frame definitions parsed from a folder of XML files. It answers two queries on them:
 * the distinct protocol names across all frames, and the frames of one protocol that apply to a
 * device, sorted by FrameTextComparator. readAPIFrames must run first; until then the list is
 * empty and both queries return empty lists.
 */
package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;
import com.pelviza.xctung.ui.framesgenerator.tools.XMLFrameParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;

public class FramesGeneratorAPIFramesManager {
    /**
     * The stored list of FramesGeneratorAPIFrame objects, replaced rather than merged on each
     * read.
     */
    private ArrayList frames;

    public FramesGeneratorAPIFramesManager() {
        frames = new ArrayList();
    }

    public void readAPIFrames(String folder)
    {
        readAPIFrames(folder, null);
    }

    public void readAPIFrames(String folder, IProgressMonitor monitor)
    {
        // The parser's result replaces the previous frames. The monitor may be null, as the
        // one-argument overload passes.
        frames = XMLFrameParser.parseXMLFiles(folder, monitor);
    }

    public ArrayList getProtocols()
    {
        ArrayList protocols = new ArrayList();
        // Collects protocol names in first-seen order without duplicates. For example, frames
        // listing [A,B] and [B,C] give [A,B,C].
        for (Iterator<FramesGeneratorAPIFrame> i = frames.iterator(); i.hasNext();) {
            FramesGeneratorAPIFrame aif = i.next();
            for (Iterator<String> p = aif.getProtocols().iterator(); p.hasNext();) {
                String prot = p.next();
                if (!protocols.contains(prot))
                    protocols.add(prot);
            }
        }
        return protocols;
    }

    public ArrayList getProtocolFrames(String protocol)
    {
        return getProtocolFrames(protocol, null);
    }

    public ArrayList getProtocolFrames(String protocol, XBeeDevice device)
    {
        ArrayList filteredFrames = new ArrayList();
        // A frame qualifies when its protocol list contains the requested name; frames with a null
        // list are skipped.
        for (Iterator i = frames.iterator(); i.hasNext();) {
            FramesGeneratorAPIFrame aif = (FramesGeneratorAPIFrame)i.next();
            if (aif.getProtocols() == null)
                continue;
            if (aif.getProtocols().contains(protocol)) {
                // With no device, or with the "All" protocol, every matching frame is kept without
                // the hardware check.
                if (device == null) {
                    filteredFrames.add(aif);
                    continue;
                }
                if (protocol.equals("All")) {
                    filteredFrames.add(aif);
                    continue;
                }
                // Otherwise the device's hardware version becomes a HardwareVersionEnum, or null
                // when the device reports none. The frame is kept unless its exclusions contain
                // that value.
                HardwareVersionEnum deviceHV = device.getHardwareVersion() == null ? null
                        : HardwareVersionEnum.get(device.getHardwareVersion().getValue());
                if (!aif.getExclusions().contains(deviceHV))
                    filteredFrames.add(aif);
            }
        }
        // The filtered copy is sorted before it is returned; the stored frames keep their order.
        Collections.sort(filteredFrames, new FrameTextComparator(this));
        return filteredFrames;
    }


}

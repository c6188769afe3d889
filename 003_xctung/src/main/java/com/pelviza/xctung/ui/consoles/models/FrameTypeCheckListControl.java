package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.packet.XBeeAPIType;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.framesgenerator.models.FramesGeneratorAPIFrame;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * A control to display a list of check box items with frame types. 
 * 
 */
public class FrameTypeCheckListControl extends AbstractCheckItemListControl {
	
	/**
	 * A label provider for the frame types displayed in the control.
	 * 
	 */
	static class FrameTypeLabelProvider extends LabelProvider {
		
		private FrameTypeCheckListControl cListControl;
		
		/**
		 * Instantiates a new <code>FrameTypeLabelProvider</code> object with 
		 * the given parameters.
		 * 
		 * @param cListControl The parent check item list control.
		 */
		FrameTypeLabelProvider(FrameTypeCheckListControl cListControl) {
			this.cListControl = cListControl;
		}

		/* 
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
		 */
		public Image getImage(Object element) {
			return null;
		}
		
		/* 
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
		 */
		public String getText(Object element) {
			if (element == null)
				return "";
			// Any non-null element other than an XBeeAPIType throws ClassCastException here;
			// getSourceItems fills the list only with XBeeAPIType lookups and INVALID.
			XBeeAPIType fType = (XBeeAPIType)element;
			// INVALID is labelled by its name alone; every other type gets a "0x" hex value before
			// its name.
			if (fType == XBeeAPIType.INVALID)
				return fType.getName();
			else
				return "0x" + HexUtils.integerToHexString(fType.getValue(), 1) + " - " + fType.getName();
		}
	}
	
	/**
	 * Instantiates a new <code>FrameTypeCheckListControl</code> object with 
	 * the default settings and the given parent.
	 * 
	 * @param parent The parent composite.
	 */
	public FrameTypeCheckListControl(Composite parent) {
		super(parent);
	}

	/**
	 * Instantiates a new <code>FrameTypeCheckListControl</code> object with 
	 * the given parent.
	 * 
	 * @param parent The parent composite.
	 * @param buttonsPosition The value passed on to the parent list control.
	 */
	public FrameTypeCheckListControl(Composite parent, int buttonsPosition) {
		super(parent, buttonsPosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.consoles.models.AbstractCheckItemListControl#getLabelProvider()
	 */
	@Override
	protected IBaseLabelProvider getLabelProvider() {
		return new FrameTypeLabelProvider(this);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xctung.ui.consoles.models.AbstractCheckItemListControl#getSourceItems()
	 */
	@Override
	protected ArrayList getSourceItems() {
		// The list is rebuilt on every call, so it follows the frames present in the Frames
		// Generator at that moment.
		ArrayList currentFrames = XctungPlugin.getDefault().getFramesGeneratorAPIFramesManager().getProtocolFrames("All");
		ArrayList availableFramesList = new ArrayList();
		
		// Add all frames create in the Frames Generator
		Iterator itCF = currentFrames.iterator();
		// Each type is added once, even when several frames use it.
		while (itCF.hasNext()) {
			XBeeAPIType frameType = XBeeAPIType.get(((FramesGeneratorAPIFrame)itCF.next()).getFrameType());
			if (!availableFramesList.contains(frameType))
				availableFramesList.add(frameType);
		}
		
        // Add the invalid frame type
        availableFramesList.add(XBeeAPIType.INVALID);

		// INVALID is always appended last, so the list is never empty even when no frames exist.
		return availableFramesList;
	}
}

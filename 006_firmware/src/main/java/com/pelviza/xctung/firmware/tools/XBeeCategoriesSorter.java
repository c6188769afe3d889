/*
 * Orders categories so that the one named "Firmware actions" comes before all the others.
 */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.models.XBeeCategory;

import java.util.Comparator;

public class XBeeCategoriesSorter implements Comparator<XBeeCategory> {

    @Override
    public int compare(XBeeCategory o1, XBeeCategory o2) {
        if (o1.getName().equals("Firmware actions") && !o2.getName().equals("Firmware actions"))
            return -1;
        if (o2.getName().equals("Firmware actions") && !o1.getName().equals("Firmware actions"))
            return 1;
       // Every other pair compares as equal, so a stable sort such as Collections.sort keeps their
       // existing order.
       return 0;
    }
}

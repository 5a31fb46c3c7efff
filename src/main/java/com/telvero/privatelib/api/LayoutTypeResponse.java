/*
 * Reads the server's numeric "layout" field and turns it into a LayoutType.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class LayoutTypeResponse {

    @SerializedName("layout")
    private int layoutType;

    /**
     * Comparing the boxed enum value with the int field unboxes it, so numbers are compared; codes
     * 1 to 7 map to their constants and anything else, including 0, a missing field or 9, gives
     * NO_FEE. Example: layout 5 returns VATFEEPLUS.
     */
    public LayoutType getLayoutType() {
        if (LayoutType.BONUS.getValue() == layoutType)
            return LayoutType.BONUS;
        else if (LayoutType.DETAIL_FEE.getValue() == layoutType)
            return LayoutType.DETAIL_FEE;
        else if (LayoutType.SUMMARY_FEE.getValue() == layoutType)
            return LayoutType.SUMMARY_FEE;
        else if (LayoutType.FEEWITHVAT.getValue() == layoutType)
            return LayoutType.FEEWITHVAT;
        else if (LayoutType.VATFEEPLUS.getValue() == layoutType)
            return LayoutType.VATFEEPLUS;
        else if (LayoutType.BONIFICATION.getValue() == layoutType)
            return LayoutType.BONIFICATION;
        else if (LayoutType.BSM.getValue() == layoutType)
            return LayoutType.BSM;
        else
            return LayoutType.NO_FEE;
    }
}

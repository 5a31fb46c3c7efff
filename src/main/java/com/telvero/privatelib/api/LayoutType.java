/*
 * Fee layout kinds with fixed numeric codes 0 to 7, matching the "layout" value that
 * LayoutTypeResponse maps back to a constant.
 */
package com.telvero.privatelib.api;

public enum LayoutType {
    NO_FEE(0), DETAIL_FEE(1), SUMMARY_FEE(2), BONUS(3), FEEWITHVAT(4), VATFEEPLUS(5), BONIFICATION(6), BSM(7);

    public Integer value;
    LayoutType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}

/*
 * Holds the serial settings: whether a physical stick is used, and the baud rate, where 0 stands
 * for an unset rate.
 */
package com.talberex.qgbftoy.bean;

public class CfgSerail {
    private boolean usePhysicalStick;
    private int band;

    public CfgSerail(boolean usePhysicalStick, int band) {
        this.usePhysicalStick = usePhysicalStick;
        this.band = band;
    }

    //未设置时默认 420000
    public int getBand() {
        // For example, a stored 0 returns 420000 and 115200 returns unchanged.
        return band==0? 420000:band;
    }


    public boolean isusePhysicalStick() {
        return usePhysicalStick;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public void setusePhysicalStick(boolean usePhysicalStick) {
        this.usePhysicalStick = usePhysicalStick;
    }
}

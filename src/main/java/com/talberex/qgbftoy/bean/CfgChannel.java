/*
 * Plain holder for one channel setting: its position, display name and current value, each
 * readable and writable with no checks.
 */
package com.talberex.qgbftoy.bean;

public class CfgChannel {
    private int index;
    private String name;
    private int channelVal;

    /**
     * val is stored as channelVal, and no range is enforced here.
     */
    public CfgChannel(int index, String name, int val) {
        this.index = index;
        this.name = name;
        this.channelVal = val;
    }

    public int getChannelVal() {
        return channelVal;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public void setChannelVal(int channelVal) {
        this.channelVal = channelVal;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }
}

package com.talberex.qgbftoy;

/**
 * View ids used with findViewById. A value from this class only finds a view when the inflated
 * layout declares that id.
 */
public final class R$id {
    public static int acSelectBaund = 2131230734;
    public static int appBarLayout = 2131230801;
    public static int batteryLayout = 2131230811;
    public static int batteryView = 2131230812;
    public static int btnClose = 2131230822;
    public static int btnOK = 2131230823;
    public static int btnPAnalysis = 2131230824;
    public static int btnReSend = 2131230825;
    public static int btnRefresh = 2131230826;
    public static int btnSend = 2131230827;
    public static int btnSerialSelect = 2131230828;
    public static int btnSetting = 2131230829;
    public static int btnTRSetting = 2131230830;
    public static int channel5 = 2131230844;
    public static int channel6 = 2131230845;
    public static int channel7 = 2131230846;
    public static int channel8 = 2131230847;
    public static int channel9 = 2131230848;
    public static int channelContainer = 2131230849;
    /**
     * Same name as R$drawable.ic_back but a different value. Passing one where the other is
     * expected finds nothing or the wrong resource.
     */
    public static int ic_back = 2131230955;
    public static int imageView = 2131230962;
    public static int ivDown = 2131230971;
    public static int ivDropdownArrow = 2131230972;
    public static int ivIcon = 2131230973;
    public static int ivLeft = 2131230974;
    public static int ivLogClose = 2131230975;
    public static int ivRight = 2131230976;
    public static int ivUp = 2131230977;
    public static int joyViewLeft = 2131230978;
    public static int joyViewRight = 2131230979;
    public static int lDisArm = 2131230982;
    public static int lSatellite = 2131230983;
    public static int layLeft = 2131230985;
    public static int layRight = 2131230986;
    public static int linearLayout = 2131230994;
    public static int linearLayout4 = 2131230995;
    public static int llBaund = 2131230998;
    public static int logPA = 2131230999;
    public static int logPAContainer = 2131231000;
    public static int logPALayout = 2131231001;
    public static int main = 2131231003;
    public static int pbSync = 2131231111;
    public static int pdfView = 2131231112;
    public static int rb = 2131231123;
    public static int rcRB = 2131231124;
    public static int rcRBWithData = 2131231125;
    public static int rcRG = 2131231126;
    public static int rgSerial = 2131231130;
    public static int rvCfgList = 2131231139;
    public static int swBtn = 2131231204;
    public static int tvAbout = 2131231251;
    public static int tvAppend = 2131231252;
    public static int tvBatteryPercent = 2131231253;
    public static int tvCurVal = 2131231254;
    public static int tvDeviceInfo = 2131231255;
    public static int tvFlyMode = 2131231256;
    public static int tvInfo = 2131231257;
    public static int tvLQDown = 2131231258;
    public static int tvLQUp = 2131231259;
    public static int tvName = 2131231260;
    public static int tvPWRUp = 2131231261;
    public static int tvPaketRate = 2131231262;
    public static int tvSatellite = 2131231263;
    public static int tvSatelliteLQ = 2131231264;
    public static int tvSpinner = 2131231265;
    public static int tvStatus = 2131231266;
    public static int tvTimeout = 2131231267;
    public static int tvUnit = 2131231268;
    public static int tvUpdateTime = 2131231269;
    public static int tvValue = 2131231270;
    public static int tvVersion = 2131231271;
    public static int tv_title = 2131231272;

    private R$id() {}
}

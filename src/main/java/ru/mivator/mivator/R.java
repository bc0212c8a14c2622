package ru.mivator.mivator;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_night=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int buttonBack1=0x7f09000d;
        public static final int buttonBack2=0x7f090024;
        public static final int buttonBack3=0x7f090028;
        public static final int buttonCancel=0x7f090017;
        public static final int buttonConfirm=0x7f09000f;
        public static final int buttonLogin=0x7f090003;
        public static final int buttonMsg=0x7f090027;
        public static final int buttonPod=0x7f09000e;
        public static final int buttonRepeat=0x7f090016;
        public static final int buttonRoadEnd=0x7f09001b;
        public static final int buttonStrname=0x7f090023;
        public static final int buttonSum=0x7f090020;
        public static final int buttonTake=0x7f09000b;
        public static final int buttonTime10=0x7f090012;
        public static final int buttonTime20=0x7f090013;
        public static final int buttonTime30=0x7f090014;
        public static final int buttonTime5=0x7f090011;
        public static final int buttonToSmena=0x7f09000c;
        public static final int buttonWaitStart=0x7f090019;
        public static final int buttonWaitStop=0x7f09001a;
        public static final int buttonWithClient=0x7f090015;
        public static final int checkBN=0x7f09001e;
        public static final int checkDisc=0x7f09001f;
        public static final int editLogin=0x7f090002;
        public static final int editMsg=0x7f090026;
        public static final int editStrname=0x7f090022;
        public static final int editSum=0x7f09001d;
        public static final int listQueries=0x7f090007;
        public static final int listTaxi=0x7f090009;
        public static final int mainRelativeLayout=0x7f090000;
        public static final int menu_break=0x7f090030;
        public static final int menu_change_street=0x7f09002a;
        public static final int menu_help=0x7f09002c;
        public static final int menu_new_message=0x7f090029;
        public static final int menu_night=0x7f09002f;
        public static final int menu_night2=0x7f090033;
        public static final int menu_self=0x7f09002d;
        public static final int menu_settings=0x7f09002b;
        public static final int menu_settings2=0x7f090031;
        public static final int menu_taxi=0x7f09002e;
        public static final int menu_taxi2=0x7f090032;
        public static final int textGPS=0x7f090004;
        public static final int textLoginPromt=0x7f090001;
        public static final int textMsg=0x7f090025;
        public static final int textQueries=0x7f090006;
        public static final int textQueryInfo=0x7f09000a;
        public static final int textRoadInfo=0x7f090018;
        public static final int textStrname=0x7f090021;
        public static final int textSum=0x7f09001c;
        public static final int textTaxi=0x7f090008;
        public static final int textTime=0x7f090010;
        public static final int textTitle=0x7f090005;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int list_item_night=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class raw {
        public static final int sound=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}

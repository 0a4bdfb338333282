package com.elrolor.remotetransactions;

public final class R {
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class layout {
        public static final int activity_remote_transactions=0x7f040000;
    }
    public static final class id {
        public static final int activity_remote_transactions=0x7f090000;
        public static final int button_Delete=0x7f090004;
        public static final int button_file=0x7f090006;
        public static final int button_trans=0x7f090005;
        public static final int editText_barCode=0x7f090001;
        public static final int listView=0x7f090002;
        public static final int textView_result=0x7f090003;
    }
    public static final class drawable {
        public static final int bluetooth3=0x7f020000;
        public static final int bluetooth4=0x7f020001;
        public static final int border=0x7f020002;
        public static final int delete2=0x7f020003;
        public static final int disk=0x7f020004;
        public static final int display4=0x7f020005;
        public static final int recall=0x7f020006;
        public static final int shape=0x7f020007;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class color {
        public static final int colorAccent=0x7f060000;
        public static final int colorPrimary=0x7f060001;
        public static final int colorPrimaryDark=0x7f060002;
    }
    public static final class attr {
    }
}

package com.ralvatec.barcode.frag.libv2;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837613;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131361808;
        public static final int activity_vertical_margin = 2131361858;
    }

    public static final class id {
        public static final int action_settings = 2131690026;
        public static final int barcodeFragment = 2131689635;
        public static final int button1 = 2131689634;
        public static final int testFragmentHolder = 2131689633;
    }

    public static final class layout {
        public static final int activity_barcode_fragment_example = 2130968605;
    }

    public static final class menu {
        public static final int barcode_fragment_example = 2131755008;
    }

    public static final class string {
        public static final int action_settings = 2131230775;
        public static final int app_name = 2131230777;
        public static final int hello_world = 2131230788;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131427331;
        public static final int AppTheme = 2131427366;
    }
}

package com.belrotra.currytv;

public final class R {

    public static final class drawable {
        public static int curry_banner = 2131034112;
        public static int curry_icon = 2131034113;

        private drawable() {
        }
    }

    public static final class style {
        public static int Theme_CurryTV = 2131492906;

        private style() {
        }
    }

    public static final class xml {
        public static int update_file_paths = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}

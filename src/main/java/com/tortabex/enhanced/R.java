package com.tortabex.enhanced;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f05006f;
        public static int purple_500 = 0x7f050308;
        public static int white = 0x7f050317;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_bg = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;

        private drawable() {
        }
    }

    public static final class id {
        public static int adContainer = 0x7f080046;
        public static int instructions = 0x7f0800eb;
        public static int lengthSeek = 0x7f0800f7;
        public static int lengthValue = 0x7f0800f8;
        public static int linkInput = 0x7f0800fd;
        public static int loadLinkButton = 0x7f080100;
        public static int previewButton = 0x7f080175;
        public static int progress = 0x7f080176;
        public static int rangeValue = 0x7f08017a;
        public static int saveButton = 0x7f080185;
        public static int startSeek = 0x7f0801ba;
        public static int startValue = 0x7f0801bc;
        public static int statusText = 0x7f0801c0;
        public static int trimShareButton = 0x7f0801f7;
        public static int videoView = 0x7f0801fe;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admob_app_id = 0x7f0f001b;
        public static int admob_banner_id = 0x7f0f001c;
        public static int admob_interstitial_id = 0x7f0f001d;
        public static int app_name = 0x7f0f001f;
        public static int instructions = 0x7f0f004f;
        public static int length_label = 0x7f0f0051;
        public static int load_link = 0x7f0f0052;
        public static int paste_hint = 0x7f0f00c6;
        public static int preview_segment = 0x7f0f00cb;
        public static int save_download = 0x7f0f00d3;
        public static int start_label = 0x7f0f00da;
        public static int trim_share = 0x7f0f00dc;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TortabexEnhanced = 0x7f100227;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {
        }
    }
}

package com.valteza.voiceagent;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int primary = 0x7f0502f4;
        public static int primaryVariant = 0x7f0502f5;
        public static int accent = 0x7f050019;
        public static int background = 0x7f05001e;
        public static int surface = 0x7f050304;
        public static int onPrimary = 0x7f0502f3;
        public static int onBackground = 0x7f0502f2;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CBVoice = 0x7f100221;
        public static int Theme_CBVoice_Immersive = 0x7f100222;
    }
}

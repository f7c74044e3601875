package com.privania.godotutils;

public final class R {
    private R() {
    }

    public static final class id {
        public static int buttonOK = 2131230771;
        public static int editText = 2131230781;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_textedit = 2131361792;

        private layout() {
        }
    }
}

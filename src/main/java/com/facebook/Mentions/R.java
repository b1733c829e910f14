package com.facebook.Mentions;

/** Automatically generated file. DO NOT MODIFY */

public final class R {
    public static final class array {
        public static final int libraries=0x7f040001;
        public static final int sec_groups=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int startup=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int store_name=0x7f030001;
    }
    public static final class style {
        public static final int Theme_jalsator=0x7f050000;
    }
}

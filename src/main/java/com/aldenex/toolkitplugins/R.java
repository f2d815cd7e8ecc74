package com.aldenex.toolkitplugins;

public final class R {
    private R() {}

    public static final class xml {
        public static final int universal_toolkit_file_paths = 0x7f0f0001;

        private xml() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0d0005;
        public static final int AppTheme = 0x7f0d0006;
        public static final int FloatingActivityTheme = 0x7f0d00b0;

        private style() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0c001b;

        private string() {}
    }

    public static final class color {
        public static final int ml_transparent = 0x7f040082;

        private color() {}
    }
}

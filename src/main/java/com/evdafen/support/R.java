package com.evdafen.support;

public final class R {

    private R() {}

    public final static class style {
        public static int AppTheme = 2131296256;

        private style() {}
    }
}

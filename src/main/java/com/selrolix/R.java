package com.selrolix;

public final class R {

    public static final class string {
        public static final int app_name = 2131755162;

        private string() {
        }
    }

    private R() {
    }
}

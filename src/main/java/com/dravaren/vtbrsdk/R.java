package com.dravaren.vtbrsdk;

public final class R {
    private R() {
    }

    public static final class raw {

        public static final int config = 2131492864;
        public static final int gc1034 = 2131492865;
        public static final int lw45 = 2131492866;

        private raw() {
        }
    }

    public static final class string {

        public static final int app_name = 2131558439;

        private string() {
        }
    }

    public static final class xml {

        public static final int network_security_config = 2131755009;

        private xml() {
        }
    }

}

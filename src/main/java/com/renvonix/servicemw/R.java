package com.renvonix.servicemw;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034883;
        public static int purple_500 = 2131034884;
        public static int purple_700 = 2131034885;
        public static int teal_200 = 2131034898;
        public static int teal_700 = 2131034899;
        public static int white = 2131034904;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_add_circle_outline_24 = 2131165306;
        public static int baseline_notifications_24 = 2131165307;
        public static int fab_background = 2131165340;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;

        private drawable() {
        }
    }

    public static final class id {
        public static int baudratePrinterEditText = 2131230806;
        public static int checkBox = 2131230821;
        public static int fiscalPrinter = 2131230893;
        public static int floatingActionButton = 2131230902;
        public static int ipPortRecyclerView = 2131230933;
        public static int ipPrinterEditText = 2131230934;
        public static int itemCountTextView = 2131230937;
        public static int nomePrinter = 2131231020;
        public static int nomeTextView = 2131231021;
        public static int portPrinterEditText = 2131231058;
        public static int printerBautrate = 2131231062;
        public static int printerIpTextView = 2131231063;
        public static int printerPortTextView = 2131231064;
        public static int printerUsbTextView = 2131231065;
        public static int spinner = 2131231115;
        public static int textView = 2131231156;
        public static int topLinearLayout = 2131231172;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_add_printer = 2131427373;
        public static int item_printer = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ServiceMW = 2131821177;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security = 2131951618;

        private xml() {
        }
    }

    private R() {
    }
}

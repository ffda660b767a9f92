package eu.cyvevan.matyibase;

public final class R {

    public static final class drawable {
        public final static int icon = 2130837540;
    }
    
    public static final class string {
        public final static int dialog_error_box_close = 0x7f070002;
        public final static int dialog_error_box_email_body = 0x7f070008;
        public final static int dialog_error_box_email_subject = 0x7f070007;
        public final static int dialog_error_box_email_to = 0x7f070006;
        public final static int dialog_error_box_error_title = 0x7f070001;
        public final static int dialog_error_box_hide_details = 0x7f070004;
        public final static int dialog_error_box_message_title = 0x7f070000;
        public final static int dialog_error_box_send_report = 0x7f070005;
        public final static int dialog_error_box_show_details = 0x7f070003;
    }

    public static final class id {
        public final static int dialogErrorBoxDetails = 0x7f0b000e;
        public final static int dialogErrorBoxHideDetails = 0x7f0b0011;
        public final static int dialogErrorBoxMessage = 0x7f0b000d;
        public final static int dialogErrorBoxOk = 0x7f0b000f;
        public final static int dialogErrorBoxSendReport = 0x7f0b0012;
        public final static int dialogErrorBoxShowDetails = 0x7f0b0010;

        public final static int matyiWebView = 0x7f0b0032;
    }

    public static final class layout {
        public final static int dialog_error_box = 0x7f030002;
        public final static int matyihelp = 0x7f030009;
    }
}

package net.jalvato.puzzlepack;

public final class R {
    public static final class drawable {
        public static final int btn_black=0x7f020001;
        public static final int btn_black_off=0x7f020002;
        public static final int btn_black_on=0x7f020003;
        public static final int btn_black_onoff=0x7f020004;
        public static final int btn_drawable_selector=0x7f020005;
        public static final int btn_gray=0x7f020006;
        public static final int btn_orange=0x7f020007;
        public static final int btn_red=0x7f020008;
        public static final int btn_textcolor_selector=0x7f020009;
        public static final int graphilogicon=0x7f020021;
        public static final int graphilogicon_big_alpha=0x7f020022;
        public static final int icon=0x7f020024;
        public static final int phone_button=0x7f020048;
        public static final int phone_button_disabled=0x7f02004a;
        public static final int phone_button_drawable_selector=0x7f02004b;
        public static final int phone_button_pressed=0x7f02004d;
        public static final int phone_button_textcolor_selector=0x7f02004f;
        public static final int phone_gradient_bg=0x7f020051;
        public static final int puzzlepack_icon=0x7f020056;
        public static final int toggle_drawable_selector=0x7f020067;
        public static final int warning=0x7f02006b;
        public static final int whitecolor=0x7f02006c;
    }
    public static final class id {
        public static final int dialogErrorBoxDetails=0x7f0b000e;
        public static final int dialogErrorBoxHideDetails=0x7f0b0011;
        public static final int dialogErrorBoxMessage=0x7f0b000d;
        public static final int dialogErrorBoxOk=0x7f0b000f;
        public static final int dialogErrorBoxSendReport=0x7f0b0012;
        public static final int dialogErrorBoxShowDetails=0x7f0b0010;
        public static final int matyiWebView=0x7f0b0032;
        public static final int puzzleLoader_madSeparator=0x7f0b0075;
        public static final int puzzleLoader_root=0x7f0b003a;
        public static final int puzzlePack_goAmazonAppStoreJalvato=0x7f0b007f;
        public static final int puzzlePack_goGooglePlayJalvato=0x7f0b007e;
    }
    public static final class layout {
        public static final int dialog_error_box=0x7f030002;
        public static final int matyihelp=0x7f030009;
        public static final int puzzlepack=0x7f030017;
    }
    public static final class string {
        public static final int dialog_error_box_close=0x7f070002;
        public static final int dialog_error_box_email_body=0x7f070008;
        public static final int dialog_error_box_email_subject=0x7f070007;
        public static final int dialog_error_box_email_to=0x7f070006;
        public static final int dialog_error_box_error_title=0x7f070001;
        public static final int dialog_error_box_hide_details=0x7f070004;
        public static final int dialog_error_box_message_title=0x7f070000;
        public static final int dialog_error_box_send_report=0x7f070005;
        public static final int dialog_error_box_show_details=0x7f070003;
        public static final int img_desc_graphilogicon=0x7f07000e;
        public static final int img_desc_next_page=0x7f070010;
        public static final int img_desc_prev_page=0x7f07000f;
        public static final int puzzleLoader_title=0x7f07000c;
        public static final int puzzlePack_button_AppStore=0x7f07000b;
        public static final int puzzlePack_button_GooglePlay=0x7f07000a;
        public static final int puzzlePack_message_JalvaToNotInstalled=0x7f070009;
        public static final int puzzlePack_title_subtitle=0x7f07000d;
    }
    public static final class style {
        public static final int JalvaToTheme=0x7f080011;
        public static final int LoaderButton=0x7f08000b;
        public static final int LoaderButton_Button=0x7f08000d;
        public static final int LoaderButton_PlayMode=0x7f08000c;
        public static final int LoaderGraphilogIcon=0x7f080001;
        public static final int LoaderText=0x7f080002;
        public static final int LoaderText_RandomPuzzleDifficulty=0x7f08000a;
        public static final int LoaderText_RandomPuzzleType=0x7f080009;
        public static final int LoaderText_Separator=0x7f080005;
        public static final int LoaderText_SubText=0x7f080008;
        public static final int LoaderText_Subtitle=0x7f080004;
        public static final int LoaderText_Text=0x7f080007;
        public static final int LoaderText_Title=0x7f080003;
        public static final int LoaderText_TitleText=0x7f080006;
        public static final int PhoneLoaderButton=0x7f08000e;
        public static final int PhoneLoaderButton_Button=0x7f080010;
        public static final int PhoneLoaderButton_PlayMode=0x7f08000f;
        public static final int PuzzleActivityTheme=0x7f080012;
        public static final int nullOverlay=0x7f080000;
    }
}

package cn.tallarel.donatedialog;

@SuppressWarnings("ALL")
public final class R {
    private R() {
    }

    public static final class layout {
        public static final int layout_donate_dialog = 2131427358;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int alipay_money_revised = 2131165270;
        public static final int wechat_money_revised = 2131165294;

        private drawable() {
        }
    }

    public static final class string {
        public static final int text_donate_dialog_announcement = 2131558430;
        public static final int text_donate_dialog_contact_me = 2131558431;
        public static final int text_donate_dialog_qr_code_saved = 2131558432;
        public static final int title_donate_dialog_alipay = 2131558433;
        public static final int title_donate_dialog_donate_methods = 2131558434;
        public static final int title_donate_dialog_donation = 2131558435;
        public static final int title_donate_dialog_save_qr_code = 2131558436;
        public static final int title_donate_dialog_wechat = 2131558437;

        private string() {
        }
    }
}

package com.dranevex.share;

public final class R {
	
	public static final class drawable {
		public static final int retry_btn_selector = 2131165922;
		public static final int retry_btn_press = 2131165921;
		public static final int retry_btn_default = 2131165920;
		public static final int weibosdk_common_shadow_top = 2131166008;
		public static final int weibosdk_empty_failed = 2131166009;
	}

	public static final class string {

		public static final int app_name = 2131558462;
		public static final int social_cancel = 2131559166;
		public static final int social_error = 2131559167;
		public static final int social_error_appid_empty = 2131559168;
		public static final int social_img_not_found = 2131559169;
		public static final int social_qq_uninstall = 2131559170;
		public static final int social_qq_unionid_not_set = 2131559171;
		public static final int social_share_error = 2131559173;
		public static final int social_wb_uninstall = 2131559174;
		public static final int social_wx_uninstall = 2131559175;
		public static final int social_wx_version_low_error = 2131559176;

	}
}

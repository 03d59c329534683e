package com.ea.gp.capitalphx.resources;

public final class R {
	private R() {}
	public static final class drawable {
		private drawable() {}

		public static final int pn_icon = 0x7f0700cb;
	}
	public static final class id {
		private id() {}

		public static final int button1 = 0x7f080068;
		public static final int button2 = 0x7f080069;
	}
	public static final class layout {
		private layout() {}

		public static final int main = 0x7f0b0071;
	}
	public static final class mipmap {
		private mipmap() {}

		public static final int app_icon = 0x7f0d0000;
		public static final int app_icon_background = 0x7f0d0001;
		public static final int app_icon_foreground = 0x7f0d0002;
		public static final int app_icon_round = 0x7f0d0003;
		public static final int round_app_icon = 0x7f0d0004;
	}
	public static final class raw {
		private raw() {}

		public static final int push_note_sound = 0x7f0f0000;
	}
	public static final class string {
		private string() {}

		public static final int app_name = 0x7f100021;
		public static final int app_id = 0x7f10001f;
		public static final int default_web_client_id = 0x7f10003b;
		public static final int facebook_app_id = 0x7f10003e;
		public static final int facebook_client_token = 0x7f10003f;
		public static final int gcm_defaultSenderId = 0x7f100047;
		public static final int google_app_id = 0x7f100049;
		public static final int nimble_default_channel_description = 0x7f1000e0;
		public static final int nimble_default_channel_name = 0x7f1000e1;
	}
	public static final class xml {
		private xml() {}

		public static final int network_security_config = 0x7f130001;
	}
}

package io.visualised.app;

/** The resource ids */
public final class R {

	private R() { }

	public static final class string {
		private string() { }
		/** The name of the app */
		public static int app_name = 0x7f0a0000;
	}

	public static final class mipmap {
		private mipmap() { }
		/** The launcher icon */
		public static int ic_launcher = 0x7f080000;
	}

	public static final class style {
		private style() { }
		/** The theme of the app */
		public static int AppTheme = 0x7f0b0000;
	}
}

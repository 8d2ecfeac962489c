package com.elvevo.mmfa;

public final class R {
	private R() {}

	public static final class array {
		private array() {}
		public static int bundled_libs = 0x7f010000;
		public static int load_local_libs = 0x7f010001;
		public static int qt_libs = 0x7f010002;
	}

	public static final class color {
		private color() {}

		public static int ic_launcher_background = 0x7f030004;
	}

	public static final class drawable {
		private drawable() {}

		public static int ic_launcher_foreground = 0x7f050007;

		public static int notifyicon = 0x7f050015;
	}

	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f090000;

		public static int ic_launcher_round = 0x7f090001;
	}

	public static final class string {
		private string() {}

		public static int bundle_local_qt_libs = 0x7f0a0001;

		public static int fatal_error_msg = 0x7f0a0009;

		public static int static_init_classes = 0x7f0a000a;

		public static int system_libs_prefix = 0x7f0a000c;

		public static int use_local_qt_libs = 0x7f0a000d;
	}

	public static final class style {
		private style() {}
		public static int NormalTheme = 0x7f0b0000;
	}

	public static final class xml {
		private xml() {}

		public static int file_paths = 0x7f0d0000;

		public static int qtprovider_paths = 0x7f0d0001;
	}
}

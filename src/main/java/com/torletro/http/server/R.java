package com.torletro.http.server;

public final class R {
	private R() {
	}

	public static final class layout {
		private layout() {
		}

		public static final int main = 2131230730;
	}

	public static final class drawable {
		private drawable() {
		}

		public static final int icon = 2131034211;
	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131296259;
		public static final int hello = 2131296302;
	}
}

package com.miledor.minerva.client.android;

public final class R {
	private R() {
	}

	public static final class string {
		public static int androidx_startup = 0x7f11001c;
		public static int app_name = 0x7f11001d;

		private string() {
		}
	}

	public static final class id {
		public static int view_tree_lifecycle_owner = 0x7f08020d;

		private id() {
		}
	}
}

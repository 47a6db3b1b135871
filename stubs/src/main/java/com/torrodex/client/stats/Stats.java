// Stand-in for the game client's Stats: only what the mod uses.
package com.torrodex.client.stats;

// Running client statistics shown on the HUD.
public class Stats {
	public static final Stats.Stat fps = new Stats.Stat("%.0f");
	public static final Stats.Stat speed = new Stats.Stat("%.1f km/h");

	public static class Stat {
		private final String format;
		private float value;

		Stat(String format) {
			this.format = format;
		}

		public void set(float value) {
			this.value = value;
		}

		public int get() {
			return Math.round(value);
		}

		public String getCurrent() {
			return String.format(java.util.Locale.ROOT, format, value);
		}
	}
}

// Stand-in for the game client's SeasonManager: only what the mod uses.
package com.torrodex.client.game;

public class SeasonManager {
	public static enum Season {
		WINTER(".winter", 0.6f),
		SPRING(".spring", 0.9f),
		SUMMER("", 1.0f),
		FALL(".fall", 0.85f);

		private final SeasonProperties properties;

		private Season(String appendix, float grassScale) {
			this.properties = new SeasonProperties(appendix, grassScale);
		}
	}

	// What a season changes: the suffix of seasonal texture names and the height of grass.
	public static class SeasonProperties {
		private final String appendix;
		private final float grassScale;

		SeasonProperties(String appendix, float grassScale) {
			this.appendix = appendix;
			this.grassScale = grassScale;
		}

		public float getGrassScale() {
			return grassScale;
		}
	}

	private Season season = Season.SUMMER;

	public Season getSeason() {
		return season;
	}

	// The server tells the season on login and when it turns.
	public void setSeason(Season season) {
		this.season = season;
	}

	public String getSeasonAppendix() {
		return season.properties.appendix;
	}

	public SeasonProperties getSeasonProperties() {
		return season.properties;
	}
}

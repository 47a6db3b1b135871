// Stand-in for the game client's GrassData: only what the mod uses.
package com.torrodex.mesh;

public class GrassData {
	public static class FlowerType {
	}
	public static class GrowthStage {
	}
	public static class GrowthTreeStage {
	}
}

// Stand-in for the game client's ServerBrowserFX: only what the mod uses.
package com.torrodex.client.startup;

public class ServerBrowserFX extends javafx.stage.Window {
	public static class Refreshing {
	}
	public static class RemoveServerFromFavorite {
	}
	public static class RemoveServerFromHistory {
	}
}

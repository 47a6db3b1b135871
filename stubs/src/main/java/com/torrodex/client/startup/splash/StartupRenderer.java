// Stand-in for the game client's StartupRenderer: only what the mod uses.
package com.torrodex.client.startup.splash;

public class StartupRenderer {
}

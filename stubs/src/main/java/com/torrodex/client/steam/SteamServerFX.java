// Stand-in for the game client's SteamServerFX: only what the mod uses.
package com.torrodex.client.steam;

public class SteamServerFX {
}

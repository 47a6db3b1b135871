// Stand-in for the game client's SteamVersion: only what the mod uses.
package com.torrodex.shared.constants;

public class SteamVersion {
}

// Stand-in for the game client's GameCrashedException: only what the mod uses.
package com.torrodex.client;

public class GameCrashedException {
}

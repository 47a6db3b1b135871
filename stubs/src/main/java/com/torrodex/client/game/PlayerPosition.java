// Stand-in for the game client's PlayerPosition: only what the mod uses.
package com.torrodex.client.game;

public class PlayerPosition {
}

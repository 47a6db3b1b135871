// Stand-in for the game client's PlayerObj: only what the mod uses.
package com.torrodex.client.game;

public class PlayerObj {
}

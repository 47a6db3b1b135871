// Stand-in for the game client's World: only what the mod uses.
package com.torrodex.client.game;

public class World {
}

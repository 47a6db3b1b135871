// Stand-in for the game client's CreatureData: only what the mod uses.
package com.torrodex.client.renderer;

public class CreatureData {
}

// Stand-in for the game client's PlayerArmorBuilder: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class PlayerArmorBuilder {
}

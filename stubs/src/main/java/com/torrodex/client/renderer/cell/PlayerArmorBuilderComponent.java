// Stand-in for the game client's PlayerArmorBuilderComponent: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class PlayerArmorBuilderComponent {
}

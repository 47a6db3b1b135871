// Stand-in for the game client's PlayerArmorEquipement: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class PlayerArmorEquipement {
}

// Stand-in for the game client's CampFireEffect: only what the mod uses.
package com.torrodex.client.renderer.cell;

public class CampFireEffect {
}

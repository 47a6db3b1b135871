// Stand-in for the game client's FenceData: only what the mod uses.
package com.torrodex.client.renderer.structures;

public class FenceData {
}

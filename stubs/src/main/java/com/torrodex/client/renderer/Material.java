// Stand-in for the game client's Material: only what the mod uses.
package com.torrodex.client.renderer;

public class Material {
}

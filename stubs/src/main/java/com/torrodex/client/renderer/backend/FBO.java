// Stand-in for the game client's FBO: only what the mod uses.
package com.torrodex.client.renderer.backend;

public class FBO {
}

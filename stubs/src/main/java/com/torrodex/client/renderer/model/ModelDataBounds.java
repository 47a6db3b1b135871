// Stand-in for the game client's ModelDataBounds: only what the mod uses.
package com.torrodex.client.renderer.model;

public class ModelDataBounds {
}

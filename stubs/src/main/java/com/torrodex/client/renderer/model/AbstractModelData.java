// Stand-in for the game client's AbstractModelData: only what the mod uses.
package com.torrodex.client.renderer.model;

public class AbstractModelData {
}

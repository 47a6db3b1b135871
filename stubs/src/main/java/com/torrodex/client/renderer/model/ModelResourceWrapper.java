// Stand-in for the game client's ModelResourceWrapper: only what the mod uses.
package com.torrodex.client.renderer.model;

public class ModelResourceWrapper {
}

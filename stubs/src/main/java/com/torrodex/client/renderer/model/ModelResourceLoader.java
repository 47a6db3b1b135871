// Stand-in for the game client's ModelResourceLoader: only what the mod uses.
package com.torrodex.client.renderer.model;

public class ModelResourceLoader {
}

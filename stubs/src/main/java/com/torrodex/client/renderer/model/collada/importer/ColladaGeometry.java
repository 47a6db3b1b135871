// Stand-in for the game client's ColladaGeometry: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

public class ColladaGeometry {
}

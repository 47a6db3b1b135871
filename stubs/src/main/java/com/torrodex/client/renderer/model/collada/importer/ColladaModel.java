// Stand-in for the game client's ColladaModel: only what the mod uses.
package com.torrodex.client.renderer.model.collada.importer;

public class ColladaModel {
}

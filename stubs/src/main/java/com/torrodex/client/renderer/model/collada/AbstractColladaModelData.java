// Stand-in for the game client's AbstractColladaModelData: only what the mod uses.
package com.torrodex.client.renderer.model.collada;

import com.torrodex.client.renderer.model.AbstractModelData;

public class AbstractColladaModelData extends AbstractModelData {
}

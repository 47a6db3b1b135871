// Stand-in for the game client's PlayerTextureBuilderGL: only what the mod uses.
package com.torrodex.client.resources.textures;

public class PlayerTextureBuilderGL {
}

// Stand-in for the game client's CropDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

public class CropDecorator {
}

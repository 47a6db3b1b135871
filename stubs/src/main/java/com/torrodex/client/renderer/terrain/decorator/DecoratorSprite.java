// Stand-in for the game client's DecoratorSprite: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator;

public class DecoratorSprite {
}

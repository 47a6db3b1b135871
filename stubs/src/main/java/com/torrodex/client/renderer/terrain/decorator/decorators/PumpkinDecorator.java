// Stand-in for the game client's PumpkinDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

public class PumpkinDecorator {
}

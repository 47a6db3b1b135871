// Stand-in for the game client's TileDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

import java.util.HashMap;
import java.util.Map;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;

/** The decoration sprites of one tile. */
public class TileDecorator {
	private static final Map<Long, TileDecorator> decorators = new HashMap<Long, TileDecorator>();

	protected final World world;
	protected final int xTile;
	protected final int yTile;
	protected DecoratorSprite[] sprites = new DecoratorSprite[0];
	protected int count;

	public TileDecorator(World world, int xTile, int yTile) {
		this.world = world;
		this.xTile = xTile;
		this.yTile = yTile;
	}

	/** The tile's decorator, made on first use. */
	public static synchronized TileDecorator getTileDecorators(World world, int xTile, int yTile) {
		long key = ((long) xTile << 32) | (yTile & 0xFFFFFFFFL);
		TileDecorator d = decorators.get(key);
		if (d == null || d.world != world) {
			d = new TileDecorator(world, xTile, yTile);
			decorators.put(key, d);
		}
		return d;
	}

	public void render(Queue queue) {
	}
}

// Stand-in for the game client's TileDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;
import com.torrodex.mesh.Tiles;

/**
 * The decoration of one tile: grass blades on grassy ground; fields get a CropDecorator or a
 * PumpkinDecorator. Tiles without decoration have none (null).
 */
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

	/** The tile's decorator, made on first use; null for a tile without decoration. */
	public static synchronized TileDecorator getTileDecorators(World world, int xTile, int yTile) {
		long key = ((long) xTile << 32) | (yTile & 0xFFFFFFFFL);
		Tiles.Tile tile = world.getNearTerrainBuffer().getTileType(xTile, yTile);
		TileDecorator d = decorators.get(key);
		if (d == null || d.world != world || d.tile() != tile) {
			d = create(world, tile, xTile, yTile);
			if (d == null) {
				decorators.remove(key);
				return null;
			}
			decorators.put(key, d);
		}
		return d;
	}

	private static TileDecorator create(World world, Tiles.Tile tile, int xTile, int yTile) {
		if (tile == Tiles.Tile.TILE_FIELD) {
			return new CropDecorator(world, xTile, yTile);
		}
		if (tile == Tiles.Tile.TILE_FIELD2) {
			return new PumpkinDecorator(world, xTile, yTile);
		}
		if (tile == Tiles.Tile.TILE_GRASS || tile == Tiles.Tile.TILE_STEPPE || tile == Tiles.Tile.TILE_MYCELIUM
				|| tile == Tiles.Tile.TILE_ENCHANTED_GRASS || tile == Tiles.Tile.TILE_REED) {
			return new TileDecorator(world, xTile, yTile);
		}
		return null;
	}

	private Tiles.Tile tile() {
		return world.getNearTerrainBuffer().getTileType(xTile, yTile);
	}

	/**
	 * Fills sprites from index 0 with this tile's blades and returns how many; empty slots get a
	 * new sprite. The blades are placed from the tile's seed, so a rebuild places them the same.
	 */
	public int addSprites(DecoratorSprite[] sprites, int xTile, int yTile) {
		NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
		Random random = new Random(buffer.getRandomSeed(xTile, yTile));
		int n = Math.min(sprites.length, 6 + random.nextInt(6));
		for (int i = 0; i < n; i++) {
			if (sprites[i] == null) {
				sprites[i] = new DecoratorSprite();
			}
			float x = xTile * 4.0f + random.nextFloat() * 4.0f;
			float y = yTile * 4.0f + random.nextFloat() * 4.0f;
			float angle = random.nextFloat() * (float) Math.PI;
			float w = 0.3f + random.nextFloat() * 0.2f;
			sprites[i].setPosition(x - (float) Math.cos(angle) * w, y - (float) Math.sin(angle) * w,
					x + (float) Math.cos(angle) * w, y + (float) Math.sin(angle) * w);
			sprites[i].setSpriteHeight(0.3f + random.nextFloat() * 0.4f);
			sprites[i].setTexCoords(random.nextInt(4) * 0.25f, 0.0f, 0.25f, 1.0f);
			sprites[i].setFlipped(random.nextBoolean());
		}
		return n;
	}

	/** Keeps this tile's sprites fitted to the ground; the stand-in draws nothing. */
	public void render(Queue queue) {
		if (count == 0) {
			sprites = new DecoratorSprite[16];
			count = addSprites(sprites, xTile, yTile);
			for (int i = 0; i < count; i++) {
				sprites[i].compile(world);
			}
		}
	}
}

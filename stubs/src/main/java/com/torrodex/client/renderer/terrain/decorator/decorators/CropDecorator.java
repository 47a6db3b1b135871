// Stand-in for the game client's CropDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.terrain.decorator.DecoratorSprite;

/** A field's crop: rows of plant cards across the tile, taller as the crop grows. */
public class CropDecorator extends TileDecorator {
	static final int ROWS = 4;
	static final int PLANTS_PER_ROW = 3;

	public CropDecorator(World world, int xTile, int yTile) {
		super(world, xTile, yTile);
	}

	@Override
	public int addSprites(DecoratorSprite[] sprites, int xTile, int yTile) {
		int age = world.getNearTerrainBuffer().getData(xTile, yTile) & 7;
		int n = 0;
		for (int row = 0; row < ROWS; row++) {
			float x = xTile * 4.0f + (row + 0.5f) * 4.0f / ROWS;
			for (int plant = 0; plant < PLANTS_PER_ROW && n < sprites.length; plant++) {
				if (sprites[n] == null) {
					sprites[n] = new DecoratorSprite();
				}
				float y = yTile * 4.0f + (plant + 0.5f) * 4.0f / PLANTS_PER_ROW;
				sprites[n].setPosition(x - 0.3f, y, x + 0.3f, y);
				sprites[n].setSpriteHeight(0.2f + age * 0.15f);
				sprites[n].setTexCoords(age / 8.0f, 0.0f, 0.125f, 1.0f);
				n++;
			}
		}
		return n;
	}
}

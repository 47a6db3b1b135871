// Stand-in for the game client's PumpkinDecorator: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator.decorators;

import java.util.Random;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Queue;

/** Pumpkins on a field: a few fruit per tile, placed from the tile's seed; the stand-in draws none. */
public class PumpkinDecorator extends TileDecorator {
	static final int FRUIT = 4;

	private final Matrix[] modelMatrices = new Matrix[FRUIT];

	public PumpkinDecorator(World world, int xTile, int yTile) {
		super(world, xTile, yTile);
	}

	/** Places each fruit relative to the render origin, turned at random and grown with the crop's age. */
	@Override
	public void render(Queue queue) {
		Random random = new Random(world.getNearTerrainBuffer().getRandomSeed(xTile, yTile));
		int age = world.getNearTerrainBuffer().getData(xTile, yTile) & 7;
		for (int i = 0; i < FRUIT; i++) {
			float x = xTile * 4.0f + (i + 0.5f) - world.getRenderOriginX();
			float y = yTile * 4.0f + 1.0f + random.nextFloat() * 2.0f - world.getRenderOriginY();
			float h = world.getNearTerrainBuffer().getHeight(xTile, yTile);
			if (modelMatrices[i] == null) {
				modelMatrices[i] = new Matrix();
			}
			float scale = 0.2f + age * 0.1f;
			modelMatrices[i].fromTranslationRotationAndNonUniformScale(x, h, y, 0.0f, random.nextFloat() * 6.2831855f, 0.0f,
					scale, scale * 0.8f, scale);
		}
	}
}

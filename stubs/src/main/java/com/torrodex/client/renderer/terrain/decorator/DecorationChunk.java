// Stand-in for the game client's DecorationChunk: only what the mod uses.
package com.torrodex.client.renderer.terrain.decorator;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator;

/** SIZE x SIZE tiles of ground decoration, collected from the tiles' decorators into one draw. */
public class DecorationChunk {
	static final int SIZE = 8;
	static final int MAX_SPRITES_PER_TILE = 32;
	private static final Program grassProgram = Program.load("program.grass");

	protected final World world;
	private int xOffset = Integer.MIN_VALUE;
	private int yOffset = Integer.MIN_VALUE;
	private final DecoratorSprite[] tileSprites = new DecoratorSprite[MAX_SPRITES_PER_TILE];
	private final List<DecoratorSprite> sprites = new ArrayList<DecoratorSprite>();

	DecorationChunk(World world) {
		this.world = world;
	}

	int getXOffset() {
		return xOffset;
	}

	int getYOffset() {
		return yOffset;
	}

	/** Moves the chunk to start at tile (xOffset, yOffset); its sprites are collected again when moved or forced. */
	void setOffsetAndUpdateSprites(int xOffset, int yOffset, boolean force) {
		if (!force && xOffset == this.xOffset && yOffset == this.yOffset) {
			return;
		}
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		sprites.clear();
		for (int x = xOffset; x < xOffset + SIZE; x++) {
			for (int y = yOffset; y < yOffset + SIZE; y++) {
				TileDecorator decorator = TileDecorator.getTileDecorators(world, x, y);
				if (decorator == null) {
					continue;
				}
				int count = decorator.addSprites(tileSprites, x, y);
				for (int i = 0; i < count; i++) {
					tileSprites[i].compile(world);
					sprites.add(tileSprites[i]);
					tileSprites[i] = null;
				}
			}
		}
	}

	void render(Queue queue) {
		if (sprites.isEmpty()) {
			return;
		}
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.QUADS;
		p.program = grassProgram;
		p.num = sprites.size();
		queue.queue(p, null);
	}
}

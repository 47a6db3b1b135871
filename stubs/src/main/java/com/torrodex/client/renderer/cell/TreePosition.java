// Stand-in for the game client's TreePosition: only what the mod uses.
package com.torrodex.client.renderer.cell;

import java.nio.FloatBuffer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.resources.textures.ResourceTexture;

/** One tree or bush on a tile: drawn as a model close by and as a billboard card further out. */
public class TreePosition {
	public static ResourceTexture treeTexture;
	public static ResourceTexture bushTexture;

	protected final World world;
	protected final int tileX;
	protected final int tileY;
	protected final int age;
	protected final ModelResourceWrapper model;
	protected float x, y, h;
	protected float xScale = 1.0f, hScale = 1.0f;
	protected float texX, texY, texWidth = 1.0f, texHeight = 1.0f;
	protected float treeImageWidth = 1.0f, treeImageHeight = 1.0f;
	protected float distanceVertexOffsetH;
	protected float dir;
	protected Color color = new Color(1.0f, 1.0f, 1.0f, 1.0f);

	public TreePosition(World world, int tileX, int tileY, int age, ModelResourceWrapper model, float x, float y, float h, float dir) {
		this.world = world;
		this.tileX = tileX;
		this.tileY = tileY;
		this.age = age;
		this.model = model;
		this.x = x;
		this.y = y;
		this.h = h;
		this.dir = dir;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public int getAge() {
		return age;
	}

	/** Writes the billboard quad's vertices; returns how many it wrote. */
	public int prepareBillboard(FloatBuffer vdata) {
		float half = xScale * 0.5f;
		float[] quad = { x - half, h, y, x + half, h, y, x + half, h + hScale, y, x - half, h + hScale, y };
		vdata.put(quad);
		return 4;
	}

	/** Writes two crossed billboard quads; returns how many vertices it wrote. */
	public int prepareBillboardCross(FloatBuffer vdata) {
		int n = prepareBillboard(vdata);
		float half = xScale * 0.5f;
		float[] quad = { x, h, y - half, x, h, y + half, x, h + hScale, y + half, x, h + hScale, y - half };
		vdata.put(quad);
		return n + 4;
	}

	/** Queues the full tree model; the stand-in draws nothing. */
	public void renderPretty(Queue queue, float alpha, ModelRenderMode mode) {
	}
}

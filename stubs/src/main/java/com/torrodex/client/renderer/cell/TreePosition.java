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
	protected boolean bush;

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

	/**
	 * Writes one card facing the player: two triangles, 6 vertices of position, normal, colour and texture
	 * coordinates; returns how many vertices it wrote.
	 */
	public int prepareBillboard(FloatBuffer vdata) {
		float dx = 0.0f, dy = 1.0f;
		if (world != null) {
			float px = world.getPlayerPosX() - x, py = world.getPlayerPosY() - y;
			float len = (float) Math.sqrt(px * px + py * py);
			if (len > 0.0f) {
				dx = px / len;
				dy = py / len;
			}
		}
		return writeCard(vdata, -dy, dx, dx, dy);
	}

	/** Writes two crossed cards; returns how many vertices it wrote. */
	public int prepareBillboardCross(FloatBuffer vdata) {
		float s = (float) Math.sin(Math.toRadians(dir)), c = (float) Math.cos(Math.toRadians(dir));
		return writeCard(vdata, c, s, -s, c) + writeCard(vdata, -s, c, -c, -s);
	}

	/** A card spanning the side direction (sx, sy), its normal (nx, ny). */
	private int writeCard(FloatBuffer vdata, float sx, float sy, float nx, float ny) {
		float half = xScale / treeImageWidth * 0.5f;
		float top = hScale / treeImageHeight;
		float base = h - distanceVertexOffsetH;
		float[][] corner = { { -half, 0.0f, texX, texY + texHeight }, { half, 0.0f, texX + texWidth, texY + texHeight },
				{ half, top, texX + texWidth, texY }, { -half, top, texX, texY } };
		int[] order = { 0, 1, 2, 0, 2, 3 };
		for (int k : order) {
			float[] v = corner[k];
			vdata.put(x + sx * v[0]).put(base + v[1]).put(y + sy * v[0]);
			vdata.put(nx).put(0.0f).put(ny);
			vdata.put(color.r).put(color.g).put(color.b).put(1.0f);
			vdata.put(v[2]).put(v[3]);
		}
		return order.length;
	}

	/** Queues the full tree model; the stand-in draws nothing. */
	public void renderPretty(Queue queue, float alpha, ModelRenderMode mode) {
	}
}

// Stand-in for the game client's RainRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import java.nio.FloatBuffer;
import java.util.Random;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;

/**
 * Rain around the player: a few lists of streaks, two layers of them scrolling down through a 128-unit
 * column and swapping lists as they wrap. render builds the lists on first use and drops them when the
 * rain stops.
 */
public class RainRenderer {
	private static final int LISTS = 4;
	private static final int STREAKS = 400;

	protected final VertexBuffer[] rainLists = new VertexBuffer[LISTS];
	protected final Matrix[] modelMatrix = new Matrix[2];
	protected final Matrix tformMatrix = new Matrix();
	protected final Matrix trnMatrix = new Matrix();
	protected float red = 0.6f;
	protected float green = 0.65f;
	protected float blue = 0.7f;
	protected boolean hasLists;
	protected int currentRain;
	protected int nextRain;
	protected float lastTime;
	private float rainAmount;
	private final Random random = new Random();

	/** Builds the streak lists: each streak a pair of points, the lower one 2 units down and brighter. */
	protected void init() {
		for (int i = 0; i < rainLists.length; i++) {
			Random layout = new Random(800L + i);
			VertexBuffer vb = VertexBuffer.create(VertexBuffer.Usage.EFFECT, STREAKS * 2, true, true, false, false, false, 0, 0, false,
					false);
			FloatBuffer fb = vb.lock();
			for (int s = 0; s < STREAKS; s++) {
				float x = (layout.nextFloat() - 0.5f) * 64.0f;
				float y = (layout.nextFloat() - 0.5f) * 64.0f;
				float h = layout.nextFloat() * 128.0f;
				fb.put(x).put(h).put(y).put(red).put(green).put(blue).put(0.0f);
				fb.put(x).put(h - 2.0f).put(y).put(red).put(green).put(blue).put(0.5f);
			}
			vb.unlock();
			rainLists[i] = vb;
		}
		for (int i = 0; i < modelMatrix.length; i++) {
			modelMatrix[i] = new Matrix();
		}
		hasLists = true;
	}

	protected void deleteLists() {
		for (int i = 0; i < rainLists.length; i++) {
			if (rainLists[i] != null) {
				rainLists[i].delete();
				rainLists[i] = null;
			}
		}
		currentRain = 0;
		nextRain = 0;
		hasLists = false;
	}

	/** Eases the amount of falling rain towards the weather's. */
	public void tick() {
		rainAmount += (Weather.getInstance().rain - rainAmount) * 0.1f;
	}

	public void render(Queue queue, World world) {
		if (rainAmount <= 0.01f) {
			if (hasLists) {
				deleteLists();
			}
			return;
		}
		if (!hasLists) {
			init();
		}
		float time = world.getSecondsPlayed() * 0.25f;
		if (time - lastTime > 1.0f) {
			lastTime = time;
			currentRain = nextRain;
			nextRain = random.nextInt(rainLists.length);
		}
		float tt = time - lastTime;
		float xo = world.getPlayerPosX() - world.getRenderOriginX();
		float yo = world.getPlayerPosY() - world.getRenderOriginY();
		float ho = world.getPlayerPosH();
		for (int zz = 0; zz <= 1; ++zz) {
			modelMatrix[zz].identity().setTranslation(xo, ho + (zz - tt) * 128.0f, yo);
			Primitive prim = queue.reservePrimitive();
			prim.type = Primitive.Type.POINTS;
			prim.vertex = rainLists[zz == 0 ? currentRain : nextRain];
			// Fewer streaks drawn in light rain.
			prim.num = (int) (prim.vertex.getNumVertex() * Math.min(1.0f, rainAmount)) / 2 * 2;
			prim.blendmode = Primitive.BlendMode.ADD;
			prim.depthwrite = false;
			prim.nolight = true;
			queue.queue(prim, modelMatrix[zz]);
		}
	}
}

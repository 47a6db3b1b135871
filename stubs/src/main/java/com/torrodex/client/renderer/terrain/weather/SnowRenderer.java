// Stand-in for the game client's SnowRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import java.nio.FloatBuffer;
import java.util.Random;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;

/** Snow around the player while it rains in winter: flakes in a box that drifts down and with the wind. */
public class SnowRenderer {
	private static final int FLAKES = 1000;
	private static final float BOX = 32.0f;

	private final Matrix modelMatrix = new Matrix();
	private VertexBuffer flakes;

	private VertexBuffer buildFlakes() {
		VertexBuffer vb = VertexBuffer.create(VertexBuffer.Usage.EFFECT, FLAKES, true, false, false, false, false, 0, 0, false, false);
		Random random = new Random(1234L);
		FloatBuffer fb = vb.lock();
		for (int i = 0; i < FLAKES; i++) {
			fb.put(random.nextFloat() * BOX).put(random.nextFloat() * BOX).put(random.nextFloat() * BOX);
		}
		vb.unlock();
		return vb;
	}

	public void render(Queue queue, World world) {
		Weather weather = Weather.getInstance();
		if (weather.rain <= 0.01f) {
			return;
		}
		if (flakes == null) {
			flakes = buildFlakes();
		}
		float t = world.getSecondsPlayed();
		float fall = (t * 1.5f) % BOX;
		modelMatrix.identity().setTranslation(world.getPlayerPosX() - world.getRenderOriginX() - BOX / 2 + weather.xWind * t % BOX,
				world.getPlayerPosH() + BOX / 2 - fall, world.getPlayerPosY() - world.getRenderOriginY() - BOX / 2 + weather.yWind * t % BOX);
		Primitive prim = queue.reservePrimitive();
		prim.type = Primitive.Type.POINTS;
		prim.vertex = flakes;
		prim.num = (int) (FLAKES * Math.min(1.0f, weather.rain));
		prim.blendmode = Primitive.BlendMode.ALPHABLEND;
		prim.depthwrite = false;
		prim.nolight = true;
		queue.queue(prim, modelMatrix);
	}
}

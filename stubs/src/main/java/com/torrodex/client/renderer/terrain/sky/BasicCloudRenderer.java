// Stand-in for the game client's BasicCloudRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.weather.Weather;

/** The stock clouds: a few billboards drifting with the wind, more of them the cloudier it is. */
public class BasicCloudRenderer {
	private static final int MAX_CLOUDS = 16;

	private final List<Cloud> clouds = new ArrayList<Cloud>();

	public BasicCloudRenderer() {
		for (int i = 0; i < MAX_CLOUDS; i++) {
			clouds.add(new Cloud(i * 360.0f / MAX_CLOUDS, i / (float) MAX_CLOUDS));
		}
	}

	public void tick() {
		for (Cloud cloud : clouds) {
			cloud.tick();
		}
	}

	public void render(Queue queue) {
		for (Cloud cloud : clouds) {
			if (cloud.alpha > 0.0f) {
				Primitive p = queue.reservePrimitive();
				p.blendmode = Primitive.BlendMode.ALPHABLEND;
				p.depthwrite = false;
				p.nolight = true;
				p.setColor(1.0f, 1.0f, 1.0f, cloud.alpha);
				queue.queue(p, cloud.modelMatrix);
			}
		}
	}

	/** One cloud: an angle around the sky, and the cloudiness above which it shows. */
	public static class Cloud {
		private final Matrix modelMatrix = new Matrix();
		private final float threshold;
		private float angle;
		private float alpha;

		public Cloud(float angle, float threshold) {
			this.angle = angle;
			this.threshold = threshold;
		}

		public void tick() {
			Weather weather = Weather.getInstance();
			angle = (angle + 0.01f + weather.windForce * 0.05f) % 360.0f;
			alpha = Math.max(0.0f, Math.min(1.0f, (weather.getCloudiness() - threshold) * 4.0f));
			double rad = Math.toRadians(angle);
			modelMatrix.setTranslation((float) Math.cos(rad) * 500.0f, 150.0f, (float) Math.sin(rad) * 500.0f);
		}
	}
}

// Stand-in for the game client's AdvancedWaterRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import java.nio.FloatBuffer;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

/**
 * The water of the modern renderer: the ocean material with four Gerstner waves driven by the
 * wind, the planar reflection from its WaterTexture and the sky occlusion for sheltered water.
 */
public class AdvancedWaterRenderer extends WaterRenderer {
	/** The reflection texture the water samples. */
	protected final WaterTexture texture;
	protected MaterialInstance waterMaterial;
	/** Per wave: direction x, direction y, amplitude, speed. */
	protected final float[][] waveData = new float[4][4];
	protected final FloatBuffer waveData0 = BufferUtil.newFloatBuffer(16);
	/** Per wave, how far it fades out towards the shore. */
	protected final FloatBuffer waveFade = BufferUtil.newFloatBuffer(4);
	protected float wavesAmplitude;
	/** 0 to 3: the reflection's size and what it shows. */
	protected int waterQuality;
	private final Matrix occlusionView = new Matrix();

	public AdvancedWaterRenderer(World world, WaterTexture texture, int waterQuality) {
		super(world);
		this.texture = texture;
		this.waterQuality = waterQuality;
		this.waterMaterial = Material.load("material.ocean").instance();
		for (int i = 0; i < 4; i++) {
			waveFade.put(1.0f - i * 0.2f);
		}
		waveFade.flip();
	}

	public int getReflectionTextureSize() {
		return 256 << Math.min(waterQuality, 3);
	}

	/** The waves follow the wind: stronger wind, higher and faster waves. */
	protected void fillWaveData() {
		waveData0.clear();
		Weather weather = Weather.getInstance();
		float xWind = weather.xWind;
		float yWind = weather.yWind;
		float length = (float) Math.sqrt(xWind * xWind + yWind * yWind);
		if (length == 0.0f) {
			xWind = 1.0f;
			yWind = 0.0f;
			length = 1.0f;
		}
		float windForce = Math.abs(weather.windForce);
		wavesAmplitude = 0.0f;
		for (int i = 0; i < 4; i++) {
			double angle = Math.atan2(yWind, xWind) + (i - 1.5) * 0.4;
			waveData[i][0] = (float) Math.cos(angle);
			waveData[i][1] = (float) Math.sin(angle);
			waveData[i][2] = (0.25f - i * 0.03f) * Math.min(1.0f, 0.5f + windForce * 0.25f);
			waveData[i][3] = 1.0f + i * 0.3f + windForce;
			wavesAmplitude += waveData[i][2];
			waveData0.put(waveData[i]);
		}
		waveData0.flip();
	}

	@Override
	public void render(Queue queue) {
		renderWater(queue);
	}

	/** Queues the water plane with the ocean material, the waves and the sky occlusion view. */
	protected void renderWater(Queue queue) {
		fillWaveData();
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.type = Primitive.Type.QUADS;
		p.program = waterMaterial.getProgram();
		p.bindings = waterMaterial.getProgramBindings();
		p.texture[0] = texture.getTexture();
		p.num = 1;
		SkyOcclusion occlusion = SkyOcclusion.getInstance();
		if (occlusion != null) {
			occlusionView.set(occlusion.getView());
		}
		queue.queue(p, null);
	}
}

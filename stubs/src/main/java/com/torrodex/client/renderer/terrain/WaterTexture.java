// Stand-in for the game client's WaterTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.SkyQueue;
import com.torrodex.client.renderer.backend.WaterTextureQueue;
import com.torrodex.client.renderer.cave.CaveRender;
import com.torrodex.client.renderer.terrain.decorator.DecorationRenderer;
import com.torrodex.client.renderer.terrain.sky.SkyRenderer;
import com.torrodex.client.resources.textures.Texture;

/**
 * The water's reflection texture: the world seen from below the water plane, rendered into an
 * offscreen target and blurred through a second one. execute fills the reflection queues, one
 * per pass; the Reflections option decides which passes run. finalize flushes them.
 */
public class WaterTexture extends Job {
	private final WorldRender worldRenderer;
	private final SkyRenderer skyRenderer;
	private final TerrainRenderer terrainRenderer;
	private final CaveRender caveRenderer;
	private final DecorationRenderer grassRenderer;
	private final Offscreen offscreen = new Offscreen();
	private final Offscreen swapOffscreen = new Offscreen();
	private final Pipeline pipeline = new Pipeline(offscreen);
	private final Color clearColor = new Color(0.5f, 0.6f, 0.7f, 1.0f);
	private int size;

	private final SkyQueue queueTextureSky = new SkyQueue(16, true);
	private final WaterTextureQueue queueTextureTerrain = new WaterTextureQueue(64, true);
	private final WaterTextureQueue queueTextureCaves = new WaterTextureQueue(64, true);
	private final WaterTextureQueue queueTextureGrass = new WaterTextureQueue(64, true);
	private final WaterTextureQueue queueTextureVegetation = new WaterTextureQueue(64, true);
	private final WaterTextureQueue queueTextureDecorations = new WaterTextureQueue(64, true);
	private final WaterTextureQueue queueTextureEffects = new WaterTextureQueue(16, true);
	private final WaterTextureQueue queueTexturePlayer = new WaterTextureQueue(16, true);

	/** The passes that have no job of their own. */
	private final Job vegetationPass = new Job() {
		@Override
		public void execute(Object arg) {
			worldRenderer.getCellRenderer().rendererVegetation.execute((Queue) arg);
		}
	};
	private final Job decorationPass = new Job() {
		@Override
		public void execute(Object arg) {
			worldRenderer.getCellRenderer().rendererDecorations.execute((Queue) arg);
		}
	};
	private final Job effectPass = new Job() {
		@Override
		public void execute(Object arg) {
			worldRenderer.getEffectRenderer().execute((Queue) arg);
		}
	};
	private final Job playerPass = new Job() {
		@Override
		public void execute(Object arg) {
			worldRenderer.renderPlayerShadow((Queue) arg);
		}
	};

	public WaterTexture(WorldRender worldRenderer, SkyRenderer skyRenderer, TerrainRenderer terrainRenderer,
			CaveRender caveRenderer, DecorationRenderer grassRenderer) {
		this.worldRenderer = worldRenderer;
		this.skyRenderer = skyRenderer;
		this.terrainRenderer = terrainRenderer;
		this.caveRenderer = caveRenderer;
		this.grassRenderer = grassRenderer;
		pipeline.addQueue(0, queueTextureSky);
		pipeline.addQueue(1, queueTextureTerrain);
		pipeline.addQueue(2, queueTextureCaves);
		pipeline.addQueue(3, queueTextureGrass);
		pipeline.addQueue(4, queueTextureVegetation);
		pipeline.addQueue(5, queueTextureDecorations);
		pipeline.addQueue(6, queueTextureEffects);
		pipeline.addQueue(7, queueTexturePlayer);
	}

	public Texture getTexture() {
		return offscreen.getTexture();
	}

	/** Sizes the targets to size x size and fills the reflection queues. */
	public void render(int size) {
		if (size != this.size) {
			this.size = size;
			offscreen.init(size, size, true, true, true, false, true);
			swapOffscreen.init(size, size, false, true, true, false, true);
		}
		execute(null);
	}

	/** The reflection job: the sky, then each pass the Reflections option allows into its queue. */
	@Override
	public void execute(Object arg) {
		int level = Options.reflections.value();
		World world = worldRenderer.getWorld();
		boolean underground = world != null && world.getPlayerLayer() < 0;
		if (!underground) {
			skyRenderer.execute(queueTextureSky);
		}
		terrainRenderer.execute(queueTextureTerrain);
		if (underground) {
			caveRenderer.execute(queueTextureCaves);
		}
		grassRenderer.execute(queueTextureGrass);
		if (level >= 1) {
			vegetationPass.execute(queueTextureVegetation);
			decorationPass.execute(queueTextureDecorations);
		}
		if (level >= 2) {
			effectPass.execute(queueTextureEffects);
			playerPass.execute(queueTexturePlayer);
		}
	}

	/**
	 * Draws the filled queues into the target and blurs it; with force, even when the sky queue
	 * is empty. The queues are emptied for the next frame.
	 */
	public void finalize(boolean force) {
		if (force || queueTextureSky.getQueueCount() > 0) {
			pipeline.clear(true, true, clearColor, 1.0f);
			pipeline.flush();
			blurTexture();
		}
		queueTextureSky.clear();
		queueTextureTerrain.clear();
		queueTextureCaves.clear();
		queueTextureGrass.clear();
		queueTextureVegetation.clear();
		queueTextureDecorations.clear();
		queueTextureEffects.clear();
		queueTexturePlayer.clear();
	}

	/** Blurs the target through the swap target: the stand-in draws nothing, so it only swaps roles. */
	private void blurTexture() {
		pipeline.setTarget(swapOffscreen);
		pipeline.setTarget(offscreen);
	}
}

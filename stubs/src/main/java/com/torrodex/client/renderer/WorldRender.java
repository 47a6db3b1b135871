// Stand-in for the game client's WorldRender: only what the mod uses.
package com.torrodex.client.renderer;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.Target;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.effects.EffectRender;
import com.torrodex.client.renderer.particles.Particle;
import com.torrodex.client.renderer.particles.ParticleRenderer;
import com.torrodex.client.renderer.shadow.VarianceShadowMap;
import com.torrodex.client.renderer.terrain.TerrainRenderer;
import com.torrodex.client.renderer.terrain.WaterRenderer;
import com.torrodex.client.renderer.terrain.decorator.DecorationRenderer;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Vector;

// Renders one frame of the world: camera, shadow map, world queues, lighting, post-processing.
// The stand-in goes through the steps and their queues but draws nothing.
public class WorldRender {
	private static final float MIN_REFLECTION_CAMERA_HEIGHT = 0.5f;

	private final World world;
	private final boolean useDeferredShading;
	private final DeferredRenderer deferredRenderer;
	private final FramePostProcessing framePostProcessor = new FramePostProcessing();
	private final VarianceShadowMap shadowMap;
	private final boolean renderShadows;
	private final ItemPlacer itemPlacer = new ItemPlacer();
	private CellRenderer cellRenderer;
	private EffectRender effectRenderer;
	private final ParticleRenderer particleRenderer = new ParticleRenderer();
	private WaterRenderer waterRenderer;
	private TerrainRenderer terrainRenderer;
	private DecorationRenderer grassRenderer;

	private final Queue queueCellStructures = new Queue(256, false);
	private final Queue queueCellObjects = new Queue(256, false);
	private final Queue queueGrass = new Queue(64, false);
	private final Queue queueLightsPerspective = new Queue(16, false);
	private final Queue queueLightsFlat = new Queue(16, false);
	private final Queue queueFog = new Queue(1, false);
	private final Queue queuePick = new Queue(64, false);
	private final Queue queueScreen = new Queue(4, false);
	private final Pipeline worldPipeline = new Pipeline(null);
	private final Pipeline pickPipeline = new Pipeline(ColorPicker.fbo);
	private final Pipeline screenPipeline = new Pipeline(null);
	private Target targetScreen;

	private final Matrix projectionMatrixWorld = new Matrix();
	private final Matrix projectionMatrixReflection = new Matrix();
	private final Matrix viewMatrixWorldRender = new Matrix();
	private final Matrix viewMatrixReflection = new Matrix();

	private float cameraX;
	private float cameraY;
	private float cameraZ;
	private float cameraRotX;
	private float cameraRotY;
	private float xPlayer;
	private float yPlayer;
	private float hPlayer;
	private float renderOriginX;
	private float renderOriginY;
	private boolean freeCamera;
	private int screenWidth;
	private int screenHeight;
	private PickableUnit pickedItem;
	private PickableUnit lastPickedItem;

	// The world builds its renderer while it is being built itself: only the reference is kept.
	public WorldRender(World world) {
		this.world = world;
		this.useDeferredShading = GLHelper.useDeferredShading();
		this.deferredRenderer = useDeferredShading ? new DeferredRenderer(this) : null;
		this.shadowMap = new VarianceShadowMap(this);
		this.renderShadows = Options.shadowLevel.value() > 0 && shadowMap.isSupported();
		this.effectRenderer = new EffectRender();
		this.grassRenderer = new DecorationRenderer(world);
		worldPipeline.setIsDeferred(useDeferredShading);
		worldPipeline.addQueue(0, queueCellStructures);
		worldPipeline.addQueue(1, queueCellObjects);
		worldPipeline.addQueue(2, queueGrass);
		pickPipeline.addQueue(0, queuePick);
		screenPipeline.addQueue(0, queueScreen);
	}

	public World getWorld() {
		return world;
	}

	public DeferredRenderer getDeferredRenderer() {
		return deferredRenderer;
	}

	// The cell grid is the world's; the world makes it after this renderer, so it is looked up
	// on first use.
	public CellRenderer getCellRenderer() {
		if (cellRenderer == null && world != null) {
			cellRenderer = world.getCellRenderer();
		}
		return cellRenderer;
	}

	public EffectRender getEffectRenderer() {
		return effectRenderer;
	}

	public WaterRenderer getWaterRenderer() {
		return waterRenderer;
	}

	public TerrainRenderer getTerrainRenderer() {
		return terrainRenderer;
	}

	public void addParticle(Particle particle) {
		particleRenderer.addParticle(particle);
	}

	public ItemPlacer getItemPlacer() {
		return itemPlacer;
	}

	public float getCameraX() {
		return cameraX;
	}

	public float getCameraY() {
		return cameraY;
	}

	public float getCameraZ() {
		return cameraZ;
	}

	public float getRenderOriginX() {
		return renderOriginX;
	}

	public float getRenderOriginY() {
		return renderOriginY;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public float getCameraRotX() {
		return cameraRotX;
	}

	public boolean isFreeCamera() {
		return freeCamera;
	}

	public boolean useAdvancedWater() {
		return useDeferredShading && waterRenderer != null;
	}

	public void tick() {
		updateRenderOrigin();
		particleRenderer.tick();
	}

	// The render origin is the world's, which follows the player in steps of 32 tiles, so world
	// coordinates stay small.
	private void updateRenderOrigin() {
		float ox = world != null ? world.getRenderOriginX() : 0.0f;
		float oy = world != null ? world.getRenderOriginY() : 0.0f;
		if (ox != renderOriginX || oy != renderOriginY) {
			renderOriginX = ox;
			renderOriginY = oy;
		}
	}

	public void refresh() {
		queueCellStructures.clear();
		queueCellObjects.clear();
		queueGrass.clear();
	}

	public void render(int width, int height) {
		if (width != screenWidth || height != screenHeight) {
			screenWidth = width;
			screenHeight = height;
			if (deferredRenderer != null) {
				deferredRenderer.sizeChanged(width, height);
			}
		}
		calculateCamera();
		prepareRender();
		if (renderShadows) {
			shadowMap.renderShadowMap();
		}
		renderWorld();
		renderPickedItem();
		finalizePick();
		analyzePick();
	}

	private void calculateCamera() {
		if (world == null) {
			return;
		}
		xPlayer = world.getPlayerPosX();
		yPlayer = world.getPlayerPosY();
		hPlayer = world.getPlayerPosH();
		cameraRotX = (float) Math.toRadians(world.getPlayerRotX());
		cameraRotY = (float) Math.toRadians(world.getPlayerRotY());
		cameraX = xPlayer;
		// The eye sits a fixed 1.6 above the player's height. Player x maps to camera x and player
		// y maps to camera z. freeCamera is never changed, so isFreeCamera stays false.
		cameraY = hPlayer + 1.6f;
		cameraZ = yPlayer;
	}

	private void prepareRender() {
		float aspect = screenHeight > 0 ? (float) screenWidth / screenHeight : 1.0f;
		projectionMatrixWorld.perspectiveProjection(60.0f, aspect, 0.1f, 2000.0f);
		projectionMatrixReflection.set(projectionMatrixWorld);
		Vector viewDir = new Vector((float) (Math.sin(cameraRotX) * Math.cos(cameraRotY)), (float) -Math.sin(cameraRotY),
				(float) (-Math.cos(cameraRotX) * Math.cos(cameraRotY)));
		getViewTransform(viewMatrixWorldRender);
		getReflectionViewTransform(viewMatrixReflection);
		Sky sky = world != null ? world.getSky() : null;
		Vector lightDir = new Vector(0.0f, 1.0f, 0.0f);
		if (sky != null) {
			sky.setTime(world.getWurmTime());
			RenderVector sun = sky.getSunVector();
			lightDir.set(sun.getX(), sun.getY(), sun.getZ());
		}
		shadowMap.setDirectionalLight(lightDir.x(), lightDir.y(), lightDir.z());
		shadowMap.setCameraPosition(cameraX - renderOriginX, cameraY, cameraZ - renderOriginY);
		shadowMap.setCameraViewDirection(viewDir.x(), viewDir.y(), viewDir.z());
		Frustum.mainFrustum.updateFrustum(projectionMatrixWorld, viewMatrixWorldRender);
		for (Queue q : new Queue[] { queueCellStructures, queueCellObjects, queueGrass, queueLightsPerspective }) {
			q.setProjectionMatrix(projectionMatrixWorld);
			q.setViewMatrix(viewMatrixWorldRender);
			q.setFrustum(Frustum.mainFrustum);
		}
	}

	// The frame without drawing, as render prepares it before anything is queued: the camera, how
	// it projects, and where each creature's model is. The HUD's picking and the world overlay
	// read them.
	public void prepareFrame(int width, int height) {
		updateRenderOrigin();
		calculateCamera();
		projectionMatrixWorld.perspectiveProjection(60.0f, height > 0 ? (float) width / height : 1.0f, 0.1f, 2000.0f);
		getViewTransform(viewMatrixWorldRender);
		for (CreatureCellRenderable creature : world.getServerConnection().getServerConnectionListener().getCreatures().values()) {
			if (creature instanceof MobileModelRenderable) {
				((MobileModelRenderable) creature).prepareRender(1.0f);
			}
		}
	}

	// From the render origin's frame to the camera's: turned by the yaw (radians; 0 looks along -z,
	// the world's -y; the stand-in's camera doesn't tilt), x to the right, y up, -z ahead.
	private void getViewTransform(Matrix out) {
		float c = (float) Math.cos(cameraRotX);
		float s = (float) Math.sin(cameraRotX);
		float x = cameraX - renderOriginX;
		float z = cameraZ - renderOriginY;
		out.set(new float[] { c, 0.0f, -s, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, s, 0.0f, c, 0.0f, -(c * x + s * z), -cameraY,
				s * x - c * z, 1.0f });
	}

	// Mirrors the camera in the water plane; the camera keeps a minimum height above it.
	private void getReflectionViewTransform(Matrix out) {
		float h = Math.max(cameraY, MIN_REFLECTION_CAMERA_HEIGHT);
		// Only a translation is written here, with no flip about the water plane. Height is
		// clamped up to 0.5, so a camera at 0.2 gives y = 0.5, and x and z are the negated offsets
		// from the render origin.
		out.identity().setTranslation(renderOriginX - cameraX, h, renderOriginY - cameraZ);
	}

	private void getReflectionViewTransformRender(Matrix out) {
		float h = Math.max(cameraY, MIN_REFLECTION_CAMERA_HEIGHT);
		out.identity().setTranslation(0.0f, h, 0.0f);
	}

	private void renderWorld() {
		patchTerrainPrimitiveTextures();
		CellRenderer cells = getCellRenderer();
		if (cells != null) {
			cells.rendererVegetation.execute(queueCellObjects);
			cells.rendererDecorations.execute(queueGrass);
		}
		grassRenderer.execute(queueGrass);
		effectRenderer.execute(queueCellObjects);
		renderPlayerModel(queueCellObjects, hPlayer);
		worldPipeline.flush();
		if (renderShadows) {
			shadowMap.finalizeShadowMap();
			shadowMap.blurShadowMap();
		}
		if (deferredRenderer != null) {
			deferredRenderer.performLightingPass(queueLightsPerspective, queueLightsFlat);
			deferredRenderer.performFog(queueFog);
		}
		preparePostProcess(screenWidth, screenHeight);
		framePostProcessor.finishPostprocess(queueScreen);
		screenPipeline.flush();
	}

	// Points the terrain primitives at this frame's terrain textures.
	private void patchTerrainPrimitiveTextures() {
		// No texture is touched in this stub; only the main frustum's surfaceVisible flag is set.
		// It is true when there is no world or when the player's layer is 0 or more.
		Frustum.mainFrustum.surfaceVisible = world == null || world.getPlayerLayer() >= 0;
	}

	private void preparePostProcess(int width, int height) {
		if (useDeferredShading) {
			framePostProcessor.sizeChanged(width, height);
		}
	}

	public void finalizeReflectionTexture(boolean force) {
		// The force argument is not read; the reflection frustum is rebuilt on every call from the
		// matrices that prepareRender last set.
		Frustum.reflectionFrustum.updateFrustum(projectionMatrixReflection, viewMatrixReflection);
	}

	private void renderPlayerModel(Queue queue, float height) {
		// In this stub nothing is queued: the method only stores the height, so renderPlayerShadow
		// and renderWorld add no player primitives.
		hPlayer = height;
	}

	// Shadow casters near a light include the local player.
	public void renderPlayerShadow(Queue queue) {
		renderPlayerModel(queue, hPlayer);
	}

	private void renderPickedItem() {
	}

	private void finalizePick() {
		pickPipeline.flush();
	}

	private void analyzePick() {
		int[] names = ColorPicker.colorAnalyze();
		lastPickedItem = pickedItem;
		// pickedItem is only ever cleared here and is never set to a picked unit, so after the
		// first frame with no pick result it stays null.
		if (names == null) {
			pickedItem = null;
		}
	}
}

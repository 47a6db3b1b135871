// Stand-in for the game client's VarianceShadowMap: only what the mod uses.
package com.torrodex.client.renderer.shadow;

import java.util.concurrent.atomic.AtomicInteger;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.math.Vector;

// The sun's shadow map: an orthographic view along the light direction, centred ahead of the camera.
public class VarianceShadowMap {
	private static final int GL_RG = 0x8227;
	private static final int GL_RG32F = 0x8230;

	private final WorldRender worldRender;
	private final int mapSize;
	private float maxShadowViewDistance;
	private float maxShadowWidth;
	private float originDistance;
	private float maxShadowCastingDistance;
	private final Queue queueStructures;
	private final Queue queueTerrain;
	private final AtomicInteger numJobs = new AtomicInteger();
	private final Matrix viewMatrix = new Matrix();
	private final Matrix orthoProjection = new Matrix();
	private final Vector origin = new Vector();
	private final Vector lightDir = new Vector(0.0f, 1.0f, 0.0f);
	private final Vector lightDirIn = new Vector(0.0f, 1.0f, 0.0f);
	private final Vector cameraPosition = new Vector();
	private final Vector viewDirection = new Vector(0.0f, 0.0f, 1.0f);
	private final FBO shadowFbo;
	private final FBO blurFbo;
	private final Pipeline pipeline;
	private boolean finalized;

	public VarianceShadowMap(WorldRender worldRender) {
		this.worldRender = worldRender;
		this.mapSize = 2048;
		this.maxShadowViewDistance = 128.0f;
		this.maxShadowWidth = 128.0f;
		this.originDistance = 64.0f;
		this.maxShadowCastingDistance = 256.0f;
		this.queueStructures = new Queue(2048, false);
		this.queueTerrain = new Queue(1024, false);
		this.shadowFbo = new FBO(mapSize, mapSize, true, true, false, false, false, GL_RG, new int[] { GL_RG32F });
		this.blurFbo = new FBO(mapSize, mapSize, false, true, false, false, false, GL_RG, new int[] { GL_RG32F });
		this.pipeline = new Pipeline(shadowFbo);
		pipeline.addQueue(0, queueTerrain);
		pipeline.addQueue(1, queueStructures);
	}

	public boolean isSupported() {
		return shadowFbo.init() && blurFbo.init();
	}

	public void setDirectionalLight(float x, float y, float z) {
		lightDirIn.set(-x, y, -z).normalize();
		lightDir.set(lightDirIn);
	}

	public void setCameraPosition(float x, float y, float z) {
		cameraPosition.set(x, y, z);
	}

	public void setCameraViewDirection(float x, float y, float z) {
		viewDirection.set(x, y, z).normalize();
		// The map is centred originDistance ahead of the camera and looks down the light.
		origin.set(cameraPosition.x() + viewDirection.x() * originDistance, cameraPosition.y(),
				cameraPosition.z() + viewDirection.z() * originDistance);
		orthoProjection.orthoProjection(-maxShadowWidth, maxShadowWidth, -maxShadowWidth, maxShadowWidth,
				-maxShadowCastingDistance, maxShadowCastingDistance);
		viewMatrix.identity().setTranslation(-origin.x(), -origin.y(), -origin.z());
	}

	public void renderShadowMap() {
		finalized = false;
		queueTerrain.setProjectionMatrix(orthoProjection);
		queueTerrain.setViewMatrix(viewMatrix);
		queueStructures.setProjectionMatrix(orthoProjection);
		queueStructures.setViewMatrix(viewMatrix);
		numJobs.set(0);
	}

	// Waits for the caster jobs, then draws the queues into the map.
	public void finalizeShadowMap() {
		while (numJobs.get() > 0) {
			Thread.yield();
		}
		pipeline.setTarget(shadowFbo);
		pipeline.flush();
		finalized = true;
	}

	public void blurShadowMap() {
		if (!finalized) {
			finalizeShadowMap();
		}
	}

	public Texture getShadowMap() {
		return shadowFbo.getTexture();
	}
}

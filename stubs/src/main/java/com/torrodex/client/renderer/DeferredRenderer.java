// Stand-in for the game client's DeferredRenderer: only what the mod uses.
package com.torrodex.client.renderer;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.Vector4f;

import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.GBuffer;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.util.BufferUtil;

// Lights the geometry buffer: the sun, then the point lights, then fog, into the resolve target.
// Nothing is drawn; the passes queue their primitives and flush them.
public class DeferredRenderer {
	private static final int GL_RGBA = 0x1908;
	private static final int GL_RGBA8 = 0x8058;
	// Lights drawn as one instanced batch at most.
	private static final int BATCH = 32;

	private final WorldRender worldRender;
	private int width;
	private int height;
	private GBuffer renderTarget;
	private FBO resolveFbo;
	private FBO cachedTarget;
	private final Matrix invProjView = new Matrix();
	// Sun direction (xyz), sun colour, ambient colour; one vec4 each, then the fog colour.
	private final FloatBuffer dirLightInfo = BufferUtil.newFloatBuffer(16);
	private final FloatBuffer resolutionBuffer = BufferUtil.newFloatBuffer(4);
	private final Program dirLightProgram = Program.load("shader.dirlight");
	private final ProgramBindings dirLightBindings = new ProgramBindings();
	private final Program pointLightProgram = Program.load("shader.pointlight");
	private final ProgramBindings pointLightBindings = new ProgramBindings();
	private final Program fogProgram = Program.load("shader.fog");
	private final ProgramBindings fogBindings = new ProgramBindings();
	private final Queue lightQueue = new Queue(64, false);
	private final Pipeline lightPipeline = new Pipeline(null);
	private int lightsInBatch;

	public DeferredRenderer(WorldRender worldRender) {
		this.worldRender = worldRender;
		lightPipeline.addQueue(0, lightQueue);
	}

	public void sizeChanged(int width, int height) {
		this.width = width;
		this.height = height;
		resolutionBuffer.put(0, width).put(1, height).put(2, 1.0f / Math.max(1, width)).put(3, 1.0f / Math.max(1, height));
		createRenderTarget();
	}

	private void createRenderTarget() {
		renderTarget = new GBuffer(width, height, 0);
		renderTarget.init();
		resolveFbo = new FBO(width, height, false, true, false, false, false, GL_RGBA, new int[] { GL_RGBA8 });
		resolveFbo.init();
		resolveFbo.setDepthTexture(renderTarget.getDepthTexture());
		cachedTarget = new FBO(width, height, false, true, false, false, false, GL_RGBA, new int[] { GL_RGBA8 });
		cachedTarget.init();
	}

	public GBuffer getRenderTarget() {
		return renderTarget;
	}

	// The lit scene, before fog.
	public FBO getPostLightTarget() {
		return resolveFbo;
	}

	// A copy of the lit scene kept for passes that read it while drawing over it.
	public FBO getCachedTarget() {
		return cachedTarget;
	}

	public Matrix getInvProjView() {
		return invProjView;
	}

	// Sun light over the whole screen, then the point lights of both queues.
	public void performLightingPass(Queue perspective, Queue flat) {
		Matrix projView = new Matrix();
		// Without both matrices on the perspective queue, projView stays the identity, so
		// invProjView and getInvProjView also come out as the identity.
		if (perspective.getProjectionMatrix() != null && perspective.getViewMatrix() != null) {
			Matrix.mult(perspective.getProjectionMatrix(), perspective.getViewMatrix(), projView);
		}
		projView.invert(invProjView);
		lightPipeline.setTarget(resolveFbo);
		Primitive p = lightQueue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.vertex = Primitive.staticVertexSquare2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.depthwrite = false;
		p.program = dirLightProgram;
		p.bindings = dirLightBindings;
		p.texture[0] = renderTarget.getDiffuseTexture();
		p.texture[1] = renderTarget.getNormalTexture();
		p.texture[2] = renderTarget.getSSETexture();
		p.texture[3] = renderTarget.getDepthTexture();
		// Ambient occlusion: none here, so full light.
		p.texture[4] = BuiltinTexture.getWhite();
		lightQueue.queue(p, null);
		renderPointLights(perspective, flat);
		lightPipeline.flush();
	}

	public void renderPointLights(Queue perspective, Queue flat) {
		MasterLightManager lights = perspective.getPrimaryLightManager();
		if (lights == null) {
			return;
		}
		lightsInBatch = 0;
		for (LightReference ref : lights.getLightSources()) {
			LightSource source = ref.source;
			Vector4f position = source.getLightPosition(1.0f);
			float radius = LightManager.getDeferredSphereRadius(source.getLightModifier(1.0f));
			Frustum frustum = perspective.getFrustum();
			// With no frustum set, every light takes the instanced path. A light whose sphere test
			// returns 0 is not queued by this loop at all.
			if (frustum == null || frustum.sphereInFrustum(position.x, position.z, position.y, radius) == 2) {
				renderPointLightInstanced(source, position, radius);
			} else if (frustum.sphereInFrustum(position.x, position.z, position.y, radius) == 1) {
				renderPointLight(source, position, radius);
			}
		}
		finalizePointLightInstancing();
		renderPointLightFullscreen(flat);
	}

	private void renderPointLightInstanced(LightSource source, Vector4f position, float radius) {
		if (lightsInBatch == BATCH) {
			finalizePointLightInstancing();
		}
		pointLightBindings.bindUniformFloat(-1, 4, 0).values = lightData(position.x, position.y, position.z, position.w, radius);
		lightsInBatch++;
	}

	private void renderPointLightBatched(LightSource source, Vector4f position, float radius) {
		if (lightsInBatch == BATCH) {
			finalizePointLightBatch();
		}
		pointLightBindings.bindUniformFloat(-1, 4, 0).values = lightData(position.x, position.y, position.z, position.w, radius);
		lightsInBatch++;
	}

	private void renderPointLight(LightSource source, Vector4f position, float radius) {
		Primitive p = pointLightPrimitive(1);
		p.bindings.bindUniformFloat(-1, 4, 0).values = lightData(position.x, position.y, position.z, position.w, radius);
		lightQueue.queue(p, null);
	}

	// Lights whose sphere holds the camera light the whole screen.
	private void renderPointLightFullscreen(Queue flat) {
		for (Primitive queued : flat.getPrimitives()) {
			Vector4f position = new Vector4f(queued.r, queued.g, queued.b, queued.a);
			Primitive p = pointLightPrimitive(1);
			p.bindings.bindUniformFloat(-1, 4, 0).values = lightData(position.x, position.y, position.z, position.w, 0.0f);
			lightQueue.queue(p, null);
		}
	}

	private void finalizePointLightInstancing() {
		if (lightsInBatch > 0) {
			Primitive p = pointLightPrimitive(lightsInBatch);
			lightQueue.queue(p, null);
			lightsInBatch = 0;
		}
	}

	private void finalizePointLightBatch() {
		if (lightsInBatch > 0) {
			Primitive p = pointLightPrimitive(lightsInBatch);
			p.materialInstanceInstanced = null;
			lightQueue.queue(p, null);
			lightsInBatch = 0;
		}
	}

	private Primitive pointLightPrimitive(int instances) {
		Primitive p = lightQueue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.blendmode = Primitive.BlendMode.ADD;
		p.depthwrite = false;
		p.vertex = Primitive.staticVertexSquare2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.instanceCount = instances;
		p.program = pointLightProgram;
		p.bindings = pointLightBindings;
		return p;
	}

	private static FloatBuffer lightData(float x, float y, float h, float w, float radius) {
		FloatBuffer b = BufferUtil.newFloatBuffer(8);
		b.put(x).put(y).put(h).put(w).put(radius).put(0.0f).put(0.0f).put(0.0f).flip();
		return b;
	}

	// Fog over the lit scene, reading depth for the distance.
	public void performFog(Queue queue) {
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.vertex = Primitive.staticVertexSquare2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.depthtest = Primitive.TestFunc.ALWAYS;
		p.program = fogProgram;
		p.bindings = fogBindings;
		p.texture[0] = resolveFbo.getTexture();
		p.texture[1] = renderTarget.getDepthTexture();
		queue.queue(p, null);
	}
}

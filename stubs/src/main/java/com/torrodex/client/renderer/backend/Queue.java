// Stand-in for the game client's Queue: only what the mod uses.
package com.torrodex.client.renderer.backend;

import java.util.ArrayList;
import java.util.List;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.light.MasterLightManager;

// A list of primitives with the camera and light state they are drawn with. A Pipeline
// flushes it; the stand-in draws nothing, it only keeps what was queued.
public class Queue {
	// Draw order among the queues of a frame; lower goes first.
	public int order;
	private final List<Primitive> pool = new ArrayList<>();
	private final List<Primitive> primitives = new ArrayList<>();
	private final List<Matrix> modelMatrices = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private final List<String> pictures = new ArrayList<>();
	private final boolean reflection;
	private int reserved;
	private boolean deferred;
	private boolean modern;
	private boolean backfaceCulling = true;
	private boolean fog = true;
	private float fogDensity;
	private float fogStart;
	private float fogEnd;
	private int fogMode;
	private Color fogColor;
	private Frustum frustum;
	private Matrix projectionMatrix;
	private Matrix viewMatrix;
	private MasterLightManager primaryLightManager;
	private LightManager secondaryLightManager;

	public Queue(int initialSize, boolean reflection) {
		this.reflection = reflection;
		for (int i = 0; i < initialSize; i++) {
			pool.add(new Primitive());
		}
	}

	// Hands out a primitive in its default state; it stays the queue's until clear().
	public Primitive reservePrimitive() {
		if (reserved == pool.size()) {
			pool.add(new Primitive());
		}
		Primitive p = pool.get(reserved++);
		p.setDefaultState();
		return p;
	}

	public void queue(Primitive p, Matrix modelMatrix) {
		if (!fog) {
			p.nofog = true;
		}
		primitives.add(p);
		modelMatrices.add(modelMatrix);
	}

	// The form the mod calls with a null typed as a RenderState: drawn in place, with no model matrix.
	public void queue(Primitive p, RenderState state) {
		queue(p, (Matrix) null);
	}

	// Merges the queued primitives that share an instanced material and returns how many
	// vertices are drawn in instanced batches.
	public int doInstancing() {
		int vertices = 0;
		for (Primitive p : primitives) {
			if (p.materialInstanceInstanced != null) {
				vertices += p.num;
			}
		}
		return vertices;
	}

	public List<Primitive> getPrimitives() {
		return primitives;
	}

	public void clear() {
		primitives.clear();
		modelMatrices.clear();
		texts.clear();
		pictures.clear();
		reserved = 0;
	}

	// Text queued by a font: kept as "x,y text", in the order it was queued.
	public void queueText(int x, int y, String text) {
		texts.add(x + "," + y + " " + text);
	}

	public List<String> getTexts() {
		return texts;
	}

	// A textured rectangle of the HUD: kept as "x,y wxh", in the order it was queued.
	public void queuePicture(float x, float y, float w, float h) {
		pictures.add(Math.round(x) + "," + Math.round(y) + " " + Math.round(w) + "x" + Math.round(h));
	}

	public List<String> getPictures() {
		return pictures;
	}

	public int getQueueCount() {
		return primitives.size();
	}

	public boolean isReflection() {
		return reflection;
	}

	public boolean isDeferred() {
		return deferred;
	}

	void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}

	public boolean isModern() {
		return modern;
	}

	void setModern(boolean modern) {
		this.modern = modern;
	}

	public void setBackfaceCulling(boolean backfaceCulling) {
		this.backfaceCulling = backfaceCulling;
	}

	public void setNoFog() {
		fog = false;
	}

	public void setDefaultFog(float density, Color color) {
		fog = true;
		fogDensity = density;
		fogColor = color;
	}

	// Fog of the given mode between start and end distance (linear) or with the density
	// (exponential).
	public void setFog(float start, float end, int mode, float density, Color color) {
		fog = true;
		fogStart = start;
		fogEnd = end;
		fogMode = mode;
		fogDensity = density;
		fogColor = color;
	}

	public Frustum getFrustum() {
		return frustum;
	}

	public void setFrustum(Frustum frustum) {
		this.frustum = frustum;
	}

	public Matrix getProjectionMatrix() {
		return projectionMatrix;
	}

	public void setProjectionMatrix(Matrix projectionMatrix) {
		this.projectionMatrix = projectionMatrix;
	}

	public Matrix getViewMatrix() {
		return viewMatrix;
	}

	public void setViewMatrix(Matrix viewMatrix) {
		this.viewMatrix = viewMatrix;
	}

	public MasterLightManager getPrimaryLightManager() {
		return primaryLightManager;
	}

	public void setPrimaryLightManager(MasterLightManager primaryLightManager) {
		this.primaryLightManager = primaryLightManager;
	}

	public void setSecondaryLightManager(LightManager secondaryLightManager) {
		this.secondaryLightManager = secondaryLightManager;
	}
}

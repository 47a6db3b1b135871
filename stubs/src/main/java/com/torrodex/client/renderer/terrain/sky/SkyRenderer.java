// Stand-in for the game client's SkyRenderer: only what the mod uses.
package com.torrodex.client.renderer.terrain.sky;

import java.nio.FloatBuffer;
import java.util.Random;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Transform;

/**
 * Queues the sky for a frame: the dome, the stars, the sun and its halo, the moons, the clouds and a
 * rainbow after rain. tick places the sun and moons; execute queues them into the sky queue it is given.
 */
public class SkyRenderer {
	private static final float SUN_DISTANCE = 1000.0f;
	private static final float SUN_SIZE = 60.0f;
	private static final float HALO_SIZE = 240.0f;
	private static final int DOME_RINGS = 8;
	private static final int DOME_SEGMENTS = 16;
	private static final int STARS = 500;

	protected final World world;
	protected final Sky sky;
	protected final BasicCloudRenderer cloudRenderer = new BasicCloudRenderer();
	protected MaterialInstance materialSimple;

	protected final Primitive primitiveSkydome = new Primitive();
	protected final Primitive primitiveStarFixed = new Primitive();
	protected final Primitive primitiveSun = new Primitive();
	protected final Primitive primitiveSunHalo = new Primitive();
	protected final Primitive primitiveRainbow = new Primitive();
	protected final Primitive[] primitiveMoon;

	protected final Matrix modelMatrixStars = new Matrix();
	protected final Matrix modelMatrixSun = new Matrix();
	protected final Matrix modelMatrixHalo = new Matrix();
	protected final Matrix modelMatrixRainbow = new Matrix();
	protected final Matrix[] modelMatrixPlanet;
	protected final Transform transformSun = new Transform();
	protected final Transform[] transformPlanet;

	private final Color sunColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	private final Color skyColor = new Color(0.0f, 0.0f, 0.0f, 1.0f);

	public SkyRenderer(World world) {
		this.world = world;
		this.sky = world.getSky();
		int moons = sky.getMoonCount();
		primitiveMoon = new Primitive[moons];
		modelMatrixPlanet = new Matrix[moons];
		transformPlanet = new Transform[moons];
		for (int i = 0; i < moons; i++) {
			primitiveMoon[i] = new Primitive();
			modelMatrixPlanet[i] = new Matrix();
			transformPlanet[i] = new Transform();
		}
	}

	/** Builds the sky's primitives; under deferred shading they draw with material.simple. */
	public void init() {
		if (GLHelper.useDeferredShading()) {
			materialSimple = Material.load("material.simple").instance();
		}

		primitiveSkydome.type = Primitive.Type.TRIANGLES;
		primitiveSkydome.vertex = buildDome();
		primitiveSkydome.num = primitiveSkydome.vertex.getNumVertex() / 3;
		primitiveSkydome.depthwrite = false;
		primitiveSkydome.nolight = true;
		primitiveSkydome.nofog = true;

		primitiveStarFixed.type = Primitive.Type.POINTS;
		primitiveStarFixed.vertex = buildStars();
		primitiveStarFixed.num = STARS;
		primitiveStarFixed.blendmode = Primitive.BlendMode.ADD;
		primitiveStarFixed.depthwrite = false;
		primitiveStarFixed.nolight = true;
		primitiveStarFixed.nofog = true;

		initBillboard(primitiveSun, Primitive.BlendMode.ADD);
		initBillboard(primitiveSunHalo, Primitive.BlendMode.ADD);
		initBillboard(primitiveRainbow, Primitive.BlendMode.ADD);
		for (Primitive moon : primitiveMoon) {
			initBillboard(moon, Primitive.BlendMode.ALPHABLEND);
		}
	}

	private static void initBillboard(Primitive p, Primitive.BlendMode blendMode) {
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.vertex = Primitive.staticVertexSquareCentered2D;
		p.num = 2;
		p.texture[0] = BuiltinTexture.getWhite();
		p.blendmode = blendMode;
		p.depthwrite = false;
		p.nolight = true;
		p.nofog = true;
	}

	// A hemisphere of unit radius, as a plain triangle list.
	private static VertexBuffer buildDome() {
		VertexBuffer vb = VertexBuffer.create(VertexBuffer.Usage.EFFECT, DOME_RINGS * DOME_SEGMENTS * 6, true, false, false, false,
				false, 0, 0, false, false);
		FloatBuffer fb = vb.lock();
		for (int ring = 0; ring < DOME_RINGS; ring++) {
			double e0 = Math.PI / 2 * ring / DOME_RINGS;
			double e1 = Math.PI / 2 * (ring + 1) / DOME_RINGS;
			for (int seg = 0; seg < DOME_SEGMENTS; seg++) {
				double a0 = 2 * Math.PI * seg / DOME_SEGMENTS;
				double a1 = 2 * Math.PI * (seg + 1) / DOME_SEGMENTS;
				putDomePoint(fb, a0, e0);
				putDomePoint(fb, a1, e0);
				putDomePoint(fb, a0, e1);
				putDomePoint(fb, a1, e0);
				putDomePoint(fb, a1, e1);
				putDomePoint(fb, a0, e1);
			}
		}
		vb.unlock();
		return vb;
	}

	private static void putDomePoint(FloatBuffer fb, double azimuth, double elevation) {
		fb.put((float) (Math.cos(elevation) * Math.cos(azimuth)));
		fb.put((float) Math.sin(elevation));
		fb.put((float) (Math.cos(elevation) * Math.sin(azimuth)));
	}

	// Fixed stars at random points of the upper half of the unit sphere.
	private static VertexBuffer buildStars() {
		VertexBuffer vb = VertexBuffer.create(VertexBuffer.Usage.EFFECT, STARS, true, false, false, false, false, 0, 0, false,
				false);
		Random random = new Random(7L);
		FloatBuffer fb = vb.lock();
		for (int i = 0; i < STARS; i++) {
			putDomePoint(fb, random.nextDouble() * 2 * Math.PI, Math.asin(random.nextDouble()));
		}
		vb.unlock();
		return vb;
	}

	/** Places the sun and the moons for the sky's time of day. */
	public void tick() {
		placePlanet(sky.getSun(), transformSun, modelMatrixSun, SUN_SIZE);
		modelMatrixHalo.fromTranslationAndNonUniformScale(transformSun.translation.x, transformSun.translation.y,
				transformSun.translation.z, HALO_SIZE, HALO_SIZE, HALO_SIZE);
		for (int i = 0; i < transformPlanet.length; i++) {
			Planet moon = sky.getMoon(i);
			placePlanet(moon, transformPlanet[i], modelMatrixPlanet[i], SUN_SIZE * moon.getSize());
		}
		modelMatrixStars.identity();
		modelMatrixStars.fromTranslationAndNonUniformScale(0.0f, 0.0f, 0.0f, SUN_DISTANCE, SUN_DISTANCE, SUN_DISTANCE);
		cloudRenderer.tick();
	}

	private static void placePlanet(Planet planet, Transform transform, Matrix matrix, float size) {
		RenderVector v = planet.getVector();
		transform.translation.set(v.getX() * SUN_DISTANCE, v.getY() * SUN_DISTANCE, v.getZ() * SUN_DISTANCE);
		transform.rotation.fromAngles(0.0f, 0.0f, planet.getTheta());
		matrix.fromTranslationAndNonUniformScale(transform.translation.x, transform.translation.y, transform.translation.z,
				size, size, size);
	}

	/** queue: the sky Queue of the pass being drawn (main view or water reflection). */
	public void execute(Object queue) {
		Queue skyQueue = (Queue) queue;
		renderSkydome(skyQueue);
		renderMoons(skyQueue);
		renderSun(skyQueue);
		renderSunHalo(skyQueue);
		renderClouds(skyQueue);
		renderRainbow(skyQueue);
	}

	protected void renderSkydome(Queue queue) {
		Primitive primSkydome = queue.reservePrimitive();
		primSkydome.copyFrom(primitiveSkydome);
		sky.getSkyColor(skyColor, 0.0f, 0.5f, queue.isReflection());
		primSkydome.r = skyColor.r;
		primSkydome.g = skyColor.g;
		primSkydome.b = skyColor.b;
		queue.queue(primSkydome, modelMatrixStars);
		float stars = sky.getStarColor();
		if (stars > 0.25f) {
			Primitive primStarFixed = queue.reservePrimitive();
			primStarFixed.copyFrom(primitiveStarFixed);
			primStarFixed.r = stars;
			primStarFixed.g = stars;
			primStarFixed.b = stars;
			queue.queue(primStarFixed, modelMatrixStars);
		}
	}

	protected void renderMoons(Queue queue) {
		for (int moon = 0; moon < sky.getMoonCount(); moon++) {
			Planet planet = sky.getMoon(moon);
			if (planet.getVector().getY() < -0.1f) {
				continue;
			}
			Primitive primMoon = queue.reservePrimitive();
			primMoon.copyFrom(primitiveMoon[moon]);
			primMoon.r = planet.getR();
			primMoon.g = planet.getG();
			primMoon.b = planet.getB();
			primMoon.a = sky.getStarColor();
			queue.queue(primMoon, modelMatrixPlanet[moon]);
		}
	}

	protected void renderSun(Queue queue) {
		if (sky.getSunVector().getY() < -0.1f) {
			return;
		}
		Primitive primSun = queue.reservePrimitive();
		primSun.copyFrom(primitiveSun);
		sky.getSunColor(sunColor, queue.isReflection());
		primSun.r = sunColor.r;
		primSun.g = sunColor.g;
		primSun.b = sunColor.b;
		primSun.a = 1.0f - 0.8f * Weather.getInstance().getFoginess();
		queue.queue(primSun, modelMatrixSun);
	}

	protected void renderSunHalo(Queue queue) {
		if (sky.getSunVector().getY() < -0.1f) {
			return;
		}
		Primitive primHalo = queue.reservePrimitive();
		primHalo.copyFrom(primitiveSunHalo);
		sky.getSunColor(sunColor, queue.isReflection());
		primHalo.setColor(sunColor.r, sunColor.g * 0.9f, sunColor.b * 0.7f, 0.4f * (1.0f - Weather.getInstance().getCloudiness()));
		queue.queue(primHalo, modelMatrixHalo);
	}

	protected void renderClouds(Queue queue) {
		cloudRenderer.render(queue);
	}

	/** A bow opposite the sun while rain is falling in daylight. */
	protected void renderRainbow(Queue queue) {
		Weather weather = Weather.getInstance();
		RenderVector sun = sky.getSunVector();
		if (weather.rain < 0.05f || sun.getY() < 0.0f || sun.getY() > 0.7f) {
			return;
		}
		modelMatrixRainbow.fromTranslationAndNonUniformScale(-sun.getX() * SUN_DISTANCE, 0.0f, -sun.getZ() * SUN_DISTANCE,
				HALO_SIZE * 3.0f, HALO_SIZE * 1.5f, 1.0f);
		Primitive primRainbow = queue.reservePrimitive();
		primRainbow.copyFrom(primitiveRainbow);
		primRainbow.a = Math.min(1.0f, weather.rain * 2.0f) * sky.getDayFactor();
		queue.queue(primRainbow, modelMatrixRainbow);
	}
}

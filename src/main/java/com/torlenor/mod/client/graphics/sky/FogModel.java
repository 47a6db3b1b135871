/*
 * Computes one fog state per frame for the sky, the forward shaders and other shader programs, and
 * packs it into vec4 buffers that each consumer reads. Every public getter and binder first calls
 * update(), a synchronized and throttled step that derives layer, noise, glow, haze and colour
 * values from the weather foginess, camera height, sun or moon, and WaterMist and
 * WinterAtmosphere. Forward shaders receive the buffers as consecutive sun light slots through
 * fillFogBuffer, other programs receive them by uniform name through bind, and the sky receives a
 * reduced path-length block through bindSky. The same GLSL functions evaluate the model on the
 * GPU, and skyTransmittance evaluates the sky part on the CPU.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.water.WaterMist;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torlenor.mod.client.graphics.weather.WinterAtmosphere;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * Synthetic ground fog: builds ONE analytic model of the fog between the camera and a
 * world point, and exposes it to the forward shaders and the sky so they agree.
 *
 * <h2>The model</h2>
 * A height fog with a layer top that thins out exponentially above it, plus an
 * all-around base density and a distant horizon haze. The density terms are derived
 * from the foginess scalar by curves rather than used raw.
 *
 * <h2>Uniform block</h2>
 * In the forward shaders the block rides on the sun light array (slots 5-12); other
 * programs get the same values as named uniforms through {@link #bind}.
 *
 * <table>
 *   <tr><td>5 gpFogLayer</td><td>x = layer top h0, y = scale height h,
 *       z = density at h0 (1/m), w = uniform base density (1/m)</td></tr>
 *   <tr><td>6 gpFogNoise</td><td>xy = world-space scroll offset (wind drift),
 *       z = top-surface displacement (m), w = top-surface noise frequency (1/m)</td></tr>
 *   <tr><td>7 gpFogSun</td><td>xyz = glow direction (sun or moon), w = glow strength</td></tr>
 *   <tr><td>8 gpHaze</td><td>x = horizon-haze density,
 *       y = horizon-haze clear radius (m), z = horizon-haze max opacity,
 *       w = horizon-haze vertical scale height (m)</td></tr>
 *   <tr><td>9 gpHazeColor</td><td>rgb = horizon haze colour, w unused</td></tr>
 *   <tr><td>10 gpTrueSun</td><td>the real sun, written by {@code MoonLight}</td></tr>
 *   <tr><td>11 gpMist</td><td>x = extinction coefficient (1/m), y = scale height (m),
 *       z = patchiness (blend of uniform mist -&gt; banked mist),
 *       w = mist band top (m)</td></tr>
 *   <tr><td>12 gpMistColor</td><td>rgb = mist tint, w = forward scatter gain</td></tr>
 * </table>
 */
public final class FogModel {
	/** Floats in the 13-vec4 sun light uniform array. */
	public static final int SUN_DATA_FLOATS = 4 * 13;

	/** Declaration of the sun light uniform array the forward shaders read the fog block from. */
	public static final String FORWARD_SUNLIGHT = "uniform vec4 sunLight[13];";

	/**
	 * gpFogG maps a height to its effective layer height: it is linear up to the top t and
	 * saturates towards t + h above it, so dist * (G(p.y) - G(eye.y)) / dy gives the path length
	 * weighted by the exponential falloff. Example with t = 10, h = 5, eye at y 0 and p at y 20
	 * straight above: G(20) = 10 + 5 * (1 - e^-2) ≈ 14.32, so layerLen ≈ 14.32 m. Mist is clipped
	 * to the band between y 0 and gpMist.w; gpMistDepth takes six segments spaced by s squared, so
	 * they are densest near the eye.
	 */
	private static final String FUNCTIONS = "float gpFogHash(vec2 p)\n{\n    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n}\n" + "float gpFogValueNoise(vec2 p)\n{\n    vec2 i = floor(p);\n    vec2 f = fract(p);\n    f = f * f * (3.0 - 2.0 * f);\n    float a = gpFogHash(i);\n    float b = gpFogHash(i + vec2(1.0, 0.0));\n    float c = gpFogHash(i + vec2(0.0, 1.0));\n    float d = gpFogHash(i + vec2(1.0, 1.0));\n    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n}\n" + "float gpFogTop(vec2 xz)\n{\n    vec2 q = (xz + gpFogNoise.xy) * gpFogNoise.w;\n    float n = gpFogValueNoise(q) * 0.65 + gpFogValueNoise(q * 2.37 + vec2(17.3, 5.1)) * 0.35;\n    return gpFogLayer.x + gpFogNoise.z * (n * 2.0 - 1.0);\n}\n" + "float gpFogG(float y, float t, float h)\n{\n    return y <= t ? y : t + h * (1.0 - exp(-(y - t) / h));\n}\n" + "float gpFogOpticalDepth(vec3 eye, vec3 p)\n{\n    float dist = length(p - eye);\n    float t = 0.5 * (gpFogTop(eye.xz) + gpFogTop(p.xz));\n    float h = max(gpFogLayer.y, 0.1);\n    float dy = p.y - eye.y;\n    float layerLen;\n    if (abs(dy) > 0.05)\n        layerLen = dist * (gpFogG(p.y, t, h) - gpFogG(eye.y, t, h)) / dy;\n    else\n    {\n        float ym = 0.5 * (p.y + eye.y);\n        layerLen = dist * (ym <= t ? 1.0 : exp(-(ym - t) / h));\n    }\n    return gpFogLayer.w * dist + gpFogLayer.z * max(layerLen, 0.0);\n}\n" + "vec3 gpFogColor(vec3 base, vec3 eye, vec3 p)\n{\n    vec3 v = normalize(p - eye);\n    float s = max(dot(v, gpFogSun.xyz), 0.0);\n    float glow = s * s * s * s * s * s * 0.7 + s * s * 0.3;\n    return base * (1.0 + gpFogSun.w * glow);\n}\n" + "float gpHazeAmount(vec3 eye, vec3 p)\n{\n    float dist = length(p - eye);\n    float avgY = max(0.5 * (p.y + eye.y), 0.0);\n    float tau = gpHaze.x * exp(-avgY / max(gpHaze.w, 1.0)) * max(dist - gpHaze.y, 0.0);\n    return min(1.0 - exp(-tau), gpHaze.z);\n}\n" + "float gpMistNoise(vec2 xz)\n{\n    vec2 q = (xz + gpMistShape.xy) * (1.0 / 230.0);\n    float banks = gpFogValueNoise(q) * 0.62 + gpFogValueNoise(q * 2.31 + vec2(41.7, 13.9)) * 0.38;\n    vec2 w = (xz + gpMistShape.zw) * (1.0 / 47.0);\n    float wisps = gpFogValueNoise(w) * 0.6 + gpFogValueNoise(w * 2.13 + vec2(7.9, 29.3)) * 0.4;\n    float cover = mix(1.0, smoothstep(0.28, 0.72, banks) * 1.7 + 0.08, gpMist.z);\n    return cover * (0.55 + 0.9 * wisps);\n}\n" + "float gpMistSegment(vec3 a, vec3 b, float h)\n{\n    float len = length(b - a);\n    float ya = max(a.y, 0.0);\n    float yb = max(b.y, 0.0);\n    float dy = yb - ya;\n    if (abs(dy) > 0.02 * h)\n        return len * h * (exp(-ya / h) - exp(-yb / h)) / dy;\n    return len * exp(-0.5 * (ya + yb) / h);\n}\n" + "vec2 gpMistClip(vec3 eye, vec3 p)\n{\n    vec3 d = p - eye;\n    float t0 = 0.0;\n    float t1 = 1.0;\n    if (abs(d.y) > 1.0e-4)\n    {\n        float ta = -eye.y / d.y;\n        float tb = (gpMist.w - eye.y) / d.y;\n        t0 = max(t0, min(ta, tb));\n        t1 = min(t1, max(ta, tb));\n    }\n    else if (eye.y < 0.0 || eye.y > gpMist.w)\n        t1 = -1.0;\n    return vec2(t0, t1);\n}\n" + "float gpMistDepth(vec3 eye, vec3 p)\n{\n    if (gpMist.x <= 0.0)\n        return 0.0;\n    vec2 t = gpMistClip(eye, p);\n    if (t.y <= t.x)\n        return 0.0;\n    vec3 d = p - eye;\n    float sum = 0.0;\n    float prev = t.x;\n    for (int i = 1; i <= 6; i++)\n    {\n        float s = float(i) / 6.0;\n        float tn = t.x + (t.y - t.x) * s * s;\n        vec3 a = eye + d * prev;\n        vec3 b = eye + d * tn;\n        vec3 m = 0.5 * (a + b);\n        float n = gpMistNoise(m.xz);\n        sum += n * gpMistSegment(a, b, gpMist.y * (0.55 + 0.45 * n));\n        prev = tn;\n    }\n    return gpMist.x * sum;\n}\n" + "float gpMistDepthFast(vec3 eye, vec3 p)\n{\n    if (gpMist.x <= 0.0)\n        return 0.0;\n    vec2 t = gpMistClip(eye, p);\n    if (t.y <= t.x)\n        return 0.0;\n    vec3 d = p - eye;\n    return gpMist.x * gpMistSegment(eye + d * t.x, eye + d * t.y, gpMist.y);\n}\n" + "vec3 gpMistTint(vec3 eye, vec3 p)\n{\n    vec3 r = p - eye;\n    vec3 v = r / max(length(r), 1.0e-4);\n    float s = max(dot(v, gpFogSun.xyz), 0.0);\n    float s2 = s * s;\n    float s4 = s2 * s2;\n    float s8 = s4 * s4;\n    return gpMistColor.xyz * (1.0 + gpMistColor.w * (s8 * s8 * 0.55 + s4 * 0.3 + s2 * 0.15));\n}\n" + "vec3 gpFogMistColor(vec3 base, vec3 eye, vec3 p, float layerD, float mistD)\n{\n    vec3 c = gpFogColor(base, eye, p);\n    if (mistD <= 0.0)\n        return c;\n    return mix(c, gpMistTint(eye, p), mistD / max(layerD + mistD, 1.0e-6));\n}\n" + "float gpForwardVisibility(vec3 eye, vec3 p)\n{\n    float fogAmt = 1.0 - exp(-(gpFogOpticalDepth(eye, p) + gpMistDepthFast(eye, p)));\n    return (1.0 - fogAmt) * (1.0 - gpHazeAmount(eye, p));\n}\n";

	/**
	 * Declares the fog uniforms as named uniforms (filled by {@link #bind}) and defines the
	 * shared fog functions.
	 */
	public static final String GLSL = "uniform vec4 gpFogLayer;\nuniform vec4 gpFogNoise;\nuniform vec4 gpFogSun;\nuniform vec4 gpHaze;\nuniform vec4 gpHazeColor;\nuniform vec4 gpFogDebug;\nuniform vec4 gpMist;\nuniform vec4 gpMistShape;\nuniform vec4 gpMistColor;\n" + FUNCTIONS;

	/**
	 * Forward variant: the gp* names are macros aliasing slots 5-12 of the sun light array
	 * (filled by {@link #fillFogBuffer}), so the same fog functions read the forward data.
	 */
	public static final String FORWARD_GLSL = "#define gpFogLayer sunLight[5]\n#define gpFogNoise sunLight[6]\n#define gpFogSun sunLight[7]\n#define gpHaze sunLight[8]\n#define gpHazeColor sunLight[9]\n#define gpTrueSun sunLight[10]\n#define gpMist sunLight[11]\n#define gpMistColor sunLight[12]\n#define gpMistShape vec4(0.0)\n" + FUNCTIONS;

	/**
	 * Scratch array that MoonLight.moonGlow fills with direction and strength; it is shared by all
	 * callers and used only inside the synchronized update.
	 */
	private static final float[] moonGlow = new float[4];

	/**
	 * Each buffer holds one vec4, is rewritten by update and is rewound afterwards; readers use
	 * absolute indices, so their position does not matter.
	 */
	private static final FloatBuffer layer = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer noise = BufferUtil.newFloatBuffer(4);

	private static final FloatBuffer sun = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer haze = BufferUtil.newFloatBuffer(4);
	private static final FloatBuffer hazeColor = BufferUtil.newFloatBuffer(4);

	private static final FloatBuffer debug = BufferUtil.newFloatBuffer(4);
	/**
	 * Sky block: x = uniform optical depth including the base, y = layer density, z = horizontal
	 * layer path, w = upward layer path.
	 */
	private static final FloatBuffer skyFog = BufferUtil.newFloatBuffer(4);

	/** Path length (m) the sky's uniform and horizontal layer terms integrate over. */
	private static final float SKY_FOG_DISTANCE = 1500f;
	/** Base density (1/m) always present in the sky's uniform depth. */
	private static final float SKY_BASE_DENSITY = 0.0002f;
	/**
	 * Written by update and read by skyTransmittance; volatile because that reader is not
	 * synchronized.
	 */
	private static volatile float skyUniformDepth;
	private static volatile float skyLayerDensity;
	private static volatile float skyLayerHorizontal = SKY_FOG_DISTANCE;
	private static volatile float skyLayerAhead;
	/**
	 * Time base for the haze breathing sines, so their phase starts at class load.
	 */
	private static final long startNanos = System.nanoTime();

	/** >= 0 forces foginess to the given value locally instead of the server's weather. */
	public static volatile float forcedFoginess = -1f;
	/** Debug visualisation mode passed to the shaders in gpFogDebug.x. */
	public static volatile int debugMode;

	/** Last update time (System.nanoTime), Long.MIN_VALUE until the first update. */
	private static long lastUpdate = Long.MIN_VALUE;
	/** Eased 0-1 humidity from cloud and rain; -1 until seeded. */
	private static float smoothedHumidity = -1f;
	/** Accumulated wind drift of the fog noise field. */
	private static double noiseOffsetX, noiseOffsetZ;
	/**
	 * Defaults hold until the first update; forwardDensity starts at the faint floor used when
	 * distant fog is off.
	 */
	private static volatile float skyFoginess;
	private static volatile float forwardDensity = 0.0002f;

	/**
	 * Static-only holder; no instances.
	 */
	private FogModel() {}

	/** @return the foginess the sky uses: the raw foginess, shaped by whether the camera is inside the fog layer. */
	public static float skyFoginess() {
		// update is throttled, so calling it on every query costs little after the first call in a
		// frame.
		update();
		return skyFoginess;
	}

	/** @return the extinction coefficient (1/m) the forward shaders use as their base fog density. */
	public static float forwardDensity() {
		update();
		return forwardDensity;
	}

	/** @return the weather's raw foginess clamped to 0-1 (this includes {@link #forcedFoginess} once applied by {@link #update}). */
	public static float rawFoginess() {
		// Does not call update, so a forced value appears here only after update has written it
		// into the weather.
		Weather w = Weather.getInstance();
		return w != null ? clamp(w.getFoginess(), 0f, 1f) : 0f;
	}

	/** One-line state dump: the fog number, the layer parameters, camera immersion and the sky fog, plus the water mist state. */
	public static String describe() {
		// Calls update first so the layer fields it prints are current.
		update();
		return String.format(Locale.ROOT, "fog=%.2f%s layerTop=%.0fm layerDensity=%.4f/m allAround=%.5f/m cameraInFog=%.2f skyFog=%.2f", rawFoginess(), forcedFoginess >= 0f ? " (forced)" : "", layerTop, layerDensity, uniformDensity, immersion, skyFoginess) + " | " + WaterMist.describe();
	}

	/** The current layer geometry: top (m), layer density at the top (1/m), all-around base density (1/m) and how far the camera is inside the layer. */
	private static volatile float layerTop, layerDensity, uniformDensity, immersion;

	/**
	 * Call order inside matters: sky path lengths depend on the final layer, and WaterMist needs
	 * the glow chosen for the sun slot before it runs.
	 */
	public static synchronized void update() {
		long now = System.nanoTime();
		// 8 ms minimum gap between recomputations; calls inside the gap return the previous
		// values.
		if (lastUpdate != Long.MIN_VALUE && now - lastUpdate < 8_000_000L) {
			return; // ~120 Hz throttle
		}
		// dt is 0 on the first call and capped at 1 s, so a 3 s stall advances the wind drift and
		// easing by only 1 s.
		float dt = lastUpdate == Long.MIN_VALUE ? 0f : Math.min((now - lastUpdate) / 1e9f, 1f);
		lastUpdate = now;

		Weather w = Weather.getInstance();
		// Writes into the game's weather object, so every other reader of foginess sees the
		// override too.
		if (forcedFoginess >= 0f && w != null) {
			// Apply the local override to the game's weather.
			w.foginess = clamp(forcedFoginess, 0f, 1f);
		}
		World world = CellRenderable.world;
		float foginess = rawFoginess();
		float eyeY = world != null && world.getWorldRenderer() != null ? world.getWorldRenderer().getCameraY() : 0f;

		// Steep curve: foginess 1 gives 0.9^7 ≈ 0.478, and 0.5 gives 0.45^7 ≈ 0.0037.
		float alwaysOn = (float) Math.pow(0.9f * foginess, 7.0);
		// Without volumetric fog the top sits far below any camera and the density is zero, so
		// only alwaysOn remains.
		layerTop = -1e6f;
		layerDensity = 0f;
		uniformDensity = alwaysOn;
		if (SkloGraphics.useVolumetricFog) {
			// The top rises from fogLayerHeight to fogLayerMaxHeight while foginess goes from 0.15
			// to 0.9.
			layerTop = SkloGraphics.fogLayerHeight + (SkloGraphics.fogLayerMaxHeight - SkloGraphics.fogLayerHeight) * smoothstep(0.15f, 0.9f, foginess);
			// Fades in over foginess 0 to 0.05, then reaches full strength at 0.8. Example with
			// foginess 0.4 and curve 2: 0.01 + 0.99 * 0.5^2 ≈ 0.258 of fogLayerDensity.
			layerDensity = Math.max(0f, SkloGraphics.fogLayerDensity) * smoothstep(0.0f, 0.05f, foginess) * (0.01f + 0.99f * (float) Math.pow(clamp(foginess / 0.8f, 0f, 1f), Math.max(0.1f, SkloGraphics.fogLayerDensityCurve)));
			// In layer mode the all-around term appears only above foginess 0.55.
			uniformDensity = alwaysOn * smoothstep(0.55f, 1.0f, foginess);
		}
		// Scale height above the layer top; the camera counts as inside the fog until it is two scale heights above the top.
		float layerFalloff = SkloGraphics.useVolumetricFog ? Math.max(1f, SkloGraphics.fogLayerFalloff * (1f + 2f * foginess)) : 1f;
		// 1 at or below the top, 0 at top + 2 * falloff, with a smooth ramp between.
		immersion = SkloGraphics.useVolumetricFog ? 1f - smoothstep(layerTop, layerTop + layerFalloff * 2f, eyeY) : 0f;

		// The sky takes foginess when fog is heavy everywhere or the camera is inside the layer,
		// whichever is stronger.
		skyFoginess = SkloGraphics.useVolumetricFog ? foginess * Math.max(smoothstep(0.55f, 1.0f, foginess), immersion) : foginess;
		layer.clear();
		// x = top, y = scale height, z = density at the top, w = uniform density.
		layer.put(layerTop).put(layerFalloff).put(layerDensity).put(uniformDensity);
		layer.rewind();

		// Sky path lengths through the layer: straight ahead (upwards) and along the horizon.
		float aboveCamera = Math.max(0f, eyeY - layerTop);
		// Inside the layer the upward path is the distance to the top plus one scale height, the
		// integral of the exponential above it. Example: eye 5, top 10, falloff 4 gives 9 m. Above
		// the top, that integral decays with height.
		float skyLayerAhead = eyeY <= layerTop ? layerTop + layerFalloff - eyeY : layerFalloff * (float) Math.exp(-aboveCamera / layerFalloff);
		float skyLayerHorizontal = SKY_FOG_DISTANCE * (float) Math.exp(-aboveCamera / layerFalloff);
		skyUniformDepth = uniformDensity * SKY_FOG_DISTANCE;
		skyLayerDensity = layerDensity;
		// The local variables shadow the fields, so the fields are written through the class name.
		FogModel.skyLayerHorizontal = skyLayerHorizontal;
		FogModel.skyLayerAhead = skyLayerAhead;
		skyFog.clear();
		// The base term adds 0.0002 * 1500 = 0.3 optical depth to x, so the sky is never fully
		// clear.
		skyFog.put(skyUniformDepth + SKY_BASE_DENSITY * SKY_FOG_DISTANCE).put(skyLayerDensity).put(skyLayerHorizontal).put(skyLayerAhead);
		skyFog.rewind();
		float xWind = w != null ? w.xWind : 0f, yWind = w != null ? w.yWind : 0f;

		// Added to the drift so the shader samples noise at xz plus origin plus drift.
		float origX = (float) (0 + (world != null ? world.getRenderOriginX() : 0));
		float origZ = (float) (0 + (world != null ? world.getRenderOriginY() : 0));

		// Advect the noise field with the wind; wrap the offset to keep it small.
		noiseOffsetX -= xWind * dt * 3.0;
		noiseOffsetZ -= yWind * dt * 3.0;
		// Java % keeps the sign, so the offsets stay within ±100000 and keep float precision after
		// the cast.
		noiseOffsetX %= 100000.0;
		noiseOffsetZ %= 100000.0;

		noise.clear();
		// xy = drift plus render origin, z = top-surface displacement amplitude, w = noise frequency (1/m).
		noise.put((float) (0 + noiseOffsetX + origX)).put((float) (0 + noiseOffsetZ + origZ));
		// Top displacement is fogLayerVariation * (0.5 + foginess) metres; features scale about
		// 350 m.
		noise.put(SkloGraphics.useVolumetricFog ? Math.max(0f, SkloGraphics.fogLayerVariation) * (0.5f + foginess) : 0f).put(1.0f / 350f);
		noise.rewind();

		// One glow direction and strength for all fog: the sun, or the moon when its glow is stronger.
		float[] sunDir = sunDirection(world);
		// Sun glow fades in as the sun rises from -0.05 to 0.15 in elevation.
		float glow = Math.max(0f, SkloGraphics.fogSunGlow) * smoothstep(-0.05f, 0.15f, sunDir[1]);
		sun.clear();
		// The moon is used only when moonGlow reports true and its strength beats the sun's.
		if (MoonLight.moonGlow(moonGlow) && moonGlow[3] > glow) {
			sun.put(moonGlow[0]).put(moonGlow[1]).put(moonGlow[2]).put(moonGlow[3]);
		} else {
			sun.put(sunDir[0]).put(sunDir[1]).put(sunDir[2]).put(glow);
		}
		sun.rewind();
		// get(3) is absolute, so it reads the chosen glow strength from the rewound buffer.
		WaterMist.update(dt, world, w, eyeY, sun.get(3));

		// Humidity from cloud and rain, eased over ~20 s so changes read as gradual weather.
		float cloudy = RainState.skyCloudiness();
		float rainy = RainState.skyRain();
		// Example: cloudiness 0.6 and rain 0.5 give 0.3 + 0.35 = 0.65.
		float humid = clamp(0.5f * cloudy + 0.7f * rainy, 0f, 1f);
		// Seeding on first use avoids easing up from -1.
		if (smoothedHumidity < 0f) {
			smoothedHumidity = humid;
		}
		// Exponential easing: at dt 0.008 s each step closes 0.04 % of the gap.
		smoothedHumidity += (humid - smoothedHumidity) * Math.min(1f, dt / 20f);
		// abs makes the haze also stronger just below the horizon.
		float lowSun = 1f - smoothstep(0.05f, 0.40f, Math.abs(sunDir[1])); // Low sun -> stronger haze
		// Slow variation of the haze density: two out-of-phase sines (317 s / 127 s periods).
		double t = (now - startNanos) / 1_000_000_000.0;
		// Multiplier stays within 1 ± 0.23, i.e. 0.77 to 1.23.
		float breath = 1.0f + 0.15f * (float) Math.sin(t / 317.0) + 0.08f * (float) Math.sin(t / 127.0 + 1.3);
		WinterAtmosphere.update(dt, world, w, sunDir[1], smoothedHumidity);
		// Winter valley inversion: when WinterAtmosphere reports a denser, lower layer, it replaces the fog layer.
		if (SkloGraphics.useVolumetricFog && WinterAtmosphere.valleyActive() && WinterAtmosphere.valleyDensity() > layerDensity) {
			layerTop = WinterAtmosphere.valleyTop();
			// Valley falloff is at least 8 m.
			layerFalloff = Math.max(layerFalloff, 8f);
			layerDensity = WinterAtmosphere.valleyDensity();
			immersion = 1f - smoothstep(layerTop, layerTop + layerFalloff * 2f, eyeY);
			skyFoginess = Math.max(skyFoginess, foginess * immersion);
			layer.clear();
			layer.put(layerTop).put(layerFalloff).put(layerDensity).put(uniformDensity);
			layer.rewind();
			aboveCamera = Math.max(0f, eyeY - layerTop);
			skyLayerAhead = eyeY <= layerTop ? layerTop + layerFalloff - eyeY : layerFalloff * (float) Math.exp(-aboveCamera / layerFalloff);
			skyLayerHorizontal = SKY_FOG_DISTANCE * (float) Math.exp(-aboveCamera / layerFalloff);
			FogModel.skyLayerDensity = layerDensity;
			FogModel.skyLayerHorizontal = skyLayerHorizontal;
			FogModel.skyLayerAhead = skyLayerAhead;
			skyFog.clear();
			skyFog.put(skyUniformDepth + SKY_BASE_DENSITY * SKY_FOG_DISTANCE).put(skyLayerDensity).put(skyLayerHorizontal).put(skyLayerAhead);
			skyFog.rewind();
		}
		// Example: distantHazeDensity 0.001, humidity 0.5, lowSun 1, breath 1 gives 0.001 * 1.75 =
		// 0.00175.
		float hazeD = SkloGraphics.useDistantFog ? Math.max(0f, SkloGraphics.distantHazeDensity) * (1f + 0.8f * smoothedHumidity + 0.35f * lowSun) * breath : 0f;
		if (SkloGraphics.useDistantFog) {
			hazeD = WinterAtmosphere.hazeDensity(hazeD);
		}
		haze.clear();
		haze.put(hazeD);
		// Start is clamped to 0 or more, max opacity to 0..0.6 and scale height to at least 50 m,
		// each after WinterAtmosphere adjusts it where called.
		haze.put(WinterAtmosphere.hazeStart(Math.max(0f, SkloGraphics.distantHazeStart)));
		haze.put(WinterAtmosphere.hazeMax(clamp(SkloGraphics.distantHazeMax, 0f, 0.6f)));
		haze.put(Math.max(50f, SkloGraphics.distantHazeScaleHeight));
		haze.rewind();

		// Base density for the forward shaders: uniform fog, the layer where the camera is in it,
		// and part of the distant haze (or a faint constant floor without it).
		forwardDensity = uniformDensity + layerDensity * immersion + (SkloGraphics.useDistantFog ? hazeD * 0.6f : 0.0002f);

		// Haze colour: the fog colour, mostly kept at its own luminance with a slight blue shift,
		// then tinted by the winter atmosphere.
		Color fogC = w != null ? w.getFogColor() : null;
		// Same fallback grey-blue as fillFogBuffer when the weather or its colour is missing.
		float fr = fogC != null ? fogC.r : 0.6f, fg = fogC != null ? fogC.g : 0.65f, fb = fogC != null ? fogC.b : 0.70f;
		// Luma uses the Rec. 601 weights.
		float lum = 0.299f * fr + 0.587f * fg + 0.114f * fb;
		// Saturation is cut to 85 %, and green and blue gain 2 % and 8 % of the luma. Example:
		// grey 0.5 becomes (0.5, 0.51, 0.54).
		float[] tint = { lum + (fr - lum) * 0.85f, lum + (fg - lum) * 0.85f + lum * 0.02f, lum + (fb - lum) * 0.85f + lum * 0.08f };
		WinterAtmosphere.tintHaze(tint);
		hazeColor.clear();
		hazeColor.put(tint[0]);
		hazeColor.put(tint[1]);
		hazeColor.put(tint[2]).put(0f);
		hazeColor.rewind();

		debug.clear();
		// The mode is stored as a float; only x is used.
		debug.put(debugMode).put(0f).put(0f).put(0f);
		debug.rewind();
	}

	/**
	 * Writes the uniform block to a sun light buffer. The first four floats are the fog
	 * colour (the game's own) followed by the forward density; the fog slots follow when
	 * the buffer has room for them.
	 */
	public static void fillFogBuffer(FloatBuffer buffer) {
		// For the layer vec4 to land in sunLight[5] as FORWARD_GLSL expects, the buffer must sit
		// at float 16 (slot 4) on entry, since this writes slot 4 first.
		Weather w = Weather.getInstance();
		Color c = w != null ? w.getFogColor() : null;
		buffer.put(c != null ? c.r : 0.6f);
		buffer.put(c != null ? c.g : 0.65f);
		buffer.put(c != null ? c.b : 0.7f);
		// This call runs update, so the fog slots that follow are current.
		buffer.put(forwardDensity());
		// 24 floats are six vec4 slots, layer through the true sun; without that room no fog slots
		// are written at all.
		if (buffer.remaining() >= 24) {
			putAll(buffer, layer);
			putAll(buffer, noise);
			putAll(buffer, sun);
			putAll(buffer, haze);
			putAll(buffer, hazeColor);
			MoonLight.putTrueSun(buffer); // gpTrueSun slot
			// The two mist slots are written only when 8 more floats fit; otherwise they are left
			// as the caller had them.
			if (buffer.remaining() >= 8) {
				putAll(buffer, WaterMist.mist);
				putAll(buffer, WaterMist.color);
			}
		}
	}

	/** Copies the first 4 floats of source without moving its position. */
	private static void putAll(FloatBuffer target, FloatBuffer source) {
		// Absolute get leaves the source position at 0, so the same buffers can be copied again
		// and bound.
		for (int i = 0; i < 4; i++) {
			target.put(source.get(i));
		}
	}

	/**
	 * Binds the uniform block by name. Uniforms a program doesn't declare are skipped, so
	 * this is safe to call for every program.
	 */
	public static void bind(Program program, ProgramBindings bindings) {
		// Null inputs return before update runs.
		if (program == null || bindings == null) {
			return;
		}
		update();
		bindFloat(program, bindings, "gpFogLayer", layer);
		bindFloat(program, bindings, "gpFogNoise", noise);
		bindFloat(program, bindings, "gpFogSun", sun);
		bindFloat(program, bindings, "gpHaze", haze);
		bindFloat(program, bindings, "gpHazeColor", hazeColor);
		bindFloat(program, bindings, "gpFogDebug", debug);
		bindFloat(program, bindings, "gpMist", WaterMist.mist);
		bindFloat(program, bindings, "gpMistShape", WaterMist.shape);
		bindFloat(program, bindings, "gpMistColor", WaterMist.color);
	}

	/** Binds the sky shader's fog and mist blocks. */
	public static void bindSky(Program program, ProgramBindings bindings) {
		if (program == null || bindings == null) {
			return;
		}
		update();
		bindFloat(program, bindings, "gpSkyFog", skyFog);
		bindFloat(program, bindings, "gpSkyMist", WaterMist.sky);
	}

	/** Analytic transmittance of the fog along a sky direction with the given Y component. */
	public static float skyTransmittance(float dirY) {
		update();
		// Takes the shorter of the horizontal path and the upward path stretched by 1/dirY.
		// Example: ahead 9 m and dirY 0.01 give 900 m against 1500 m. At or below dirY 0.001 the
		// horizontal path is used.
		float layer = dirY > 0.001f ? Math.min(skyLayerHorizontal, skyLayerAhead / dirY) : skyLayerHorizontal;
		// skyFogIntensity scales the total depth, and values below 0 count as 0.
		return (float) Math.exp(-(skyUniformDepth + skyLayerDensity * layer + WaterMist.skyDepth(dirY)) * Math.max(0f, SkloGraphics.skyFogIntensity));
	}

	/** Sun elevation: +1 straight overhead, 0 at the horizon, negative below. */
	public static float sunDirectionY() {
		// Allocates a new array on every call.
		return sunDirection(CellRenderable.world)[1];
	}

	/** The sun's unit direction from the game's Sun object; falls back to straight overhead if the sky isn't available. */
	private static float[] sunDirection(World world) {
		try {
			if (world != null && world.getSky() != null && world.getSky().getSun() != null) {
				// The engine vector is Z-up; the swap below gives the Y-up frame the fog uses.
				RenderVector v = world.getSky().getSun().getVector();
				// Convert to Y-up: y = -z, z = y.
				float x = v.getX(), y = -v.getZ(), z = v.getY();
				float len = (float) Math.sqrt(x * x + y * y + z * z);
				// A near-zero vector cannot be normalised, so it falls through to straight up.
				if (len > 1e-5f) {
					return new float[] { x / len, y / len, z / len };
				}
			}
		} catch (RuntimeException ignored) {
			// Sky not initialised yet: fall back to straight up.
		}
		return new float[] { 0f, 1f, 0f };
	}

	/**
	 * Uniforms the program lacks are skipped; the buffer itself is assigned as the binding's
	 * values.
	 */
	private static void bindFloat(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
		Uniform uniform = program.getUniformByName(name);
		if (uniform != null) {
			bindings.bindUniformFloat(uniform.getLocation(), uniform.getDimension(), uniform.getType()).values = values;
		}
	}

	private static float smoothstep(float e0, float e1, float x) {
		// Example: smoothstep(0.15, 0.9, 0.525) gives t = 0.5 and a result of 0.5.
		float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	private static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}
}

/*
 * Patches the game client's sky, fog and lighting code with Javassist, one static method per
 * feature, most of them guarded by a SkloGraphics flag or setting. The patches work in three ways:
 * they replace whole method bodies, wrap method calls found inside a method through an ExprEditor,
 * or insert code at a method's start or end. The inserted source calls helper classes such as
 * ProceduralSky, MoonFX, ProceduralRainbow, FogModel and MoonLight whenever the patched method
 * runs. Shader sources are changed through SkloGraphics.addShaderEdit. That route adds the fog
 * model's GLSL to the deferred fog pass and the ocean shader, and reaches forward shaders through
 * a widened sunLight uniform array.
 */
package com.torlenor.mod.client.graphics.sky;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Engine hooks for the sky and atmosphere: procedural sky and clouds, the
 * moon shader (day/night fade and phase), sun and halo fog dimming, the
 * fog model, moonlight, sunlight color adjustments and the procedural
 * rainbow.
 *
 * <p>Each feature is a self-contained method that only patches when its
 * feature flag is on.
 */
public final class SkyHooks {

    /**
     * Holds only static patch methods, so it is never instantiated.
     */
    private SkyHooks() {
    }

    /**
     * Replaces the sky renderer's sky dome and cloud drawing. When the procedural sky is ready and
     * deferred shading is on, the procedural versions draw; otherwise the original look is
     * rebuilt. It also hooks renderer init so the ProceduralSky singleton is created early. Like
     * the other methods here, it throws when a named class or method can't be found or when the
     * injected source fails to compile.
     */
    public static void proceduralSky() throws NotFoundException, CannotCompileException {
        // The same flag is read again inside the injected bodies. The patch is therefore installed
        // only when the flag is on at patch time, and the runtime checks then choose the branch on
        // every call.
        if (!SkloGraphics.useProceduralSky) {
            return;
        }
        SkloGraphics.logger.info("Enabling procedural sky/clouds");

        // create the procedural sky once the sky renderer is set up
        // (deferred shading only)
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                .insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())"
                             + "    com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance();");

        // The whole renderSkydome body is replaced, and $1, its first parameter, is the queue that
        // hands out and takes primitives. One primitive is reserved before the branch, and
        // whichever path runs fills that primitive. The fallback path copies the stored skydome
        // primitive, gives it the simple material when one exists, draws it plain white and queues
        // it with a null matrix. Fixed stars are queued only when the sky's star color exceeds
        // 0.25 and procedural stars are not in use; they are forced to white and placed with the
        // stars' model matrix.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderSkydome")
                .setBody("{  com.torrodex.client.renderer.backend.Primitive primSkydome = $1.reservePrimitive();"
                         + "  if (com.torlenor.mod.client.graphics.SkloGraphics.useProceduralSky && com.torrodex.client.util.GLHelper.useDeferredShading() && com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance().isSkyReady()) {"
                         + "    com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance().renderAtmosphere(primSkydome, $1, this.sky, this.world);"
                         + "    $1.queue(primSkydome, null);"
                         + "  } else {"
                         + "    primSkydome.copyFrom(this.primitiveSkydome);"
                         + "    if (this.materialSimple != null) {"
                         + "      primSkydome.materialInstance = this.materialSimple;"
                         + "      primSkydome.program = this.materialSimple.getProgram();"
                         + "      primSkydome.bindings = this.materialSimple.getProgramBindings();"
                         + "    }"
                         + "    primSkydome.texture[0] = com.torrodex.client.resources.textures.BuiltinTexture.getWhite();"
                         + "    $1.queue(primSkydome, null);"
                         + "  }"
                         + "  boolean usingProceduralStars = com.torlenor.mod.client.graphics.SkloGraphics.useProceduralSky && com.torrodex.client.util.GLHelper.useDeferredShading() && com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance().isSkyReady();"
                         + "  if (this.sky.getStarColor() > 0.25f && !usingProceduralStars) {"
                         + "    com.torrodex.client.renderer.backend.Primitive primStarFixed = $1.reservePrimitive();"
                         + "    primStarFixed.copyFrom(this.primitiveStarFixed);"
                         + "    primStarFixed.r = 1.0f;"
                         + "    primStarFixed.g = 1.0f;"
                         + "    primStarFixed.b = 1.0f;"
                         + "    if (this.materialSimple != null) {"
                         + "      primStarFixed.materialInstance = this.materialSimple;"
                         + "      primStarFixed.program = this.materialSimple.getProgram();"
                         + "      primStarFixed.bindings = this.materialSimple.getProgramBindings();"
                         + "    }"
                         + "    primStarFixed.texture[0] = com.torrodex.client.resources.textures.BuiltinTexture.getWhite();"
                         + "    $1.queue(primStarFixed, this.modelMatrixStars);"
                         + "  }"
                         + "}");

        // renderClouds is replaced outright. Procedural clouds draw only when the flag, deferred
        // shading and the procedural cloud availability all hold. Otherwise the renderer's own
        // cloudRenderer draws with the same first argument, so clouds still appear before the
        // procedural ones become available.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderClouds")
                .setBody("{  if (com.torlenor.mod.client.graphics.SkloGraphics.useProceduralSky && com.torrodex.client.util.GLHelper.useDeferredShading() && com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance().isCloudsAvailable()) {"
                         + "    com.torlenor.mod.client.graphics.sky.ProceduralSky.getInstance().renderClouds($1, this.sky, this.world);"
                         + "  } else {"
                         + "    this.cloudRenderer.render($1);"
                         + "  }"
                         + "}");

        // Reached only with the procedural sky on, because the method returned early otherwise;
        // this method installs no patch of its own for the volumetric option.
        if (SkloGraphics.useVolumetricClouds) {
            SkloGraphics.logger.info("Enabling volumetric raymarched clouds (main sky pass only)");
        }
    }

    /**
     * Installs the moon shader. It calls MoonFX.preload at the end of sky renderer init and passes
     * each moon billboard through MoonFX before it is queued. It also adds the debug eclipse step
     * after tick and wires up the heads-up display reference and the console commands that MoonFX
     * handles.
     */
    public static void moonFade() throws NotFoundException, CannotCompileException {
        if (!SkloGraphics.useMoonDayNightFade) {
            return;
        }
        SkloGraphics.logger.info("Enabling custom moon shader (day/night fade + phase)");

        // insertAfter puts the call at the end of init, so MoonFX.preload runs only after the
        // renderer's own setup code has finished.
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                .insertAfter("com.torlenor.mod.client.graphics.sky.MoonFX.preload();");

        // swap each moon billboard onto the patched moon material;
        // skipped when deferred shading is off
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderMoons")
                .instrument(new ExprEditor() {
                    // Javassist calls edit once for each method call it finds in the body of
                    // renderMoons.
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        // Only the method name is matched, not the declaring class, so every call
                        // named queue in renderMoons is wrapped.
                        if (m.getMethodName().equals("queue")) {
                            // $0 is the queue call's target and $1 and $2 are its arguments. moon
                            // is a local of renderMoons holding the current moon's index, used
                            // here to fetch that moon and its RGB values. The material swap
                            // happens only under deferred shading. $proceed($$) runs in both
                            // cases, so the original queue call, with its original arguments,
                            // always follows.
                            m.replace("{ if (com.torrodex.client.util.GLHelper.useDeferredShading()) { "
                                      + " com.torlenor.mod.client.graphics.sky.MoonFX.applyMoonMaterial("
                                      + "$1, $0, $2, this.modelMatrixSun, this.sky, this.sky.getMoon(moon), "
                                      + "   this.sky.getMoon(moon).getR(), this.sky.getMoon(moon).getG(),"
                                      + " this.sky.getMoon(moon).getB(), moon);"
                                      + "} $proceed($$); }");
                        }
                    }
                });

        // debug eclipse, applied after tick builds the transforms;
        // no-op unless debugEclipseMoon names an existing moon
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "tick")
                .insertAfter("{ int _gpM = com.torlenor.mod.client.graphics.sky.MoonFX.debugEclipseMoon;"
                             + " if (_gpM >= 0 && _gpM < this.sky.getMoonCount() && this.transformPlanet[_gpM] != null) {"
                             + "  com.torlenor.mod.client.graphics.sky.MoonFX.applyDebugEclipse(this.transformSun,"
                             + "    this.transformPlanet[_gpM], this.modelMatrixPlanet[_gpM], this.primitiveMoon[_gpM],"
                             + "    this.sky.getSun().getSize(), this.sky.getMoon(_gpM).getSize()); } }");

        // console commands
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torlenor.mod.client.graphics.sky.MoonFX.headsUpDisplay = this;");
        // Runs before the console's own dev-input handling. When MoonFX.handleDebugCommand returns
        // true for the two arguments, the method returns true at once and the original handler
        // never sees the command.
        SkloGraphics.resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
                .insertBefore("if (com.torlenor.mod.client.graphics.sky.MoonFX.handleDebugCommand($1, $2)) return true;");
    }

    /**
     * Replaces rainbow drawing with two steps. The patched renderRainbow only marks a request, and
     * code added at the end of execute draws the pending bow. The bow is therefore queued after
     * the rest of that execute call's work, using the same queue cast from execute's first
     * argument.
     */
    public static void rainbow() throws NotFoundException, CannotCompileException {
        if (!SkloGraphics.useProceduralRainbow) {
            return;
        }
        SkloGraphics.logger.info("Replacing rainbow with a procedural red-to-violet bow");

        // Several features add their own call to the end of this same init method; each
        // insertAfter adds its code independently, so the features can share the hook.
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                .insertAfter("com.torlenor.mod.client.graphics.sky.ProceduralRainbow.preload();");

        // the replacement only records the request; the bow is drawn
        // later from execute()
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderRainbow")
                .setBody("com.torlenor.mod.client.graphics.sky.ProceduralRainbow.markPending();");

        // draw the pending bow at the end of execute()
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "execute")
                .insertAfter("com.torlenor.mod.client.graphics.sky.ProceduralRainbow.renderPending("
                             + "(com.torrodex.client.renderer.backend.Queue) $1, this.sky);");

        // console commands
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
                .insertAfter("com.torlenor.mod.client.graphics.sky.ProceduralRainbow.headsUpDisplay = this;");
        // Shares the dev-input hook with the moon commands. Each inserted check returns true as
        // soon as its handler claims a command, so a claimed command goes no further, neither to
        // later checks nor to the original code.
        SkloGraphics.resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
                .insertBefore("if (com.torlenor.mod.client.graphics.sky.ProceduralRainbow.handleDebugCommand($1, $2)) return true;");
    }

    /**
     * Scales the sun disc's alpha and the halo's fourth color argument by
     * SkloGraphics.computeCelestialFogFade. The guard uses the procedural-sky flag, not a separate
     * flag, so this method installs nothing unless proceduralSky would as well.
     */
    public static void celestialFog() throws NotFoundException, CannotCompileException {
        if (!SkloGraphics.useProceduralSky) {
            return;
        }
        SkloGraphics.logger.info("Enabling sun/halo fog dimming");

        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderSun")
                .instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        // Matched by name only, so every queue call in renderSun receives the
                        // fade.
                        if (m.getMethodName().equals("queue")) {
                            // primSun is a local of renderSun, and its alpha is multiplied in
                            // place just before the call. For example, alpha 0.8 with a fade of
                            // 0.5 is queued as 0.4. Each matched queue call in one run multiplies
                            // the stored value again.
                            m.replace("{ primSun.a = primSun.a * com.torlenor.mod.client.graphics.SkloGraphics.computeCelestialFogFade();"
                                      + " $proceed($$); }");
                        }
                    }
                });
        // scale the fourth setColor argument of the halo by the fog fade
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderSunHalo")
                .instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        if (m.getMethodName().equals("setColor")) {
                            // $4 is setColor's fourth argument. Reassigning it before $proceed($$)
                            // passes the scaled value on, so 1.0 with a fade of 0.3 arrives as
                            // 0.3. Assigning $_ carries the original call's result back to the
                            // caller.
                            m.replace("{ $4 = $4 * com.torlenor.mod.client.graphics.SkloGraphics.computeCelestialFogFade();"
                                      + " $_ = $proceed($$); }");
                        }
                    }
                });
    }

    /**
     * Installs the fog model without a feature flag. It adds the shared GLSL fog functions to the
     * deferred fog shader and replaces that shader's exponential fog. It binds FogModel uniforms
     * wherever the fog pass and the water pass are queued, and routes the same model into forward
     * shaders through a 13-row sunLight array. It also adds far-cave darkening, directional-light
     * tweaks and moonlight uniform binding for the lighting pass.
     */
    public static void fog() throws NotFoundException, CannotCompileException {
        // ---- shared fog model code -------------------------------------
        // height-layer fog, distant haze and water mist
        SkloGraphics.logger.info("Installing height-layer weather fog and distant haze (FogModel)");

        // gpFogLayer.x is the fog top height, y the falloff scale above it (at least 0.1), z the
        // layer density and w a uniform density applied everywhere. gpFogNoise.xy and w offset and
        // scale the noise lookup, and z moves the top up or down. gpFogG integrates a density of 1
        // below the top and exp(−(y−top)/h) above it. The G difference divided by dy, times the
        // distance, gives the length inside the layer. For example, eye y 0, point y 20, top 10, h
        // 10 and distance 100 give G(20) 16.32 and layerLen 81.6. Near-level rays use the midpoint
        // density instead.
        SkloGraphics.addShaderEdit("shader.fog.fragment",
                                   "uniform mat4 invProjView;",
                                   "uniform mat4 invProjView;\n"
                                   + "uniform vec4 gpFogLayer;\n"
                                   + "uniform vec4 gpFogNoise;\n"
                                   + "uniform vec4 gpFogSun;\n"
                                   + "uniform vec4 gpHaze;\n"
                                   + "uniform vec4 gpHazeColor;\n"
                                   + "uniform vec4 gpFogDebug;\n"
                                   + "uniform vec4 gpMist;\n"
                                   + "uniform vec4 gpMistShape;\n"
                                   + "uniform vec4 gpMistColor;\n"
                                   + "float gpFogHash(vec2 p)\n"
                                   + "{\n"
                                   + "    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n"
                                   + "}\n"
                                   + "float gpFogValueNoise(vec2 p)\n"
                                   + "{\n"
                                   + "    vec2 i = floor(p);\n"
                                   + "    vec2 f = fract(p);\n"
                                   + "    f = f * f * (3.0 - 2.0 * f);\n"
                                   + "    float a = gpFogHash(i);\n"
                                   + "    float b = gpFogHash(i + vec2(1.0, 0.0));\n"
                                   + "    float c = gpFogHash(i + vec2(0.0, 1.0));\n"
                                   + "    float d = gpFogHash(i + vec2(1.0, 1.0));\n"
                                   + "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
                                   + "}\n"
                                   // noise-varied fog top height
                                   + "float gpFogTop(vec2 xz)\n"
                                   + "{\n"
                                   + "    vec2 q = (xz + gpFogNoise.xy) * gpFogNoise.w;\n"
                                   + "    float n = gpFogValueNoise(q) * 0.65 + gpFogValueNoise(q * 2.37 + vec2(17.3, 5.1)) * 0.35;\n"
                                   + "    return gpFogLayer.x + gpFogNoise.z * (n * 2.0 - 1.0);\n"
                                   + "}\n"
                                   // integrated density: constant below the fog top, exponential
                                   // falloff above it (scale h)
                                   + "float gpFogG(float y, float t, float h)\n"
                                   + "{\n"
                                   + "    return y <= t ? y : t + h * (1.0 - exp(-(y - t) / h));\n"
                                   + "}\n"
                                   // closed-form optical depth along the ray: uniform base density
                                   // plus the height layer's density
                                   + "float gpFogOpticalDepth(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    float dist = length(p - eye);\n"
                                   + "    float t = 0.5 * (gpFogTop(eye.xz) + gpFogTop(p.xz));\n"
                                   + "    float h = max(gpFogLayer.y, 0.1);\n"
                                   + "    float dy = p.y - eye.y;\n"
                                   + "    float layerLen;\n"
                                   + "    if (abs(dy) > 0.05)\n"
                                   + "        layerLen = dist * (gpFogG(p.y, t, h) - gpFogG(eye.y, t, h)) / dy;\n"
                                   + "    else\n"
                                   + "    {\n"
                                   + "        float ym = 0.5 * (p.y + eye.y);\n"
                                   + "        layerLen = dist * (ym <= t ? 1.0 : exp(-(ym - t) / h));\n"
                                   + "    }\n"
                                   + "    return gpFogLayer.w * dist + gpFogLayer.z * max(layerLen, 0.0);\n"
                                   + "}\n"
                                   // view-angle color: base color with a glow toward the sun
                                   + "vec3 gpFogColor(vec3 base, vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    vec3 v = normalize(p - eye);\n"
                                   + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                   + "    float glow = s * s * s * s * s * s * 0.7 + s * s * 0.3;\n"
                                   + "    return base * (1.0 + gpFogSun.w * glow);\n"
                                   + "}\n"
                                   // distant haze: starts past gpHaze.y, thins with average height,
                                   // capped at gpHaze.z
                                   + "float gpHazeAmount(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    float dist = length(p - eye);\n"
                                   + "    float avgY = max(0.5 * (p.y + eye.y), 0.0);\n"
                                   + "    float tau = gpHaze.x * exp(-avgY / max(gpHaze.w, 1.0)) * max(dist - gpHaze.y, 0.0);\n"
                                   + "    return min(1.0 - exp(-tau), gpHaze.z);\n"
                                   + "}\n"
                                   // mist density: large banks and small wisps
                                   + "float gpMistNoise(vec2 xz)\n"
                                   + "{\n"
                                   + "    vec2 q = (xz + gpMistShape.xy) * (1.0 / 230.0);\n"
                                   + "    float banks = gpFogValueNoise(q) * 0.62 + gpFogValueNoise(q * 2.31 + vec2(41.7, 13.9)) * 0.38;\n"
                                   + "    vec2 w = (xz + gpMistShape.zw) * (1.0 / 47.0);\n"
                                   + "    float wisps = gpFogValueNoise(w) * 0.6 + gpFogValueNoise(w * 2.13 + vec2(7.9, 29.3)) * 0.4;\n"
                                   + "    float cover = mix(1.0, smoothstep(0.28, 0.72, banks) * 1.7 + 0.08, gpMist.z);\n"
                                   + "    return cover * (0.55 + 0.9 * wisps);\n"
                                   + "}\n"
                                   // exponential-height integral over a segment with scale height h;
                                   // heights are clamped at 0
                                   + "float gpMistSegment(vec3 a, vec3 b, float h)\n"
                                   + "{\n"
                                   + "    float len = length(b - a);\n"
                                   + "    float ya = max(a.y, 0.0);\n"
                                   + "    float yb = max(b.y, 0.0);\n"
                                   + "    float dy = yb - ya;\n"
                                   + "    if (abs(dy) > 0.02 * h)\n"
                                   + "        return len * h * (exp(-ya / h) - exp(-yb / h)) / dy;\n"
                                   + "    return len * exp(-0.5 * (ya + yb) / h);\n"
                                   + "}\n"
                                   // clips the view ray to the mist slab 0 <= y <= gpMist.w and
                                   // returns the parametric in/out range of the ray
                                   + "vec2 gpMistClip(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    vec3 d = p - eye;\n"
                                   + "    float t0 = 0.0;\n"
                                   + "    float t1 = 1.0;\n"
                                   + "    if (abs(d.y) > 1.0e-4)\n"
                                   + "    {\n"
                                   + "        float ta = -eye.y / d.y;\n"
                                   + "        float tb = (gpMist.w - eye.y) / d.y;\n"
                                   + "        t0 = max(t0, min(ta, tb));\n"
                                   + "        t1 = min(t1, max(ta, tb));\n"
                                   + "    }\n"
                                   + "    else if (eye.y < 0.0 || eye.y > gpMist.w)\n"
                                   + "        t1 = -1.0;\n"
                                   + "    return vec2(t0, t1);\n"
                                   + "}\n"
                                   // quadratically-spaced segment integral of noise-modulated mist
                                   + "float gpMistDepth(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    if (gpMist.x <= 0.0)\n"
                                   + "        return 0.0;\n"
                                   + "    vec2 t = gpMistClip(eye, p);\n"
                                   + "    if (t.y <= t.x)\n"
                                   + "        return 0.0;\n"
                                   + "    vec3 d = p - eye;\n"
                                   + "    float sum = 0.0;\n"
                                   + "    float prev = t.x;\n"
                                   + "    for (int i = 1; i <= 6; i++)\n"
                                   + "    {\n"
                                   + "        float s = float(i) / 6.0;\n"
                                   + "        float tn = t.x + (t.y - t.x) * s * s;\n"
                                   + "        vec3 a = eye + d * prev;\n"
                                   + "        vec3 b = eye + d * tn;\n"
                                   + "        vec3 m = 0.5 * (a + b);\n"
                                   + "        float n = gpMistNoise(m.xz);\n"
                                   + "        sum += n * gpMistSegment(a, b, gpMist.y * (0.55 + 0.45 * n));\n"
                                   + "        prev = tn;\n"
                                   + "    }\n"
                                   + "    return gpMist.x * sum;\n"
                                   + "}\n"
                                   // single-segment variant without noise
                                   + "float gpMistDepthFast(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    if (gpMist.x <= 0.0)\n"
                                   + "        return 0.0;\n"
                                   + "    vec2 t = gpMistClip(eye, p);\n"
                                   + "    if (t.y <= t.x)\n"
                                   + "        return 0.0;\n"
                                   + "    vec3 d = p - eye;\n"
                                   + "    return gpMist.x * gpMistSegment(eye + d * t.x, eye + d * t.y, gpMist.y);\n"
                                   + "}\n"
                                   // mist tint: base mist color with a sun-forward glow
                                   + "vec3 gpMistTint(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    vec3 r = p - eye;\n"
                                   + "    vec3 v = r / max(length(r), 1.0e-4);\n"
                                   + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                   + "    float s2 = s * s;\n"
                                   + "    float s4 = s2 * s2;\n"
                                   + "    float s8 = s4 * s4;\n"
                                   + "    return gpMistColor.xyz * (1.0 + gpMistColor.w * (s8 * s8 * 0.55 + s4 * 0.3 + s2 * 0.15));\n"
                                   + "}\n"
                                   // layer + mist fog color: blends toward the mist tint by the
                                   // mist's share of the optical depth
                                   + "vec3 gpFogMistColor(vec3 base, vec3 eye, vec3 p, float layerD, float mistD)\n"
                                   + "{\n"
                                   + "    vec3 c = gpFogColor(base, eye, p);\n"
                                   + "    if (mistD <= 0.0)\n"
                                   + "        return c;\n"
                                   + "    return mix(c, gpMistTint(eye, p), mistD / max(layerD + mistD, 1.0e-6));\n"
                                   + "}\n"
                                   // combined visibility through layer fog, mist and haze, for
                                   // paths that apply a single fog factor
                                   + "float gpForwardVisibility(vec3 eye, vec3 p)\n"
                                   + "{\n"
                                   + "    float fogAmt = 1.0 - exp(-(gpFogOpticalDepth(eye, p) + gpMistDepthFast(eye, p)));\n"
                                   + "    return (1.0 - fogAmt) * (1.0 - gpHazeAmount(eye, p));\n"
                                   + "}\n");

        // ---- fullscreen fog pass (deferred) ------------------------------
        // the vanilla exponential fog is replaced by the layer and mist
        // model, then the distant haze is mixed in
        SkloGraphics.addShaderEdit("shader.fog.fragment",
                                   "float fogFactor = 1.0 / exp(fog.w * length(playerpos.xyz - worldpos.xyz));",
                                   "float gpLayerD = gpFogOpticalDepth(playerpos.xyz, worldpos.xyz);\n"
                                   + "    float gpMistD = gpMistDepth(playerpos.xyz, worldpos.xyz) * smoothstep(-0.8, -0.1, worldpos.y);\n"
                                   + "    float fogFactor = exp(-(gpLayerD + gpMistD));");
        // Uses gpLayerD and gpMistD declared by the previous edit, so both edits must apply.
        // gpFogColor brightens the base fog color by up to gpFogSun.w toward the sun. The mist's
        // share of the total depth then blends toward gpMistTint; for example, layer depth 1 and
        // mist depth 3 blend 0.75 of the way. Haze is weighted by (1 − fogFactor) and (1 − tex.a)
        // before blending to gpHazeColor. With gpFogDebug.x above 0.5, the pixel shows fogFactor,
        // haze and mist opacity as red, green and blue.
        SkloGraphics.addShaderEdit("shader.fog.fragment",
                                   "tex.xyz = mix(tex.xyz, fog.xyz, fogFactor);",
                                   "tex.xyz = mix(tex.xyz, gpFogMistColor(fog.xyz, playerpos.xyz, worldpos.xyz, gpLayerD, gpMistD), fogFactor);\n"
                                   + "    float gpHazeAmt = gpHazeAmount(playerpos.xyz, worldpos.xyz) * (1.0 - fogFactor) * (1.0 - tex.a);\n"
                                   + "    tex.xyz = mix(tex.xyz, gpHazeColor.xyz, gpHazeAmt);\n"
                                   + "    if (gpFogDebug.x > 0.5)\n"
                                   + "        tex.xyz = vec3(fogFactor, gpHazeAmt, 1.0 - exp(-gpMistD));");

        // bind the fog model uniforms before the fog pass is queued
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performFog")
                .instrument(new ExprEditor() {
                    @Override
                    public void edit(final MethodCall m) throws CannotCompileException {
                        if (m.getMethodName().equals("queue")) {
                            // FogModel.bind receives the fog pass's program and bindings just
                            // before each queue call in performFog, so the uniforms added above
                            // are set at the moment the pass is queued.
                            m.replace("{ com.torlenor.mod.client.graphics.sky.FogModel.bind(this.fogProgram, this.fogBindings); $proceed($$); }");
                        }
                    }
                });

        // far caves: darken distant geometry in the fog pass
        if (SkloGraphics.useFarCaves) {
            // The first fog edit begins its replacement with this same declaration, so the anchor
            // is still present for adding gpCaveFade.
            SkloGraphics.addShaderEdit("shader.fog.fragment",
                                       "uniform mat4 invProjView;",
                                       "uniform mat4 invProjView;\n"
                                       + "uniform vec4 gpCaveFade;\n");
            // This anchor line exists only because of the fog color edit above, so the cave step
            // lands after the haze blend and before the debug branch, which overwrites it.
            // gpCaveFade.x and y are the start and end distances and z is the strength; pixels at
            // depth 1.0 are skipped. For example, start 100, end 300 and distance 200 give t 0.5,
            // smoothstep 0.5, and a color scale of 1 − 0.5 × alpha × strength.
            SkloGraphics.addShaderEdit("shader.fog.fragment",
                                       "    if (gpFogDebug.x > 0.5)",
                                       "    if (gpCaveFade.z > 0.0 && depth < 1.0) {\n"
                                       + "        float gpCaveDist = length(playerpos.xyz - worldpos.xyz);\n"
                                       + "        float gpCaveT = clamp((gpCaveDist - gpCaveFade.x) / max(gpCaveFade.y - gpCaveFade.x, 1.0), 0.0, 1.0);\n"
                                       + "        float gpCaveF = gpCaveT * gpCaveT * (3.0 - 2.0 * gpCaveT) * clamp(tex.a, 0.0, 1.0) * gpCaveFade.z;\n"
                                       + "        tex.xyz *= 1.0 - gpCaveF;\n"
                                       + "    }\n"
                                       + "    if (gpFogDebug.x > 0.5)");
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performFog")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(final MethodCall m) throws CannotCompileException {
                            if (m.getMethodName().equals("queue")) {
                                // The FogModel.bind call inserted earlier is not named queue, so
                                // this second pass wraps only the queue call itself. At run time
                                // FogModel.bind runs first, then FarCaveField.bindFog, then the
                                // queue call.
                                m.replace("{ com.torlenor.mod.client.graphics.cave.FarCaveField.bindFog(this.fogProgram, this.fogBindings); $proceed($$); }");
                            }
                        }
                    });
        }

        // ---- ocean (only when the enhanced water isn't in use) ----------
        if (!SkloGraphics.useEnhancedWater) {
            // The ocean program is a separate shader, so it gets its own copy of the uniforms and
            // functions, bound on each water queue below. Haze works as follows: tau = gpHaze.x ×
            // exp(−avgY / max(gpHaze.w, 1)) × the distance past gpHaze.y, and the amount is 1 −
            // exp(−tau), capped at gpHaze.z. For example, x 0.001, start 100, distance 1100 and
            // height 0 give tau 1, or about 0.63 before the cap. gpMistClip returns the ray's
            // parameter range inside the slab 0 ≤ y ≤ gpMist.w. For a level ray outside the slab
            // it returns an empty range (t1 = −1).
            SkloGraphics.addShaderEdit("shader.ocean.modern.fragment",
                                       "uniform mat4 reflProj;",
                                       "uniform mat4 reflProj;\n"
                                       + "uniform vec4 gpFogLayer;\n"
                                       + "uniform vec4 gpFogNoise;\n"
                                       + "uniform vec4 gpFogSun;\n"
                                       + "uniform vec4 gpHaze;\n"
                                       + "uniform vec4 gpHazeColor;\n"
                                       + "uniform vec4 gpFogDebug;\n"
                                       + "uniform vec4 gpMist;\n"
                                       + "uniform vec4 gpMistShape;\n"
                                       + "uniform vec4 gpMistColor;\n"
                                       + "float gpFogHash(vec2 p)\n"
                                       + "{\n"
                                       + "    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n"
                                       + "}\n"
                                       + "float gpFogValueNoise(vec2 p)\n"
                                       + "{\n"
                                       + "    vec2 i = floor(p);\n"
                                       + "    vec2 f = fract(p);\n"
                                       + "    f = f * f * (3.0 - 2.0 * f);\n"
                                       + "    float a = gpFogHash(i);\n"
                                       + "    float b = gpFogHash(i + vec2(1.0, 0.0));\n"
                                       + "    float c = gpFogHash(i + vec2(0.0, 1.0));\n"
                                       + "    float d = gpFogHash(i + vec2(1.0, 1.0));\n"
                                       + "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
                                       + "}\n"
                                       + "float gpFogTop(vec2 xz)\n"
                                       + "{\n"
                                       + "    vec2 q = (xz + gpFogNoise.xy) * gpFogNoise.w;\n"
                                       + "    float n = gpFogValueNoise(q) * 0.65 + gpFogValueNoise(q * 2.37 + vec2(17.3, 5.1)) * 0.35;\n"
                                       + "    return gpFogLayer.x + gpFogNoise.z * (n * 2.0 - 1.0);\n"
                                       + "}\n"
                                       + "float gpFogG(float y, float t, float h)\n"
                                       + "{\n"
                                       + "    return y <= t ? y : t + h * (1.0 - exp(-(y - t) / h));\n"
                                       + "}\n"
                                       + "float gpFogOpticalDepth(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float dist = length(p - eye);\n"
                                       + "    float t = 0.5 * (gpFogTop(eye.xz) + gpFogTop(p.xz));\n"
                                       + "    float h = max(gpFogLayer.y, 0.1);\n"
                                       + "    float dy = p.y - eye.y;\n"
                                       + "    float layerLen;\n"
                                       + "    if (abs(dy) > 0.05)\n"
                                       + "        layerLen = dist * (gpFogG(p.y, t, h) - gpFogG(eye.y, t, h)) / dy;\n"
                                       + "    else\n"
                                       + "    {\n"
                                       + "        float ym = 0.5 * (p.y + eye.y);\n"
                                       + "        layerLen = dist * (ym <= t ? 1.0 : exp(-(ym - t) / h));\n"
                                       + "    }\n"
                                       + "    return gpFogLayer.w * dist + gpFogLayer.z * max(layerLen, 0.0);\n"
                                       + "}\n"
                                       + "vec3 gpFogColor(vec3 base, vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 v = normalize(p - eye);\n"
                                       + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                       + "    float glow = s * s * s * s * s * s * 0.7 + s * s * 0.3;\n"
                                       + "    return base * (1.0 + gpFogSun.w * glow);\n"
                                       + "}\n"
                                       + "float gpHazeAmount(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float dist = length(p - eye);\n"
                                       + "    float avgY = max(0.5 * (p.y + eye.y), 0.0);\n"
                                       + "    float tau = gpHaze.x * exp(-avgY / max(gpHaze.w, 1.0)) * max(dist - gpHaze.y, 0.0);\n"
                                       + "    return min(1.0 - exp(-tau), gpHaze.z);\n"
                                       + "}\n"
                                       + "float gpMistNoise(vec2 xz)\n"
                                       + "{\n"
                                       + "    vec2 q = (xz + gpMistShape.xy) * (1.0 / 230.0);\n"
                                       + "    float banks = gpFogValueNoise(q) * 0.62 + gpFogValueNoise(q * 2.31 + vec2(41.7, 13.9)) * 0.38;\n"
                                       + "    vec2 w = (xz + gpMistShape.zw) * (1.0 / 47.0);\n"
                                       + "    float wisps = gpFogValueNoise(w) * 0.6 + gpFogValueNoise(w * 2.13 + vec2(7.9, 29.3)) * 0.4;\n"
                                       + "    float cover = mix(1.0, smoothstep(0.28, 0.72, banks) * 1.7 + 0.08, gpMist.z);\n"
                                       + "    return cover * (0.55 + 0.9 * wisps);\n"
                                       + "}\n"
                                       + "float gpMistSegment(vec3 a, vec3 b, float h)\n"
                                       + "{\n"
                                       + "    float len = length(b - a);\n"
                                       + "    float ya = max(a.y, 0.0);\n"
                                       + "    float yb = max(b.y, 0.0);\n"
                                       + "    float dy = yb - ya;\n"
                                       + "    if (abs(dy) > 0.02 * h)\n"
                                       + "        return len * h * (exp(-ya / h) - exp(-yb / h)) / dy;\n"
                                       + "    return len * exp(-0.5 * (ya + yb) / h);\n"
                                       + "}\n"
                                       + "vec2 gpMistClip(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    float t0 = 0.0;\n"
                                       + "    float t1 = 1.0;\n"
                                       + "    if (abs(d.y) > 1.0e-4)\n"
                                       + "    {\n"
                                       + "        float ta = -eye.y / d.y;\n"
                                       + "        float tb = (gpMist.w - eye.y) / d.y;\n"
                                       + "        t0 = max(t0, min(ta, tb));\n"
                                       + "        t1 = min(t1, max(ta, tb));\n"
                                       + "    }\n"
                                       + "    else if (eye.y < 0.0 || eye.y > gpMist.w)\n"
                                       + "        t1 = -1.0;\n"
                                       + "    return vec2(t0, t1);\n"
                                       + "}\n"
                                       + "float gpMistDepth(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    if (gpMist.x <= 0.0)\n"
                                       + "        return 0.0;\n"
                                       + "    vec2 t = gpMistClip(eye, p);\n"
                                       + "    if (t.y <= t.x)\n"
                                       + "        return 0.0;\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    float sum = 0.0;\n"
                                       + "    float prev = t.x;\n"
                                       + "    for (int i = 1; i <= 6; i++)\n"
                                       + "    {\n"
                                       + "        float s = float(i) / 6.0;\n"
                                       + "        float tn = t.x + (t.y - t.x) * s * s;\n"
                                       + "        vec3 a = eye + d * prev;\n"
                                       + "        vec3 b = eye + d * tn;\n"
                                       + "        vec3 m = 0.5 * (a + b);\n"
                                       + "        float n = gpMistNoise(m.xz);\n"
                                       + "        sum += n * gpMistSegment(a, b, gpMist.y * (0.55 + 0.45 * n));\n"
                                       + "        prev = tn;\n"
                                       + "    }\n"
                                       + "    return gpMist.x * sum;\n"
                                       + "}\n"
                                       + "float gpMistDepthFast(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    if (gpMist.x <= 0.0)\n"
                                       + "        return 0.0;\n"
                                       + "    vec2 t = gpMistClip(eye, p);\n"
                                       + "    if (t.y <= t.x)\n"
                                       + "        return 0.0;\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    return gpMist.x * gpMistSegment(eye + d * t.x, eye + d * t.y, gpMist.y);\n"
                                       + "}\n"
                                       + "vec3 gpMistTint(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 r = p - eye;\n"
                                       + "    vec3 v = r / max(length(r), 1.0e-4);\n"
                                       + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                       + "    float s2 = s * s;\n"
                                       + "    float s4 = s2 * s2;\n"
                                       + "    float s8 = s4 * s4;\n"
                                       + "    return gpMistColor.xyz * (1.0 + gpMistColor.w * (s8 * s8 * 0.55 + s4 * 0.3 + s2 * 0.15));\n"
                                       + "}\n"
                                       + "vec3 gpFogMistColor(vec3 base, vec3 eye, vec3 p, float layerD, float mistD)\n"
                                       + "{\n"
                                       + "    vec3 c = gpFogColor(base, eye, p);\n"
                                       + "    if (mistD <= 0.0)\n"
                                       + "        return c;\n"
                                       + "    return mix(c, gpMistTint(eye, p), mistD / max(layerD + mistD, 1.0e-6));\n"
                                       + "}\n"
                                       + "float gpForwardVisibility(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float fogAmt = 1.0 - exp(-(gpFogOpticalDepth(eye, p) + gpMistDepthFast(eye, p)));\n"
                                       + "    return (1.0 - fogAmt) * (1.0 - gpHazeAmount(eye, p));\n"
                                       + "}\n");
            // gpMistDepth splits the clipped range at the squared fractions 1/36, 4/36, 9/36,
            // 16/36, 25/36 and 1, so the pieces nearest the eye are shortest. Each piece samples
            // noise at its midpoint, both to weight density and to scale the falloff gpMist.y by
            // 0.55 + 0.45 × noise. As a clipping example, eye y 5, point y −5 and slab top 3 give
            // t from 0.2 to 0.5. Unlike the fog pass, the ocean applies no height fade to the
            // mist.
            SkloGraphics.addShaderEdit("shader.ocean.modern.fragment",
                                       "float fogFactor = 1.0 / exp(fog.w * length(playerpos.xyz - _worldpos.xyz));",
                                       "float gpLayerD = gpFogOpticalDepth(playerpos.xyz, _worldpos.xyz);\n"
                                       + "    float gpMistD = gpMistDepth(playerpos.xyz, _worldpos.xyz);\n"
                                       + "    float fogFactor = exp(-(gpLayerD + gpMistD));");
            // The ocean gets the layer and mist fog color but no haze step, so the haze uniforms
            // declared in this shader go unread by this edit.
            SkloGraphics.addShaderEdit("shader.ocean.modern.fragment",
                                       "finalColor.xyz = mix(finalColor.xyz, fog.xyz, fogFactor);",
                                       "finalColor.xyz = mix(finalColor.xyz, gpFogMistColor(fog.xyz, playerpos.xyz, _worldpos.xyz, gpLayerD, gpMistD), fogFactor);");
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(final MethodCall m) throws CannotCompileException {
                            if (m.getMethodName().equals("queue")) {
                                // $1 is the primitive being queued; binding with its own program
                                // and bindings sets the fog uniforms on the ocean shader each time
                                // renderWater queues it.
                                m.replace("{ com.torlenor.mod.client.graphics.sky.FogModel.bind($1.program, $1.bindings); $proceed($$); }");
                            }
                        }
                    });
        }

        // ---- fog buffer -------------------------------------------------
        // surface lighting fills the fog buffer from the fog model
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.light.MasterLightManager", "fillFogBuffer")
                .insertBefore("if (this instanceof com.torrodex.client.renderer.light.SurfaceLightManager)"
                              + " { com.torlenor.mod.client.graphics.sky.FogModel.fillFogBuffer($1); return; }");

        // ---- forward-pass sunLight -------------------------------------
        // sunData is widened to 52 floats (13 vec4) so the forward shaders'
        // sunLight array can carry the fog model in rows 5-12
        SkloGraphics.logger.info("Extending the sunLight builtin with the fog model for forward-pass shaders");
        // sunData is widened to 52 floats, which is 13 vec4 rows of 4 floats each.
        final CtClass stateUniforms = SkloGraphics.classPool.get("com.torrodex.client.renderer.shaders.StateUniformManager");
        final CtField sunDataField = stateUniforms.getDeclaredField("sunData");
        // FINAL is cleared so the source inserted into the constructors below may assign the field
        // again.
        sunDataField.setModifiers(Modifier.clear(sunDataField.getModifiers(), Modifier.FINAL));
        // Each declared constructor gets the assignment at its end. Whichever constructor builds
        // the object therefore finishes with the 52-float buffer in place of whatever the original
        // code assigned.
        for (CtConstructor ctor : stateUniforms.getDeclaredConstructors()) {
            ctor.insertAfter("this.sunData = com.torrodex.client.util.BufferUtil.newFloatBuffer(52);");
        }

        // replaces the forward shaders' sunLight declaration; the fog model
        // parameters are read from the extra rows
        final String forwardSunLight = "uniform vec4 sunLight[13];\n"
                                       + "#define gpFogLayer sunLight[5]\n"
                                       + "#define gpFogNoise sunLight[6]\n"
                                       + "#define gpFogSun sunLight[7]\n"
                                       + "#define gpHaze sunLight[8]\n"
                                       + "#define gpHazeColor sunLight[9]\n"
                                       + "#define gpTrueSun sunLight[10]\n"
                                       + "#define gpMist sunLight[11]\n"
                                       + "#define gpMistColor sunLight[12]\n"
                                       // no mist noise offsets in the forward passes
                                       + "#define gpMistShape vec4(0.0)\n"
                                       + "float gpFogHash(vec2 p)\n"
                                       + "{\n"
                                       + "    return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);\n"
                                       + "}\n"
                                       + "float gpFogValueNoise(vec2 p)\n"
                                       + "{\n"
                                       + "    vec2 i = floor(p);\n"
                                       + "    vec2 f = fract(p);\n"
                                       + "    f = f * f * (3.0 - 2.0 * f);\n"
                                       + "    float a = gpFogHash(i);\n"
                                       + "    float b = gpFogHash(i + vec2(1.0, 0.0));\n"
                                       + "    float c = gpFogHash(i + vec2(0.0, 1.0));\n"
                                       + "    float d = gpFogHash(i + vec2(1.0, 1.0));\n"
                                       + "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
                                       + "}\n"
                                       + "float gpFogTop(vec2 xz)\n"
                                       + "{\n"
                                       + "    vec2 q = (xz + gpFogNoise.xy) * gpFogNoise.w;\n"
                                       + "    float n = gpFogValueNoise(q) * 0.65 + gpFogValueNoise(q * 2.37 + vec2(17.3, 5.1)) * 0.35;\n"
                                       + "    return gpFogLayer.x + gpFogNoise.z * (n * 2.0 - 1.0);\n"
                                       + "}\n"
                                       + "float gpFogG(float y, float t, float h)\n"
                                       + "{\n"
                                       + "    return y <= t ? y : t + h * (1.0 - exp(-(y - t) / h));\n"
                                       + "}\n"
                                       + "float gpFogOpticalDepth(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float dist = length(p - eye);\n"
                                       + "    float t = 0.5 * (gpFogTop(eye.xz) + gpFogTop(p.xz));\n"
                                       + "    float h = max(gpFogLayer.y, 0.1);\n"
                                       + "    float dy = p.y - eye.y;\n"
                                       + "    float layerLen;\n"
                                       + "    if (abs(dy) > 0.05)\n"
                                       + "        layerLen = dist * (gpFogG(p.y, t, h) - gpFogG(eye.y, t, h)) / dy;\n"
                                       + "    else\n"
                                       + "    {\n"
                                       + "        float ym = 0.5 * (p.y + eye.y);\n"
                                       + "        layerLen = dist * (ym <= t ? 1.0 : exp(-(ym - t) / h));\n"
                                       + "    }\n"
                                       + "    return gpFogLayer.w * dist + gpFogLayer.z * max(layerLen, 0.0);\n"
                                       + "}\n"
                                       + "vec3 gpFogColor(vec3 base, vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 v = normalize(p - eye);\n"
                                       + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                       + "    float glow = s * s * s * s * s * s * 0.7 + s * s * 0.3;\n"
                                       + "    return base * (1.0 + gpFogSun.w * glow);\n"
                                       + "}\n"
                                       + "float gpHazeAmount(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float dist = length(p - eye);\n"
                                       + "    float avgY = max(0.5 * (p.y + eye.y), 0.0);\n"
                                       + "    float tau = gpHaze.x * exp(-avgY / max(gpHaze.w, 1.0)) * max(dist - gpHaze.y, 0.0);\n"
                                       + "    return min(1.0 - exp(-tau), gpHaze.z);\n"
                                       + "}\n"
                                       + "float gpMistNoise(vec2 xz)\n"
                                       + "{\n"
                                       + "    vec2 q = (xz + gpMistShape.xy) * (1.0 / 230.0);\n"
                                       + "    float banks = gpFogValueNoise(q) * 0.62 + gpFogValueNoise(q * 2.31 + vec2(41.7, 13.9)) * 0.38;\n"
                                       + "    vec2 w = (xz + gpMistShape.zw) * (1.0 / 47.0);\n"
                                       + "    float wisps = gpFogValueNoise(w) * 0.6 + gpFogValueNoise(w * 2.13 + vec2(7.9, 29.3)) * 0.4;\n"
                                       + "    float cover = mix(1.0, smoothstep(0.28, 0.72, banks) * 1.7 + 0.08, gpMist.z);\n"
                                       + "    return cover * (0.55 + 0.9 * wisps);\n"
                                       + "}\n"
                                       + "float gpMistSegment(vec3 a, vec3 b, float h)\n"
                                       + "{\n"
                                       + "    float len = length(b - a);\n"
                                       + "    float ya = max(a.y, 0.0);\n"
                                       + "    float yb = max(b.y, 0.0);\n"
                                       + "    float dy = yb - ya;\n"
                                       + "    if (abs(dy) > 0.02 * h)\n"
                                       + "        return len * h * (exp(-ya / h) - exp(-yb / h)) / dy;\n"
                                       + "    return len * exp(-0.5 * (ya + yb) / h);\n"
                                       + "}\n"
                                       + "vec2 gpMistClip(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    float t0 = 0.0;\n"
                                       + "    float t1 = 1.0;\n"
                                       + "    if (abs(d.y) > 1.0e-4)\n"
                                       + "    {\n"
                                       + "        float ta = -eye.y / d.y;\n"
                                       + "        float tb = (gpMist.w - eye.y) / d.y;\n"
                                       + "        t0 = max(t0, min(ta, tb));\n"
                                       + "        t1 = min(t1, max(ta, tb));\n"
                                       + "    }\n"
                                       + "    else if (eye.y < 0.0 || eye.y > gpMist.w)\n"
                                       + "        t1 = -1.0;\n"
                                       + "    return vec2(t0, t1);\n"
                                       + "}\n"
                                       + "float gpMistDepth(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    if (gpMist.x <= 0.0)\n"
                                       + "        return 0.0;\n"
                                       + "    vec2 t = gpMistClip(eye, p);\n"
                                       + "    if (t.y <= t.x)\n"
                                       + "        return 0.0;\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    float sum = 0.0;\n"
                                       + "    float prev = t.x;\n"
                                       + "    for (int i = 1; i <= 6; i++)\n"
                                       + "    {\n"
                                       + "        float s = float(i) / 6.0;\n"
                                       + "        float tn = t.x + (t.y - t.x) * s * s;\n"
                                       + "        vec3 a = eye + d * prev;\n"
                                       + "        vec3 b = eye + d * tn;\n"
                                       + "        vec3 m = 0.5 * (a + b);\n"
                                       + "        float n = gpMistNoise(m.xz);\n"
                                       + "        sum += n * gpMistSegment(a, b, gpMist.y * (0.55 + 0.45 * n));\n"
                                       + "        prev = tn;\n"
                                       + "    }\n"
                                       + "    return gpMist.x * sum;\n"
                                       + "}\n"
                                       + "float gpMistDepthFast(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    if (gpMist.x <= 0.0)\n"
                                       + "        return 0.0;\n"
                                       + "    vec2 t = gpMistClip(eye, p);\n"
                                       + "    if (t.y <= t.x)\n"
                                       + "        return 0.0;\n"
                                       + "    vec3 d = p - eye;\n"
                                       + "    return gpMist.x * gpMistSegment(eye + d * t.x, eye + d * t.y, gpMist.y);\n"
                                       + "}\n"
                                       + "vec3 gpMistTint(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    vec3 r = p - eye;\n"
                                       + "    vec3 v = r / max(length(r), 1.0e-4);\n"
                                       + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                                       + "    float s2 = s * s;\n"
                                       + "    float s4 = s2 * s2;\n"
                                       + "    float s8 = s4 * s4;\n"
                                       + "    return gpMistColor.xyz * (1.0 + gpMistColor.w * (s8 * s8 * 0.55 + s4 * 0.3 + s2 * 0.15));\n"
                                       + "}\n"
                                       + "vec3 gpFogMistColor(vec3 base, vec3 eye, vec3 p, float layerD, float mistD)\n"
                                       + "{\n"
                                       + "    vec3 c = gpFogColor(base, eye, p);\n"
                                       + "    if (mistD <= 0.0)\n"
                                       + "        return c;\n"
                                       + "    return mix(c, gpMistTint(eye, p), mistD / max(layerD + mistD, 1.0e-6));\n"
                                       + "}\n"
                                       + "float gpForwardVisibility(vec3 eye, vec3 p)\n"
                                       + "{\n"
                                       + "    float fogAmt = 1.0 - exp(-(gpFogOpticalDepth(eye, p) + gpMistDepthFast(eye, p)));\n"
                                       + "    return (1.0 - fogAmt) * (1.0 - gpHazeAmount(eye, p));\n"
                                       + "}\n";

        // simple shader: fog factor from the combined forward visibility
        SkloGraphics.addShaderEdit("shader.simple.fragment",
                                   "uniform vec4 sunLight[5];",
                                   forwardSunLight);
        // In the forward block, rows 0–4 keep their vanilla meaning, while rows 5–12 map to the
        // fog names through #define. gpMistShape is a constant zero, so the mist noise has no
        // offsets, and gpFogDebug is not defined there. Here the simple shader's fog factor
        // becomes the combined visibility. For example, optical depth 0.5, no mist and haze 0.2
        // give exp(−0.5) × 0.8 ≈ 0.49.
        SkloGraphics.addShaderEdit("shader.simple.fragment",
                                   "float fogFactor = 1.0 / exp(fog.w * 10.0);",
                                   "float fogFactor = gpForwardVisibility(playerpos.xyz, _worldpos.xyz);");

        // forward directional light: layer fog and fast mist, then haze
        SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment",
                                   "uniform vec4 sunLight[5];",
                                   forwardSunLight);
        // Uses gpMistDepthFast, which is one gpMistSegment over the clipped range with a fixed
        // scale gpMist.y and no noise. That is far cheaper than six noisy pieces. gpMistSegment
        // integrates exp(−y/h) as len × h × (e^(−ya/h) − e^(−yb/h)) / dy, with heights clamped at
        // 0. When the two heights lie within 2% of h, it uses the midpoint instead. For example,
        // len 10, ya 0, yb 10 and h 10 give about 6.32.
        SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment",
                                   "float fogFactor = 1.0 / exp(fog.w * length(playerpos.xyz - _worldpos.xyz));",
                                   "float gpLayerD = gpFogOpticalDepth(playerpos.xyz, _worldpos.xyz);\n"
                                   + "    float gpMistD = gpMistDepthFast(playerpos.xyz, _worldpos.xyz);\n"
                                   + "    float fogFactor = exp(-(gpLayerD + gpMistD));");
        // Haze is weighted only by (1 − fogFactor), with no alpha term as in the fog pass.
        // fogFactor is then recombined so later lines see haze folded in; for example, fogFactor
        // 0.6 and haze 0.25 give 1 − 0.4 × 0.75 = 0.7.
        SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment",
                                   "finalColor.xyz = mix(finalColor.xyz, fog.xyz, fogFactor);",
                                   "finalColor.xyz = mix(finalColor.xyz, gpFogMistColor(fog.xyz, playerpos.xyz, _worldpos.xyz, gpLayerD, gpMistD), fogFactor);\n"
                                   + "    float gpHazeAmt = gpHazeAmount(playerpos.xyz, _worldpos.xyz) * (1.0 - fogFactor);\n"
                                   + "    finalColor.xyz = mix(finalColor.xyz, gpHazeColor.xyz, gpHazeAmt);\n"
                                   + "    fogFactor = 1.0 - (1.0 - fogFactor) * (1.0 - gpHazeAmt);");

        // rain: scale the rain's own fog factor by the forward visibility
        SkloGraphics.addShaderEdit("shader.rain.modern.vertex",
                                   "uniform vec4 playerpos;",
                                   "uniform vec4 playerpos;\n"
                                   + forwardSunLight);
        // The rain keeps its linear 50-unit depth fade, now multiplied by the forward visibility.
        // For example, depth 25 with visibility 0.8 gives a fog factor of 0.4.
        SkloGraphics.addShaderEdit("shader.rain.modern.vertex",
                                   "_fogfactor = 1.0 - clamp(depth / 50.0f, 0.0, 1.0);",
                                   "_fogfactor = (1.0 - clamp(depth / 50.0f, 0.0, 1.0))"
                                   + " * gpForwardVisibility(playerpos.xyz, _worldpos.xyz);");

        // mod vertex shaders get the fog model declarations after their mvp uniform
        for (String shader : new String[] {
                "shader.modFire.vertex",
                "shader.modSkyFX.vertex",
                "shader.modRainSplash.vertex",
                "shader.modSnow.vertex",
                "shader.modSpiritSkin.vertex",
                "shader.modSpiritStatic.vertex",
                "shader.modParticle.vertex" }) {
            // Each listed mod vertex shader gets the 13-row sunLight declaration and the fog
            // helpers right after its mvp uniform, matching the widened buffer.
            SkloGraphics.addShaderEdit(shader,
                                       "uniform mat4 mvp;",
                                       "uniform mat4 mvp;\n" + forwardSunLight);
        }

        // mod fragment shaders that declare the vanilla sunLight[5]
        for (String shader : new String[] {
                "shader.modBillboardReflect.fragment",
                "shader.modDistantStructure.fragment",
                "shader.modBird.fragment",
                "shader.modBee.fragment" }) {
            // These fragment shaders declare the vanilla 5-row sunLight, and that declaration is
            // swapped for the 13-row one plus the helpers.
            SkloGraphics.addShaderEdit(shader, "uniform vec4 sunLight[5];", forwardSunLight);
        }

        // ---- lighting --------------------------------------------------
        // deferred directional light: ambient shadowing weighted by the
        // share of direct light, plus a factor from the true sun elevation
        SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                                   "uniform mat4 skyProjView;",
                                   "uniform mat4 skyProjView;\n"
                                   + "uniform vec4 gpTrueSun = vec4(0.0, 1.0, 0.0, 0.0);");
        // _gpDirShare rises from 0 to 1 as the brightest channel of the direct light goes from 0
        // to 0.06; a channel of 0.03 gives 0.5. _gpAmbShadow uses the shadow term only in
        // proportion to that share. _gpDayUp rises as gpTrueSun.y goes from −0.05 to 0.12. Until
        // the uniform is set, its declared initializer has y = 1, which makes _gpDayUp equal to 1.
        SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                                   "vec4 lightcolor = sunLight[1];",
                                   "vec4 lightcolor = sunLight[1];\n"
                                   + "    float _gpDirShare = smoothstep(0.0, 0.06,"
                                   + " max(lightcolor.r, max(lightcolor.g, lightcolor.b)));\n"
                                   + "    float _gpAmbShadow = mix(1.0, shadow, _gpDirShare);\n"
                                   + "    float _gpDayUp = smoothstep(-0.05, 0.12, gpTrueSun.y);");

        // bind the moonlight uniforms before the lighting pass is queued
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer",
                                         "performLightingPass").instrument(new ExprEditor() {
            @Override
            public void edit(final MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("queue")) {
                    // p is a local of performLightingPass. MoonLight.bindLighting receives its
                    // program and bindings before each queue call in that method.
                    m.replace("{ com.torlenor.mod.client.graphics.sky.MoonLight.bindLighting("
                              + "p.program, p.bindings); $proceed($$); }");
                }
            }
        });
    }

    /**
     * Redirects the surface light paths' sun vector and sunlight and ambient colors through
     * MoonLight. After each sky tick, it passes the planet transforms and the moon sizes to
     * MoonLight.capture. The size array's length is the smaller of the moon count and the
     * transform array length; for example, 3 moons and 2 transforms give 2 sizes, which keeps both
     * indexes in bounds.
     */
    public static void moonLight() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useMoonLight) {
            // Logs the intensity and cloud-dimming settings; this method does not use them
            // otherwise.
            SkloGraphics.logger.info("Enabling moonlight: intensity=" + SkloGraphics.moonLightIntensity
                                     + " cloudDimming=" + SkloGraphics.moonLightCloudDimming);
            // route the Sky sun vector and light colors through MoonLight
            // in the surface light paths
            for (String method : new String[] { "addSunLight", "addSunLightWater",
                                                "getLightDirection", "setupDominantLight" }) {
                // The same editor is applied to each of the four methods, so every matching call
                // in any of them is redirected.
                SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.light.SurfaceLightManager", method)
                        .instrument(new ExprEditor() {
                            @Override
                            public void edit(final MethodCall m) throws CannotCompileException {
                                // Only calls declared on Sky are touched; same-named methods of
                                // other classes inside these four methods are left as they are.
                                if (!m.getClassName().equals("com.torrodex.client.renderer.terrain.sky.Sky")) {
                                    return;
                                }
                                if (m.getMethodName().equals("getSunVector")) {
                                    // The original getSunVector is not called at all; the caller
                                    // gets whatever MoonLight.lightVector returns for the Sky
                                    // instance $0.
                                    m.replace("$_ = com.torlenor.mod.client.graphics.sky.MoonLight.lightVector($0);");
                                } else if (m.getMethodName().equals("getSunlightColor")) {
                                    // The original call runs first. MoonLight.adjustSunlight then
                                    // receives the same first argument, so it works on the color
                                    // after Sky has produced it.
                                    m.replace("{ $proceed($$); com.torlenor.mod.client.graphics.sky.MoonLight.adjustSunlight($1); }");
                                } else if (m.getMethodName().equals("getAmbientColor")) {
                                    // Same order as for sunlight: Sky's original ambient call
                                    // runs, then MoonLight.adjustAmbient receives its first
                                    // argument.
                                    m.replace("{ $proceed($$); com.torlenor.mod.client.graphics.sky.MoonLight.adjustAmbient($1); }");
                                }
                            }
                        });
            }

            // capture the moon transforms and sizes after each tick
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "tick")
                    .insertAfter("{ int _gpN = java.lang.Math.min(this.sky.getMoonCount(), this.transformPlanet.length);"
                                 + " float[] _gpSz = new float[_gpN];"
                                 + " for (int _gpI = 0; _gpI < _gpN; _gpI++)"
                                 + " _gpSz[_gpI] = this.sky.getMoon(_gpI).getSize();"
                                 + " com.torlenor.mod.client.graphics.sky.MoonLight.capture(this.transformPlanet, _gpSz); }");
        }
    }

    /**
     * Adds optional adjustments to the end of Sky's sunlight and ambient color methods: a
     * clear-weather midday warming, cloud dimming, winter sunlight scaling and winter ambient
     * dimming. Each one is guarded by its own setting. Because they run inside those methods,
     * every caller sees the adjusted color, including the moonlight hooks wrapped around calls to
     * them.
     */
    public static void sunColor() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useSunnyNoon) {
            SkloGraphics.logger.info("Warming clear-weather midday light: brightness="
                                     + SkloGraphics.sunnyNoonBrightness + " warmth=" + SkloGraphics.sunnyNoonWarmth);
            // applySunnyNoon receives the color argument and the sun's theta; false selects the
            // sunlight case and true, below, the ambient case.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.Sky", "getSunlightColor")
                    .insertAfter("com.torlenor.mod.client.graphics.SkloGraphics.applySunnyNoon($1, this.sun.getTheta(), false);");
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.Sky", "getAmbientColor")
                    .insertAfter("com.torlenor.mod.client.graphics.SkloGraphics.applySunnyNoon($1, this.sun.getTheta(), true);");
        }

        if (SkloGraphics.useCloudShadows) {
            SkloGraphics.logger.info("Dimming direct sunlight under cloud cover: intensity="
                                     + SkloGraphics.cloudShadowIntensity + " minBrightness=" + SkloGraphics.cloudShadowMinBrightness);
            // Cloud dimming is added to sunlight only; the ambient color is left alone by this
            // option.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.Sky", "getSunlightColor")
                    .insertAfter("com.torlenor.mod.client.graphics.SkloGraphics.applyCloudDimming($1);");
        }

        // The defaults 1.0 and 0 skip this patch; any other intensity, such as 0.8, or a neutral
        // value above 0, such as 0.1, installs it.
        if (SkloGraphics.winterSunIntensity != 1.0f || SkloGraphics.winterSunNeutral > 0.0f) {
            SkloGraphics.logger.info("Winter sunlight x" + SkloGraphics.winterSunIntensity
                                     + ", neutral " + SkloGraphics.winterSunNeutral);
            // The winter test is evaluated on each call from the world's season manager, so the
            // patch stays installed all year and applyWinterSun receives false outside winter.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.Sky", "getSunlightColor")
                    .insertAfter("com.torlenor.mod.client.graphics.SkloGraphics.applyWinterSun("
                                 + "$1, this.world.getSeasonManager().getSeason()"
                                 + " == com.torrodex.client.game.SeasonManager.Season.WINTER);");
        }
        if (SkloGraphics.useWinterDimming) {
            SkloGraphics.logger.info("Dimming ambient light in winter: intensity="
                                     + SkloGraphics.winterAmbientIntensity + " minBrightness=" + SkloGraphics.winterAmbientMinBrightness);
            // Applied to the ambient color only, with the same per-call winter test as the
            // sunlight patch above.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.Sky", "getAmbientColor")
                    .insertAfter("com.torlenor.mod.client.graphics.SkloGraphics.applyWinterDimming("
                                 + "$1, this.world.getSeasonManager().getSeason()"
                                 + " == com.torrodex.client.game.SeasonManager.Season.WINTER);");
        }
    }
}

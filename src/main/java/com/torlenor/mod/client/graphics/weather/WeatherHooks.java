/*
 * Installs bytecode and shader-source patches into the game client so that its weather rendering
 * runs from this mod's own state classes. Each public static method covers one feature area and
 * checks the SkloGraphics flags before it installs anything. Javassist ExprEditors rewrite field
 * reads and method calls inside named client methods, insertBefore and insertAfter add calls at
 * method entry or exit, and setBody replaces whole method bodies. GLSL is spliced into named
 * shader sources through SkloGraphics.addShaderEdit, where an anchor string is swapped for new
 * text that usually ends with that same anchor. The patches edit classes as they sit in the class
 * pool, so each method must run before those classes load, and running one twice would insert its
 * calls twice. At run time the patched client calls into RainState, RainSplash, SnowFall,
 * WetGround, RainFlow, RainShelter, DeepSnow and WinterCover, which own the per-frame state and
 * upload the uniforms.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

/** Weather hooks: rain state, rain and snow rendering, wet ground, rain flow,
 *  rain shelter and winter. */
public final class WeatherHooks {
    /**
     * Only static patch installers live here, so the private constructor keeps the class from
     * being instantiated.
     */
    private WeatherHooks() {
    }

    /**
     * Sends every rain and cloud consumer through RainState instead of the raw Weather state: the
     * rain reads in Weather.tick, the getCloudiness calls in four render classes, the value passed
     * on by signalWeatherChange, and the rain reads in two sound methods. Each consumer group
     * reads its own RainState method (skyRain, cloudiness, signalSoundRain, soundRain), so the
     * sky, the clouds and the sound can receive different values for the same weather.
     */
    public static void rainState() throws NotFoundException, CannotCompileException {
        // The field edit and the entry call below both go onto this one CtMethod, so they end up
        // in the same compiled tick.
        CtMethod m = SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.Weather", "tick");
        m.instrument(new ExprEditor() {
            // Runs once for each field access in tick. Only reads of Weather's own rain field
            // qualify, so writes to it, and fields named rain on other classes, keep their
            // original bytecode.
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                if (f.isReader() && f.getFieldName().equals("rain")
                        && f.getClassName().equals("com.torrodex.client.renderer.terrain.weather.Weather")) {
                    // $_ is the value the read expression yields, so every matched read now
                    // evaluates skyRain() and the field is not read at that site.
                    f.replace("$_ = com.torlenor.mod.client.graphics.weather.RainState.skyRain();");
                }
            }
        });
        // Inserted at method entry, so RainState sees this Weather before any skyRain() read in
        // the body runs during the same tick. It is added after instrument, and an ExprEditor only
        // visits code already present when instrument runs, so this inserted call is never
        // rewritten itself.
        m.insertBefore("com.torlenor.mod.client.graphics.weather.RainState.tick(this);");

        // One stateless editor serves all four classes below, so reusing the same instance is
        // harmless.
        ExprEditor easedCloudiness = new ExprEditor() {
            @Override
            public void edit(MethodCall c) throws CannotCompileException {
                // The class check limits the match to Weather.getCloudiness, so calls to methods
                // of the same name on other types keep going through unchanged.
                if (c.getMethodName().equals("getCloudiness")
                        && c.getClassName().equals("com.torrodex.client.renderer.terrain.weather.Weather")) {
                    // The replacement never proceeds, so getCloudiness is no longer called at
                    // these sites at all and only RainState.cloudiness() supplies the value.
                    c.replace("$_ = com.torlenor.mod.client.graphics.weather.RainState.cloudiness();");
                }
            }
        };
        // These are binary class names, so the nested cloud class uses $ the way the class pool
        // expects.
        String[] cloudinessClasses = {
                "com.torrodex.client.renderer.terrain.sky.Sky",
                "com.torrodex.client.renderer.terrain.sky.BasicCloudRenderer$Cloud",
                "com.torrodex.client.renderer.effects.CustomParticleEffect",
                "com.torrodex.client.renderer.particles.BatchParticleRenderer"
        };
        // Each name must resolve in the class pool; the first one that does not throws
        // NotFoundException and stops the remaining classes from being patched.
        for (String cloudClass : cloudinessClasses) {
            // CtClass.instrument walks every method and constructor of the class, so every
            // getCloudiness call anywhere in these classes is redirected, not only the calls in
            // one method.
            SkloGraphics.classPool.get(cloudClass).instrument(easedCloudiness);
        }

        // Inside Weather.signalWeatherChange, each call named signalWeatherChange, matched by name
        // alone, keeps its second argument and receives RainState.signalSoundRain() as its first.
        // Example: if the body would forward 0.8 and signalSoundRain() returns 0.3, the callee
        // receives 0.3.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.Weather", "signalWeatherChange")
                .instrument(new ExprEditor() {
                    @Override
                    public void edit(MethodCall c) throws CannotCompileException {
                        // No class check is made, so any call with this name in the method body is
                        // rewritten, whichever type it targets.
                        if (c.getMethodName().equals("signalWeatherChange")) {
                            // The cast widens the RainState result to the double that the callee's
                            // first parameter takes. $proceed then makes the original call with
                            // the new first argument and the untouched $2.
                            c.replace("$proceed((double) com.torlenor.mod.client.graphics.weather"
                                    + ".RainState.signalSoundRain(), $2);");
                        }
                    }
                });

        // Shared by the two sound methods below. Like the tick editor it matches only reads of
        // Weather.rain, but it substitutes soundRain(), so the sound code reads its own value
        // rather than the sky's.
        ExprEditor soundRainReads = new ExprEditor() {
            @Override
            public void edit(FieldAccess f) throws CannotCompileException {
                // Writes to rain and fields of the same name on other classes are left alone,
                // exactly as in the tick editor.
                if (f.isReader() && f.getFieldName().equals("rain")
                        && f.getClassName().equals("com.torrodex.client.renderer.terrain.weather.Weather")) {
                    f.replace("$_ = com.torlenor.mod.client.graphics.weather.RainState.soundRain();");
                }
            }
        };
        // checkWeather and clientTick are the only sound methods edited here; rain reads in other
        // sound methods keep reading the field itself.
        SkloGraphics.resolveMethod("com.torrodex.client.sound.SoundEngine", "checkWeather")
                .instrument(soundRainReads);
        SkloGraphics.resolveMethod("com.torrodex.client.sound.al.AlWeatherSoundChannel", "clientTick")
                .instrument(soundRainReads);
    }

    /**
     * Installs one of two rain paths depending on useRainFX, and adds the splash material hook
     * only when both useRainFX and useRainSplashes are on.
     */
    public static void rain() throws NotFoundException, CannotCompileException {
        // Fallback path: the stock renderer keeps its own drawing code and only its rain amount
        // comes from RainState.intensity().
        if (!SkloGraphics.useRainFX) {
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.RainRenderer", "render")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(FieldAccess f) throws CannotCompileException {
                            // There is no class check, so a read of any field named rainAmount
                            // inside render, on whichever object, yields intensity(); writes to it
                            // are left alone.
                            if (f.isReader() && f.getFieldName().equals("rainAmount")) {
                                f.replace("$_ = com.torlenor.mod.client.graphics.weather.RainState.intensity();");
                            }
                        }
                    });
        }

        // With improved rain, RainRenderer's init and render get whole new bodies, so none of
        // their original code runs and the fallback edit above is not applied. render leans the
        // streak volume with the wind: it yaws to the wind direction, tilts by windForce times 35
        // degrees (windForce 1 gives 35), yaws back and then adds the vertical scroll. Each layer
        // is queued as an unindexed, additive, unlit, two-sided triangle list that tests depth but
        // never writes it. When SkyOcclusion exists its depth texture, material, program and
        // bindings are attached, and on the modern backend the colour is (0.16, 0.19, 0.24) times
        // rainBrightness with alpha 0.5.
        if (SkloGraphics.useRainFX) {
            // Raindrop streaks rendered around the player
            SkloGraphics.logger.info("Enabling improved rain streaks");
            // Builds the streak vertex lists into rainLists, using the renderer's colour fields,
            // and fills modelMatrix with fresh matrices. render writes modelMatrix[0] and [1], so
            // the array must hold at least two entries. hasLists is set here, so render calls this
            // again only once hasLists is false.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.RainRenderer", "init")
                    .setBody("{"
                            + "  this.hasLists = true;"
                            + "  com.torlenor.mod.client.graphics.weather.RainGeometry.buildRainLists("
                            + "      this.rainLists, this.red, this.green, this.blue);"
                            + "  for (int i = 0; i < this.modelMatrix.length; ++i) {"
                            + "    this.modelMatrix[i] = new com.torrodex.client.renderer.Matrix();"
                            + "  }"
                            + "}");
            // render returns early, after deleteLists, only when intensity is zero and both list
            // indices are 0; it rebuilds through init whenever hasLists is false. The clock is
            // seconds played times 0.25. Once it runs more than one unit past lastTime, lastTime
            // steps by one (or jumps to the clock if still behind), currentRain takes nextRain and
            // RainState picks a new nextRain. Example: clock 10.3 with lastTime 9.0 steps lastTime
            // to 10.0 and tt becomes 0.3, so layer 0 sits at -38.4 and layer 1 at 89.6. As tt
            // nears 1, layer 1 reaches 0, where layer 0 restarts with that same list.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.RainRenderer", "render")
                    .setBody("{"
                            + "  if (com.torlenor.mod.client.graphics.weather.RainState.intensity() <= 0.0f "
                            + "      && this.currentRain == 0 && this.nextRain == 0) {"
                            + "    this.deleteLists();"
                            + "    return;"
                            + "  }"
                            + "  if (!this.hasLists) {"
                            + "    this.init();"
                            + "  }"
                            + "  float time = $2.getSecondsPlayed();"
                            + "  time *= 0.25f;"
                            + "  if (time - this.lastTime > 1.0f) {"
                            + "    ++this.lastTime;"
                            + "    if (time - this.lastTime > 1.0f) {"
                            + "      this.lastTime = time;"
                            + "    }"
                            + "    this.currentRain = this.nextRain;"
                            + "    this.nextRain = com.torlenor.mod.client.graphics.weather.RainState"
                            + "        .dropListIndex(this.rainLists.length);"
                            + "  }"
                            + "  float tt = time - this.lastTime;"
                            + "  float xo = $2.getPlayerPosX();"
                            + "  float yo = $2.getPlayerPosY();"
                            + "  float ho = $2.getPlayerPosH();"
                            + "  $1.setFog(0.0f, 64.0f, 0, 0.1f, com.torrodex.client.renderer.Color.BLACK);"
                            + "  for (int zz = 0; zz <= 1; ++zz) {"
                            + "    float h = (zz - tt) * 128.0f;"
                            + "    float windPow = com.torrodex.client.renderer.terrain.weather.Weather.getInstance().windForce;"
                            + "    float windDir = com.torrodex.client.renderer.terrain.weather.Weather.getInstance().windDir;"
                            + "    this.tformMatrix.identity();"
                            + "    this.tformMatrix.fromTranslationRotationAndNonUniformScale("
                            + "        xo - $2.getRenderOriginX(), ho, yo - $2.getRenderOriginY(), "
                            + "        0.0f, (float)java.lang.Math.toRadians((double)(-windDir + 90.0f)), "
                            + "        0.0f, 1.0f, 1.0f, 1.0f);"
                            + "    this.trnMatrix.identity();"
                            + "    this.trnMatrix.fromRotation((float)java.lang.Math.toRadians("
                            + "        (double)(-windPow * 35.0f)), 0.0f, 0.0f);"
                            + "    com.torrodex.client.renderer.Matrix.mult(this.tformMatrix, this.trnMatrix, this.modelMatrix[zz]);"
                            + "    this.trnMatrix.identity();"
                            + "    this.trnMatrix.fromRotation(0.0f, "
                            + "        (float)java.lang.Math.toRadians((double)(windDir - 90.0f)), 0.0f);"
                            + "    com.torrodex.client.renderer.Matrix.mult(this.modelMatrix[zz], this.trnMatrix, this.tformMatrix);"
                            + "    this.trnMatrix.identity();"
                            + "    this.trnMatrix.setTranslation(0.0f, h, 0.0f);"
                            + "    com.torrodex.client.renderer.Matrix.mult(this.tformMatrix, this.trnMatrix, this.modelMatrix[zz]);"
                            + "    com.torrodex.client.renderer.backend.Primitive prim = $1.reservePrimitive();"
                            + "    prim.type = com.torrodex.client.renderer.backend.Primitive.Type.TRIANGLES;"
                            + "    prim.index = null;"
                            + "    prim.offset = 0;"
                            + "    prim.texture[0] = null;"
                            + "    prim.texture[1] = null;"
                            + "    prim.texenv[0] = com.torrodex.client.renderer.backend.Primitive.TexEnv.MODULATE;"
                            + "    prim.texturematrix = null;"
                            + "    prim.program = null;"
                            + "    prim.lightManager = null;"
                            + "    prim.setDefaultState();"
                            + "    prim.depthtest = com.torrodex.client.renderer.backend.Primitive.TestFunc.LESSEQUAL;"
                            + "    prim.depthwrite = false;"
                            + "    prim.blendmode = com.torrodex.client.renderer.backend.Primitive.BlendMode.ADD;"
                            + "    prim.nolight = true;"
                            + "    prim.twosided = true;"
                            + "    com.torrodex.client.renderer.terrain.weather.SkyOcclusion occlusion = "
                            + "        com.torrodex.client.renderer.terrain.weather.SkyOcclusion.getInstance();"
                            + "    if (occlusion != null) {"
                            + "      if ($1.isModern()) {"
                            + "        float rb = com.torlenor.mod.client.graphics.SkloGraphics.rainBrightness;"
                            + "        prim.setColor(0.16f * rb, 0.19f * rb, 0.24f * rb, 0.5f);"
                            + "        prim.texture[0] = com.torrodex.client.resources.textures.BuiltinTexture.getWhite();"
                            + "      }"
                            + "      prim.texture[1] = occlusion.getDepthTexture();"
                            + "      prim.materialInstance = occlusion.getMaterial();"
                            + "      prim.program = occlusion.getProgram();"
                            + "      prim.bindings = occlusion.getBindings();"
                            + "    }"
                            + "    if (zz == 0) {"
                            + "      prim.vertex = this.rainLists[this.currentRain];"
                            + "    }"
                            + "    else {"
                            + "      prim.vertex = this.rainLists[this.nextRain];"
                            + "    }"
                            + "    prim.num = prim.vertex.getNumVertex() / 3;"
                            + "    $1.queue(prim, this.modelMatrix[zz]);"
                            + "  }"
                            + "  com.torlenor.mod.client.graphics.weather.RainSplash.render("
                            + "      $1, com.torlenor.mod.client.graphics.weather.RainState.intensity(), "
                            + "      this.red, this.green, this.blue);"
                            + "}");
        }

        // Only the replaced render body calls RainSplash.render, so the splash material is needed
        // only with useRainFX. Every insertBefore on performLightingPass prepends, so entry hooks
        // added later during setup run earlier in the pass.
        if (SkloGraphics.useRainFX && SkloGraphics.useRainSplashes) {
            // Rain splash material is built at the start of the deferred lighting pass
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .insertBefore("com.torlenor.mod.client.graphics.weather.RainSplash.ensureMaterial();");
        }
    }

    /**
     * Lets SnowFall take over snow drawing when useSnowFX is set; otherwise nothing is patched and
     * SnowRenderer runs unchanged.
     */
    public static void snow() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useSnowFX) {
            // Logged once at install time, not on every frame.
            SkloGraphics.logger.info("Enabling world-fixed snow (SnowFall)");
            // The guard sits at method entry and receives render's first two arguments. A true
            // result returns before the stock body runs; a false result falls through to the
            // original snow rendering.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.weather.SnowRenderer", "render")
                    .insertBefore("if (com.torlenor.mod.client.graphics.weather.SnowFall"
                            + ".render($1, $2)) return;");
            // The SnowFall material is prepared at the start of every deferred lighting pass,
            // before anything later in that pass can draw with it.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .insertBefore("com.torlenor.mod.client.graphics.weather.SnowFall.ensureMaterial();");
        }
    }

    /**
     * Makes the ground look wet in rain through shader edits and draw hooks. The terrain gbuffer
     * writes -1 into sse.b as a terrain marker along with the packed puddle data. The dirlight
     * shader detects the marker range and clamps the emissive back to zero or above, and both
     * light shaders gain shared helpers and wet shading. Every light draw then binds the WetGround
     * uniforms just before it is queued. The marker edit's text ends with its own anchor, sseOut =
     * sse;, so the packing edit that follows still finds that anchor.
     */
    public static void wetGround() throws NotFoundException, CannotCompileException {
        // With the flag off, none of the shader edits or draw hooks below are installed, and
        // neither are the RainFlow shader pieces.
        if (SkloGraphics.useWetGround) {
            SkloGraphics.logger.info("Enabling wet ground / puddles during rain");

            // 1) Terrain gbuffer: reserve sse.b = -1 as the "terrain shader" marker
            SkloGraphics.addShaderEdit(
                    "shader.terrain_gbuffer.fragment",
                    "sseOut = sse;",
                    "sse.b = -1.0;\n    sseOut = sse;");

            // 2) Terrain gbuffer: pack the puddle data
            SkloGraphics.addShaderEdit(
                    "shader.terrain_gbuffer.fragment",
                    "sseOut = sse;",
                    Puddles.terrainGbufferPack());

            // 3) Dirlight: restore the emissive (strip the marker) and remember whether it is a terrain pixel
            SkloGraphics.addShaderEdit(
                    "shader.dirlight.fragment",
                    "float emissive = sse.b;",
                    "float emissive = sse.b;\n"
                            + "    float isTerrain = step(-1.5, emissive) * step(emissive, -0.5);\n"
                            + "    emissive = max(emissive, 0.0);");

            // 4) Dirlight: wet terrain shading where the lighting result is written
            final boolean useRainFlow = SkloGraphics.useRainFlow;
            // RainFlow only extends wet ground. Its helpers and simulation shader edits are added
            // only inside this method, so with useWetGround off, useRainFlow has no shader effect
            // here.
            if (useRainFlow) {
                SkloGraphics.logger.info("Enabling rain water running down hard slopes (RainFlow)");
            }
            // Collects the GLSL helpers once. The finished text is spliced into both the dirlight
            // and pointlight shader headers, so both light passes compile identical functions.
            // gpSheltered reads a 48 by 48 tile bit mask, one tile per 4 world units, with 24 bits
            // per vec4 component and two components per row; a float holds every integer below
            // 2^24 exactly. Example: tile (30, 5) gives w = 5 * 2 + 30 / 24 = 11, so it reads
            // gpShelter[2].w (11 >> 2 = 2, 11 & 3 = 3) at bit 30 % 24 = 6.
            StringBuilder wetGroundHelpers = new StringBuilder();
            // gpRdRings sums raindrop rings on a cell grid 2 units wide. Each point visits the 3
            // by 3 cells around it, skips cells whose nearest point is more than 1.05 away, and
            // tests up to min(12, round(gpRainDrops.z)) drops per cell. A drop's age cycles
            // through [0, 0.85) from gpRainDrops.x plus a per-drop offset, and in each cycle the
            // drop is live only when its hash falls below gpRainDrops.y. Example at age 0.425:
            // radius 0.02 + 0.425 * 0.62 = 0.2835, width 0.06625 and amplitude (1 - 0.5)^2 = 0.25;
            // points more than three widths off the ring are skipped.
            wetGroundHelpers
                    .append("uniform vec4 gpRainDrops = vec4(0.0);\n")
                    .append("uniform vec4 gpRainOrigin = vec4(0.0);\n")
                    // ---- raindrop rings: hashed cell grid of drops with age and jitter ----------
                    .append("uint gpRdHash(uint x) {\n")
                    .append("    x ^= x >> 16u; x *= 0x7feb352du; x ^= x >> 15u;\n")
                    .append("    x *= 0x846ca68bu; x ^= x >> 16u; return x;\n")
                    .append("}\n")
                    .append("float gpRdUnit(uint h) { return float(h >> 8u) * (1.0 / 16777216.0); }\n")
                    .append("uint gpRdId(ivec2 c, int k) {\n")
                    .append("    return gpRdHash(uint(c.x + 65536) * 0x8da6b343u ^ uint(c.y + 65536) * 0xd8163841u ^ uint(k) * 0xcb1ab31fu) >> 8u;\n")
                    .append("}\n")
                    .append("float gpRdRnd(uint id, uint n) { return gpRdUnit(gpRdHash(id ^ (n * 0x9e3779b9u))); }\n")
                    .append("bool gpRdState(uint id, out float age, out vec2 jitter) {\n")
                    // per-drop phase offset so the drops do not all cycle together
                    .append("    float ph = gpRainDrops.x / 0.85 + gpRdRnd(id, 1u);\n")
                    .append("    float cyc = floor(ph); age = (ph - cyc) * 0.85;\n")
                    .append("    uint b = gpRdHash(id ^ 0x632be5abu) ^ uint(cyc);\n")
                    .append("    jitter = (vec2(gpRdUnit(gpRdHash(b ^ 0x85ebca6bu)), gpRdUnit(gpRdHash(b ^ 0xc2b2ae35u))) - 0.5) * 0.45;\n")
                    .append("    return gpRdUnit(gpRdHash(b)) < gpRainDrops.y;\n")
                    .append("}\n")
                    .append("vec2 gpRdRings(vec2 p, out float ring) {\n")
                    .append("    ring = 0.0; vec2 slope = vec2(0.0);\n")
                    .append("    if (gpRainDrops.y <= 0.0) return slope;\n")
                    .append("    int per = int(gpRainDrops.z + 0.5);\n")
                    .append("    ivec2 base = ivec2(floor(p / 2.0));\n")
                    .append("    for (int cy = -1; cy <= 1; ++cy)\n")
                    .append("    for (int cx = -1; cx <= 1; ++cx) {\n")
                    .append("        ivec2 c = base + ivec2(cx, cy); vec2 lo = vec2(c) * 2.0;\n")
                    .append("        if (distance(p, clamp(p, lo, lo + 2.0)) > 1.05) continue;\n")
                    .append("        for (int k = 0; k < 12; ++k) {\n")
                    .append("            if (k >= per) break;\n")
                    .append("            uint id = gpRdId(c, k); float age; vec2 jitter;\n")
                    .append("            if (!gpRdState(id, age, jitter)) continue;\n")
                    .append("            vec2 center = (vec2(c) + vec2(gpRdRnd(id, 2u), gpRdRnd(id, 3u))) * 2.0 + jitter;\n")
                    .append("            vec2 dv = p - center; float d = length(dv);\n")
                    .append("            float r = 0.02 + age * 0.62;\n")
                    .append("            float w = 0.045 + age * 0.05;\n")
                    .append("            float x0 = d - r;\n")
                    .append("            if (abs(x0) > 3.0 * w) continue;\n")
                    .append("            float life = 1.0 - age / 0.85; float amp = life * life;\n")
                    .append("            float env = exp(-x0 * x0 / (w * w));\n")
                    .append("            float kw = 6.2831853 / (0.07 + age * 0.05);\n")
                    .append("            float dh = amp * env * (kw * cos(kw * x0) - 2.0 * x0 / (w * w) * sin(kw * x0)) * 0.004;\n")
                    .append("            slope += (d > 1e-4 ? dv / d : vec2(0.0)) * dh;\n")
                    .append("            ring = max(ring, amp * env);\n")
                    .append("        }\n")
                    .append("    }\n")
                    .append("    return slope;\n")
                    .append("}\n")
                    // ---- rain shelter: 48x48 tile bit mask, 24 bits per vec4 component ----------
                    .append("uniform vec4 gpShelter[24];\n")
                    .append("uniform vec4 gpShelterOrigin = vec4(0.0);\n")
                    .append("float gpSheltered(vec3 wp) {\n")
                    .append("    if (gpShelterOrigin.z < 0.5) return 0.0;\n")
                    .append("    vec2 t = floor((wp.xz + gpRainOrigin.xy) * 0.25) - gpShelterOrigin.xy;\n")
                    .append("    if (t.x < 0.0 || t.y < 0.0 || t.x >= 48.0 || t.y >= 48.0) return 0.0;\n")
                    .append("    int c = int(t.x);\n")
                    .append("    int w = int(t.y) * 2 + c / 24;\n")
                    .append("    int bits = int(gpShelter[w >> 2][w & 3]);\n")
                    .append("    return float((bits >> (c % 24)) & 1);\n")
                    .append("}\n")
                    // ---- puddles: cell hash -> [0, 1] and value noise ----------------------------
                    .append("float _gpPdHash(vec2 c) {\n")
                    .append("    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n")
                    .append("    return gpRdUnit(gpRdHash(u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u));\n")
                    .append("}\n")
                    .append("float _gpPdNoise(vec2 p) {\n")
                    .append("    vec2 i = floor(p); vec2 f = p - i;\n")
                    .append("    vec2 u = f * f * (3.0 - 2.0 * f);\n")
                    .append("    float a = _gpPdHash(i);\n")
                    .append("    float b = _gpPdHash(i + vec2(1.0, 0.0));\n")
                    .append("    float c = _gpPdHash(i + vec2(0.0, 1.0));\n")
                    .append("    float d = _gpPdHash(i + vec2(1.0, 1.0));\n")
                    .append("    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n")
                    .append("}\n")
                    // Domain-warped puddle level field
                    .append("float _gpPdField(vec2 xz) {\n")
                    .append("    vec2 p = xz * (0.55 * wetPuddleScale.x);\n")
                    .append("    vec2 w = vec2(_gpPdNoise(p * 0.45 + vec2(13.7, 3.1)),\n")
                    .append("                  _gpPdNoise(p * 0.45 + vec2(-7.9, 21.3))) - 0.5;\n")
                    .append("    p += w * 0.6;\n")
                    .append("    return _gpPdNoise(p) * 0.69\n")
                    .append("            + _gpPdNoise(p * 2.13 + vec2(5.2, 1.7)) * 0.25\n")
                    .append("            + _gpPdNoise(p * 4.71 + vec2(2.9, 8.3)) * 0.06;\n")
                    .append("}\n")
                    // Decode the packed terrain code into flatness and cavity
                    .append("void _gpPdDecode(float code, out float flatness, out float cavity) {\n")
                    .append("    float t = clamp((-1.0 - code) * 256.0, 0.0, 128.0);\n")
                    .append("    float q = floor(t);\n")
                    .append("    float u = clamp((t - q) * (16384.0 / 16383.0), 0.0, 1.0);\n")
                    .append("    float slope = u * u * 4.0;\n")
                    .append("    flatness = smoothstep(0.9925, 0.9985, inversesqrt(1.0 + slope * slope));\n")
                    .append("    cavity = q * (1.0 / 1024.0);\n")
                    .append("}\n")
                    // Puddle coverage [0, 1] with a soft edge, faded out with distance
                    .append("float _gpPuddleMask(vec3 wp, float flatness, float cavity, float wet, out float halo) {\n")
                    .append("    halo = 0.0;\n")
                    .append("    float dist = length(wp.xz - playerpos.xz);\n")
                    .append("    float fade = (1.0 - smoothstep(56.0, 80.0, dist))\n")
                    .append("               * smoothstep(-0.05, 0.15, wp.y)\n")
                    .append("               * smoothstep(0.0, 0.2, wet);\n")
                    .append("    if (fade <= 0.0) return 0.0;\n")
                    .append("    float level = _gpPdField(wp.xz + gpRainOrigin.xy) + cavity * 2.5 - (1.0 - flatness) * 0.4;\n")
                    .append("    float thr = mix(0.86, 0.65, clamp(wet, 0.0, 1.0));\n")
                    .append("    float edge = 0.03 + dist * 0.0012;\n")
                    .append("    halo = smoothstep(thr - 0.12, thr, level) * fade;\n")
                    .append("    return smoothstep(thr, thr + edge, level) * fade;\n")
                    .append("}\n")
                    // LOD gate for the ring detail
                    .append("float _gpPdFootprint(vec3 wp) { return max(length(dFdx(wp)), length(dFdy(wp))); }\n")
                    .append("float _gpPdRingLod(float foot, float dist) {\n")
                    .append("    return (1.0 - smoothstep(0.012, 0.022, foot)) * (1.0 - smoothstep(10.0, 16.0, dist));\n")
                    .append("}\n")
                    // ---- puddle surface normal: wind waves plus raindrop rings ------------------
                    .append("vec3 _gpPuddleNormal(vec3 wp, float foot, out float ring) {\n")
                    .append("    ring = 0.0;\n")
                    .append("    float dist = length(playerpos.xyz - wp);\n")
                    .append("    vec2 slope = vec2(0.0);\n")
                    .append("    float wind = 1.0 - smoothstep(20.0, 45.0, dist);\n")
                    .append("    if (wind > 0.0) {\n")
                    .append("        vec2 q = (wp.xz + gpRainOrigin.xy) * 2.3;\n")
                    .append("        float t = rainTime.x * wetRippleSpeed.x;\n")
                    .append("        slope += vec2(sin(q.x * 1.7 + t * 1.9 + sin(q.y * 1.3 - t * 0.7) * 1.5),\n")
                    .append("                      sin(q.y * 1.9 - t * 1.6 + sin(q.x * 1.1 + t * 0.9) * 1.5)) * (0.010 * wind);\n")
                    .append("    }\n")
                    .append("    float k = gpRainDrops.w * _gpPdRingLod(foot, dist);\n")
                    .append("    if (k > 0.0) {\n")
                    .append("        vec2 rs = gpRdRings(wp.xz + gpRainOrigin.xy, ring);\n")
                    .append("        slope += rs * k; ring = clamp(ring * k, 0.0, 1.0);\n")
                    .append("    }\n")
                    .append("    return normalize(vec3(-slope.x, 1.0, -slope.y));\n")
                    .append("}\n")
                    // Roughness: base 0.03, raised by rain, rings and distant drops, widened with distance
                    .append("float _gpPuddleRoughness(float ring, float dist, float foot) {\n")
                    .append("    float far = (1.0 - _gpPdRingLod(foot, dist)) * clamp(gpRainDrops.y, 0.0, 1.0) * clamp(gpRainDrops.w, 0.0, 1.0);\n")
                    .append("    float a = clamp(0.03 + 0.10 * clamp(rainIntensity.x, 0.0, 1.0) + 0.25 * ring + 0.08 * far, 0.03, 0.5);\n")
                    .append("    float aa = dist * 0.0015;\n")
                    .append("    return min(sqrt(a * a + aa * aa), 0.6);\n")
                    .append("}\n")
                    // Widen the glint lobe with distance and grazing view angle
                    .append("float _gpGlintAA(float a, float dist, float nv) {\n")
                    .append("    float g = dist * 0.0015 * (1.0 / max(nv, 0.2) - 1.0);\n")
                    .append("    return min(sqrt(a * a + g * g), 0.8);\n")
                    .append("}\n")
                    // ---- water specular (GGX), capped ----------------------------------------------
                     .append("float _gpWaterFresnel(float c) { return 0.02 + 0.98 * pow(1.0 - clamp(c, 0.0, 1.0), 5.0); }\n")
                     .append("float _gpWaterGlint(vec3 N, vec3 L, vec3 V, float a) {\n")
                     .append("    float nl = clamp(dot(N, L), 0.0, 1.0); if (nl <= 0.0) return 0.0;\n")
                     .append("    vec3 H = normalize(L + V);\n")
                     .append("    float nv = clamp(dot(N, V), 1e-3, 1.0), nh = clamp(dot(N, H), 0.0, 1.0), vh = clamp(dot(V, H), 0.0, 1.0);\n")
                     .append("    float a2 = a * a, dd = nh * nh * (a2 - 1.0) + 1.0;\n")
                     .append("    float D = a2 / (3.14159265 * dd * dd);\n")
                     .append("    float vis = 0.5 / max(nl * (nv * (1.0 - a) + a) + nv * (nl * (1.0 - a) + a), 1e-4);\n")
                     .append("    return min(D * vis * _gpWaterFresnel(vh) * nl, 12.0);\n")
                     .append("}\n")
                     // ---- water lighting: view-stretched GGX core plus a wider glow lobe ------------
                    .append("float _gpGGXStretched(vec3 N, vec3 H, vec3 V, float at, float ab) {\n")
                    .append("    vec3 T = V - N * dot(V, N); float tl = dot(T, T);\n")
                    .append("    T = tl > 1e-6 ? T * inversesqrt(tl) : normalize(cross(N, abs(N.x) < 0.9 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 0.0, 1.0)));\n")
                    .append("    vec3 B = cross(N, T);\n")
                    .append("    float hx = dot(H, T) / at, hy = dot(H, B) / ab, hz = dot(H, N);\n")
                    .append("    float k = hx * hx + hy * hy + hz * hz;\n")
                    .append("    return 1.0 / (3.14159265 * at * ab * k * k);\n")
                    .append("}\n")
                    .append("float _gpWaterVis(float nl, float nv, float a) {\n")
                    .append("    return 0.5 / max(nl * (nv * (1.0 - a) + a) + nv * (nl * (1.0 - a) + a), 1e-4);\n")
                    .append("}\n")
                    .append("float _gpWaterLight(vec3 N, vec3 L, vec3 V, float a) {\n")
                    .append("    float nl = clamp(dot(N, L), 0.0, 1.0); if (nl <= 0.0) return 0.0;\n")
                    .append("    vec3 H = normalize(L + V);\n")
                    .append("    float nv = clamp(dot(N, V), 1e-3, 1.0);\n")
                    .append("    if (dot(H, N) <= 0.0) return 0.0;\n")
                    .append("    float vh = clamp(dot(V, H), 0.0, 1.0);\n")
                    .append("    float stretch = mix(1.0, 3.0, 1.0 - nv);\n")
                    .append("    float ag = min(a * 3.0 + 0.06, 0.8);\n")
                    .append("    float core = _gpGGXStretched(N, H, V, min(a * stretch, 0.9), a) * _gpWaterVis(nl, nv, a);\n")
                    .append("    float glow = _gpGGXStretched(N, H, V, min(ag * stretch, 0.9), ag) * _gpWaterVis(nl, nv, ag);\n")
                    .append("    return min((core + 0.35 * glow) * _gpWaterFresnel(vh) * nl * 2.0, 24.0);\n")
                    .append("}\n")
                    // sky reflection from the ambient colour
                    .append("vec3 _gpPuddleSky(vec3 R, vec3 amb) { return amb * mix(1.1, 1.5, sqrt(clamp(R.y, 0.0, 1.0))); }\n");
            // ---- RainFlow: water running down hard slopes, driven by the rain simulation ------
            if (useRainFlow) {
                // gpRainFlow returns how much of a pixel is covered by running water, and writes
                // out its normal, roughness, sheet and depth. It returns 0 when open is 0, on flat
                // or soft ground, with no grid, or near the grid edge, and it sets the thin rain
                // sheet before it checks whether the simulation texture is live. Cover compares
                // the simulated level times 1000 against a threshold that falls with flow speed:
                // 0.38 when still, down to 0.08 at speed 0.6 or more. Waves are two noise layers
                // scrolled along the velocity half a period apart, and each layer is weighted zero
                // at the moment its phase wraps.
                wetGroundHelpers
                        .append("uniform sampler2D gpRfTex;\n")
                        .append("uniform vec4 gpRfGrid = vec4(0.0);\n")
                        .append("float _gpRfHash(vec2 c) {\n")
                        .append("    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n")
                        .append("    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u;\n")
                        .append("    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n")
                        .append("    return float(h >> 8) * (1.0 / 16777216.0);\n")
                        .append("}\n")
                        .append("vec3 _gpRfNoised(vec2 p) {\n")
                        .append("    vec2 i = floor(p); vec2 f = p - i;\n")
                        .append("    vec2 u = f * f * (3.0 - 2.0 * f);\n")
                        .append("    vec2 du = 6.0 * f * (1.0 - f);\n")
                        .append("    float a = _gpRfHash(i), b = _gpRfHash(i + vec2(1.0, 0.0));\n")
                        .append("    float c = _gpRfHash(i + vec2(0.0, 1.0)), d = _gpRfHash(i + vec2(1.0, 1.0));\n")
                        .append("    float k4 = a - b - c + d;\n")
                        .append("    return vec3(a + (b - a) * u.x + (c - a) * u.y + k4 * u.x * u.y, du * (vec2(b - a, c - a) + k4 * u.yx));\n")
                        .append("}\n")
                        .append("float _gpRfS1(float dir, vec2 q) {\n")
                        .append("    return dir < 1.5 ? q.x + q.y - 1.0 : (dir < 2.5 ? q.y - q.x : (dir < 3.5 ? 1.0 - q.x - q.y : q.x - q.y));\n")
                        .append("}\n")
                        .append("float _gpRfS2(float dir, vec2 q) {\n")
                        .append("    return dir < 1.5 ? q.y - q.x : (dir < 2.5 ? q.x + q.y - 1.0 : (dir < 3.5 ? q.x - q.y : 1.0 - q.x - q.y));\n")
                        .append("}\n")
                        .append("float _gpRfLevel(float l) { return l < 0.5 ? 0.0 : (l < 1.5 ? 0.55 : (l < 2.5 ? 0.8 : 1.0)); }\n")
                        // tile hardness decoded from the alpha channel (road, two corner levels, direction)
                        .append("float _gpRfTileHard(ivec2 c, vec2 q, float k) {\n")
                        .append("    float v = texelFetch(gpRfTex, c, 0).a - 1.0;\n")
                        .append("    if (v < -0.5) return 0.0;\n")
                        .append("    float road = mod(v, 4.0); v = floor(v * 0.25);\n")
                        .append("    float qa = mod(v, 4.0); v = floor(v * 0.25);\n")
                        .append("    float qb = mod(v, 4.0); float dir = floor(v * 0.25);\n")
                        .append("    float hr = _gpRfLevel(road);\n")
                        .append("    if (dir < 0.5) return hr;\n")
                        .append("    float w1 = smoothstep(-k, k, _gpRfS1(dir, q) * 0.70710678);\n")
                        .append("    float w2 = smoothstep(-k, k, _gpRfS2(dir, q) * 0.70710678);\n")
                        .append("    return mix(hr, mix(_gpRfLevel(qb), _gpRfLevel(qa), w2), w1);\n")
                        .append("}\n")
                        .append("float _gpRfHardness(vec2 t, int n) {\n")
                        .append("    const float k = 0.12;\n")
                        .append("    vec2 tp = t - 0.5, ti = floor(tp);\n")
                        .append("    vec2 tf = smoothstep(vec2(0.5 - k), vec2(0.5 + k), tp - ti);\n")
                        .append("    float h = 0.0;\n")
                        .append("    for (int i = 0; i < 4; i++) {\n")
                        .append("        ivec2 o = ivec2(i & 1, i >> 1); ivec2 c = ivec2(ti) + o;\n")
                        .append("        if (c.x < 0 || c.y < 0 || c.x >= n - 1 || c.y >= n - 1) continue;\n")
                        .append("        float w = (o.x == 1 ? tf.x : 1.0 - tf.x) * (o.y == 1 ? tf.y : 1.0 - tf.y);\n")
                        .append("        if (w <= 0.0) continue;\n")
                        .append("        h += _gpRfTileHard(c, clamp(t - vec2(c), 0.0, 1.0), k) * w;\n")
                        .append("    }\n")
                        .append("    return h;\n")
                        .append("}\n")
                        .append("uniform vec4 gpRfParams = vec4(0.0, 1.0, 0.0, 0.0);\n")
                        .append("uniform sampler2D gpRsTex;\n")
                        .append("uniform vec4 gpRsGrid = vec4(0.0);\n")
                        .append("uniform vec4 gpRsParams = vec4(0.0);\n")
                        .append("vec3 _gpRfWave(vec2 aw, vec2 x, vec2 shift) {\n")
                        .append("    vec2 q = aw * 5.0 + shift;\n")
                        .append("    vec3 h = _gpRfNoised(q) * 2.0 + _gpRfNoised(q + x * 0.7) + _gpRfNoised(q - x * 0.7);\n")
                        .append("    vec3 h2 = _gpRfNoised(aw * 11.0 + shift * 1.7 + vec2(5.3, 11.9));\n")
                        .append("    return vec3((h.x * 0.25 - 0.5) + (h2.x - 0.5) * 0.35, h.yz * (0.25 * 5.0) + h2.yz * (0.35 * 11.0));\n")
                        .append("}\n")
                        .append("float gpRainFlow(vec3 wp, vec3 nrm, float flatness, float cav, float open, float foot,\n")
                        .append("                 out vec3 N, out float rough, out float sheet, out float deep) {\n")
                        .append("    N = vec3(0.0, 1.0, 0.0); rough = 0.1; sheet = 0.0; deep = 0.0;\n")
                        .append("    float steep = 1.0 - flatness;\n")
                        .append("    if (open <= 0.0 || steep <= 0.0 || gpRfGrid.w < 0.5) return 0.0;\n")
                        .append("    float dist = length(wp - playerpos.xyz);\n")
                        .append("    float above = smoothstep(-0.05, 0.15, wp.y);\n")
                        .append("    vec2 aw = wp.xz + gpRainOrigin.xy; vec2 t = aw * 0.25 - gpRfGrid.xy;\n")
                        .append("    int n = int(gpRfGrid.z + 0.5);\n")
                        .append("    if (t.x < 1.0 || t.y < 1.0 || t.x >= float(n - 2) || t.y >= float(n - 2)) return 0.0;\n")
                        .append("    float hard = _gpRfHardness(t, n);\n")
                        .append("    if (hard <= 0.001) return 0.0;\n")
                        .append("    float rainWet = clamp(gpRfParams.x, 0.0, 1.0) * hard * steep * above * open;\n")
                        .append("    sheet = rainWet * 0.3 * (1.0 - smoothstep(150.0, 220.0, dist));\n")
                        .append("    if (gpRsParams.x < 0.5) return 0.0;\n")
                        // simulation state: R level, G sheet, BA velocity
                        .append("    vec2 g = (wp.xz - gpRsGrid.xy) / gpRsGrid.z - 0.5;\n")
                        .append("    float gn = gpRsGrid.w;\n")
                        .append("    if (g.x < 2.0 || g.y < 2.0 || g.x > gn - 3.0 || g.y > gn - 3.0) return 0.0;\n")
                        .append("    float edge = smoothstep(0.0, 48.0, min(min(g.x - 2.0, g.y - 2.0), min(gn - 3.0 - g.x, gn - 3.0 - g.y)));\n")
                        // bilinear state from four cells, level gradient from a 4x4 patch
                        .append("    ivec2 i0 = ivec2(floor(g)); vec2 f = g - floor(g);\n")
                        .append("    float hh[16];\n")
                        .append("    for (int j = 0; j < 4; j++)\n")
                        .append("        for (int i = 0; i < 4; i++)\n")
                        .append("            hh[j * 4 + i] = texelFetch(gpRsTex, i0 + ivec2(i - 1, j - 1), 0).r;\n")
                        .append("    vec4 s = mix(mix(texelFetch(gpRsTex, i0, 0), texelFetch(gpRsTex, i0 + ivec2(1, 0), 0), f.x),\n")
                        .append("                 mix(texelFetch(gpRsTex, i0 + ivec2(0, 1), 0), texelFetch(gpRsTex, i0 + ivec2(1, 1), 0), f.x), f.y);\n")
                        .append("    vec2 g5 = vec2(hh[6] - hh[4], hh[9] - hh[1]);\n")
                        .append("    vec2 g6 = vec2(hh[7] - hh[5], hh[10] - hh[2]);\n")
                        .append("    vec2 g9 = vec2(hh[10] - hh[8], hh[13] - hh[5]);\n")
                        .append("    vec2 g10 = vec2(hh[11] - hh[9], hh[14] - hh[6]);\n")
                        .append("    vec2 gh = mix(mix(g5, g6, f.x), mix(g9, g10, f.x), f.y) * (0.5 / gpRsGrid.z);\n")
                        .append("    float mask = edge * above * steep * hard * open;\n")
                        .append("    sheet = max(sheet, clamp(s.g, 0.0, 1.0) * 1.2 * mask);\n")
                        .append("    float hmm = s.r * 1000.0;\n")
                        .append("    float aaH = max(length(gh) * 1000.0 * foot, 0.02);\n")
                        .append("    float sp0 = length(s.ba);\n")
                        .append("    float thr = mix(0.38, 0.22, smoothstep(0.02, 0.08, sp0)) - 0.14 * smoothstep(0.15, 0.6, sp0);\n")
                        .append("    float cover = smoothstep(thr - aaH * 0.5, thr + 0.12 + aaH * 0.5, hmm) * mask;\n")
                        .append("    if (cover <= 0.001) return 0.0;\n")
                        .append("    deep = smoothstep(0.3, 2.5, hmm);\n")
                        .append("    vec3 m = mix(mix(texelFetch(gpRfTex, ivec2(floor(t)), 0).rgb, texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(1, 0), 0).rgb, fract(t.x)),\n")
                        .append("                 mix(texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(0, 1), 0).rgb, texelFetch(gpRfTex, ivec2(floor(t)) + ivec2(1, 1), 0).rgb, fract(t.x)), fract(t.y));\n")
                        .append("    vec3 ng = normalize(vec3(-m.g, 1.0, -m.b));\n")
                        .append("    vec3 base = normalize(mix(normalize(nrm), ng, mix(0.55, 0.95, deep)));\n")
                        .append("    vec3 pt = vec3(gh.x, 0.0, gh.y) * gpRsParams.y;\n")
                        .append("    vec2 vel = s.ba;\n")
                        .append("    float sp = length(vel);\n")
                        .append("    float waveLod = 1.0 - smoothstep(0.012, 0.04, foot);\n")
                        .append("    if (sp > 0.005 && waveLod > 0.0) {\n")
                        .append("        vec2 d = vel / sp;\n")
                        .append("        vec2 x = vec2(-d.y, d.x);\n")
                        .append("        const float period = 1.2;\n")
                        .append("        float tc = rainTime.x / period;\n")
                        .append("        float ph0 = fract(tc), ph1 = fract(tc + 0.5);\n")
                        .append("        float cy0 = floor(tc), cy1 = floor(tc + 0.5);\n")
                        .append("        float w0 = 1.0 - abs(2.0 * ph0 - 1.0), w1 = 1.0 - w0;\n")
                        .append("        vec3 wave = vec3(0.0);\n")
                        .append("        if (w0 > 0.0) wave += w0 * _gpRfWave(aw - d * ((ph0 - 0.5) * sp * period), x,\n")
                        .append("                                             vec2(fract(cy0 * 0.7548777), fract(cy0 * 0.5698403)) * 23.0);\n")
                        .append("        if (w1 > 0.0) wave += w1 * _gpRfWave(aw - d * ((ph1 - 0.5) * sp * period), x,\n")
                        .append("                                             vec2(fract(cy1 * 0.5698403), fract(cy1 * 0.7548777)) * 23.0 + vec2(9.1, 4.7));\n")
                        .append("        wave *= inversesqrt(w0 * w0 + w1 * w1);\n")
                        .append("        float amp = smoothstep(0.01, 0.2, sp) * (0.01 + 0.03 * deep) * waveLod;\n")
                        .append("        pt += vec3(wave.y, 0.0, wave.z) * amp;\n")
                        .append("    }\n")
                        .append("    float rk = gpRainDrops.w * _gpPdRingLod(foot, dist) * 0.6;\n")
                        .append("    if (rk > 0.0) {\n")
                        .append("        float rr; vec2 rs = gpRdRings(aw, rr) * rk;\n")
                        .append("        pt += vec3(rs.x, 0.0, rs.y);\n")
                        .append("    }\n")
                        .append("    pt -= base * dot(pt, base);\n")
                        .append("    N = normalize(base - pt);\n")
                        .append("    rough = clamp(0.04 + 0.06 * clamp(rainIntensity.x, 0.0, 1.0) + 0.1 * (1.0 - waveLod), 0.04, 0.4);\n")
                        .append("    return cover;\n")
                        .append("}\n");
            }
            // The rain simulation's terrain shader gets the same hash, noise and tile-hardness
            // functions as the dirlight copy, so the simulation and the shading decode hardness
            // identically. A tile's alpha minus 1 holds four base-4 digits, low digit first: road
            // level, two corner levels and a split direction, with levels mapping to 0, 0.55, 0.8
            // and 1.0. Example: alpha 159 gives v 158, so road is 2, then 39 gives qa 3, then 9
            // gives qb 1 and direction 2. Direction 0 uses the road level for the whole tile, and
            // alpha 0 gives hardness 0.
            if (useRainFlow) {
                // Rain simulation shaders: shared terrain hardness helpers
                SkloGraphics.addShaderEdit("shader.modRainSimTerrain.fragment", "// GP_RAINFLOW_COMMON",
                        "uniform sampler2D gpRfTex;\n"
                                + "uniform vec4 gpRfGrid = vec4(0.0);\n"
                                + "float _gpRfHash(vec2 c) {\n"
                                + "    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n"
                                + "    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u;\n"
                                + "    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n"
                                + "    return float(h >> 8) * (1.0 / 16777216.0);\n"
                                + "}\n"
                                + "vec3 _gpRfNoised(vec2 p) {\n"
                                + "    vec2 i = floor(p);\n"
                                + "    vec2 f = p - i;\n"
                                + "    vec2 u = f * f * (3.0 - 2.0 * f);\n"
                                + "    vec2 du = 6.0 * f * (1.0 - f);\n"
                                + "    float a = _gpRfHash(i);\n"
                                + "    float b = _gpRfHash(i + vec2(1.0, 0.0));\n"
                                + "    float c = _gpRfHash(i + vec2(0.0, 1.0));\n"
                                + "    float d = _gpRfHash(i + vec2(1.0, 1.0));\n"
                                + "    float k4 = a - b - c + d;\n"
                                + "    return vec3(a + (b - a) * u.x + (c - a) * u.y + k4 * u.x * u.y, du * (vec2(b - a, c - a) + k4 * u.yx));\n"
                                + "}\n"
                                + "float _gpRfS1(float dir, vec2 q) {\n"
                                + "    return dir < 1.5 ? q.x + q.y - 1.0 : (dir < 2.5 ? q.y - q.x : (dir < 3.5 ? 1.0 - q.x - q.y : q.x - q.y));\n"
                                + "}\n"
                                + "float _gpRfS2(float dir, vec2 q) {\n"
                                + "    return dir < 1.5 ? q.y - q.x : (dir < 2.5 ? q.x + q.y - 1.0 : (dir < 3.5 ? q.x - q.y : 1.0 - q.x - q.y));\n"
                                + "}\n"
                                + "float _gpRfLevel(float l) {\n"
                                + "    return l < 0.5 ? 0.0 : (l < 1.5 ? 0.55 : (l < 2.5 ? 0.8 : 1.0));\n"
                                + "}\n"
                                + "float _gpRfTileHard(ivec2 c, vec2 q, float k) {\n"
                                + "    float v = texelFetch(gpRfTex, c, 0).a - 1.0;\n"
                                + "    if (v < -0.5) return 0.0;\n"
                                + "    float road = mod(v, 4.0);\n"
                                + "    v = floor(v * 0.25);\n"
                                + "    float qa = mod(v, 4.0);\n"
                                + "    v = floor(v * 0.25);\n"
                                + "    float qb = mod(v, 4.0);\n"
                                + "    float dir = floor(v * 0.25);\n"
                                + "    float hr = _gpRfLevel(road);\n"
                                + "    if (dir < 0.5) return hr;\n"
                                + "    float w1 = smoothstep(-k, k, _gpRfS1(dir, q) * 0.70710678);\n"
                                + "    float w2 = smoothstep(-k, k, _gpRfS2(dir, q) * 0.70710678);\n"
                                + "    return mix(hr, mix(_gpRfLevel(qb), _gpRfLevel(qa), w2), w1);\n"
                                + "}\n"
                                + "float _gpRfHardness(vec2 t, int n) {\n"
                                + "    const float k = 0.12;\n"
                                + "    vec2 tp = t - 0.5;\n"
                                + "    vec2 ti = floor(tp);\n"
                                + "    vec2 tf = smoothstep(vec2(0.5 - k), vec2(0.5 + k), tp - ti);\n"
                                + "    float h = 0.0;\n"
                                + "    for (int i = 0; i < 4; i++) {\n"
                                + "        ivec2 o = ivec2(i & 1, i >> 1);\n"
                                + "        ivec2 c = ivec2(ti) + o;\n"
                                + "        if (c.x < 0 || c.y < 0 || c.x >= n - 1 || c.y >= n - 1) continue;\n"
                                + "        float w = (o.x == 1 ? tf.x : 1.0 - tf.x) * (o.y == 1 ? tf.y : 1.0 - tf.y);\n"
                                + "        if (w <= 0.0) continue;\n"
                                + "        h += _gpRfTileHard(c, clamp(t - vec2(c), 0.0, 1.0), k) * w;\n"
                                + "    }\n"
                                + "    return h;\n"
                                + "}\n");
                // Rain simulation prep and step passes share the same common block
                final String rainSimCommon =
                        "uniform sampler2D rsState;\n"
                                + "uniform sampler2D rsTerrain;\n"
                                + "uniform vec4 rsGrid;\n"
                                + "uniform vec4 rsOrigin;\n"
                                + "uniform vec4 rsRain;\n"
                                + "uniform vec4 rsFlow;\n"
                                + "uniform vec4 rsShape;\n"
                                + "float rsLevel(vec4 terrain, vec4 state) {\n"
                                + "    return terrain.r + state.r - rsShape.x * clamp(state.g, 0.0, 1.0);\n"
                                + "}\n"
                                + "const ivec2 RS_OFF[8] = ivec2[8](ivec2(1, 0), ivec2(-1, 0), ivec2(0, 1), ivec2(0, -1),\n"
                                + "                                 ivec2(1, 1), ivec2(-1, 1), ivec2(1, -1), ivec2(-1, -1));\n"
                                + "float rsPin(float wet) {\n"
                                + "    return mix(rsFlow.z, rsFlow.w, clamp(wet, 0.0, 1.0));\n"
                                + "}\n"
                                + "float rsOut(float avail, float dH, int k, float slMax) {\n"
                                + "    if (avail <= 0.0 || dH <= 0.0 || slMax <= 0.0) return 0.0;\n"
                                + "    float dist = k < 4 ? rsGrid.y : rsGrid.y * 1.41421356;\n"
                                + "    float sl = dH / dist;\n"
                                + "    float focus = sl / slMax;\n"
                                + "    focus = pow(focus, 6.0);\n"
                                + "    float u = min(rsFlow.x * avail * sl, rsFlow.y);\n"
                                + "    return avail * u * rsGrid.z / dist * focus;\n"
                                + "}\n"
                                + "float rsSlope(float dH, int k) {\n"
                                + "    return max(dH, 0.0) / (k < 4 ? rsGrid.y : rsGrid.y * 1.41421356);\n"
                                + "}\n"
                                + "float rsNeighbourH(ivec2 c, int k, float tc) {\n"
                                + "    ivec2 nc = c + RS_OFF[k];\n"
                                + "    int n = int(rsGrid.x);\n"
                                + "    if (nc.x < 0 || nc.y < 0 || nc.x >= n || nc.y >= n) {\n"
                                + "        vec4 tb = texelFetch(rsTerrain, clamp(c - RS_OFF[k], ivec2(0), ivec2(n - 1)), 0);\n"
                                + "        return tb.a > 0.5 ? 2.0 * tc - tb.r : tc;\n"
                                + "    }\n"
                                + "    vec4 tn = texelFetch(rsTerrain, nc, 0);\n"
                                + "    if (tn.a < 0.5) return 1.0e4;\n"
                                + "    return rsLevel(tn, texelFetch(rsState, nc, 0));\n"
                                + "}\n"
                                + "float rsHash(vec2 cell, float seed) {\n"
                                + "    uvec2 u = uvec2(ivec2(cell) + ivec2(1048576));\n"
                                + "    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ uint(seed) * 0xcb1ab31fu;\n"
                                + "    h ^= h >> 16; h *= 0x7feb352du; h ^= h >> 15; h *= 0x846ca68bu; h ^= h >> 16;\n"
                                + "    return float(h >> 8) * (1.0 / 16777216.0);\n"
                                + "}\n";
                // This block replaces the GP_RAINSIM_COMMON marker in the prep pass. rsLevel is
                // terrain height plus water minus rsShape.x times the clamped sheet. rsOut sends
                // water only downhill and raises the slope ratio to the sixth power, so the
                // steepest neighbour takes most of the flow. Example with cell size 1, rsGrid.z
                // 0.5, rsFlow.x 2, rsFlow.y 1 and 0.1 water: a straight neighbour 0.2 lower, at
                // the steepest slope of 0.2, gets 0.1 * min(0.04, 1) * 0.5 = 0.002; against a
                // steepest slope of 0.4 it gets that times 1/64.
                SkloGraphics.addShaderEdit("shader.modRainSimPrep.fragment", "// GP_RAINSIM_COMMON",
                        rainSimCommon);
                // The step pass gets the identical block, so both passes agree on levels and
                // outflow. At the grid border, rsNeighbourH mirrors the height through the cell:
                // with cell height 5 and opposite neighbour 5.2 it reports 4.8. When that opposite
                // cell is invalid it reports the cell's own height. An invalid neighbour inside
                // the grid reports 1e4, so no water flows into it, and diagonal offsets (k 4 to 7)
                // use the cell size times the square root of two.
                SkloGraphics.addShaderEdit("shader.modRainSimStep.fragment", "// GP_RAINSIM_COMMON",
                        rainSimCommon);
            }
            // The uniforms and all the helpers go right after the skyProjView declaration, so the
            // shading text inserted below can call them. _gpPdDecode reads the terrain code packed
            // into sse.b, clamped to between -1 and -1.5: (-1 - code) * 256 splits into an integer
            // cavity step and a fraction for the slope. Example: code -1.041015625 gives t = 10.5,
            // cavity 10 / 1024 and u about 0.5, so the slope is about 1, inversesqrt(2) is 0.707
            // and flatness is 0. Code -1.25 gives cavity 0.0625 and flatness 1, and both codes
            // fall inside the isTerrain window of -1.5 to -0.5.
            SkloGraphics.addShaderEdit(
                    "shader.dirlight.fragment",
                    "uniform mat4 skyProjView;",
                    "uniform mat4 skyProjView;\nuniform vec2 rainAmount;\nuniform vec2 rainTime;\n"
                            + "uniform vec2 wetPuddleIntensity;\nuniform vec2 wetPuddleScale;\n"
                            + "uniform vec2 wetRippleSpeed;\n"
                            + "uniform vec2 rainIntensity;\nuniform vec2 wetGroundDarkness;\n"
                            + "uniform vec2 wetSunDisc = vec2(1.0, 0.0);\n"
                            + wetGroundHelpers.toString());
            // The wet shading text, built from useMetalReflections and useRainFlow, replaces the
            // final diffuseOut write. _gpPuddleMask fades out between 56 and 80 units from the
            // player, fades in between heights -0.05 and 0.15, and needs wetness above 0. Its
            // level, noise plus cavity * 2.5 minus (1 - flatness) * 0.4, must pass a threshold
            // that drops from 0.86 when dry to 0.65 at wetness 1. Example: wetness 0.5 gives a
            // threshold of 0.755; at 20 units the soft edge is 0.03 + 20 * 0.0012 = 0.054 wide,
            // and the halo starts at 0.635.
            SkloGraphics.addShaderEdit(
                    "shader.dirlight.fragment",
                    "diffuseOut = vec4(finalColor.xyz * ambientocclusion, caveOcc);",
                    Puddles.dirlightShade(SkloGraphics.useMetalReflections, useRainFlow));

            // 5) Pointlight shader: the same helpers plus the per-pixel puddle state
            final String pointlightHeader =
                    "uniform mat4 invProjView;\nuniform vec2 rainAmount;\n"
                    + "uniform vec2 rainTime;\nuniform vec2 wetPuddleIntensity;\nuniform vec2 wetPuddleScale;\n"
                    + "uniform vec2 wetRippleSpeed;\n"
                    + "uniform vec2 rainIntensity;\nuniform vec2 wetGroundDarkness;\n"
                    + "uniform vec2 wetSunDisc = vec2(1.0, 0.0);\n"
                    + "float _gpPuddle = 0.0;\n"
                    + "float _gpPuddleDamp = 0.0;\n"
                    + "float _gpPuddleF = 0.0;\n"
                    + "float _gpPuddleA = 0.03;\n"
                    + "vec3 _gpPuddleN = vec3(0.0, 1.0, 0.0);\n"
                    + "vec3 _gpPuddleTint = vec3(0.58, 0.61, 0.66);\n"
                    + "float _gpFlowSheet = 0.0;\n"
                    + wetGroundHelpers.toString();
            // The pointlight shader gets the same uniforms and helpers, plus shader-global puddle
            // values with neutral defaults for the setup and return edits below. _gpPuddleA starts
            // at 0.03, the same floor _gpPuddleRoughness uses. That roughness adds rain, rings and
            // distant drops to 0.03, caps the sum at 0.5, then widens it with distance in
            // quadrature, capped at 0.6. Example: full rain with no ring and no far drops gives
            // 0.13; at 100 units aa is 0.15 and the result is sqrt(0.0169 + 0.0225) = 0.198.
            SkloGraphics.addShaderEdit("shader.pointlight.fragment", "uniform mat4 invProjView;",
                    pointlightHeader);
            // Anchored on the worldpos line, so the setup text runs after worldpos is assigned.
            // useRainFlow decides whether that text also brings in flowing water.
            SkloGraphics.addShaderEdit("shader.pointlight.fragment",
                    "vec3 worldpos = getWorldPos(depth, texcoord);",
                    Puddles.pointlightSetup(useRainFlow));
            // The anchor must match the stock return line character for character, spaces
            // included, because it is found by its text.
            SkloGraphics.addShaderEdit("shader.pointlight.fragment",
                    "return diffuse * lightColor.xyz * tex.xyz * attenuation + lightColor.xyz * max(specular, 0.0) * attenuation;",
                    Puddles.pointlightReturn());

            // 6) Bind the wet-ground uniforms before every point light queue and the dirlight queue
            for (String methodName : new String[] {
                    "finalizePointLightInstancing",
                    "finalizePointLightBatch",
                    "renderPointLight",
                    "renderPointLightFullscreen" }) {
                // Every call named queue in these four point light methods, whatever its class,
                // first binds the wet-ground uniforms onto the queued primitive's program and
                // bindings, then makes the original call with all its arguments.
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", methodName)
                        .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall c) throws CannotCompileException {
                                if (c.getMethodName().equals("queue")) {
                                    // $1 is queue's first argument, so that argument must expose
                                    // program and bindings fields; $proceed($$) keeps the
                                    // arguments unchanged.
                                    c.replace("{ com.torlenor.mod.client.graphics.weather.WetGround.getInstance()"
                                            + ".bindUniformsOnly($1.program, $1.bindings); $proceed($$); }");
                                }
                            }
                        });
            }
            // In the lighting pass, the binding reads a local named p at each queue call, so p
            // must be in scope there and carry program and bindings fields. Any later instrument
            // of this method wraps the queue call inside this replacement, so the binding
            // installed first runs first.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(MethodCall c) throws CannotCompileException {
                            // Every queue call in the lighting pass is matched, so the uniforms
                            // are bound before each draw the pass queues, not only the directional
                            // light's.
                            if (c.getMethodName().equals("queue")) {
                                c.replace(" { com.torlenor.mod.client.graphics.weather.WetGround.getInstance()"
                                        + ".bindUniforms(p.program, p.bindings); $proceed($$); }");
                            }
                        }
                    });
        }
    }

    /**
     * Hooks RainFlow into each frame and into every light draw, only when both wet ground and rain
     * flow are on, the only case in which the shaders get the RainFlow uniforms.
     */
    public static void rainFlow() throws NotFoundException, CannotCompileException {
        // prepareFrame is appended to WorldRender.prepareRender with the renderer's world.
        // insertAfter without the finally flag runs it only when prepareRender returns normally.
        if (SkloGraphics.useWetGround && SkloGraphics.useRainFlow) {
            // Prepare the rain flow state after the world render is prepared each frame
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "prepareRender")
                    .insertAfter("com.torlenor.mod.client.graphics.weather.RainFlow.getInstance().prepareFrame(this.world);");
            // Bind the rain flow data before the dirlight draw and every point light draw
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .instrument(new ExprEditor() {
                        // Binds the RainFlow data from local p before each queue call of the
                        // lighting pass. Whichever editor runs later wraps the queue call inside
                        // the earlier replacement, so its binding runs second.
                        @Override
                        public void edit(MethodCall c) throws CannotCompileException {
                            if (c.getMethodName().equals("queue")) {
                                c.replace(" { com.torlenor.mod.client.graphics.weather.RainFlow"
                                        + ".getInstance().bind(p); $proceed($$); }");
                            }
                        }
                    });
            // These are the same four point light methods as the wet-ground binding; here the
            // queued primitive itself ($1) goes to RainFlow.bind.
            for (String methodName : new String[] {
                    "finalizePointLightInstancing",
                    "finalizePointLightBatch",
                    "renderPointLight",
                    "renderPointLightFullscreen" }) {
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", methodName)
                        .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall c) throws CannotCompileException {
                                if (c.getMethodName().equals("queue")) {
                                    c.replace("{ com.torlenor.mod.client.graphics.weather"
                                            + ".RainFlow.getInstance().bind($1); $proceed($$); }");
                                }
                            }
                        });
            }
        }
    }

    /** Raindrop and shelter helpers for the ocean and rain splash shaders, and the shelter
     *  refresh right before the deferred lighting pass. */
    public static void rainShelter()
            throws NotFoundException, CannotCompileException {
        // Installed regardless of any feature flag. The ocean fragment shader and the rain splash
        // vertex shader get the same drop-ring and shelter functions as the wet-ground helpers, so
        // for equal uniform values they compute the same rings and the same shelter bits. Both
        // anchors are existing uniform declarations, kept at the start of the inserted text.
        SkloGraphics.addShaderEdit("shader.modOcean.fragment",
                "uniform vec4 gpRain = vec4(0.0);",
                "uniform vec4 gpRain = vec4(0.0);\n"
                        + "uniform vec4 gpRainDrops = vec4(0.0);\n"
                        + "uniform vec4 gpRainOrigin = vec4(0.0);\n"
                        + "uint gpRdHash(uint x) {\n"
                        + "    x ^= x >> 16u; x *= 0x7feb352du; x ^= x >> 15u;\n"
                        + "    x *= 0x846ca68bu; x ^= x >> 16u; return x;\n"
                        + "}\n"
                        + "float gpRdUnit(uint h) { return float(h >> 8u) * (1.0 / 16777216.0); }\n"
                        + "uint gpRdId(ivec2 c, int k) {\n"
                        + "    return gpRdHash(uint(c.x + 65536) * 0x8da6b343u ^ uint(c.y + 65536) * 0xd8163841u ^ uint(k) * 0xcb1ab31fu) >> 8u;\n"
                        + "}\n"
                        + "float gpRdRnd(uint id, uint n) { return gpRdUnit(gpRdHash(id ^ (n * 0x9e3779b9u))); }\n"
                        + "bool gpRdState(uint id, out float age, out vec2 jitter) {\n"
                        + "    float ph = gpRainDrops.x / 0.85 + gpRdRnd(id, 1u);\n"
                        + "    float cyc = floor(ph); age = (ph - cyc) * 0.85;\n"
                        + "    uint b = gpRdHash(id ^ 0x632be5abu) ^ uint(cyc);\n"
                        + "    jitter = (vec2(gpRdUnit(gpRdHash(b ^ 0x85ebca6bu)), gpRdUnit(gpRdHash(b ^ 0xc2b2ae35u))) - 0.5) * 0.45;\n"
                        + "    return gpRdUnit(gpRdHash(b)) < gpRainDrops.y;\n"
                        + "}\n"
                        + "vec2 gpRdRings(vec2 p, out float ring) {\n"
                        + "    ring = 0.0; vec2 slope = vec2(0.0);\n"
                        + "    if (gpRainDrops.y <= 0.0) return slope;\n"
                        + "    int per = int(gpRainDrops.z + 0.5);\n"
                        + "    ivec2 base = ivec2(floor(p / 2.0));\n"
                        + "    for (int cy = -1; cy <= 1; ++cy)\n"
                        + "    for (int cx = -1; cx <= 1; ++cx) {\n"
                        + "        ivec2 c = base + ivec2(cx, cy); vec2 lo = vec2(c) * 2.0;\n"
                        + "        if (distance(p, clamp(p, lo, lo + 2.0)) > 1.05) continue;\n"
                        + "        for (int k = 0; k < 12; ++k) {\n"
                        + "            if (k >= per) break;\n"
                        + "            uint id = gpRdId(c, k); float age; vec2 jitter;\n"
                        + "            if (!gpRdState(id, age, jitter)) continue;\n"
                        + "            vec2 center = (vec2(c) + vec2(gpRdRnd(id, 2u), gpRdRnd(id, 3u))) * 2.0 + jitter;\n"
                        + "            vec2 dv = p - center; float d = length(dv);\n"
                        + "            float r = 0.02 + age * 0.62;\n"
                        + "            float w = 0.045 + age * 0.05;\n"
                        + "            float x0 = d - r;\n"
                        + "            if (abs(x0) > 3.0 * w) continue;\n"
                        + "            float life = 1.0 - age / 0.85; float amp = life * life;\n"
                        + "            float env = exp(-x0 * x0 / (w * w));\n"
                        + "            float kw = 6.2831853 / (0.07 + age * 0.05);\n"
                        + "            float dh = amp * env * (kw * cos(kw * x0) - 2.0 * x0 / (w * w) * sin(kw * x0)) * 0.004;\n"
                        + "            slope += (d > 1e-4 ? dv / d : vec2(0.0)) * dh;\n"
                        + "            ring = max(ring, amp * env);\n"
                        + "        }\n"
                        + "    }\n"
                        + "    return slope;\n"
                        + "}\n"
                        + "uniform vec4 gpShelter[24];\n"
                        + "uniform vec4 gpShelterOrigin = vec4(0.0);\n"
                        + "float gpSheltered(vec3 wp) {\n"
                        + "    if (gpShelterOrigin.z < 0.5) return 0.0;\n"
                        + "    vec2 t = floor((wp.xz + gpRainOrigin.xy) * 0.25) - gpShelterOrigin.xy;\n"
                        + "    if (t.x < 0.0 || t.y < 0.0 || t.x >= 48.0 || t.y >= 48.0) return 0.0;\n"
                        + "    int c = int(t.x); int w = int(t.y) * 2 + c / 24;\n"
                        + "    int bits = int(gpShelter[w >> 2][w & 3]);\n"
                        + "    return float((bits >> (c % 24)) & 1);\n"
                        + "}\n");

        // Rain splash vertex shader gets the same drop and shelter helpers
        SkloGraphics.addShaderEdit("shader.modRainSplash.vertex",
                "uniform vec4 splashParams = vec4(1.0, 1.0, 1.0, 0.0);",
                "uniform vec4 splashParams = vec4(1.0, 1.0, 1.0, 0.0);\n"
                        + "uniform vec4 gpRainDrops = vec4(0.0);\n"
                        + "uniform vec4 gpRainOrigin = vec4(0.0);\n"
                        + "uint gpRdHash(uint x) {\n"
                        + "    x ^= x >> 16u; x *= 0x7feb352du; x ^= x >> 15u;\n"
                        + "    x *= 0x846ca68bu; x ^= x >> 16u; return x;\n"
                        + "}\n"
                        + "float gpRdUnit(uint h) { return float(h >> 8u) * (1.0 / 16777216.0); }\n"
                        + "uint gpRdId(ivec2 c, int k) {\n"
                        + "    return gpRdHash(uint(c.x + 65536) * 0x8da6b343u ^ uint(c.y + 65536) * 0xd8163841u ^ uint(k) * 0xcb1ab31fu) >> 8u;\n"
                        + "}\n"
                        + "float gpRdRnd(uint id, uint n) { return gpRdUnit(gpRdHash(id ^ (n * 0x9e3779b9u))); }\n"
                        + "bool gpRdState(uint id, out float age, out vec2 jitter) {\n"
                        + "    float ph = gpRainDrops.x / 0.85 + gpRdRnd(id, 1u);\n"
                        + "    float cyc = floor(ph); age = (ph - cyc) * 0.85;\n"
                        + "    uint b = gpRdHash(id ^ 0x632be5abu) ^ uint(cyc);\n"
                        + "    jitter = (vec2(gpRdUnit(gpRdHash(b ^ 0x85ebca6bu)), gpRdUnit(gpRdHash(b ^ 0xc2b2ae35u))) - 0.5) * 0.45;\n"
                        + "    return gpRdUnit(gpRdHash(b)) < gpRainDrops.y;\n"
                        + "}\n"
                        + "vec2 gpRdRings(vec2 p, out float ring) {\n"
                        + "    ring = 0.0; vec2 slope = vec2(0.0);\n"
                        + "    if (gpRainDrops.y <= 0.0) return slope;\n"
                        + "    int per = int(gpRainDrops.z + 0.5);\n"
                        + "    ivec2 base = ivec2(floor(p / 2.0));\n"
                        + "    for (int cy = -1; cy <= 1; ++cy)\n"
                        + "    for (int cx = -1; cx <= 1; ++cx) {\n"
                        + "        ivec2 c = base + ivec2(cx, cy); vec2 lo = vec2(c) * 2.0;\n"
                        + "        if (distance(p, clamp(p, lo, lo + 2.0)) > 1.05) continue;\n"
                        + "        for (int k = 0; k < 12; ++k) {\n"
                        + "            if (k >= per) break;\n"
                        + "            uint id = gpRdId(c, k); float age; vec2 jitter;\n"
                        + "            if (!gpRdState(id, age, jitter)) continue;\n"
                        + "            vec2 center = (vec2(c) + vec2(gpRdRnd(id, 2u), gpRdRnd(id, 3u))) * 2.0 + jitter;\n"
                        + "            vec2 dv = p - center; float d = length(dv);\n"
                        + "            float r = 0.02 + age * 0.62;\n"
                        + "            float w = 0.045 + age * 0.05;\n"
                        + "            float x0 = d - r;\n"
                        + "            if (abs(x0) > 3.0 * w) continue;\n"
                        + "            float life = 1.0 - age / 0.85; float amp = life * life;\n"
                        + "            float env = exp(-x0 * x0 / (w * w));\n"
                        + "            float kw = 6.2831853 / (0.07 + age * 0.05);\n"
                        + "            float dh = amp * env * (kw * cos(kw * x0) - 2.0 * x0 / (w * w) * sin(kw * x0)) * 0.004;\n"
                        + "            slope += (d > 1e-4 ? dv / d : vec2(0.0)) * dh;\n"
                        + "            ring = max(ring, amp * env);\n"
                        + "        }\n"
                        + "    }\n"
                        + "    return slope;\n"
                        + "}\n"
                        + "uniform vec4 gpShelter[24];\n"
                        + "uniform vec4 gpShelterOrigin = vec4(0.0);\n"
                        + "float gpSheltered(vec3 wp) {\n"
                        + "    if (gpShelterOrigin.z < 0.5) return 0.0;\n"
                        + "    vec2 t = floor((wp.xz + gpRainOrigin.xy) * 0.25) - gpShelterOrigin.xy;\n"
                        + "    if (t.x < 0.0 || t.y < 0.0 || t.x >= 48.0 || t.y >= 48.0) return 0.0;\n"
                        + "    int c = int(t.x); int w = int(t.y) * 2 + c / 24;\n"
                        + "    int bits = int(gpShelter[w >> 2][w & 3]);\n"
                        + "    return float((bits >> (c % 24)) & 1);\n"
                        + "}\n");

        // The refresh is prepended to performLightingPass, so the shelter data is updated at the
        // start of each lighting pass. It runs ahead of entry hooks inserted earlier during setup
        // and after those inserted later.
        SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                .insertBefore(
                        "com.torlenor.mod.client.graphics.weather.RainShelter.refresh();");
    }

    /**
     * Installs three winter layers, each behind its own switch: ground snow in the terrain gbuffer
     * (deep or plain), snow cover and colour grading for objects and lighting, and a winter
     * weather mode that is only logged here.
     */
    public static void winter() throws NotFoundException, CannotCompileException {
        // winterGroundEnabled gates all the terrain snow edits and the DeepSnow hooks;
        // deepSnowEnabled then chooses between the relief version and the plain tint.
        if (DeepSnowShader.winterGroundEnabled()) {
            boolean deepSnow = DeepSnowShader.deepSnowEnabled();
            // The log reports the chosen mode and the reflection and brightness multipliers as
            // read at install time.
            SkloGraphics.logger.info("Winter ground: deep snow " + (deepSnow ? "on" : "off")
                    + ", terrain reflection x" + SkloGraphics.winterTerrainReflection
                    + ", snow brightness x" + SkloGraphics.winterSnowBrightness);
            // Deep snow was requested but deepSnowEnabled refused it. The log names the settings
            // it needs, and the plain version is installed instead.
            if (SkloGraphics.useDeepSnow && !deepSnow) {
                SkloGraphics.logger.info("Deep snow needs useTerrainPOM in pit mode "
                        + "(useTerrainPOMBumpMode=false) and snowDepth > 0");
            }

            // Both sseOut blocks below use gpSnowD and _gpSnowWhite, so without deep snow they are
            // declared here.
            if (!deepSnow) {
                // Without deep snow, declare the snow uniform and the snow-white detection helper here
                SkloGraphics.addShaderEdit(
                        "shader.terrain_gbuffer.fragment",
                        "uniform vec4 sse;",
                        "uniform vec4 sse;\nuniform vec4 gpSnowD = vec4(0.0);\n");
                // _gpSnowWhite is placed in front of the perturb_normal signature, which stays as
                // the end of the text. It scores bright, nearly grey colours: (0.7, 0.72, 0.75)
                // has luminance 0.717 and saturation 0.067, so it scores 1, while (0.3, 0.5, 0.2)
                // has luminance 0.406 and scores 0.
                SkloGraphics.addShaderEdit(
                        "shader.terrain_gbuffer.fragment",
                        "vec3 perturb_normal( vec3 N, vec3 V, vec2 texcoord, vec3 nmap )",
                        "float _gpSnowWhite(vec3 c) {\n"
                                + "    float mx = max(c.r, max(c.g, c.b));\n"
                                + "    float mn = min(c.r, min(c.g, c.b));\n"
                                + "    float lum = dot(c, vec3(0.299, 0.587, 0.114));\n"
                                + "    return smoothstep(0.42, 0.6, lum)\n"
                                + "            * (1.0 - smoothstep(0.08, 0.18, (mx - mn) / max(mx, 1e-3)));\n"
                                + "}\n\n"
                                + "vec3 perturb_normal( vec3 N, vec3 V, vec2 texcoord, vec3 nmap )");
            }
            // Deep snow adds footprint relief, drift ripples and sparkles on top of the tint. It
            // expects _worldpos, _normal, _snW, _snAmp, _snHitW, _pomWx, _pomWy, gpEye, gpSnowA,
            // gpSnowB, gpSnowE and the _gpSnowPrintS, _gpSnowNoise and _gpSnowHash functions to be
            // in scope at the anchor. The print gradient uses central differences with a step of
            // max(0.012, 1.5 * footprint) and is clamped to length 2.5, which limits how far
            // prints bend the normal. Sparkles sit on a grid of 64 cells per unit, in about 300 of
            // every 1024 cells, and fade out between 12 and 24 units.
            if (deepSnow) {
                // Deep snow: footprint relief, drift normals and sparkles on top of the POM values
                SkloGraphics.addShaderEdit(
                        "shader.terrain_gbuffer.fragment",
                        "sseOut = sse;",
                        "    if (gpSnowD.x > 0.5) {\n"
                                + "        vec3 _snEye = gpEye.w > 0.5 ? gpEye.xyz : playerpos.xyz;\n"
                                + "        float _snDist = length(_worldpos.xz - _snEye.xz);\n"
                                + "        float _snWhite = _gpSnowWhite(DiffuseOut.rgb);\n"
                                + "        float _snMat = _snWhite * _snW;\n"
                                + "        vec3 _snN0 = normalize(_normal);\n"
                                + "        vec3 _snB = normalize(cross(vec3(1.0, 0.0, 0.0), _snN0));\n"
                                + "        vec3 _snT = normalize(cross(_snN0, _snB));\n"
                                + "        vec2 _snQ = _worldpos.xz + gpSnowB.xy;\n"
                                + "        float _snFp = max(length(_pomWx), length(_pomWy));\n"
                                + "        float _snSpec = 0.0;\n"
                                + "        if (_snAmp > 0.0) {\n"
                                + "            float _snC = max(_gpSnowPrintS(_snHitW), 0.0);\n"
                                + "            float _snE = max(0.012, _snFp * 1.5);\n"
                                + "            float _snGx = (_gpSnowPrintS(_snHitW + vec2(_snE, 0.0))\n"
                                + "                    - _gpSnowPrintS(_snHitW - vec2(_snE, 0.0))) * _snAmp / (2.0 * _snE);\n"
                                + "            float _snGz = (_gpSnowPrintS(_snHitW + vec2(0.0, _snE))\n"
                                + "                    - _gpSnowPrintS(_snHitW - vec2(0.0, _snE))) * _snAmp / (2.0 * _snE);\n"
                                + "            float _snGm = length(vec2(_snGx, _snGz));\n"
                                + "            if (_snGm > 2.5) { _snGx *= 2.5 / _snGm; _snGz *= 2.5 / _snGm; }\n"
                                + "            NormalOut.xyz = normalize(NormalOut.xyz\n"
                                + "                    + normalize(_snT * _snGx + _snB * _snGz + _snN0) - _snN0);\n"
                                + "            vec3 _snTint = mix(vec3(0.84), vec3(0.78, 0.84, 0.95), _snWhite);\n"
                                + "            DiffuseOut.rgb *= mix(vec3(1.0), _snTint,\n"
                                + "                    smoothstep(0.05, 0.9, _snC) * clamp(_snAmp / 0.04, 0.4, 1.0));\n"
                                + "        }\n"
                                + "        float _snDrift = gpSnowA.z * _snMat * (1.0 - smoothstep(45.0, 90.0, _snDist));\n"
                                + "        if (_snDrift > 0.0) {\n"
                                + "            vec3 _snN1 = _gpSnowNoise(_snQ * vec2(0.25, 0.5), ivec2(16, 32));\n"
                                + "            vec3 _snN2 = _gpSnowNoise(_snQ + vec2(17.0, 5.0), ivec2(64, 64));\n"
                                + "            vec2 _snG = _snN1.yz * vec2(0.25, 0.5) * 0.08\n"
                                + "                    + _snN2.yz * 0.02 * (1.0 - smoothstep(0.08, 0.25, _snFp));\n"
                                + "            NormalOut.xyz = normalize(NormalOut.xyz - (_snT * _snG.x + _snB * _snG.y) * _snDrift);\n"
                                + "        }\n"
                                + "        float _snSp = gpSnowA.w * gpSnowE.w * _snWhite * min(_snW * 2.0, 1.0)\n"
                                + "                * (1.0 - smoothstep(12.0, 24.0, _snDist))\n"
                                + "                * (1.0 - smoothstep(0.5, 0.9, _snFp * 64.0));\n"
                                + "        if (_snSp > 0.0) {\n"
                                + "            vec2 _snSc = _snQ * 64.0;\n"
                                + "            ivec2 _snCell = ivec2(floor(_snSc)) & ivec2(4095);\n"
                                + "            uint _snH = _gpSnowHash(_snCell + ivec2(911, 377));\n"
                                + "            if ((_snH & 1023u) < 300u) {\n"
                                + "                vec2 _snCtr = vec2(0.25) + 0.5\n"
                                + "                        * vec2(float((_snH >> 10) & 255u), float((_snH >> 18) & 255u)) / 255.0;\n"
                                + "                float _snDot = 1.0 - smoothstep(0.14, 0.32, length(fract(_snSc) - _snCtr));\n"
                                + "                vec3 _snL = normalize(gpSnowE.xyz);\n"
                                + "                if (_snDot > 0.0 && dot(_snN0, _snL) > 0.02) {\n"
                                + "                    uint _snH2 = _gpSnowHash(_snCell + ivec2(4099, 7919));\n"
                                + "                    float _snA = float(_snH2 & 1023u) / 1023.0 * 6.2831853;\n"
                                + "                    float _snTl = 0.6 * sqrt(float((_snH2 >> 10) & 1023u) / 1023.0);\n"
                                + "                    vec3 _snF = normalize(_snN0 + (_snT * cos(_snA) + _snB * sin(_snA)) * _snTl);\n"
                                + "                    vec3 _snHv = normalize(_snL + normalize(_snEye - _worldpos));\n"
                                + "                    float _snG = smoothstep(0.9945, 0.999, dot(_snF, _snHv)) * _snDot;\n"
                                + "                    if (_snG > 0.0) {\n"
                                + "                        NormalOut.xyz = normalize(mix(normalize(NormalOut.xyz), _snHv,\n"
                                + "                                _snG * min(_snSp, 1.0)));\n"
                                + "                        _snSpec = _snSp * _snG;\n"
                                + "                    }\n"
                                + "                }\n"
                                + "            }\n"
                                + "        }\n"
                                + "        sse.r = max(sse.r * gpSnowD.y, min(_snSpec * 1.1, 1.35));\n"
                                + "        DiffuseOut.rgb *= mix(1.0, gpSnowD.z, _snWhite);\n"
                                + "        if (_snWhite > 0.5 && sse.b > -0.4 && sse.b < -0.1) sse.b = -1.0;\n"
                                + "    }\n"
                                + "    sseOut = sse;");
            } else {
                // Plain winter ground only scales reflection by gpSnowD.y and tints snow-white
                // pixels by gpSnowD.z: with gpSnowD.z at 1.2, a pixel at whiteness 0.5 is
                // multiplied by 1.1. In both branches, a clearly white pixel whose sse.b lies
                // between -0.4 and -0.1 is rewritten to -1.0, inside the -1.5 to -0.5 window the
                // wet-ground dirlight edit treats as terrain.
                SkloGraphics.addShaderEdit(
                        "shader.terrain_gbuffer.fragment",
                        "sseOut = sse;",
                        "    if (gpSnowD.x > 0.5) {\n"
                                + "        float _snWhite = _gpSnowWhite(DiffuseOut.rgb);\n"
                                + "        sse.r *= gpSnowD.y;\n"
                                + "        DiffuseOut.rgb *= mix(1.0, gpSnowD.z, _snWhite);\n"
                                + "        if (_snWhite > 0.5 && sse.b > -0.4 && sse.b < -0.1) sse.b = -1.0;\n"
                                + "    }\n"
                                + "    sseOut = sse;");
            }

            // Attach the snow data to deferred terrain draws and update it before the terrain textures are patched
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.TerrainLod", "renderBlock")
                    .instrument(new ExprEditor() {
                        // Wraps every call named queue in TerrainLod.renderBlock. DeepSnow.attach
                        // receives the primitive only when the queue target's isDeferred() is
                        // true, and the original queue call always follows.
                        @Override
                        public void edit(MethodCall c) throws CannotCompileException {
                            if (c.getMethodName().equals("queue")) {
                                c.replace(" { if ($0.isDeferred())"
                                        + " com.torlenor.mod.client.graphics.weather.DeepSnow"
                                        + ".attach($1);$proceed($$); }");
                            }
                        }
                    });
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderWorld")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(MethodCall c) throws CannotCompileException {
                            // DeepSnow.updateGL runs right before each
                            // patchTerrainPrimitiveTextures call, with the camera position and
                            // render origin, and then the original call proceeds. When the winter
                            // cover editor later wraps the inner call, DeepSnow updates first and
                            // WinterCover second.
                            if (c.getMethodName().equals("patchTerrainPrimitiveTextures")) {
                                c.replace(
                                        "{ com.torlenor.mod.client.graphics.weather.DeepSnow"
                                                + ".updateGL(this.world, this.getCameraX(), this.getCameraY(),"
                                                + " this.getCameraZ(), this.getRenderOriginX(),"
                                                + " this.getRenderOriginY());$proceed($$); }");
                            }
                        }
                    });

            // Terrain changes mark the snow data dirty
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.TerrainLod", "terrainUpdated")
                    .insertBefore("com.torlenor.mod.client.graphics.weather.DeepSnow.markDirty();");

            // Creatures and players sink into the deep snow
            if (deepSnow && SkloGraphics.snowSinkCreatures) {
                // Count the hooked position calls to warn if prepareRender does not match
                final int[] sinkHooks = {0};
                // Each Vector3f.set(float, float, float) call in
                // MobileModelRenderable.prepareRender has its second argument lowered by
                // DeepSnow.renderSink, given this renderable, carrierCreature, hitched and x, y,
                // h. Example: set(x, 12.0, z) with a sink of 0.3 becomes set(x, 11.7, z).
                // sinkHooks is a one-element array because the anonymous editor cannot assign to a
                // captured local.
                SkloGraphics.resolveMethod(
                        "com.torrodex.client.renderer.cell.MobileModelRenderable", "prepareRender")
                        .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall c) throws CannotCompileException {
                                // The match looks at the name, a class name ending in Vector3f and
                                // a descriptor starting with three floats, so other set overloads
                                // are skipped.
                                if (c.getMethodName().equals("set")
                                        && c.getClassName().endsWith("Vector3f")
                                        && c.getSignature().startsWith("(FFF)")) {
                                    sinkHooks[0]++;
                                    c.replace("$_ = $proceed($1, $2"
                                            + " - com.torlenor.mod.client.graphics.weather.DeepSnow"
                                            + ".renderSink(this, this.carrierCreature,"
                                            + " this.hitched, this.x, this.y, this.h), $3);");
                                }
                            }
                        });
                // Exactly one matching call is expected. Any other count only logs a warning, and
                // the edits already made stay in place.
                if (sinkHooks[0] != 1) {
                    SkloGraphics.logger.warning("Deep snow: expected 1 creature position call in "
                            + "MobileModelRenderable.prepareRender, found " + sinkHooks[0]);
                }
                // renderPlayerModel's second parameter is lowered at entry by DeepSnow.playerSink
                // for the player position, before any statement of the body reads it.
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderPlayerModel")
                        .insertBefore("$2 = $2 - com.torlenor.mod.client.graphics.weather.DeepSnow"
                                + ".playerSink(this.world, this.xPlayer, this.yPlayer, $2);");
                SkloGraphics.logger.info("Deep snow: players and creatures stand in the snow, "
                        + SkloGraphics.snowDepth + " m deep");
            }
        }

        // Object snow cover and colour grading have separate switches; the renderWorld hook at the
        // end of this block is installed when either one is on.
        if (WinterShader.coverEnabled() || WinterShader.gradeEnabled()) {
            boolean cover = WinterShader.coverEnabled();
            boolean grade = WinterShader.gradeEnabled();
            if (cover) {
                // The cover edits go into the static and masked gbuffer shaders. Creatures and
                // players are excluded through the draw brackets set up at the end of this branch.
                SkloGraphics.logger.info(
                        "Winter: snow on roofs, walls, fences and objects (never on creatures or players)");
                // Snow cover on static and masked object gbuffer shaders
                for (String gbufFragment : new String[] {
                        "shader.static_gbuffer.fragment",
                        "shader.mask_gbuffer.fragment" }) {
                    // The static and masked gbuffer shaders get the cover uniforms and helpers
                    // after their sse declaration. _gpWcNoise wraps its lattice with a mask of
                    // period - 1, so the period must be a power of two (128, 32 and 512 here) for
                    // it to tile. gpWinterOpen returns 1 with no grid or outside it, returns 0
                    // when gpWinterB.w is below 0.5, and otherwise fades in as the surface rises
                    // above the two heights stored for its 4-unit tile. gpWinterCover lets snow
                    // settle only where the geometric normal is within 45 degrees of up and the
                    // detail normal also faces up.
                    SkloGraphics.addShaderEdit(
                            gbufFragment,
                            "uniform vec4 sse;",
                            "uniform vec4 sse;\n"
                                    + "uniform vec4 gpWinterA = vec4(0.0);\n"
                                    + "uniform vec4 gpWinterB = vec4(0.0);\n"
                                    + "uniform vec4 gpWinterC = vec4(0.0);\n"
                                    + "uniform vec4 gpNoSnow = vec4(0.0);\n"
                                    + "uniform sampler2D gpWinterTex;\n"
                                    + "uint _gpWcHash(ivec2 p) {\n"
                                    + "    uint h = uint(p.x) * 1597334677u ^ uint(p.y) * 3812015801u;\n"
                                    + "    h ^= h >> 16; h *= 2246822519u; h ^= h >> 13;\n"
                                    + "    h *= 3266489917u; h ^= h >> 16; return h;\n"
                                    + "}\n"
                                    + "float _gpWcNoise(vec2 p, int period) {\n"
                                    + "    vec2 i = floor(p); vec2 f = p - i; f = f * f * (3.0 - 2.0 * f);\n"
                                    + "    ivec2 m = ivec2(period - 1);\n"
                                    + "    ivec2 c0 = ivec2(i) & m, c1 = (ivec2(i) + 1) & m;\n"
                                    + "    float a = float(_gpWcHash(c0) & 65535u) / 65535.0;\n"
                                    + "    float b = float(_gpWcHash(ivec2(c1.x, c0.y)) & 65535u) / 65535.0;\n"
                                    + "    float c = float(_gpWcHash(ivec2(c0.x, c1.y)) & 65535u) / 65535.0;\n"
                                    + "    float d = float(_gpWcHash(c1) & 65535u) / 65535.0;\n"
                                    + "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
                                    + "}\n"
                                    + "float gpWinterOpen(vec3 wp) {\n"
                                    + "    if (gpWinterB.z < 1.0) return 1.0;\n"
                                    + "    vec2 t = floor(wp.xz * 0.25 + gpWinterB.xy);\n"
                                    + "    if (t.x < 0.0 || t.y < 0.0 || t.x >= gpWinterB.z || t.y >= gpWinterB.z) return 1.0;\n"
                                    + "    if (gpWinterB.w < 0.5) return 0.0;\n"
                                    + "    vec2 h = texelFetch(gpWinterTex, ivec2(t), 0).rg;\n"
                                    + "    return smoothstep(h.x - 0.45, h.x - 0.15, wp.y)\n"
                                    + "         * smoothstep(h.y - 1.2, h.y - 0.6, wp.y);\n"
                                    + "}\n"
                                    + "float gpWinterCover(vec3 wp, vec3 ng, vec3 nd, float groove, out float grain) {\n"
                                    + "    vec2 q = wp.xz + gpWinterC.xy;\n"
                                    + "    float n1 = _gpWcNoise(q * 2.0 + vec2(wp.y * 1.7, wp.y * 0.9), 128);\n"
                                    + "    float n2 = _gpWcNoise(q * 0.5 + vec2(wp.y * 0.6, 3.0), 32);\n"
                                    + "    float n3 = _gpWcNoise(q * 8.0 + vec2(wp.y * 5.3, 11.0), 512);\n"
                                    + "    grain = n3;\n"
                                    + "    float up = min(ng.y, mix(ng.y, nd.y, 0.25)) + (n1 - 0.5) * 0.06 + (n2 - 0.5) * 0.08;\n"
                                    + "    float c = smoothstep(0.72, 0.86, up) * step(0.7071, ng.y) * smoothstep(0.68, 0.74, nd.y);\n"
                                    + "    float pitched = 1.0 - smoothstep(0.93, 0.99, ng.y);\n"
                                    + "    c *= 1.0 - groove * 0.8 * pitched * smoothstep(0.5, 0.75, ng.y);\n"
                                    + "    c = smoothstep(0.15, 0.85, c);\n"
                                    + "    float patch = 0.06 + 0.88 * clamp((n1 - 0.5) * 1.6 + (n3 - 0.5) * 0.5 + 0.5, 0.0, 1.0);\n"
                                    + "    float edge = c - patch + (n3 - 0.5) * 0.12;\n"
                                    + "    float aa = fwidth(edge) * 1.5 + 0.07;\n"
                                    + "    return smoothstep(-aa, aa, edge);\n"
                                    + "}\n");
                    // The cover block, chosen by use3DCanopyLighting, replaces the sseResult
                    // write, so it runs once the gbuffer values for the pixel are final.
                    SkloGraphics.addShaderEdit(
                            gbufFragment,
                            "sseOut = sseResult;",
                            WinterShader.coverBlock(SkloGraphics.use3DCanopyLighting));
                    // Both anchors are metal-reflection lines that must already be present in
                    // these shaders. Each strength is scaled by the share left uncovered: a
                    // _wcCover of 0.75 leaves a quarter.
                    if (SkloGraphics.useMetalReflections) {
                        // Metal reflections are reduced where snow covers the surface
                        SkloGraphics.addShaderEdit(gbufFragment,
                                "if (_gm > 0.02) {",
                                "_gm *= 1.0 - _wcCover;\n        if (_gm > 0.02) {");
                        SkloGraphics.addShaderEdit(gbufFragment,
                                "if (_gbc > 0.02) {",
                                "_gbc *= 1.0 - _wcCover;\n        if (_gbc > 0.02) {");
                    }
                }
                // Per-primitive no-snow flag, set when queued and uploaded when the program is bound
                CtClass winterPrimitive = SkloGraphics.classPool.get(
                        "com.torrodex.client.renderer.backend.Primitive");
                // The field must exist before the Queue and ProgramBindings patches below compile,
                // since both name gpNoSnow. Every new primitive starts at 0.
                winterPrimitive.addField(CtField.make("public int gpNoSnow = 0;", winterPrimitive));
                // Every primitive passed to Queue.queue is stamped on entry with
                // WinterCover.flag(), the state current at the moment it is queued.
                SkloGraphics.classPool.getMethod(
                        "com.torrodex.client.renderer.backend.Queue", "queue")
                        .insertBefore("$1.gpNoSnow = com.torlenor.mod.client.graphics.weather"
                                + ".WinterCover.flag();");
                // When ProgramBindings.bind runs, the stamped flag of its first argument is
                // uploaded. A primitive drawn after others were queued therefore still uses the
                // flag it was queued with.
                SkloGraphics.classPool.getMethod(
                        "com.torrodex.client.renderer.shaders.ProgramBindings", "bind")
                        .insertBefore("com.torlenor.mod.client.graphics.weather"
                                + ".WinterCover.upload($1, $1.gpNoSnow);");
                // Render methods bracketed by WinterCover.begin/end; creatures that are not items,
                // players, caves, attached objects and equipment stay free of snow
                String[][] fences = {
                        { "com.torrodex.client.renderer.cell.MobileModelRenderable", "render",
                                "!((this instanceof com.torrodex.client.renderer.cell"
                                        + ".CreatureCellRenderable) && ((com.torrodex.client.renderer.cell"
                                        + ".CreatureCellRenderable) this).isItem())" },
                        { "com.torrodex.client.renderer.cell.PlayerCellRenderable", "render", "true" },
                        { "com.torrodex.client.renderer.cave.CaveRender", "render", "true" },
                        { "com.torrodex.client.renderer.cell.AttachedCellRenderable", "render", "true" },
                        { "com.torrodex.client.renderer.PlayerBodyRenderable", "renderEquipment", "true" } };
                // Each site is bracketed: WinterCover.begin with the site's condition at entry,
                // and end in a finally block (insertAfter with true), so an exception inside the
                // method still closes the bracket. getDeclaredMethod picks one method of that
                // name, so other overloads stay unbracketed. For MobileModelRenderable, the
                // condition is false only for CreatureCellRenderable instances whose isItem() is
                // true.
                for (String[] site : fences) {
                    CtMethod m = SkloGraphics.classPool.get(site[0]).getDeclaredMethod(site[1]);
                    m.insertBefore("com.torlenor.mod.client.graphics.weather"
                            + ".WinterCover.begin(" + site[2] + ");");
                    m.insertAfter("com.torlenor.mod.client.graphics.weather"
                            + ".WinterCover.end();", true);
                }
            }
            // Besides the ambient tint, a second edit desaturates the final colour. It moves the
            // colour toward grey, keeping gpWinterGrade.z of it, weighted by 1 - caveOcc, so
            // pixels fully inside caves are unchanged; with z at 0.8, outdoor colours keep 80
            // percent of their saturation. The edit ends with the same diffuseOut line it anchors
            // on, so it can share that anchor with the wet-ground shading.
            if (grade) {
                SkloGraphics.logger.info(
                        "Winter: cool blue shade and slightly calmer colours (lamps and fire stay warm)");
                // Cool tint on the ambient light
                SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                        "uniform mat4 skyProjView;",
                        "uniform mat4 skyProjView;\nuniform vec4 gpWinterGrade = vec4(0.0);\n");
                // The ambient is pulled toward its own luminance times a blue tint normalised to
                // luminance 1, so brightness stays the same while the hue cools. The tint (0.80,
                // 0.93, 1.25) has luminance 0.928 and becomes about (0.862, 1.003, 1.348), and
                // gpWinterGrade.y sets how far the ambient moves toward it.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                        "vec3 caveAmbient = sunLight[3].xyz * tex.xyz;",
                        "if (gpWinterGrade.x > 0.5) {\n"
                                + "        float _wgL = dot(ambient, vec3(0.299, 0.587, 0.114));\n"
                                + "        vec3 _wgT = vec3(0.80, 0.93, 1.25);\n"
                                + "        _wgT /= dot(_wgT, vec3(0.299, 0.587, 0.114));\n"
                                + "        ambient = mix(ambient, _wgL * _wgT, gpWinterGrade.y);\n"
                                + "    }\n"
                                + "    vec3 caveAmbient = sunLight[3].xyz * tex.xyz;");
                // Reduced saturation outside caves
                SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                        "diffuseOut = vec4(finalColor.xyz * ambientocclusion, caveOcc);",
                        "if (gpWinterGrade.x > 0.5) {\n"
                                + "        float _wgS = dot(finalColor.xyz, vec3(0.299, 0.587, 0.114));\n"
                                + "        finalColor.xyz = mix(finalColor.xyz, mix(vec3(_wgS), finalColor.xyz, gpWinterGrade.z), 1.0 - caveOcc);\n"
                                + "    }\n"
                                + "    diffuseOut = vec4(finalColor.xyz * ambientocclusion, caveOcc);");
                // WinterCover.bindDirlight takes program and bindings from the local p at each
                // queue call of the lighting pass, wrapping any queue replacement already
                // installed there.
                SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                        .instrument(new ExprEditor() {
                            @Override
                            public void edit(MethodCall c) throws CannotCompileException {
                                if (c.getMethodName().equals("queue")) {
                                    c.replace(" { com.torlenor.mod.client.graphics.weather.WinterCover"
                                            + ".bindDirlight(p.program, p.bindings); $proceed($$); }");
                                }
                            }
                        });
            }
            // Update the winter cover data before the terrain textures are patched
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderWorld")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(MethodCall c) throws CannotCompileException {
                            // WinterCover.updateGL runs right before each
                            // patchTerrainPrimitiveTextures call, with the render origin. When
                            // deep snow hooks are installed, this wraps the inner call of the
                            // DeepSnow edit, so DeepSnow updates first.
                            if (c.getMethodName().equals("patchTerrainPrimitiveTextures")) {
                                c.replace("{ com.torlenor.mod.client.graphics.weather"
                                        + ".WinterCover.updateGL(this.world, this.getRenderOriginX(),"
                                        + " this.getRenderOriginY());$proceed($$); }");
                            }
                        }
                    });

        }

        // useWinterWeather installs nothing in this method; the message only reports that the mode
        // is on.
        if (SkloGraphics.useWinterWeather) {
            SkloGraphics.logger.info("Winter: crisp clear days, milky overcast, snowfall haze"
                    + " and cold valley haze at dawn and dusk");
        }
    }
}

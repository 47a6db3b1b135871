/*
 * Patches the client's water rendering with Javassist, and each public static method applies one
 * feature group only when its SkloGraphics flags are on. The patches insert calls into helper
 * classes such as WaterShore, CaveReflections, WaterReflections and HullMask, so the real
 * per-frame work happens in those helpers while the game renders. The edits target
 * AdvancedWaterRenderer, WaterTexture, WorldRender, Queue, ProgramBindings, SkyRenderer and the
 * console, so every method must run before those classes are loaded. Several methods wrap the same
 * queue call inside renderWater. Each wrap encloses the call left by the edits made before it, so
 * binds added by earlier methods run first. Most structural edits count their matches and throw
 * CannotCompileException when the target code has a different shape, while the higher-precision
 * reflection target only logs a warning and is otherwise skipped.
 */
package com.torlenor.mod.client.graphics.water;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.Random;
import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;
import javassist.expr.NewExpr;

/**
 * Holds only static patch routines. Each routine reads the SkloGraphics flags at the moment it
 * runs, so the flags must be set before any of them is called.
 */
public final class WaterHooks {

    /**
     * The empty private constructor stops anyone from creating an instance of this routine holder.
     */
    private WaterHooks() {
    }

    /**
     * Applies up to three renderWater bind wraps and one terrain shader edit. Each block tests
     * useEnhancedWater together with its own flag, so when useEnhancedWater is false the method
     * changes nothing.
     */
    public static void waterDetails() throws NotFoundException, CannotCompileException {
        // ========================================================================
        // Water shoreline follows the ground's own surface relief
        // ========================================================================
        if (SkloGraphics.useEnhancedWater && SkloGraphics.useWaterShoreRelief) {
            // This log line only appears when both the enhanced-water and shore-relief flags are
            // on.
            SkloGraphics.logger.info("Enabling shoreline water that follows the ground relief");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind the shoreline
            // data before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // Javassist calls edit once for each method call it finds in the bytecode of
                // renderWater.
                public void edit(MethodCall m) throws CannotCompileException {
                    // The match is by method name only, so every call named queue in renderWater
                    // is wrapped, whatever class declares it.
                    if (m.getMethodName().equals("queue")) {
                        // $1 is the first argument of the queue call and goes to WaterShore.bind
                        // first. Then $proceed($$) makes the original queue call with all of its
                        // arguments unchanged.
                        m.replace("{ com.torlenor.mod.client.graphics.water.WaterShore.bind($1); $proceed($$); }");
                    }
                }
            });
            // Deepen the terrain's wet-ground marker by the POM cavity depth.
            if (SkloGraphics.useTerrainPOM && SkloGraphics.useWetGround) {
                // Only values in the open band (-1.5, -0.5) are rewritten, and the result stays
                // inside that band. A cavity of 0.05 gives -1.0 - 0.2 = -1.2. A cavity of 0.5 is
                // clamped to 0.12 and gives -1.48, so the marker is deepened but still reads as
                // the same marker.
                SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment",
                        "sseOut = sse;",
                        "sseOut = sse;\n    if (sseOut.b > -1.5 && sseOut.b < -0.5) sseOut.b = -1.0 - clamp(_pomCavityM, 0.0, 0.12) * 4.0;");
            }
        }
        // ========================================================================
        // Keep 3D Fish out of the refraction's depth buffer
        // ========================================================================
        if (SkloGraphics.useEnhancedWater && SkloGraphics.use3DFish) {
            // This block also needs useEnhancedWater, so 3D fish alone does not change the water.
            SkloGraphics.logger.info("Keeping 3D fish out of the water refraction depth");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind the fish
            // exclusion mask before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // This is a second instrument pass over renderWater. If the shore edit already
                // ran, the queue call it left behind is wrapped again, so WaterShore.bind runs
                // before FishMask.bind.
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("queue")) {
                        // FishMask receives the whole queued argument, not its program and
                        // bindings.
                        m.replace("{ com.torlenor.mod.client.graphics.water.FishMask.bind($1); $proceed($$); }");
                    }
                }
            });
        }
        // ========================================================================
        // Raindrop rings on the open-water surface
        // ========================================================================
        if (SkloGraphics.useEnhancedWater && SkloGraphics.useWaterRainRipples) {
            // The ripple binds are added after any shore and fish binds made above in this same
            // method.
            SkloGraphics.logger.info("Enabling raindrop rings on water");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind program parameters before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // The name-only match again picks up every queue call, including those produced by
                // earlier wraps.
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("queue")) {
                        // The queue argument must expose program and bindings fields, because the
                        // inserted source reads both and would not compile otherwise.
                        m.replace("{ com.torlenor.mod.client.graphics.water.WaterRainRipples.bind($1.program, $1.bindings); $proceed($$); }");
                    }
                }
            });
        }
    }

    /**
     * Makes water reflect the cave instead of the sky. It adds a render-time bind, shader edits, a
     * per-primitive tag, reflection-pass hooks and an optional higher-precision reflection target.
     * Every hard step except the last throws when its match count is wrong.
     */
    public static void caveWater() throws NotFoundException, CannotCompileException {
        // Both flags are required. enhancedWater also checks useCaveWater when it decides whether
        // to hook the pass level.
        if (SkloGraphics.useEnhancedWater && SkloGraphics.useCaveWater) {
            // This message is logged once, when the patch is applied, and not on each frame.
            SkloGraphics.logger.info("Enabling cave water (cave reflections instead of the outdoor sky)");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind program parameters before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // Same name-only queue match as the other renderWater wraps in this class.
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("queue")) {
                        // CaveWater receives the queue argument's program and bindings before the
                        // water draw is queued.
                        m.replace("{ com.torlenor.mod.client.graphics.water.CaveWater.bind($1.program, $1.bindings); $proceed($$); }");
                    }
                }
            });
            // ========================================================================
            // Cave water: the players' terrain reflection renders the cave
            // ========================================================================
            SkloGraphics.logger.info("Cave water mirrors the cave in the planar reflection, lit by the cave ambient and up to 24 point lights");
            // Cave reflection declarations for the forward mesh shader.
            SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment",
                    "uniform sampler2D tex0; // texture",
                    CaveReflectionShader.declarations());
            // Cave reflection lighting applied to the shader's final colour.
            SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment",
                    "colorOut = finalColor;",
                    CaveReflectionShader.output());
            // The cave-lighting tag rides piggyback on the Primitive the Queue already holds at insert time.
            CtClass reflPrimitive = SkloGraphics.classPool.get(
                    "com.torrodex.client.renderer.backend.Primitive");
            // This adds a new field with a default of 0 to the Primitive class. It has to happen
            // before Primitive is loaded, and the Queue and ProgramBindings edits below refer to
            // this field, so it must be added before they compile.
            reflPrimitive.addField(CtField.make("public int gpReflCave = 0;", reflPrimitive));
            // Runs at the start of every Queue.queue call. The first argument is a Primitive,
            // since only a Primitive has the gpReflCave field. It is stamped with the tag that
            // CaveReflections computes from the queue itself.
            SkloGraphics.classPool.getMethod(
                    "com.torrodex.client.renderer.backend.Queue",
                    "queue").insertBefore("$1.gpReflCave = com.torlenor.mod.client.graphics.water.CaveReflections.tag(this);");
            // At bind time the tag written at queue time is read back from the same Primitive.
            // Upload can then set the cave-lighting state for each primitive without any lookup.
            SkloGraphics.classPool.getMethod(
                    "com.torrodex.client.renderer.shaders.ProgramBindings",
                    "bind").insertBefore("com.torlenor.mod.client.graphics.water.CaveReflections.upload($1, $1.gpReflCave);");
            // Prepare the cave reflection state before each reflection render.
            SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.terrain.WaterTexture",
                    "render").insertBefore("com.torlenor.mod.client.graphics.water.CaveReflections.prepare(this.queueTextureCaves);");
            // Tell CaveReflections when the reflection pipeline flushes and whether cave queues are present.
            int[] reflFlushes = { 0 };
            // Wraps the Pipeline flush inside WaterTexture.finalize. The counter records how many
            // flushes matched, so the shape check below can run.
            SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.terrain.WaterTexture",
                    "finalize").instrument(new ExprEditor() {
                        // The counter is a one-element array so that the anonymous editor can
                        // increment it while the method outside reads the result.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // The class must match exactly, so flush calls on other types are left
                            // alone.
                            if (m.getMethodName().equals("flush")
                                    && m.getClassName().equals("com.torrodex.client.renderer.backend.Pipeline")) {
                                // This increment happens for every matching flush, before replace
                                // is called.
                                reflFlushes[0]++;
                                // Just before the flush, CaveReflections learns whether the caves
                                // queue holds anything. A count of 2 passes true and a count of 0
                                // passes false. $_ = $proceed($$) keeps the flush's own result.
                                m.replace("{ com.torlenor.mod.client.graphics.water.CaveReflections.flushing(this.queueTextureCaves.getQueueCount() > 0); $_ = $proceed($$); }");
                            }
                        }
                    });
            // Exactly one flush is expected. Zero means the hook never runs, and two would call
            // flushing twice in one frame, so either case stops the patch.
            if (reflFlushes[0] != 1) {
                // This failure leaves caveWater through its throws clause. The HDR step further
                // down is never reached.
                throw new CannotCompileException("WaterTexture.finalize: expected 1 reflection flush, found " + reflFlushes[0]);
            }
            // Skip the sky render in the reflection when CaveReflections asks for it.
            int[] skyCalls = { 0 };
            // Edits the execute method declared on WaterTexture itself, not one it inherits.
            SkloGraphics.classPool.get(
                    "com.torrodex.client.renderer.terrain.WaterTexture").getDeclaredMethod("execute").instrument(new ExprEditor() {
                        // Looks for calls named execute whose declaring class name ends in
                        // .SkyRenderer, which is the sky pass of the reflection.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Matching by suffix accepts SkyRenderer from any package.
                            if (m.getMethodName().equals("execute") && m.getClassName().endsWith(".SkyRenderer")) {
                                // The count must be exactly one, so that the sky skip is decided
                                // in a single place.
                                skyCalls[0]++;
                                // The sky render runs only when skipSky returns false. Any return
                                // value is simply dropped, which matches the void use here.
                                m.replace("{ if (!com.torlenor.mod.client.graphics.water.CaveReflections.skipSky()) $proceed($$); }");
                            }
                        }
                    });
            // This throws for zero sky renders as well as for more than one.
            if (skyCalls[0] != 1) {
                throw new CannotCompileException("WaterTexture.execute: expected 1 sky render, found " + skyCalls[0]);
            }
            // Skip the other reflection queue renders that CaveReflections hides.
            int[] surfaceCalls = { 0 };
            // This is a second pass over the same execute method. The sky calls wrapped above
            // still name SkyRenderer, which is why the filter below must exclude them.
            SkloGraphics.classPool.get(
                    "com.torrodex.client.renderer.terrain.WaterTexture").getDeclaredMethod("execute").instrument(new ExprEditor() {
                        // Only execute calls that take one Object and return void are matched, and
                        // SkyRenderer calls are excluded, so the sky wrap is never wrapped a
                        // second time.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // The signature test leaves out execute overloads with other parameter
                            // lists.
                            if (m.getMethodName().equals("execute") && !m.getClassName().endsWith(".SkyRenderer")
                                    && m.getSignature().equals("(Ljava/lang/Object;)V")) {
                                // Every matching queue render adds one to the count.
                                surfaceCalls[0]++;
                                // surfaceHidden sees the argument passed to execute, so it can
                                // hide one queue and let another render.
                                m.replace("{ if (!com.torlenor.mod.client.graphics.water.CaveReflections.surfaceHidden($1)) $proceed($$); }");
                            }
                        }
                    });
            // Only a lower bound is checked. Seven or more matches pass, and fewer means the
            // reflection pass does not look as expected.
            if (surfaceCalls[0] < 7) {
                // The message reports the number actually found, to help compare against the
                // target code.
                throw new CannotCompileException("WaterTexture.execute: expected at least 7 queue renders, found " + surfaceCalls[0]);
            }
            // When the sky is skipped, the cave queues count toward the sky queue and the reflection
            // target is still cleared, with the clear colour chosen by CaveReflections.
            int[] skyClears = { 0 };
            // A third pass over finalize, run after the flush wrap has already been put in place.
            SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.terrain.WaterTexture",
                    "finalize").instrument(new ExprEditor() {
                        // Two kinds of call are edited in this one pass: queue counts and the
                        // pipeline clear.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Every getQueueCount call in finalize is matched. Only the one made
                            // on queueTextureSky gets the extra count.
                            if (m.getMethodName().equals("getQueueCount")) {
                                // $0 is the object the call is made on. For example, with the sky
                                // skipped, a sky count of 0 and 3 cave queues, the sky call
                                // returns 3, so finalize treats the sky queue as non-empty. Calls
                                // on any other queue return their count plus 0.
                                m.replace("$_ = $proceed($$) + ($0 == this.queueTextureSky && com.torlenor.mod.client.graphics.water.CaveReflections.skySkipped() ? this.queueTextureCaves.getQueueCount() : 0);");
                            } else if (m.getMethodName().equals("clear")
                                    && m.getClassName().equals("com.torrodex.client.renderer.backend.Pipeline")) {
                                // This counter is read by the check that follows this pass.
                                skyClears[0]++;
                                // The first argument is ORed with skySkipped, so a skipped sky
                                // still clears the target even when the original call passed
                                // false. The third argument, the clear colour, goes through
                                // clearColor. Arguments two and four are passed on unchanged.
                                m.replace("$proceed($1 || com.torlenor.mod.client.graphics.water.CaveReflections.skySkipped(), $2, com.torlenor.mod.client.graphics.water.CaveReflections.clearColor($3), $4);");
                            }
                        }
                    });
            // Exactly one clear must match, or the colour and forced clear would not apply in just
            // one place.
            if (skyClears[0] != 1) {
                throw new CannotCompileException("WaterTexture.finalize: expected 1 reflection clear, found " + skyClears[0]);
            }
            // When the surface isn't visible, finalize the reflection texture before post-processing.
            int[] postProcessCalls = { 0 };
            // Wraps the call to preparePostProcess inside renderWorld.
            SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.WorldRender",
                    "renderWorld").instrument(new ExprEditor() {
                        // A single match is expected, and it is counted so the check below can
                        // enforce it.
                        public void edit(MethodCall m) throws CannotCompileException {
                            // The match is by name only, so the check below is what confirms there
                            // is just one call.
                            if (m.getMethodName().equals("preparePostProcess")) {
                                // This counter is read straight after the instrument pass.
                                postProcessCalls[0]++;
                                // When the main frustum reports the surface as not visible, the
                                // reflection texture is finalized with true just before
                                // post-processing is prepared. The original call then runs in
                                // every case.
                                m.replace("{ if (!com.torrodex.client.renderer.Frustum.mainFrustum.surfaceVisible) this.finalizeReflectionTexture(true); $proceed($$); }");
                            }
                        }
                    });
            // Zero or two calls would finalize the reflection never or twice, so the patch stops.
            if (postProcessCalls[0] != 1) {
                throw new CannotCompileException("WorldRender.renderWorld: expected 1 preparePostProcess call, found " + postProcessCalls[0]);
            }
            // Give the reflection target a higher-precision format so dark cave reflections keep their gradients.
            try {
                // Both classes are fetched before any edit is made, so a missing class fails
                // before either is changed.
                CtClass offscreen = SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Offscreen");
                CtClass waterTexture = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.WaterTexture");
                // A frozen CtClass has already been written out or loaded and can no longer be
                // edited. Throwing here sends control to the soft catch below.
                if (offscreen.isFrozen() || waterTexture.isFrozen()) {
                    // This message is what the warning will log, as the cause.
                    throw new CannotCompileException("Offscreen or WaterTexture already loaded");
                }
                // A failure here is soft: the reflection keeps its 8-bit target.
                int[] fbos = { 0 };
                // Edits the object creations inside Offscreen.init, not its method calls.
                offscreen.getDeclaredMethod("init").instrument(new ExprEditor() {
                    // This overload of edit receives NewExpr, the constructor expressions.
                    public void edit(NewExpr e) throws CannotCompileException {
                        // Only creations of the backend FBO class are counted and rewritten.
                        if (e.getClassName().equals("com.torrodex.client.renderer.backend.FBO")) {
                            fbos[0]++;
                            // The FBO constructor takes nine arguments. The first eight pass
                            // through, and the ninth goes through reflectionFormats together with
                            // the Offscreen instance, so HdrTargets can choose a format for each
                            // target.
                            e.replace("$_ = $proceed($1, $2, $3, $4, $5, $6, $7, $8, "
                                    + "com.torlenor.mod.client.graphics.post.HdrTargets.reflectionFormats(this, $9));");
                        }
                    }
                });
                // Exactly one FBO creation is expected in init. Any other count throws into the
                // catch below.
                if (fbos[0] != 1) {
                    throw new CannotCompileException("Offscreen.init: expected 1 FBO, found " + fbos[0]);
                }
                // Every declared WaterTexture constructor is edited, so no way of building one
                // skips registration.
                for (CtConstructor ctor : waterTexture.getDeclaredConstructors()) {
                    // Runs when a constructor returns normally, after both offscreen fields are
                    // assigned, and registers the two Offscreen objects that reflectionFormats can
                    // then recognise.
                    ctor.insertAfter("com.torlenor.mod.client.graphics.post.HdrTargets"
                            + ".registerReflection(this.offscreen);"
                            + "com.torlenor.mod.client.graphics.post.HdrTargets"
                            + ".registerReflection(this.swapOffscreen);");
                }
                // This success message is logged only when every step in the try block succeeded.
                SkloGraphics.logger.info("Water reflection target is RGB16F, so dark cave reflections keep their gradients");
            } catch (NotFoundException | CannotCompileException e) {
                // The exception is logged at WARNING level, and caveWater returns normally,
                // without the higher-precision target.
                SkloGraphics.logger.log(Level.WARNING, "Water reflection target stays 8-bit", e);
            }
        }
    }

    /**
     * Adds one bind before each renderWater queue call, and only when both flags are on.
     */
    public static void swimWakes() throws NotFoundException, CannotCompileException {
        // Swim wakes are off whenever enhanced water is off.
        if (SkloGraphics.useEnhancedWater && SkloGraphics.useSwimWakes) {
            // Logged once, when the patch is applied.
            SkloGraphics.logger.info("Enabling swimming wakes on water");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind program parameters before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // The same name-only queue match, wrapping any queue call left by earlier edits.
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every call named queue in renderWater is matched here.
                    if (m.getMethodName().equals("queue")) {
                        // SwimWakes receives the program and bindings of the queued water draw.
                        m.replace("{ com.torlenor.mod.client.graphics.water.SwimWakes.bind($1.program, $1.bindings); $proceed($$); }");
                    }
                }
            });
        }
    }

    /**
     * Installs the custom ocean material, sky-occlusion routing, the hull mask, reflection sprite
     * removal, a fixed reflection size, fog and mist shader code, reflection binds and projection
     * hooks, and a session-fixed wave setup. Everything is skipped when useEnhancedWater is false.
     */
    public static void enhancedWater() throws NotFoundException, CannotCompileException {
        // The wave data body further down is only set inside this branch.
        if (SkloGraphics.useEnhancedWater) {
        // Logged once, when the patch is applied.
        SkloGraphics.logger.info("Installing custom water shader (program.modOcean)");

        // Load the custom ocean material (material.modOcean); if it fails to load,
        // the water stays on the vanilla material.
        CtClass advWater = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer");
        // Only the first declared constructor gets this code, and it runs after that constructor
        // finishes. Any Throwable thrown while loading the material becomes null. A null result
        // logs a severe message and leaves waterMaterial as the constructor set it. A loaded
        // material replaces waterMaterial with a new instance and sets OceanShelter.modOceanActive
        // to true.
        advWater.getDeclaredConstructors()[0]
                .insertAfter("{ "
                + "com.torrodex.client.renderer.Material _mat = null; "
                + " try {   _mat = com.torrodex.client.renderer.Material.load(\"material.modOcean\");"
                + " } catch (java.lang.Throwable _t) {   _mat = null; "
                + "}   if (_mat == null) {   "
                + "java.util.logging.Logger.getLogger(\"com.torlenor.mod.client.graphics.SkloGraphics\")"
                + ".severe(\"ModOcean: material.modOcean failed to load or compile - "
                + "falling back to the vanilla ocean material\"); "
                + " } else {   this.waterMaterial = _mat.instance();   "
                + "com.torlenor.mod.client.graphics.water.OceanShelter.modOceanActive = true;   java.util.logging.Logger.getLogger(\"com.torlenor.mod.client.graphics.SkloGraphics\")"
                + ".info(\"ModOcean: custom water shader active\");} }");
        // Route the water's SkyOcclusion view lookup through OceanShelter.
        SkloGraphics.logger.info("Fixing the water's sky occlusion lookup");
        // Replaces the SkyOcclusion view lookup inside renderWater.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
            // Any class whose name ends in .SkyOcclusion counts as a match.
            public void edit(MethodCall m) throws CannotCompileException {
                        // Both the name and the class suffix must match, so other getView calls
                        // are left alone.
                        if (m.getMethodName().equals("getView") && m.getClassName().endsWith(".SkyOcclusion")) {
                    // $0 is the SkyOcclusion instance the call was made on. OceanShelter.view
                    // receives it and its result becomes the call's value, so the original getView
                    // never runs here.
                    m.replace("$_ = com.torlenor.mod.client.graphics.water.OceanShelter.view($0);");
                }
            }
        });

        // Force the SkyOcclusion view to be generated again after the render origin moves
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "updateRenderOrigin").insertAfter("{ com.torrodex.client.renderer.terrain.weather.SkyOcclusion _so = com.torrodex.client.renderer.terrain.weather.SkyOcclusion.getInstance(); if (_so != null) _so.setDirty(true); }");

        // This block is nested inside the enhanced-water branch, so the hull mask needs both
        // flags.
        if (SkloGraphics.useShipHullWaterMask) {
                // Logged once, when the patch is applied.
                SkloGraphics.logger.info("Enabling ship hull water mask");

            // renderWater helper class:
            // Intercept Queue.queue(...) for the water quad draw and bind program parameters before the material program is called.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                // Another name-only wrap of the queue calls in renderWater.
                public void edit(MethodCall m) throws CannotCompileException {
                    // Matches any call named queue, including calls produced by earlier wraps.
                    if (m.getMethodName().equals("queue")) {
                        // bindWater receives the whole queued argument before the water draw is
                        // queued.
                        m.replace("{ com.torlenor.mod.client.graphics.water.HullMask.bindWater($1); $proceed($$); }");
                    }
                }
            });

            // Render the hull mask before post-processing is prepared.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "preparePostProcess").insertBefore("com.torlenor.mod.client.graphics.water.HullMask.render();");
        }

        // Skip the sun and halo sprites when the sky is rendered into the water reflection.
        SkloGraphics.logger.info("Removing sun/halo sprites from the water reflection");
        // A bare return compiles only for a void method. When isReflection returns true for the
        // first argument, the sun is not drawn.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderSun").insertBefore("if (com.torlenor.mod.client.graphics.sky.ReflectionCelestials.isReflection($1)) return;");
        // The halo uses the same test as the sun, so both are kept out of the reflection together.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "renderSunHalo").insertBefore("if (com.torlenor.mod.client.graphics.sky.ReflectionCelestials.isReflection($1)) return;");

        // The whole body is replaced with a literal return. waterReflectionSize is read now and
        // built into the source, so changing the field later has no effect on this method.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "getReflectionTextureSize").setBody("return " + SkloGraphics.waterReflectionSize + ";");

        // Fog, haze and mist uniforms and helpers for the modOcean fragment shader.
        SkloGraphics.addShaderEdit("shader.modOcean.fragment", "uniform vec4 gpRain = vec4(0.0);",
                "uniform vec4 gpRain = vec4(0.0);\n"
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
                // Fog layer top height, varied by two octaves of value noise.
                + "float gpFogTop(vec2 xz)\n"
                + "{\n"
                + "    vec2 q = (xz + gpFogNoise.xy) * gpFogNoise.w;\n"
                + "    float n = gpFogValueNoise(q) * 0.65 + gpFogValueNoise(q * 2.37 + vec2(17.3, 5.1)) * 0.35;\n"
                + "    return gpFogLayer.x + gpFogNoise.z * (n * 2.0 - 1.0);\n"
                + "}\n"
                // Integral of the layer density (1 below the top, exponential falloff above) up to altitude y.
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
                // Sun glow keys off the eye-to-point view direction.
                + "vec3 gpFogColor(vec3 base, vec3 eye, vec3 p)\n"
                + "{\n"
                + "    vec3 v = normalize(p - eye);\n"
                + "    float s = max(dot(v, gpFogSun.xyz), 0.0);\n"
                + "    float glow = s * s * s * s * s * s * 0.7 + s * s * 0.3;\n"
                + "    return base * (1.0 + gpFogSun.w * glow);\n"
                + "}\n"
                // Height-attenuated distance haze, capped at gpHaze.z.
                + "float gpHazeAmount(vec3 eye, vec3 p)\n"
                + "{\n"
                + "    float dist = length(p - eye);\n"
                + "    float avgY = max(0.5 * (p.y + eye.y), 0.0);\n"
                + "    float tau = gpHaze.x * exp(-avgY / max(gpHaze.w, 1.0)) * max(dist - gpHaze.y, 0.0);\n"
                + "    return min(1.0 - exp(-tau), gpHaze.z);\n"
                + "}\n"
                // Mist density: large banks (blended in by gpMist.z) times smaller wisps.
                + "float gpMistNoise(vec2 xz)\n"
                + "{\n"
                + "    vec2 q = (xz + gpMistShape.xy) * (1.0 / 230.0);\n"
                + "    float banks = gpFogValueNoise(q) * 0.62 + gpFogValueNoise(q * 2.31 + vec2(41.7, 13.9)) * 0.38;\n"
                + "    vec2 w = (xz + gpMistShape.zw) * (1.0 / 47.0);\n"
                + "    float wisps = gpFogValueNoise(w) * 0.6 + gpFogValueNoise(w * 2.13 + vec2(7.9, 29.3)) * 0.4;\n"
                + "    float cover = mix(1.0, smoothstep(0.28, 0.72, banks) * 1.7 + 0.08, gpMist.z);\n"
                + "    return cover * (0.55 + 0.9 * wisps);\n"
                + "}\n"
                // Analytic integral of an exp(-y/h) density over one straight segment.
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
                // Clip the eye-p ray to the mist slab y in [0, gpMist.w];
                // flat rays outside the slab get an empty range.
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
                // Single analytic segment without noise.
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
                // Blend the fog colour toward the mist tint by mist's share of the total optical depth.
                + "vec3 gpFogMistColor(vec3 base, vec3 eye, vec3 p, float layerD, float mistD)\n"
                + "{\n"
                + "    vec3 c = gpFogColor(base, eye, p);\n"
                + "    if (mistD <= 0.0)\n"
                + "        return c;\n"
                + "    return mix(c, gpMistTint(eye, p), mistD / max(layerD + mistD, 1.0e-6));\n"
                + "}\n"
                // Combined transmission through the fog layer, mist and haze.
                + "float gpForwardVisibility(vec3 eye, vec3 p)\n"
                + "{\n"
                + "    float fogAmt = 1.0 - exp(-(gpFogOpticalDepth(eye, p) + gpMistDepthFast(eye, p)));\n"
                + "    return (1.0 - fogAmt) * (1.0 - gpHazeAmount(eye, p));\n"
                + "}\n");
        // Bind the planar reflection and fog uniforms before the water is queued.
        SkloGraphics.logger.info("Installing fitted planar water reflections");
        // Wraps each queue call in renderWater so that the reflection and fog state is bound.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
            // Runs once for every call found in renderWater's bytecode.
            public void edit(MethodCall m) throws CannotCompileException {
                // The name-only match means every queue call gets both binds.
                if (m.getMethodName().equals("queue")) {
                    // WaterReflections.bind receives the queued argument and this renderer's
                    // texture field, and FogModel.bind then receives its program and bindings.
                    // Both run before the original call.
                    m.replace("{ com.torlenor.mod.client.graphics.water.WaterReflections.bind($1, this.texture);"
                            + " com.torlenor.mod.client.graphics.sky.FogModel.bind($1.program, $1.bindings);"
                            + " $proceed($$); }");
                }
            }
        });
        // Adjust the reflection projection before the reflection view transform is taken.
        if (SkloGraphics.useFittedWaterReflections) {
            // Hooks the point in prepareRender where the reflection view transform is requested.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "prepareRender").instrument(new ExprEditor() {
                // Only the call to getReflectionViewTransform is matched.
                public void edit(MethodCall m) throws CannotCompileException {
                    // The projection must be adjusted before the transform is taken, so the hook
                    // goes in front of that call.
                    if (m.getMethodName().equals("getReflectionViewTransform")) {
                        // adjustProjection runs only when useAdvancedWater() is true. It receives
                        // the world and reflection projection matrices, and the original call
                        // always follows.
                        m.replace("{ if (this.useAdvancedWater())"
                                + " com.torlenor.mod.client.graphics.water.WaterReflections"
                                + ".adjustProjection(this.projectionMatrixWorld, this.projectionMatrixReflection);\n"
                                + "$proceed($$); }"); }
                }
            });
            // Resize the reflection targets before each reflection render.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.WaterTexture", "render").insertBefore(
                    "com.torlenor.mod.client.graphics.water.WaterReflections.resizeTarget(this.offscreen, this.swapOffscreen, $1);");
            // Replace the camera height clamp in both reflection view transforms.
            for (String transform : new String[] { "getReflectionViewTransform", "getReflectionViewTransformRender" }) {
                // Both transform methods are edited the same way, so the two reflection paths
                // clamp the camera height alike.
                SkloGraphics.classPool.get("com.torrodex.client.renderer.WorldRender")
                        .getDeclaredMethod(transform).instrument(new ExprEditor() {
                    // Runs for each method call inside the current transform method.
                    public void edit(MethodCall m) throws CannotCompileException {
                        // Every Math.max call in the method is matched, whatever its overload.
                        if (m.getClassName().equals("java.lang.Math") && m.getMethodName().equals("max")) {
                            // The first argument goes to minCameraHeight, the second is dropped,
                            // and the helper's result takes the place of the max.
                            m.replace("$_ = com.torlenor.mod.client.graphics.water.WaterReflections.minCameraHeight($1);");
                        }
                    }
                });
            }
        }
        // Let WaterReflections override the reflection pass level.
        if (SkloGraphics.waterReflectEverything || SkloGraphics.useCaveWater) {
            // The pass-level hook is installed for either flag, because cave water needs it too.
            // The log line below only reports the reflect-everything case.
            if (SkloGraphics.waterReflectEverything) {
                // Logged only when reflect-everything is on.
                SkloGraphics.logger.info("Water reflections show trees, items, creatures, houses and fences regardless of the in-game Reflections level");
            }
            // Edits WaterTexture.execute, the same method that caveWater may also have edited.
            SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.WaterTexture")
                    .getDeclaredMethod("execute").instrument(new ExprEditor() {
                // Checks every method call inside execute.
                public void edit(MethodCall m) throws CannotCompileException {
                    // Only no-argument calls named value that return an int are matched, which
                    // keeps overloads with other signatures out.
                    if (m.getMethodName().equals("value") && m.getSignature().equals("()I")) {
                        // The original level is computed first and then handed to passLevel, whose
                        // result is used in its place.
                        m.replace("$_ = com.torlenor.mod.client.graphics.water.WaterReflections.passLevel($proceed($$));");
                    }
                }
            });
        }
        // Two of the four wave directions and speeds are randomized once per session.
        Random waveRandom = new Random();
        // A uniform angle in [0, 2π). For example, nextDouble returning 0.25 gives π/2.
        double wave1Angle = waveRandom.nextDouble() * Math.PI * 2.0;
        // Drawn independently, so the two randomized waves do not share a heading.
        double wave2Angle = waveRandom.nextDouble() * Math.PI * 2.0;
        // The magnitude lies in [0.62, 0.69). A nextFloat of 0.5 gives 0.655.
        float wave1Mag = 0.62F + waveRandom.nextFloat() * 0.07F;
        // Same range as wave 1, taken from the next random float.
        float wave2Mag = 0.62F + waveRandom.nextFloat() * 0.07F;
        // With angle π/2 and magnitude 0.655, X is about 0.
        float wave1X = (float) (Math.cos(wave1Angle) * wave1Mag);
        // With the same numbers, Y is 0.655, so the vector's length equals the magnitude.
        float wave1Y = (float) (Math.sin(wave1Angle) * wave1Mag);
        // Each wave's components keep its own magnitude.
        float wave2X = (float) (Math.cos(wave2Angle) * wave2Mag);
        // These floats are built into fillWaveData as text, so they stay fixed until the class is
        // patched again.
        float wave2Y = (float) (Math.sin(wave2Angle) * wave2Mag);
        // Speed lies in [1.0, 1.6). A nextFloat of 0.5 gives 1.3.
        float wave1Speed = 1.0F + waveRandom.nextFloat() * 0.6F;
        // Speed lies in [1.0, 1.8). A nextFloat of 0.5 gives 1.4.
        float wave2Speed = 1.0F + waveRandom.nextFloat() * 0.8F;
        // Logs the same values that fillWaveData is given next. In that body, zero wind becomes
        // (0.1, 0.1) before it is normalized, and windScale is min(1.15, 0.90 + 0.25 × windForce),
        // so a windForce of 2 gives 1.15.
        SkloGraphics.logger.info("ModOcean: randomized wave1 dir=(" + wave1X + "," + wave1Y + ") wave2 dir=("
                + wave2X + "," + wave2Y + ")");
        // Wave 0 follows the wind, wave 3 is skewed off it, waves 1 and 2 use the randomized directions.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "fillWaveData").setBody(
                "{  this.waveData0.clear();"
                + "  float xWind = com.torrodex.client.renderer.terrain.weather.Weather.getInstance().xWind;"
                + "  float yWind = com.torrodex.client.renderer.terrain.weather.Weather.getInstance().yWind;"
                + "  if (xWind == 0.0f && yWind == 0.0f) { xWind = 0.1f; yWind = 0.1f; }"
                + "  float windLength = (float) java.lang.Math.sqrt((double) (xWind * xWind + yWind * yWind));"
                + "  xWind /= windLength;"
                + "  yWind /= windLength;"
                + "  float windForce = java.lang.Math.abs(com.torrodex.client.renderer.terrain.weather.Weather.getInstance().windForce);"
                + "  float windScale = java.lang.Math.min(1.15f, 0.90f + windForce * 0.25f);"
                + "  this.wavesAmplitude = 0.0f;"
                + "  float amplitude = 0.26f * windScale;"
                + "  this.waveData[0][0] = -xWind * 0.66f;"
                + "  this.waveData[0][1] = -yWind * 0.66f;"
                + "  this.waveData[0][2] = amplitude;"
                + "  this.waveData[0][3] = 1.1f + windForce * 1.4f;"
                + "  this.wavesAmplitude += amplitude;"
                + "  amplitude = 0.23f * windScale;"
                + "  this.waveData[1][0] = " + wave1X + "f;"
                + "  this.waveData[1][1] = " + wave1Y + "f;"
                + "  this.waveData[1][2] = amplitude;"
                + "  this.waveData[1][3] = " + wave1Speed + "f;"
                + "  this.wavesAmplitude += amplitude;"
                + "  amplitude = 0.20f * windScale;"
                + "  this.waveData[2][0] = " + wave2X + "f;"
                + "  this.waveData[2][1] = " + wave2Y + "f;"
                + "  this.waveData[2][2] = amplitude;"
                + "  this.waveData[2][3] = " + wave2Speed + "f;"
                + "  this.wavesAmplitude += amplitude;"
                + "  amplitude = 0.23f * windScale;"
                + "  this.waveData[3][0] = xWind * 0.6f - yWind * 0.3f;"
                + "  this.waveData[3][1] = yWind * 0.6f + xWind * 0.3f;"
                + "  this.waveData[3][2] = amplitude;"
                + "  this.waveData[3][3] = 1.6f + windForce * 1.1f;"
                + "  this.wavesAmplitude += amplitude;"
                + "  for (int i = 0; i < 4; ++i) {"
                + "    this.waveData0.put(this.waveData[i]);"
                + "  }"
                + "}");
        }
    }

    /**
     * The blur hook depends on flags, but the debug hook and console commands that follow are
     * installed every time this method runs.
     */
    public static void reflections() throws NotFoundException, CannotCompileException {
        // Either a sharp reflection on its own, or enhanced water together with fitted
        // reflections, enables the blur hook.
        if (SkloGraphics.useSharpWaterReflection || (SkloGraphics.useEnhancedWater && SkloGraphics.useFittedWaterReflections)) {
            // Logged when the blur hook is installed. Whether the blur actually runs is decided
            // each frame by skipBlur.
            SkloGraphics.logger.info("Disabling water reflection blur for sharper reflections");

            // Let WaterReflections decide whether the reflection blur runs.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.WaterTexture", "finalize").instrument(new ExprEditor() {
                // Checks every method call inside WaterTexture.finalize.
                public void edit(MethodCall m) throws CannotCompileException {
                    // Every call named blurTexture in finalize is matched.
                    if (m.getMethodName().equals("blurTexture")) {
                        // The blur runs only when skipBlur returns false, so WaterReflections can
                        // switch it on and off at run time without another patch.
                        m.replace("if (!com.torlenor.mod.client.graphics.water.WaterReflections.skipBlur()) { $proceed($$); }");
                    }
                }
            });
        }

        // Hand the finished reflection texture to the debug dumper.
        SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.WaterTexture", "finalize").insertAfter("com.torlenor.mod.client.graphics.debug.ReflectionDebug.afterFinalize(this);");

        // handleDevInput
        // Console commands for the mod's debug dumps; each handled command returns true.
        SkloGraphics.resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput").insertBefore(
                "if ($1.equalsIgnoreCase(\"dump_reflection\")) {"
                        + "  com.torlenor.mod.client.graphics.debug.ReflectionDebug.requested = true;"
                        + "  return true;"
                        + "}"
                        + "if ($1.equalsIgnoreCase(\"dump_frame\")) {"
                        + "  com.torlenor.mod.client.graphics.post.PostProcess.frameDumpRequested = true;"
                        + "  return true;"
                        + "}"
                        + "if ($1.equalsIgnoreCase(\"pls_capture\")) {"
                        + "  com.torlenor.mod.client.graphics.post.PostProcess.plsCaptureRequested = true;"
                        + "  return true;"
                        + "}"
                        // pls_debug N - sets the point-light shadow debug mode (0 if N is missing or invalid).
                        + "if ($1.toLowerCase().startsWith(\"pls_debug\")) {"
                        + "  int _m = 0;"
                        + "  try { _m = $2 != null && $2.length > 1 ? Integer.parseInt($2[1].trim()) : 0; }"
                        + "  catch (NumberFormatException _e) { _m = 0; }"
                        + "  com.torlenor.mod.client.graphics.shadow.PointLightShadows.debugMode = _m;"
                        + "  return true;"
                        + "}"
                        + "if ($1.equalsIgnoreCase(\"dump_flicker\")) {"
                        + "  com.torlenor.mod.client.graphics.post.PostProcess.flickerDumpRequested = 1;"
                        + "  return true;"
                        + "}"
                        + "if ($1.equalsIgnoreCase(\"dump_godrays\")) {"
                        + "  com.torlenor.mod.client.graphics.post.PostProcess.godRayDebugRequested = true;"
                        + "  com.torlenor.mod.client.graphics.post.PostProcess.frameDumpRequested = true;"
                        + "  return true;"
                        + "}");
    }
}

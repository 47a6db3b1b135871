/*
 * Patches client classes through the shared Javassist class pool, driven by the SkloGraphics
 * options. It appends the mod's per-tick fauna calls to World.tick and makes vanilla fireflies and
 * butterflies die under cover. It also adds cave bats, and for 3D creatures it brackets the solid
 * particle pass, replaces ParticleRenderer.tick and attaches a side-state object to Bird and Fish
 * particles. The roosting and terrain-clearance tweaks apply only to vanilla birds, when 3D birds
 * are off. The edits only take effect if fauna() runs before the patched classes are loaded.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Javassist hooks for the wildlife features.
 */
public final class FaunaHooks {

    private FaunaHooks(){}

    public static void fauna() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useFireflies || SkloGraphics.useBetterButterflies || SkloGraphics.useBetterBirds
                || SkloGraphics.useInsects || SkloGraphics.useMoreFish || SkloGraphics.useBees) {
            // All enabled calls are concatenated into one source string, so World.tick gets a
            // single insertAfter that runs them in the order fireflies, butterflies, birds,
            // insects, fish, bees.
            String tickBody = "";
            if (SkloGraphics.useFireflies) {
                SkloGraphics.logger.info("Enabling fireflies near the player");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Fireflies.tick(this);";
            }
            if (SkloGraphics.useBetterButterflies) {
                SkloGraphics.logger.info("Enabling extra butterflies near the player");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Butterflies.tick(this);";
            }
            if (SkloGraphics.useBetterBirds) {
                SkloGraphics.logger.info("Enabling extra birds flying overhead");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Birds.tick(this);";
            }
            if (SkloGraphics.useInsects) {
                SkloGraphics.logger.info("Enabling insect swarms near the ground");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Insects.tick(this);";
            }
            if (SkloGraphics.useMoreFish) {
                SkloGraphics.logger.info("Enabling extra fish schools in water near the player");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Fishes.tick(this);";
            }
            if (SkloGraphics.useBees) {
                SkloGraphics.logger.info("Enabling bees around occupied hives");
                tickBody += "com.torlenor.mod.client.graphics.fauna.Bees.tick(this);";
            }
            SkloGraphics.classPool.getMethod("com.torrodex.client.game.World", "tick").insertAfter(tickBody);
        }

        // Vanilla fireflies and butterflies die when they are under cover.
        for (String insect : new String[] { "Firefly", "Butterfly" }) {
            // Runs regardless of options. $_ is gameTick's boolean result, and a particle that
            // would live is reported dead when RainShelter says its position is under cover.
            SkloGraphics.classPool
                    .getMethod("com.torrodex.client.renderer.particles." + insect, "gameTick")
                    .insertAfter("if ($_ && com.torlenor.mod.client.graphics.weather.RainShelter.isUnderCover("
                            + "this.getXValue(), this.getYValue(), this.getHValue())) $_ = false;");
        }

        if (SkloGraphics.useBats) {
            SkloGraphics.logger.info("Enabling bats in caves");
            // Bats get their own insertAfter on World.tick, so they tick even when none of the
            // other fauna options is on.
            SkloGraphics.classPool.getMethod("com.torrodex.client.game.World", "tick")
                    .insertAfter("com.torlenor.mod.client.graphics.fauna.Bats.tick(this);");
            // Bats.preload is called only when deferred shading is in use. The execute hook that
            // follows casts execute's first argument to a Queue array and hands bats element 1.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                    .insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading()) "
                            + "   com.torlenor.mod.client.graphics.fauna.Bats.preload();");
            // Bats are drawn at the start of the batched particle pass, into its second queue.
            SkloGraphics.classPool.get("com.torrodex.client.renderer.particles.BatchParticleRenderer")
                    .getDeclaredMethod("execute")
                    .insertBefore("com.torlenor.mod.client.graphics.fauna.Bats.render("
                            + "((com.torrodex.client.renderer.backend.Queue[]) $1)[1]);");
        }

        // 3D birds, fish and bees: preload the batches and bracket the solid particle pass.
        if (SkloGraphics.use3DBirds || SkloGraphics.use3DFish || SkloGraphics.useBees) {
            SkloGraphics.logger.info("3D birds: " + SkloGraphics.use3DBirds
                    + ", 3D fish: " + SkloGraphics.use3DFish
                    + ", bees: " + SkloGraphics.useBees
                    + " (procedural models, own flight and swim behaviour)");
            // Same deferred-shading condition as for bats: CreatureRender.preload runs when
            // SkyRenderer.init finishes.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
                    .insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading()) "
                            + "   com.torlenor.mod.client.graphics.fauna.CreatureRender.preload();");
            // renderSolidParticles: reset the batches before, flush them after.
            CtMethod solidParticles = SkloGraphics.classPool
                    .get("com.torrodex.client.renderer.particles.ParticleRenderer")
                    .getDeclaredMethod("renderSolidParticles");
            // begin() before and flush() after mean that every instance queued while solid
            // particles render lands in this frame's batches.
            solidParticles.insertBefore("com.torlenor.mod.client.graphics.fauna.CreatureRender.begin();");
            // flush receives renderSolidParticles' first two arguments. The tick body set next
            // replaces vanilla's: fps is the measured rate plus 1, so it is never 0 in the modulo.
            // Below 16, every fps-th surviving particle not exempted by keepAtLowFps is removed;
            // at 9 fps, fps is 10 and counts 0, 10, 20 and so on are removed. The count carries on
            // into the alpha-particle loop, which has no exemption.
            solidParticles.insertAfter("com.torlenor.mod.client.graphics.fauna.CreatureRender.flush($1, $2);");
            // tick(): keep every live 3D creature off the low-fps thin-out.
            SkloGraphics.classPool.get("com.torrodex.client.renderer.particles.ParticleRenderer")
                    .getDeclaredMethod("tick")
                    .setBody("{ int count = 0; int fps = com.torrodex.client.stats.Stats.fps.get() + 1; "
                            + "boolean fpsLow = fps < 16; "
                            + "if (com.torrodex.client.options.Options.useNonAlphaParticles.value()) { "
                            + "  java.util.Iterator it = this.particles.iterator(); "
                            + "  while (it.hasNext()) { "
                            + "    com.torrodex.client.renderer.particles.Particle particle = "
                            + "        (com.torrodex.client.renderer.particles.Particle)it.next(); "
                            + "    boolean alive = particle.gameTick(); "
                            + "    boolean shed = false; "
                            + "    if (alive && fpsLow && !com.torlenor.mod.client.graphics.fauna.CreatureRender."
                            + "keepAtLowFps(particle)) shed = count++ % fps == 0; "
                            + "    if (!alive || shed) { it.remove(); particle.delete(); } "
                            + "  } "
                            + "} "
                            + "if (com.torrodex.client.options.Options.useAlphaParticles.value()) { "
                            + "  java.util.Iterator it2 = this.alphaParticles.iterator(); "
                            + "  while (it2.hasNext()) { "
                            + "    com.torrodex.client.renderer.particles.AlphaParticle particle2 = "
                            + "        (com.torrodex.client.renderer.particles.AlphaParticle)it2.next(); "
                            + "    boolean alive2 = particle2.gameTick(); "
                            + "    if (!alive2 || (fpsLow && count++ % fps == 0)) { "
                            + "      it2.remove(); particle2.delete(); "
                            + "    } "
                            + "  } "
                            + "} }");

            // Parameter list that picks out the Bird and Fish constructor to hook: World,
            // MasterLightManager, three floats and a Random.
            final CtClass[] particleCtor = {
                    SkloGraphics.classPool.get("com.torrodex.client.game.World"),
                    SkloGraphics.classPool.get("com.torrodex.client.renderer.light.MasterLightManager"),
                    CtClass.floatType, CtClass.floatType, CtClass.floatType,
                    SkloGraphics.classPool.get("java.util.Random") };
            // Same recipe for both classes: a side state created with the particle, stepped in
            // gameTick and copied back into the particle's velocity and rotation before vanilla
            // integrates, plus a 3D render hook. Birds also get a frustum-based isVisible.
            String[][] creatures = {
                    { "com.torrodex.client.renderer.particles.Bird",
                      "com.torlenor.mod.client.graphics.fauna.BirdFlight",
                      Boolean.toString(SkloGraphics.use3DBirds) },
                    { "com.torrodex.client.renderer.particles.Fish",
                      "com.torlenor.mod.client.graphics.fauna.FishSwim",
                      Boolean.toString(SkloGraphics.use3DFish) } };
            // The enable flag travels as a string in the table and is parsed back here; a disabled
            // creature class is left unpatched.
            for (String[] c : creatures) {
                if (Boolean.parseBoolean(c[2])) {
                    final CtClass particle = SkloGraphics.classPool.get(c[0]);
                    final String state = c[1];
                    // gpState is typed Object, so every hook checks it with instanceof before use.
                    // It is filled after the constructor from the particle's starting position.
                    particle.addField(CtField.make(
                            "public java.lang.Object gpState;", particle));
                    particle.getDeclaredConstructor(particleCtor).insertAfter(
                            "this.gpState = " + state + ".create(this.getXValue(), this.getYValue(),"
                                    + " this.getHValue());");
                    // When a state is present, it steps first and its velocity, heading and flap
                    // angle are copied into the vanilla fields. super.gameTick then integrates
                    // them, and the state's alive flag is returned, which skips the rest of
                    // vanilla gameTick. Without a state, the vanilla body runs unchanged.
                    particle.getDeclaredMethod("gameTick").insertBefore(
                            "{ if (this.gpState instanceof " + state + ") { "
                                    + state + " gpS = (" + state + ") this.gpState; "
                                    + "gpS.tick(this.world, this.getXValue(), this.getYValue(), this.getHValue());"
                                    + " this.xa = gpS.dx; this.ya = gpS.dy; this.ha = gpS.dh;"
                                    + " this.rot.setValue(gpS.headingDegrees());"
                                    + " this.flapRot.setValue(gpS.vanillaFlap());"
                                    + " super.gameTick(); return gpS.alive; } }");
                    // $2 is render's second argument, also used as the interpolation fraction for
                    // the position. When the state's render returns true, the vanilla draw is
                    // skipped.
                    particle.getDeclaredMethod("render").insertBefore(
                            "if (" + state + ".render(this.gpState, $1, $2, this.getXValue($2),"
                                    + " this.getYValue($2), this.getHValue($2))) return;");
                    if (c[0].endsWith(".Bird")) {
                        // The added isVisible tests a 6-unit sphere against the frustum and passes
                        // coordinates as x, h, y, because the renderer's second axis is height.
                        particle.addMethod(CtNewMethod.make(
                                "public boolean isVisible("
                                        + "com.torrodex.client.renderer.Frustum frustum, float frac) "
                                        + "{ return frustum.sphereInFrustum(this.getXValue(frac),"
                                        + " this.getHValue(frac), this.getYValue(frac), 6.0f) != 0; }",
                                particle));
                    }
                }
            }
        }

        // Vanilla birds vanish during the roosting hours.
        if (!SkloGraphics.use3DBirds && SkloGraphics.birdRoostStartHour != SkloGraphics.birdRoostEndHour) {
            // Returning false before the vanilla body reports a vanilla bird as dead during
            // roosting hours. Equal start and end hours disable the hook.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.particles.Bird", "gameTick")
                    .insertBefore("if (com.torlenor.mod.client.graphics.fauna.Birds.roosting(this.world)) return false;");
        }

        if (SkloGraphics.birdTerrainClearance > 0f && !SkloGraphics.use3DBirds) {
            SkloGraphics.logger.info("Hooking Bird.gameTick to keep birds above terrain");
            // Adjust the vertical speed of vanilla birds before each super.gameTick so they clear the terrain.
            SkloGraphics.classPool.getMethod(
                            "com.torrodex.client.renderer.particles.Bird", "gameTick")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Only the super.gameTick call inside Bird.gameTick is rewritten. ha
                            // is first overwritten from steerAboveTerrain using the current
                            // position and velocity, then $proceed($$) makes the original call
                            // with its arguments and $_ keeps its result.
                            if (m.getMethodName().equals("gameTick") && m.isSuper()) {
                                m.replace("{ this.ha = com.torlenor.mod.client.graphics.fauna.Birds"
                                        + ".steerAboveTerrain(this.world, this.getXValue(), this.getYValue(),"
                                        + " this.getHValue(), this.xa, this.ya, this.ha); $_ = $proceed($$); }");
                            }
                        }
                    });
        }
    }
}

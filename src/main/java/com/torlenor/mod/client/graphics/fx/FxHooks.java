/*
 * Patches the game client's classes through Javassist so that visual effects run through the mod's
 * FX renderers instead of, or next to, the stock code. Each public method edits classes from
 * SkloGraphics.classPool and mostly follows one pattern: a preload added after SkyRenderer.init
 * that runs only under deferred shading, a draw pass added at the end of EffectRender.execute, and
 * an edit to an effect's tick or draw that uses the FX path when its isReady() check passes and
 * the stock path otherwise. Several methods add their own code to the same SkyRenderer.init and
 * EffectRender.execute, so every enabled feature gets its own preload and draw call. The edits
 * work only if they are made before the target classes are loaded.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.bytecode.DuplicateMemberException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * SkloGraphics - visual-effect hooks.
 *
 * <p>Bytecode hooks (Javassist) that route the client's effects through
 * the mod's shader-driven "FX" paths - soft/lit/sorted {@link ParticleFX},
 * volumetric flames {@link FireFX}, fireworks + meteors {@link SkyFX},
 * and spectral spirits {@link SpiritFX}, plus the altar light-beam
 * material fix.
 *
 * <p>Each hook is guarded by its own config flag in {@link SkloGraphics}.
 */
public final class FxHooks {

	/**
	 * Holds only static hook installers, so it is never instantiated.
	 */
	private FxHooks() {
	}

	/**
	 * Altar light beam: under deferred shading the beam's queued draw gets
	 * a 'material.simple' material instance bound so it stays visible.
	 */
	public static void lightBeam() throws NotFoundException, CannotCompileException {
		// No config flag is checked here, so this patch is applied every time lightBeam is called.
		SkloGraphics.logger.info("Fixing altar light beam visibility on modern renderer");

		CtClass effectClass = SkloGraphics.classPool.getCtClass(
				"com.torrodex.client.renderer.effects.LightBeamEffect");
		CtClass materialInstanceClass = SkloGraphics.classPool.getCtClass(
				"com.torrodex.client.renderer.MaterialInstance");
		// Declares a field named material of type MaterialInstance on LightBeamEffect; it is added
		// to the class only in the try block below, together with its initializer.
		CtField material = new CtField(materialInstanceClass, "material", effectClass);

		try {
			// The initializer runs for every new beam: under deferred shading each beam loads its
			// own instance of 'material.simple', otherwise the field stays null and the edited
			// render call below behaves like the stock one. If the class already has a field with
			// this name, the DuplicateMemberException is swallowed and the render edit is skipped
			// too, because it sits in the same try block.
			effectClass.addField(material, "material = com.torrodex.client.util.GLHelper.useDeferredShading() ? "
					+ "com.torrodex.client.renderer.Material.load(\"material.simple\").instance() : null;");

			CtMethod render = SkloGraphics.classPool.getMethod(
					"com.torrodex.client.renderer.effects.LightBeamEffect", "render");
			// Every call named queue inside render is rewritten, whatever its owner class; the
			// rewrite fills materialInstance, program and bindings on p (which must resolve at
			// that call site) and then $proceed($$) makes the original call with unchanged
			// arguments.
			render.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall methodCall) throws CannotCompileException {
					if (methodCall.getMethodName().equals("queue"))
						methodCall.replace(" { if(material != null) {    p.materialInstance = material;    p.program = material.getProgram();    p.bindings = material.getProgramBindings();} $proceed($$);}");
				}
			});
		} catch (DuplicateMemberException e) {
		}
	}

	/**
	 * Volumetric fire: while FireFX is ready, the flame particles of fire
	 * effects are handed to FireFX instead of being spawned.
	 */
	public static void fire() throws NotFoundException, CannotCompileException {
		// With the flag off, nothing is patched and the stock fire runs untouched.
		if (!SkloGraphics.useFireFX)
			return;

		SkloGraphics.logger.info("Enabling FireFX (volumetric campfire/forge/oven flames)");
		// Preload the fire resources once the sky renderer is initialised
		// (deferred shading only).
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
				.insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())    com.torlenor.mod.client.graphics.fx.FireFX.preload();");
		// Draw the FireFX pass after the stock effects.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.effects.EffectRender", "execute")
				.insertAfter("com.torlenor.mod.client.graphics.fx.FireFX.render((com.torrodex.client.renderer.backend.Queue) $1);");

		// gpOwner() exposes the renderable a fire effect belongs to.
		CtClass fireClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.effects.FireEffect");
		// Both classes get gpOwner so that this.gpOwner() in the edited FireEffect.gameTick
		// compiles; each version returns its own owner field, cellRenderable or renderable.
		fireClass.addMethod(CtNewMethod.make("public Object gpOwner() { return this.cellRenderable; }", fireClass));
		CtClass campFireClass = SkloGraphics.classPool.get(
				"com.torrodex.client.renderer.cell.CampFireEffect");
		campFireClass.addMethod(CtNewMethod.make("public Object gpOwner() { return this.renderable; }", campFireClass));

		// While FireFX is ready, flame particles are noted for the FireFX pass
		// instead of spawned, and smoke particles are dropped while FireFX
		// smoke is ready. Otherwise particles spawn as usual.
		CtMethod gameTick = SkloGraphics.classPool.getMethod(
				"com.torrodex.client.renderer.effects.FireEffect", "gameTick");
		// Only addParticle calls are rewritten; $1 is the particle being added. The flame test
		// comes first, so a KeyframeAlphaParticle is noted, and never spawned, whenever
		// FireFX.isReady() is true. With FireFX ready but smoke not ready, a SmokeParticle reaches
		// the final branch and spawns normally. The particle built for the call is simply dropped
		// in the first two branches.
		gameTick.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall methodCall) throws CannotCompileException {
				if (methodCall.getMethodName().equals("addParticle"))
					methodCall.replace("if (com.torlenor.mod.client.graphics.fx.FireFX.isReady()"
							+ "    && $1 instanceof com.torrodex.client.renderer.particles.KeyframeAlphaParticle) {"
							+ "  com.torlenor.mod.client.graphics.fx.FireFX.note(this, this.position.x, this.position.y,"
							+ "      this.position.z, this.radius, this.sizeScale, this.color.getValue(), this.hSmokeOffset,"
							+ "      this.getLayer(), this.gpOwner() instanceof com.torrodex.client.renderer.cell.CreatureCellRenderable, this.gpOwner());"
							+ "} else if (com.torlenor.mod.client.graphics.fx.FireFX.isSmokeReady()"
							+ "    && $1 instanceof com.torrodex.client.renderer.particles.SmokeParticle) {"
							+ "  ;"					// FireFX owns the smoke
							+ "} else {"
							+ "  $proceed($$);"
							+ "}");
			}
		});
	}

	/**
	 * Sky effects: fireworks and meteor strikes rendered through SkyFX,
	 * each behind its own config flag.
	 */
	public static void skyFx() throws NotFoundException, CannotCompileException {
		// Returns only when both flags are off; if either one is on, the shared preload and draw
		// pass below are installed.
		if (!SkloGraphics.useSkyFXFireworks && !SkloGraphics.useSkyFXMeteors)
			return;

		// Logs both flag values so the log shows which parts of SkyFX are active.
		SkloGraphics.logger.info("Enabling SkyFX"
				+ " (fireworks: " + SkloGraphics.useSkyFXFireworks
				+ ", meteors: " + SkloGraphics.useSkyFXMeteors + ")");

		// Preload the SkyFX resources and draw its pass after the stock effects.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
				.insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())    com.torlenor.mod.client.graphics.fx.SkyFX.preload();");
		// Same pattern as the fire pass: runs after the stock effects on every execute, with the
		// first parameter cast to the backend Queue.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.effects.EffectRender", "execute")
				.insertAfter("com.torlenor.mod.client.graphics.fx.SkyFX.render((com.torrodex.client.renderer.backend.Queue) $1);");

		if (SkloGraphics.useSkyFXFireworks) {
			// While SkyFX is ready, Fireworks drives the tick. The effect also
			// becomes a light source whose colour and position come from
			// Fireworks.
			CtClass fwClass = SkloGraphics.classPool.get(
					"com.torrodex.client.renderer.effects.FireworksEffect");
			// Placed at the very start of gameTick, so while SkyFX is ready the stock body never
			// runs and the tick result is whatever Fireworks.tick returns; type is cast to int for
			// that call.
			fwClass.getDeclaredMethod("gameTick").insertBefore(
					"if (com.torlenor.mod.client.graphics.fx.SkyFX.isReady()) {  return com.torlenor.mod.client.graphics.fx.Fireworks.tick(this, this.xPosition, this.yPosition, this.hPosition, (int) this.type);}");
			try {
				// Adding LightSource together with the five members below makes each firework
				// usable as a light; any name clash ends the block with the warning.
				fwClass.addInterface(SkloGraphics.classPool.get(
						"com.torrodex.client.renderer.light.LightSource"));

				// The colour and position objects are created once per effect and reused, so the
				// getters return the same instance on every call. The position starts at height
				// -10000 until Fireworks supplies real coordinates.
				fwClass.addField(CtField.make("private final com.torrodex.client.renderer.Color gpLightColor = new com.torrodex.client.renderer.Color(0.0F, 0.0F, 0.0F, 1.0F);", fwClass));
				fwClass.addField(CtField.make("private final org.lwjgl.util.vector.Vector4f gpLightPosition = new org.lwjgl.util.vector.Vector4f(0.0F, 0.0F, -10000.0F, 1.0F);", fwClass));
				// Fireworks.lightColor fills gpLightColor in place and the same object is
				// returned; the alpha argument is ignored.
				fwClass.addMethod(CtNewMethod.make(
						"public com.torrodex.client.renderer.Color getLightColor(float alpha) {"
								+ "  com.torlenor.mod.client.graphics.fx.Fireworks.lightColor(this, this.gpLightColor);"
								+ "  return this.gpLightColor;"
								+ "}", fwClass));
				// Each call reads x, y and height fresh from Fireworks into the shared vector.
				fwClass.addMethod(CtNewMethod.make(
						"public org.lwjgl.util.vector.Vector4f getLightPosition(float alpha) {"
								+ "  this.gpLightPosition.x = com.torlenor.mod.client.graphics.fx.Fireworks.lightX(this);"
								+ "  this.gpLightPosition.y = com.torlenor.mod.client.graphics.fx.Fireworks.lightY(this);"
								+ "  this.gpLightPosition.z = com.torlenor.mod.client.graphics.fx.Fireworks.lightH(this);"
								+ "  return this.gpLightPosition;"
								+ "}", fwClass));
				// A fixed radius of 60, independent of alpha.
				fwClass.addMethod(CtNewMethod.make(
						"public float getLightSize(float alpha) { return 60.0F; }", fwClass));
				// The modifier is the constant Fireworks.LIGHT_MODIFIER.
				fwClass.addMethod(CtNewMethod.make(
						"public int getLightModifier(float alpha) { return"
								+ " com.torlenor.mod.client.graphics.fx.Fireworks.LIGHT_MODIFIER; }", fwClass));
				// Always reports alive; the effect's lifetime is governed by the tick result.
				fwClass.addMethod(CtNewMethod.make(
						"public boolean isAlive() { return true; }", fwClass));
			} catch (DuplicateMemberException dme) {
				// The light members could not all be added, but the tick takeover above is already
				// in place, so fireworks still render through SkyFX.
				SkloGraphics.logger.warning("FireworksEffect already has light members (another mod?) - "
						+ "firework bursts won't light the ground");
			}
		}

		if (SkloGraphics.useSkyFXMeteors) {
			// Meteor gameTick takeover: the light position is updated on every tick while SkyFX is
			// ready. On result 1 the impact tile is the light position divided by 4, truncated,
			// and the fire goes to the tile centre; for example x 10.7 gives (int)10.7 = 10, 10 /
			// 4 = 2, and 2 * 4 + 2 = 10.0. Result 1 returns true even when the ground is below
			// zero and no fire spawns. Result 2 returns false, and any other result returns true,
			// so the stock body is skipped in all three cases.
			CtClass meteorClass = SkloGraphics.classPool.get(
					"com.torrodex.client.renderer.effects.MeteorEffect");
			// While SkyFX is ready, MeteorStrike drives the tick and the light
			// position. Result 1 spawns a fire on the impact tile (if the
			// ground is not below zero); result 2 removes that fire and ends
			// the effect.
			meteorClass.getDeclaredMethod("gameTick").insertBefore(
					"if (com.torlenor.mod.client.graphics.fx.SkyFX.isReady()) {"
							+ "  int gpResult = com.torlenor.mod.client.graphics.fx.MeteorStrike.tick(this, this.model, this.targetPosition.x, this.targetPosition.y, this.targetPosition.z);"
							+ "  this.lightPosition.x = com.torlenor.mod.client.graphics.fx.MeteorStrike.lightX(this);"
							+ "  this.lightPosition.y = com.torlenor.mod.client.graphics.fx.MeteorStrike.lightY(this);"
							+ "  this.lightPosition.z = com.torlenor.mod.client.graphics.fx.MeteorStrike.lightH(this);"
							+ "  if (gpResult == 1) {"
							+ "    int gpXTile = (int) this.lightPosition.x / 4;"
							+ "    int gpYTile = (int) this.lightPosition.y / 4;"
							+ "    float gpX = (float) (gpXTile * 4 + 2);"
							+ "    float gpY = (float) (gpYTile * 4 + 2);"
							+ "    float gpH = this.getWorld().getNearTerrainBuffer().getInterpolatedHeight(gpX, gpY);"
							+ "    if (gpH >= 0.0F) {"
							+ "      this.fireEffect = new com.torrodex.client.renderer.effects.FireEffect(this.getWorld(), gpX, gpY, gpH + 0.1F);"
							+ "      this.fireEffect.setRadius(1.0F);"
							+ "      this.fireEffect.setLightsHOffset(1.0F);"
							+ "      this.getWorld().getWorldRenderer().getEffectRenderer().addEffect(this.fireEffect);"
							+ "      this.getWorld().getLightManager(this.getLayer()).addLight(this.fireEffect);"
							+ "    }"
							+ "    return true;"
							+ "  }"
							+ "  if (gpResult == 2) {"
							+ "    if (this.fireEffect != null) {"
							+ "      this.getWorld().getWorldRenderer().getEffectRenderer().removeEffect(this.fireEffect);"
							+ "      this.getWorld().getLightManager(this.getLayer()).removeLight(this.fireEffect);"
							+ "      this.fireEffect = null;"
							+ "    }"
							+ "    return false;"
							+ "  }"
							+ "  return true;"
							+ "}");
			// Light colour, size and modifier come from MeteorStrike while
			// SkyFX is ready.
			meteorClass.getDeclaredMethod("getLightColor").insertBefore(
					"if (com.torlenor.mod.client.graphics.fx.SkyFX.isReady()) return com.torlenor.mod.client.graphics.fx.MeteorStrike.lightColor(this);");
			// Like getLightColor, these fall through to the stock body when SkyFX is not ready;
			// the light position is not set here but in the edited gameTick.
			meteorClass.getDeclaredMethod("getLightSize").insertBefore(
					"if (com.torlenor.mod.client.graphics.fx.SkyFX.isReady()) return com.torlenor.mod.client.graphics.fx.MeteorStrike.lightSize(this);");
			meteorClass.getDeclaredMethod("getLightModifier").insertBefore(
					"if (com.torlenor.mod.client.graphics.fx.SkyFX.isReady()) return com.torlenor.mod.client.graphics.fx.MeteorStrike.lightModifier(this);");
			// delete() releases the strike and any fire it spawned.
			try {
				// Clears the fire the same way as gameTick result 2 does; setting fireEffect to
				// null means a later delete or result 2 will not remove it a second time.
				meteorClass.addMethod(CtNewMethod.make(
						"public void delete() {"
								+ "  com.torlenor.mod.client.graphics.fx.MeteorStrike.delete(this, this.model);"
								+ "  if (this.fireEffect != null) {"
								+ "    this.getWorld().getWorldRenderer().getEffectRenderer().removeEffect(this.fireEffect);"
								+ "    this.getWorld().getLightManager(this.getLayer()).removeLight(this.fireEffect);"
								+ "    this.fireEffect = null;"
								+ "  }"
								+ "}", meteorClass));
			} catch (DuplicateMemberException dme) {
				// Without this method, a fire spawned by a meteor is removed only through gameTick
				// result 2.
				SkloGraphics.logger.warning("MeteorEffect.delete() already exists (another mod?) - "
						+ "meteor cleanup on early removal skipped");
			}
		}
	}

	/**
	 * Spectral shader for ghost creatures (SpiritFX) and soft, lit, sorted
	 * particles (ParticleFX), each behind its own config flag.
	 */
	public static void particles() throws NotFoundException, CannotCompileException {
		// SpiritFX and ParticleFX are independent: either one can be enabled without the other.
		if (SkloGraphics.useSpiritFX) {
			SkloGraphics.logger.info("Enabling SpiritFX (spectral shader for spirit guards and other ghosts)");
			SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
					.insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())    com.torlenor.mod.client.graphics.fx.SpiritFX.preload();");
			// Exposes the creature's base height to SpiritFX.
			CtClass creatureClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.MobileModelRenderable");
			// Gives the injected render code the creature's h field as its base height.
			creatureClass.addMethod(CtNewMethod.make(
					"public float gpSpiritBaseH() { return this.h; }", creatureClass));
			// Bracket each creature/player render with SpiritFX.begin/end;
			// failures fall back to stock rendering.
			for (String renderableBase : new String[] {
					"com.torrodex.client.renderer.cell.MobileModelRenderable",
					"com.torrodex.client.renderer.cell.PlayerCellRenderable" }) {
				// getDeclaredMethod edits only each class's own render. begin runs first and end
				// is inserted with asFinally true, so end runs even when render throws. Any
				// Throwable from either call is swallowed, so the creature still draws.
				CtMethod renderMethod = SkloGraphics.classPool.get(renderableBase).getDeclaredMethod("render");
				renderMethod.insertBefore(
						"try { com.torlenor.mod.client.graphics.fx.SpiritFX.begin(this, this.gpSpiritBaseH()); } catch (Throwable _sfT) { }");
				renderMethod.insertAfter(
						"try { com.torlenor.mod.client.graphics.fx.SpiritFX.end(); } catch (Throwable _sfT) { }",
						true);
			}
			// Every backend Queue.queue call of the model renderer passes
			// through SpiritFX.apply before the stock call.
			ExprEditor queueFn = new ExprEditor() {
				@Override
				public void edit(MethodCall methodCall) throws CannotCompileException {
					// Matches only calls declared on backend Queue; $0 is the queue being called
					// and $1 its first argument, and SpiritFX.apply sees both before the original
					// call proceeds.
					boolean isStaticBackend = methodCall.getClassName().equals("com.torrodex.client.renderer.backend.Queue");
					if (methodCall.getMethodName().equals("queue") && isStaticBackend)
						methodCall.replace("{ com.torlenor.mod.client.graphics.fx.SpiritFX.apply($0, $1); $proceed($$); }");
				}
			};
			// Static meshes: SpiritFX.mesh gets arguments 9 and 11.
			CtMethod renderTriangleList = SkloGraphics.resolveMethod(
					"com.torrodex.client.renderer.model.collada.ColladaModelRender", "renderTriangleList");
			// The ninth and eleventh parameters of renderTriangleList go to SpiritFX.mesh before
			// the body runs, marked as not skinned; errors are swallowed.
			renderTriangleList.instrument(queueFn);
			renderTriangleList.insertBefore(
					"try { com.torlenor.mod.client.graphics.fx.SpiritFX.mesh($9, $11, false); } catch (Throwable _sfT) { }");

			// GPU-skinned meshes: same arguments, flagged as skinned.
			CtMethod renderGpuSkinningList = SkloGraphics.resolveMethod(
					"com.torrodex.client.renderer.model.collada.ColladaModelRender", "renderGPUSkinningTriangleList");
			// The same queue rewrite and mesh hook, except the skinned flag is true.
			renderGpuSkinningList.instrument(queueFn);
			renderGpuSkinningList.insertBefore(
					"try { com.torlenor.mod.client.graphics.fx.SpiritFX.mesh($9, $11, true); } catch (Throwable _sfT) { }");
		}

		// Ends the method when ParticleFX is off; the SpiritFX patches above stay in place.
		if (!SkloGraphics.useParticleFX)
			return;

		SkloGraphics.logger.info("Enabling ParticleFX (soft, lit, sorted particle effects)");
		// The ParticleFX preload runs only under deferred shading, like the other preloads.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
				.insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())    com.torlenor.mod.client.graphics.fx.ParticleFX.preload();");

		// Particles expose their interpolated position through ParticlePosition.
		CtClass particleClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.particles.Particle");
		// Particle is made to implement ParticlePosition; the three methods pass f straight to
		// getXValue, getYValue and getHValue.
		particleClass.addInterface(SkloGraphics.classPool.get(
				"com.torlenor.mod.client.graphics.fx.ParticlePosition"));
		particleClass.addMethod(CtNewMethod.make("public float gpParticleX(float f) { return this.getXValue(f); }", particleClass));
		particleClass.addMethod(CtNewMethod.make("public float gpParticleY(float f) { return this.getYValue(f); }", particleClass));
		particleClass.addMethod(CtNewMethod.make("public float gpParticleH(float f) { return this.getHValue(f); }", particleClass));

		// ParticleFX takes over the alpha pass when it reports having rendered it.
		CtMethod renderAlphaParticles = SkloGraphics.resolveMethod(
				"com.torrodex.client.renderer.particles.BatchParticleRenderer", "renderAlphaParticles");
		// If ParticleFX.render returns true, the stock alpha pass is skipped; if it returns false,
		// the stock renderAlphaParticles runs as before. It receives the first parameter plus the
		// renderer's alphaParticles, customParticles and world fields.
		renderAlphaParticles.insertBefore(
				"if (com.torlenor.mod.client.graphics.fx.ParticleFX.render(this, $1, this.alphaParticles, this.customParticles, this.world)) return;");
	}
}

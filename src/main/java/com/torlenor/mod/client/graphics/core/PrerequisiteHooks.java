/*
 * Patches game client classes with Javassist through the shared SkloGraphics.classPool. Each
 * method finds a target method and then rewrites single calls inside it with an ExprEditor,
 * inserts code at its start or end, replaces its whole body, or adds a new static helper to a
 * class. The injected source calls back into the mod's core classes (SamplerUnits, GeometryStage,
 * FrameTicks, AsyncPick, ManagedSettings, JobGuard), so that is where the runtime behaviour lives.
 * Within asyncPick and forceRendererSettings, the helpers gpAsyncRead and gpApplyManaged are added
 * before the code that calls them is compiled, because Javassist must resolve those calls when it
 * compiles the inserted source.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public final class PrerequisiteHooks {
	private PrerequisiteHooks() {}

	/**
	 * Hooks Program.link() so that samplers of different types are moved off texture unit 0
	 * before the program is validated, and lets GeometryStage attach before the program is linked.
	 */
	public static void samplerUnits() throws NotFoundException, CannotCompileException {
		// classPool.getMethod takes the class name and then the method name, and throws
		// NotFoundException if the method does not exist, which aborts the whole hook.
		CtMethod link = SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.shaders.Program", "link");
		link.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Both the method name and the GL20 class are matched so that only the LWJGL call
				// is rewritten; $1 is the program handle, so samplers are separated before
				// validation, which fails when samplers of different types share a unit.
				if (m.getMethodName().equals("glValidateProgram") && m.getClassName().equals("org.lwjgl.opengl.GL20")) {
					// $proceed($$) then makes the original call with its original arguments.
					m.replace("{ com.torlenor.mod.client.graphics.core.SamplerUnits.separate($1); $proceed($$); }");
				} else if (m.getMethodName().equals("glLinkProgram") && m.getClassName().equals("org.lwjgl.opengl.GL20")) {
					// attach runs before $proceed, so whatever it attaches to the program handle
					// in $1 is part of the link; this.name is the Program's own name field.
					m.replace("{ com.torlenor.mod.client.graphics.core.GeometryStage.attach(this.name, $1); $proceed($$); }");
				}
			}
		});
		// Also separate the samplers of the finished program.
		link.insertAfter("com.torlenor.mod.client.graphics.core.SamplerUnits.separate(this.programObject);");
	}

	/**
	 * Counts the world ticks of each client frame, so that tree swaying and mount updates only run
	 * on the last tick of a frame.
	 */
	public static void frameTicks() throws NotFoundException, CannotCompileException {
		// The clampTicks result is stored in $_ so the caller still gets it and it is also passed
		// to FrameTicks.begin. Every World.tick call first calls FrameTicks.next(), so
		// FrameTicks.last() can tell the final tick of the frame from earlier ones.
		SkloGraphics.classPool.getMethod("com.torrodex.client.WurmClientBase", "tickFrame").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Any method named clampTicks matches, whatever class declares it.
				if (m.getMethodName().equals("clampTicks")) {
					// The clamped tick count is the number of world ticks in this frame.
					m.replace("{ $_ = $proceed($$); com.torlenor.mod.client.graphics.core.FrameTicks.begin($_); }");
				} else if (m.getClassName().equals("com.torrodex.client.game.World") && m.getMethodName().equals("tick")) {
					m.replace("{ com.torlenor.mod.client.graphics.core.FrameTicks.next(); $proceed($$); }");
				}
			}
		});
		// Both target methods get this guard as their first statement, so a bare return compiles
		// only while they return void.
		String lastTickOnly = "if (!com.torlenor.mod.client.graphics.core.FrameTicks.last()) return;";
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.SurfaceCell", "tickTrees").insertBefore(lastTickOnly);
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.MountItems", "updateItems").insertBefore(lastTickOnly);
	}

	/**
	 * Lets WOMDataLoader.synch() initialise more than one model per call.
	 *
	 * Each call handles at least a quarter of the queued models and keeps going until the queue is
	 * empty or 12 ms have passed.
	 */
	public static void modelUploadBudget() throws NotFoundException, CannotCompileException {
		// The original synch body is discarded. Example: with 10 models queued, minimum is
		// (10+3)/4 = 3, so three models are initialised even if 12 ms (12000000 ns) have passed,
		// and more follow until the deadline. An empty queue gives minimum 0 and the loop ends at
		// once. The deadline is checked only after a model finishes, so one slow init() can run
		// past it.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.model.wom.WOMDataLoader", "synch").setBody(
			"{ long end = System.nanoTime() + 12000000L;"
			+ "  int minimum = (this.toSynchQueue.size() + 3) / 4;"
			+ "  int done = 0;"
			+ "  com.torrodex.client.renderer.model.AbstractModelData model;"
			+ "  while ((model = (com.torrodex.client.renderer.model.AbstractModelData) this.toSynchQueue.poll()) != null) {"
			+ "    model.init();"
			+ "    com.torrodex.client.renderer.model.ModelResourceLoader.loaded(model);"
			+ "    done++;"
			+ "    if (done >= minimum && System.nanoTime() >= end) break;"
			+ "  }"
			+ "}");
	}

	/**
	 * Reads the colour pick result through AsyncPick instead of reading the pick buffer back
	 * while waiting on the GPU.
	 *
	 * The read is started after the pick pass has been flushed; colorAnalyze() then works on the
	 * copied pixels and the object names captured with them.
	 */
	public static void asyncPick() throws NotFoundException, CannotCompileException {
		// With useAsyncPick off, no class is changed and the game keeps its own pick readback.
		if(!SkloGraphics.useAsyncPick)
			return;

		SkloGraphics.logger.info("Reading the mouse pick without stalling on the GPU");
		String pick = "com.torlenor.mod.client.graphics.core.AsyncPick";

		CtClass colorPicker = SkloGraphics.classPool.get("com.torrodex.client.util.ColorPicker");
		// gpAsyncRead is compiled inside ColorPicker so it can reach the static fbo and
		// colorPickingObjects. The read happens only if fbo.activate() returns true, and the
		// framebuffer is deactivated right after, so the pixel read and the object list it
		// captures come from the same pick pass.
		colorPicker.addMethod(CtNewMethod.make(
			"public static void gpAsyncRead(Object owner) {" +
			"  if (com.torrodex.client.util.ColorPicker.fbo.activate()) {" +
			"    " + pick + ".read(com.torrodex.client.util.ColorPicker.colorPickingObjects, owner);" +
			"    com.torrodex.client.util.ColorPicker.fbo.deactivate();" +
			"  }" +
			"}", colorPicker));

		// In colorAnalyze, readPixels no longer reads the framebuffer: its fifth argument is
		// filled by AsyncPick.copyInto and the call reports success. Every List.size() and
		// List.get() call in the method, whatever list it is made on, is redirected to
		// AsyncPick.names().
		colorPicker.getDeclaredMethod("colorAnalyze").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getClassName().equals("com.torrodex.client.renderer.backend.Offscreen") && m.getMethodName().equals("readPixels")) {
					m.replace("{ " + pick + ".copyInto($5); $_ = true; }");
				} else if (m.getClassName().equals("java.util.List") && m.getMethodName().equals("size")) {
					m.replace("$_ = " + pick + ".names().size();");
				} else if (m.getClassName().equals("java.util.List") && m.getMethodName().equals("get")) {
					// ($r) casts the element to the type the original get() call site expected.
					m.replace("$_ = ($r) " + pick + ".names().get($1);");
				}
			}
		});

		CtClass worldRender = SkloGraphics.classPool.get("com.torrodex.client.renderer.WorldRender");
		worldRender.getDeclaredMethod("finalizePick").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// The read is started just after the pick pass is flushed, and pickedItem is
				// passed as the owner so the result stays tied to the item it was started for.
				if (m.getClassName().equals("com.torrodex.client.renderer.backend.Pipeline") && m.getMethodName().equals("flush")) {
					m.replace("{ $_ = $proceed($$); com.torrodex.client.util.ColorPicker.gpAsyncRead(this.pickedItem); }");
				}
			}
		});

		CtMethod analyzePick = worldRender.getDeclaredMethod("analyzePick");
		analyzePick.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if(m.getClassName().equals("com.torrodex.client.util.ColorPicker") && m.getMethodName().equals("colorAnalyze")) {
					// Before colorAnalyze runs, lastPickedItem is replaced by whatever
					// AsyncPick.owner returns for the current value, so the analysed pixels and
					// the item match.
					m.replace("{ this.lastPickedItem = (com.torrodex.client.renderer.PickableUnit) "
					+ pick + ".owner(this.lastPickedItem); $_ = $proceed($$); }");
				}
			}
		});
		// analyzePick must return void for the bare return; while holdResult() is true the whole
		// analysis is skipped and the previous pick stays in place.
		analyzePick.insertBefore("if (" + pick + ".holdResult()) return;");
	}

	/**
	 * Forces the renderer and terrain settings this mod depends on, and keeps the options managed
	 * by skloGraphics.properties at their configured values.
	 */
	public static void forceRendererSettings() throws NotFoundException, CannotCompileException {
		SkloGraphics.logger.info("Forcing prerequisite renderer/terrain settings this mod depends on");

		// GLHelper.initialize() sees every option value as 1 and every option as in core.
		CtClass glHelperClass = SkloGraphics.classPool.get("com.torrodex.client.util.GLHelper");
		// Any call named value in initialize yields 1 and any inCore call yields true, whatever
		// class declares them, so each such call's result type must accept an int or a boolean.
		glHelperClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if(m.getMethodName().equals("value")) {
					m.replace("$_ = 1;");
				} else if(m.getMethodName().equals("inCore")) {
					m.replace("$_ = true;");
				}
			}
		});

		// Sky occlusion is always available with deferred shading.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.terrain.weather.SkyOcclusion", "isAvailable")
			.insertBefore("if (com.torrodex.client.util.GLHelper.useDeferredShading()) return true;");

		// verify() runs right after the game's own support check in firstRender.
		SkloGraphics.classPool.getMethod("com.torrodex.client.WurmClientBase", "firstRender").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if(m.getMethodName().equals("checkSupportLevels")) {
					m.replace("{ $proceed($$); com.torlenor.mod.client.graphics.core.GraphicsSupportCheck.verify(); }");
				}
			}
		});

		// Option values are read through ManagedSettings, which returns the enforced value for managed keys.
		SkloGraphics.classPool.getMethod("com.torrodex.client.options.RangeOption", "value").setBody(
			"{ return com.torlenor.mod.client.graphics.core.ManagedSettings.enforcedInt(this.key, this.value, this.low, this.high); }");

		// The stored value is no longer returned directly; enforcedBool receives the key and the
		// stored value and decides what callers see.
		SkloGraphics.classPool.getMethod("com.torrodex.client.options.BooleanOption", "value").setBody(
			"{ return com.torlenor.mod.client.graphics.core.ManagedSettings.enforcedBool(this.key, this.value); }");

		// Both overloads of setOptionValue, keyed by the Option or by its string key, refuse changes to managed options.
		for(CtMethod setter : SkloGraphics.classPool.get("com.torrodex.client.options.Options").getDeclaredMethods("setOptionValue")) {
			// Only the two-argument overloads are guarded; any other overload of setOptionValue is
			// left untouched.
			CtClass[] params = setter.getParameterTypes();
			if(params.length == 2 && params[0].getName().equals("com.torrodex.client.options.Option")) {
				// The guard goes before the original body, so a refused change returns before
				// anything is stored; this overload reads the key from the Option in $1.
				setter.insertBefore("if (com.torlenor.mod.client.graphics.core.ManagedSettings.refuseChange($1.key)) return;");
			} else if(params.length == 2 && params[0].getName().equals("java.lang.String")) {
				setter.insertBefore("if (com.torlenor.mod.client.graphics.core.ManagedSettings.refuseChange($1)) return;");
			}
		}

		SkloGraphics.logger.info("Forcing the game's graphics settings to the values in skloGraphics.properties");

		CtClass optionsClass = SkloGraphics.classPool.get("com.torrodex.client.options.Options");
		// For each option, a forced value from ManagedSettings is written with setString.
		// Otherwise, if resetToDefault accepts the key and the current string, setString(null) is
		// called. Options with neither are left as they are.
		optionsClass.addMethod(CtNewMethod.make(
			"public static void gpApplyManaged() {" +
				"java.util.Iterator _it = com.torrodex.client.options.Options.allOptions.values().iterator();" +
				"while (_it.hasNext()) {" +
				"  com.torrodex.client.options.Option _o = (com.torrodex.client.options.Option) _it.next();" +
				"  String _v = com.torlenor.mod.client.graphics.core.ManagedSettings.forcedValue(_o.key);" +
				"  if (_v != null) _o.setString(_v);" +
				"  else if (com.torlenor.mod.client.graphics.core.ManagedSettings.resetToDefault(_o.key, _o.valueString())) _o.setString(null);" +
				"}" +
			"}", optionsClass));

		// Apply managed settings after checkOptionsVersion has run.
		SkloGraphics.classPool.getMethod("com.torrodex.client.options.Options", "checkOptionsVersion")
			.insertAfter("com.torrodex.client.options.Options.gpApplyManaged();");

		// selectPlayer gets the first argument of loadPlayer, and gpApplyManaged is inserted after
		// the body, so it runs only when loadPlayer returns normally.
		CtMethod loadPlayer = SkloGraphics.classPool.get("com.torrodex.client.settings.Profile").getDeclaredMethod("loadPlayer");
		// Select the player's managed settings before the profile loads, and apply them once it has loaded.
		loadPlayer.insertBefore("com.torlenor.mod.client.graphics.core.ManagedSettings.selectPlayer($1);");
		loadPlayer.insertAfter("com.torrodex.client.options.Options.gpApplyManaged();");

		SkloGraphics.logger.info("Guarding job executor threads against job exceptions");
		// Job.execute() and JobCompletionCallback.onJobComplete() in the executor loop go through JobGuard.
		SkloGraphics.classPool.getMethod("com.torrodex.client.job.Executor", "run").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getClassName().equals("com.torrodex.client.job.Job") && m.getMethodName().equals("execute")) {
					m.replace("com.torlenor.mod.client.graphics.core.JobGuard.run($0, $1);");
				} else if (m.getClassName().equals("com.torrodex.client.job.JobCompletionCallback") && m.getMethodName().equals("onJobComplete")) {
					m.replace("com.torlenor.mod.client.graphics.core.JobGuard.complete($0, $1);");
				}
			}
		});

		CtClass terrainTexturePrereq = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainTexture");
		// Only value() calls made on Options.terrainDetail inside renderNewTexture are changed to
		// its high bound; other value() calls proceed unchanged, and every inCore call yields
		// true.
		terrainTexturePrereq.getDeclaredMethod("renderNewTexture").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("value")) {
					// Terrain textures are always rendered at the highest terrain detail.
					m.replace("if ($0 == com.torrodex.client.options.Options.terrainDetail) {" +
							"  $_ = com.torrodex.client.options.Options.terrainDetail.high;" +
							"} else {" +
							"  $_ = $proceed($$);" +
							"}");
				} else if (m.getMethodName().equals("inCore")) {
					m.replace("$_ = true;");
				}
			}
		});
	}

	/**
	 * Lowers the alpha threshold of the forward directional light fragment shader so that
	 * creatures are not discarded.
	 */
	public static void creatureAlphaFix() throws NotFoundException, CannotCompileException {
		SkloGraphics.logger.info("Fixing invisible creatures on modern renderer");

		// The search text must match the shader source exactly, or the edit does not apply.
		SkloGraphics.addShaderEdit("shader.forward_dirlight.fragment", "col.a < 0.8", "col.a < 0.2");
	}
}

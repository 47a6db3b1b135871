/*
 * Installs the material features into the game client by editing its classes with Javassist and by
 * registering GLSL text edits through SkloGraphics.addShaderEdit; each public method is a separate
 * feature, gated by its own SkloGraphics flag. The injected code does no work itself but calls
 * static helpers, so per-draw data flows through them. For metal, Queue.queue stamps gpMetal and
 * gpMetalRect on each Primitive, doInstancing folds the flag into num, and ProgramBindings.bind
 * uploads both to the shader. Class edits only take effect while the target classes are still
 * unloaded in SkloGraphics.classPool.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;
import javassist.expr.NewExpr;

/**
 * Class-editing hooks for the material features: metal surfaces, dielectric GGX + Fresnel specular,
 * the metal material boost, point lights and true white dye. The GLSL lives in
 * {@link MetalShaders}, {@link DielectricSpecular} and {@link TrueWhiteDye}.
 */
public final class MaterialHooks {
	private MaterialHooks() { }

	/**
	 * Physically based metal surfaces in the deferred path.
	 */
	public static void metalReflections() throws NotFoundException, CannotCompileException {
		if (!SkloGraphics.useMetalReflections)
			return;

		SkloGraphics.logger.info("Enabling physically based metal surfaces");

		// Primitives carry a metal flag and an optional uv rectangle; primitives drawn with a metal
		// armour atlas get flag 31 and the atlas bound in texture slot 5.
		CtClass primitiveClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Primitive");
		// The fields are added before any injected source mentions them, because Javassist
		// compiles that source against the class as it stands; moving these lines below the queue,
		// doInstancing or bind edits would make those compilations fail.
		primitiveClass.addField(CtField.make("public int gpMetal = 0;", primitiveClass));
		primitiveClass.addField(CtField.make("public float[] gpMetalRect = null;", primitiveClass));
		// Runs at the start of every queue call, with $1 the queued primitive. The rect is cleared
		// first so no rect from an earlier queue of the same object survives. An armour atlas
		// wins: flag 31, atlas in texture slot 5, rect left null. Otherwise the flag comes from
		// the current MetalSurfaces scope, and a rect is fetched only when that flag is above
		// zero.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.backend.Queue", "queue").insertBefore(
				"$1.gpMetalRect = null; " +
				"if (com.torlenor.mod.client.graphics.material.MetalSurfaces.atlasFor($1.texture[0]) != null) { " +
					"$1.gpMetal = 31; " +
					"$1.texture[5] = com.torlenor.mod.client.graphics.material.MetalSurfaces.atlasFor($1.texture[0]); " +
				"} else { " +
					"$1.gpMetal = com.torlenor.mod.client.graphics.material.MetalSurfaces.current(); " +
					"if ($1.gpMetal > 0) { " +
						"$1.gpMetalRect = com.torlenor.mod.client.graphics.material.MetalSurfaces.rect($1); " +
					"} " +
				"}"
		);

		// Worn armour: note each part as it is added to the texture list, build a metal atlas
		// alongside every player texture and release it when the texture is deleted.
		try {
			CtClass builderClass = SkloGraphics.classPool.get("com.torrodex.client.resources.textures.PlayerTextureBuilderGL");
			CtMethod almMethod = SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.PlayerArmorBuilder", "addToTextureList");
			// Both classes are checked before anything is edited, so a loaded class skips the
			// whole armour group instead of leaving note without build or build without release.
			if (builderClass.isFrozen() || almMethod.getDeclaringClass().isFrozen())
				throw new CannotCompileException("armour classes already loaded");
			// Appended after the body, so every texture-list addition is noted once it has been
			// made; the arguments are the fifth parameter's entry at the second parameter's key,
			// the third parameter and the first.
			almMethod.insertAfter("com.torlenor.mod.client.graphics.material.MetalArmor.note($5.get($2), $3, $1);");
			// Every constructor gets the call, so an atlas is built whichever overload creates the
			// player texture, and it runs only after the constructor body has set getTexture,
			// textureResolution and scaleFactor.
			for (CtConstructor ctor : builderClass.getDeclaredConstructors())
				ctor.insertAfter("com.torlenor.mod.client.graphics.material.MetalArmor.build(this, $1, $6, this.getTexture(), this.textureResolution, this.scaleFactor);");
			// Placed before the body so release sees the builder before its own delete logic runs.
			builderClass.getDeclaredMethod("delete").insertBefore(
					"com.torlenor.mod.client.graphics.material.MetalArmor.release(this);"
			);
		} catch (NotFoundException | CannotCompileException | RuntimeException e) {
			// Worn armour then just stays non-metallic, everything else still works.
			SkloGraphics.logger.log(Level.WARNING, "Worn armour metal hooks unavailable, worn armour stays non-metallic", e);
		}

		CtClass queueClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Queue");
		CtMethod instancingMethod = queueClass.getDeclaredMethod("doInstancing");
		// Only reads of Primitive.num inside doInstancing are changed; the field itself keeps its
		// stored value.
		instancingMethod.instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess fa) throws CannotCompileException {
				if (fa.isReader() && fa.getFieldName().equals("num") && fa.getClassName().equals("com.torrodex.client.renderer.backend.Primitive"))
					// Bits 12 and up of the num read here carry the metal flag.
					fa.replace("$_ = $proceed() + $0.gpMetal * 4096;");
			}
		});

		// Runs before every bind, so each program receives the metal flag and rect of the very
		// primitive being bound.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.shaders.ProgramBindings", "bind").insertBefore(
				"com.torlenor.mod.client.graphics.material.MetalSurfaces.upload($1, $1.gpMetal, $1.gpMetalRect);"
		);

		// Ground items are scoped by material id, attached items by name.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.GroundItemCellRenderable", "render").insertBefore(
				"com.torlenor.mod.client.graphics.material.MetalSurfaces.beginMaterial(this.item.getMaterialId());"
		);
		// The true argument makes this a finally block, so end runs even when render throws or
		// returns early and every begin stays paired with an end.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.GroundItemCellRenderable", "render").insertAfter(
				"com.torlenor.mod.client.graphics.material.MetalSurfaces.end();", true
		);
		// Attached items open their scope by item name rather than by material id, and close it
		// with the same finally pairing below.
		SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.AttachedCellRenderable").getDeclaredMethod("render").insertBefore(
				"com.torlenor.mod.client.graphics.material.MetalSurfaces.beginName(this.getItemName());"
		);
		SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.AttachedCellRenderable").getDeclaredMethod("render").insertAfter(
				"com.torlenor.mod.client.graphics.material.MetalSurfaces.end();", true
		);

		// Register every resource texture with its file path, so surfaces can be recognized by path.
		SkloGraphics.classPool.get("com.torrodex.client.resources.textures.ResourceTextureLoader").instrument(new ExprEditor() {
			@Override
			public void edit(NewExpr e) throws CannotCompileException {
				// Every ResourceTexture construction in the loader is wrapped: the new object is
				// registered with the file path of the second constructor argument, and a null
				// second argument skips registration.
				if (e.getClassName().equals("com.torrodex.client.resources.textures.ResourceTexture"))
					e.replace(
							"$_ = $proceed($$); " +
							"if ($2 != null) com.torlenor.mod.client.graphics.material.MetalSurfaces.registerTexture($_, $2.getFilePath());"
					);
			}
		});

		// Both gbuffer shaders write the metal mark; the output code is told which one is the masked variant.
		for (String shader : new String[] { "shader.static_gbuffer.fragment", "shader.mask_gbuffer.fragment" }) {
			// Only the mask gbuffer shader is flagged as masked; the static gbuffer gets the
			// unmasked output code.
			boolean masked = shader.startsWith("shader.mask");
			com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(shader, "uniform vec4 sse;", MetalShaders.gbufferDeclarations());
			com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(shader, "sseOut = sseResult;", MetalShaders.gbufferOutput(masked));
		}

		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall mc) throws CannotCompileException {
				// Matches every call named queue in performLightingPass, whatever its owner;
				// pointLights instruments the same method, but for different call names.
				if (mc.getMethodName().equals("queue"))
					// Bind the reflection probe and prepare barding metal before each queued lighting draw.
					mc.replace("{ com.torlenor.mod.client.graphics.water.ReflectionProbe.bind($1); com.torlenor.mod.client.graphics.material.BardingMetal.prepare(); $proceed($$); }");
			}
		});

		// The probe function is included under the same flag that enables the ambient replacement
		// below, so gpProbeAmbient is defined exactly when the shader calls it.
		String shaderStructs = MetalShaders.dirlightFunctions() +
				(com.torlenor.mod.client.graphics.SkloGraphics.useProbeAmbient ? MetalShaders.probeAmbientFunction() : "");
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.dirlight.fragment", "uniform mat4 skyProjView;", "uniform mat4 skyProjView;\n" + shaderStructs);
		// Probe ambient replaces the flat sun ambient term.
		if (com.torlenor.mod.client.graphics.SkloGraphics.useProbeAmbient)
			com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
					"shader.dirlight.fragment",
					"vec3 ambient = sunLight[2].xyz;",
					"vec3 ambient = gpProbeAmbient(normal, sunLight[2].xyz);"
			);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.dirlight.fragment", "float shininess = sse.g;", MetalShaders.dirlightDecode());
		// The shading code is attached at the cave-ambient mix line.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.dirlight.fragment", "finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);", MetalShaders.dirlightShade());

		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "uniform mat4 invProjView;", MetalShaders.pointlightFunctions());
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "normal = normalize(normal);", MetalShaders.pointlightNormal());
		// dielectricSpecular targets this same specular line in the point-light shader.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.pointlight.fragment",
				"float specular = facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) ) * specularValue * 0.5;",
				MetalShaders.pointlightShade()
		);
	}

	/**
	 * Swaps the stock Blinn-Phong specular for GGX with Fresnel in the directional and point-light
	 * shaders and adds a specular mask to terrain; it edits only shaders, no classes.
	 */
	public static void dielectricSpecular() throws NotFoundException, CannotCompileException {
		if (!com.torlenor.mod.client.graphics.SkloGraphics.useDielectricSpecular)
			return;

		SkloGraphics.logger.info("Enabling GGX + Fresnel specular on non-metal surfaces");

		String functions = DielectricSpecular.function();
		// Uses the same skyProjView anchor as metalReflections, so with both features on, the
		// dirlight shader receives both function blocks.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.dirlight.fragment", "uniform mat4 skyProjView;", "uniform mat4 skyProjView;\n" + functions);
		// The anchor is copied character for character, including the double space before the
		// multiply by specularValue.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.dirlight.fragment", "vec4 specular = vec4( facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) )  * specularValue);", DielectricSpecular.dirlightSpecular());

		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", "float normalAlpha = mix(nmap.a, 0.0,", DielectricSpecular.terrainSpecMask());

		// The functions go directly in front of calcPointLight, because GLSL needs a function
		// declared before it is called.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.pointlight.fragment",
				"vec3 calcPointLight(vec4 lightPos, vec4 lightColor, vec3 worldPos, vec3 normal, float specularValue, float shininess, vec3 tex)",
				functions + "vec3 calcPointLight(vec4 lightPos, vec4 lightColor, vec3 worldPos, vec3 normal, float specularValue, float shininess, vec3 tex)"
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "float specular = facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) ) * specularValue * 0.5;", DielectricSpecular.pointlightSpecular());
	}

	/**
	 * Ground-item metal material boost, used only while metal reflections are off.
	 */
	public static void metalBoost() throws NotFoundException, CannotCompileException {
		// Skipped while metal reflections are on, because metalReflections already puts begin and
		// end around the same ground-item render.
		if (!com.torlenor.mod.client.graphics.SkloGraphics.useMetalMaterialBoost || com.torlenor.mod.client.graphics.SkloGraphics.useMetalReflections)
			return;

		SkloGraphics.logger.info("Enabling ground-item metal material boost");

		// The boost is opened with whether the item's material id is a metal and is closed in a
		// finally block, so the state never leaks past one render.
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.GroundItemCellRenderable", "render").insertBefore(
				"com.torlenor.mod.client.graphics.material.MetalMaterialBoost.begin(com.torrodex.shared.util.MaterialUtilities.isMetal(this.item.getMaterialId()));"
		);
		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cell.GroundItemCellRenderable", "render").insertAfter(
				"com.torlenor.mod.client.graphics.material.MetalMaterialBoost.end();", true
		);

		// The exact parameter list picks out one render overload of Mesh; a change to that
		// signature makes getDeclaredMethod throw NotFoundException.
		CtClass[] meshRenderParams = {
				SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Queue"),
				SkloGraphics.classPool.get("com.torrodex.client.renderer.Matrix"),
				SkloGraphics.classPool.get("com.torrodex.client.renderer.Color"),
				SkloGraphics.classPool.get("com.torrodex.client.renderer.Color"),
				SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.RenderState"),
				SkloGraphics.classPool.get("com.torrodex.client.renderer.ModelRenderMode"),
				CtClass.intType,
				CtClass.floatType,
				SkloGraphics.classPool.get("com.torrodex.client.renderer.mesh.Mesh$LODLevel")
		};
		SkloGraphics.classPool.get("com.torrodex.client.renderer.mesh.Mesh").getDeclaredMethod("render", meshRenderParams).instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Before every queue call inside that render, the primitive about to be queued
				// gets the boost when the open scope is metal.
				if (m.getMethodName().equals("queue"))
					m.replace("com.torlenor.mod.client.graphics.material.MetalMaterialBoost.applyIfMetal($1);$proceed($$);");
			}
		});
	}

	/**
	 * Point lights: no lamp halo on items lit only by a glow rune, optional falloff and intensity
	 * changes, and an optional limit on overlapping point lights.
	 */
	public static void pointLights() throws NotFoundException, CannotCompileException {
		// Not behind any setting: a flame whose modifier is a rune glow returns before drawing
		// anything.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.effects.TorchFlame", "render")
				.insertBefore("if (com.torlenor.mod.client.graphics.material.RuneGlowLight.isRuneGlow(this.modifier)) return;");
		SkloGraphics.logger.info("Rune glow: no lamp halo on items lit only by a glow rune");

		// The intensity is clamped to the range 0 to 4, e.g. 6 becomes 4 and -1 becomes 0.
		float gain = Math.max(0f, Math.min(4f, com.torlenor.mod.client.graphics.SkloGraphics.pointLightIntensity));
		// A positive falloff selects the windowed curve; otherwise the shader changes only when
		// the gain differs from 1, so the default leaves attenuation untouched.
		if (com.torlenor.mod.client.graphics.SkloGraphics.pointLightFalloff > 0f) {
			// Windowed inverse-square falloff: reaches zero at the light radius, sharpened by the
			// falloff setting and scaled by the intensity.
			float sharpness = Math.min(64f, com.torlenor.mod.client.graphics.SkloGraphics.pointLightFalloff);
			SkloGraphics.logger.info("Point-light falloff: windowed inverse-square, sharpness " + sharpness + ", intensity " + gain);
			// With x = d / radius, the window is 1 - x^4 and attenuation = window^2 / (1 +
			// sharpness x^2) times gain. For radius 10, d 5, sharpness 16, gain 1: x 0.5, window
			// 0.9375, 0.879 / 5 ≈ 0.176; at d = radius it is 0. The 0.001 floor avoids dividing by
			// a zero radius.
			com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
					"shader.pointlight.fragment",
					"float attenuation = smoothstep(lightColor.a, 0.0, d);",
					"float attenuation = smoothstep(lightColor.a, 0.0, d);\n" +
					"    {\n" +
					"        float _gpX = clamp(d / max(lightColor.a, 0.001), 0.0, 1.0);\n" +
					"        float _gpWin = 1.0 - _gpX * _gpX * _gpX * _gpX;\n" +
					"        attenuation = _gpWin * _gpWin / (1.0 + " + sharpness + " * _gpX * _gpX) * " + gain + ";\n" +
					"    }"
			);
		} else if (gain != 1f) {
			// Stock falloff, scaled by the intensity.
			SkloGraphics.logger.info("Point-light intensity " + gain);
			// Multiplies the stock smoothstep result, e.g. gain 2 doubles every light's
			// contribution.
			com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
					"shader.pointlight.fragment",
					"float attenuation = smoothstep(lightColor.a, 0.0, d);",
					"float attenuation = smoothstep(lightColor.a, 0.0, d) * " + gain + ";"
			);
		}

		// The falloff edits above are already in place; the stack limit is a separate option.
		if (!com.torlenor.mod.client.graphics.SkloGraphics.usePointLightStackLimit)
			return;

		SkloGraphics.logger.info("Limiting overlapping point lights: limit=" + com.torlenor.mod.client.graphics.SkloGraphics.pointLightStackLimit
				+ " floor=" + com.torlenor.mod.client.graphics.SkloGraphics.pointLightStackFloor);

		// diffuseOut.a carries a Rec.709 luma for the stacking composite: with batched lights the
		// brightest single light of the batch, otherwise the luma of the summed colour.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "vec3 finalColor = vec3(0.0, 0.0, 0.0);", "vec3 finalColor = vec3(0.0, 0.0, 0.0);\n    float _gpStackMax = 0.0;");
		// Each light's colour is clamped at zero and weighted by Rec.709, so a pure red light (1,
		// 0, 0) counts as 0.2126 toward the running maximum.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "finalColor += calcPointLight(lightsInfo[i * 2], lightsInfo[i * 2 + 1], worldpos, normal, sse.x, sse.y, tex.xyz);",
				"vec3 _gpStackOne = calcPointLight(lightsInfo[i * 2], lightsInfo[i * 2 + 1], worldpos, normal, sse.x, sse.y, tex.xyz);\n" +
				"        finalColor += _gpStackOne;\n" +
				"        _gpStackMax = max(_gpStackMax, dot(max(_gpStackOne, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722)));");
		// For two lights of (0.5, 0.5, 0.5) each, the batched alpha is 0.5 (the brightest one) and
		// the unbatched alpha is 1.0 (the luma of the sum); the stock code wrote 0.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit("shader.pointlight.fragment", "diffuseOut = vec4(finalColor, 0);",
				"\n#ifdef BATCH_LIGHTS\n" +
				"    diffuseOut = vec4(finalColor, _gpStackMax);\n" +
				"#else\n" +
				"    diffuseOut = vec4(finalColor, dot(max(finalColor, vec3(0.0)), vec3(0.2126, 0.7152, 0.0722)));\n" +
				"#endif\n");

		SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// The owner class is checked as well, so only the renderer's own renderPointLights
				// and the Pipeline flush are replaced.
				if (m.getMethodName().equals("renderPointLights")
						&& m.getClassName().equals("com.torrodex.client.renderer.DeferredRenderer")) {
					// The stacking renderer draws the point lights itself; the stock call runs only when it declines.
					m.replace("{ if (!com.torlenor.mod.client.graphics.shadow.PointLightStacking.render(this, $1, $2, this.renderTarget.getDepthTexture(), this.width, this.height)) $proceed($$); }");
				} else if (m.getMethodName().equals("flush")
						&& m.getClassName().equals("com.torrodex.client.renderer.backend.Pipeline")) {
					// Composite the stacked lights after the pipeline flush.
					m.replace("{ $_ = $proceed($$); com.torlenor.mod.client.graphics.shadow.PointLightStacking.composite(this.resolveFbo, $_); }");
				}
			}
		});
	}

	/**
	 * True white, grey and black dye on walls, fences, items, gear and creatures.
	 */
	public static void trueWhiteDye() throws NotFoundException, CannotCompileException {
		// Everything below depends on this one flag; the shader edits and class edits are applied
		// together or not at all.
		if (!com.torlenor.mod.client.graphics.SkloGraphics.useTrueWhiteDye)
			return;

		SkloGraphics.logger.info("Enabling true white, grey and black dye on walls, fences, items, gear and creatures");

		// The dye functions go into the mask, static and masked no-light shaders.
		String dyeFunction = TrueWhiteDye.functions();
		// The dye functions go after the snoise prototype in the two gbuffer shaders and after the
		// materialcolor uniform in the no-light shader, ahead of the lines that call them.
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.mask_gbuffer.fragment", "float snoise(vec4);", "float snoise(vec4);\n" + dyeFunction
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.mask_gbuffer.fragment", "vec4 finalColor = finalTex * actualColor;", TrueWhiteDye.maskedApply(true)
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.static_gbuffer.fragment", "float snoise(vec4);", "float snoise(vec4);\n" + dyeFunction
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.static_gbuffer.fragment", "normalOut = vec4(normalize(normal), 1);", TrueWhiteDye.staticApply()
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.masked_nolight.fragment", "uniform vec4 materialcolor;", "uniform vec4 materialcolor;\n" + dyeFunction
		);
		com.torlenor.mod.client.graphics.SkloGraphics.addShaderEdit(
				"shader.masked_nolight.fragment", "vec4 finalColor = finalTex * actualColor;", TrueWhiteDye.maskedApply(false)
		);

		// Walls and fences: the colour of the normal render pass is derived from the structure's own colour field.
		for (String structure : new String[] { "WallData", "FenceData" }) {
			// Each structure's own colour field is read inside its renderClose.
			String colorField = structure.equals("WallData") ? "wallColor" : "fenceColor";
			// Before renderClose runs, the colour argument $3 is replaced only when the mode
			// argument $4 is RENDER_NORMAL; any Throwable is swallowed before the assignment, so
			// $3 keeps its original value.
			SkloGraphics.classPool.get("com.torrodex.client.renderer.structures." + structure)
					.getDeclaredMethod("renderClose").insertBefore(
							"try { if ($4 == com.torrodex.client.renderer.ModelRenderMode.RENDER_NORMAL) $3 = com.torlenor.mod.client.graphics.material.TrueWhiteDye.structure(this." + colorField + ", $3); } catch (Throwable _twT) { }"
					);
		}

		// Ground items: the primary colour through getRenderColor, the secondary colour at each read in render.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.GroundItemCellRenderable", "getRenderColor").insertAfter(
				"try { $_ = com.torlenor.mod.client.graphics.material.TrueWhiteDye.groundItem(this.item.getColor(), $_); } catch (Throwable _twT) { }"
		);
		// Every render overload is covered; unlike the other dye hooks, the secondary call has no
		// try block, so its exceptions reach render.
		for (CtMethod renderMethod : SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.GroundItemCellRenderable").getDeclaredMethods("render")) {
			renderMethod.instrument(new ExprEditor() {
				@Override
				public void edit(FieldAccess f) throws CannotCompileException {
					if (f.isReader() && f.getFieldName().equals("secondaryColor"))
						f.replace("$_ = com.torlenor.mod.client.graphics.material.TrueWhiteDye.secondary($proceed());");
				}
			});
		}

		// Mobiles: vehicles and other non-creatures get the same treatment; creatures keep their colours.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.MobileModelRenderable", "getRenderColor").insertAfter(
				"try { if (!this.isCreature && !this.isTransparent()) $_ = com.torlenor.mod.client.graphics.material.TrueWhiteDye.vehicle($_, this.paintRed, this.paintGreen, this.paintBlue, this.paintAlpha); } catch (Throwable _twT) { }"
		);
		SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.MobileModelRenderable").getDeclaredMethod("render").instrument(new ExprEditor() {
			@Override
			public void edit(FieldAccess f) throws CannotCompileException {
				// The creature test runs at every read, so creatures always get the raw secondary
				// colour.
				if (f.isReader() && f.getFieldName().equals("secondaryColor"))
					f.replace("$_ = this.isCreature ? $proceed() : com.torlenor.mod.client.graphics.material.TrueWhiteDye.secondary($proceed());");
			}
		});

		// Attached items and worn armour: their colours are converted once, where they are set.
		for (CtConstructor ctor : SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.AttachedCellRenderable").getDeclaredConstructors()) {
			// Appended to every constructor, so both colours are converted after the body has set
			// them.
			ctor.insertAfter(
					"try { this.color = com.torlenor.mod.client.graphics.material.TrueWhiteDye.equipment(this.color); this.secondaryColor = com.torlenor.mod.client.graphics.material.TrueWhiteDye.equipment(this.secondaryColor); } catch (Throwable _twT) { }"
			);
		}
		// The slot index $1 is checked against color only; if secondaryColor is shorter, the catch
		// swallows the failure, leaving the primary colour converted and the secondary colour not.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.PlayerArmorEquipement", "addEquipement").insertAfter(
				"try { if ($1 >= 0 && $1 < this.color.length) { this.color[$1] = com.torlenor.mod.client.graphics.material.TrueWhiteDye.equipment(this.color[$1]); this.secondaryColor[$1] = com.torlenor.mod.client.graphics.material.TrueWhiteDye.equipment(this.secondaryColor[$1]); } } catch (Throwable _twT) { }"
		);

		// Collada models: both colour arguments are adjusted per pass.
		for (String renderMethod : new String[] { "renderTriangleList", "renderGPUSkinningTriangleList" }) {
			// The colour arguments $3 and $5 are each passed through forPass with $1 and $11,
			// before either rendering method uses them.
			com.torlenor.mod.client.graphics.SkloGraphics.resolveMethod(
					"com.torrodex.client.renderer.model.collada.ColladaModelRender", renderMethod
			).insertBefore(
					"try { $3 = com.torlenor.mod.client.graphics.material.TrueWhiteDye.forPass($3, $1, $11); $5 = com.torlenor.mod.client.graphics.material.TrueWhiteDye.forPass($5, $1, $11); } catch (Throwable _twT) { }"
			);
		}
	}
}

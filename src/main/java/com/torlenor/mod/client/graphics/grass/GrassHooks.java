/*
 * Patches the game client's grass and decoration rendering with Javassist. translucency adds a
 * backlit term to the lighting pass for pixels the grass shaders tag in sse.b. widerGrass replaces
 * the decoration renderer's chunk grid with WiderGrassChunks and the cell renderer's tile
 * decoration job with WiderDecorations. stylizedGrass joins GrassField (decoration renderer draw,
 * dirty tracking, material preload, vanilla decorator filter) and GrassGround (terrain blend,
 * per-frame grid), and splices the shared GLSL into the grass and terrain shaders. windAndFlowers
 * gives vanilla grass a floor of idle sway and hands the flower settings to the flower shaders.
 * decorationOverlap sends tile decorators and chunk sprites through DiagonalDecorations and
 * TileDecorationOverlap. Each installer returns at once when its settings are off.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.weather.DeepSnowShader;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

/**
 * Bytecode hooks for grass, flowers and tile decorations.
 */
public final class GrassHooks {

	private static final String DECORATION_RENDERER = "com.torrodex.client.renderer.terrain.decorator.DecorationRenderer";
	private static final String DECORATION_CHUNK = "com.torrodex.client.renderer.terrain.decorator.DecorationChunk";
	private static final String TILE_DECORATOR = "com.torrodex.client.renderer.terrain.decorator.decorators.TileDecorator";
	private static final String CELL_RENDERER = "com.torrodex.client.renderer.cell.CellRenderer";

	/**
	 * Anchor comment in the mod's own grass shaders where the shared grass GLSL is spliced in, the
	 * same scheme as the crop and rain simulation shaders.
	 */
	private static final String GRASS_COMMON_ANCHOR = "// GP_GRASS_COMMON";
	/** Anchor comment in the mod's flower shaders for the flower settings. */
	private static final String FLOWER_PARAMS_ANCHOR = "// GP_FLOWER_PARAMS";

	/**
	 * The sse.b band the grass shaders write (GrassGround.FRAGMENT_BLEND writes -0.25): the winter
	 * edits test the same band before turning snowy grass back into terrain.
	 */
	private static final String GRASS_TAG = "step(-0.4, sse.b) * step(sse.b, -0.1)";

	private GrassHooks() {
	}

	/**
	 * Backlit grass: where the G-buffer carries the grass tag, light coming from behind the
	 * blades shines through them. The emissive anchor is repeated first, so the edits other
	 * installers make to the same line keep matching.
	 */
	public static void translucency() throws NotFoundException, CannotCompileException {
		if (!SkloGraphics.useGrassTranslucency || SkloGraphics.grassTranslucencyStrength <= 0.0f) {
			return;
		}
		SkloGraphics.logger.info("Enabling grass translucency (backlit grass, strength "
				+ SkloGraphics.grassTranslucencyStrength + ")");
		SkloGraphics.addShaderEdit("shader.dirlight.fragment", "float emissive = sse.b;",
				"float emissive = sse.b;\n"
						+ "    float _gpGrassLit = " + GRASS_TAG + ";");
		// The transmitted light follows the same through-the-leaf term as the impostor relight:
		// strongest when the sun sits right behind the blades as seen from the eye, with a small
		// diffuse share so grass never goes flat against the light. Shadowed grass transmits
		// nothing.
		SkloGraphics.addShaderEdit("shader.dirlight.fragment",
				"finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);",
				"if (_gpGrassLit > 0.5) {\n"
						+ "        float _gpGrassBack = pow(clamp(dot(-_eyedir, lightdir), 0.0, 1.0), 4.0);\n"
						+ "        finalColor.xyz += lightcolor.xyz * tex.xyz * shadow * (0.15 + 0.85 * _gpGrassBack) * "
						+ SkloGraphics.glslFloat(Math.min(2.0f, SkloGraphics.grassTranslucencyStrength)) + ";\n"
						+ "    }\n"
						+ "    finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);");
	}

	/**
	 * Wider grass: WiderGrassChunks takes over the decoration renderer's chunk grid, which keeps
	 * its dirty tracking but no longer draws chunks of its own. Wider decorations: the cell
	 * renderer's tile decoration job is replaced by WiderDecorations.
	 */
	public static void widerGrass() throws NotFoundException, CannotCompileException {
		if (SkloGraphics.useWiderGrass) {
			SkloGraphics.logger.info("Enabling wider grass: " + (2 * SkloGraphics.grassChunkRadius + 1) + "x"
					+ (2 * SkloGraphics.grassChunkRadius + 1) + " decoration chunks around the player");
			CtClass renderer = SkloGraphics.classPool.get(DECORATION_RENDERER);
			// Every DecorationChunk.render call the renderer makes is dropped, so only the wider
			// grid below is drawn and no tile is drawn twice.
			final int[] dropped = {0};
			renderer.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if (m.getMethodName().equals("render") && m.getClassName().equals(DECORATION_CHUNK)) {
						dropped[0]++;
						m.replace("{ }");
					}
				}
			});
			if (dropped[0] == 0) {
				SkloGraphics.logger.warning("Wider grass: DecorationRenderer draws no DecorationChunk directly,"
						+ " vanilla chunks may be drawn as well");
			}
			renderer.getDeclaredMethod("execute").insertBefore(
					"com.torlenor.mod.client.graphics.grass.WiderGrassChunks.render($1);");
			renderer.getDeclaredMethod("terrainUpdated").insertBefore(
					"com.torlenor.mod.client.graphics.grass.WiderGrassChunks.markDirty($1, $2, $3, $4);");
			renderer.getDeclaredMethod("setAllDirty").insertBefore(
					"com.torlenor.mod.client.graphics.grass.WiderGrassChunks.markAllDirty();");
			// The grid follows the player once per game tick.
			SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "tick").insertAfter(
					"com.torlenor.mod.client.graphics.grass.WiderGrassChunks.gameTick(this.world);");
		}

		if (SkloGraphics.useWiderDecorations) {
			SkloGraphics.logger.info("Enabling wider tile decorations within " + SkloGraphics.decorationRadius
					+ " tiles of the player");
			// The job is the CellRenderer inner class whose execute fetches the tile decorators;
			// it is found by what it does, as the vegetation job is found by its name elsewhere.
			CtMethod job = null;
			for (CtClass inner : SkloGraphics.classPool.get(CELL_RENDERER).getDeclaredClasses()) {
				CtMethod execute;
				try {
					execute = inner.getDeclaredMethod("execute");
				} catch (NotFoundException e) {
					continue;
				}
				if (callsMethod(execute, "getTileDecorators")) {
					job = execute;
					break;
				}
			}
			if (job == null) {
				throw new NotFoundException("CellRenderer inner job calling TileDecorator.getTileDecorators");
			}
			// WiderDecorations reaches the cell renderer through the job's this$0 and clears the
			// secondary light manager itself, as the replaced body did.
			job.setBody("{ com.torlenor.mod.client.graphics.terrain.WiderDecorations.render($1, this); }");
		}
	}

	/**
	 * Stylized grass: GrassField draws with the decoration renderer and drops the vanilla grass
	 * decorators it covers, GrassGround keeps the ground grid and blends the grass colour into the
	 * terrain. The shared GLSL goes into the grass shaders and, with the ground blend, into the
	 * terrain G-buffer shader ahead of the sharp-ground edits that extend it.
	 */
	public static void stylizedGrass() throws NotFoundException, CannotCompileException {
		if (!SkloGraphics.useStylizedGrass) {
			return;
		}
		SkloGraphics.logger.info("Enabling stylized grass and flowers (" + SkloGraphics.grassDensity
				+ " blades per tile, out to " + SkloGraphics.grassRenderDistance + " m)");

		// Shared blocks of the grass programs: meadow tint, the common grass GLSL and the snow
		// declarations DeepSnow binds into them. The far programs add their block uniforms.
		String snow = winterGlsl();
		String common = GrassMeadow.glsl() + GrassField.COMMON_GLSL + snow;
		SkloGraphics.addShaderEdit("shader.modGrass.vertex", GRASS_COMMON_ANCHOR, common);
		SkloGraphics.addShaderEdit("shader.modGrassFlower.vertex", GRASS_COMMON_ANCHOR, common);
		SkloGraphics.addShaderEdit("shader.modGrassFar.vertex", GRASS_COMMON_ANCHOR, common + GrassFar.FAR_UNIFORMS);
		SkloGraphics.addShaderEdit("shader.modGrassFlowerFar.vertex", GRASS_COMMON_ANCHOR, common + GrassFar.FAR_UNIFORMS);

		if (SkloGraphics.useGrassGroundBlend) {
			SkloGraphics.logger.info("Blending the grass field colour into the terrain (strength "
					+ SkloGraphics.grassGroundBlendStrength + ")");
			String frag = "shader.terrain_gbuffer.fragment";
			// The uniforms come first because the colour helpers read gpgA, gpgB and gpgE.
			SkloGraphics.addShaderEdit(frag, "void main()",
					GrassGround.FRAGMENT_UNIFORMS + GrassField.COLOR_GLSL + "void main()");
			// The blend runs after the wet-ground terrain marker and before the winter edits, which
			// turn snowy grass back into terrain, and the puddle packing that follows sseOut.
			SkloGraphics.addShaderEdit(frag, "sseOut = sse;", GrassGround.FRAGMENT_BLEND + "    sseOut = sse;");
		}
		// Ground primitives get the grid textures; attach itself checks the blend setting.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.TerrainLod", "renderBlock")
				.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if (m.getMethodName().equals("queue")) {
							m.replace("{ if ($0.isDeferred())"
									+ " com.torlenor.mod.client.graphics.grass.GrassGround.attach($1);"
									+ "$proceed($$); }");
						}
					}
				});
		// The ground grid, tint and blend uniforms are refreshed once per frame before the
		// terrain textures are patched.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderWorld")
				.instrument(new ExprEditor() {
					@Override
					public void edit(MethodCall m) throws CannotCompileException {
						if (m.getMethodName().equals("patchTerrainPrimitiveTextures")) {
							m.replace("{ com.torlenor.mod.client.graphics.grass.GrassGround.updateGL(this.world,"
									+ " this.getCameraX(), this.getCameraZ());"
									+ "$proceed($$); }");
						}
					}
				});

		// Materials load once the sky is set up, the point where the crop material loads too.
		SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.sky.SkyRenderer", "init")
				.insertAfter("if (com.torrodex.client.util.GLHelper.useDeferredShading())"
						+ "    com.torlenor.mod.client.graphics.grass.GrassField.preload();");
		CtClass renderer = SkloGraphics.classPool.get(DECORATION_RENDERER);
		renderer.getDeclaredMethod("execute").insertAfter(
				"com.torlenor.mod.client.graphics.grass.GrassField.render($1, this);");
		renderer.getDeclaredMethod("terrainUpdated").insertBefore(
				"com.torlenor.mod.client.graphics.grass.GrassField.markDirty($1, $2, $3, $4);");
		renderer.getDeclaredMethod("setAllDirty").insertBefore(
				"com.torlenor.mod.client.graphics.grass.GrassField.markAllDirty();");
		// Tiles the stylized grass covers hand out no vanilla decorator.
		SkloGraphics.resolveMethod(TILE_DECORATOR, "getTileDecorators").insertAfter(
				"$_ = (" + TILE_DECORATOR + ") com.torlenor.mod.client.graphics.grass.GrassField"
						+ ".filterDecorator($_, $2, $3);");
	}

	/**
	 * Idle wind: vanilla grass reads the weather's wind force when it sways; a calm day still
	 * moves it by grassIdleWindStrength, keeping the wind's sign. Flowers: the flower shaders get
	 * the flower switch and their night brightness.
	 */
	public static void windAndFlowers() throws NotFoundException, CannotCompileException {
		if (SkloGraphics.useGrassIdleWind && SkloGraphics.grassIdleWindStrength > 0.0f) {
			SkloGraphics.logger.info("Enabling idle wind on grass (at least " + SkloGraphics.grassIdleWindStrength
					+ " wind force)");
			final int[] reads = {0};
			SkloGraphics.classPool.get(DECORATION_RENDERER).instrument(new ExprEditor() {
				@Override
				public void edit(FieldAccess f) throws CannotCompileException {
					if (f.isReader() && f.getFieldName().equals("windForce")
							&& f.getClassName().endsWith("Weather")) {
						reads[0]++;
						f.replace("{ float gpW = $proceed();"
								+ " float gpI = com.torlenor.mod.client.graphics.SkloGraphics.grassIdleWindStrength;"
								+ " $_ = java.lang.Math.abs(gpW) < gpI ? (gpW < 0.0f ? -gpI : gpI) : gpW; }");
					}
				}
			});
			if (reads[0] == 0) {
				SkloGraphics.logger.warning("Grass idle wind: DecorationRenderer reads no Weather.windForce");
			}
		}
		if (SkloGraphics.useMoreFlowers) {
			SkloGraphics.logger.info("Enabling more flowers (night brightness " + SkloGraphics.flowerNightBrightness + ")");
			String params = "const float GP_MORE_FLOWERS = 1.0;\n"
					+ "const float GP_FLOWER_NIGHT = " + SkloGraphics.glslFloat(Math.max(0.0f, SkloGraphics.flowerNightBrightness)) + ";\n";
			SkloGraphics.addShaderEdit("shader.modGrassFlower.vertex", FLOWER_PARAMS_ANCHOR, params);
			SkloGraphics.addShaderEdit("shader.modGrassFlower.fragment", FLOWER_PARAMS_ANCHOR, params);
			SkloGraphics.addShaderEdit("shader.modGrassFlowerFar.vertex", FLOWER_PARAMS_ANCHOR, params);
			SkloGraphics.addShaderEdit("shader.modGrassFlowerFar.fragment", FLOWER_PARAMS_ANCHOR, params);
		}
	}

	/**
	 * Tile decorations across tile seams. On diagonal tiles (with the diagonal tile blend) a tile
	 * without decorators borrows its grass quarter's and its sprites are culled to the grass side;
	 * near seams between different ground textures sprites are shifted over the seam.
	 */
	public static void decorationOverlap() throws NotFoundException, CannotCompileException {
		final boolean diagonal = SkloGraphics.useHardSurfaceTileBlend && SkloGraphics.useOrganicTileBlend;
		final boolean overlap = SkloGraphics.useOrganicTileBlend
				&& SkloGraphics.decorationOverlapChance > 0.0f && SkloGraphics.decorationOverlapDistance > 0.0f;
		if (!diagonal && !overlap) {
			return;
		}
		if (diagonal) {
			SkloGraphics.logger.info("Enabling decorations on diagonal tiles (grass side only)");
			SkloGraphics.resolveMethod(TILE_DECORATOR, "getTileDecorators").insertAfter(
					"$_ = (" + TILE_DECORATOR + ") com.torlenor.mod.client.graphics.terrain.DiagonalDecorations"
							+ ".decorator($_, $1, $2, $3);");
		}
		if (overlap) {
			SkloGraphics.logger.info("Enabling cross-tile decoration overlap (chance "
					+ SkloGraphics.decorationOverlapChance + ", up to " + SkloGraphics.decorationOverlapDistance + ")");
		}
		// Each tile's sprites are post-processed where the chunk collects them: the returned count
		// is filtered first, then the kept sprites may slide over the seams. The random sequence
		// is seeded per tile, so a rebuilt chunk places its blades the same way.
		StringBuilder after = new StringBuilder("{ $_ = $proceed($$);");
		if (diagonal) {
			after.append(" $_ = com.torlenor.mod.client.graphics.terrain.DiagonalDecorations.filter($_, $1, $2, $3, this.world);");
		}
		if (overlap) {
			after.append(" if ($_ > 0 && this.world != null) {")
					.append("   com.torrodex.client.game.NearTerrainDataBuffer gpBuf = this.world.getNearTerrainBuffer();")
					.append("   boolean gpW = com.torlenor.mod.client.graphics.terrain.TileDecorationOverlap.differs(gpBuf, $2, $3, -1, 0);")
					.append("   boolean gpE = com.torlenor.mod.client.graphics.terrain.TileDecorationOverlap.differs(gpBuf, $2, $3, 1, 0);")
					.append("   boolean gpN = com.torlenor.mod.client.graphics.terrain.TileDecorationOverlap.differs(gpBuf, $2, $3, 0, -1);")
					.append("   boolean gpS = com.torlenor.mod.client.graphics.terrain.TileDecorationOverlap.differs(gpBuf, $2, $3, 0, 1);")
					.append("   if (gpW || gpE || gpN || gpS) {")
					.append("     java.util.Random gpR = new java.util.Random(gpBuf.getRandomSeed($2, $3) ^ 0x5DEECE66DL);")
					.append("     for (int gpI = 0; gpI < $_; gpI++) {")
					.append("       com.torrodex.client.renderer.terrain.decorator.DecoratorSprite gpSp = $1[gpI];")
					.append("       float[] gpC = com.torlenor.mod.client.graphics.terrain.TileDecorationOverlap.overlapBlade(")
					.append("           gpSp.getX0(), gpSp.getY0(), gpSp.getX1(), gpSp.getY1(), $2 * 4.0f, $3 * 4.0f,")
					.append("           gpW, gpE, gpN, gpS, gpR);")
					.append("       gpSp.setPosition(gpC[0], gpC[1], gpC[2], gpC[3]);")
					.append("     }")
					.append("   }")
					.append(" } }");
		} else {
			after.append(" }");
		}
		final String replacement = after.toString();
		final int[] calls = {0};
		SkloGraphics.resolveMethod(DECORATION_CHUNK, "setOffsetAndUpdateSprites").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("addSprites")) {
					calls[0]++;
					m.replace(replacement);
				}
			}
		});
		if (calls[0] == 0) {
			SkloGraphics.logger.warning("Decoration overlap: DecorationChunk.setOffsetAndUpdateSprites"
					+ " makes no addSprites call");
		}
	}

	/** Snow declarations for the grass programs, matching what DeepSnow binds into them. */
	private static String winterGlsl() {
		if (!DeepSnowShader.winterGroundEnabled()) {
			return "";
		}
		return DeepSnowShader.deepSnowEnabled()
				? DeepSnowShader.TERRAIN_UNIFORMS + DeepSnowShader.TERRAIN_FUNCTIONS
				: DeepSnowShader.WINTER_UNIFORMS + DeepSnowShader.WHITE_FUNCTION;
	}

	/** Whether the method's body calls a method of that name. */
	private static boolean callsMethod(CtMethod method, final String name) throws CannotCompileException {
		final boolean[] found = {false};
		method.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) {
				if (m.getMethodName().equals(name)) {
					found[0] = true;
				}
			}
		});
		return found[0];
	}
}

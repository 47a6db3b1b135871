/*
 * Rewrites game-client renderer classes with Javassist so that tree and bush rendering follows the
 * SkloGraphics settings imported statically above. widerTrees replaces the cell grid's close and
 * distance logic. billboardTrees sends billboard building and drawing through the mod's shading,
 * facing and baked-atlas helpers, and can add a model/billboard crossfade band. distantTrees adds
 * a far billboard ring, with optional water reflections and baked-impostor relighting in the
 * lighting shader. Each method acts only when its flag is set, and widerTrees must run before
 * billboardTrees, because its setBody on CellRenderer.updatePos would wipe out the TreeFade.update
 * call that the crossfade block appends there.
 */
package com.torlenor.mod.client.graphics.tree;

import static com.torlenor.mod.client.graphics.SkloGraphics.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

/**
 * Holds only static patch routines, and the private constructor prevents instances.
 */
public final class TreeHooks {

	private TreeHooks() {

	}

	/**
	 * Both methods are replaced outright with setBody, so any edits made earlier to their bodies
	 * are lost.
	 */
	public static void widerTrees() throws NotFoundException, CannotCompileException {
		if (useWiderTrees) {
			logger.info("Widening pretty-tree (non-billboard) render radius to " + treeCloseRadius + " cells");

			// The new updatePos recentres on the player's cell by dividing the world position by
			// 64 and flooring it. It then walks a 16 by 16 grid of offsets from -8 to 7 on each
			// axis. Each surface and cave cell gets its Chebyshev distance, and is marked close
			// when everythingIsClose is set or when both offsets lie within treeCloseRadius.
			// Example with r = 4: grid index (3, 12) gives offsets (-5, 4) and distance 5, and is
			// not close because -5 < -4. Any r of 8 or more marks the whole grid close.
			resolveMethod("com.torrodex.client.renderer.cell.CellRenderer", "updatePos").setBody(
			"{" +
					"  int newXPos = com.torrodex.math.WMath.floor(this.world.getPlayerPosX() / 64.0f);" +
					"  int newYPos = com.torrodex.math.WMath.floor(this.world.getPlayerPosY() / 64.0f);" +
					"  if (newXPos != this.xPos || newYPos != this.yPos) {" +
					"    this.setPos(newXPos, newYPos);" +
					"  }" +
					"  int r = com.torlenor.mod.client.graphics.SkloGraphics.treeCloseRadius;" +
					"  for (int x = 0; x < 16; ++x) {" +
					"    for (int y = 0; y < 16; ++y) {" +
					"      int xd = x - 8;" +
					"      int yd = y - 8;" +
					"      boolean isClose = this.everythingIsClose || (xd >= -r && xd <= r" +
							" && yd >= -r && yd <= r);" +
					"      int distance = java.lang.Math.max(java.lang.Math.abs(xd), java.lang.Math.abs(yd));" +
					"      int xCellPos = this.xPos + xd;" +
					"      int yCellPos = this.yPos + yd;" +
					"      com.torrodex.client.renderer.cell.Cell surfaceCell = this.getSurfaceCell(xCellPos, yCellPos);" +
					"      surfaceCell.setDistance(distance, isClose);" +
					"      com.torrodex.client.renderer.cell.Cell caveCell = this.getCaveCell(xCellPos, yCellPos);" +
					"      caveCell.setDistance(distance, isClose);" +
					"    }" +
					"  }" +
					"}"
					);


			// A cell keeps its trees while its distance is at most twice the larger of the
			// tree-distance option and treeCloseRadius, plus one. Example: option 2 and radius 3
			// give a cap of 3 and a limit of 7. Any cap of 4 or more gives a limit of 9, which
			// exceeds the grid's largest distance of 8, so every cell qualifies.
			resolveMethod("com.torrodex.client.renderer.cell.Cell", "shouldRenderTrees").setBody(
			"{" +
					"  int cap = java.lang.Math.max(com.torrodex.client.options.Options.treeRenderingDistance.value(), com.torlenor.mod.client.graphics.SkloGraphics.treeCloseRadius);" +
					"  return this.distance <= cap * 2 + 1;" +
					"}"
					);
		}
	}

	public static void billboardTrees() throws NotFoundException, CannotCompileException {
		if (useBillboardTreeShading) {
			logger.info("Enabling faked-volume shading and per-corner normals on billboard trees");

			// Both billboard preparers now hand the TreePosition and their first argument to
			// BillboardTreeShading and return whatever it returns.
			resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "prepareBillboard")
			.setBody("return com.torlenor.mod.client.graphics.tree.BillboardTreeShading.prepareBillboard(this, $1);");
			resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "prepareBillboardCross")
			.setBody("return com.torlenor.mod.client.graphics.tree.BillboardTreeShading.prepareBillboardCross(this, $1);");

			CtClass surfaceCellClass = classPool.get("com.torrodex.client.renderer.cell.SurfaceCell");
			// The replaced static initializer assigns the two shared materials only under deferred
			// shading. It tries the mod's billboard-tree material first, and logs and notifies
			// BillboardFacing when that loads. When the load returns null or throws, it falls back
			// to the stock static gbuffer material. The flag is checked again here because this
			// code runs when SurfaceCell initialises, not when the patch is applied.
			surfaceCellClass.getClassInitializer().setBody(
					"{" +
							"  if (com.torrodex.client.util.GLHelper.useDeferredShading()) {" +
							// Fall back to the vanilla tree shader if the billboard material does not resolve.
							"    com.torrodex.client.renderer.Material mat = null;" +
							"    if (com.torlenor.mod.client.graphics.SkloGraphics.useBillboardTreeShading) {" +
							"      try {" +
							"        mat = com.torrodex.client.renderer.Material.load(\"material.modBillboardTree\");" +
							"        if (mat == null) {" +
							"          java.util.logging.Logger.getLogger(\"com.torlenor.mod.client.graphics.SkloGraphics\").severe(\"BillboardTree: material.modBillboardTree failed to resolve (Material.load returned null) - falling back to vanilla gbuffer.static\");" +
							"        } else {" +
							"          java.util.logging.Logger.getLogger(\"com.torlenor.mod.client.graphics.SkloGraphics\").info(\"BillboardTree: material.modBillboardTree loaded OK, billboard trees will use the custom shader\");" +
							"          com.torlenor.mod.client.graphics.tree.BillboardFacing.onBillboardMaterialLoaded();" +
							"        }" +
							"      } catch (java.lang.Throwable t) {" +
							"        java.util.logging.Logger.getLogger(\"com.torlenor.mod.client.graphics.SkloGraphics\").severe(\"BillboardTree: material.modBillboardTree load threw, falling back to vanilla gbuffer.static: \" + t);" +
							"        mat = null;" +
							"      }" +
							"    }" +
							"    if (mat == null) {" +
							"      mat = com.torrodex.client.renderer.Material.load(\"material.gbuffer.static\");" +
							"    }" +
							"    com.torrodex.client.renderer.cell.SurfaceCell.materialTreeDeferred = mat.instance();" +
							"    com.torrodex.client.renderer.cell.SurfaceCell.materialReflection = " +
									"com.torrodex.client.renderer.Material.load(\"material.forward_dirlight\", \"#define PLANE_REFLECTION\").instance();" +
							"  }" +
							"}"
							);

			// Records how the cell's billboard vertices were last built: the BillboardFacing
			// generation, whether GPU facing was active, and whether beginBuild reported a baked
			// build. Integer.MIN_VALUE marks a cell that prepareUglyTrees has not yet built.
			surfaceCellClass.addField(CtField.make("public int gpBillboardGeneration = Integer.MIN_VALUE;", surfaceCellClass));
			surfaceCellClass.addField(CtField.make("public boolean gpBillboardBaked = false;", surfaceCellClass));
			surfaceCellClass.addField(CtField.make("public boolean gpBillboardGpu = false;", surfaceCellClass));

			CtMethod prepareUglyTrees = resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "prepareUglyTrees");
			// The snapshot is taken before the vanilla build runs, so renderBillboardTrees later
			// draws with the same GPU and baked choice the vertices were built with.
			prepareUglyTrees.insertBefore(
					"this.gpBillboardGeneration = com.torlenor.mod.client.graphics.tree.BillboardFacing.generation();" +
					"this.gpBillboardGpu = com.torlenor.mod.client.graphics.tree.BillboardFacing.gpuActive();" +
					"this.gpBillboardBaked = com.torlenor.mod.client.graphics.tree.BillboardFacing.beginBuild();"
					);
			// Passing true runs endBuild as a finally block, so every beginBuild gets its endBuild
			// even when the build throws.
			prepareUglyTrees.insertAfter(
					"com.torlenor.mod.client.graphics.tree.BillboardFacing.endBuild();",
					true
					);

			CtMethod updateTrees = resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "updateTrees");
			// If the generation has changed since the cell's last build, its tree vertices are
			// marked dirty, which forces a rebuild with the new facing state. Uninitialised cells
			// are left to their normal first build.
			updateTrees.insertBefore(
					"if (this.initialized && this.gpBillboardGeneration != com.torlenor.mod.client.graphics.tree.BillboardFacing.generation()) {" +
					"  this.treeVertexDirty = true;" +
					"}"
					);

			// Inside updateTrees, every dotProduct call yields 1.0f for cells built with GPU
			// facing, and is evaluated normally otherwise.
			updateTrees.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					if (m.getMethodName().equals("dotProduct")) {
						m.replace("$_ = this.gpBillboardGpu ? 1.0f : $proceed($$);");
					}
				}
			});

			// The new renderBillboardTrees queues trees and bushes through NearBillboards instead
			// of drawing them here. Both share this.vbo: trees take the first usedTreeVertex
			// vertices and bushes start at that offset, so 120 tree and 40 bush vertices put the
			// bushes at offset 120 with count 40. A reflection pass that has no reflection
			// material skips both. Trees use the baked per-season atlas and material only when the
			// cell was built baked and the baker and material are ready. Otherwise deferred passes
			// use materialTreeDeferred, reflection passes use reflectMat, and any other pass gets
			// null.
			resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "renderBillboardTrees")
			.setBody(
					"{" +
							"  if (!this.initialized) return;" +
							"  if (this.usedTreeVertex == 0 && this.usedBushVertex == 0) return;" +

							"  boolean gpu = this.gpBillboardGpu;" +
							"  com.torrodex.client.renderer.MaterialInstance reflectMat = gpu" +
							"      ? com.torlenor.mod.client.graphics.tree.BillboardFacing.getReflectMaterial()" +
							"      : com.torrodex.client.renderer.cell.SurfaceCell.materialReflection;" +

							// Trees.
							"  if (this.usedTreeVertex > 0 && !($1.isReflection() && reflectMat == null)) {" +
							// Per-season baked atlas textures (albedo/normal/light), used only when
							// this cell was built baked and the bake and its material are ready.
							"    boolean useBaked = this.gpBillboardBaked" +
							"        && com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.isReady()" +
							"        && com.torlenor.mod.client.graphics.tree.DistantTreeCell.getBakedMaterial() != null;" +
							"    com.torrodex.client.resources.textures.Texture t0 = com.torrodex.client.renderer.cell.TreePosition.treeTexture;" +
							"    com.torrodex.client.resources.textures.Texture t1 = null;" +
							"    com.torrodex.client.resources.textures.Texture t2 = null;" +
							"    if (useBaked) {" +
							"      com.torrodex.client.game.SeasonManager.Season season = this.world.getSeasonManager().getSeason();" +
							"      t0 = com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.getAlbedoTexture(season);" +
							"      t1 = com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.getNormalTexture(season);" +
							"      t2 = com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.getLightTexture(season);" +
							"    }" +
							"    com.torrodex.client.renderer.MaterialInstance mat = null;" +
							"    if ($1.isDeferred() && useBaked) {" +
							"      mat = com.torlenor.mod.client.graphics.tree.DistantTreeCell.getBakedMaterial();" +
							"    } else if ($1.isDeferred() && com.torrodex.client.renderer.cell.SurfaceCell.materialTreeDeferred != null) {" +
							"      mat = com.torrodex.client.renderer.cell.SurfaceCell.materialTreeDeferred;" +
							"    } else if ($1.isReflection()) {" +
							"      mat = reflectMat;" +
							"    }" +
							"    com.torlenor.mod.client.graphics.tree.NearBillboards.queue($1, this.vbo, 0, this.usedTreeVertex, t0, t1, t2, mat, gpu, this.billboardState, this.usePrettyTrees);" +
							"  }" +
							// Bushes.
							"  if (this.usedBushVertex > 0 && !($1.isReflection() && reflectMat == null)) {" +
							"    com.torrodex.client.renderer.MaterialInstance bushMat = null;" +
							"    if ($1.isDeferred() && com.torrodex.client.renderer.cell.SurfaceCell.materialTreeDeferred != null) {" +
							"      bushMat = com.torrodex.client.renderer.cell.SurfaceCell.materialTreeDeferred;" +
							"    } else if ($1.isReflection()) {" +
							"      bushMat = reflectMat;" +
							"    }" +
							"    com.torlenor.mod.client.graphics.tree.NearBillboards.queue($1, this.vbo, this.usedTreeVertex" +
							", this.usedBushVertex, com.torrodex.client.renderer.cell.TreePosition.bushTexture, null, null, bushMat, gpu, this.billboardState, this.usePrettyTrees);" +
							"  }" +
							"}"
							);
		}

		// The crossfade also requires billboard shading, because it draws the band through the
		// renderBillboardTrees body installed above.
		if (useBillboardTreeShading && useTreeCrossfade) {
			logger.info("Enabling 3D tree / billboard crossfade band of " + treeCrossfadeWidth + " tiles");

			CtClass treePositionClass = classPool.get("com.torrodex.client.renderer.cell.TreePosition");
			// Added so that the patched renderModelTrees can ask TreeFade, using the tree's x and
			// y, whether this model tree is still shown.
			treePositionClass.addMethod(CtNewMethod.make(
					"public boolean gpPrettyVisible() {" +
							"  return com.torlenor.mod.client.graphics.tree.TreeFade.prettyVisible(this.x, this.y);" +
							"}",
							treePositionClass
					));

			// Appended after the grid update so that TreeFade sees the new centre. It passes
			// treeCloseRadius when wider trees are on and the literal 1 otherwise.
			resolveMethod("com.torrodex.client.renderer.cell.CellRenderer", "updatePos").insertAfter(
					"com.torlenor.mod.client.graphics.tree.TreeFade.update(this.world, this.xPos, this.yPos, " +
							(useWiderTrees ? "com.torlenor.mod.client.graphics.SkloGraphics.treeCloseRadius" : "1") +
							", this.everythingIsClose);"
					);

			// While a crossfade band is active, prepareTreeBuffers sees usePrettyTrees as false.
			resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "prepareTreeBuffers").instrument(new ExprEditor() {
				@Override
				public void edit(FieldAccess f) throws CannotCompileException {
					// Only reads are rewritten, so writes to usePrettyTrees keep the real value,
					// which the updateTrees hooks below still test.
					if (f.isReader() && f.getFieldName().equals("usePrettyTrees")) {
						f.replace("$_ = $proceed() && !com.torlenor.mod.client.graphics.tree.TreeFade.crossfadeActive();");
					}
				}
			});

			CtMethod updateTreesFade = resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "updateTrees");
			// An uninitialised pretty-tree cell that has trees gets its buffers prepared while the
			// fade is active, and prepareTreeBuffers then reads usePrettyTrees as false. Because
			// this was inserted later, it runs before the generation check that billboardTrees
			// added.
			updateTreesFade.insertBefore(
					"if (this.usePrettyTrees && !this.initialized && this.trees.size() > 0 && " +
							"com.torlenor.mod.client.graphics.tree.TreeFade.crossfadeActive()) {" +
							"  this.prepareTreeBuffers();" +
							"}"
					);
			// Runs after the normal update, so a dirty pretty-tree cell also rebuilds its
			// billboard vertices while the fade is active.
			updateTreesFade.insertAfter(
					"if (this.usePrettyTrees && this.initialized && this.treeVertexDirty && " +
							"com.torlenor.mod.client.graphics.tree.TreeFade.crossfadeActive()) {" +
							"  this.prepareUglyTrees();" +
							"}"
					);

			resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "renderTrees").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					// Billboards are drawn after the models, with the same two arguments, and only
					// while a crossfade is active.
					if (m.getMethodName().equals("renderModelTrees")) {
						m.replace(
								"{ $proceed($$); if (com.torlenor.mod.client.graphics.tree.TreeFade.crossfadeActive()) { this.renderBillboardTrees($1, $2); } }"
								);
					}
				}
			});

			// Skip pretty tree models that the fade currently hides.
			resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "renderModelTrees").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					// $0 is the TreePosition that the call targets, and trees the fade hides skip
					// renderPretty entirely.
					if (m.getMethodName().equals("renderPretty")) {
						m.replace("{ if ($0.gpPrettyVisible()) { $proceed($$); } }");
					}
				}
			});

			// A command that TreeFade or ForestShadows recognises returns true, which skips the
			// console's own handling.
			resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput").insertBefore(
					"if (com.torlenor.mod.client.graphics.tree.TreeFade.handleCommand($1, $2)) return true;" +
							"if (com.torlenor.mod.client.graphics.shadow.ForestShadows.handleCommand($1, $2)) return true;"
					);
		}
	}

	public static void distantTrees() throws NotFoundException, CannotCompileException {
		if (useDistantTrees) {
			logger.info("Enabling distant tree/bush billboard rendering out to " + distantTreeRenderDistance + " tiles");
			// This only logs. It never disables either mod.
			warnIfStandaloneDistantRenderingInstalled();

			CtClass cellRendererClass = classPool.get("com.torrodex.client.renderer.cell.CellRenderer");
			CtClass vegetationRendererClass = null;
			// The inner class is found by name among CellRenderer's declared classes. If none
			// matches, a NotFoundException stops this patch rather than leaving the ring unhooked.
			for (CtClass inner : cellRendererClass.getDeclaredClasses()) {
				if (inner.getName().contains("CellRenderer$VegetationRenderer")) {
					vegetationRendererClass = inner;
					break;
				}
			}
			if (vegetationRendererClass == null) {
				throw new NotFoundException("CellRenderer$VegetationRenderer");
			}

			// Queue the distant tree ring right before the secondary light manager is set.
			vegetationRendererClass.getDeclaredMethod("execute").instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					// this$0 is the inner class's reference to its enclosing CellRenderer, and
					// queue is resolved in execute's own scope. The original
					// setSecondaryLightManager call still runs, after the distant cells are set up
					// and queued.
					if (m.getMethodName().equals("setSecondaryLightManager")) {
						m.replace(
								"{" +
										"  com.torlenor.mod.client.graphics.tree.DistantTrees.setupDistantVegetationCells(this$0.world);" +
										"  com.torlenor.mod.client.graphics.tree.DistantTrees.renderDistantTrees(queue);" +
										"  $_ = $proceed($$);" +
										"}"
								);
					}
				}
			});

			// Reports each rebuilt vanilla cell's position to DistantTrees.
			resolveMethod("com.torrodex.client.renderer.cell.SurfaceCell", "rebuildTreeArray").insertAfter(
					"com.torlenor.mod.client.graphics.tree.DistantTrees.vanillaCellBuilt(this.getXPos(), this.getYPos());"
					);

			if (useBillboardTreeReflections) {
				logger.info("Enabling billboard-tree water reflections within " +
						distantTreeReflectionDistance + " tiles");

				// When skipPretty returns true for the pass argument, the model tree returns
				// without drawing.
				resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty").insertBefore(
						"if (com.torlenor.mod.client.graphics.water.BillboardReflections.skipPretty($1)) return;"
						);

				CtClass waterTextureClass = classPool.get("com.torrodex.client.renderer.terrain.WaterTexture");
				// Runs after the stock water-texture pass. In billboard-only mode it gives the
				// vegetation queue the first light manager and the current fog, then runs the
				// vegetation renderer into that queue.
				waterTextureClass.getDeclaredMethod("execute").insertAfter(
						"if (com.torlenor.mod.client.graphics.water.BillboardReflections.billboardOnly()) {" +
								"  this.queueTextureVegetation.setPrimaryLightManager(this.worldRenderer.getWorld().getLightManager(0));" +
								"  this.queueTextureVegetation.setDefaultFog(" +
								"      com.torrodex.client.renderer.terrain.weather.Weather.getInstance().getFoginess()," +
								"      com.torrodex.client.renderer.terrain.weather.Weather.getInstance().getFogColor());" +
								"  this.worldRenderer.getCellRenderer().rendererVegetation.execute(this.queueTextureVegetation);" +
								"}"
						);
			}

			// These four hooks keep the ring in step with the vanilla renderer: refresh cells when
			// the render origin moves, mark everything outdated on a full refresh, tick alongside
			// the cell renderer, and store the heads-up display that init sets up.
			resolveMethod("com.torrodex.client.renderer.WorldRender", "updateRenderOrigin")
			.insertAfter("com.torlenor.mod.client.graphics.tree.DistantTrees.refreshDistantTreeCells();");
			resolveMethod("com.torrodex.client.renderer.WorldRender", "refresh")
			.insertAfter("com.torlenor.mod.client.graphics.tree.DistantTrees.setAllOutdated();");
			resolveMethod("com.torrodex.client.renderer.cell.CellRenderer", "tick")
			.insertAfter("com.torlenor.mod.client.graphics.tree.DistantTrees.tickAllVegetationCells();");
			resolveMethod("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init")
			.insertAfter("com.torlenor.mod.client.graphics.tree.DistantTrees.headsUpDisplay = this;");

			// Example: an emissive of -130.5 gives a code of 128.5, a share of 128/255 ≈ 0.50 and
			// a visibility of 0.5/0.999 ≈ 0.50. Values at or above -1.75 stay ordinary emissive.
			// Each replacement repeats its anchor statement, and the later two edits read
			// variables the first one declares. In the relight, _sunUp rises from 0 at lightdir.y
			// -0.05 to 1 at 0.12, and _wrap maps a light dot product of -0.5 to 1 onto 0 to 1.
			// Far-shadow darkening runs from 0.55 at share 0 to 0.8 at share 1.
			if (useBakedDistantTrees) {
				// Decode the impostor code packed into negative emissive values (visibility in
				// the fraction, share in the integer part).
				addShaderEdit("shader.dirlight.fragment",
						"float emissive = sse.b;",
						"float emissive = sse.b;\n" +
								"    float _impostorVisibility = 1.0;\n" +
								"    float _impostorShare = 0.0;\n" +
								"    float _isImpostor = 0.0;\n" +
								"    if (emissive < -1.75) {\n" +
								"        float _impCode = -emissive - 2.0;\n" +
								"        float _impQ = floor(_impCode);\n" +
								"        _impostorVisibility = clamp((_impCode - _impQ) / 0.999, 0.0, 1.0);\n" +
								"        _impostorShare = clamp(_impQ / 255.0, 0.0, 1.0);\n" +
								(canopyImpostorCode() ? "        _impostorShare = 1.0;\n" : "") +
								"        _isImpostor = 1.0;\n" +
								"        emissive = 0.0;\n" +
								// Renormalize the normal, falling back to up if it is near zero.
								"        float _impNormalLen = length(normal);\n" +
								"        normal = _impNormalLen > 1e-4 ? normal / _impNormalLen : vec3(0.0, 1.0, 0.0);\n" +
								"    }"
						);
				// Relight impostor texels with sun, sky and translucency terms, blended by share.
				addShaderEdit("shader.dirlight.fragment",
						"finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);",
						"if (_isImpostor > 0.5 && _impostorShare > 0.0) {\n" +
								"        vec3 _fn = normalize(normal);\n" +
								"        float _sunUp = smoothstep(-0.05, 0.12, lightdir.y);\n" +
								"        float _wrap = clamp((dot(_fn, lightdir) + 0.5) / 1.5, 0.0, 1.0);\n" +
								"        float _facing = mix(1.0, _wrap * _wrap * 0.35 + _wrap * 0.65, " +
										glslFloat(impostorSunDirectionality) + ");\n" +
										"        float _sunReach = mix(" + glslFloat(impostorShadeLight) + ", 1.0, shadow * _impostorVisibility);\n" +
										"        vec3 _sun = lightcolor.xyz * " + glslFloat(impostorSunStrength) +
										" * _facing * _sunReach * _sunUp;\n" +
										"        float _ambientBoost = mix(1.0, " + glslFloat(impostorAmbientBoost) + ", _gpDayUp);\n" +
										"        vec3 _sky = ambient * _ambientBoost * mix(0.85, 1.1, _fn.y * 0.5 + 0.5) * mix(0.85, 1.0, _impostorVisibility);\n" +
										"        float _through = pow(clamp(dot(-_eyedir, lightdir), 0.0, 1.0), 5.0);\n" +
										"        vec3 _trans = lightcolor.xyz * _through * shadow * _sunUp * (1.1 - 0.6 * _impostorVisibility) * " + glslFloat(impostorTranslucency) + ";\n" +
										"        finalColor.xyz = mix(finalColor.xyz, (_sun + _sky + _trans) * tex.xyz * " + glslFloat(impostorBrightness) + ", _impostorShare);\n" +
										"        ambientocclusion = mix(ambientocclusion, mix(ambientocclusion, 1.0, 0.6), _impostorShare);\n" +
										"    }\n" +
										"    finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);"
						);
				// Soften the far-shadow darkening on impostor texels.
				addShaderEdit("shader.dirlight.fragment",
						"finalColor.xyz *= mix(1.0, 0.55, _farShadowAmt);",
						"finalColor.xyz *= mix(1.0, mix(0.55, 0.8, _impostorShare), _farShadowAmt);");

				// Runs at the start of every lighting pass, loading the baked material and
				// advancing the bake. The tick is skipped until DistantTrees has a world.
				resolveMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
				.insertBefore(
						// Make sure the baked material is loaded and advance the impostor bake.
						"com.torlenor.mod.client.graphics.tree.DistantTreeCell.ensureBakedMaterialLoaded();" +
						"if (com.torlenor.mod.client.graphics.tree.DistantTrees.getWorld() != null) {" +
						"  com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.tick(" +
						"com.torlenor.mod.client.graphics.tree.DistantTrees.getWorld());" +
						"}"
						);
			}

			// Returns true, consuming the input, when DistantTrees accepts it as a render-distance
			// change.
			resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
			.insertBefore("if (com.torlenor.mod.client.graphics.tree.DistantTrees.changeRenderDistance($1, $2)) return true;");
			// Because it is inserted later, this check runs before the one above. The command
			// matches in any letter case and forces a rebake for the current world.
			resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
			.insertBefore(
					"if ($1.equalsIgnoreCase(\"rebake_distant_trees\")) {" +
							"  com.torlenor.mod.client.graphics.tree.DistantTreeImpostorBaker.forceRebake(" +
							"com.torlenor.mod.client.graphics.tree.DistantTrees.getWorld());" +
							"  return true;" +
							"}"
					);
		}
	}

	/**
	 * Scans the mods directory for a properties file whose classname is the standalone
	 * distant-rendering mod's class. Both mods would queue a distant ring from the same hook, so a
	 * match logs a severe warning.
	 */
	private static void warnIfStandaloneDistantRenderingInstalled() {
		final String conflictingClass =
				"com.torlenor.mods.client.distantrendering.DistantRenderingMod";
		File[] modProperties = new File("mods").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The extension test ignores case, so .PROPERTIES also matches.
				return name.toLowerCase().endsWith(".properties");
			}
		});
		// listFiles returns null when mods is missing or is not a directory, and the check then
		// ends silently.
		if (modProperties == null) {
			return;
		}
		for (File file : modProperties) {
			Properties mod = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				mod.load(in);
			} catch (IOException e) {
				// An unreadable file is skipped rather than ending the scan.
				continue;
			}
			if (conflictingClass.equals(mod.getProperty("classname"))) {
				logger.severe("SkloGraphics: the standalone DistantRendering mod is also installed ("
						+ file.getName() + ") and renders its own distant tree ring from the same"
						+ " hook this mod uses - every distant tree will be drawn twice, and once"
						+ " the impostor bake finishes its flat vanilla billboards will appear"
						+ " stacked on top of this mod's baked ones. SkloGraphics already includes"
						+ " that mod in full (see DistantTrees.java); disable it by renaming or"
						+ " removing " + file.getName() + ".");
				// Stops at the first match, so the warning is logged at most once.
				return;
			}
		}
	}
}

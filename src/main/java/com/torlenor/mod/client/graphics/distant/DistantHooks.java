/*
 * Patches client classes with Javassist. distantStructures hooks the vegetation renderer,
 * CellRenderer.tick and console dev input so that DistantStructures and DistantItems can render,
 * tick and handle commands. terrainRefinement registers a channel and then injects into TerrainLod
 * (refined heights, dirty marking on generation change, step selection in the constructor), into
 * connection login and reconnect, and into TerrainTexture. Before TerrainTexture is touched, its
 * bytecode is scanned for the expected coordinate-modifier pattern. If that scan fails, only the
 * texture hooks are skipped and the TerrainLod hooks stay.
 */
package com.torlenor.mod.client.graphics.distant;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.logging.Level;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Javassist hooks for distant structures, distant items and distant terrain
 * refinement.
 */
public final class DistantHooks {

  private static final String TERRAIN_TEXTURE =
      "com.torrodex.client.renderer.terrain.TerrainTexture";

  private DistantHooks() {
  }

  /**
   * Throws NotFoundException when CellRenderer has no VegetationRenderer inner class. Whenever
   * either flag is set, both the structure and the item calls are installed.
   */
  public static void distantStructures() throws NotFoundException, CannotCompileException {
    if (SkloGraphics.useDistantStructures || SkloGraphics.useDistantItems) {
      SkloGraphics.logger.info("Enabling distant structures up to " + SkloGraphics.distantStructureDistance + " tiles, max " + SkloGraphics.distantStructureMaxElements + " elements");
      final CtClass structureCellRenderer = SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.CellRenderer");
      CtClass structureVegetationRenderer = null;
      // Inner classes are matched by their binary name suffix, with a '$' separator.
      for (final CtClass inner : structureCellRenderer.getDeclaredClasses()) {
        if (inner.getName().endsWith("CellRenderer$VegetationRenderer")) {
          structureVegetationRenderer = inner;
          break;
        }
      }
      if (structureVegetationRenderer == null) {
        throw new NotFoundException("CellRenderer$VegetationRenderer");
      }
      // Distant structures and items are rendered into the vegetation renderer's queue
      structureVegetationRenderer.getDeclaredMethod("execute")
          .insertBefore("com.torlenor.mod.client.graphics.distant.DistantStructures.render((com.torrodex.client.renderer.backend.Queue) $1); "
              + "com.torlenor.mod.client.graphics.distant.DistantItems.render((com.torrodex.client.renderer.backend.Queue) $1);");
      // Runs after the vanilla tick, so both distant classes see the state it has just updated.
      SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.CellRenderer", "tick")
          .insertAfter("com.torlenor.mod.client.graphics.distant.DistantStructures.tick(); "
              + "com.torlenor.mod.client.graphics.distant.DistantItems.tick();");
      // Console commands
      SkloGraphics.resolveMethod("com.torrodex.client.console.WurmConsole", "handleDevInput")
          .insertBefore("if (com.torlenor.mod.client.graphics.distant.DistantStructures.handleCommand($1, $2)) return true;");
      return;
    }
  }

  public static void terrainRefinement() throws NotFoundException, CannotCompileException {
    if (SkloGraphics.useDistantTerrainRefinement) {
      SkloGraphics.logger.info("Enabling distant terrain refinement (needs the DistantTerrainRefinement server mod to have any effect)");
      // Registered before any bytecode is patched.
      DistantTerrainRefinement.registerChannel();

      final CtClass terrainLodClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.terrain.TerrainLod");

      // 1. Refined heights for distant terrain buffers; NaN falls back to vanilla.
      terrainLodClass.getDeclaredMethod("getHeight2")
          .insertBefore("if ($2 instanceof com.torrodex.client.game.DistantTerrainDataBuffer) { "
              + " float _gpH = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.getHeight2( "
              + "     (com.torrodex.client.game.DistantTerrainDataBuffer) $2, $3, $4, $5); "
              + " if (!Float.isNaN(_gpH)) return _gpH;"
              + "}");

      // 2. When the refinement generation changes, mark LODs of detail 7 and up dirty once.
      terrainLodClass.addField(CtField.make("public int gpRefineGeneration = 0;", terrainLodClass));
      // Each TerrainLod keeps its own copy of the generation, so a change marks every LOD of
      // detail 7 or more dirty once, at its next tesselation.
      terrainLodClass.getDeclaredMethod("tesselateTerrain")
          .insertBefore("{ int _gpGen = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.generation(); "
              + " if (this.gpRefineGeneration != _gpGen) { "
              + "   this.gpRefineGeneration = _gpGen; "
              + "   if (this.detail >= 7) this.dirty = true; "
              + " } }");

      // 3. Let the refinement pick the LOD step size in the constructor.
      // $1 = bufXStart, $2 = stepSize, $3 = bufferSize, $6 = previous TerrainLod
      final CtConstructor terrainLodCtor = terrainLodClass.getDeclaredConstructors()[0];
      // Rescale bufferSize so the covered area stays the same for the new step
      terrainLodCtor.insertBeforeBody(
          "{ int _gpStep = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.refineLodStep( "
              + "     $1, $2, $3, $6 == null ? 0 : $6.stepSize); "
              + " if (_gpStep != $2) { "
              + "   $3 = (int) (((long) $2 * (long) $3) / (long) _gpStep); "
              + "   $2 = _gpStep; "
              + " } }");
      // $2 and $3 may already have been rescaled by the code inserted before the body. For
      // example, step 2 with bufferSize 64 and a refined step 4 gives bufferSize (2*64)/4 = 32,
      // still covering 128 units. The long casts keep the product from overflowing.
      terrainLodCtor.insertAfter(
          "com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.onLodConstructed( "
              + "   this, this.detail, this.stepSize, $6, $6 == null ? 0 : $6.stepSize);");

      // 4. Reset refinement state on (re)connect.
      SkloGraphics.resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "login")
          .insertBefore("com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.onConnecting();");
      // Reconnects go through sendReconn rather than login, so the state is also reset here.
      SkloGraphics.resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "sendReconn")
          .insertBefore("com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.onConnecting();");

      // 5. Distant terrain textures baked from the refined data; vanilla textures if the bytecode doesn't match.
      if (installDistantTextureHooks()) {
        SkloGraphics.logger.info("Distant terrain textures: refined blocks on LOD rings 8-11");
      } else {
        SkloGraphics.logger.warning("Distant terrain textures: TerrainTexture doesn't match the expected bytecode - distant textures stay vanilla (heights and trees are unaffected)");
      }
    }
  }

  // TerrainTexture methods containing the inlined coordinate modifier site
  private static final String[] COORD_MODIFIER_METHODS = new String[] {
      "renderNewTransitionTiles", "renderTransitionTiles", "getTexCoord"};

  /**
   * Returns false before changing anything when the guard scan fails. It throws
   * CannotCompileException when a later step finds unexpected counts, by which point earlier steps
   * have already been applied.
   */
  private static boolean installDistantTextureHooks()
      throws NotFoundException, CannotCompileException {
    final CtClass tt = SkloGraphics.classPool.get(TERRAIN_TEXTURE);
    // Guard: each method must contain exactly one coordinate modifier site before anything is patched.
    try {
      for (final String name : COORD_MODIFIER_METHODS) {
        // A slot of -1 only counts matches; exactly one match per method is required.
        if (patchCoordModifier(tt.getDeclaredMethod(name), -1) != 1) {
          return false;
        }
      }
    } catch (final BadBytecode e) {
      SkloGraphics.logger.log(Level.WARNING, "Distant terrain textures: bytecode scan failed", e);
      return false;
    }

    // 5a. Distant textures use the span from the refinement instead of the step size.
    final int[] spanCalls = new int[] {0};
    // Only the first declared constructor is instrumented, and it must make exactly one
    // getStepSize call, which is checked below.
    tt.getDeclaredConstructors()[0].instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getStepSize")) {
          spanCalls[0]++;
          // The vanilla step size is computed first and is then passed to textureSpan only for
          // distant textures.
          m.replace("{ $_ = $proceed($$); "
              + " if (this.isDistant) $_ = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.textureSpan( "
              + "     this.terrainLod.getDetail(), $_); }");
        }
      }
    });
    if (spanCalls[0] != 1) {
      throw new CannotCompileException("TerrainTexture constructor: expected 1 getStepSize call, found " + spanCalls[0]);
    }

    // 5b. Distant textures read tile types from the refinement and skip tile data and cave borders.
    final int[] lookups = new int[] {0};
    // Static methods are skipped because the replacements read this.isDistant and this.tileSpan.
    for (final CtMethod method : tt.getDeclaredMethods()) {
      if (Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      method.instrument(new ExprEditor() {
        @Override
        public void edit(final MethodCall m) throws CannotCompileException {
          final String owner = m.getClassName();
          // Matches getTileType on any class in the game package, whatever the buffer type.
          if (m.getMethodName().equals("getTileType")
              && owner.startsWith("com.torrodex.client.game.")) {
            lookups[0]++;
            m.replace("$_ = this.isDistant ? "
                + "com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.textureTileType($0, $1, $2, this.tileSpan) "
                + ": $proceed($$);");
          } else if (m.getMethodName().equals("getData")
              && owner.equals("com.torrodex.client.game.NearTerrainDataBuffer")) {
            // Distant textures see tile data 0 instead of the near buffer's value.
            m.replace("$_ = this.isDistant ? (byte) 0 : $proceed($$);");
          } else if (m.getMethodName().equals("getCaveEntranceBorder")) {
            // A border of -1 is returned for distant textures in place of the vanilla cave
            // entrance lookup.
            m.replace("$_ = this.isDistant ? -1 : $proceed($$);");
          }
        }
      });
    }
    SkloGraphics.logger.info("Distant terrain textures: " + lookups[0] + " tile-type lookups redirected");

    // 5c. Replace the distant coordinate modifier constant with a new local holding this.tileSpan.
    for (final String name : COORD_MODIFIER_METHODS) {
      final CtMethod method = tt.getDeclaredMethod(name);
      // Read before addLocalVariable, which places the new local at the old maxLocals; with
      // maxLocals 7, for instance, gpTexSpan gets slot 7.
      final int slot = method.getMethodInfo().getCodeAttribute().getMaxLocals();
      method.addLocalVariable("gpTexSpan", CtClass.intType);
      // insertBefore shifts the bytecode, so the rewrite happens after it and must still find
      // exactly one site.
      method.insertBefore("gpTexSpan = this.tileSpan;");
      try {
        if (patchCoordModifier(method, slot) != 1) {
          throw new CannotCompileException(name + ": coordModifier site disappeared after insertBefore");
        }
        // The stack map frames are rebuilt because bytes were written directly and a new local now
        // exists.
        method.getMethodInfo().rebuildStackMapIf6(SkloGraphics.classPool, tt.getClassFile());
      } catch (final BadBytecode e) {
        throw new CannotCompileException(e);
      }
    }

    // 5d. Apply texture changes when the refinement's texture generation changes.
    tt.addField(CtField.make("public int gpTexGeneration = 0;", tt));
    // The generation stored is the one applyTextureChanges returns, and the call is only made when
    // it differs from the refinement's current one.
    tt.getDeclaredMethod("renderTexture")
        .insertBefore("if (this.isDistant) { "
            + " int _gpTexGen = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.textureGeneration(); "
            + " if (this.gpTexGeneration != _gpTexGen) { "
            + "   this.gpTexGeneration = com.torlenor.mod.client.graphics.distant.DistantTerrainRefinement.applyTextureChanges(this, "
            + "       this.gpTexGeneration, this.terrainLod.xLodStart + this.xx * this.texLodSize, "
            + "       this.terrainLod.yLodStart + this.yy * this.texLodSize, this.texLodSize); "
            + " } }");
    return true;
  }

  /**
   * Scans a method for "GETFIELD TerrainTexture.isDistant; IFEQ; BIPUSH 16"
   * where the IFEQ target is ICONST_1. With replaceSlot >= 0, each match's
   * BIPUSH 16 becomes ILOAD replaceSlot. Returns the match count.
   */
  private static int patchCoordModifier(final CtMethod method, final int replaceSlot)
      throws BadBytecode {
    // The ILOAD operand is a single byte, so slots above 255 cannot be written in place.
    if (replaceSlot > 255) {
      throw new BadBytecode("local slot " + replaceSlot + " needs a wide iload");
    }
    final MethodInfo info = method.getMethodInfo();
    final ConstPool cp = info.getConstPool();
    final CodeIterator it = info.getCodeAttribute().iterator();
    int found = 0;
    while (it.hasNext()) {
      final int i = it.next();
      if (it.byteAt(i) != Opcode.GETFIELD) {
        continue;
      }
      final int ref = it.u16bitAt(i + 1);
      if ("isDistant".equals(cp.getFieldrefName(ref))
          && TERRAIN_TEXTURE.equals(cp.getFieldrefClassName(ref))) {
        // GETFIELD takes 3 bytes: an opcode and a 16-bit constant pool index.
        final int branch = i + 3; // right after the GETFIELD
        final int push = branch + 3; // after the IFEQ and its s16 offset
        // The pattern is isDistant ? 16 : 1. The branch offset is relative to the IFEQ opcode, and
        // its target must be ICONST_1.
        if (it.byteAt(branch) == Opcode.IFEQ
            && it.byteAt(push) == Opcode.BIPUSH && it.byteAt(push + 1) == 16
            && it.byteAt(branch + it.s16bitAt(branch + 1)) == Opcode.ICONST_1) {
          found++;
          if (replaceSlot >= 0) {
            // BIPUSH 16 and ILOAD slot are both 2 bytes, so the code length and all branch offsets
            // stay unchanged.
            it.writeByte(Opcode.ILOAD, push); // replaces the BIPUSH
            it.writeByte(replaceSlot, push + 1); // its operand
          }
        }
      }
    }
    return found;
  }
}

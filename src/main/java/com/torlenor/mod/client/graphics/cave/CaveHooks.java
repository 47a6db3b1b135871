/*
 * Patches client classes with Javassist and queues fragment shader text edits, each group switched
 * by a SkloGraphics flag and expected to run before the target classes load, since the edits go
 * through the shared class pool. caveSurfaces flags cave primitives as matte and edits the
 * lighting shaders, and caveShadowOcclusion feeds per-frame surface heights into the lighting
 * pass. farCaves turns the fixed cave buffer into a keyed 256-tile sliding window and hands far
 * rendering to FarCaveField. Most edits count their matching call sites and throw
 * CannotCompileException when the count differs, so an unexpected target class stops patching
 * instead of half-applying it.
 */
package com.torlenor.mod.client.graphics.cave;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;
import javassist.expr.NewArray;

/**
 * Holds only static install methods; each one reads its flags from SkloGraphics and patches
 * through SkloGraphics.classPool.
 */
public final class CaveHooks {

    /**
     * Never instantiated, since every member is static.
     */
    private CaveHooks() {
    }

    /**
     * Installs up to three independent groups of edits, matte stone, sharp occlusion and edge
     * sealing, each guarded by its own flag, so any subset can be active. Javassist or shader edit
     * failures propagate as NotFoundException or CannotCompileException.
     */
    public static void caveSurfaces() throws NotFoundException, CannotCompileException {
        // Matte the cave rock: while a cave render method runs, every queued primitive is flagged, and the
        // gbuffer shaders zero the red and green sse channels of flagged primitives (no specular or reflections).
        if (SkloGraphics.useMatteCaveStone) {
            SkloGraphics.logger.info("Enabling matte cave stone (no specular or reflections on cave tiles)");

            CtClass mattePrimitive = SkloGraphics.classPool.get("com.torrodex.client.renderer.backend.Primitive");
            // The new field starts at 0, so a primitive queued outside any cave render scope is
            // never matte, even when the queue hook below does not run for it.
            mattePrimitive.addField(CtField.make("public int gpMatte = 0;", mattePrimitive));

            // Tag each queued primitive with the current matte state.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.backend.Queue", "queue")
                    .insertBefore("$1.gpMatte = com.torlenor.mod.client.graphics.material.MatteMask.active();");
            // Upload the primitive's matte flag when its program is bound.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.shaders.ProgramBindings", "bind")
                    .insertBefore("com.torlenor.mod.client.graphics.material.MatteMask.upload($1, $1.gpMatte);");
            // Bracket the cave render methods so everything they queue is matte.
            String[] caveScopes = {"com.torrodex.client.renderer.cave.CaveTileData",
                    "com.torrodex.client.renderer.cave.CaveRender"};
            // Every method named render in either class is bracketed, whatever its overloads, so
            // all primitives those methods queue pick up the active matte state.
            for (String caveClass : caveScopes) {
                for (CtMethod method : SkloGraphics.classPool.get(caveClass).getDeclaredMethods()) {
                    if (method.getName().equals("render")) {
                        method.insertBefore("com.torlenor.mod.client.graphics.material.MatteMask.begin();");
                        // The true argument makes end() also run when render exits by an
                        // exception, so the matte state cannot stay on and flag later non-cave
                        // primitives.
                        method.insertAfter("com.torlenor.mod.client.graphics.material.MatteMask.end();", true);
                    }
                }
            }

            // Zero the sse red and green channels when the matte uniform is set.
            String[] maskShaders = {"shader.static_gbuffer.fragment", "shader.mask_gbuffer.fragment"};
            // Each shader gets two text edits: declaring the uniform after sse, then guarding the
            // output write, which depends on that declaration. Both search strings must match the
            // shader text for the matte path to work.
            for (String shader : maskShaders) {
                SkloGraphics.addShaderEdit(shader,
                        "uniform vec4 sse;",
                        "uniform vec4 sse;\nuniform vec4 gpMatte = vec4(0.0);");
                SkloGraphics.addShaderEdit(shader,
                        "sseOut = sseResult;",
                        "if (gpMatte.x > 0.5) { sseResult.r = 0.0; sseResult.g = 0.0; }\n"
                                + "    sseOut = sseResult;");
            }
        }
        // Add CaveSkyOcclusion's functions to the directional light shader and replace its cave occlusion term.
        if (SkloGraphics.useSharpCaveOcclusion) {
            SkloGraphics.logger.info("Enabling sharp cave occlusion (no outdoor light on shallow cave ceilings)");
            // Placing the functions right after the skyProjView declaration makes them visible to
            // the replaced occlusion line further down the shader.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "uniform mat4 skyProjView;",
                    "uniform mat4 skyProjView;\n" + CaveSkyOcclusion.functions());
            // Replaces the line that builds caveOcc from _mapcoord.z minus caveTex, scaled by 80
            // and clamped to 0..1, with the expression from CaveSkyOcclusion.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "caveOcc = clamp(( _mapcoord.z - caveTex) * 80.0, 0.0, 1.0);",
                    CaveSkyOcclusion.dirlightCaveOcc());
        }
        // Pass the adjusted ceiling and floor heights read in prepareRender through CaveEdgeSeal.
        if (SkloGraphics.sealCaveRenderEdge) {
            // A one-element array lets the anonymous ExprEditor raise the count, since it cannot
            // assign a captured local. The count is only logged, never checked.
            final int[] sealSites = {0};
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.cave.CaveRender", "prepareRender")
                    .instrument(new ExprEditor() {
                @Override
                public void edit(MethodCall m) throws CannotCompileException {
                    if (m.getMethodName().equals("getAdjustedCeiling")) {
                        sealSites[0]++;
                        // The ceiling call still runs through $proceed, and its result goes to
                        // CaveEdgeSeal.ceiling along with the world and the first two arguments of
                        // the original call. The floor only gets the proceeded value.
                        m.replace("$_ = com.torlenor.mod.client.graphics.cave.CaveEdgeSeal.ceiling("
                                + "this.world, $proceed($$), $1, $2);");
                    } else if (m.getMethodName().equals("getAdjustedFloor")) {
                        sealSites[0]++;
                        m.replace("$_ = com.torlenor.mod.client.graphics.cave.CaveEdgeSeal.floor($proceed($$));");
                    }
                }
            });
            SkloGraphics.logger.info("Sealing the cave render edge (end wall grown past the noisy ceiling/floor) at "
                    + sealSites[0] + " call sites");
        }
    }

    /**
     * Does nothing unless useFarCaves is set. Otherwise it patches the classes first, then
     * registers the far cave channel.
     */
    public static void farCaves() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useFarCaves) {
            // Grow the cave buffer and render far cave chunks beyond it.
            SkloGraphics.logger.info("Enabling far cave view (needs the DistantTerrainRefinement server mod"
                    + " to see past the vanilla 16 tiles)");
            // Any exception here stops farCaves before registerChannel runs, so the channel is
            // registered only when every hook is installed.
            installFarCaveHooks(SkloGraphics.classPool);
            FarCaves.registerChannel();
        }
    }

    /**
     * Shares the useSharpCaveOcclusion flag with the occlusion shader edits in caveSurfaces, so
     * the heights the shader samples are only prepared when that edit is also active.
     */
    public static void caveShadowOcclusion() throws NotFoundException, CannotCompileException {
        // Snapshot the surface heights each frame and bind them before every queue in the lighting pass.
        if (SkloGraphics.useSharpCaveOcclusion) {
            // insertAfter puts prepareFrame at the end of WorldRender.prepareRender, so each
            // frame's height snapshot uses that frame's render origin before the lighting pass
            // reads it.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "prepareRender")
                    .insertAfter("com.torlenor.mod.client.graphics.cave.CaveSurfaceHeights.getInstance()"
                            + ".prepareFrame(this, this.world, this.getRenderOriginX(), this.getRenderOriginY());");
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .instrument(new ExprEditor() {
                        @Override
                        public void edit(MethodCall m) throws CannotCompileException {
                            // Every queue call in performLightingPass is wrapped, whatever its
                            // receiver. The heights are bound to the variable p first and the
                            // original call then proceeds with its own arguments.
                            if (m.getMethodName().equals("queue")) {
                                m.replace(" { com.torlenor.mod.client.graphics.cave.CaveSurfaceHeights.getInstance()"
                                        + ".bind(p); $proceed($$); }");
                            }
                        }
                    });
        }
    }

    /**
     * Both edits depend on useCaveAmbientFix. The teleport hook signals a layer change, and the
     * update hook makes the second flag act as the first.
     */
    public static void ambientSound() throws NotFoundException, CannotCompileException {
        // After a teleport with its ninth argument set, signal the layer in the sixth argument to the sound engine;
        // AmbientSound.update ors its second flag into the first and clears the second.
        if (SkloGraphics.useCaveAmbientFix) {
            SkloGraphics.logger.info("Fixing surface ambient sounds playing in caves after login or on entering a cave");
            // The Throwable catch keeps any failure in the sound signal from leaving teleportTo,
            // and the null check skips the signal when no sound engine exists yet.
            SkloGraphics.resolveMethod("com.torrodex.client.game.PlayerObj", "teleportTo")
                    .insertAfter("try { if ($9 && this.worldused.getSoundEngine() != null) this."
                            + "worldused.getSoundEngine().signalLayerChange($6); } catch (Throwable _caT) { }");
            // For example, update(false, true) runs as update(true, false), and update(true,
            // false) is unchanged.
            SkloGraphics.resolveMethod("com.torrodex.client.sound.AmbientSound", "update")
                    .insertBefore("$1 = $1 || $2; $2 = false;");
        }
    }

    /**
     * Order matters here: clear allocates gpTileKeys, tileStrip writes keys, and the raw getters
     * and gpHasTile compare them. A raw read before the first clear would find gpTileKeys still
     * null. Then CaveTileData gains far tesselation methods and CaveRender hands its frame, end
     * wall, notifications and sky occlusion to FarCaveField.
     */
    private static void installFarCaveHooks(ClassPool classPool) throws NotFoundException, CannotCompileException {
        // Grow CaveDataBuffer's 64x64 per-tile arrays to 256x256 slots and key every slot by its tile,
        // so a slot holding another tile reads as cave wall.
        final String field = "com.torlenor.mod.client.graphics.cave.FarCaveField";
        final int bits = 8;                                 // 2^bits tiles per side
        final int mask = 255;                               // tile coordinate bit mask
        // 256 × 256 = 65536, the size every per-tile array is grown to.
        final int cells = 65536;                            // tiles in the window
        final String offset = "((" + "$1 & 255) | ((" + "$2 & 255) << 8))"; // buffer offset of ($1, $2)
        final String tileKey = "((" + "$1 & 65535) | (" + "$2 << 16))";      // tile key of ($1, $2)
        final String outside = "$1 > this.maxx || " + "$1 < this.minx || $2 > this.maxy || $2 < this.miny";

        // gpTileKeys holds one int per slot, the packed tile coordinates last stored there, so it
        // says which of the tiles sharing a slot is present.
        CtClass caveBuffer = classPool.get("com.torrodex.client.game.CaveDataBuffer");
        caveBuffer.addField(CtField.make("public int[] gpTileKeys;", caveBuffer));

        // Counts each one-dimensional primitive array that any constructor creates. The check
        // after the buffer patches requires exactly seven.
        final int[] arrays = {0};
        for (CtConstructor constructor : caveBuffer.getDeclaredConstructors()) {
            constructor.instrument(new ExprEditor() {
                @Override
                public void edit(NewArray a) throws CannotCompileException {
                    try {
                        // Object and multi-dimensional arrays are left alone and not counted, so
                        // only flat per-tile storage is resized.
                        if (a.getCreatedDimensions() != 1 || !a.getComponentType().isPrimitive()) {
                            return;
                        }
                    } catch (NotFoundException e) {
                        throw new CannotCompileException(e);
                    }
                    arrays[0]++;
                    // Only length 4096, the 64 × 64 size, becomes 65536. Other lengths pass
                    // through unchanged but still count toward the seven.
                    a.replace("$_ = $proceed($1 == 4096 ? " + cells + " : $1);");
                }
            });
        }

        // Clearing also marks every slot as holding no tile.
        caveBuffer.getDeclaredMethod("clear").insertBefore(
                "{" +
                "  if (this.gpTileKeys == null || this.gpTileKeys.length != this.types.length) this.gpTileKeys = new int[this.types.length];" +
                "  for (int i = 0; i < this.types.length; ++i) {" +
                "    this.types[i] = com.torrodex.mesh.Tiles.Tile.TILE_CAVE_WALL.id;" +
                "    this.tempTypes[i] = (byte) (-1);" +
                "    this.tempTypesChanged[i] = false;" +
                "    this.floors[i] = (short) (-100);" +
                "    this.ceilings[i] = (short) (-100);" +
                "    this.gpTileKeys[i] = java.lang.Integer.MIN_VALUE;" +
                "  }" +
                "}");
        // The slot is the low 8 bits of each coordinate. For example, tile (300, 5) gives 44 | (5
        // << 8) = 1324, and tile (44, 5) lands in the same slot, so only the key tells them apart.
        caveBuffer.getDeclaredMethod("getOffset").setBody("{ return (($1 & 255) | (($2 & 255) << 8)); }");
        // The interface must be added together with gpHasTile so that the class implements
        // FarCaveData.
        caveBuffer.addInterface(classPool.get("com.torlenor.mod.client.graphics.cave.FarCaveData"));
        // Packs the key as the low 16 bits of x ORed with y shifted up 16 bits. For (300, 5) that
        // is 300 | 327680 = 327980, which differs from 44 | 327680 for tile (44, 5).
        caveBuffer.addMethod(CtNewMethod.make(
                "public boolean gpHasTile(int x, int y) {" +
                "  if (x > this.maxx || x < this.minx || y > this.maxy || y < this.miny) return false;" +
                "  return this.gpTileKeys[(x & 255) | ((y & 255) << 8)] == ((x & 65535) | (y << 16));" +
                "}",
                caveBuffer));
        // Raw reads outside the window or from a slot keyed to another tile return the empty value.
        caveBuffer.getDeclaredMethod("getRawFloor").setBody(
                "{" +
                "  if ($1 > this.maxx || $1 < this.minx || $2 > this.maxy || $2 < this.miny) return (short) (-100);" +
                "  int o = (($1 & 255) | (($2 & 255) << 8));" +
                "  if (this.gpTileKeys[o] != (($1 & 65535) | ($2 << 16))) return (short) (-100);" +
                "  return this.floors[o];" +
                "}");
        caveBuffer.getDeclaredMethod("getRawCeiling").setBody(
                "{" +
                "  if ($1 > this.maxx || $1 < this.minx || $2 > this.maxy || $2 < this.miny) return (short) (-100);" +
                "  int o = (($1 & 255) | (($2 & 255) << 8));" +
                "  if (this.gpTileKeys[o] != (($1 & 65535) | ($2 << 16))) return (short) (-100);" +
                "  return this.ceilings[o];" +
                "}");
        // Type reads that miss return the cave wall id, matching what clear writes into types, so
        // an absent tile reads as solid rock.
        caveBuffer.getDeclaredMethod("getRawType").setBody(
                "{" +
                "  if ($1 > this.maxx || $1 < this.minx || $2 > this.maxy || $2 < this.miny) return com.torrodex.mesh.Tiles.Tile.TILE_CAVE_WALL.id;" +
                "  int o = (($1 & 255) | (($2 & 255) << 8));" +
                "  if (this.gpTileKeys[o] != (($1 & 65535) | ($2 << 16))) return com.torrodex.mesh.Tiles.Tile.TILE_CAVE_WALL.id;" +
                "  return this.types[o];" +
                "}");
        // Slide the 256-tile window to cover the incoming strip and key each stored tile.
        caveBuffer.getDeclaredMethod("tileStrip").setBody(
                "{" +
                "  int g = 256;" +
                "  if ($1 + $3 - 1 > this.maxx) { this.maxx = (short) ($1 + $3 - 1); this.minx = (short) ($1 + $3 - g); }" +
                "  else if ($1 < this.minx) { this.minx = $1; this.maxx = (short) ($1 + g - 1); }" +
                "  if ($2 + $4 - 1 > this.maxy) { this.maxy = (short) ($2 + $4 - 1); this.miny = (short) ($2 + $4 - g); }" +
                "  else if ($2 < this.miny) { this.miny = $2; this.maxy = (short) ($2 + g - 1); }" +
                "  boolean heightsChanged = false;" +
                "  for (int x = $1; x < $1 + $3; ++x) {" +
                "    for (int y = $2; y < $2 + $4; ++y) {" +
                "      int tile = $5[x - $1][y - $2];" +
                "      int o = this.getOffset(x, y);" +
                "      if (this.putHeights(o, com.torrodex.mesh.Tiles.decodeHeight(tile), com.torrodex.mesh.Tiles.decodeData(tile))) heightsChanged = true;" +
                "      this.types[o] = com.torrodex.mesh.Tiles.decodeType(tile);" +
                "      this.extras[o] = $7[x - $1][y - $2];" +
                "      this.putWaterHeight(x, y, $6[x - $1][y - $2]);" +
                "      this.gpTileKeys[o] = (x & 65535) | (y << 16);" +
                "    }" +
                "  }" +
                "  this.refreshCollision($1, $2, $3, $4);" +
                "  for (int i = 0; i < this.listeners.length; ++i) this.listeners[i].caveChanged($1, $2, $1 + $3, $2 + $4, heightsChanged);" +
                "}");

        // The constructors must allocate exactly seven per-tile arrays.
        if (arrays[0] != 7) {
            // Thrown only after the buffer's bodies have already been rewritten in the pool, so
            // the CaveDataBuffer class must not be used once this fails.
            throw new CannotCompileException("CaveDataBuffer: expected 7 per-tile arrays, found " + arrays[0]);
        }

        // The other tesselator methods it relies on, such as tesselate, subDivideQuad and
        // resetMineDoor, must be reachable from these added methods under those exact names.
        CtClass caveTesselator =classPool.get("com.torrodex.client.renderer.cave.CaveTileData");
        caveTesselator.addInterface(classPool.get("com.torlenor.mod.client.graphics.cave.FarCaveTesselator"));
        // Works on the tesselator's own fields, xTilePos, yTilePos, corners and mine door state,
        // so calls must not overlap. corners is cleared before and after each tile so no state
        // carries over to the next tile. A null or solid cave tile returns an empty list. The
        // second tesselate call writes into a list that is thrown away.
        caveTesselator.addMethod(CtNewMethod.make(
                "public java.util.List gpFarTriangles(int x, int y) {" +
                "  java.util.ArrayList out = new java.util.ArrayList();" +
                "  this.xTilePos = x;" +
                "  this.yTilePos = y;" +
                "  com.torrodex.mesh.Tiles.Tile t = this.caveBuffer.getTileType(x, y);" +
                "  if (t == null || com.torrodex.mesh.Tiles.isSolidCave(t)) return out;" +
                "  this.isCaveExit = t == com.torrodex.mesh.Tiles.Tile.TILE_CAVE_EXIT;" +
                "  this.resetMineDoor();" +
                "  this.corners.clear();" +
                "  this.tesselate(out, false);" +
                "  this.tesselate(new java.util.ArrayList(), true);" +
                "  java.util.ArrayList door = new java.util.ArrayList();" +
// Draw the possible mine door quad only on the underground layer, off holes,
// and where no mine door structure exists.
                "  if (this.mineDoorPossible) {" +
                "    com.torrodex.mesh.Tiles.Tile s = this.nearTerrainBuffer.getTileType(x, y);" +
                "    if (s != com.torrodex.mesh.Tiles.Tile.TILE_HOLE && this.world.getPlayerLayer() == -1" +
                "        && !com.torrodex.client.renderer.structures.MineDoorData.doorExists(x, y)) {" +
                "      this.subDivideQuad(s.textureResource, door, 6, this.mineDoorPoints[0], this.mineDoorPoints[2], this.mineDoorPoints[1], this.mineDoorPoints[3], 0.0f, 0.0f, 0.0f, 0.0f, com.torrodex.client.options.Options.caveDetail.value());" +
                "    }" +
                "  }" +
// Normalize the corners and triangles produced for this tile.
                "  java.util.Iterator it = this.corners.values().iterator();" +
                "  while (it.hasNext()) ((com.torrodex.client.renderer.cave.CaveCorner) it.next()).normalize();" +
                "  for (int i = 0; i < out.size(); ++i) ((com.torrodex.client.renderer.cave.CaveTriangle) out.get(i)).normalize();" +
                "  for (int j = 0; j < door.size(); ++j) ((com.torrodex.client.renderer.cave.CaveTriangle) door.get(j)).normalize();" +
                "  out.addAll(door);" +
                "  this.corners.clear();" +
                "  return out;" +
                "}",
                caveTesselator));
        // Takes an Object so callers working through the interface need no CaveTriangle type. Any
        // other object fails the cast with ClassCastException.
        caveTesselator.addMethod(CtNewMethod.make(
                "public java.lang.String gpFarTexture(java.lang.Object o) {" +
                "  return ((com.torrodex.client.renderer.cave.CaveTriangle) o).texture;" +
                "}",
                caveTesselator));
        // The point's z is written as height and its y as the second ground axis. For example,
        // point (400, 200, 35) with origin (384, 192) writes 16, 35, 8. b must start with its
        // minima high and maxima low, and the return value is the next write index.
        caveTesselator.addMethod(CtNewMethod.make(
                "private int gpFarVertex(com.torrodex.client.renderer.cave.CaveCorner c, javax.vecmath.Vector3f n, javax.vecmath.Point2f uv," +
                "    float[] d, int i, float ox, float oy, float[] b) {" +
// 14 floats per vertex: position (x, height, y) relative to the render origin, normal,
// color, uv and quarter uv; b collects the min and max of the absolute position.
                "  float px = c.point.x;" +
                "  float py = c.point.y;" +
                "  float pz = c.point.z;" +
                "  d[i] = px - ox; d[i + 1] = pz; d[i + 2] = py - oy;" +
                "  d[i + 3] = n.x; d[i + 4] = n.z; d[i + 5] = n.y;" +
                "  d[i + 6] = c.color.x; d[i + 7] = c.color.y; d[i + 8] = c.color.z; d[i + 9] = 1.0f;" +
                "  d[i + 10] = uv.x; d[i + 11] = uv.y; d[i + 12] = uv.x / 4.0f; d[i + 13] = uv.y / 4.0f;" +
                "  if (px < b[0]) b[0] = px;" +
                "  if (pz < b[1]) b[1] = pz;" +
                "  if (py < b[2]) b[2] = py;" +
                "  if (px > b[3]) b[3] = px;" +
                "  if (pz > b[4]) b[4] = pz;" +
                "  if (py > b[5]) b[5] = py;" +
                "  return i + 14;" +
                "}",
                caveTesselator));
        // Writes three vertices of 14 floats each, 42 floats from index i, so d needs at least i +
        // 42 slots. Corners, normals and texture coordinates go in the order 0, 1, 2.
        caveTesselator.addMethod(CtNewMethod.make(
                "public void gpFarWrite(java.lang.Object o, float[] d, int i, float ox, float oy, float[] b) {" +
                "  com.torrodex.client.renderer.cave.CaveTriangle t = (com.torrodex.client.renderer.cave.CaveTriangle) o;" +
                "  int p = this.gpFarVertex(t.corner0, t.normal0, t.texCoords0, d, i, ox, oy, b);" +
                "  p = this.gpFarVertex(t.corner1, t.normal1, t.texCoords1, d, p, ox, oy, b);" +
                "  this.gpFarVertex(t.corner2, t.normal2, t.texCoords2, d, p, ox, oy, b);" +
                "}",
                caveTesselator));

// Route the two player tile reads in prepareRender through FarCaveField.nearCenter.

        String caveRender = "com.torrodex.client.renderer.cave.CaveRender";
        // The same prepareRender that the edge seal may already have instrumented. Both editors
        // match different method names, so neither replaces the other's calls.
        CtMethod prepare = classPool.getMethod(caveRender, "prepareRender");
        // Exactly two reads are expected, one for X and one for Y. Any other count throws below.
        final int[] centred = {0};
        prepare.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("getPlayerCurrentTileX")
                        || m.getMethodName().equals("getPlayerCurrentTileY")) {
                    centred[0]++;
                    // The player tile value still comes from $proceed, and nearCenter then maps it
                    // before prepareRender uses it.
                    m.replace("$_ = " + field + ".nearCenter($proceed($$));");
                }
            }
        });
        // Fail if the client code no longer matches.
        if (centred[0] != 2) {
            throw new CannotCompileException("CaveRender.prepareRender: expected 2 player tile reads, found " + centred[0]);
        }
        // Start and finish the far field's frame around prepareRender.
        prepare.insertBefore(field + ".getInstance().beginFrame(this.world);");
        // Because insertAfter runs after the body, prepare() sees everything prepareRender
        // produced in this frame, and beginFrame has already run on entry.
        prepare.insertAfter(field + ".getInstance().prepare();");

// Let the far field skip the end wall queue and render its own chunks.
        final int[] queued = {0};
        // Only calls whose declared class is backend.Queue match, so queue methods on other types
        // in render are ignored and not counted.
        classPool.getMethod(caveRender, "render").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("queue")
                        && m.getClassName().equals("com.torrodex.client.renderer.backend.Queue")) {
                    queued[0]++;
                    // FarCaveField.render runs after every end wall call site, even when
                    // replacesEndWall returns true and the original queue is skipped.
                    m.replace("{ if (!" + field + ".replacesEndWall($0)) $proceed($$); " + field + ".render($0); }");
                }
            }
        });
        // The end wall is the one queue in render().
        if (queued[0] != 1) {
            // Like the other counts, a mismatch stops the install instead of leaving render
            // half-patched.
            throw new CannotCompileException("CaveRender.render: expected 1 end wall queue call, found " + queued[0]);
        }

        // Forward cave, terrain and dirty notifications to the far field.

        classPool.getMethod(caveRender, "caveChanged")
                .insertAfter(field + ".caveChanged($1, $2, $3, $4);");
        // All four arguments are forwarded unchanged after the original terrainUpdated finishes
        // its own bookkeeping.
        classPool.getMethod(caveRender, "terrainUpdated")
                .insertAfter(field + ".terrainUpdated($1, $2, $3, $4);");
        // Runs after setAllDirty, so the far field is invalidated whenever the near cave render
        // is.
        classPool.getMethod(caveRender, "setAllDirty")
                .insertAfter(field + ".allDirty();");

// Build the sky occlusion mesh over the far field's extent, with surface heights
// clamped to the player's height + 200.

        classPool.getMethod(caveRender, "renderSkyOcclusion").setBody(
                "{" +
                "  int xTile = this.world.getPlayerCurrentTileX();" +
                "  int yTile = this.world.getPlayerCurrentTileY();" +
                "  int extent = " + field + ".skyOcclusionExtent();" +
                "  float maxTerrainH = this.world.getPlayerPosH() + 200.0f;" +
                "  int side = 2 * (extent + 2);" +
                "  if (this.occlusionVertex.getNumVertex() < side * side * 6) this.occlusionVertex.resize(side * side * 6);" +
                "  com.torrodex.client.game.NearTerrainDataBuffer near = this.world.getNearTerrainBuffer();" +
                "  float ox = this.world.getRenderOriginX();" +
                "  float oy = this.world.getRenderOriginY();" +
                "  java.nio.FloatBuffer fb = this.occlusionVertex.lock();" +
                "  int tris = 0;" +
                "  for (int xOff = -extent - 2; xOff < extent + 2; ++xOff) {" +
                "    int x = xTile + xOff;" +
                "    float x0 = (float) (x * 4) - ox;" +
                "    float x1 = (float) (x * 4 + 4) - ox;" +
                "    for (int yOff = -extent - 2; yOff < extent + 2; ++yOff) {" +
                "      int y = yTile + yOff;" +
                "      float y0 = (float) (y * 4) - oy;" +
                "      float y1 = (float) (y * 4 + 4) - oy;" +
                "      float h00 = java.lang.Math.min(near.getHeight(x, y), maxTerrainH);" +
                "      float h10 = java.lang.Math.min(near.getHeight(x + 1, y), maxTerrainH);" +
                "      float h01 = java.lang.Math.min(near.getHeight(x, y + 1), maxTerrainH);" +
                "      float h11 = java.lang.Math.min(near.getHeight(x + 1, y + 1), maxTerrainH);" +
                "      fb.put(x0); fb.put(h00); fb.put(y0);" +
                "      fb.put(x1); fb.put(h10); fb.put(y0);" +
                "      fb.put(x0); fb.put(h01); fb.put(y1);" +
                "      fb.put(x1); fb.put(h10); fb.put(y0);" +
                "      fb.put(x1); fb.put(h11); fb.put(y1);" +
                "      fb.put(x0); fb.put(h01); fb.put(y1);" +
                "      tris += 2;" +
                "    }" +
                "  }" +
                "  this.occlusionVertex.unlock();" +
                "  com.torrodex.client.renderer.backend.Primitive p = $1.reservePrimitive();" +
                "  p.copyStateFrom(com.torrodex.client.renderer.backend.RenderState.RENDERSTATE_DEFAULT);" +
                "  p.type = com.torrodex.client.renderer.backend.Primitive.Type.TRIANGLES;" +
                "  p.vertex = this.occlusionVertex;" +
                "  p.index = null;" +
                "  p.blendmode = com.torrodex.client.renderer.backend.Primitive.BlendMode.OPAQUE;" +
                "  p.twosided = false;" +
                "  p.num = tris;" +
                "  p.texture[0] = com.torrodex.client.resources.textures.BuiltinTexture.getWhite();" +
                "  p.program = com.torrodex.client.renderer.terrain.weather.SkyOcclusion.getInstance().getCaveProgram();" +
                "  $1.queue(p, null);" +
                "}");

// Reset far caves whenever a connection starts.
        final String reset = "try { "
                + "com.torlenor.mod.client.graphics.cave.FarCaves.onConnecting();"
                + " } catch (Throwable _fcT) { }";
        // The Throwable catch means a failing reset can never stop a login or reconnect from going
        // ahead.
        SkloGraphics.resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "login")
                .insertBefore(reset);
        // Putting the same reset before sendReconn covers reconnects that do not go through login
        // again.
        SkloGraphics.resolveMethod("com.torrodex.client.comm.SimpleServerConnectionClass", "sendReconn")
                .insertBefore(reset);
        // Logged only once every hook in this method has been installed without throwing.
        SkloGraphics.logger.info("Far caves: cave buffer 256x256 tiles, far chunks of 8 tiles, up to 96 tiles");
    }
}

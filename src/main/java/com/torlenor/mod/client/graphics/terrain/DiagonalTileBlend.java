/*
 * Re-meshes tiles that carry a diagonal road, and the plain tiles whose corners such a road
 * reaches, into small patches whose vertices carry blend data. The public forms take a World, read
 * its near buffer and delegate to package-private near-buffer forms. Each call builds a fresh Ctx
 * holding the buffers, the noSmooth table, a lazily made vote array and the output list. quads
 * walks an inclusive tile range and emits corner, edge and centre patches that are clipped and
 * fanned into DiagonalTileQuad objects. keepVanilla and face tell the caller which vanilla sites
 * to keep and which texture a diagonal neighbour shows. Any throwable is logged once and falls
 * back to vanilla, plain or partial output.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.mesh.Tiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Blend pass for tiles on and around diagonal roads: such tiles are re-meshed into small corner, edge and centre
 * patches, each carrying the textures it blends and, where a blend line crosses it, that line's ramp and mode.
 */
public final class DiagonalTileBlend {

    private static final Logger logger = Logger.getLogger(DiagonalTileBlend.class.getName());

    /** Blend levels: 0 hard/soft, 1 hard/hard, 2 soft/soft; 3 is used by quarter seams and through lines. */
    static final int LEVEL_HARD_SOFT = 0;
    static final int LEVEL_HARD_HARD = 1;
    static final int LEVEL_SOFT = 2;
    /**
     * These values feed Line.mode as 10 * levelA + 40 * levelB, so each level pair gives its own
     * code band.
     */
    static final int LEVEL_STRAIGHT = 3;

    /** Ramp margin used when deciding which sides of a road line an edge patch touches. */
    public static final float MAX_SHIFT = 0.3f;

    /** Tile edge length in world units. */
    private static final float TILE = 16.0f;
    /**
     * This is the fade given to unpinned lines. Line.mode clamps the fade to [0, 1], so any value
     * of 1 or more means full strength.
     */
    private static final float NO_FADE = 8.0f;

    /**
     * The kind selects how vertex fills the blend u,v slots (o[3], o[4]).
     */
    private static final int KIND_CORNER = 0;
    private static final int KIND_EDGE = 1;
    private static final int KIND_FLAT = 2;

    /** Corner sites 0-3 in tile-local coordinates: NW, NE, SE, SW. */
    private static final int[] SITE_CU = {0, 1, 1, 0};

    /**
     * Together with SITE_CU, this gives site i its tile-local corner. For example, site 2 is (1,
     * 1), the SE corner.
     */
    private static final int[] SITE_CV = {0, 0, 1, 1};

    /**
     * These are tile offsets, scaled by dist, checked by the inactive path of keepVanilla. Sites
     * 0-3 list the four tiles around a corner; for example, site 1 checks (0,-1), (1,-1), (0,0)
     * and (1,0). Sites 4-7 list two tiles: site 4 checks (0,0) and (0,1), and site 7 checks (0,0)
     * and (1,0).
     */
    private static final int[][] SITE_DX = {{-1, 0, -1, 0}, {0, 1, 0, 1}, {0, 1, 0, 1}, {-1, 0, -1, 0}, {0, 0}, {0, 0}, {0, -1}, {0, 1}};

    private static final int[][] SITE_DY = {{-1, -1, 0, 0}, {-1, -1, 0, 0}, {0, 0, 1, 1}, {0, 0, 1, 1}, {0, 1}, {0, -1}, {0, 0}, {0, 0}};

    /**
     * The flag is shared by every call and thread. It is set on the first logged failure and never
     * reset.
     */
    private static volatile boolean loggedFailure;

    private DiagonalTileBlend() {}

    /**
     * Whether the pass runs: both feature toggles on, span 1, and not the distant terrain.
     */
    public static boolean active(int dist, boolean distLayer) {
        // Only span 1 is accepted, because the pass always steps one tile and passes 1 to
        // TileBlendExclusion.resolve.
        return SkloGraphics.useHardSurfaceTileBlend && SkloGraphics.useOrganicTileBlend && dist == 1 && !distLayer;
    }

    public static boolean keepVanilla(TerrainDataBuffer camera, World world, int dist, boolean distLayer,
                                      boolean[] noSmooth, int vx, int vy, int site) {
        // With no world there is no near buffer, so vanilla geometry is always kept.
        return world == null || keepVanilla(camera, world.getNearTerrainBuffer(), dist, distLayer, noSmooth, vx, vy,
                site);
    }

    /** Near-buffer form: whether the vanilla geometry at this site is kept rather than replaced by the pass. */
    static boolean keepVanilla(TerrainDataBuffer camera, NearTerrainDataBuffer near, int dist, boolean distLayer,
                               boolean[] noSmooth, int vx, int vy, int site) {
        try {
            // If either buffer is missing, the pass cannot classify tiles, so the vanilla geometry
            // stays.
            if (near == null || camera == null) {
                return true;
            }
            // When the pass is off, vanilla geometry is still dropped at any site touched by a
            // diagonal tile, as legacyDiagonal judges it.
            if (!active(dist, distLayer)) {
                if (site < 0 || site >= SITE_DX.length) {
                    // An unknown site only checks the vertex's own tile.
                    return !legacyDiagonal(camera, near, distLayer, vx, vy);
                }
                int[] dx = SITE_DX[site];
                int[] dy = SITE_DY[site];
                for (int i = 0; i < dx.length; i++) {
                    if (legacyDiagonal(camera, near, distLayer, vx + dx[i] * dist, vy + dy[i] * dist)) {
                        return false;
                    }
                }
                return true;
            }
            // When the pass is active, a diagonal tile is always replaced. A plain tile loses a
            // corner site only when the diagonal neighbour across that corner splits it; for
            // example, site 2 looks at tile (vx+1, vy+1). Sites outside 0-3 keep vanilla on plain
            // tiles.
            Ctx c = new Ctx(camera, near, noSmooth);
            if (c.dir(vx, vy) != 0) {
                return false;
            }
            return site < 0 || site > 3 || !c.oppositeSplit(vx, vy, SITE_CU[site], SITE_CV[site]);
        } catch (Throwable t) {
            fail(t);
            // On failure the vanilla geometry is kept, so the tile is still drawn.
            return true;
        }
    }

    private static boolean legacyDiagonal(TerrainDataBuffer camera, NearTerrainDataBuffer near, boolean distLayer,
                                          int x, int y) {
        // The distant layer reads the base type only. Elsewhere a temporary type wins when one is
        // set.
        Tiles.Tile t = distLayer ? camera.getTileType(x, y) : camera.hasTempType(x, y) ? camera.getTempTileType(x, y)
                : camera.getTileType(x, y);
        return DiagonalTiles.direction(t, near.getData(x, y)) != 0;
    }

    /**
     * The texture that tile {@code nx,ny} shows toward vertex {@code vx,vy}: the facing quarter of a diagonal tile,
     * otherwise {@code plain}.
     */
    public static Tiles.Tile face(TerrainDataBuffer camera, World world, int dist, boolean distLayer, boolean[] noSmooth,
                                  int vx, int vy, int nx, int ny, Tiles.Tile plain) {
        return world == null ? plain : face(camera, world.getNearTerrainBuffer(), dist, distLayer, noSmooth, vx, vy, nx, ny, plain);
    }

    static Tiles.Tile face(TerrainDataBuffer camera, NearTerrainDataBuffer near, int dist, boolean distLayer, boolean[] noSmooth,
                           int vx, int vy, int nx, int ny, Tiles.Tile plain) {
        // If the pass is off or any input is missing, the caller's own texture is used unchanged.
        if (!active(dist, distLayer) || near == null || camera == null || noSmooth == null) {
            return plain;
        }
        try {
            Ctx c = new Ctx(camera, near, noSmooth);
            return c.face(vx, vy, nx, ny, plain);
        } catch (Throwable t) {
            fail(t);
            return plain;
        }
    }

    /**
     * Blend quads for the tile range, or null when the pass is inactive or emits nothing.
     */
    public static List<DiagonalTileQuad> quads(TerrainDataBuffer camera, World world, int dist, boolean distLayer,
                                               boolean[] noSmooth, int sx, int sy, int ex, int ey) {
        return world == null ? null : quads(camera, world.getNearTerrainBuffer(), dist, distLayer, noSmooth, sx, sy, ex, ey);
    }

    /** Near-buffer form of {@link #quads}. */
    static List<DiagonalTileQuad> quads(TerrainDataBuffer camera, NearTerrainDataBuffer near, int dist, boolean distLayer,
                                        boolean[] noSmooth, int sx, int sy, int ex, int ey) {
        // The result is also null when the pass is active but nothing was emitted, because out is
        // only created by the first emit.
        if (!active(dist, distLayer) || near == null || camera == null || noSmooth == null) {
            return null;
        }
        // Ctx is built outside the try block. A failure partway through the loops therefore still
        // returns the quads emitted up to that point.
        Ctx c = new Ctx(camera, near, noSmooth);
        try {
            // Both range ends are inclusive.
            for (int x = sx; x <= ex; x++) {
                for (int y = sy; y <= ey; y++) {
                    Tiles.Tile t = c.type(x, y);
                    // noSmooth is indexed by tile id, and a true entry means the type has no
                    // transitions.
                    if (t == null || noSmooth[t.getIntId()]) {
                        continue; // tiles without transitions get no patches
                    }
                    int d = c.dir(x, y);
                    // A nonzero direction marks a diagonal tile, which gets the full set of nine
                    // patches.
                    if (d != 0) {
                        c.emitDiagonal(x, y, d);
                        continue;
                    }
                    // Plain tile: patch only the corners that a split diagonal neighbour reaches into.
                    for (int i = 0; i < 4; i++) {
                        // The corner is patched only when the diagonal neighbour splits the facing
                        // corner and the exclusion rules let that neighbour show.
                        if (c.oppositeSplit(x, y, SITE_CU[i], SITE_CV[i])) {
                            c.emitCorner(x, y, SITE_CU[i], SITE_CV[i]);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            fail(t);
        }
        return c.out;
    }

    /** Logs only the first failure. */
    private static void fail(Throwable t) {
        if (!loggedFailure) {
            loggedFailure = true;
            logger.warning("DiagonalTileBlend: " + t);
        }
    }

    /** Slot of a corner in a patch's four-tile array. */
    private static int slot(boolean west, boolean north) {
        // Slots are 0 NW, 1 NE, 2 SW and 3 SE; for example, slot(false, true) is 1.
        return (north ? 0 : 2) + (west ? 0 : 1);
    }

    /** Axis-aligned sub-tile rectangle in patch-local coordinates, corners in winding order. */
    private static float[][] rect(float u0, float v0, float u1, float v1) {
        // Corners run (u0,v0), (u1,v0), (u1,v1), (u0,v1). This order gives a positive shoelace
        // sum, so emit always reverses these rectangles.
        return new float[][]{{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
    }

    // ===================================================================================================
    // The blend line: road bevel, quarter seam, or straight line through a corner
    // ===================================================================================================

    /**
     * One blend line: its signed distance gives the ramp, its levels and side give the shader mode.
     */
    private static final class Line {

        static final int ROAD = 0;
        static final int SEAM = 1;
        static final int THROUGH = 2;

        final int type;
        final int dir;
        final int levelA;
        final int levelB;
        /**
         * ox and oy are used only by THROUGH lines, which take (-oy, ox) as their gradient.
         */
        final int ox;
        final int oy;
        /**
         * For pinned lines, cu and cv are the corner the fade runs toward. For THROUGH lines, they
         * are the corner the line passes through.
         */
        final int cu;
        final int cv;
        final boolean pinned;
        final float nu;
        final float nv;

        private Line(int type, int dir, int levelA, int levelB, int ox, int oy, int cu, int cv, boolean pinned) {
            this.type = type;
            this.dir = dir;
            this.levelA = levelA;
            this.levelB = levelB;
            this.ox = ox;
            this.oy = oy;
            this.cu = cu;
            this.cv = cv;
            this.pinned = pinned;
            // ROAD and SEAM take their gradient from DiagonalTiles, while THROUGH takes (-oy, ox).
            // For a THROUGH line, whose gradient has length sqrt 2, multiplying by 1/sqrt 2 gives
            // a unit normal.
            float du = type == ROAD ? DiagonalTiles.s1du(dir) : type == SEAM ? DiagonalTiles.s2du(dir) : -oy;
            float dv = type == ROAD ? DiagonalTiles.s1dv(dir) : type == SEAM ? DiagonalTiles.s2dv(dir) : ox;
            // nu and nv are only used by emitCorner to nudge its sample points to either side of
            // the line.
            nu = 0.70710678f * du;
            nv = 0.70710678f * dv;
        }

        /** A full road bevel with the levels of its two quarters. */
        static Line road(int dir, int levelA, int levelB) {
            return new Line(ROAD, dir, levelA, levelB, 0, 0, 0, 0, false);
        }

        /**
         * A road bevel pinned at corner {@code cu,cv}, fading out toward it.
         */
        static Line roadEnd(int dir, int levelA, int levelB, int cu, int cv) {
            return new Line(ROAD, dir, levelA, levelB, 0, 0, cu, cv, true);
        }

        static Line seam(int dir) {
            return new Line(SEAM, dir, LEVEL_STRAIGHT, LEVEL_STRAIGHT, 0, 0, 0, 0, false);
        }

        static Line through(int ox, int oy, int cu, int cv) {
            return new Line(THROUGH, 0, LEVEL_STRAIGHT, LEVEL_STRAIGHT, ox, oy, cu, cv, false);
        }

        /**
         * Shader mode value: a code built from side, road direction and levels, plus the clamped fade.
         */
        float mode(int side, float u, float v) {
            // The code is side + 2 * dir (ROAD only) + 10 * levelA + 40 * levelB. For example, a
            // road with dir 1, levels 2 and 1, and side 1 gives code 1 + 2 + 20 + 40 = 63. The
            // mode is then 641 plus the fade. A seam on side 0 gives code 150 and mode 1511 plus
            // the fade.
            int code = side + 2 * (type == ROAD ? dir : 0) + 10 * levelA + 40 * levelB;
            return 10.0f * (code + 1) + 1.0f + Math.max(0.0f, Math.min(1.0f, fade(u, v)));
        }

        /** Signed distance for this line only. */
        float s(float u, float v) {
            if (type == ROAD) {
                return DiagonalTiles.s1(dir, u, v);
            }
            if (type == SEAM) {
                return DiagonalTiles.s2(dir, u, v);
            }
            // The line passes through corner (cu, cv). For example, with cu = cv = 1 and ox = oy =
            // 1, s = -(u - 1) + (v - 1) = v - u, which is zero along u = v.
            return (u - cu) * -oy + (v - cv) * ox;
        }

        /** Ramp value, 0.5 on the line itself. */
        float ramp(float u, float v) {
            // For example, a THROUGH line with s = v - u, taken at (0.75, 1.0), gives s = 0.25 and
            // a ramp of about 0.854.
            return 0.5f + 1.41421356f * s(u, v);
        }

        /** Pinned lines fade toward their corner; others use {@link #NO_FADE}. */
        float fade(float u, float v) {
            // The fade grows at 4 per unit of Manhattan distance from the corner, so it reaches
            // the clamp value 1 at distance 0.25. That is the width of a corner patch.
            return pinned ? Math.min(NO_FADE, 4.0f * (Math.abs(u - cu) + Math.abs(v - cv))) : NO_FADE;
        }
    }

    // ===================================================================================================
    // Geometry
    // ===================================================================================================

    /** Working state for one call: the buffers, the vote scratch array and the emitted quads. */
    private static final class Ctx {

        final TerrainDataBuffer buffer;
        final NearTerrainDataBuffer near;
        final boolean[] noSmooth;
        /**
         * The vote array is allocated on the first transition call that needs a vote and is reused
         * for all eight neighbours afterward.
         */
        int[] vote;
        /**
         * out stays null until emit first appends, which is why quads can return null.
         */
        List<DiagonalTileQuad> out;

        Ctx(TerrainDataBuffer buffer, NearTerrainDataBuffer near, boolean[] noSmooth) {
            this.buffer = buffer;
            this.near = near;
            this.noSmooth = noSmooth;
        }

        /**
         * The tile type, preferring the temporary type where one is set.
         */
        Tiles.Tile type(int x, int y) {
            return buffer.hasTempType(x, y) ? buffer.getTempTileType(x, y) : buffer.getTileType(x, y);
        }

        int dir(int x, int y) {
            // Zero means the tile is not diagonal.
            return DiagonalTiles.direction(type(x, y), near.getData(x, y));
        }

        /**
         * A quarter's texture; part 0, or a quarter without its own type, gives the tile's type.
         */
        Tiles.Tile part(int qx, int qy, int d, int part) {
            if (part == 0) {
                return type(qx, qy);
            }
            Tiles.Tile q = DiagonalTiles.quarterType(buffer, qx, qy, d, part);
            // When quarterType has no own type for the quarter, it returns null and the tile's own
            // type is used instead.
            return q != null ? q : type(qx, qy);
        }

        boolean quartersDiffer(int x, int y, int d) {
            return !DiagonalTiles.sameTexture(part(x, y, d, 1), part(x, y, d, 2));
        }

        /**
         * Whether corner {@code cu,cv} of a diagonal tile is split: always at a road end, and at a quarter corner
         * only when the two quarters differ.
         */
        boolean splitAt(int x, int y, int d, int cu, int cv) {
            return DiagonalTiles.isRoadEnd(d, cu, cv)
                    || (DiagonalTiles.isQuarterCorner(d, cu, cv) && quartersDiffer(x, y, d));
        }

        /**
         * The diagonal neighbour across corner (cu, cv) counts only if it is diagonal and splits
         * its mirrored corner (1-cu, 1-cv). For example, cu=0 and cv=1 look at tile (x-1, y+1) and
         * its corner (1, 0).
         */
        boolean oppositeSplit(int x, int y, int cu, int cv) {
            int ox = cu == 1 ? 1 : -1;
            int oy = cv == 1 ? 1 : -1;
            int nx = x + ox;
            int ny = y + oy;
            int d = dir(nx, ny);
            if (d == 0 || !splitAt(nx, ny, d, 1 - cu, 1 - cv)) {
                return false;
            }
            int r = TileBlendExclusion.resolve(buffer, 1, x, y, nx, ny,
                    type(nx, ny), type(nx, y), type(x, ny));
            // Any nonzero result means the exclusion rules redirect this corner, so the
            // neighbour's split does not reach it.
            return r == 0;
        }

        /** What tile {@code nx,ny} presents toward vertex {@code vx,vy}. */
        Tiles.Tile face(int vx, int vy, int nx, int ny, Tiles.Tile plain) {
            int d = dir(nx, ny);
            if (d == 0) {
                return plain;
            }
            // The part facing the vertex is chosen by the sign of the offset. For example, vertex
            // (nx+1, ny) asks facePart for (1, 0).
            Tiles.Tile p = part(nx, ny, d, DiagonalTiles.facePart(d,
                    Integer.signum(vx - nx), Integer.signum(vy - ny)));
            // If the facing quarter has no transitions, the caller's texture is used instead.
            return p != null && !noSmooth[p.getIntId()] ? p : plain;
        }

        /**
         * The texture a tile shows in transitions: its own where it has transitions, rock for holes and cave doors,
         * otherwise a vote among its neighbours' transition-capable types, or null when none has one.
         */
        Tiles.Tile transition(int x, int y) {
            Tiles.Tile center = type(x, y);
            if (!noSmooth[center.getIntId()]) {
                return center;
            }
            // Holes and cave doors blend as rock rather than taking part in the vote.
            if (center == Tiles.Tile.TILE_HOLE || center.isCaveDoor()) {
                return Tiles.Tile.TILE_ROCK;
            }
            if (vote == null) {
                vote = new int[8];
            }
            int n = 0;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        vote[n++] = type(x + dx, y + dy).getIntId();
                    }
                }
            }
            // Sorting puts equal ids next to each other, so a single pass can count runs of the
            // same id.
            Arrays.sort(vote);

            int current = vote[0];
            int count = 0;
            int bestCount = 0;
            int best = current;
            for (int i = 0; i < vote.length; i++) {
                // Types without transitions never vote. Once any transition-capable id is counted,
                // count stays at least 1.
                if (noSmooth[vote[i]]) {
                    continue;
                }
                if (vote[i] == current) {
                    count++;
                } else {
                    if (count > bestCount) {
                        bestCount = count;
                        best = current;
                    }
                    current = vote[i];
                    count = 1;
                    if (count > bestCount) {
                        bestCount = count;
                        best = current;
                    }
                }
            }
            if (count > bestCount) {
                bestCount = count;
                best = current;
            }
            // count is 0 only when all eight neighbours lack transitions.
            return count == 0 ? null : Tiles.getTile(best);
        }

        /**
         * What to draw toward {@code nx,ny} from vertex {@code qx,qy} holding {@code plain}, as resolved by
         * {@link TileBlendExclusion}.
         */
        Tiles.Tile lookup(int qx, int qy, int nx, int ny, Tiles.Tile plain) {
            // By default the vertex shows what the diagonal neighbour presents toward it, falling
            // back to that neighbour's transition texture.
            Tiles.Tile texture = face(qx, qy, nx, ny, transition(nx, ny));
            int r = TileBlendExclusion.resolve(buffer, 1, qx, qy, nx, ny,
                    type(nx, ny), type(nx, qy), type(qx, ny));
            // Result 1 keeps the vertex's own texture, 2 uses the side tile (nx, qy), and 3 uses
            // the side tile (qx, ny).
            if (r == 1) {
                texture = plain;
            } else if (r == 2) {
                texture = face(qx, qy, nx, qy, transition(nx, qy));
            } else if (r == 3) {
                texture = face(qx, qy, qx, ny, transition(qx, ny));
            }
            // transition can return null, and in that case plain is used.
            return texture != null ? texture : plain;
        }

        // ===============================================================================================
        // Emitters
        // ===============================================================================================

        /** Blend level between the road's own type and one of its quarters, by hardness. */
        int roadLevel(int x, int y, int d, int part) {
            // For example, a hard road with a soft quarter gives LEVEL_HARD_SOFT.
            boolean mainHard = TileHardnessRegistry.isHard(type(x, y));
            boolean partHard = TileHardnessRegistry.isHard(part(x, y, d, part));
            if (mainHard && partHard) {
                return LEVEL_HARD_HARD;
            }
            if (!mainHard && !partHard) {
                return LEVEL_SOFT;
            }
            return LEVEL_HARD_SOFT;
        }

        void emitDiagonal(int x, int y, int d) {
            // Corners first, then the four edge strips and the centre.
            for (int i = 0; i < 4; i++) {
                emitCorner(x, y, SITE_CU[i], SITE_CV[i]);
            }
            // The edges and the centre share one road line, so their ramps and modes agree across
            // patch borders.
            Line road = Line.road(d, roadLevel(x, y, d, 1),
                    roadLevel(x, y, d, 2));
            emitEdge(x, y, d, 0, -1, road);
            emitEdge(x, y, d, 0, 1, road);
            emitEdge(x, y, d, -1, 0, road);
            emitEdge(x, y, d, 1, 0, road);
            emitCentre(x, y, d, road);
        }

        /**
         * One quarter-by-quarter corner patch. When this tile or the diagonal neighbour splits the corner, the
         * patch is emitted twice, once per side of the splitting line.
         */
        void emitCorner(int x, int y, int cu, int cv) {
            // ox and oy point from the tile toward the neighbour beyond the corner.
            int ox = cu == 1 ? 1 : -1;
            int oy = cv == 1 ? 1 : -1;
            int qd = dir(x, y);
            boolean qSplit = qd != 0 && splitAt(x, y, qd, cu, cv);
            boolean oppositeSplit = oppositeSplit(x, y, cu, cv);
            // The neighbour's direction is only read when it splits the corner, because it is
            // needed only then.
            int od = oppositeSplit ? dir(x + ox, y + oy) : 0;
            // On a diagonal tile, the texture is the quarter facing the corner; on a plain tile,
            // it is the tile's own type.
            Tiles.Tile wholeQ = qd != 0 ? part(x, y, qd, DiagonalTiles.facePart(qd, ox, oy))
                    : type(x, y);

            // For example, cu=1 and cv=0 give the patch (0.75, 0) to (1, 0.25).
            float u0 = cu == 1 ? 0.75f : 0.0f;
            float v0 = cv == 1 ? 0.75f : 0.0f;
            float[][] rect = rect(u0, v0, u0 + 0.25f, v0 + 0.25f);

            // With no split line, one patch with no line is enough.
            if (!qSplit && !oppositeSplit) {
                emit(x, y, cornerTiles(x, y, ox, oy, wholeQ, null), rect, KIND_CORNER, cu, cv, null, 0);
                return;
            }

            Line line;
            // A road end on this tile gets a pinned road line that fades out at the corner.
            // Otherwise the line is this tile's seam if the tile splits the corner, or a through
            // line for the neighbour's split.
            if (qSplit && DiagonalTiles.isRoadEnd(qd, cu, cv)) {
                line = Line.roadEnd(qd, roadLevel(x, y, qd, 1),
                        roadLevel(x, y, qd, 2), cu, cv);
            } else {
                line = qSplit ? Line.seam(qd) : Line.through(ox, oy, cu, cv);
            }
            // This is the patch centre; for example, cu=1 and ox=1 give 0.875.
            float cu0 = cu - 0.125f * ox;
            float cv0 = cv - 0.125f * oy;
            for (int side = 0; side < 2; side++) {
                // Sample the owning quarters just off the patch centre, on this side of the line.
                float k = side == 0 ? -0.05f : 0.05f;
                float cu1 = cu0 + k * line.nu;
                float cv1 = cv0 + k * line.nv;
                // The quarter is sampled on this side of the line.
                Tiles.Tile Q = qSplit ? part(x, y, qd, DiagonalTiles.part(qd, cu1, cv1)) : wholeQ;
                // The point is mapped into the neighbour's frame by adding 0.25 * ox - ox. For
                // example, a centre of 0.875 with ox=1 becomes 0.125, which lies inside the
                // neighbour's own patch at the shared corner.
                Tiles.Tile O = oppositeSplit ? part(x + ox, y + oy, od, DiagonalTiles.part(od,
                        cu1 + 0.25f * ox - ox, cv1 + 0.25f * oy - oy)) : null;
                // Both sides use the same rectangle, and the line's side value in the mode tells
                // them apart.
                emit(x, y, cornerTiles(x, y, ox, oy, Q, O), rect, KIND_CORNER, cu, cv, line, side);
            }
        }

        /**
         * The four textures of a corner patch: its own, the two side neighbours and the diagonal one.
         */
        Tiles.Tile[] cornerTiles(int x, int y, int ox, int oy, Tiles.Tile q, Tiles.Tile Q) {
            Tiles.Tile[] t = new Tiles.Tile[4];
            // The slots are relative to the corner point. For example, with the SE corner (ox = oy
            // = 1), the tile itself sits in slot 0, the east tile in slot 1, the south tile in
            // slot 2 and the diagonal tile in slot 3.
            t[slot(ox == 1, oy == 1)] = q;
            t[slot(ox != 1, oy == 1)] = lookup(x, y, x + ox, y, q);
            t[slot(ox == 1, oy != 1)] = lookup(x, y, x, y + oy, q);
            // A sample from a splitting opposite neighbour takes priority over the exclusion
            // lookup.
            t[slot(ox != 1, oy != 1)] = Q != null ? Q : lookup(x, y, x + ox, y + oy, q);
            return t;
        }

        void emitEdge(int x, int y, int d, int ex, int ey, Line road) {
            float u0, v0, u1, v1;
            if (ey == -1) {
                u0 = 0.25f;
                v0 = 0.0f;
                u1 = 0.75f;
                v1 = 0.25f;
            } else if (ey == 1) {
                u0 = 0.25f;
                v0= 0.75f;
                u1 = 0.75f;
                v1 = 1.0f;
            } else if (ex == -1) {
                u0 = 0.0f;
                v0 = 0.25f;
                u1 = 0.25f;
                v1 = 0.75f;
            } else {
                u0 = 0.75f;
                v0 = 0.25f;
                u1 = 1.0f;
                v1 = 0.75f;
            }
            float[][] rect = rect(u0, v0, u1, v1);
            boolean crossesRoad = false;
            boolean terrainSide = false;
            // A strip counts as crossing the road if any corner's ramp is below 0.8, and as
            // touching the terrain side if any ramp is 0.2 or more. Strips within the margin
            // therefore count as both.
            for (float[] p : rect) {
                float r = road.ramp(p[0], p[1]);
                crossesRoad |= r - MAX_SHIFT < 0.5f;
                terrainSide |= r + MAX_SHIFT >= 0.5f;
            }
            float mu = 0.5f * (u0 + u1);
            float mv = 0.5f * (v0 + v1);
            Tiles.Tile rq = part(x, y, d, 0);
            // The strip's terrain quarter is chosen by the sign of the seam distance at the
            // strip's midpoint.
            Tiles.Tile tq = part(x, y, d, DiagonalTiles.s2(d, mu, mv) > 0.0f ? 1 : 2);
            // A line is attached only when the strip touches both sides. Otherwise the vertices
            // get ramp 0 and mode 1.
            Line crossing = crossesRoad && terrainSide ? road : null;
            if (crossesRoad) {
                Tiles.Tile n = lookup(x, y, x + ex, y + ey, rq);
                // Slots 0 and 1 hold the outside neighbour's texture, and slots 2 and 3 hold this
                // tile's texture.
                emit(x, y, new Tiles.Tile[]{n, n, rq, rq}, rect, KIND_EDGE, ex, ey, crossing, 0);
            }
            if (terrainSide) {
                Tiles.Tile n = lookup(x, y, x + ex, y + ey, tq);
                emit(x, y, new Tiles.Tile[]{n, n, tq, tq}, rect, KIND_EDGE, ex, ey, crossing, 1);
            }
        }

        void emitCentre(int x, int y, int d, Line road) {
            float[][] rect = rect(0.25f, 0.25f, 0.75f, 0.75f);
            Tiles.Tile rd = part(x, y, d, 0);
            // The centre is drawn as a road base on side 0, then a quarter overlay on side 1,
            // split along the seam when the two quarters differ.
            emit(x, y, new Tiles.Tile[]{rd, rd, rd, rd}, rect, KIND_FLAT, 0, 0, road, 0);
            Tiles.Tile a = part(x, y, d, 1);
            if (quartersDiffer(x, y, d)) {
                Tiles.Tile b = part(x, y, d, 2);
                emit(x, y, new Tiles.Tile[]{a, a, a, a}, clip(rect, d, 1.0f), KIND_FLAT, 0, 0, road, 1);
                emit(x, y, new Tiles.Tile[]{b, b, b, b}, clip(rect, d, -1.0f), KIND_FLAT, 0, 0, road, 1);
            } else {
                emit(x, y, new Tiles.Tile[]{a, a, a, a}, rect, KIND_FLAT, 0, 0, road, 1);
            }
        }

        /**
         * Sutherland-Hodgman clip of {@code rect} to one side of the quarter seam,
         * sign {@code +1} keeps {@code s2 >= 0}.
         */
        float[][] clip(float[][] rect, int d, float sign) {
            List<float[]> outPoly = new ArrayList<>();
            for (int i = 0; i < rect.length; i++) {
                float[] a = rect[i];
                float[] b = rect[(i + 1) % rect.length];
                float da = sign * DiagonalTiles.s2(d, a[0], a[1]);
                float db = sign * DiagonalTiles.s2(d, b[0], b[1]);
                if (da >= 0.0f) {
                    outPoly.add(a);
                }
                if ((da >= 0.0f) != (db >= 0.0f)) {
                    // The crossing point is interpolated; for example, da = 0.1 and db = -0.3 give
                    // t = 0.25.
                    float t = da / (da - db);
                    outPoly.add(new float[]{a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
                }
            }
            // Depending on where the seam cuts, the result has 3 to 5 corners, or fewer when the
            // rectangle lies wholly on the other side. emit drops polygons with fewer than 3
            // corners.
            return outPoly.toArray(new float[0][]);
        }

        /**
         * Fans a convex polygon from its first corner into quads, after bringing it to one winding, and appends them.
         */
        void emit(int x, int y, Tiles.Tile[] tiles, float[][] rect, int kind, int ka, int kb, Line line, int side) {
            if (rect == null || rect.length < 3) {
                return;
            }
            float area = 0.0f;
            for (int i = 0; i < rect.length; i++) {
                float[] a = rect[i];
                float[] b = rect[(i + 1) % rect.length];
                // This is twice the signed area, from the shoelace formula. A positive sum is
                // reversed so that every polygon ends up with the same winding.
                area += a[0] * b[1] - b[0] * a[1];
            }
            if (area > 0.0f) {
                float[][] flipped = new float[rect.length][];
                for (int i = 0; i < rect.length; i++) {
                    flipped[i] = rect[rect.length - 1 - i];
                }
                rect = flipped;
            }
            if (out == null) {
                out = new ArrayList<>();
            }
            // Two fan triangles per quad; an odd last triangle repeats its final vertex.
            for (int i = 1; i + 1 < rect.length; i += 2) {
                float[] a = rect[0];
                float[] b = rect[i];
                float[] c = rect[i + 1];
                float[] d = i + 2 < rect.length ? rect[i + 2] : c;
                float[][] v = new float[4][];
                // The fan origin goes in slot 1 and b goes in slot 0.
                v[1] = vertex(x, y, a, kind, ka, kb, line, side);
                v[0] = vertex(x, y, b, kind, ka, kb, line, side);
                v[2] = vertex(x, y, c, kind, ka, kb, line, side);
                v[3] = vertex(x, y, d, kind, ka, kb, line, side);
                out.add(new DiagonalTileQuad(v, tiles));
            }
        }

        float[] vertex(int x, int y, float[] p, int kind, int ka, int kb, Line line, int side) {
            float u = p[0];
            float v = p[1];
            float[] o = new float[9];
            // x and y are world units (tile index plus the patch offset, times 16). z is left at 0
            // here.
            o[0] = (x + u) * TILE;
            o[1] = (y + v) * TILE;
            o[2] = 0.0f;
            if (kind == KIND_CORNER) {
                // For example, the east corner patch (ka = 1, u from 0.75 to 1) maps u to a blend
                // u of 0 to 0.5.
                o[3] = 0.5f + 2.0f * (u - ka);
                o[4] = 0.5f + 2.0f * (v - kb);
            } else if (kind == KIND_EDGE) {
                // Depth into the tile from the patch's edge.
                float depth = kb == -1 ? v : kb == 1 ? 1.0f - v : ka == -1 ? u : 1.0f - u;
                o[3] = 1.0f;
                o[4] = 0.5f + 2.0f * depth;
            } else {
                o[3] = 1.0f;
                o[4] = 1.0f;
            }
            if (line == null) {
                o[5] = 0.0f;
                // Patches without a line get ramp 0 and mode 1.
                o[6] = 1.0f;
            } else {
                o[5] = line.ramp(u, v);
                o[6] = line.mode(side, u, v);
            }
            o[7] = u; // patch-local coordinates
            o[8] = v;
            return o;
        }
    }
}

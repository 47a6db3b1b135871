/*
 * Keeps a 48x48-tile cover map centred on the player and publishes it twice: as a bit mask for
 * shaders and as the highest cover height per tile for CPU queries. It is rebuilt at most every
 * half second unless the player changes tile. refresh guards update, which calls build to clear
 * words and topBuild and mark structures from the connection listener's houses and bridges
 * (addHouses) and from the renderer cells overlapping the window (addCells). Only after that do
 * the results go into mask, top and origin, so a failed build leaves the previous window in place.
 * bind uploads gpShelter and gpShelterOrigin. The GLSL text reads gpRainOrigin, declared in
 * RainDrops.GLSL, so that text has to come first in a shader.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.Cell;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.BridgePartData;
import com.torrodex.client.renderer.structures.FloorData;
import com.torrodex.client.renderer.structures.HouseData;
import com.torrodex.client.renderer.structures.RoofData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.shared.constants.StructureConstants;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * Which tiles of a 48x48 block around the player lie under a roof, a floor or a bridge.
 * <p>
 * The shaders get the packed bits through {@link #GLSL}; the CPU side also keeps the highest
 * cover per tile for height checks.
 * <p>
 * The structures come from the houses and bridges known to the connection listener and from
 * the renderer cells' structure lists. Those lists and the house roof/floor maps are not
 * public, so they are read through reflection with cached fields.
 */
public final class RainShelter {
	private static final Logger logger = Logger.getLogger(RainShelter.class.getName());

	private RainShelter() {}

	/** Side of the mask window in tiles. */
	static final int SIZE = 48;

	/** Bits per float word; 24 bits fit exactly in a float's mantissa. */
	static final int BITS_PER_WORD = 24;

	/**
	 * 48 / 24 = 2 words per row, so the mask holds 96 words in 24 vec4s.
	 */
	static final int WORDS_PER_ROW = SIZE / BITS_PER_WORD;

	/** Number of vec4 uniforms holding the mask. */
	static final int VEC4 = SIZE * WORDS_PER_ROW / 4;

	/** Terrain tiles per renderer cell. */
	private static final int CELL_TILES = 16;

	/** Rebuild interval while the player stays on the same tile. */
	private static final long REFRESH_NANOS = 500_000_000L;
	/** Delay before retrying a build that failed. */
	private static final long RETRY_NANOS = 50_000_000L;

	/*
	 Shader lookup: gpSheltered returns 1.0 while the terrain tile below wp is marked in the mask.
	 The tile is computed from world position plus gpRainOrigin, relative to the window origin
	 in gpShelterOrigin; gpShelterOrigin.z is 1.0 once a mask was published.
	 */
	public static final String GLSL = "uniform vec4 gpShelter[" + VEC4 + "];\n"
			+ "uniform vec4 gpShelterOrigin = vec4(0.0);\n"
			+ "float gpSheltered(vec3 wp) {\n"
			+ "    if (gpShelterOrigin.z < 0.5) return 0.0;\n"
			+ "    vec2 t = floor((wp.xz + gpRainOrigin.xy) * 0.25) - gpShelterOrigin.xy;\n"
			+ "    if (t.x < 0.0 || t.y < 0.0 || t.x >= " + SIZE + ".0 || t.y >= " + SIZE + ".0) return 0.0;\n"
			+ "    int c = int(t.x);\n"
			+ "    int w = int(t.y) * " + WORDS_PER_ROW + " + c / " + BITS_PER_WORD + ";\n"
			+ "    int bits = int(gpShelter[w >> 2][w & 3]);\n"
			+ "    return float((bits >> (c % " + BITS_PER_WORD + ")) & 1);\n"
			+ "}\n";

	/**
	 * One float per 24-bit word, four words per vec4. Values below 2^24 convert to float exactly,
	 * so the shader's int() gets the bits back.
	 */
	private static final FloatBuffer mask = BufferUtil.newFloatBuffer(VEC4 * 4);
	/**
	 * x and y hold the window's tile origin; z is 0 until the first publish, which makes
	 * gpSheltered return 0.
	 */
	private static final FloatBuffer origin = BufferUtil.newFloatBuffer(4);

	/** Dense bits, low bit first. Fully rebuilt each refresh. */
	private static final int[] words = new int[SIZE * WORDS_PER_ROW];

	/**
	 Highest cover height per tile, row-major by r * SIZE + c; NEGATIVE_INFINITY where nothing
	 covers the tile. Built in {@link #topBuild} and copied to {@link #top} once complete;
	 {@link #topOriginX}/{@link #topOriginY} is the tile origin at which {@link #topReady} data is valid.
	 */
	private static final float[] topBuild = new float[SIZE * SIZE];
	/**
	 * Published copy read by the queries; it is written only after a complete build.
	 */
	private static final float[] top = new float[SIZE * SIZE];
	private static int topOriginX;
	private static int topOriginY;
	/**
	 * False until the first successful build, then it stays true; while false every query falls
	 * back or reports no cover.
	 */
	private static boolean topReady;

	/** Bumped after every publish so readers can tell when the cover data changed. */
	private static volatile int version;

	/** Cells overlapping the window, de-duplicated by identity. */
	private static final Set<Cell> cells = Collections.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Time of the last successful build, or the back-dated value set after a failure.
	 */
	private static long lastBuildNanos;

	/** Player tile of the last successful build. */
	private static int lastPlayerTileX = Integer.MIN_VALUE;
	/**
	 * Both start at Integer.MIN_VALUE, which no player tile equals, so the first update always
	 * builds.
	 */
	private static int lastPlayerTileY = Integer.MIN_VALUE;

	/**
	 Names of the {@link Cell} fields holding its structure lists, read by reflection.
	 */
	public static final String[] CELL_LISTS = {
			"staticStructures", "mobileStructures", "structuresToAdd" };

	/**
	 * Filled on the first cellList call, in CELL_LISTS order, so index 0 is staticStructures.
	 */
	private static Field[] cellFields;
	private static Field houseRoofs;
	private static Field houseFloors;
	/**
	 * Once set, these flags are never cleared, so a reflection failure disables that source for
	 * the rest of the session.
	 */
	private static boolean cellReflectionFailed;
	private static boolean houseReflectionFailed;
	/**
	 * Shared by both catch sites, so only the first failure of either kind is logged.
	 */
	private static boolean loggedBuildFailure;

	/** Whether a completed roof stands on the given tile, from its cell's static structure list. */
	public static boolean isRoofedAt(World world, int tileX, int tileY) {
		// Tiles are 4 world units wide, so the tile corner times 4 finds its cell. Only list 0,
		// staticStructures, is searched.
		List<StructureData> structures = cellList(world.getCellRenderer().findCell(tileX * 4, tileY * 4, 0), 0);
		if (structures == null) {
			return false;
		}
		for (StructureData s : structures) {
			/*
			Only roofs count here
			 */
			if (s instanceof RoofData && s.getTileX() == tileX && s.getTileY() == tileY
					&& ((RoofData) s).roofState == StructureConstants.FloorState.COMPLETED) {
				return true;
			}
		}
		return false;
	}

	/** A structure counts as shelter when it is not below ground and is a completed roof, floor (not an opening) or bridge part. */
	static boolean shelters(StructureData s) {
		// A negative layer means below ground; such structures never count as cover.
		if (s == null || s.getLayer() < 0) {
			return false;
		}
		if (s instanceof RoofData) {
			return ((RoofData) s).roofState == StructureConstants.FloorState.COMPLETED;
		}
		if (s instanceof FloorData) {
			FloorData f = (FloorData) s;
			// Completed floors count unless they are openings, which leave the tile exposed.
			return f.isCompleted() && f.getType() != StructureConstants.FloorType.OPENING;
		}
		if (s instanceof BridgePartData) {
			return ((BridgePartData) s).isCompleted();
		}
		return false;
	}

	/**
	 * index selects a name from CELL_LISTS. Returns the cell's own list, or null for a null cell
	 * or after a reflection failure.
	 */
	public static List<StructureData> cellList(Cell cell, int index) {
		if (cell == null || cellReflectionFailed) {
			return null;
		}
		try {
			// All three fields are resolved together, so one missing name disables all cell
			// lookups.
			if (cellFields == null) {
				Field[] fields = new Field[CELL_LISTS.length];
				for (int i = 0; i < fields.length; i++) {
					fields[i] = ReflectionUtil.getField(Cell.class, CELL_LISTS[i]);
				}
				cellFields = fields;
			}
			return ReflectionUtil.getPrivateField(cell, cellFields[index]);
		} catch (ReflectiveOperationException e) {
			cellReflectionFailed = true;
			logger.severe("RainShelter: Cell structure list reflection failed, cell lookup disabled: " + e);
			return null;
		}
	}

	/**
	 Rebuilds the mask around the player of the current world when due.
	 */
	public static void refresh() {
		try {
			// Catches Throwable, so no error from structure reading reaches the render loop.
			update(CellRenderable.world);
		} catch (Throwable t) {
			/*
			Must never take down the frame
			 */
			if (!loggedBuildFailure) {
				loggedBuildFailure = true;
				logger.warning("RainShelter: refresh failed: " + t);
			}
		}
	}

	/** Does nothing without a world or while the player is below ground. */
	static void update(World world) {
		if (world == null) {
			return;
		}
		// Underground, the last published mask stays as it was.
		if (world.getPlayerLayer() < 0) {
			return;
		}
		int px = world.getPlayerCurrentTileX();
		int py = world.getPlayerCurrentTileY();
		long now = System.nanoTime();
		// Skips the build while the player stays on one tile and less than REFRESH_NANOS has
		// passed; a tile change rebuilds at once.
		if (px == lastPlayerTileX && py == lastPlayerTileY && now - lastBuildNanos < REFRESH_NANOS) {
			return;
		}
		// Centres the window: player tile 100 gives origin 76, covering tiles 76..123, with the
		// player at column 24.
		int ox = px - SIZE / 2;
		int oy = py - SIZE / 2;
		try {
			build(world, ox, oy);
		} catch (RuntimeException e) {
			/*
			The lists may change while they are walked
			 */
			if (!loggedBuildFailure) {
				loggedBuildFailure = true;
				logger.warning("RainShelter: structure lists changed while reading them, retrying: " + e);
			}
			/*
			Keep the previous mask and try again after RETRY_NANOS instead of the full interval
			 */
			lastBuildNanos = now - REFRESH_NANOS + RETRY_NANOS;
			return;
		}
		// Recorded only after a successful build, so a failed build for a new tile is retried.
		lastPlayerTileX = px;
		lastPlayerTileY = py;
		lastBuildNanos = now;
		/*
		Publish the new window
		*/
		for (int i = 0; i < words.length; i++) {
			// words were rebuilt completely, so the whole mask is replaced at once.
			mask.put(i, words[i]);
		}
		/*
		The cover heights belong to the same window and are published together with the bits.
		*/
		System.arraycopy(topBuild, 0, top, 0, top.length);
		// Bits, heights and their origin change together, so readers never pair new heights with
		// an old origin.
		topOriginX = ox;
		topOriginY = oy;
		topReady = true;
		// Lets copyTop callers skip copying when the cover has not changed.
		version++;
		origin.put(0, ox);
		origin.put(1, oy);
		// The flag gpSheltered checks before reading any bit.
		origin.put(2, 1.0f);
		origin.put(3, 0.0f);
	}

	private static void build(World world, int ox, int oy) {
		// Every build starts from nothing covered; NEGATIVE_INFINITY is the no-cover sentinel.
		Arrays.fill(words, 0);
		Arrays.fill(topBuild, Float.NEGATIVE_INFINITY);
		// A structure can come from both sources; the OR and the max make duplicates harmless.
		addHouses(world, ox, oy);
		addCells(world, ox, oy);
	}

	/** Marks the tile of a sheltering structure - outside the window it is ignored. */
	private static void mark(StructureData s, int ox, int oy) {
		if (!shelters(s)) {
			return;
		}
		// Tile position relative to the window origin; anything outside 0..47 is dropped.
		int c = s.getTileX() - ox;
		int r = s.getTileY() - oy;
		if (c < 0 || r < 0 || c >= SIZE || r >= SIZE) {
			return;
		}
		// % binds tighter than <<. Column 30, row 5 sets bit 6 of word 11, the one gpSheltered
		// reads as gpShelter[2][3].
		words[r * WORDS_PER_ROW + c / BITS_PER_WORD] |= 1 << c % BITS_PER_WORD;
		int k = r * SIZE + c;
		float height = s.getHPos();
		if (s instanceof BridgePartData) {
			/*
			 * Bridge parts count from their lower end, a little below the deck.
			 */
			height += Math.min(0.0f, ((BridgePartData) s).getSlope()) - 0.7f;
		}
		/*
		Keep the highest cover per tile
		*/
		topBuild[k] = Math.max(topBuild[k], height);
	}

	/** Whether cover lies above the given height at a tile; outside the window the cell lists are checked for a roof. */
	public static boolean isCoveredAbove(World world, int tileX, int tileY, float height) {
		if (topReady) {
			int c = tileX - topOriginX;
			int r = tileY - topOriginY;
			if (c >= 0 && r >= 0 && c < SIZE && r < SIZE) {
				// Strictly greater, and NEGATIVE_INFINITY is never greater, so uncovered tiles
				// return false.
				return top[r * SIZE + c] > height;
			}
		}
		// Used before the first publish or outside the window. It ignores height and only finds
		// completed roofs in static lists.
		return isRoofedAt(world, tileX, tileY);
	}

	public static boolean isUnderCover(float x, float y, float height) {
		if (!topReady) {
			return false;
		}
		// Takes world coordinates, 4 units per tile; floor keeps negative coordinates on the right
		// tile.
		int c = (int) Math.floor(x / 4.0f) - topOriginX;
		int r = (int) Math.floor(y / 4.0f) - topOriginY;
		// Unlike isCoveredAbove, there is no fallback outside the window.
		if (c < 0 || r < 0 || c >= SIZE || r >= SIZE) {
			return false;
		}
		return top[r * SIZE + c] > height;
	}

	static int version() {
		return version;
	}

	/**
	 * The origin parameter is the caller's array, not the field, and needs at least two slots. out
	 * needs at least 48 * 48 = 2304 entries, or nothing is copied.
	 */
	static boolean copyTop(float[] out, int[] origin) {
		if (!topReady || out.length < top.length) {
			return false;
		}
		System.arraycopy(top, 0, out, 0, top.length);
		origin[0] = topOriginX;
		origin[1] = topOriginY;
		return true;
	}

	/** True where any shelter covers the tile. */
	static boolean isSheltered(int tileX, int tileY) {
		if (!topReady) {
			return false;
		}
		int c = tileX - topOriginX;
		int r = tileY - topOriginY;
		if (c < 0 || r < 0 || c >= SIZE || r >= SIZE) {
			return false;
		}
		// Any mark at all, whatever its height, counts as sheltered.
		return top[r * SIZE + c] != Float.NEGATIVE_INFINITY;
	}

	/**
	 Marks the roofs and floors of all known houses and the parts of all known bridges, taken
	 from the connection listener's structures. House roofs and floors are read by reflection.
	 */
	private static void addHouses(World world, int ox, int oy) {
		// A reflection failure here leaves only the cell lists as a source.
		if (houseReflectionFailed || world.getClient() == null
				|| world.getClient().getConnectionListener() == null) {
			return;
		}
		Map<Long, StructureData> structures = world.getClient().getConnectionListener().getStructures();
		if (structures == null || structures.isEmpty()) {
			return;
		}
		try {
			if (houseRoofs == null) {
				houseRoofs = ReflectionUtil.getField(HouseData.class, "roofs");
				houseFloors = ReflectionUtil.getField(HouseData.class, "floors");
			}
			// Iterates a snapshot of the values, so changes to the listener's map do not break the
			// loop.
			for (StructureData owner : new ArrayList<>(structures.values())) {
				if (owner == null || owner.getLayer() < 0) {
					continue;
				}
				if (owner instanceof HouseData) {
					// Both maps are read through the cached fields; the cast is unchecked.
					Map<Long,? extends StructureData> roofs = (Map<Long,? extends StructureData>) ReflectionUtil.getPrivateField(owner, houseRoofs);
					Map<Long,? extends StructureData> floors = (Map<Long,? extends StructureData>) ReflectionUtil.getPrivateField(owner, houseFloors);
					markAll(roofs, ox, oy);
					markAll(floors, ox, oy);
				} else if (owner instanceof BridgeData) {
					markAll(((BridgeData) owner).getBridgeParts(), ox, oy);
				}
			}
		} catch (ReflectiveOperationException e) {
			// Marks already set before the failure stay in this build.
			houseReflectionFailed = true;
			logger.severe("RainShelter: house roof/floor reflection failed, using the cell lists only: "
					+ e);
		}
	}

	private static void markAll(Map<Long, ? extends StructureData> parts, int ox, int oy) {
		if (parts != null && !parts.isEmpty()) {
			// Same snapshot approach as for the owners.
			for (StructureData s : new ArrayList<>(parts.values())) {
				mark(s, ox, oy);
			}
		}
	}

	/**
	 Collects all cells overlapping the window and marks the structures in their lists.
	 */
	private static void addCells(World world, int ox, int oy) {
		cells.clear();
		// Probes every 16 tiles over one cell more than the window. With SIZE 48 that is 4 probes
		// per axis (offsets 0, 16, 32, 48), the last one clamped.
		for (int ty = oy; ty < oy + SIZE + CELL_TILES; ty += CELL_TILES) {
			for (int tx = ox; tx < ox + SIZE + CELL_TILES; tx += CELL_TILES) {
				/*
				 Clamp to the window's last tile so the edge cell is still found
				 */
				int cx = Math.min(tx, ox + SIZE - 1);
				int cy = Math.min(ty, oy + SIZE - 1);
				Cell cell = world.getCellRenderer().findCell(cx * 4, cy * 4, 0);
				if (cell != null) {
					// Neighbouring probes can hit the same cell; the identity set keeps one entry
					// per cell.
					cells.add(cell);
				}
			}
		}
		try {
			for (Cell cell : cells) {
				for (int list = 0; list < CELL_LISTS.length; list++) {
					List<StructureData> structures = cellList(cell, list);
					if (structures != null) {
						// The lists are walked by index while others can change them; a resulting
						// RuntimeException is caught in update.
						for (int i = 0; i < structures.size(); i++) {
							mark(structures.get(i), ox, oy);
						}
					}
				}
			}
		} finally {
			// Cleared even on failure, so the set holds no cells between builds.
			cells.clear();
		}
	}

	public static void bind(Program program, ProgramBindings bindings) {
		if (program == null || bindings == null) {
			return;
		}
		Uniform m = program.getUniformByName("gpShelter");
		if (m != null) {
			// Binds by location, dimension and type and points the binding at the shared mask
			// buffer; unlike gpShelterOrigin, there is no size check.
			bindings.bindUniformFloat(m.getLocation(), m.getDimension(), m.getType()).values = mask;
		}
		Uniform o = program.getUniformByName("gpShelterOrigin");
		// Bound only when the program declares it as a vec4.
		if (o != null && o.getDimension() == origin.limit()) {
			bindings.bindUniformFloat(o, origin);
		}
	}
}

/*
 * Stores per-cell terrain data for one detail level in a fixed square array that wraps around by
 * cell coordinate, with one packed long per cell. A fetch thread writes decoded windows with
 * ingest and then publishes the covered range with commitWindow. Readers on the game or render
 * thread look up cells with the sample methods and blend tile positions with interpolate and
 * weight. Each long packs a valid flag, four filled flags, the cell tag, and the tree, texture,
 * type and height fields, so a single read gives a consistent cell.
 */
package com.torlenor.mod.client.graphics.distant;

import java.util.Arrays;

/**
 * One fine terrain tier: a square ring of slots addressed by absolute
 * cell coordinates, holding height, type, texture and tree data per
 * cell.
 *
 * Every slot carries the upper bits of its cell coordinates in a tag,
 * so freshly ingested cells simply overwrite the old ones and a stale
 * (or never-filled) slot can never answer for the wrong cell. Heights
 * live as signed decimetres in the lower 16 bits.
 */
final class RefinedTerrainTier {

	/**
	 * Tiles per cell; tile positions are divided by this to reach cell coordinates.
	 */
	final int cellSizeTiles;
	final boolean carriesHeights;

	/** Width in tiles of the blend at the window edge. */
	final float blendMarginTiles;

	/** Committed cell window. */
	static final class Window {
		final int x0, y0, x1, y1; /* absolute cell range, inclusive */

		Window(int x0, int y0, int x1, int y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}

	/** The ring is 1 << ringBits cells per side. */
	private final int ringBits;
	final int ringSize;
	private final int ringMask;

	/**
	 * Bit layout: bit 63 is valid; bits 62 to 59 are the height, type, texture and trees flags;
	 * bits 48 to 55 hold trees; bits 40 to 47 the upper bits of cellY; bits 32 to 39 the upper
	 * bits of cellX; bits 24 to 31 texture; bits 16 to 23 type; bits 0 to 15 height.
	 */
	private static final long VALID = 0x8000000000000000L;
	private static final long HAS_HEIGHT = 0x4000000000000000L;
	private static final long HAS_TYPE = 0x2000000000000000L;
	private static final long HAS_TEXTURE = 0x1000000000000000L;
	private static final long HAS_TREES = 0x800000000000000L;
	/**
	 * Comparing under this mask checks both the valid bit and that the slot holds the same cell,
	 * not another cell mapping to the same index.
	 */
	private static final long TAG_MASK = 0x8000FFFF00000000L; /* valid bit + cell tag bits */

	/** Height in decimetres, stored signed in the lower 16 bits. */
	private static final long HEIGHT_MASK = 0xFFFF;
	/**
	 * Highest cell coordinate the tag can tell apart; with 16-bit coordinates and at least 9 ring
	 * bits, each tag needs at most 7 bits and fits its 8-bit field.
	 */
	static final int MAX_CELL = (int) HEIGHT_MASK;
	private static final int MIN_RING_BITS = 9;

	private volatile long[] slots;
	private volatile Window window;

	/** Whether this tier's textures are in use; shared across threads. */
	volatile boolean holdsTextures;

	RefinedTerrainTier(int cellSizeTiles, float blendMarginTiles, int ringBits, boolean carriesHeights) {
		// Below 9 ring bits, a coordinate up to 65535 would leave more than 8 tag bits and spill
		// into the neighbouring field.
		if (ringBits < MIN_RING_BITS)
			throw new IllegalArgumentException("ring too small for the 8-bit tag");
		this.cellSizeTiles = cellSizeTiles;
		this.carriesHeights = carriesHeights;
		this.blendMarginTiles = blendMarginTiles;
		this.ringBits = ringBits;
		this.ringSize = 1 << ringBits;
		this.ringMask = ringSize - 1;
	}

	/* ---- fetch-thread write side ---- */

	private int slotIndex(int cellX, int cellY) {
		// Example with ringBits 9: cellX 600 and cellX 88 both map to column 88, and the tag
		// stores 600 >>> 9 = 1 versus 0 to keep them apart.
		return (cellX & ringMask) | ((cellY & ringMask) << ringBits);
	}

	private long tag(int cellX, int cellY) {
		return VALID
				| (((long) (cellY >>> ringBits)) << 40)
				| (((long) (cellX >>> ringBits)) << 32);
	}

	/** Write a decoded window (cells xStart.. x yStart..) into the
	 *  ring - array index (x * height + y). The window itself is
	 *  committed separately via commitWindow. */
	void ingest(int xStart, int yStart, int width, int height,
			short[] heights, byte[] types, byte[] textures, byte[] trees) {
		// Allocated on first ingest as ringSize squared longs, for example 512 x 512 for 9 bits.
		long[] slots = this.slots;
		if (slots == null) {
			slots = new long[ringSize * ringSize];
			this.slots = slots;
		}
		for (int x = 0; x < width; x++) {
			int cellX = xStart + x;
			int column = x * height;
			for (int y = 0; y < height; y++) {
				int cellY = yStart + y;
				// Each cell overwrites its slot whole, so data from an older cell in that slot,
				// including its flags, is gone.
				long v = tag(cellX, cellY);
				// Masking with 0xFFFF keeps a negative short from sign-extending over the flag and
				// tag bits.
				if (heights != null)
					/* decimetres, lower 16 bits */
					v |= HAS_HEIGHT | (heights[column + y] & 0xFFFFL);
				if (types != null)
					v |= HAS_TYPE | (((long) types[column + y] & 0xFF) << 16);
				if (textures != null)
					v |= HAS_TEXTURE | (((long) textures[column + y] & 0xFF) << 24);
				if (trees != null)
					v |= HAS_TREES | (((long) trees[column + y] & 0xFF) << 48);
				slots[slotIndex(cellX, cellY)] = v;
			}
		}
	}

	/**
	 * Readers see the new window only after this call; cells ingested earlier are already in the
	 * ring.
	 */
	void commitWindow(Window window) {
		this.window = window;
	}

	/** Committed window, or null while cold. */
	Window window() {
		return window;
	}

	/**
	 * Zeroing clears the valid bit, so every cell then reads as missing.
	 */
	void clear() {
		window = null;
		long[] slots = this.slots;
		if (slots != null)
			Arrays.fill(slots, 0L);
	}

	/* ---- reader side (game/render thread) ---- */

	/** Slot content for an absolute CELL coordinate, 0 when missing. */
	private long slot(int cellX, int cellY) {
		// Out-of-range coordinates read as missing, since their tag would not fit.
		if (cellX < 0 || cellY < 0 || cellX > MAX_CELL || cellY > MAX_CELL)
			return 0L;
		long[] slots = this.slots;
		if (slots == null)
			return 0L;
		long v = slots[slotIndex(cellX, cellY)];
		return (v & TAG_MASK) == tag(cellX, cellY) ? v : 0L;
	}

	/** Filled height in dm for an absolute CELL coordinate, NaN when
	 *  the cell is missing/unfilled/heightless. */
	float sample(int cellX, int cellY) {
		long v = slot(cellX, cellY);
		// The low 16 bits are reread as signed and divided by ten; for example, a stored -25
		// (0xFFE7) gives -2.5.
		return (v & HAS_HEIGHT) == 0 ? Float.NaN : (short) (int) (v & HEIGHT_MASK) / 10f;
	}

	/** Filled unit type for an absolute CELL coordinate, -1 when the
	 *  cell is missing/unfilled. A valid type 0 is kept apart from
	 *  "no data" by the filled flag. */
	int sampleType(int cellX, int cellY) {
		long v = slot(cellX, cellY);
		return (v & HAS_TYPE) == 0 ? -1 : (int) ((v >>> 16) & 0xFF);
	}

	/** Filled tree density (0-255) for an absolute CELL coordinate,
	 *  -1 when missing/unfilled. */
	int sampleTrees(int cellX, int cellY) {
		long v = slot(cellX, cellY);
		return (v & HAS_TREES) == 0 ? -1 : (int) ((v >>> 48) & 0xFF);
	}

	/** Filled texture id for a CELL coordinate, -1 when the cell is
	 *  missing/unfilled. This never gates on window containment; the
	 *  VALID tag plus the filled flag answer for absent cells. */
	int sampleTexture(int cellX, int cellY) {
		long v = slot(cellX, cellY);
		return (v & HAS_TEXTURE) == 0 ? -1 : (int) ((v >>> 24) & 0xFF);
	}

	/** True when the TILE's cell lies inside the given window. */
	boolean containsTile(Window w, int tileX, int tileY) {
		// floorDiv rounds negatives down: with 4 tiles per cell, tile -1 is cell -1, not 0.
		int cellX = Math.floorDiv(tileX, cellSizeTiles);
		int cellY = Math.floorDiv(tileY, cellSizeTiles);
		return cellX >= w.x0 && cellX <= w.x1 && cellY >= w.y0 && cellY <= w.y1;
	}

	/** Bilinear dm value for a TILE position, NaN when any of the four
	 *  cells is missing/unfilled. */
	float interpolate(float tileX, float tileY) {
		// Example with 4 tiles per cell: tile 6 gives px 1.5, so ix is 1 and fx is 0.5, blending
		// cells 1 and 2 equally.
		float px = tileX / cellSizeTiles;
		float py = tileY / cellSizeTiles;
		int ix = (int) Math.floor(px);
		int iy = (int) Math.floor(py);
		float fx = px - ix;
		float fy = py - iy;
		float h0 = sample(ix, iy);
		float h1 = sample(ix + 1, iy);
		float h2 = sample(ix, iy + 1);
		float h3 = sample(ix + 1, iy + 1);
		if (Float.isNaN(h0) || Float.isNaN(h1) || Float.isNaN(h2) || Float.isNaN(h3))
			return Float.NaN; /* a partially filled window answers to its edges, never half zeros */
		return h0 * (1f - fx) * (1f - fy)
				+ h1 * fx * (1f - fy)
				+ h2 * (1f - fx) * fy
				+ h3 * fx * fy;
	}

	/** Smoothstep blend weight for a TILE position against the given
	 *  window: 1 in the clear interior, fading to 0 over the blend
	 *  margin at the window edge. */
	float weight(Window w, float tileX, float tileY) {
		// Distance in tiles from the nearest window edge, with edges taken at x0 * c to x1 * c.
		// Example: with c 4 and x0 10 the edge is at 40; at tile 42 with a margin of 8, d is 2, t
		// is 0.25, and the weight is 0.0625 * 2.5 = 0.15625.
		float c = cellSizeTiles;
		float d = Math.min(Math.min(tileX - w.x0 * c, w.x1 * c - tileX),
				Math.min(tileY - w.y0 * c, w.y1 * c - tileY));
		if (d <= 0f)
			return 0f;
		if (d >= blendMarginTiles)
			return 1f;
		float t = d / blendMarginTiles;
		return t * t * (3f - 2f * t);
	}
}

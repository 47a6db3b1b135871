/*
 * Keeps a square grid of the engine's DecorationChunk objects centred on the player's tile, all
 * created and driven through reflection. gameTick builds the grid on first use through
 * ensureReady, then each tick either repositions every chunk (when dirty) or slides the grid by
 * the player's tile change with shiftChunks, which re-offsets only the chunks that fall off one
 * edge and reuses them on the other. render hands every chunk to the render queue, and markDirty
 * and markAllDirty request a full reposition on the next tick. All state is static and shared by
 * these calls.
 */
package com.torlenor.mod.client.graphics.grass;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * A grid of the engine's {@code DecorationChunk} instances of configurable radius,
 * driven through reflection, so grass decorations reach further around the player.
 */
public class WiderGrassChunks {
	private static final Logger logger = Logger.getLogger(WiderGrassChunks.class.getName());
	/** cached constructor of {@code com.torrodex.client.renderer.terrain.decorator.DecorationChunk} */
	private static Constructor<?> chunkCtor;
	/** cached method {@code DecorationChunk.setOffsetAndUpdateSprites(int, int, boolean)} */
	private static Method setOffsetAndUpdateSprites;
	/** cached method {@code DecorationChunk.render(Queue)} */
	private static Method renderMethod;
	/** set when the private API drifted: stop retrying and leave the grid off */
	private static boolean reflectionFailed = false;
	private static World world;
	/** square grid of {@code DecorationChunk} instances, {@code 2 * gridRadius + 1} per side */
	private static Object[][] chunks;
	/**
	 * Read from config only when the grid is built.
	 */
	private static int gridRadius;
	private static boolean dirty = true;
	private static boolean hasLastPlayerPos = false;
	private static int lastPlayerX;
	private static int lastPlayerY;
	/** player tile x the grid is centred on */
	private static int xOffset;
	/** player tile y the grid is centred on */
	private static int yOffset;

	/**
	 * Lazily builds the grid: resolves the {@code DecorationChunk} reflection handles,
	 * reads {@code gridRadius} from config and fills the grid with new chunks. A failure is logged and
	 * latches {@code reflectionFailed}.
	 *
	 * @param w the current world
	 * @return {@code true} if the grid is ready to use, {@code false} if it is absent
	 */
	private static boolean ensureReady(World w) {
		// Once the grid is built for w, later ticks use the world stored below; a new world rebuilds it.
		if (chunks != null && w == world)
			return true;
		if (reflectionFailed)
			return false;
		try {
			if (chunkCtor == null) {
				Class<?> chunkClass = Class.forName("com.torrodex.client.renderer.terrain.decorator.DecorationChunk");
				chunkCtor = chunkClass.getDeclaredConstructor(World.class);
				chunkCtor.setAccessible(true);
				setOffsetAndUpdateSprites = chunkClass.getDeclaredMethod("setOffsetAndUpdateSprites", int.class, int.class,
						boolean.class);
				setOffsetAndUpdateSprites.setAccessible(true);
				renderMethod = chunkClass.getDeclaredMethod("render", Queue.class);
				renderMethod.setAccessible(true);
			}
			world = w;
			gridRadius = SkloGraphics.grassChunkRadius;
			// A radius of 2 gives a 5x5 grid of 25 chunks.
			int range = 2 * gridRadius + 1;
			final Object[][] grid = new Object[range][range];
			for (int x = 0; x < range; ++x) {
				for (int y = 0; y < range; ++y) {
					grid[x][y] = chunkCtor.newInstance(world);
				}
			}
			chunks = grid;
			dirty = true;
			hasLastPlayerPos = false;
			return true;
		} catch (Exception e) {
			// the private decorator API drifted: leave the grid off
			logger.severe("WiderGrassChunks: reflection setup failed, grass chunk grid disabled: " + e);
			// Latched, so later calls return false at once without trying reflection again.
			reflectionFailed = true;
			chunks = null;
			return false;
		}
	}

	/**
	 * Game loop tick: repositions the grid chunks around the player.
	 *
	 * @param _world the current world, typed {@code Object} as the hook requires
	 */
	public static void gameTick(Object _world) {
		if (!ensureReady((World)_world))
			return;
		try {
			int radius = gridRadius;
			int range = 2 * radius + 1;
			int xPlayer = world.getPlayerCurrentTileX();
			int yPlayer = world.getPlayerCurrentTileY();
			// On the first tick the delta is 0.
			if (!hasLastPlayerPos) {
				lastPlayerX = xPlayer;
				lastPlayerY = yPlayer;
				hasLastPlayerPos = true;
			}
			int xDelta = xPlayer - lastPlayerX;
			int yDelta = yPlayer - lastPlayerY;
			lastPlayerX = xPlayer;
			lastPlayerY = yPlayer;
			xOffset = xPlayer;
			yOffset = yPlayer;
			// When not dirty, chunks that are still in place keep their sprites. Neighbouring
			// cells get offsets one apart, from the player's tile minus radius to the player's
			// tile plus radius.
			if (!dirty) {
				shiftChunks(xDelta, yDelta, radius, range, xPlayer, yPlayer);
			} else {
				for (int x = 0; x < range; ++x) {
					for (int y = 0; y < range; ++y) {
						int xC = xPlayer + x - radius;
						int yC = yPlayer + y - radius;
						setOffsetAndUpdateSprites.invoke(chunks[x][y], xC, yC, true);
					}
				}
			}
			// An exception during the pass skips this line, so a failed full reposition is tried
			// again on the next tick.
			dirty = false;
		} catch (Exception e) {
			logger.severe("WiderGrassChunks: gameTick failed: " + e);
		}
	}

	/**
	 * On render call render all the grid chunks.
	 *
	 * @param _queue the render queue, typed {@code Object} as the hook requires
	 */
	public static void render(Object _queue) {
		// Nothing is drawn until gameTick has built the grid.
		if (chunks == null)
			return;
		try {
			Queue queue = (Queue)_queue;
			int range = chunks.length;
			for (int x = 0; x < range; ++x) {
				for (int y = 0; y < range; ++y) {
					renderMethod.invoke(chunks[x][y], queue);
				}
			}
		} catch (Exception e) {
			logger.severe("WiderGrassChunks: render failed: " + e);
		}
	}

	public static void markAllDirty() {
		dirty = true;
	}

	public static void markDirty(int x0, int y0, int x1, int y1) {
		if (chunks == null) {
			// Before the grid exists every change counts, so the first real pass repositions every
			// chunk.
			dirty = true;
			return;
		}
		int bound = gridRadius + 1;
		int relX0 = x0 - xOffset;
		int relY0 = y0 - yOffset;
		int relX1 = x1 - xOffset;
		int relY1 = y1 - yOffset;
		// The changed rectangle is checked against the grid's area with a margin of one tile. With
		// radius 3 the bound is 4, so a change covering player + 5..6 on x gives relX0 = 5 > 4 and
		// is ignored.
		if (relX1 < -bound || relY1 < -bound || relX0 > bound || relY0 > bound)
			return;
		dirty = true;
	}

	/**
	 * When the player changes location we reuse the instantiated chunks for the new grid
	 * to save instantiating new chunks. We therefore only need to reinitialize the new chunks
	 * on the edges when the player moves.
	 *
	 * @param barredX x delta of the player's tile since the last tick
	 * @param barredY y delta of the player's tile since the last tick
	 * @param radius grid radius to convert the chunk index to tile coordinates
	 * @param range grid side length to iterate over the grid
	 * @param xPlayer player x coordinate to calculate new chunk x coordinates
	 * @param yPlayer player y coordinate to calculate new chunk y coordinates
	 * @throws Exception if a reflective call fails
	 */
	private static void shiftChunks(int barredX, int barredY, int radius, int range, int xPlayer, int yPlayer) throws Exception {
		if (barredX == 0 && barredY == 0)
			return;
		// A snapshot is needed because chunks is overwritten while it is still being read.
		Object[][] copy = new Object[range][range];
		for (int x = 0; x < range; ++x) {
			System.arraycopy(chunks[x], 0, copy[x], 0, range);
		}
		boolean[][] consumed = new boolean[range][range];
		int[] pendingX = new int[range * range];
		int[] pendingY = new int[range * range];
		int pendingCount = 0;
		for (int x = 0; x < range; ++x) {
			for (int y = 0; y < range; ++y) {
				// New cell x takes old cell x + delta. When the player moves +1 in x, cell 0 gets
				// old cell 1, and the last column has no source and becomes pending.
				int shiftX = x + barredX;
				int shiftY = y + barredY;
				if (shiftX >= 0 && shiftY >= 0 && shiftX < range && shiftY < range) {
					chunks[x][y] = copy[shiftX][shiftY];
					consumed[shiftX][shiftY] = true;
				} else {
					pendingX[pendingCount] = x;
					pendingY[pendingCount] = y;
					++pendingCount;
				}
			}
		}
		int spareIndex = 0;
		for (int i = 0; i < pendingCount; ++i) {
			// reuse the next chunk that fell off the grid
			Object spare = null;
			// Sources map one to one onto cells, so the number of unconsumed old chunks equals
			// pendingCount and every pending cell gets one. A jump of at least range tiles leaves
			// every cell pending, and every chunk is reused.
			while (spareIndex < range * range) {
				int sx = spareIndex / range;
				int sy = spareIndex % range;
				++spareIndex;
				if (!consumed[sx][sy]) {
					spare = copy[sx][sy];
					break;
				}
			}
			int x = pendingX[i];
			int y = pendingY[i];
			int xC = xPlayer + x - radius;
			int yC = yPlayer + y - radius;
			// Only the edge chunks are re-offset; shifted chunks keep their sprites.
			setOffsetAndUpdateSprites.invoke(spare, xC, yC, true);
			chunks[x][y] = spare;
		}
	}
}

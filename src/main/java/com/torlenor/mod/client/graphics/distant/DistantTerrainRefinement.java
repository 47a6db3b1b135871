/*
 * Receives refined distant-terrain data over a ModComm channel and stores it in four
 * RefinedTerrainTier grids of 1, 2, 8 and 16 tiles per cell. It answers the renderer's height,
 * normal, texture, tile-type and vegetation queries from those grids, and falls back to the
 * vanilla distant buffer where they have nothing. The call order is registerChannel once,
 * onConnecting on each connect, and onServerConnected to subscribe; after that, handleMessage
 * decodes cell blocks into a tier, and window messages commit which cells a tier answers for.
 * Lookups walk the tiers finest first, and the volatile flags anyWindow and anyTextureWindow let
 * them skip that work while nothing is committed. Each window change bumps generation, dataVersion
 * and textureGeneration, appends changed tile rectangles to a 64-slot ring that
 * applyTextureChanges replays onto terrain textures, and outdates distant trees over the affected
 * area; the last part adjusts LOD ring steps and their seam flag when Extended View is on.
 */
package com.torlenor.mod.client.graphics.distant;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.terrain.TerrainTexture;
import com.torrodex.mesh.FoliageAge;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * Client side of the {@code GraphicsPlusPlus:distantTerrainRefinement} ModComm channel.
 * Received cell blocks and windows are stored in {@link RefinedTerrainTier}s, which then
 * answer the height, texture, tile type and vegetation lookups of the distant terrain.
 * Without a server that answers on the channel everything behaves as vanilla.
 */
public final class DistantTerrainRefinement {
	private static final Logger logger = Logger.getLogger(DistantTerrainRefinement.class.getName());

	public static final String CHANNEL_NAME = "GraphicsPlusPlus:distantTerrainRefinement";

	/**
	 * Sent as the second byte of every subscription message.
	 */
	static final byte PROTOCOL_VERSION = 3;
	/**
	 * Incoming record types, taken from the first byte of each message; handleMessage routes types
	 * 4 to 7 to DistantStructures and DistantItems instead.
	 */
	static final byte MSG_HEIGHTS = 1;
	static final byte MSG_WINDOW = 2;
	/** Combined record: cell blocks with any content mix - see {@link #handleCells}. */
	static final byte MSG_CELLS = 3;
	/**
	 * Only ever sent, never received, so sharing the value 1 with the incoming MSG_HEIGHTS cannot
	 * be confused.
	 */
	static final byte MSG_SUBSCRIBE = 1;

	/**
	 * Bits of the subscription's tier-mask byte; onServerConnected picks them from the requested
	 * content.
	 */
	static final int TIER_BIT_2X2 = 1;
	static final int TIER_BIT_8X8 = 2;
	static final int TIER_BIT_16X16 = 4;
	static final int TIER_BIT_1X1 = 8;

	/** Content sections - see {@link #handleCells}. */
	static final int CONTENT_HEIGHTS = 0x1;
	static final int CONTENT_TYPES = 0x2;
	static final int CONTENT_TEXTURES = 0x4;
	static final int CONTENT_STRUCTURES = 0x8;
	static final int CONTENT_TREES = 0x10;
	/**
	 * handleCells masks the incoming content byte with this, so unknown bits are dropped; the
	 * value 0x1F also fits the single content byte of a subscription.
	 */
	static final int ALL_CONTENT = CONTENT_HEIGHTS | CONTENT_TYPES | CONTENT_TEXTURES | CONTENT_STRUCTURES | CONTENT_TREES;

	/** One tier module per server grid resolution (2/8/16/1 tiles per cell). */
	private static final RefinedTerrainTier TIER_2X2 = new RefinedTerrainTier(2, 48F, 10, true);
	private static final RefinedTerrainTier TIER_8X8 = new RefinedTerrainTier(8, 64F, 9, true);
	private static final RefinedTerrainTier TIER_16X16 = new RefinedTerrainTier(16, 0F, 9, false);
	private static final RefinedTerrainTier TIER_1X1 = new RefinedTerrainTier(1, 0F, 10, false);

	/** All tier modules, finest first - the order of the per-tile fallback cascade. */
	private static final RefinedTerrainTier[] ALL_TIERS = {TIER_1X1, TIER_2X2, TIER_8X8, TIER_16X16};

	/**
	 * Null until registerChannel succeeds, and again after it fails; readers copy it into a local
	 * before use.
	 */
	private static volatile Channel channel;

	/** Set when the server connects on the channel, cleared on every new connection. */
	private static volatile boolean serverSupportsRefinement;

	/** Bumped whenever a height-carrying tier commits a window or all data is dropped. */
	private static volatile int generation;

	/** Fast-path flags: any height window anywhere, and any texture window anywhere. */
	private static volatile boolean anyWindow;
	private static volatile boolean anyTextureWindow;

	/** Bumped on every window commit and on clearing all data. */
	private static volatile int dataVersion;

	/**
	 * These only feed log lines, and clearAll does not reset them, so the first-data line is
	 * logged once per run.
	 */
	private static int heightMessages;
	private static int windowMessages;
	private static boolean loggedFirstData;

	/** Marker the vanilla distant height buffer holds for heights it hasn't received. */
	private static final float NO_DATA = -3001F;

	/**
	 * Single-entry cache: asking for a different buffer replaces the whole object, owner and array
	 * together.
	 */
	private static volatile HeightsRef heightsRef;
	/**
	 * Once set, rawHeights never tries reflection again and the gap handling stays off.
	 */
	private static volatile boolean heightsUnavailable;
	/**
	 * Looked up lazily under the class lock in rawHeights.
	 */
	private static Field heightsField;

	private DistantTerrainRefinement() {
	}

	/** Registration failure degrades to vanilla. */
	public static void registerChannel() {
		// Catching Throwable also covers errors, not just exceptions; in every failure case
		// channel ends up null, so sendSubscription stays a no-op.
		try {
			channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
				@Override
				public void handleMessage(ByteBuffer message) {
					DistantTerrainRefinement.handleMessage(message);
				}

				@Override
				public void onServerConnected() {
					DistantTerrainRefinement.onServerConnected();
				}
			});
			logger.info("DistantTerrainRefinement: registered ModComm channel " + CHANNEL_NAME);
		} catch (Throwable t) {
			channel = null;
			logger.log(Level.WARNING, "DistantTerrainRefinement: could not register ModComm channel - refinement disabled", t);
		}
	}

	/** Drops everything, server capability unknown again. */
	public static void onConnecting() {
		// Cleared first, so handleMessage drops any record that arrives before the server confirms
		// on the channel again.
		serverSupportsRefinement = false;
		clearAll();
	}

	/**
	 * Called by ModComm when the server answers on the channel: drops stale data and
	 * subscribes to the tiers and content the current switches need.
	 */
	private static void onServerConnected() {
		serverSupportsRefinement = true;
		// Drops data from an earlier session before subscribing, so stale windows are not mixed
		// with the replies to this subscription.
		clearAll();
		boolean renderDistant = Options.renderDistant.value();
		// Example: Extended View on and all mod switches off gives content 0x5 (heights and
		// textures). Heights selects tiers 2x2 and 8x8 (mask 3), textures adds 16x16 (mask 7), and
		// without trees the 1x1 tier stays out, so tiers is 7.
		int content = (renderDistant ? CONTENT_HEIGHTS | CONTENT_TEXTURES : 0)
				| (SkloGraphics.useDistantTrees ? CONTENT_TYPES | CONTENT_TREES : 0)
				| (SkloGraphics.useSharpDistantGround ? CONTENT_TYPES | CONTENT_TEXTURES | CONTENT_TREES : 0)
				| ((SkloGraphics.useDistantStructures || SkloGraphics.useDistantItems) ? CONTENT_STRUCTURES : 0);
		int tiers = 0;
		// Types also ride on the coarse height tiers, because treeTileType and realVegetation read
		// types from whichever tier covers a tile.
		if ((content & (CONTENT_HEIGHTS | CONTENT_TYPES)) != 0) {
			tiers |= TIER_BIT_2X2 | TIER_BIT_8X8;
		}
		if ((content & (CONTENT_TYPES | CONTENT_TEXTURES)) != 0) {
			tiers |= TIER_BIT_16X16;
		}
		if ((content & CONTENT_TREES) != 0) {
			tiers |= TIER_BIT_1X1;
		}
		logger.info("DistantTerrainRefinement: server supports refinement, subscribing to tiers "
				+ tiers + " with " + (renderDistant ? "heights + textures" : "no heights/textures (Extended View is off)")
				+ " and " + ((content & CONTENT_TYPES) != 0 ? "tree types" : "no tree types (distant trees are off)"));
		sendSubscription(tiers, content);
	}

	/** Subscribes to the given {@code (tierMask, content)}; no-op without an active channel. */
	private static void sendSubscription(int tierMask, int content) {
		// Read once into a local because channel is volatile and could be reset between the checks
		// and the send.
		Channel ch = channel;
		if (ch == null || !serverSupportsRefinement || !ch.isActive()) {
			return;
		}
		try {
			// Four bytes: type, protocol version, tier mask, content mask. flip rewinds the buffer
			// so the send starts at position 0.
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.put(MSG_SUBSCRIBE);
			bb.put(PROTOCOL_VERSION);
			bb.put((byte) tierMask);
			bb.put((byte) content);
			bb.flip();
			ch.sendMessage(bb);
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "DistantTerrainRefinement: failed to send subscription", e);
		}
	}

	private static void handleMessage(ByteBuffer bb) {
		// Every record is ignored until onServerConnected sets this; onConnecting clears it again
		// on a reconnect.
		if (!serverSupportsRefinement) {
			return;
		}
		// A record that is cut short throws BufferUnderflowException, a RuntimeException, so it is
		// logged and dropped instead of escaping into the channel listener.
		try {
			byte type = bb.get();
			if (type == MSG_CELLS) {
				handleCells(bb);
			} else if (type == MSG_HEIGHTS) {
				handleHeights(bb);
			} else if (type == MSG_WINDOW) {
				handleWindow(bb);
			} else if (type == 4 || type == 5 || type == 6) {
				// Structure records
				DistantStructures.handleMessage(type, bb);
			} else if (type == 7) {
				// Item records
				DistantItems.handleMessage(bb);
			}
		} catch (RuntimeException e) {
			logger.log(Level.WARNING, "DistantTerrainRefinement: dropped malformed message", e);
		}
	}

	/** The tier with this cell size, or null for an unknown one. */
	private static RefinedTerrainTier tierFor(int cellSizeTiles) {
		// The cell size comes straight from the wire as a signed byte; any other value, including
		// a negative one, maps to null and the record is ignored.
		if (cellSizeTiles == TIER_1X1.cellSizeTiles) {
			return TIER_1X1;
		}
		if (cellSizeTiles == TIER_2X2.cellSizeTiles) {
			return TIER_2X2;
		}
		if (cellSizeTiles == TIER_8X8.cellSizeTiles) {
			return TIER_8X8;
		}
		if (cellSizeTiles == TIER_16X16.cellSizeTiles) {
			return TIER_16X16;
		}
		return null;
	}

	/** "This block fits into this tier's ring and the map's cell range." */
	private static boolean blockInRange(RefinedTerrainTier tier, int xStart, int yStart, int width, int height) {
		// Cell coordinates must stay within 0..65535 and the block within one ring of the tier.
		// For example, a block at xStart 65530 with width 6 ends at 65535 and passes, while width
		// 7 fails.
		return width > 0 && height > 0 && width <= tier.ringSize && height <= tier.ringSize
				&& xStart >= 0 && yStart >= 0
				&& xStart + width - 1 <= 65535
				&& yStart + height - 1 <= 65535;
	}

	/**
	 * Decodes the combined record: tier, content flags, block position and size, then
	 * one section per flagged content (heights as shorts, types, textures and trees as
	 * bytes per cell).
	 */
	private static void handleCells(ByteBuffer bb) {
		// Header order is fixed: tier byte, content byte, xStart and yStart ints, then width and
		// height shorts. The shorts are signed, so a size above 32767 reads as negative and fails
		// blockInRange.
		RefinedTerrainTier tier = tierFor(bb.get());
		int content = bb.get() & ALL_CONTENT;
		if (tier == null || content == 0) {
			return;
		}
		int xStart = bb.getInt();
		int yStart = bb.getInt();
		int width = bb.getShort();
		int height = bb.getShort();
		final boolean sentHeights = (content & CONTENT_HEIGHTS) != 0;
		final boolean withTypes = (content & CONTENT_TYPES) != 0;
		final boolean withTextures = (content & CONTENT_TEXTURES) != 0;
		final boolean withTrees = (content & CONTENT_TREES) != 0;
		int cells = width * height;
		// Bytes the sections need: 2 per cell for heights and 1 each for types, textures and
		// trees, so a 16x16 block with heights and types needs 256 * 3 = 768. The structures bit
		// adds no section here.
		int needed = cells * ((sentHeights ? 2 : 0) + (withTypes ? 1 : 0) + (withTextures ? 1 : 0) + (withTrees ? 1 : 0));
		if (!blockInRange(tier, xStart, yStart, width, height) || bb.remaining() < needed) {
			logger.warning("DistantTerrainRefinement: ignoring out-of-range cell block "
					+ width + "x" + height + " at " + xStart + "," + yStart);
			return;
		}
		short[] heights = null;
		if (sentHeights) {
			heights = new short[cells];
			// asShortBuffer reads through a view with its own position, so the source position is
			// moved past the 2 * cells bytes by hand before the byte sections are read.
			bb.asShortBuffer().get(heights);
			bb.position(bb.position() + cells * 2);
			// A heights section for a tier without heights is consumed, not applied.
			if (!tier.carriesHeights) {
				heights = null;
			}
		}
		byte[] types = null;
		if (withTypes) {
			types = new byte[cells];
			bb.get(types);
		}
		byte[] textures = null;
		if (withTextures) {
			textures = new byte[cells];
			bb.get(textures);
		}
		byte[] trees = null;
		if (withTrees) {
			trees = new byte[cells];
			bb.get(trees);
		}
		// Arrays for content that was not sent, and heights for a tier without heights, are passed
		// as null.
		tier.ingest(xStart, yStart, width, height, heights, types, textures, trees);
		// Stays set until clearAll; textureCell and textureFromTier require it before they read a
		// tier's textures.
		if (withTextures) {
			tier.holdsTextures = true;
		}
		heightMessages++;
		if (!loggedFirstData) {
			loggedFirstData = true;
			logger.info("DistantTerrainRefinement: receiving refined terrain (first block "
					+ width + "x" + height + " cells of " + tier.cellSizeTiles + "x" + tier.cellSizeTiles
					+ " tiles, content " + content + ")");
		}
	}

	/** Decodes a heights-only block. */
	private static void handleHeights(ByteBuffer bb) {
		RefinedTerrainTier tier = tierFor(bb.get());
		if (tier == null) {
			return;
		}
		int xStart = bb.getInt();
		int yStart = bb.getInt();
		int width = bb.getShort();
		int height = bb.getShort();
		// Heights for a tier without heights are rejected as a whole here, whereas handleCells
		// consumes and discards them.
		if (!tier.carriesHeights || !blockInRange(tier, xStart, yStart, width, height)
				|| bb.remaining() < width * height * 2) {
			logger.warning("DistantTerrainRefinement: ignoring out-of-range height block "
					+ width + "x" + height + " at " + xStart + "," + yStart);
			return;
		}
		short[] heights = new short[width * height];
		bb.asShortBuffer().get(heights);
		tier.ingest(xStart, yStart, width, height, heights, null, null, null);
		heightMessages++;
		if (!loggedFirstData) {
			loggedFirstData = true;
			logger.info("DistantTerrainRefinement: receiving refined heights (first block "
					+ width + "x" + height + " cells of " + tier.cellSizeTiles + "x" + tier.cellSizeTiles + " tiles)");
		}
	}

	private static void handleWindow(ByteBuffer bb) {
		RefinedTerrainTier tier = tierFor(bb.get());
		if (tier == null) {
			return;
		}
		int x0 = bb.getInt();
		int y0 = bb.getInt();
		int x1 = bb.getInt();
		int y1 = bb.getInt();
		// Window bounds are inclusive cell indices; for example, x0 10 and x1 73 span 64 cells and
		// need a ringSize of at least 64.
		if (x0 < 0 || y0 < 0 || x1 < x0 || y1 < y0
				|| x1 > 65535 || y1 > 65535
				|| x1 - x0 + 1 > tier.ringSize || y1 - y0 + 1 > tier.ringSize) {
			logger.warning("DistantTerrainRefinement: ignoring invalid window " + x0 + "," + y0
					+ " - " + x1 + "," + y1);
			return;
		}
		// The previous window is kept so the texture rectangles and the tree outdating below cover
		// both the cells that left and the cells that entered.
		RefinedTerrainTier.Window previous = tier.window();
		RefinedTerrainTier.Window next = new RefinedTerrainTier.Window(x0, y0, x1, y1);
		tier.commitWindow(next);
		dataVersion++;
		// Only height-carrying tiers set anyWindow and bump generation, so a window without
		// heights never sends getHeight2 into the blending path.
		if (tier.carriesHeights) {
			anyWindow = true;
			generation++;
		}
		// Change records are needed only once this tier has received textures; until then
		// textureFromTier ignores the tier anyway.
		if (tier.holdsTextures) {
			anyTextureWindow = true;
			recordTextureChange(textureChangeRects(tier, previous, next));
		}
		windowMessages++;
		if (windowMessages == 1 || windowMessages % 50 == 0) {
			logger.info("DistantTerrainRefinement: committed " + tier.cellSizeTiles + "x" + tier.cellSizeTiles
					+ " window " + (x1 - x0 + 1) + "x" + (y1 - y0 + 1) + " cells ("
					+ windowMessages + " windows, " + heightMessages + " height blocks so far)");
		}
		outdateTreesForWindowChange(tier, previous, next);
	}

	/** Drops all received refinement data and outdates the trees of every former window. */
	private static void clearAll() {
		DistantStructures.clearAll();
		DistantItems.clearAll();
		// Snapshot before the tiers drop their windows, so their trees can be outdated afterwards.
		RefinedTerrainTier.Window[] old = new RefinedTerrainTier.Window[ALL_TIERS.length];
		for (int i = 0; i < ALL_TIERS.length; i++) {
			old[i] = ALL_TIERS[i].window();
		}
		// The fast-path flags are cleared before the tiers empty, so lookups that check them skip
		// the tiers while those are being cleared.
		anyWindow = false;
		boolean hadTextures = anyTextureWindow;
		anyTextureWindow = false;
		for (RefinedTerrainTier tier : ALL_TIERS) {
			tier.clear();
			tier.holdsTextures = false;
		}
		generation++;
		dataVersion++;
		// A null record stands for the whole map; applyTextureChanges refreshes every texture
		// whole when it meets one.
		if (hadTextures) {
			recordTextureChange(null);
		}
		for (int i = 0; i < ALL_TIERS.length; i++) {
			if (old[i] != null) {
				outdateTreesForWindowChange(ALL_TIERS[i], old[i], null);
			}
		}
	}

	/**
	 * Outdates distant trees in the union of both windows (in tiles), except inside their
	 * intersection shrunk by the tier's blend margin, where the terrain didn't change.
	 */
	private static void outdateTreesForWindowChange(RefinedTerrainTier tier,
			RefinedTerrainTier.Window before, RefinedTerrainTier.Window after) {
		// Windows are in cells; multiplying by the cell size turns each window into the tiles
		// x0 * c up to (x1 + 1) * c - 1.
		int c = tier.cellSizeTiles;
		// Rounded up to whole tiles, so the kept-out intersection shrinks by at least the blend
		// zone, where heights can still change between the two windows.
		int margin = (int) Math.ceil(tier.blendMarginTiles);
		int ox0 = Integer.MAX_VALUE, oy0 = Integer.MAX_VALUE;
		int ox1 = Integer.MIN_VALUE, oy1 = Integer.MIN_VALUE;
		for (RefinedTerrainTier.Window w : new RefinedTerrainTier.Window[]{before, after}) {
			if (w != null) {
				ox0 = Math.min(ox0, w.x0 * c);
				oy0 = Math.min(oy0, w.y0 * c);
				ox1 = Math.max(ox1, (w.x1 + 1) * c - 1);
				oy1 = Math.max(oy1, (w.y1 + 1) * c - 1);
			}
		}
		// Both windows were null, so there is nothing to outdate.
		if (ox0 > ox1) {
			return;
		}
		int ix0 = 1, iy0 = 1, ix1 = 0, iy1 = 0; // inverted = no intersection
		if (before != null && after != null) {
			ix0 = Math.max(before.x0, after.x0) * c + margin;
			iy0 = Math.max(before.y0, after.y0) * c + margin;
			ix1 = Math.min(before.x1, after.x1) * c - margin;
			iy1 = Math.min(before.y1, after.y1) * c - margin;
		}
		DistantTrees.setOutdatedWhereChanged(ox0, oy0, ox1, oy1, ix0, iy0, ix1, iy1);
	}

	/** Changes whenever any tier swaps its window or all data is dropped. */
	public static int dataVersion() {
		return dataVersion;
	}

	/**
	 * True as soon as a 1x1 window is committed; exactTile still answers -1 for tiles whose cells
	 * have not arrived.
	 */
	public static boolean hasExactTiles() {
		return TIER_1X1.window() != null;
	}

	/**
	 * The 1x1 tier's tile type with its tree detail in the second byte, or {@code -1}
	 * when the tile isn't covered or not received.
	 */
	public static int exactTile(int tileX, int tileY) {
		RefinedTerrainTier.Window w = TIER_1X1.window();
		if (w == null || !TIER_1X1.containsTile(w, tileX, tileY)) {
			return -1;
		}
		int type = TIER_1X1.sampleType(tileX, tileY);
		if (type < 0) {
			return -1;
		}
		// Shift binds tighter than |, so the tree byte lands in bits 8 and up. For example, type
		// 0x12 with tree detail 0x35 gives 0x3512, and a negative tree value is clamped to 0.
		return type | Math.max(0, TIER_1X1.sampleTrees(tileX, tileY)) << 8;
	}

	public static int textureCell2(int cellX, int cellY) {
		return textureCell(TIER_2X2, cellX, cellY);
	}

	public static int textureCell8(int cellX, int cellY) {
		int t = textureCell(TIER_8X8, cellX, cellY);
		// Fall back to the 16x16 tier, whose cells cover two 8x8 cells per axis.
		return t >= 0 ? t : textureCell(TIER_16X16, cellX >> 1, cellY >> 1);
	}

	private static int textureCell(RefinedTerrainTier tier, int cellX, int cellY) {
		RefinedTerrainTier.Window w = tier.window();
		// Cell coordinates are in this tier's own grid. A tier without textures, or a cell outside
		// the committed window, answers -1.
		if (w == null || !tier.holdsTextures || cellX < w.x0 || cellY < w.y0
				|| cellX > w.x1 || cellY > w.y1) {
			return -1;
		}
		return tier.sampleTexture(cellX, cellY);
	}

	public static int generation() {
		return generation;
	}

	/**
	 * Height at a world position, blending the 2x2 tier over the 8x8 tier over the
	 * vanilla height by the tiers' window weights. Where no tier weighs in, returns NaN
	 * if {@code unrefinedIsNaN}, else the vanilla height.
	 */
	private static float blendedHeight(DistantTerrainDataBuffer vanilla, float worldX, float worldY,
			boolean unrefinedIsNaN) {
		// Four world units per tile, so worldX 100 lies at tile 25.0.
		float tileX = worldX / 4F;
		float tileY = worldY / 4F;
		float w2 = 0F;
		float h2 = 0F;
		RefinedTerrainTier.Window win2 = TIER_2X2.window();
		if (win2 != null) {
			w2 = TIER_2X2.weight(win2, tileX, tileY);
			if (w2 > 0F) {
				// A NaN from interpolate drops this tier's weight, so one missing sample cannot
				// turn the whole blend into NaN.
				h2 = TIER_2X2.interpolate(tileX, tileY);
				if (Float.isNaN(h2)) {
					w2 = 0F;
				}
			}
		}
		// A fully weighted 2x2 sample hides everything coarser, so the 8x8 tier is not even
		// sampled.
		if (w2 >= 1F) {
			return h2;
		}
		float w8 = 0F;
		float h8 = 0F;
		RefinedTerrainTier.Window win8 = TIER_8X8.window();
		if (win8 != null) {
			w8 = TIER_8X8.weight(win8, tileX, tileY);
			if (w8 > 0F) {
				h8 = TIER_8X8.interpolate(tileX, tileY);
				if (Float.isNaN(h8)) {
					w8 = 0F;
				}
			}
		}
		if (w2 <= 0F && w8 <= 0F) {
			return unrefinedIsNaN ? Float.NaN : tolerantInterpolated(vanilla, worldX, worldY);
		}
		// Example: w2 0.25 with h2 10 over w8 1 with h8 20 gives 20, then 20 + (10 - 20) * 0.25 =
		// 17.5. With w8 0.5 over a vanilla height of 16, the 8x8 step first gives 18, and the 2x2
		// step then gives 16.
		float h = w8 >= 1F ? h8 : tolerantInterpolated(vanilla, worldX, worldY);
		if (w8 > 0F && w8 < 1F) {
			h += (h8 - h) * w8;
		}
		if (w2 > 0F) {
			h += (h2 - h) * w2;
		}
		return h;
	}

	/**
	 * Refined height for the LOD corner at {@code lodX/lodY} (quarter metres), filling
	 * {@code norm} with the matching normal when given; {@link Float#NaN} when vanilla
	 * applies unchanged.
	 */
	public static float getHeight2(DistantTerrainDataBuffer vanilla, int lodX, int lodY, float[] norm) {
		// Without any committed height window the blend is skipped, and only gaps in the vanilla
		// buffer can still change the result.
		if (!anyWindow) {
			return unrefinedHeight(vanilla, lodX, lodY, norm);
		}
		float worldX = lodX / 4F;
		float worldY = lodY / 4F;
		// NaN here means no tier weighs in at this point, so the unrefined path decides, and
		// vanilla heights and normals stay wherever refinement is absent.
		float h = blendedHeight(vanilla, worldX, worldY, true);
		if (Float.isNaN(h)) {
			return unrefinedHeight(vanilla, lodX, lodY, norm);
		}
		if (norm != null) {
			// The neighbours fall back to vanilla heights instead of NaN, so the normal is still
			// defined at the edge of a window.
			float hL = blendedHeight(vanilla, worldX - 1F, worldY, false);
			float hR = blendedHeight(vanilla, worldX + 1F, worldY, false);
			float hD = blendedHeight(vanilla, worldX, worldY - 1F, false);
			float hU = blendedHeight(vanilla, worldX, worldY + 1F, false);
			// Central differences over 2 world units give the slope, and (hL - hR, 2, hD - hU) is
			// normalised. Flat ground yields (0, 1, 0); a rise of 2 to the right yields about
			// (-0.71, 0.71, 0).
			float nx = hL - hR;
			float nz = hD - hU;
			float ny = 2F;
			float inv = 1F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			norm[0] = nx * inv;
			norm[1] = ny * inv;
			norm[2] = nz * inv;
		}
		return h;
	}

	/** The heights array last read from a vanilla buffer, with its owner. */
	private static final class HeightsRef {
		final TerrainDataBuffer owner;
		final float[] heights;

		HeightsRef(TerrainDataBuffer owner, float[] heights) {
			this.owner = owner;
			this.heights = heights;
		}
	}

	/** The vanilla buffer's raw heights array via reflection, or null once that failed. */
	private static float[] rawHeights(TerrainDataBuffer buffer) {
		// Reading the volatile cache once keeps the owner check and the returned array from the
		// same object.
		HeightsRef ref = heightsRef;
		if (ref != null && ref.owner == buffer) {
			return ref.heights;
		}
		if (heightsUnavailable) {
			return null;
		}
		try {
			float[] heights;
			// The field lookup and the cache update share the class lock, while the check above
			// reads the cache without locking.
			synchronized (DistantTerrainRefinement.class) {
				if (heightsField == null) {
					Field f = TerrainDataBuffer.class.getDeclaredField("heights");
					f.setAccessible(true);
					heightsField = f;
				}
				heights = (float[]) heightsField.get(buffer);
				heightsRef = new HeightsRef(buffer, heights);
			}
			return heights;
		} catch (ReflectiveOperationException | RuntimeException e) {
			heightsUnavailable = true;
			logger.log(Level.WARNING,
					"DistantTerrainRefinement: could not read the distant height buffer - gaps in unreceived terrain stay vanilla",
					e);
			return null;
		}
	}

	/** The raw height at a grid point of the 512x512 wrapping buffer. */
	private static float rawSample(float[] heights, int x, int y) {
		// Both coordinates wrap at 512, and y is packed into the high bits; for example, x 513 and
		// y 2 read index 1 + 1024 = 1025.
		return heights[x & 0x1ff | (y & 0x1ff) << 9];
	}

	/** Whether any corner of the buffer cell under the world position has no data. */
	private static boolean cellIncomplete(float[] heights, float worldX, float worldY) {
		// Buffer grid points lie 16 tiles, or 64 world units, apart; worldX 100 gives 100 / 64 =
		// 1.56, so cell 1 with corners 1 and 2.
		int x = (int) Math.floor(worldX / 4F / 16F);
		int y = (int) Math.floor(worldY / 4F / 16F);
		return rawSample(heights, x, y) == NO_DATA || rawSample(heights, x + 1, y) == NO_DATA
				|| rawSample(heights, x, y + 1) == NO_DATA || rawSample(heights, x + 1, y + 1) == NO_DATA;
	}

	/**
	 * Vanilla's interpolated height, except in cells with missing corners, where only
	 * the received corners are interpolated.
	 */
	private static float tolerantInterpolated(DistantTerrainDataBuffer vanilla, float worldX, float worldY) {
		float[] heights = rawHeights(vanilla);
		if (heights == null || !cellIncomplete(heights, worldX, worldY)) {
			return vanilla.getInterpolatedHeight(worldX, worldY);
		}
		float preciseX = worldX / 4F / 16F;
		float preciseY = worldY / 4F / 16F;
		int x = (int) Math.floor(preciseX);
		int y = (int) Math.floor(preciseY);
		float dx = preciseX - x;
		float dy = preciseY - y;
		float[] corner = {rawSample(heights, x, y), rawSample(heights, x + 1, y), rawSample(heights, x, y + 1),
				rawSample(heights, x + 1, y + 1)};
		// Standard bilinear weights of the four corners, which sum to 1.
		float[] weight = {(1F - dx) * (1F - dy), dx * (1F - dy), (1F - dx) * dy, dx * dy};
		float weighted = 0F;
		float weightSum = 0F;
		float plain = 0F;
		int valid = 0;
		for (int i = 0; i < 4; i++) {
			if (corner[i] != NO_DATA) {
				weighted += corner[i] * weight[i];
				weightSum += weight[i];
				plain += corner[i];
				valid++;
			}
		}
		if (valid == 0) {
			return vanilla.getInterpolatedHeight(worldX, worldY);
		}
		// Missing corners are left out and the rest renormalised, so dx 0.25, dy 0 with only the
		// second corner valid gives that corner's height. When the valid corners carry almost no
		// weight, as at dx 0 with only the right corners present, their plain average is used
		// instead.
		return weightSum > 1e-6F ? weighted / weightSum : plain / valid;
	}

	/**
	 * Height outside the refined windows: only differs from vanilla (NaN) where the
	 * vanilla buffer has missing corners near the sample.
	 */
	private static float unrefinedHeight(DistantTerrainDataBuffer vanilla, int lodX, int lodY, float[] norm) {
		// Precedence makes this (lodX >> 4) & 0xf, and lodX >> 4 is the tile index. The test
		// therefore holds where both tile coordinates are multiples of 16, which is the buffer's
		// own grid, and vanilla is left unchanged there.
		if ((lodX >> 4 & 0xf) == 0 && (lodY >> 4 & 0xf) == 0) {
			return Float.NaN;
		}
		float[] heights = rawHeights(vanilla);
		if (heights == null) {
			return Float.NaN;
		}
		float worldX = lodX / 4F;
		float worldY = lodY / 4F;
		boolean incomplete = cellIncomplete(heights, worldX, worldY);
		// When a normal is requested, the four neighbour samples must be complete as well, because
		// their cells feed the normal.
		if (!incomplete && norm != null) {
			incomplete = cellIncomplete(heights, worldX - 1F, worldY)
					|| cellIncomplete(heights, worldX + 1F, worldY) || cellIncomplete(heights, worldX, worldY - 1F)
					|| cellIncomplete(heights, worldX, worldY + 1F);
		}
		if (!incomplete) {
			return Float.NaN;
		}
		if (norm != null) {
			float nx = tolerantInterpolated(vanilla, worldX - 1F, worldY)
					- tolerantInterpolated(vanilla, worldX + 1F, worldY);
			float nz = tolerantInterpolated(vanilla, worldX, worldY - 1F)
					- tolerantInterpolated(vanilla, worldX, worldY + 1F);
			float ny = 2F;
			float inv = 1F / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			norm[0] = nx * inv;
			norm[1] = ny * inv;
			norm[2] = nz * inv;
		}
		return tolerantInterpolated(vanilla, worldX, worldY);
	}

	/** Texture span for an LOD ring; the vanilla span unless Extended View is on. */
	public static int textureSpan(int lodDetail, int vanillaSpan) {
		if (!Options.renderDistant.value()) {
			return vanillaSpan;
		}
		switch (lodDetail) {
			case 8:
			case 9:
				return 2;
			case 10:
				return 4;
			case 11:
				return 8;
			default:
				return vanillaSpan;
		}
	}

	private static Tiles.Tile tileOf(int type) {
		// A negative type means the cell has not arrived; it maps to null, which callers treat as
		// no answer.
		return type < 0 ? null : Tiles.getTile((byte) type);
	}

	private static boolean sameTexture(Tiles.Tile a, Tiles.Tile b) {
		// Distinct tiles that share one texture resource count as the same texture; a tile with a
		// null resource only matches itself.
		return a == b || a.textureResource != null && a.textureResource.equals(b.textureResource);
	}

	/** Per-thread scratch for the cells under one texture quad. */
	private static final ThreadLocal<Tiles.Tile[]> BLOCK_CELLS = ThreadLocal.withInitial(() -> new Tiles.Tile[64]);
	/**
	 * Also the number of texture generations applyTextureChanges can replay before it has to
	 * refresh a texture whole.
	 */
	private static final int TEXTURE_HISTORY = 64;

	/**
	 * The tier's texture for a quad of {@code span} tiles: the cell's own texture when the
	 * quad fits in one cell, else the most common texture of the covered cells; null when
	 * the tier can't tell.
	 */
	private static Tiles.Tile textureFromTier(RefinedTerrainTier tier, int tileX, int tileY, int span) {
		RefinedTerrainTier.Window w = tier.window();
		if (w == null || !tier.holdsTextures) {
			return null;
		}
		int c = tier.cellSizeTiles;
		// floorDiv keeps negative tiles in the right cell; for example, tile -1 in the 2x2 tier is
		// cell -1, not cell 0.
		int cx0 = Math.floorDiv(tileX, c);
		int cy0 = Math.floorDiv(tileY, c);
		if (span <= c) {
			return tier.containsTile(w, tileX, tileY) ? tileOf(tier.sampleTexture(cx0, cy0)) : null;
		}
		// Example: the 2x2 tier with span 8 gives n 4, so 16 cells are gathered. Span 32 in that
		// tier (n 16, 256 cells) returns null, and the caller tries the next tier.
		int n = span / c;
		if (n * n > 64 || cx0 < w.x0 || cy0 < w.y0 || cx0 + n - 1 > w.x1 || cy0 + n - 1 > w.y1) {
			return null;
		}
		Tiles.Tile[] cells = BLOCK_CELLS.get();
		int k = 0;
		for (int dx = 0; dx < n; dx++) {
			for (int dy = 0; dy < n; dy++) {
				Tiles.Tile t = tileOf(tier.sampleTexture(cx0 + dx, cy0 + dy));
				// One missing cell makes the whole quad unknown rather than skewing the vote.
				if (t == null) {
					return null;
				}
				cells[k++] = t;
			}
		}
		// Majority vote in which each distinct texture is counted from its first occurrence
		// onwards. Only a strictly larger count replaces the best, so a tie keeps the earlier
		// texture: A A B B returns A.
		int best = 0;
		int bestCount = 0;
		for (int i = 0; i < k; i++) {
			// Count each texture only at its first occurrence.
			boolean counted = false;
			for (int j = 0; j < i && !counted; j++) {
				counted = sameTexture(cells[j], cells[i]);
			}
			if (!counted) {
				int count = 0;
				for (int j = i; j < k; j++) {
					if (sameTexture(cells[i], cells[j])) {
						count++;
					}
				}
				if (count > bestCount) {
					best = i;
					bestCount = count;
				}
			}
		}
		return cells[best];
	}

	public static Tiles.Tile textureTileType(TerrainDataBuffer vanilla, int tileX, int tileY, int span) {
		if (anyTextureWindow) {
			// Finest tier first; the first tier that can answer wins, and vanilla is the last
			// fallback.
			for (RefinedTerrainTier tier : ALL_TIERS) {
				Tiles.Tile t = textureFromTier(tier, tileX, tileY, span);
				if (t != null) {
					return t;
				}
			}
		}
		return vanilla.getTileType(tileX, tileY);
	}

	/** Ring buffer of texture changes: the generation and tile rects (null = everything) per slot. */
	private static final int[] historyGeneration = new int[TEXTURE_HISTORY];
	private static final int[][] historyRects = new int[TEXTURE_HISTORY][];
	private static final Object TEXTURE_LOCK = new Object();
	private static volatile int textureGeneration;
	/**
	 * Each recorded rect is grown by this many tiles on every side.
	 */
	private static final int TEXTURE_CHANGE_MARGIN_TILES = 32;
	/** Flag in {@link #realVegetation}'s result for a centred tree. */
	public static final int REAL_CENTRED = 0x100000;
	/**
	 * Upper limit on steps per LOD ring side, used by refineLodStep and isValidStep.
	 */
	private static final int MAX_STEP_COUNT = 256;

	private static void recordTextureChange(int[] rects) {
		synchronized (TEXTURE_LOCK) {
			// textureGeneration is written last, inside the lock, so a reader that sees a
			// generation also finds its slot filled.
			int next = textureGeneration + 1;
			historyGeneration[next % TEXTURE_HISTORY] = next;
			historyRects[next % TEXTURE_HISTORY] = rects;
			textureGeneration = next;
		}
	}

	/** Tile rects (x0, y0, x1, y1 each) covering the cells that entered or left the window. */
	static int[] textureChangeRects(RefinedTerrainTier tier, RefinedTerrainTier.Window before,
			RefinedTerrainTier.Window after) {
		// Room for eight rects: up to four for the cells that entered and four for the cells that
		// left.
		int[] out = new int[32];
		int n = 0;
		n = appendDifference(out, n, after, before, tier.cellSizeTiles);
		n = appendDifference(out, n, before, after, tier.cellSizeTiles);
		return Arrays.copyOf(out, n);
	}

	/** Appends up to four rects covering window {@code a} minus window {@code b}. */
	private static int appendDifference(int[] out, int n, RefinedTerrainTier.Window a, RefinedTerrainTier.Window b,
			int c) {
		if (a == null) {
			return n;
		}
		// Without b, or with disjoint windows, all of a changed.
		if (b == null || a.x0 > b.x1 || b.x0 > a.x1 || a.y0 > b.y1 || b.y0 > a.y1) {
			return appendCells(out, n, a.x0, a.y0, a.x1, a.y1, c);
		}
		// Strips above and below b run across the full width of a, while the side strips cover
		// only the rows shared with b, so no cell is listed twice. For example, a spanning cells
		// 0..9 and b spanning 2..11 on both axes gives rows 0..1 at full width plus columns 0..1
		// over rows 2..9.
		if (a.y0 < b.y0) {
			n = appendCells(out, n, a.x0, a.y0, a.x1, b.y0 - 1, c);
		}
		if (a.y1 > b.y1) {
			n = appendCells(out, n, a.x0, b.y1 + 1, a.x1, a.y1, c);
		}
		int midY0 = Math.max(a.y0, b.y0);
		int midY1 = Math.min(a.y1, b.y1);
		if (a.x0 < b.x0) {
			n = appendCells(out, n, a.x0, midY0, b.x0 - 1, midY1, c);
		}
		if (a.x1 > b.x1) {
			n = appendCells(out, n, b.x1 + 1, midY0, a.x1, midY1, c);
		}
		return n;
	}

	private static int appendCells(int[] out, int n, int cx0, int cy0, int cx1, int cy1, int c) {
		// Converts cells to inclusive tiles and adds the margin; cells 3 to 5 at 8 tiles per cell
		// give tiles 24 - 32 = -8 up to 47 + 32 = 79.
		out[n] = cx0 * c - TEXTURE_CHANGE_MARGIN_TILES;
		out[n + 1] = cy0 * c - TEXTURE_CHANGE_MARGIN_TILES;
		out[n + 2] = (cx1 + 1) * c - 1 + TEXTURE_CHANGE_MARGIN_TILES;
		out[n + 3] = (cy1 + 1) * c - 1 + TEXTURE_CHANGE_MARGIN_TILES;
		return n + 4;
	}

	public static int textureGeneration() {
		return textureGeneration;
	}

	/**
	 * Marks the parts of {@code texture} dirty that changed since {@code seenGeneration},
	 * or refreshes it whole when the history doesn't reach back that far; returns the
	 * generation now seen.
	 */
	public static int applyTextureChanges(TerrainTexture texture, int seenGeneration, int xLod0, int yLod0, int sizeLod) {
		synchronized (TEXTURE_LOCK) {
			int current = textureGeneration;
			if (seenGeneration == current) {
				return current;
			}
			// A seen generation ahead of current, or more than 64 behind it, cannot be replayed
			// from the ring, so the whole texture is refreshed.
			if (seenGeneration > current || current - seenGeneration > TEXTURE_HISTORY) {
				texture.refresh();
				return current;
			}
			// LOD units to tiles at 16 per tile; for example, xLod0 320 with sizeLod 256 covers
			// tiles 20 to 36.
			int tx0 = Math.floorDiv(xLod0, 16);
			int ty0 = Math.floorDiv(yLod0, 16);
			int tx1 = Math.floorDiv(xLod0 + sizeLod, 16);
			int ty1 = Math.floorDiv(yLod0 + sizeLod, 16);
			for (int g = seenGeneration + 1; g <= current; g++) {
				int[] rects = historyRects[g % TEXTURE_HISTORY];
				// A slot overwritten by a newer generation, or a null whole-map record from
				// clearAll, forces a full refresh.
				if (historyGeneration[g % TEXTURE_HISTORY] != g || rects == null) {
					texture.refresh();
					return current;
				}
				for (int i = 0; i + 3 < rects.length; i += 4) {
					int x0 = Math.max(rects[i], tx0);
					int y0 = Math.max(rects[i + 1], ty0);
					int x1 = Math.min(rects[i + 2], tx1);
					int y1 = Math.min(rects[i + 3], ty1);
					if (x0 <= x1 && y0 <= y1) {
						// Rects are inclusive, so the upper bounds are passed one past them.
						texture.setDirty(x0, y0, x1 + 1, y1 + 1);
					}
				}
			}
			return current;
		}
	}

	public static Tiles.Tile treeTileType(DistantTerrainDataBuffer vanilla, int tileX, int tileY) {
		// The finest covering tier with a known type that Tiles recognises wins; otherwise the
		// vanilla tile type is used.
		for (RefinedTerrainTier tier : ALL_TIERS) {
			RefinedTerrainTier.Window w = tier.window();
			if (w != null && tier.containsTile(w, tileX, tileY)) {
				int type = tier.sampleType(Math.floorDiv(tileX, tier.cellSizeTiles),
						Math.floorDiv(tileY, tier.cellSizeTiles));
				if (type >= 0) {
					Tiles.Tile tile = Tiles.getTile((byte) type);
					if (tile != null) {
						return tile;
					}
				}
			}
		}
		return vanilla.getTileType(tileX, tileY);
	}

	/**
	 * Vegetation on a tile from the finest covering tier: {@code -1} unknown, {@code 0}
	 * none, else {@code 1 + (type << 8) + (age << 16)}, plus {@link #REAL_CENTRED} for a
	 * centred tree of the 1x1 tier.
	 */
	public static int realVegetation(int tileX, int tileY) {
		for (RefinedTerrainTier tier : ALL_TIERS) {
			RefinedTerrainTier.Window w = tier.window();
			if (w == null || !tier.containsTile(w, tileX, tileY)) {
				continue;
			}
			int cellX = Math.floorDiv(tileX, tier.cellSizeTiles);
			int cellY = Math.floorDiv(tileY, tier.cellSizeTiles);
			int detail = tier.sampleTrees(cellX, cellY);
			int type = tier.sampleType(cellX, cellY);
			// A covering tier that has not received this cell answers unknown; the lookup does not
			// fall through to a coarser tier.
			if (detail < 0 || type < 0) {
				return -1;
			}
			// In the 1x1 tier the tree byte is read as tile data through FoliageAge and TreeData,
			// and a tile that is neither tree nor bush has no vegetation.
			if (tier.cellSizeTiles == 1) {
				Tiles.Tile tile = Tiles.getTile((byte) type);
				if (tile != null && (tile.isTree() || tile.isBush())) {
					byte data = (byte) detail;
					// Example: type 0x20 with age 5 gives 1 + 0x2000 + 0x50000 = 0x52001.
					int real = 1 + (type << 8) + ((FoliageAge.getAgeAsByte(data) & 0xf) << 16);
					if (tile.usesNewData() && TreeData.isCentre(data)) {
						real |= REAL_CENTRED;
					}
					return real;
				}
				return 0;
			}
			// The low nibble holds presence or density; the high nibble is the age, placed at bit
			// 16 of the result.
			int low = detail & 0xf;
			boolean present;
			// In the 2x2 tier, tile (5, 6) lies in cell (2, 3) at local (1, 0), so it reads bit 1.
			// In coarser tiers a density of 8 marks the tiles whose hash falls below 8/15, roughly
			// half of them.
			if (tier.cellSizeTiles == 2) {
				// One presence bit per tile of the 2x2 cell.
				present = (low >>> (tileX - cellX * 2 + 2 * (tileY - cellY * 2)) & 1) != 0;
			} else {
				// Density 0-15 per cell, spread over its tiles by a stable hash.
				present = low != 0 && tileHash(tileX, tileY) * 15F < low;
			}
			if (!present) {
				return 0;
			}
			return 1 + (type << 8) + (detail >>> 4 << 16);
		}
		return -1;
	}

	/** Stable pseudo-random value in [0, 1) per tile. */
	private static float tileHash(int x, int y) {
		// The multiplications wrap, and the xor-shifts mix high bits downwards. The low 24 bits
		// divided by 2^24 give a value in [0, 1) that stays the same for a tile across calls and
		// runs.
		int h = x * 668265261 ^ y * 374761393;
		h ^= h >>> 15;
		h *= 739982445;
		h ^= h >>> 12;
		return (h & 0xffffff) / 16777216F;
	}

	public static float heightAt(DistantTerrainDataBuffer vanilla, float worldX, float worldY) {
		// With no height window this is vanilla with gap-tolerant interpolation; otherwise it
		// blends, and the blend itself falls back to the same interpolation wherever no tier
		// weighs in.
		if (!anyWindow) {
			return tolerantInterpolated(vanilla, worldX, worldY);
		}
		return blendedHeight(vanilla, worldX, worldY, false);
	}

	private static int targetStep(int lodDetail) {
		// Targets in LOD units, 16 per tile: 2 tiles for rings 8 to 10, 8 tiles for ring 11, and
		// no target for the rest.
		if (lodDetail >= 8 && lodDetail <= 10) {
			return 32;
		}
		if (lodDetail == 11) {
			return 128;
		}
		return Integer.MAX_VALUE;
	}

	/** Per LOD ring: the step vanilla asked for and the step actually built. */
	private static final int[] vanillaStep = new int[64];
	private static final int[] builtStep = new int[64];
	/**
	 * Cached after the first successful lookup in onLodConstructed.
	 */
	private static Field tesselateUpField;

	public static int refineLodStep(int lodDetail, int size, int width, int innerStep) {
		return refineLodStep(lodDetail, size, width, innerStep, Options.renderDistant.value());
	}

	/**
	 * Step for an LOD ring: with Extended View on, outer rings (8+) get a finer step
	 * towards {@link #targetStep}, as long as it stays a valid step for the ring.
	 */
	static int refineLodStep(int lodDetail, int size, int width, int innerStep, boolean renderDistant) {
		if (lodDetail < 0 || lodDetail >= vanillaStep.length) {
			return size;
		}
		if (innerStep <= 0) {
			// The innermost ring starts a new set of rings.
			Arrays.fill(vanillaStep, 0);
			Arrays.fill(builtStep, 0);
		}
		vanillaStep[lodDetail] = size;
		int step = size;
		// Only outer rings that have an inner ring are refined, and only with Extended View on;
		// every other ring keeps vanilla's step.
		if (lodDetail >= 8 && innerStep > 0 && renderDistant) {
			long lodSize = (long) size * width;
			// The smallest step that keeps the ring within 256 steps, rounded up.
			long capStep = (lodSize + MAX_STEP_COUNT - 1L) / MAX_STEP_COUNT;
			// The target step, but at least the inner step, at most twice the inner step, no
			// coarser than vanilla, and never below capStep. Example: ring 9 with size 128, width
			// 32 and inner step 32 gives lodSize 4096, capStep 16 and candidate 32. That is 128
			// steps, which is valid, so the ring goes from 8 to 2 tiles per step.
			int candidate = (int) Math.max(capStep,
					Math.min(size, Math.min(2 * innerStep, Math.max(targetStep(lodDetail), innerStep))));
			if (isValidStep(candidate, lodSize, innerStep)) {
				step = candidate;
			} else if (!isValidStep(size, lodSize, innerStep)) {
				logger.warning("DistantTerrainRefinement: LOD ring " + lodDetail + " (step " + size + ", width "
						+ width + ") doesn't fit the seam rule after refinement of the inner ring");
			}
		}
		builtStep[lodDetail] = step;
		if (step != size) {
			logger.info("DistantTerrainRefinement: LOD ring " + lodDetail + " step " + size / 16F + " -> "
					+ step / 16F + " tiles (" + width + " -> " + (long) size * width / step + " quads per side)");
		}
		return step;
	}

	/**
	 * A power of two dividing the ring into a multiple of 4 steps, at most
	 * {@link #MAX_STEP_COUNT}, and one to two times the inner ring's step.
	 */
	private static boolean isValidStep(int step, long lodSize, int innerStep) {
		// Example: step 32 with lodSize 4096 and inner step 32 is a power of two and divides the
		// ring into 128 steps. That count is a multiple of 4 and at most 256, and 32 lies within
		// 32 to 64, so the step is valid.
		if (step <= 0 || Integer.bitCount(step) != 1 || lodSize % step != 0L) {
			return false;
		}
		long stepCount = lodSize / step;
		return stepCount % 4L == 0L && stepCount <= MAX_STEP_COUNT && step >= innerStep && step <= 2L * innerStep;
	}

	/** Matches the inner ring's up-tesselation flag to the built steps when refinement changed them. */
	public static void onLodConstructed(Object lod, int lodDetail, int step, Object innerLod, int innerStep) {
		if (innerLod == null || lodDetail <= 0 || lodDetail >= vanillaStep.length) {
			return;
		}
		// Nothing to do when neither this ring nor the one inside it differs from vanilla's step.
		boolean changed = builtStep[lodDetail] != vanillaStep[lodDetail]
				|| builtStep[lodDetail - 1] != vanillaStep[lodDetail - 1];
		if (!changed) {
			return;
		}
		try {
			if (tesselateUpField == null) {
				// The field is looked up on the outer LOD's class but set on innerLod, so both
				// objects must be of the class that declares it; otherwise the failure is logged
				// below.
				Field f = lod.getClass().getDeclaredField("tesselateUp");
				f.setAccessible(true);
				tesselateUpField = f;
			}
			// The inner ring tesselates up exactly when this ring's step is twice the inner ring's
			// step.
			tesselateUpField.setBoolean(innerLod, step == 2 * innerStep);
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.log(Level.WARNING, "DistantTerrainRefinement: could not update LOD seam flag", e);
		}
	}
}

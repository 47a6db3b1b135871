/*
 * Runtime of the deep-snow ground: the GL textures and uniform values DeepSnowShader's GLSL reads,
 * and how far creatures and the player sink. updateGL runs once per frame on the render thread:
 * it fills the uniform blocks (gpSnowA to gpSnowE), rebuilds the 64x64 tile texture around the
 * camera when the camera moved on, markDirty was called or it went stale, follows the player and
 * nearby creatures to press footprints, and re-stamps the parts of the world-anchored 4096x4096
 * print texture that changed (new, fading or expired prints). attach and attachGrass put both
 * textures on a primitive's units, and attach and bindGrass bind the uniform blocks into a
 * program's bindings once; the blocks are rewritten in place, so a binding stays current. Without
 * deep snow only gpSnowD, the winter flag with the reflection and brightness damping, is filled.
 * Any throwable in updateGL turns the feature off for the rest of the run.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.terrain.TileHardnessRegistry;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.mesh.Tiles;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Deep snow: tile snow levels, footprints and sinking, fed to the terrain and grass shaders.
 */
public final class DeepSnow {

	private static final Logger logger = Logger.getLogger(DeepSnow.class.getName());

	/** Tile texture edge, in tiles. */
	private static final int GRID = DeepSnowShader.TILE_GRID;
	/** The tile grid is re-centred once the camera tile is this far from its middle. */
	private static final int RECENTRE = GRID / 4;
	/** A tile grid older than this is rebuilt, so new roofs and paving show up. */
	private static final long TILE_REFRESH_NANOS = 5_000_000_000L;

	/** Print texture edge in texels, and the world distance after which it repeats. */
	private static final int PRINT = DeepSnowShader.PRINT_TEXELS;
	private static final float PERIOD = DeepSnowShader.PRINT_PERIOD;
	/** Print texels per world unit: 4096 / 64 = 64, so one texel is about 1.6 cm. */
	private static final float TEXELS_PER_UNIT = PRINT / PERIOD;
	/** Print value with no displacement: the encoding maps -RIM_MAX..1 onto 0..255. */
	private static final float RIM = DeepSnowShader.RIM_MAX;
	private static final byte NEUTRAL = encode(0.0f);

	/** A print fades in this many steps over its lifetime; each step re-stamps its texels. */
	private static final int FADE_STEPS = 8;
	/** Rim around a print, as a multiple of its half axes. */
	private static final float RIM_OUT = 1.5f;
	/** Most live prints; the oldest go first. */
	private static final int MAX_PRINTS = 768;
	/** Most print rectangles uploaded per frame; the rest wait for the next frames. */
	private static final int MAX_RECTS_PER_FRAME = 96;
	/** Track key of the local player. */
	private static final long PLAYER_KEY = Long.MIN_VALUE;
	/** Height above the ground below which a walker touches the snow. */
	private static final float CONTACT = 0.3f;

	/** gpSnowA: x print depth in metres, y print range, z drift strength, w sparkle strength. */
	private static final FloatBuffer uA = BufferUtil.newFloatBuffer(4);
	/** gpSnowB: xy print offset (render origin wrapped to the period), z print scale. */
	private static final FloatBuffer uB = BufferUtil.newFloatBuffer(4);
	/** gpSnowC: xy tile origin, z tile grid size (0 until the first upload). */
	private static final FloatBuffer uC = BufferUtil.newFloatBuffer(4);
	/** gpSnowD: x winter flag, y reflection damping, z snow brightness. */
	private static final FloatBuffer uD = BufferUtil.newFloatBuffer(4);
	/** gpSnowE: xyz sun direction, w sparkle factor. */
	private static final FloatBuffer uE = BufferUtil.newFloatBuffer(4);

	/** Bindings already given the snow uniforms, with the program they were bound for. */
	private static final Map<ProgramBindings, Program> bound =
			Collections.synchronizedMap(new WeakHashMap<ProgramBindings, Program>());

	private static volatile boolean failed;
	/** Set by markDirty, possibly from another thread; the next frame rebuilds the tile grid. */
	private static volatile boolean tilesDirty = true;
	/** Winter with deep snow on, as seen by the last updateGL; the sink functions read it. */
	private static volatile boolean sinking;

	// -- tile grid ------------------------------------------------------------------------

	private static int tileTexId = -1;
	private static Texture tileWrapper;
	/** RG per tile: snow level, and 255 where the snow takes prints. Read by the sink functions. */
	private static volatile byte[] tiles;
	private static volatile int gridX0 = Integer.MIN_VALUE;
	private static volatile int gridY0 = Integer.MIN_VALUE;
	private static ByteBuffer tilePixels;
	private static long tilesBuilt;

	// -- prints ---------------------------------------------------------------------------

	private static int printTexId = -1;
	private static Texture printWrapper;

	/** One pressed footprint, in world units; its texel rectangle is in unwrapped texels. */
	private static final class Print {
		float x, y, cos, sin, halfLength, halfWidth;
		long born;
		int step;
		int x0, y0, x1, y1;
	}

	/** The last pressed position of a walker, and which foot pressed it. */
	private static final class Track {
		float x, y;
		boolean left;
		int seen;
	}

	private static final ArrayList<Print> prints = new ArrayList<Print>();
	private static final ArrayDeque<int[]> dirtyRects = new ArrayDeque<int[]>();
	private static final Map<Long, Track> tracks = new HashMap<Long, Track>();
	private static float[] scratch = new float[0];
	private static ByteBuffer upload;
	private static int frame;
	private static boolean loggedActive;

	private DeepSnow() {
	}

	/** Binds the snow uniforms and samplers into a grass program's bindings. */
	public static void bindGrass(Program program, ProgramBindings bindings) {
		if (failed || program == null || bindings == null) {
			return;
		}
		bindOnce(program, bindings);
	}

	/** Puts the snow textures on a grass primitive's units. */
	public static void attachGrass(Primitive prim) {
		if (failed || prim == null) {
			return;
		}
		putTextures(prim);
	}

	/** Puts the snow textures on a deferred terrain primitive and binds the uniforms into it. */
	public static void attach(Primitive prim) {
		if (failed || prim == null || prim.program == null || prim.bindings == null) {
			return;
		}
		putTextures(prim);
		bindOnce(prim.program, prim.bindings);
	}

	/** Requests a rebuild of the tile grid, e.g. after the terrain changed. */
	public static void markDirty() {
		tilesDirty = true;
	}

	/**
	 * Per-frame driver on the render thread with GL current. Camera and origin are in world units;
	 * the render Z axis is the world's second ground axis, paired with originY.
	 */
	public static void updateGL(World world, float cameraX, float cameraY, float cameraZ,
			float renderOriginX, float renderOriginY) {
		if (failed || world == null || !DeepSnowShader.winterGroundEnabled()) {
			return;
		}
		try {
			boolean winter = world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER;
			fill(uD, winter ? 1.0f : 0.0f, Math.max(0.0f, SkloGraphics.winterTerrainReflection),
					Math.max(0.3f, Math.min(1.5f, SkloGraphics.winterSnowBrightness)), 0.0f);
			boolean deep = winter && DeepSnowShader.deepSnowEnabled();
			sinking = deep && SkloGraphics.snowSinkCreatures;
			if (!deep) {
				return;
			}
			long now = System.nanoTime();
			ensureTextures();
			refreshTiles(world, cameraX, cameraZ, now);
			if (SkloGraphics.snowFootprints) {
				updatePrints(world, cameraX, cameraZ, now);
			}
			flushPrints();

			float range = SkloGraphics.snowFootprints
					? Math.max(0.0f, Math.min(SkloGraphics.snowFootprintRange, DeepSnowShader.MAX_PRINT_RANGE)) : 0.0f;
			fill(uA, Math.max(0.0f, SkloGraphics.snowDepth), range, Math.max(0.0f, SkloGraphics.snowDrifts),
					Math.max(0.0f, SkloGraphics.snowSparkle));
			// The shaders add this to origin-relative positions, so print texels and sparkle cells
			// stay fixed to the world while the origin moves.
			fill(uB, floorMod(renderOriginX, PERIOD), floorMod(renderOriginY, PERIOD), 1.0f / PERIOD, 0.0f);
			boolean gridOk = gridX0 != Integer.MIN_VALUE;
			fill(uC, gridOk ? renderOriginX / 4.0f - gridX0 : 0.0f, gridOk ? renderOriginY / 4.0f - gridY0 : 0.0f,
					gridOk ? GRID : 0.0f, 0.0f);
			fillSun(world.getSky());
			if (!loggedActive) {
				loggedActive = true;
				logger.info("DeepSnow: deep snow active, " + SkloGraphics.snowDepth + " m deep");
			}
		} catch (Throwable t) {
			failed = true;
			sinking = false;
			fill(uD, 0.0f, 0.0f, 0.0f, 0.0f);
			fill(uA, 0.0f, 0.0f, 0.0f, 0.0f);
			logger.severe("DeepSnow: disabled after failure: " + t);
		}
	}

	/**
	 * Metres a creature's model is lowered into the snow. A carried creature follows its carrier;
	 * a hitched vehicle rides in the track its team breaks and sinks half as deep.
	 */
	public static float renderSink(MobileModelRenderable self, CreatureCellRenderable carrier, boolean hitched,
			float x, float y, float h) {
		if (!sinking || self == null) {
			return 0.0f;
		}
		try {
			World world = CellRenderable.world;
			if (carrier != null) {
				return sinkAt(world, carrier.getXPos(), carrier.getYPos(), carrier.getHPos());
			}
			float sink = sinkAt(world, x, y, h);
			return hitched ? sink * 0.5f : sink;
		} catch (Throwable t) {
			return 0.0f;
		}
	}

	/** Metres the player's model is lowered into the snow; a carried player follows the carrier. */
	public static float playerSink(World world, float xPlayer, float yPlayer, float h) {
		if (!sinking || world == null) {
			return 0.0f;
		}
		try {
			PlayerObj player = world.getPlayer();
			CreatureCellRenderable carrier = player != null ? player.getCarrierCreature() : null;
			if (carrier != null) {
				return sinkAt(world, carrier.getXPos(), carrier.getYPos(), carrier.getHPos());
			}
			return sinkAt(world, xPlayer, yPlayer, h);
		} catch (Throwable t) {
			return 0.0f;
		}
	}

	// -- sinking --------------------------------------------------------------------------

	/**
	 * Snow depth times the tile's snow level, faded out as the feet leave the ground: full at the
	 * ground, none from CONTACT above it, none under water.
	 */
	private static float sinkAt(World world, float x, float y, float h) {
		if (world == null) {
			return 0.0f;
		}
		NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
		if (buffer == null) {
			return 0.0f;
		}
		float ground = buffer.getInterpolatedHeight(x, y);
		if (ground < 0.0f) {
			return 0.0f;
		}
		float above = h - ground;
		if (above > CONTACT || above < -CONTACT) {
			return 0.0f;
		}
		float level = levelAt(world, buffer, x, y);
		float contact = 1.0f - smoothstep(0.1f, CONTACT, Math.max(0.0f, above));
		return Math.max(0.0f, SkloGraphics.snowDepth) * level * contact;
	}

	/** Snow level at a world position: from the tile grid when inside it, else from the tile. */
	private static float levelAt(World world, NearTerrainDataBuffer buffer, float x, float y) {
		int tx = (int) Math.floor(x / 4.0f);
		int ty = (int) Math.floor(y / 4.0f);
		byte[] grid = tiles;
		int gx = tx - gridX0;
		int gy = ty - gridY0;
		if (grid != null && gx >= 0 && gy >= 0 && gx < GRID && gy < GRID) {
			return (grid[(gy * GRID + gx) * 2] & 0xFF) / 255.0f;
		}
		return level(world, buffer, tx, ty, false)[0];
	}

	/** Whether the tile at a world position takes prints. */
	private static boolean takesPrints(float x, float y) {
		byte[] grid = tiles;
		int gx = (int) Math.floor(x / 4.0f) - gridX0;
		int gy = (int) Math.floor(y / 4.0f) - gridY0;
		if (grid == null || gx < 0 || gy < 0 || gx >= GRID || gy >= GRID) {
			return false;
		}
		return (grid[(gy * GRID + gx) * 2 + 1] & 0xFF) > 127;
	}

	/**
	 * Snow level (0..1) of a tile and whether it takes prints (1 or 0). Lava, holes and cave tiles
	 * hold none, nor do tiles under a roof or floor; paving holds snowOnPavement and takes no
	 * prints, nor does hard ground; all other ground holds full snow.
	 */
	private static float[] level(World world, NearTerrainDataBuffer buffer, int tx, int ty, boolean checkCover) {
		Tiles.Tile tile = buffer.getTileType(tx, ty);
		if (tile == null || tile == Tiles.Tile.TILE_LAVA || tile == Tiles.Tile.TILE_HOLE || tile.isCaveDoor()
				|| tile == Tiles.Tile.TILE_CAVE || tile == Tiles.Tile.TILE_CAVE_EXIT
				|| tile == Tiles.Tile.TILE_CAVE_WALL || tile == Tiles.Tile.TILE_CAVE_WALL_REINFORCED
				|| tile == Tiles.Tile.TILE_CAVE_FLOOR_REINFORCED || tile == Tiles.Tile.TILE_MINE_DOOR_WOOD) {
			return new float[] {0.0f, 0.0f};
		}
		if (checkCover) {
			float floor = Math.min(Math.min(buffer.getHeight(tx, ty), buffer.getHeight(tx + 1, ty)),
					Math.min(buffer.getHeight(tx, ty + 1), buffer.getHeight(tx + 1, ty + 1)));
			if (RainShelter.isCoveredAbove(world, tx, ty, floor)) {
				return new float[] {0.0f, 0.0f};
			}
		}
		if (tile.isRoad()) {
			return new float[] {Math.max(0.0f, Math.min(1.0f, SkloGraphics.snowOnPavement)), 0.0f};
		}
		return new float[] {1.0f, TileHardnessRegistry.isHard(tile) ? 0.0f : 1.0f};
	}

	// -- textures -------------------------------------------------------------------------

	private static void putTextures(Primitive prim) {
		// Only while deep snow is on and both textures exist; otherwise the units stay as they are.
		if (tileWrapper == null || printWrapper == null || !DeepSnowShader.deepSnowEnabled()) {
			return;
		}
		prim.texture[DeepSnowShader.TILE_UNIT] = tileWrapper;
		prim.texture[DeepSnowShader.PRINT_UNIT] = printWrapper;
	}

	/** Binds the five blocks and two samplers the program declares, once per bindings object. */
	private static void bindOnce(Program program, ProgramBindings bindings) {
		if (bound.get(bindings) == program) {
			return;
		}
		bound.put(bindings, program);
		bind(program, bindings, "gpSnowA", uA);
		bind(program, bindings, "gpSnowB", uB);
		bind(program, bindings, "gpSnowC", uC);
		bind(program, bindings, "gpSnowD", uD);
		bind(program, bindings, "gpSnowE", uE);
		Uniform prints = program.getUniformByName("gpSnowPrintTex");
		if (prints != null) {
			bindings.bindUniformSampler(prints.getLocation(), DeepSnowShader.PRINT_UNIT).unit = DeepSnowShader.PRINT_UNIT;
		}
		Uniform tile = program.getUniformByName("gpSnowTileTex");
		if (tile != null) {
			bindings.bindUniformSampler(tile.getLocation(), DeepSnowShader.TILE_UNIT).unit = DeepSnowShader.TILE_UNIT;
		}
	}

	private static void bind(Program program, ProgramBindings bindings, String name, FloatBuffer values) {
		Uniform u = program.getUniformByName(name);
		if (u != null) {
			bindings.bindUniformFloat(u, values);
		}
	}

	private static void ensureTextures() {
		if (tileTexId == -1) {
			tilePixels = BufferUtil.newByteBuffer(GRID * GRID * 2);
			tileTexId = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, tileTexId);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG8, GRID, GRID, 0, GL30.GL_RG, GL11.GL_UNSIGNED_BYTE,
					tilePixels);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			tileWrapper = new RawTexture(tileTexId, new PreProcessedTextureData(new byte[GRID * GRID * 2], GRID, GRID, false));
		}
		if (printTexId == -1) {
			printTexId = GL11.glGenTextures();
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, printTexId);
			// Linear filtering feeds the bicubic print lookup; repeat wrapping makes the texture a
			// ring buffer over the world, one period per PERIOD units.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, PRINT, PRINT, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			// Filled with flat snow in strips of 256 rows, so no 16 MB buffer is needed at once.
			int rows = 256;
			ByteBuffer strip = BufferUtil.newByteBuffer(PRINT * rows);
			for (int i = 0; i < PRINT * rows; i++) {
				strip.put(i, NEUTRAL);
			}
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
			for (int y = 0; y < PRINT; y += rows) {
				strip.rewind();
				GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, y, PRINT, rows, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, strip);
			}
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			// The pixels live only on the GPU; the wrapper carries the GL name and the size.
			printWrapper = new RawTexture(printTexId, new PreProcessedTextureData(new byte[0], PRINT, PRINT, false));
			logger.info("DeepSnow: snow textures created (tile " + tileTexId + ", prints " + printTexId + ")");
		}
	}

	/**
	 * Rebuilds the tile grid around the camera tile after markDirty, when the camera strays
	 * RECENTRE tiles from its middle, or when it is TILE_REFRESH_NANOS old.
	 */
	private static void refreshTiles(World world, float cameraX, float cameraZ, long now) {
		int camTileX = (int) Math.floor(cameraX / 4.0f);
		int camTileY = (int) Math.floor(cameraZ / 4.0f);
		boolean built = gridX0 != Integer.MIN_VALUE;
		boolean strayed = !built || Math.abs(camTileX - (gridX0 + GRID / 2)) > RECENTRE
				|| Math.abs(camTileY - (gridY0 + GRID / 2)) > RECENTRE;
		if (!tilesDirty && !strayed && now - tilesBuilt < TILE_REFRESH_NANOS) {
			return;
		}
		NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
		// Retried next frame without committing anything.
		if (buffer == null) {
			return;
		}
		tilesDirty = false;
		tilesBuilt = now;
		int x0 = camTileX - GRID / 2;
		int y0 = camTileY - GRID / 2;
		byte[] grid = new byte[GRID * GRID * 2];
		for (int y = 0; y < GRID; y++) {
			for (int x = 0; x < GRID; x++) {
				float[] l = level(world, buffer, x0 + x, y0 + y, true);
				int at = (y * GRID + x) * 2;
				grid[at] = (byte) Math.round(l[0] * 255.0f);
				grid[at + 1] = (byte) (l[1] > 0.5f ? 255 : 0);
			}
		}
		tilePixels.clear();
		tilePixels.put(grid);
		tilePixels.flip();
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, tileTexId);
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, GRID, GRID, GL30.GL_RG, GL11.GL_UNSIGNED_BYTE, tilePixels);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
		// Published together: the sink functions read the array with this origin.
		tiles = grid;
		gridX0 = x0;
		gridY0 = y0;
	}

	// -- footprints -----------------------------------------------------------------------

	private static void updatePrints(World world, float cameraX, float cameraZ, long now) {
		frame++;
		float range = Math.min(SkloGraphics.snowFootprintRange, DeepSnowShader.MAX_PRINT_RANGE);
		NearTerrainDataBuffer buffer = world.getNearTerrainBuffer();
		if (buffer != null && range > 0.0f) {
			PlayerObj player = world.getPlayer();
			if (player != null && player.getCarrierCreature() == null && world.getPlayerLayer() >= 0) {
				step(buffer, PLAYER_KEY, world.getPlayerPosX(), world.getPlayerPosY(), world.getPlayerPosH(),
						0.13f, 0.055f, 0.11f, 0.65f, now);
			}
			Map<Long, CreatureCellRenderable> creatures = null;
			try {
				creatures = world.getClient().getConnectionListener().getCreatures();
			} catch (Throwable t) {
				// No creature list this frame: only the player presses prints.
			}
			if (creatures != null) {
				float tf = world.getTickFraction();
				for (CreatureCellRenderable c : creatures.values()) {
					// Open-world creatures on their own feet within the print range.
					if (c == null || c.getLayer() < 0 || c.getCarrierCreature() != null) {
						continue;
					}
					float x = c.getXPosValue(tf);
					float y = c.getYPosValue(tf);
					float dx = x - cameraX;
					float dy = y - cameraZ;
					if (dx * dx + dy * dy > range * range) {
						continue;
					}
					float h;
					try {
						h = c.getFinalHPos();
					} catch (Throwable t) {
						h = c.getHPosValue(tf);
					}
					// Feet, gait and stance grow with the creature's size.
					float d = Math.max(0.3f, Math.min(4.0f, c.getApproximateDiameter()));
					float halfLength = Math.max(0.08f, Math.min(0.35f, 0.05f + 0.07f * d));
					step(buffer, c.getId(), x, y, h, halfLength, halfLength * 0.6f,
							Math.max(0.08f, Math.min(0.6f, 0.12f * d)), Math.max(0.35f, Math.min(2.5f, 0.55f * d)), now);
				}
			}
		}
		Iterator<Map.Entry<Long, Track>> it = tracks.entrySet().iterator();
		while (it.hasNext()) {
			if (frame - it.next().getValue().seen > 120) {
				it.remove();
			}
		}
		// Prints fade in steps and go when their life is over or they fall out of range, since the
		// print texture repeats every PERIOD units.
		float life = Math.max(0.5f, SkloGraphics.snowFootprintLifetime);
		float keep = DeepSnowShader.MAX_PRINT_RANGE + 4.0f;
		Iterator<Print> pi = prints.iterator();
		while (pi.hasNext()) {
			Print p = pi.next();
			float dx = p.x - cameraX;
			float dy = p.y - cameraZ;
			int s = (int) ((now - p.born) * 1e-9f / life * FADE_STEPS);
			if (s >= FADE_STEPS || dx * dx + dy * dy > keep * keep) {
				pi.remove();
				markRect(p);
			} else if (s != p.step) {
				p.step = s;
				markRect(p);
			}
		}
		while (prints.size() > MAX_PRINTS) {
			markRect(prints.remove(0));
		}
	}

	/**
	 * Follows one walker: once it has moved a stride since its last print, presses the next foot
	 * to the side of its path. Walkers off the ground, off snow that takes prints, or jumping more
	 * than a few strides only have their position noted.
	 */
	private static void step(NearTerrainDataBuffer buffer, long key, float x, float y, float h,
			float halfLength, float halfWidth, float side, float stride, long now) {
		Track t = tracks.get(key);
		if (t == null) {
			t = new Track();
			t.x = x;
			t.y = y;
			tracks.put(key, t);
		}
		t.seen = frame;
		float dx = x - t.x;
		float dy = y - t.y;
		float dist2 = dx * dx + dy * dy;
		if (dist2 < stride * stride) {
			return;
		}
		float dist = (float) Math.sqrt(dist2);
		t.x = x;
		t.y = y;
		if (dist > stride * 4.0f) {
			return;
		}
		float ground = buffer.getInterpolatedHeight(x, y);
		if (ground < 0.0f || Math.abs(h - ground) > CONTACT || !takesPrints(x, y)) {
			return;
		}
		float cos = dx / dist;
		float sin = dy / dist;
		t.left = !t.left;
		float offset = t.left ? side : -side;
		Print p = new Print();
		// The side offset is perpendicular to the heading.
		p.x = x - sin * offset;
		p.y = y + cos * offset;
		p.cos = cos;
		p.sin = sin;
		p.halfLength = halfLength;
		p.halfWidth = halfWidth;
		p.born = now;
		float reach = Math.max(halfLength, halfWidth) * RIM_OUT * TEXELS_PER_UNIT + 2.0f;
		p.x0 = (int) Math.floor(p.x * TEXELS_PER_UNIT - reach);
		p.y0 = (int) Math.floor(p.y * TEXELS_PER_UNIT - reach);
		p.x1 = (int) Math.ceil(p.x * TEXELS_PER_UNIT + reach);
		p.y1 = (int) Math.ceil(p.y * TEXELS_PER_UNIT + reach);
		prints.add(p);
		markRect(p);
	}

	private static void markRect(Print p) {
		dirtyRects.add(new int[] {p.x0, p.y0, p.x1, p.y1});
	}

	/** Re-stamps and uploads the waiting rectangles, at most MAX_RECTS_PER_FRAME of them. */
	private static void flushPrints() {
		if (dirtyRects.isEmpty()) {
			return;
		}
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, printTexId);
		GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
		try {
			for (int n = 0; n < MAX_RECTS_PER_FRAME && !dirtyRects.isEmpty(); n++) {
				int[] r = dirtyRects.poll();
				stampRect(r[0], r[1], r[2], r[3]);
			}
		} finally {
			GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
			GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
		}
	}

	/**
	 * Recomputes one rectangle (unwrapped texels) from every live print overlapping it and uploads
	 * it, split where it crosses the texture's edge. A print's depth wins over any rim, and among
	 * rims the deepest one wins.
	 */
	private static void stampRect(int x0, int y0, int x1, int y1) {
		int w = x1 - x0;
		int h = y1 - y0;
		if (w <= 0 || h <= 0 || w > PRINT || h > PRINT) {
			return;
		}
		if (scratch.length < w * h) {
			scratch = new float[w * h];
			upload = BufferUtil.newByteBuffer(w * h);
		}
		java.util.Arrays.fill(scratch, 0, w * h, 0.0f);
		for (Print p : prints) {
			int ix0 = Math.max(x0, p.x0);
			int iy0 = Math.max(y0, p.y0);
			int ix1 = Math.min(x1, p.x1);
			int iy1 = Math.min(y1, p.y1);
			if (ix0 >= ix1 || iy0 >= iy1) {
				continue;
			}
			float fade = 1.0f - p.step / (float) FADE_STEPS;
			for (int ty = iy0; ty < iy1; ty++) {
				float wy = (ty + 0.5f) / TEXELS_PER_UNIT - p.y;
				for (int tx = ix0; tx < ix1; tx++) {
					float wx = (tx + 0.5f) / TEXELS_PER_UNIT - p.x;
					float u = (wx * p.cos + wy * p.sin) / p.halfLength;
					float v = (wy * p.cos - wx * p.sin) / p.halfWidth;
					float d = displacement((float) Math.sqrt(u * u + v * v)) * fade;
					int at = (ty - y0) * w + (tx - x0);
					float acc = scratch[at];
					if (d > 0.0f) {
						scratch[at] = Math.max(acc, d);
					} else if (acc <= 0.0f) {
						scratch[at] = Math.min(acc, d);
					}
				}
			}
		}
		upload.clear();
		for (int i = 0; i < w * h; i++) {
			upload.put(encode(scratch[i]));
		}
		upload.flip();
		GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, w);
		int wx0 = Math.floorMod(x0, PRINT);
		int wy0 = Math.floorMod(y0, PRINT);
		int firstW = Math.min(w, PRINT - wx0);
		int firstH = Math.min(h, PRINT - wy0);
		uploadPart(0, 0, wx0, wy0, firstW, firstH);
		if (firstW < w) {
			uploadPart(firstW, 0, 0, wy0, w - firstW, firstH);
		}
		if (firstH < h) {
			uploadPart(0, firstH, wx0, 0, firstW, h - firstH);
			if (firstW < w) {
				uploadPart(firstW, firstH, 0, 0, w - firstW, h - firstH);
			}
		}
	}

	private static void uploadPart(int srcX, int srcY, int dstX, int dstY, int w, int h) {
		GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, srcX);
		GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, srcY);
		upload.rewind();
		GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, dstX, dstY, w, h, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, upload);
	}

	/**
	 * Print profile over the elliptic distance e (1 at the print's edge): full depth in the
	 * middle, easing out to the edge, then a raised rim of pushed-aside snow out to RIM_OUT.
	 */
	private static float displacement(float e) {
		if (e < 0.75f) {
			return 1.0f;
		}
		if (e < 1.0f) {
			return 1.0f - smoothstep(0.75f, 1.0f, e);
		}
		if (e < RIM_OUT) {
			return -RIM * (float) Math.sin(Math.PI * (e - 1.0f) / (RIM_OUT - 1.0f));
		}
		return 0.0f;
	}

	/** R = (displacement + RIM) / (1 + RIM), as the shaders decode it. */
	private static byte encode(float displacement) {
		int v = Math.round((displacement + RIM) / (1.0f + RIM) * 255.0f);
		return (byte) Math.max(0, Math.min(255, v));
	}

	// -- helpers --------------------------------------------------------------------------

	/** Sun direction and a sparkle factor that follows the sun above the horizon. */
	private static void fillSun(Sky sky) {
		RenderVector sun = sky != null ? sky.getSunVector() : null;
		if (sun == null) {
			fill(uE, 0.0f, 1.0f, 0.0f, 0.0f);
			return;
		}
		float x = sun.getX();
		float y = sun.getY();
		float z = sun.getZ();
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len < 1e-6f) {
			fill(uE, 0.0f, 1.0f, 0.0f, 0.0f);
			return;
		}
		fill(uE, x / len, y / len, z / len, smoothstep(0.0f, 0.15f, y / len));
	}

	private static float floorMod(float value, float period) {
		return (float) (value - period * Math.floor(value / period));
	}

	private static float smoothstep(float edge0, float edge1, float x) {
		float t = Math.max(0.0f, Math.min(1.0f, (x - edge0) / (edge1 - edge0)));
		return t * t * (3.0f - 2.0f * t);
	}

	private static void fill(FloatBuffer b, float x, float y, float z, float w) {
		// Absolute puts keep the position at 0 for whoever reads the buffer.
		b.put(0, x).put(1, y).put(2, z).put(3, w);
		b.rewind();
	}
}

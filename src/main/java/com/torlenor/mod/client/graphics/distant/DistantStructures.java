/*
 * Receives server-sent lists of structure elements per 64-tile sector and turns each sector into
 * one vertex buffer of walls, bridges, roofs and fences, which is then queued for deferred and
 * water-reflection rendering. handleMessage copies messages into a concurrent inbox from any
 * thread. tick drains that inbox, reassembles chunked sector transfers, recomputes group bounds
 * and the hide rectangle, rebuilds dirty meshes nearest-first under a per-tick budget, and
 * publishes a fresh RenderEntry array. render reads only that volatile array and the two lazily
 * loaded materials, so nothing draws until tick has published. The sector and group maps, the
 * scratch buffer and the dirty flags are changed only inside tick and its helpers.
 */
package com.torlenor.mod.client.graphics.distant;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import com.torlenor.mod.client.graphics.tree.TreeWind;
import com.torlenor.mod.client.graphics.weather.WinterCover;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;

/**
 * Distant structure shells. The server streams per-sector lists of structure
 * elements (walls, fences, roofs, bridges); this class builds one triangle
 * batch per sector and draws it with its own material.
 *
 * Elements inside the already-rendered area around the player are hidden so
 * the real models show instead. Grouped elements hide as a whole group when
 * the group's bounds touch that area. Only sectors whose hidden set changed
 * are rebuilt.
 */
public final class DistantStructures {

	private static final Logger logger = Logger.getLogger(DistantStructures.class.getName());

	/** Mod message bytes. */
	public static final byte MSG_SECTOR = 4;
	/**
	 * Message type that removes one sector and deletes its vertex buffer; the body carries only
	 * the sector coordinates.
	 */
	public static final byte MSG_DROP = 5;
	/**
	 * Message type that sets the vision radius in tiles; the body is three shorts and an int, and
	 * only the first short is used.
	 */
	public static final byte MSG_CONFIG = 6;

	/** One element record: 1+1+1+1+2+2+2+2+2+4 = 18 bytes. */
	private static final int ELEMENT_BYTES = 18;
	/** 12 floats per vertex. */
	private static final int FLOATS_PER_VERTEX = 12;
	/** Tile size in meters. */
	private static final float TILE = 4.0F;

	// Element kinds (server constants).
	static final int KIND_WALL = 0;
	static final int KIND_FENCE = 1;
	static final int KIND_ROOF = 2;
	static final int KIND_BRIDGE = 3;

	// Shader "style" values.
	private static final int STYLE_ROOF = 40;
	private static final int STYLE_BRIDGE = 50;
	/** Walls sink this far into the terrain. */
	private static final float WALL_FOOTING = 0.6F;
	/** Roof rise per tile towards the ridge (half of it per half-tile grid step). */
	private static final float ROOF_RISE_PER_TILE = 2.6F;
	/** Roof overhang beyond the outer tile edges. */
	private static final float ROOF_OVERHANG = 0.45F;
	/**
	 * Base colour per material index; indices past the end use the last
	 * entry. A per-element brightness jitter is applied on top in tint().
	 */
	private static final float[][] PALETTE = {
		{ 0.42F, 0.29F, 0.18F }, { 0.52F, 0.51F, 0.48F },{ 0.62F, 0.61F, 0.57F },{ 0.80F, 0.76F, 0.66F },
		{ 0.25F, 0.27F, 0.30F }, { 0.48F, 0.45F, 0.40F },{ 0.58F, 0.31F, 0.21F },{ 0.72F, 0.62F, 0.45F },
		{ 0.82F, 0.79F, 0.72F }, { 0.86F, 0.85F, 0.82F },{ 0.40F, 0.41F, 0.43F },
		{ 0.45F, 0.32F, 0.20F }, { 0.36F, 0.27F, 0.18F },{ 0.66F, 0.56F, 0.32F },{ 0.20F, 0.33F, 0.14F },
		{ 0.55F, 0.47F, 0.33F }, { 0.30F, 0.50F, 0.44F },{ 0.75F, 0.60F, 0.28F },{ 0.70F, 0.71F, 0.72F }
	};

	// ------------------------------------------------------------------ data

	private static final class Element {

		/**
		 * Decoded element record. z0, z1 and height are metres (the wire value is decimetres),
		 * flags bit 0 selects an edge running along X, and group 0 means the element belongs to no
		 * group.
		 */
		int kind; int style; int material; int flags; int tileX; int tileY; float z0; float z1; float height; int group;
	}

	/**
	 * Per-sector state: the decoded elements, a partly received chunked transfer, the GPU buffer
	 * and the world-space bounds of the last built mesh.
	 */
	private static final class Sector {
		final int sectorX; final int sectorY;

		/**
		 * Hash of the last fully assembled element list, recorded once every part has arrived.
		 */
		int hash;
		Element[] elements = new Element[0];
		// In-flight chunked transfer for the CURRENT hash (a new hash
		// discards it, so a stale half can never be mixed in).
		int pendingHash; byte[][] pendingParts; int pendingReceived;
		// Geometry.
		VertexBuffer vbo;
		/**
		 * Vertex capacity of vbo. buildMesh reuses the buffer until the mesh outgrows it or
		 * shrinks below half of it.
		 */
		int allocated;

		/**
		 * Vertex counts of the built mesh: walls, bridges and roofs come first, and fences form a
		 * tail that render can leave off.
		 */
		int majorVertices; int fenceVertices;int visibleElements;
		/**
		 * meshDirty starts true, so every new sector is built at least once. builtHideSignature
		 * holds the hide signature the current mesh was built with.
		 */
		boolean meshDirty = true; int builtHideSignature = Integer.MIN_VALUE;
		/**
		 * Hash of the indices of hidden elements, recomputed by updateHiding and compared with
		 * builtHideSignature.
		 */
		int hideSignature;
		/**
		 * World-space mesh bounds in metres, where H is height. buildMesh resets them and vertex()
		 * widens them.
		 */
		float minX; float minY; float minH;float maxX; float maxY; float maxH;
		final Matrix model = new Matrix();
		Sector(int sectorX, int sectorY) {
			this.sectorX = sectorX;this.sectorY = sectorY;
		}
		/**
		 * Sector origin in metres: 64 tiles of 4 m, so sector 3 starts at 768 m.
		 */
		float originX() {
			return sectorX * 64 * TILE;
		}

		float originZ() {
			return sectorY * 64 * TILE;
		}
	}

	/** A geometry entry the render thread draws. */
	private static final class RenderEntry {
		/**
		 * Snapshot of a sector's buffer and counts at publish time, so render never reads the live
		 * Sector fields that tick rewrites.
		 */
		final VertexBuffer vbo; final int majorVertices; final int fenceVertices; final boolean withFences;
		final float originX; final float originZ;
		final float centerX; final float centerH; final float centerY; final float radius;
		final Matrix model = new Matrix();
		RenderEntry(Sector sector,boolean withFences) {
			vbo = sector.vbo;majorVertices = sector.majorVertices;
			fenceVertices = sector.fenceVertices;
			this.withFences = withFences;
			originX = sector.originX();originZ = sector.originZ();

			// Centre of the mesh bounds in world metres, used by the frustum sphere test in
			// render.
			centerX = (sector.minX + sector.maxX) * 0.5F;

			centerY = (sector.minY + sector.maxY) * 0.5F;
			centerH = (sector.minH + sector.maxH) * 0.5F;float dx = sector.maxX - sector.minX;

			float dy = sector.maxY - sector.minY;

			float dh = sector.maxH - sector.minH;
			// Bounding sphere radius is half the box diagonal plus 2 m of margin. For a 100 x 60 x
			// 10 m box that gives 0.5 * 117 + 2, about 60.5 m.
			radius = 0.5F * (float) Math.sqrt(dx * dx + dy * dy + dh * dh) + 2.0F;
		}
	}

	/**
	 * Inclusive tile-coordinate bounds of one group over every sector. They start at the integer
	 * extremes so the first element's values replace them.
	 */
	private static final class GroupBounds {
		int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE;
	}

	// ------------------------------------------------------------------ state

	/** Incoming messages queue here; tick() processes them. */
	private static final ConcurrentLinkedQueue<byte[]> inbox = new ConcurrentLinkedQueue<>();

	/**
	 * Volatile because clearAll may set it from any thread while tick reads and resets it.
	 */
	private static volatile boolean clearRequested;

	/** sector key -> data. */
	private static final Map<Long, Sector> sectors = new HashMap<>();

	/**
	 * Group id to bounds, rebuilt in full from all sectors whenever groupsDirty is set, because a
	 * group can span sectors.
	 */
	private static final Map<Integer, GroupBounds> groups = new HashMap<>();

	/**
	 * Set when a sector arrives or is dropped. tick then rebuilds groups and forces the hide pass.
	 */
	private static boolean groupsDirty;
	/**
	 * Groups whose bounds touch the current hide rectangle. Every element of such a group is
	 * hidden, wherever it lies.
	 */
	private static final Set<Integer> hiddenGroups = new HashSet<>();
	/** Render list: replaced wholesale; render() only reads. */
	private static volatile RenderEntry[] renderList = new RenderEntry[0];
	/**
	 * Vision radius in tiles. It stays at 80 until a config message arrives, and is clamped to at
	 * least 1.
	 */
	private static int visionTiles = 80;

	/**
	 * Inclusive tile rectangle last used for hiding. rebuildMeshes builds meshes against these
	 * same bounds.
	 */
	private static int hideX0; private static int hideX1;private static int hideY0; private static int hideY1;
	/**
	 * Forces updateHiding to recompute even when the rectangle is unchanged, for example after
	 * regrouping or a config change.
	 */
	private static boolean hideDirty = true;

	private static volatile MaterialInstance material;
	/**
	 * Latched after a failed load so material() stops retrying on every tick.
	 */
	private static boolean materialFailed;

	/** Water-reflection variant: the same material loaded with GP_REFLECTION. */
	private static volatile MaterialInstance reflectMaterial;
	private static boolean reflectMaterialFailed;
	/**
	 * Ensures the first-sector info line is logged only once per run.
	 */
	private static boolean loggedFirst;

	/** Staging buffer: meshes are assembled here, then uploaded. */
	private static float[] scratch = new float[FLOATS_PER_VERTEX * 1024];

	/**
	 * Number of floats written to scratch so far; buildMesh resets it to 0 for each sector.
	 */
	private static int scratchLength;private DistantStructures() {
	}

	// ------------------------------------------------------------ network in

	/** Queues a mod message for tick(); may be called from any thread. */
	public static void handleMessage(byte type,ByteBuffer bb) {
		// When the feature is off, messages are dropped rather than queued.
		if (!SkloGraphics.useDistantStructures) {
			return;
		}
		// The remaining bytes are copied so the message no longer depends on the caller's buffer.
		// The type is stored in byte 0, which process reads first.
		byte[] copy = new byte[bb.remaining() + 1];
		copy[0] = type;
		bb.get(copy, 1, copy.length - 1);
		inbox.add(copy);
	}

	/** Forgets everything on the next tick. */
	public static void clearAll() {
		// Pending messages are discarded now. The sectors and their GPU buffers are torn down
		// later, on the next tick.
		inbox.clear();
		clearRequested = true;
	}

	// --------------------------------------------------------------- the tick

	/** Per-tick pass: messages, regrouping, re-hide, meshes, publish. */
	public static void tick() {
		// When the feature is switched off, one more pass runs through the clear branch to delete
		// the buffers. After that, sectors is empty and tick returns early.
		if (!SkloGraphics.useDistantStructures) {
			if (sectors.isEmpty()) {
				return;
			}
			clearRequested = true;
		}
		final World world = CellRenderable.world;
		if (world == null) {
			return;
		}
		// Clearing runs before new messages are processed, so messages that arrive after the clear
		// build fresh sectors.
		if (clearRequested) {
			clearRequested = false;
			for (Sector sector : sectors.values()) {
				deleteMesh(sector);
			}
			sectors.clear();
			groups.clear();
			hiddenGroups.clear();renderList = new RenderEntry[0];hideDirty = true;
		}

		int processed = 0;byte[] msg;
		// At most 64 messages are handled per tick; the rest wait in the inbox. A message that
		// throws is logged and skipped, and the loop goes on.
		while (processed < 64 && (msg = inbox.poll()) != null) {
			processed++;
			try {
				process(ByteBuffer.wrap(msg));
			} catch (RuntimeException rx) {
				logger.warning("DistantStructures: dropped malformed message: " + rx);
			}
		}

		// Group bounds change the hidden-group set, so a regroup always forces the hide pass that
		// follows.
		if (groupsDirty) {
			rebuildGroups();
			groupsDirty = false;
			hideDirty = true;
		}
		int px = world.getPlayerCurrentTileX();int py = world.getPlayerCurrentTileY();
		updateHiding(px, py);
		// Materials are loaded on the first tick that has sectors, and each load is tried only
		// until it succeeds or fails once.
		if (!sectors.isEmpty()) {

			material();
			reflectMaterial();
		}
		// Meshes are rebuilt before publishing so the published entries include this tick's
		// buffers.
		rebuildMeshes(px, py);
		publish(px, py);
	}

	private static void process(ByteBuffer bb) {
		byte type = bb.get();
		if (type == DistantStructures.MSG_CONFIG) {

			// Config layout: vision short, two unused shorts, an unused int. The unused fields are
			// still read to consume the whole message.
			visionTiles = Math.max(1, bb.getShort());
			// remaining config fields are not used here
			bb.getShort();
			bb.getShort();
			bb.getInt();
			hideDirty = true;// recompute hidden groups against the new radius
			return;
		}
		// Drop and sector messages both start with signed short sector coordinates.
		int sx = bb.getShort();

		int sy = bb.getShort();
		long key = DistantStructures.key(sx, sy);
		if (type == DistantStructures.MSG_DROP) {
			Sector sector = sectors.remove(key);
			if (sector != null) {
				deleteMesh(sector);

				// A dropped sector may have been the only holder of some group's elements, so
				// groups are recomputed.
				groupsDirty = true;
			}
			return;
		}
		if (type != DistantStructures.MSG_SECTOR) {

			return;
		}
		// Sector layout: int content hash, short part index, short part count (at least 1),
		// unsigned short element count, then 18 bytes per element.
		int hash = bb.getInt();

		int part = bb.getShort();
		int parts = Math.max(1, bb.getShort());
		int count = bb.getShort() & 0xFFFF;
		byte[] data = new byte[count * DistantStructures.ELEMENT_BYTES];
		bb.get(data);
		Sector sector = sectors.get(key);

		if (sector == null) {

			sector = new Sector(sx, sy);
			sectors.put(key, sector);
		}
		// A new transfer starts when none is pending, when the hash or part count differs, or when
		// part 0 arrives. Part 0 therefore always restarts assembly, even as a duplicate.
		if (sector.pendingParts == null || sector.pendingHash != hash || sector.pendingParts.length != parts || part == 0) {

			sector.pendingParts = new byte[parts][];
			sector.pendingHash = hash;
			sector.pendingReceived = 0;
		}
		// Parts that are out of range or already received are ignored, so a repeated part cannot
		// be counted twice.
		if (part < 0 || part >= parts || sector.pendingParts[part] != null) {

			return;
		}
		sector.pendingParts[part] = data;
		sector.pendingReceived++;if (sector.pendingReceived < parts) {

			return;
		}
		// Counting elements from the byte lengths lets one array hold every part, in part order.
		int total = 0;
		for (byte[] p : sector.pendingParts) {

			total += p.length / DistantStructures.ELEMENT_BYTES;
		}
		Element[] elements = new Element[total];

		int n = 0;
		for (byte[] p : sector.pendingParts) {

			ByteBuffer elementBuffer = ByteBuffer.wrap(p);

			while (elementBuffer.remaining() >= DistantStructures.ELEMENT_BYTES) {

				Element e = new Element();
				// Kind and flags are signed bytes, while style and material are unsigned. Tile
				// coordinates are unsigned shorts, so 0xFFFF reads as 65535.
				e.kind = elementBuffer.get();
				e.style = elementBuffer.get() & 0xFF;
				e.material = elementBuffer.get() & 0xFF;
				e.flags = elementBuffer.get();
				e.tileX = elementBuffer.getShort() & 0xFFFF;
				e.tileY = elementBuffer.getShort() & 0xFFFF;
				// Heights are signed decimetres: a wire value of 125 becomes 12.5 m and -30
				// becomes -3.0 m.
				e.z0 = elementBuffer.getShort() / 10F;
				e.z1 = elementBuffer.getShort() / 10F;
				e.height = elementBuffer.getShort() / 10F;
				e.group = elementBuffer.getInt();
				elements[n++] = e;
			}
		}
		// Trims the array if a part held trailing bytes shorter than a full record.
		sector.elements = n == total ? elements : java.util.Arrays.copyOf(elements, n);

		sector.hash = hash;
		// The new element list needs a new mesh and new group bounds. pendingParts is cleared so
		// the next message starts a fresh transfer.
		sector.pendingParts = null;sector.meshDirty = true;groupsDirty = true;
		if (!loggedFirst) {

			loggedFirst = true;
			logger.info("DistantStructures: first sector received ("
					+ sector.elements.length + " elements, vision " + visionTiles + " tiles)");
		}
	}
	/**
	 * Packs sx into the high 32 bits and sy into the low 32. The mask stops a negative sy from
	 * sign-extending over sx, so (0, -1) and (-1, -1) get different keys.
	 */
	private static long key(int sx, int sy) {
		return ((long) sx << 32) | (sy & 0xFFFFFFFFL);
	}

	private static void rebuildGroups() {
		groups.clear();
		for (Sector sector : sectors.values()) {
			for (Element e : sector.elements) {

				// Group 0 marks an ungrouped element, which is hidden by its own tile instead.
				if (e.group == 0) {
					continue;
				}
				GroupBounds b = groups.get(e.group);
				if (b == null) {

					b = new GroupBounds();
					groups.put(e.group, b);
				}
				// A wall along X spans tiles tileX to tileX+1 on a single row, and a wall along Y
				// spans tileY to tileY+1. For a wall at (10, 20) along X, the bounds grow to maxX
				// 11 and maxY 20.
				int ex = e.tileX + (e.kind == KIND_WALL && (e.flags & 1) != 0 ? 1 : 0);
				int ey = e.tileY + (e.kind == KIND_WALL && (e.flags & 1) == 0 ? 1 : 0);
				b.minX = Math.min(b.minX, e.tileX);
				b.minY = Math.min(b.minY, e.tileY);
				// Other kinds cover their whole tile, so their maximum is one past the tile on
				// both axes.
				b.maxX = Math.max(b.maxX, Math.max(ex, e.tileX + (e.kind == KIND_WALL ? 0 : 1)));
				b.maxY = Math.max(b.maxY, Math.max(ey, e.tileY + (e.kind == KIND_WALL ? 0 : 1)));
			}
		}
	}

	/**
	 * Computes the hide rectangle around the player: the vision radius,
	 * clamped to the loaded 16-tile cell range (at most 8 cells west/north
	 * and 7 east/south), padded by one tile. Groups whose bounds touch it
	 * are hidden, and sectors whose hidden set changed are marked dirty.
	 */
	private static void updateHiding(int px, int py) {
		// Example: the player is at tile x 100 (cell 6), vision is 80 and cellRange is 3. Then x0
		// = max(20, 48) - 1 = 47 and x1 = min(180, 159) + 1 = 160.
		int cellRange = Math.min(Options.treeRenderingDistance.value(),Options.structureRenderingDistance.value()) * 2 + 1;int pcx = Math.floorDiv(px, 16);

		int pcy = Math.floorDiv(py, 16);
		int x0 = Math.max(px - visionTiles, (pcx - Math.min(cellRange, 8)) * 16) - 1;

		int x1 = Math.min(px + visionTiles, (pcx + Math.min(cellRange, 7)) * 16 + 15) + 1;

		int y0 = Math.max(py - visionTiles, (pcy - Math.min(cellRange, 8)) * 16) - 1;

		int y1 = Math.min(py + visionTiles, (pcy + Math.min(cellRange, 7)) * 16 + 15) + 1;
		// Hiding is recomputed only when the rectangle moves or a change forced it, so standing
		// still costs nothing.
		if (!hideDirty && x0 == hideX0 && x1 == hideX1	&& y0 == hideY0 && y1 == hideY1) {
			return;
		}
		hideDirty = false;hideX0 = x0;
		hideX1 = x1;
		hideY0 = y0;
		hideY1 = y1;
		hiddenGroups.clear();for (Map.Entry<Integer, GroupBounds> e : groups.entrySet()) {

			GroupBounds b = e.getValue();
			// Closed-interval overlap test: a group is hidden when any part of its bounds touches
			// the rectangle.
			if (b.maxX >= x0 && b.minX <= x1 && b.maxY >= y0 && b.minY <= y1) {

				hiddenGroups.add(e.getKey());
			}
		}
		for (Sector sector : sectors.values()) {
			int sig = 0;
			for (int i = 0; i < sector.elements.length; i++) {
				if (hidden(sector.elements[i], x0, y0, x1, y1)) {
					// Using i + 1 makes a hidden element at index 0 still change the signature. If
					// the signature is unchanged, the sector keeps its mesh.
					sig = sig * 31 + i + 1;
				}
			}
			sector.hideSignature = sig;
			if (sig != sector.builtHideSignature) {
				sector.meshDirty = true;
			}
		}
	}

	/**
	 * Grouped elements follow their group's decision, so a whole building hides or shows together.
	 * Ungrouped elements test their own tile.
	 */
	private static boolean hidden(Element e, int x0, int y0, int x1,int y1) {
		if (e.group != 0) {
			return hiddenGroups.contains(e.group);
		}
		return e.tileX >= x0 && e.tileX <= x1 && e.tileY >= y0 && e.tileY <= y1;
	}

	private static void rebuildMeshes(int px, int py) {
		List<Sector> dirty = new ArrayList<>();
		for (Sector sector : sectors.values()) {
			if (sector.meshDirty) {
				dirty.add(sector);
			}
		}
		if (dirty.isEmpty()) {
			return;
		}
		// Nearest sectors are built first, so the budget goes to the sectors closest to the
		// player.
		sortByDistance(dirty, px, py);
		// Budget of roughly 6000 elements per tick. A sector that doesn't fit stays dirty and is
		// built on a later tick.
		int budget = 6000;
		int x0 = hideX0;int x1 = hideX1;
		int y0 = hideY0;int y1 = hideY1;
		for (Sector sector : dirty) {
			if (budget <= 0) {
				break;
			}
			// An empty sector costs 1. A large sector is still built when any budget remains: with
			// 100 left and 5000 elements it is built, and the loop then stops.
			budget -= Math.max(1, sector.elements.length);buildMesh(sector, x0, y0, x1, y1);sector.meshDirty = false;

			// Records which hidden set this mesh matches, so updateHiding only marks the sector
			// dirty when that set changes.
			sector.builtHideSignature = sector.hideSignature;
		}
	}

	private static void sortByDistance(List<Sector> list, int px, int py) {
		Collections.sort(list, new Comparator<Sector>() {

			@Override public int compare(Sector sectorA,Sector sectorB) {
				return Long.compare(distSq(sectorA, px, py), distSq(sectorB,px, py));
			}
		});
	}private static long distSq(Sector s, int px, int py) {
		// Sector centre in tiles, 64 tiles per sector plus 32. long arithmetic keeps the squared
		// distance from overflowing.
		long dx = s.sectorX * 64L + 32 - px;
		long dy = s.sectorY * 64L + 32 - py;
		return dx * dx + dy * dy;
	}

	private static void deleteMesh(Sector sector) {
		if (sector.vbo != null) {

			sector.vbo.delete();
			sector.vbo = null;
		}
		// Counts go to zero along with the buffer, so publish skips the sector.
		sector.allocated = 0;sector.majorVertices = 0;sector.fenceVertices = 0;
	}

	private static void buildMesh(Sector sector, int x0, int y0, int x1, int y1) {
		scratchLength = 0;

		// Bounds start inverted so the first vertex() call sets them.
		sector.minH = sector.minY = sector.minX = Float.MAX_VALUE;
		sector.maxH = sector.maxY = sector.maxX = -Float.MAX_VALUE;float ox = sector.originX();

		float oz = sector.originZ();int visible = 0;
		Map<Long, List<Element>> roofs = new HashMap<>();
		for (Element e : sector.elements) {

			if (hidden(e, x0, y0, x1, y1)) {
				continue;
			}
			visible++;
			if (e.kind == KIND_WALL) {
				emitWall(e, ox, oz, sector);
			} else if (e.kind == KIND_BRIDGE) {
				emitBridge(e, ox, oz, sector);
			} else if (e.kind == KIND_ROOF) {

				// Roof tiles are grouped by group id and eave height (z1 in decimetres, 16 bits).
				// Group 3 at 7.5 m gives key (3 << 16) ^ 75 = 196683, and each key becomes one
				// roof.
				long rk = ((long) e.group << 16) ^ (Math.round(e.z1 * 10) & 0xFFFF);

				List<Element> list = roofs.get(rk);
				if (list == null) {

					list = new ArrayList<>();
					roofs.put(rk, list);
				}
				list.add(e);
			}
		}
		// Roofs are emitted after walls and bridges, so they still fall inside the major range.
		for (List<Element> roof : roofs.values()) {

			emitRoof(roof, ox, oz, sector);
		}
		// Fences are emitted last so they form the tail of the buffer, and render can leave them
		// out by drawing only majorVertices.
		int major = scratchLength / FLOATS_PER_VERTEX;
		for (Element e : sector.elements) {

			if (e.kind == KIND_FENCE && !hidden(e, x0, y0, x1, y1)) {
				emitFence(e, ox, oz, sector);
			}
		}
		int totalVertices = scratchLength / FLOATS_PER_VERTEX;sector.visibleElements = visible;
		// With nothing visible, the buffer is freed and the sector drops out of publish; its
		// bounds stay inverted.
		if (totalVertices == 0) {
			deleteMesh(sector);
			return;
		}
		// The buffer is recreated when it is too small, or when it is more than twice the size
		// needed. With 1000 allocated and 400 needed, 800 < 1000, so it is rebuilt at 400.
		if (sector.vbo != null && (totalVertices > sector.allocated	|| totalVertices * 2 < sector.allocated)) {
			deleteMesh(sector);
		}
		if (sector.vbo == null) {

			sector.vbo = VertexBuffer.create(VertexBuffer.Usage.VEGETATION,totalVertices, true, false, true, true, false, 2, 0,false, true);sector.allocated = totalVertices;
		}
		FloatBuffer buffer = sector.vbo.lock();
		// If lock() returns null, nothing is written, but the counts below are still updated.
		if (buffer != null) {
			buffer.put(scratch, 0, scratchLength);
		}
		sector.vbo.unlock();

		sector.majorVertices = major;sector.fenceVertices = totalVertices - major;
	}

	// ------------------------------------------------------------ mesh emit


	private static void ensure(int floats) {
		if (scratchLength + floats > scratch.length) {

			// Grows the buffer by doubling, or to the exact size needed if that is larger.
			scratch = java.util.Arrays.copyOf(scratch, Math.max(scratch.length * 2, scratchLength + floats));
		}
	}

	private static void vertex(Sector sector,
							   float x, float h, float y, float nx, float ny, float nz, float r, float g, float b,
							   int style,int material,float u,float v) {
		ensure(FLOATS_PER_VERTEX);
		float[] d = scratch;
		// Vertex layout: local x, height, local y, normal, rgb, style / 255, material * 16 + u, v.
		// Material packs into the u channel: material 2 with u 3.0 gives 35.0.
		int i = scratchLength;d[i++] = x;
		d[i++] = h;
		d[i++] = y;d[i++] = nx;
		d[i++] = ny;
		d[i++] = nz;d[i++] = r;
		d[i++] = g;
		d[i++] = b;d[i++] = style / 255F;
		d[i++] = material * 16F + u;d[i++] = v;
		scratchLength = i;

		// Bounds are stored in world metres: x and y add the sector origin, while height is
		// already absolute.
		sector.minX = Math.min(sector.minX, x + sector.originX());
		sector.maxX = Math.max(sector.maxX, x + sector.originX());
		sector.minY = Math.min(sector.minY, y + sector.originZ());
		sector.maxY = Math.max(sector.maxY, y + sector.originZ());
		sector.minH = Math.min(sector.minH, h);
		sector.maxH = Math.max(sector.maxH, h);
	}

	/** Palette colour with a per-element brightness jitter hashed from tile and group. */
	private static float[] tint(Element e) {
		// Material indices past the palette reuse its last colour.
		float[] c = PALETTE[Math.min(e.material, PALETTE.length - 1)];
		int h = e.group * 73856093 ^ e.tileX * 19349663 ^ e.tileY * 83492791;
		// The hash scales brightness by 0.92 to 1.08 per element, and each channel is capped at 1.
		// Jitter comes from the tile and group, so a rebuild keeps the same shade.
		h ^= h >>> 13;h *= 0x5BD1E995;h ^= h >>> 15;float jitter = 0.92F + 0.16F * ((h & 0xFFFF) / 65535F);
		return new float[] { Math.min(1F, c[0] * jitter),
				Math.min(1F, c[1] * jitter), Math.min(1F, c[2] * jitter) };
	}

	/**
	 * Emits one quad as two triangles from explicit corners, one flat normal
	 * and per-corner (u, v).
	 */
	private static void quad(Sector sector,
							 float ax, float ah, float ay,float bx, float bh, float by,
							 float cx, float ch, float cy,float dx, float dh, float dy,
							 float nx, float ny, float nz,float[] c, int style, int material,
							 float ua,float va,float ub,float vb,float uc,float vc,float ud,float vd) {
		// Corners must run around the quad. It is split into triangles a-b-c and a-c-d.
		vertex(sector, ax, ah, ay, nx, ny, nz, c[0], c[1], c[2], style, material, ua, va);
		vertex(sector, bx, bh, by, nx, ny, nz, c[0], c[1], c[2], style, material, ub, vb);
		vertex(sector, cx, ch, cy, nx, ny, nz, c[0], c[1], c[2], style,material, uc, vc);
		vertex(sector, ax, ah, ay, nx, ny, nz, c[0], c[1], c[2], style, material, ua, va);
		vertex(sector, cx, ch, cy, nx, ny, nz, c[0], c[1], c[2], style,material, uc, vc);
		vertex(sector, dx, dh, dy, nx, ny, nz, c[0], c[1], c[2], style,material, ud, vd);
	}

	/** A wall/fence slice: the tile edge as a vertical quad between its two
	 *  corner heights. */
	private static void emitVertical(Sector sector, Element e, float ox, float oz,
									 float footing,float height) {
		// Flags bit 0 runs the edge along X from the tile's corner; otherwise it runs along Y. The
		// corner gets height z0 and the far end z1.
		boolean alongX = (e.flags & 1) != 0;float ax = e.tileX * TILE - ox;
		float ay = e.tileY * TILE - oz;float bx = ax + (alongX ? TILE : 0);
		float by = ay + (alongX ? 0 : TILE);float nx = alongX ? 0 : -1;
		float nz = alongX ? 1 : 0;
		// The bottom sits footing metres below the corner heights so the slice meets sloped
		// ground. The top sits height metres above them.
		float a0 = e.z0 - footing;
		float b0 = e.z1 - footing;float a1 = e.z0 + height;float b1 = e.z1 + height;float[] c = tint(e);if (alongX) {

			// u runs 0 to TILE along the edge, and v runs from -footing to height, so v is 0 at
			// ground level.
			quad(sector, ax, a0, ay, bx, b0, by, bx,b1,by, ax, a1, ay, nx, 0, nz, c,e.style, e.material,0,-footing, TILE,-footing, TILE,height, 0,height);} else {

			// The Y-edge starts from the far corner, but u stays 0 at the tile corner and TILE at
			// the far end, matching the X case.
			quad(sector, bx, b0, by, ax, a0, ay, ax,a1,ay, bx, b1, by, nx, 0, nz, c,e.style, e.material,TILE,-footing, 0,-footing, 0,height, TILE,height);}
	}

	private static void emitWall(Element e, float ox, float oz, Sector s) {

		// A height of 0.1 m or less is taken as missing, and a 3 m wall is used instead.
		emitVertical(s, e, ox, oz, WALL_FOOTING,
				e.height > 0.1F ? e.height : 3.0F);
	}
	private static void emitFence(Element e, float ox, float oz, Sector s) {
		// Hedges sink 0.15 m and other fences 0.25 m, and a fence is at least 0.2 m tall.
		emitVertical(s, e, ox, oz,
				e.style == STYLE_FENCE_HEDGE ? 0.15F : 0.25F,
				Math.max(0.2F, e.height));
	}
	private static final int STYLE_FENCE_HEDGE = 27;

	/** Bridge deck: ramp surface + fascia skirts below both edges. */
	private static void emitBridge(Element e, float ox, float oz, Sector s) {
		// z0 is the NW corner and z1 the SE corner. Along X, the east corners take z1 so the deck
		// slopes along X; otherwise the south corners take z1. The deck sits 0.05 m above those
		// heights.
		boolean alongX = (e.flags & 1) != 0;float nw = e.z0;float se = e.z1;float ne = alongX ? se : nw;float sw = alongX ? nw : se;float x0 = e.tileX * TILE - ox;float y0 = e.tileY * TILE - oz;float x1 = x0 + TILE;float y1 = y0 + TILE;float[] c = tint(e);float lift = 0.05F;
		quad(s, x0, nw + lift, y0, x0, sw + lift, y1,x1, se + lift, y1, x1, ne + lift, y0,0, 1, 0, c,STYLE_BRIDGE, e.material,0,0, 0,TILE, TILE,TILE, TILE,0);


		// The skirts hang 0.7 m below the deck on the two edges parallel to the bridge's
		// direction, shaded at 80% brightness.
		float skirt = 0.7F;

		float[] dark = { c[0] * 0.8F, c[1] * 0.8F, c[2] * 0.8F };
		if (alongX) {
			quad(s, x0, nw - skirt, y0, x1, ne - skirt, y0,x1, ne + lift, y0, x0, nw + lift, y0,0, 0, -1, dark,STYLE_BRIDGE, e.material,0,0, TILE,0, TILE,skirt, 0,skirt);
			quad(s, x1, se - skirt, y1, x0, sw - skirt, y1,x0, sw + lift, y1, x1, se + lift, y1,0, 0, 1, dark,STYLE_BRIDGE, e.material,0,0, TILE,0, TILE,skirt, 0,skirt);
		} else {
			quad(s, x0, sw - skirt, y1, x0, nw - skirt, y0,x0, nw + lift, y0, x0, sw + lift, y1,-1, 0, 0, dark,STYLE_BRIDGE, e.material,0,0, TILE,0, TILE,skirt, 0,skirt);
			quad(s, x1, ne - skirt, y0, x1, se - skirt, y1,x1, se + lift, y1, x1, ne + lift, y0,1, 0, 0, dark,STYLE_BRIDGE, e.material,0,0, TILE,0, TILE,skirt, 0,skirt);
		}
	}

	/** Are all four roof tiles around the half-tile grid point (gx, gy) present? */
	private static boolean roofCovers(Set<Long> tiles, int gx, int gy) {
		// An even grid index is a tile corner shared by tiles g/2-1 and g/2. An odd index is a
		// tile midpoint, so both tiles are the same: gx 4 checks tiles 1 and 2, and gx 5 checks
		// tile 2 twice. The shift rounds negative values down.
		int ax = (gx & 1) == 0 ? (gx >> 1) - 1 : (gx >> 1);
		int bx = gx >> 1;
		int ay = (gy & 1) == 0 ? (gy >> 1) - 1 : (gy >> 1);
		int by = gy >> 1;
		return tiles.contains(tileKey(ax, ay)) && tiles.contains(tileKey(bx, ay))
				&& tiles.contains(tileKey(ax, by)) && tiles.contains(tileKey(bx, by));
	}

	/** Per half-tile grid point: 0 where the point is not fully surrounded by
	 *  roof tiles, otherwise the 8-neighbour (Chebyshev) step distance to the
	 *  nearest such point, computed as a multi-source BFS. */
	static java.util.Map<Long, Integer> roofDistanceField(Set<Long> tiles) {
		java.util.Map<Long, Integer> dist = new java.util.HashMap<>();
		ArrayList<Long> frontier = new ArrayList<>();
		for (long t : tiles) {
			int tx = (int) (t >> 32), ty = (int) t;
			// Each tile adds its 3x3 grid points: corners, edge midpoints and centre. Points
			// shared with neighbouring tiles are added only once.
			for (int gy = ty * 2; gy <= ty * 2 + 2; gy++) {
				for (int gx = tx * 2; gx <= tx * 2 + 2; gx++) {
					long gk = tileKey(gx, gy);
					if (dist.containsKey(gk)) {
						continue;
					}
					// Covered points start at MAX_VALUE so the BFS can lower them. Uncovered
					// points are edge points at distance 0.
					if (roofCovers(tiles, gx, gy)) {
						dist.put(gk, Integer.MAX_VALUE);
					} else {
						dist.put(gk, 0);
						frontier.add(gk); // edge point: BFS source
					}
				}
			}
		}
		int head = 0;
		// Because every step costs 1 and the queue is FIFO, a point's first assigned distance is
		// already its minimum. Neighbours outside the map are ignored.
		while (head < frontier.size()) {
			long gk = frontier.get(head++);
			int d = dist.get(gk) + 1;
			int gx = (int) (gk >> 32), gy = (int) gk;
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					if (dx == 0 && dy == 0) {
						continue;
					}
					long nk = tileKey(gx + dx, gy + dy);
					Integer nd = dist.get(nk);
					// Example: for a lone tile, all nine points are 0 except the centre, which is
					// 1. For two tiles side by side, the midpoint of their shared edge also
					// becomes 1.
					if (nd != null && nd > d) {
						dist.put(nk, d);
						frontier.add(nk);
					}
				}
			}
		}
		return dist;
	}

	/**
	 * A roof level: corner and centre heights rise with the distance field
	 * towards the ridge, outer edges get the overhang and drop, and each tile
	 * is emitted as four triangles around its centre.
	 */
	private static void emitRoof(List<Element> roof, float ox, float oz, Sector s) {
		Set<Long> tiles = new HashSet<>();
		// All tiles of one roof share a base, which is the highest z0 among them.
		float base = -Float.MAX_VALUE;
		for (Element e : roof) {
			tiles.add(tileKey(e.tileX, e.tileY));
			base = Math.max(base, e.z0);
		}
		java.util.Map<Long, Integer> dist = roofDistanceField(tiles);
		final float perCell = ROOF_RISE_PER_TILE / 2f; // rise per half-tile step
		final float overhang = ROOF_OVERHANG;
		// Each half-tile step rises 1.3 m. The drop is 1.3 * 0.45 / 2, about 0.29 m, lost at each
		// exposed edge.
		final float drop = perCell * overhang / 2f; // height lost at an overhanging edge

		// Colour and material come from the first element only, so the whole roof has one shade.
		Element first = roof.get(0);float[] c = tint(first);
		for (Element e : roof) {
			int x = e.tileX, y = e.tileY;
			int gx = x * 2, gy = y * 2;
			// Example: a lone tile with base 10 gets its centre at 11.3. After the overhang drops
			// on two exposed sides, each corner is 10 - 0.585 = 9.415.
			float eNW = base + perCell * dist.get(tileKey(gx, gy));
			float eNE = base + perCell * dist.get(tileKey(gx + 2, gy));
			float eSW = base + perCell * dist.get(tileKey(gx, gy + 2));
			float eSE = base + perCell * dist.get(tileKey(gx + 2, gy + 2));
			float eC = base + perCell * dist.get(tileKey(gx + 1, gy + 1));
			float x0 = x * TILE - ox, y0 = y * TILE - oz;
			float x1 = x0 + TILE, y1 = y0 + TILE;
			float cx = x0 + TILE / 2, cy = y0 + TILE / 2;
			// Each side with no roof neighbour pushes its edge out by 0.45 m and lowers both of
			// its corners. A corner exposed on two sides is lowered twice.
			if (!tiles.contains(tileKey(x - 1, y))) {
				x0 -= overhang;
				eNW -= drop;
				eSW -= drop;
			}
			if (!tiles.contains(tileKey(x + 1, y))) {
				x1 += overhang;
				eNE -= drop;
				eSE -= drop;
			}
			if (!tiles.contains(tileKey(x, y - 1))) {
				y0 -= overhang;
				eNW -= drop;
				eNE -= drop;
			}
			if (!tiles.contains(tileKey(x, y + 1))) {
				y1 += overhang;
				eSW -= drop;
				eSE -= drop;
			}
			// Four triangles fan around the centre point, so the ridge can run through the middle
			// of a tile.
			roofTriangle(s, cx,eC,cy, x0,eNW,y0, x1,eNE,y0, c,first.material);
			roofTriangle(s, cx,eC,cy, x1,eNE,y0, x1,eSE,y1, c,first.material);
			roofTriangle(s, cx,eC,cy, x1,eSE,y1, x0,eSW,y1, c,first.material);
			roofTriangle(s, cx,eC,cy, x0,eSW,y1, x0,eNW,y0, c,first.material);
		}
	}

	/** One roof triangle, wound and normalled so its normal points up;
	 *  degenerate triangles are skipped. */
	private static void roofTriangle(Sector sector,
									 float ax, float ah, float ay, float bx, float bh, float by,
									 float cx, float ch, float cy,float[] c, int material) {
		float ux = bx - ax, uh = bh - ah, uy = by - ay;
		float vx = cx - ax, vh = ch - ah, vy = cy - ay;
		// Cross product of the two edges, with components in x, height, y order.
		float nx = uh * vy - uy * vh;
		float nh = uy * vx - ux * vy;float ny = ux * vh - uh * vx;
		float len = (float) Math.sqrt(nx * nx + nh * nh + ny * ny);
		// Triangles with near-zero area, such as ones with coincident corners, emit nothing.
		if (len < 1e-6F) {
			return;
		}
		nx /= len;
		nh /= len;ny /= len;
		// When the normal points down, b and c are swapped and the normal negated. Every roof
		// triangle then faces up with a matching vertex order.
		if (nh < 0F) {

			// flip b,c AND the normal so the vertex order and stored normal agree
			nx = -nx;
			nh = -nh;
			ny = -ny;
			// u runs diagonally and v is the vertex height, so the texture follows the slope.
			vertex(sector, ax, ah, ay, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(ax,ay),ah);
			vertex(sector, cx, ch, cy, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(cx,cy),ch);
			vertex(sector, bx, bh, by, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(bx,by),bh);
		} else {

			vertex(sector, ax, ah, ay, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(ax,ay),ah);
			vertex(sector, bx, bh, by, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(bx,by),bh);
			vertex(sector, cx, ch, cy, nx,nh,ny, c[0],c[1],c[2],STYLE_ROOF,material,roofU(cx,cy),ch);
		}
	}

	/** Diagonal world coordinate wrapped into a two-tile period. */
	private static float roofU(float x, float y) {
		// Wraps to a period of 8 m: x 10, y 4 gives 7, and x 14, y 6 gives 10 - 8 = 2. Sector
		// origins are multiples of 256 m, so the pattern lines up across sectors.
		float u = (x + y) * 0.5F;
		return u - (float) Math.floor(u / (TILE * 2)) * (TILE * 2);
	}

	private static long tileKey(int x, int y) {
		// Same packing as key(): x high, y low and masked, so negative grid points stay distinct.
		return ((long) x << 32) | (y & 0xFFFFFFFFL);
	}

	// ------------------------------------------------------------- publish

	private static void publish(int px, int py) {
		updateRange();
		List<Sector> list = new ArrayList<>();
		for (Sector sector : sectors.values()) {
			// Only sectors with a buffer and vertices are eligible, which excludes dropped and
			// empty sectors.
			if (sector.vbo != null && sector.majorVertices + sector.fenceVertices > 0) {
				list.add(sector);
			}
		}
		sortByDistance(list, px, py);
		// Both limits are floored: at least 1000 elements and 64 tiles.
		int maxElements = Math.max(1000, SkloGraphics.distantStructureMaxElements);
		float maxDistance = Math.max(64F, SkloGraphics.distantStructureDistance);
		float fenceDistance = SkloGraphics.distantStructureFenceDistance;
		int used = 0;
		List<RenderEntry> out = new ArrayList<>();
		for (Sector sector : list) {
			double d = nearestDistance(sector, px, py);
			// Sectors beyond maxDistance are skipped. Hitting the element cap stops the loop,
			// which drops every farther sector as well.
			if (d > maxDistance) {
				continue;
			}
			if (used + sector.visibleElements > maxElements) {
				break;
			}
			used += sector.visibleElements;
			// Fences are drawn only for sectors whose nearest tile is within fenceDistance.
			out.add(new RenderEntry(sector, d <= fenceDistance));
		}
		// A whole new array is assigned, so render always reads either the old list or the
		// complete new one.
		renderList = out.toArray(new RenderEntry[0]);
	}
	/** Queues the published sectors into deferred and reflection passes. */
	public static void render(Queue queue) {
		boolean reflection = queue != null && queue.isReflection();
		// Distant structures are drawn only into deferred and reflection queues, never into the
		// shadow queue.
		if (!SkloGraphics.useDistantStructures || queue == null || (!reflection && !queue.isDeferred())) {
			return;
		}
		if (SunShadows.isShadowQueue(queue)) {
			return;
		}
		RenderEntry[] entries = renderList;
		if (entries.length == 0) {
			return;
		}
		// A reflection queue with no reflection material draws nothing, as does the main pass
		// before its material has loaded.
		MaterialInstance mat = reflection ? reflectMaterial : material;
		if (mat == null) {
			return;
		}
		final World world = CellRenderable.world;
		if (world == null) {
			return;
		}
		float rox = world.getRenderOriginX();
		float roy = world.getRenderOriginY();
		for (RenderEntry entry : entries) {
			if (entry.vbo == null) {
				continue;
			}
			// A result of 0 from the frustum sphere test means the sphere is outside, so the
			// sector is skipped.
			if (queue.getFrustum() != null && queue.getFrustum().sphereInFrustum(entry.centerX, entry.centerH, entry.centerY, entry.radius) == 0) {
				continue;
			}
			// Because fences are the tail of the buffer, leaving them out only means drawing fewer
			// vertices from the start.
			int vertices = entry.majorVertices + (entry.withFences ? entry.fenceVertices : 0);
			if (vertices < 3) {
				continue;
			}
			// The model matrix moves sector-local vertices to the sector origin minus the render
			// origin. Height is already absolute, so its offset is 0.
			entry.model.fromTranslationAndNonUniformScale(entry.originX - rox, 0,entry.originZ - roy, 1, 1, 1);Primitive prim = queue.reservePrimitive();prim.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
			prim.twosided = true;
			prim.type = Primitive.Type.TRIANGLES;
			prim.vertex = entry.vbo;
			prim.index = null;
			prim.offset = 0;
			// The vertex count is a multiple of 3 here, since every emit adds whole triangles.
			prim.num = vertices / 3;prim.texture[0] = null;prim.texture[1] = null;prim.texture[2] = null;
			prim.texturematrix = null;prim.setColor(null);prim.materialInstance = mat;prim.program = mat.getProgram();

			prim.bindings = mat.getProgramBindings();

			TreeWind.bindWindUniform(prim.program, prim.bindings);
			// Wind and range uniforms are bound on the material's shared bindings object.
			bindRange(prim.program, prim.bindings);
			prim.lightManager = null;queue.queue(prim, entry.model);
		}
	}

	private static void reflectMaterial() {
		if (reflectMaterial != null || reflectMaterialFailed) {
			return;
		}
		try {
			// Same material source compiled with GP_REFLECTION defined.
			Material m = Material.load("material.modDistantStructure","#define GP_REFLECTION");
			if (m != null) {
				reflectMaterial = m.instance();logger.info("DistantStructures: reflection material loaded");
			} else {
				reflectMaterialFailed = true;
				logger.severe("DistantStructures: reflection variant failed to compile"
						+ " - distant structures stay out of water reflections");
			}
		} catch (Throwable t) {
			// A failure is latched so the load is not retried on later ticks.
			reflectMaterialFailed = true;
			logger.severe("DistantStructures: reflection material load threw"
					+ " - distant structures stay out of water reflections: " + t);
		}
	}
	/**
	 * Returns the cached instance, or null once loading has failed.
	 */
	private static MaterialInstance material() {
		if (material != null || materialFailed) {
			return material;
		}
		try {
			Material m = Material.load("material.modDistantStructure");
			if (m != null) {
				material = m.instance();logger.info("DistantStructures: material loaded");
			} else {
				materialFailed = true;
				logger.severe("DistantStructures: material.modDistantStructure failed to resolve"
						+ " - distant structures off");
			}
		} catch (Throwable t) {
			materialFailed = true;
			logger.severe("DistantStructures: material load threw - distant structures off: " + t);
		}
		return material;
	}
	// ------------------------------------------------------------- fade range

	// Structure and fence draw ranges in meters, shared with the shader.
	private static final FloatBuffer rangeUniform = BufferUtils.createFloatBuffer(4);
	/**
	 * Records which bindings already have the range bound, so each is bound once. Weak keys let
	 * discarded bindings drop out of the map.
	 */
	private static final Map<ProgramBindings, Boolean> rangeBound
			= Collections.synchronizedMap(new WeakHashMap<>());

	private static double nearestDistance(Sector s, int px, int py) {
		// Tile distance from the player to the nearest tile of the sector's 64x64 block, 0 when
		// inside it. Sector x 2 covers tiles 128 to 191, so a player at tile 100 is 28 away.
		int x0 = s.sectorX * 64, y0 = s.sectorY * 64;
		double dx = Math.max(Math.max(x0 - px, px - (x0 + 63)), 0);
		double dy = Math.max(Math.max(y0 - py, py - (y0 + 63)), 0);
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static void updateRange() {
		// Tile distances are multiplied by 4 to give metres. The structure range is at least 16
		// tiles (64 m) and the fence range at least 0.
		rangeUniform.put(0, Math.max(16F, SkloGraphics.distantStructureDistance) * 4F);
		rangeUniform.put(1, Math.max(0F, SkloGraphics.distantStructureFenceDistance) * 4F);
		rangeUniform.put(2, 0F);
		rangeUniform.put(3, 0F);
	}
	private static void bindRange(Program program, ProgramBindings bindings) {
		// Programs and bindings that are null, or bindings already handled, return at once.
		if (program == null || bindings == null || rangeBound.containsKey(bindings)) {
			return;
		}
		Uniform uniform = program.getUniformByName("structureRange");
		// The uniform is bound only if the shader declares structureRange with four components.
		if (uniform != null && uniform.getDimension() == 4) {
			bindings.bindUniformFloat(uniform, rangeUniform);
		}
		// Winter cover uniforms share the same per-bindings caching.
		WinterCover.bindDistant(program, bindings);
		rangeBound.put(bindings, Boolean.TRUE);
	}
	// ---------------------------------------------------------------- command

	/** distant_structures diagnostics command. */
	public static boolean handleCommand(String command,String[] parameters) {
		// Returns false for other commands so the caller can try other handlers.
		if (!"distant_structures".equalsIgnoreCase(command)) {
			return false;
		}

		// The report covers both structure and item state.
		String message = "[SkloGraphics] distant structures: " + describe()
				+ " " + DistantItems.describe();
		logger.info(message);
		if (DistantTrees.headsUpDisplay != null) {
			DistantTrees.headsUpDisplay.consoleOutput(message);
		}
		return true;
	}

	public static String describe() {
		// Counts decoded elements in all sectors, hidden or not.
		int elements = 0;
		for (Sector sector : sectors.values()) {
			elements += sector.elements.length;
		}
		return "sectors=" + sectors.size() + " elements=" + elements
				+ " rendered=" + renderList.length
				+ " hiddenGroups=" + hiddenGroups.size()
				+ " vision=" + visionTiles;
	}
}

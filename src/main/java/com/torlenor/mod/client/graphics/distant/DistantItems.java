/*
 * Keeps a client-side copy of the server's big-item list and turns it into draw calls. The network
 * thread only stores the latest raw payload in pending. tick, on the game thread, parses that
 * payload into entries, glides each entry toward its new pose, drops items the client already
 * shows, ranks the rest and publishes a fresh renderList array. render then reads that array on
 * the render thread. entries and models are touched only from tick, so only pending,
 * clearRequested and renderList cross threads, all through volatile fields.
 */
package com.torlenor.mod.client.graphics.distant;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.shadow.SunShadows;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ItemColorsXml;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.math.Transform;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Distant "big items" (statues, carts, boats, siege engines) sent by
 * the server as a whole list, drawn as models at their coarsest LOD.
 *
 * Rendered in reflection and deferred queues only, and only items the
 * vanilla client does NOT carry itself - dedup against the client's
 * creatures and its ground items (via reflection on
 * ServerConnectionListenerClass.groundItems, read defensively).
 *
 * Payload (one message type, whole snapshot): short count, then per
 * item: long id, float x, float y, float z, float rot, float scale,
 * short sizeCm, byte modelLen, model bytes.
 */
public final class DistantItems {

	private static final Logger logger = Logger.getLogger(DistantItems.class.getName());

	public static final byte MSG_ITEMS = 7;
	/**
	 * Time for an entry to move from its previous draw pose to a new target; progress is elapsed
	 * milliseconds over this, clamped to 1.
	 */
	private static final float GLIDE_MILLIS = 3000f;
	/**
	 * Largest X+Y (Manhattan) distance that is still glided; a larger jump places the entry at its
	 * target at once.
	 */
	private static final float MAX_GLIDE = 80f;

	/** Score damping for boats and vehicles. */
	private static final float VEHICLE_DAMPING = 0.25f;
	private static final String[] VEHICLE_MODELS = {
			"model.structure.boat.",
			"model.structure.small.boat.",
			"model.structure.small.cart.",
			"model.structure.large.cart.",
			"model.transports.",
			"model.structure.small.catapult.",
			"model.structure.small.ballista.",
			"model.structure.small.trebuchet.",
			"model.structure.small.batteringram."
	};

	/**
	 * Prefix match, so "model.transports." flags every model name under it; vehicles get
	 * VEHICLE_DAMPING in the score.
	 */
	static boolean isVehicleModel(String model) {
		for (String m : VEHICLE_MODELS)
			if (model.startsWith(m))
				return true;
		return false;
	}

	/**
	 * Shortest signed turn between two angles in degrees, within [-180, 180]. Example: from 350 to
	 * 10 gives (10 - 350) % 360 = -340, which is below -180, so adding 360 gives 20, a 20 degree
	 * turn rather than -340.
	 */
	static float angleDelta(float from, float to) {
		float d = (to - from) % 360f;
		if (d > 180f)
			d -= 360f;
		if (d < -180f)
			d += 360f;
		return d;
	}

	/* ================= state ================= */

	private static volatile byte[] pending;
	/**
	 * Set by clearAll and consumed by tick, which then empties entries, models and renderList on
	 * the game thread.
	 */
	private static volatile boolean clearRequested;

	/**
	 * Game-thread record of one item, reused across snapshots while its id and model stay the
	 * same, so a move continues gliding instead of restarting.
	 */
	private static final class Entry {
		long id;
		String model;
		float x, y, z, rot, scale; /* target, glided over GLIDE_MILLIS */
		float fromX, fromY, fromZ, fromRot;
		long startMillis;

		boolean vehicle;

		float drawX, drawY, drawZ, drawRot;
		int sizeCm;
		ModelResourceWrapper wrapper; /* resolved lazily in publish */
		boolean prepared; /* bounds + color computed once */
		float score;
		/**
		 * Fraction of the glide elapsed, clamped to [0, 1]; for example, 1500 ms after startMillis
		 * gives 0.5.
		 */
		float progress(long now) {
			return Math.max(0f, Math.min(1f, (now - startMillis) / GLIDE_MILLIS));
		}

		/**
		 * Linear position between from and target; rotation goes the short way, so going from 350
		 * toward 10 at t = 0.5 draws 360.
		 */
		void updateDraw(long now) {
			float t = progress(now);
			drawX = fromX + (x - fromX) * t;
			drawY = fromY + (y - fromY) * t;
			drawZ = fromZ + (z - fromZ) * t;
			drawRot = fromRot + angleDelta(fromRot, rot) * t;
		}
		/**
		 * centerOffset is the height from model origin to bounding-sphere centre; both values are
		 * already multiplied by scale.
		 */
		float radius, centerOffset; /* prepared once, read by render */
		TriangleMesh.LODLevel lod = TriangleMesh.LODLevel.NONE;
		Color materialColor;
		final Transform transform = new Transform();
		final Matrix matrix = new Matrix();
	}

	/** Immutable per-frame snapshot of an entry, handed from the game
	 *  thread to the render thread. */
	private static final class RenderItem {
		final ModelResourceWrapper wrapper;
		final Matrix matrix;
		final TriangleMesh.LODLevel lod;
		final Color materialColor;
		final float cx, ch, cy, radius;

		/**
		 * Copies the fields at publish time; the render thread reads only this object, never the
		 * Entry.
		 */
		RenderItem(Entry e) {
			wrapper = e.wrapper;
			matrix = new Matrix();
			matrix.set(e.matrix); /* stable - entry mutates next tick */
			lod = e.lod;
			materialColor = e.materialColor;
			cx = e.drawX;
			ch = e.drawZ + e.centerOffset; /* model origin -> model center */
			cy = e.drawY;
			radius = e.radius;
		}
	}

	/**
	 * Keyed by item id and replaced wholesale by apply, so ids absent from the latest snapshot
	 * disappear.
	 */
	private static final Map<Long, Entry> entries = new HashMap<Long, Entry>();
	/**
	 * Maps a model name to its loaded wrapper; a null value records a load that failed, so it is
	 * not retried until the name is pruned or the cache is cleared.
	 */
	private static final Map<String, ModelResourceWrapper> models = new HashMap<String, ModelResourceWrapper>();

	/**
	 * Written only by publish on the game thread and read by render; it is an empty array, never
	 * null.
	 */
	private static volatile RenderItem[] renderList = new RenderItem[0];
	/**
	 * One RenderState reused for every draw call.
	 */
	private static final RenderState renderState = new RenderState();

	private static Field groundItemsField;
	/**
	 * Once set, vanillaHas stops trying the ground-items map and only checks creatures.
	 */
	private static boolean groundItemsFailed;
	private static boolean loggedFirst;

	private DistantItems() {
	}

	/* ================= network / lifecycle thread ================= */

	public static void handleMessage(ByteBuffer bb) {
		// When the feature is off the payload is dropped; tick purges the existing state.
		if (!SkloGraphics.useDistantItems)
			return;
		// Takes all remaining bytes of bb. Only the newest snapshot survives: a message arriving
		// before tick reads pending replaces the unread one.
		byte[] copy = new byte[bb.remaining()];
		bb.get(copy);
		synchronized (DistantItems.class) {
			pending = copy;
		}
	}

	public static void clearAll() {
		pending = null;
		clearRequested = true;
	}

	/* ================= world tick ================= */

	public static void tick() {
		// Fast path when the feature is off and there is nothing left to purge.
		if (!SkloGraphics.useDistantItems && entries.isEmpty())
			return;
		World world = CellRenderable.world;
		if (world == null)
			return; /* no world yet */

		// Turning the feature off also clears state here, so a later re-enable starts empty until
		// the next snapshot arrives.
		if (clearRequested || !SkloGraphics.useDistantItems) {
			clearRequested = false;
			entries.clear();
			models.clear();
			renderList = new RenderItem[0];
			if (!SkloGraphics.useDistantItems)
				return; /* off: purged, nothing else runs */
		}

		byte[] msg;
		synchronized (DistantItems.class) {
			msg = pending;
			pending = null;
		}
		if (msg != null) {
			// A truncated payload throws a RuntimeException and is logged and skipped; the entries
			// map is only replaced after the whole list has been read, so a failed parse keeps the
			// previous item set.
			try {
				apply(ByteBuffer.wrap(msg));
			} catch (RuntimeException e) {
				logger.warning("DistantItems: dropped malformed message: " + e);
			}
		}

		publish(world);
	}

	private static void apply(ByteBuffer bb) {
		// The count is unsigned, 0 to 65535.
		int n = bb.getShort() & 0xffff;
		Map<Long, Entry> next = new HashMap<Long, Entry>();
		for (int i = 0; i < n; i++) {
			long id = bb.getLong();
			float x = bb.getFloat(), y = bb.getFloat(), z = bb.getFloat();
			float rot = bb.getFloat(), scale = bb.getFloat();
			// Read as a signed short and later raised to at least 100.
			int sizeCm = bb.getShort();
			int len = bb.get() & 0xff;
			byte[] name = new byte[len];
			bb.get(name);
			String model = new String(name, StandardCharsets.UTF_8); /* model names are UTF-8 */

			Entry e = entries.get(id);
			long now = System.currentTimeMillis();
			// The same id with a different model counts as a new item and starts without a glide.
			if (e != null && model.equals(e.model)) {
				/* small move: continue from the CURRENT draw position,
				 * big jump: snap, no cross-map glide. */
				float progress = e.progress(now);
				// Current draw position. Example: halfway (progress 0.5) from x 0 to 20 gives cx
				// 10. A new target at x 30 is a jump of 20 and is glided from 10, while a target
				// at x 200 (jump 190 > 80) snaps.
				float cx = e.fromX + (e.x - e.fromX) * progress,
						cy = e.fromY + (e.y - e.fromY) * progress;
				float jump = Math.abs(x - cx) + Math.abs(y - cy);
				if (jump > MAX_GLIDE) {
					e.fromX = x;
					e.fromY = y;
					e.fromZ = z;
					e.fromRot = rot;
				} else {
					e.fromX = cx;
					e.fromY = cy;
					e.fromZ = e.fromZ + (e.z - e.fromZ) * progress;
					e.fromRot = e.fromRot + angleDelta(e.fromRot, e.rot) * progress;
				}
			} else {
				e = new Entry();
				e.id = id;
				e.model = model;
				e.vehicle = isVehicleModel(model);
				e.fromX = x;
				e.fromY = y;
				e.fromZ = z;
				e.fromRot = rot;
			}
			// Restarting the clock makes every snapshot, even an unchanged one, begin a new glide
			// from the current pose.
			e.startMillis = now;
			e.x = x;
			e.y = y;
			e.z = z;
			e.rot = rot;
			// A non-positive scale falls back to 1; sizeCm below 100, including negative values,
			// becomes 100.
			e.scale = scale > 0 ? scale : 1f;
			e.sizeCm = Math.max(100, sizeCm);
			next.put(id, e);
		}
		// Building next first means items missing from this snapshot are dropped.
		entries.clear();
		entries.putAll(next);

		/* prune model cache for models nobody carries any more */
		List<String> unused = new ArrayList<String>();
		// Names are collected first because removing from models while iterating its keySet would
		// throw ConcurrentModificationException; the nested loop costs models times entries.
		for (String m : models.keySet()) {
			boolean used = false;
			for (Entry e : entries.values())
				if (m.equals(e.model)) {
					used = true;
					break;
				}
			if (!used)
				unused.add(m);
		}
		for (String m : unused)
			models.remove(m);

		if (!loggedFirst && n > 0) {
			loggedFirst = true;
			logger.info("DistantItems: first big-item list received (" + n + " items)");
		}
	}

	/* ================= model cache ================= */

	private static ModelResourceWrapper modelFor(String name) {
		// get alone cannot tell a cached failure (null value) from an absent key, hence the
		// containsKey check.
		ModelResourceWrapper w = models.get(name);
		if (w == null && !models.containsKey(name)) {
			try {
				w = ModelResourceLoader.getModel(name);
			} catch (RuntimeException ex) {
				w = null;
			}
			models.put(name, w);
		}
		return w;
	}

	/**
	 * Runs once per entry, since prepared is never reset; radius and centerOffset use the scale at
	 * that moment.
	 */
	private static void prepare(Entry e) {
		/* sphere around the scaled model bounds */
		ModelDataBounds b = e.wrapper.getBounds();
		if (b != null) {
			float dx = b.getX1() - b.getX0(), dh = b.getH1() - b.getH0(), dy = b.getY1() - b.getY0();
			// Half the box diagonal times scale, plus one unit of slack. Example: a 4 x 6 x 2 box
			// has a diagonal of sqrt(56) ≈ 7.48, so at scale 2 the radius is 3.74 * 2 + 1 ≈ 8.48.
			e.radius = 0.5f * (float) Math.sqrt(dx * dx + dh * dh + dy * dy) * e.scale + 1f;
			e.centerOffset = 0.5f * (b.getH0() + b.getH1()) * e.scale;
		} else { /* bounds unknown: size-cm fallback, centered at half-height */
			// Example: sizeCm 300 at scale 1 gives radius 3 and a centre 1.5 above the origin.
			e.radius = (e.sizeCm / 100f) * e.scale;
			e.centerOffset = e.radius * 0.5f;
		}
		e.lod = coarsestLod(e.wrapper);
		e.materialColor = ItemColorsXml.findItemColor(e.model);
		e.prepared = true;
	}

	/** The coarsest LOD level flagged on any mesh of the model; NONE
	 *  when no mesh is flagged or the model is not a Collada model. */
	static TriangleMesh.LODLevel coarsestLod(ModelResourceWrapper wrapper) {
		// Relies on enum ordinal order: a later LODLevel constant counts as coarser, with NONE as
		// the starting value.
		TriangleMesh.LODLevel best = TriangleMesh.LODLevel.NONE;
		if (!(wrapper.getModelData() instanceof AbstractColladaModelData))
			return best;
		AbstractColladaModelData data = (AbstractColladaModelData) wrapper.getModelData();
		if (data.getModel() == null || data.getModel().getGeometryArray() == null)
			return best;
		for (ColladaGeometry geometry : data.getModel().getGeometryArray()) {
			TriangleMesh[] meshes = geometry.getTriangleMeshArray();
			if (meshes == null)
				continue;
			for (TriangleMesh mesh : meshes)
				if (mesh != null && mesh.lodLevel != null && mesh.lodLevel.ordinal() > best.ordinal())
					best = mesh.lodLevel;
		}
		return best;
	}

	/**
	 * True when the client already tracks this id as a creature or ground item, in which case the
	 * distant copy would double it.
	 */
	private static boolean vanillaHas(World world, long id) {
		try {
			ServerConnectionListenerClass listener = world.getServerConnection().getServerConnectionListener();
			if (listener.getCreatures().containsKey(id))
				return true; /* some items are carried by the client as creatures */
			if (groundItemsFailed)
				return false;
			// The Field is looked up once and cached; failures during lookup or read fall through
			// to the catch.
			if (groundItemsField == null) {
				groundItemsField = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
				groundItemsField.setAccessible(true);
			}
			return ((Map<?, ?>) groundItemsField.get(listener)).containsKey(id);
		} catch (ReflectiveOperationException | RuntimeException e) {
			// Logs only the first failure; afterwards the flag short-circuits the reflective read.
			if (!groundItemsFailed) {
				groundItemsFailed = true;
				logger.warning("DistantItems: cannot read the client's ground items - distant copies may overlap real ones: " + e);
			}
			return false;
		}
	}

	/* ================= per-frame publish ================= */

	private static void publish(World world) {
		// With no entries, an empty list is published.
		if (entries.isEmpty()) {
			if (renderList.length != 0)
				renderList = new RenderItem[0];
			return;
		}
		float camX = world.getPlayerPosX(), camY = world.getPlayerPosY();
		// Example: distantStructureDistance 10 is raised to 16, giving a range of 64; a value of
		// 30 gives 120.
		float range = Math.max(16f, SkloGraphics.distantStructureDistance) * 4f;
		long now = System.currentTimeMillis();
		float rox = world.getRenderOriginX(), roy = world.getRenderOriginY();

		/* highest score first when the count cap bites */
		List<Entry> visible = new ArrayList<Entry>();
		for (Entry e : entries.values()) {
			e.updateDraw(now);
			float dx = e.drawX - camX, dy = e.drawY - camY;
			float d = (float) Math.sqrt(dx * dx + dy * dy);
			// Range uses the gliding draw position, not the target.
			if (d > range || vanillaHas(world, e.id))
				continue;
			// An unresolved or failed model skips the entry this frame; a cached null keeps it
			// skipped.
			if (e.wrapper == null) { e.wrapper = modelFor(e.model);
				if (e.wrapper == null)
					continue;
			}
			if (!e.wrapper.isLoaded())
				continue; /* model still loading */
			if (!e.prepared)
				prepare(e);
			/* apparent size per distance x vehicle damping
			 * -> a distant boat loses to nearer statues and buildings
			 * of similar size */
			e.score = (e.sizeCm * e.scale) * (e.vehicle ? VEHICLE_DAMPING : 1f) / Math.max(d, 40f);
			// Score example: with sizeCm 500 and scale 1, a boat 100 away scores 500 * 0.25 / 100
			// = 1.25, while a statue 30 away uses the 40 floor and scores 12.5.
			visible.add(e);
		}
		// Sorted descending by score, so the count cap keeps the highest-ranked items.
		Collections.sort(visible, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return Float.compare(b.score, a.score);
			}
		});

		// A negative count becomes 0, which publishes an empty list.
		int max = Math.max(0, SkloGraphics.distantItemMaxCount);
		int n = Math.min(max, visible.size());
		RenderItem[] out = new RenderItem[n];
		for (int i = 0; i < n; i++) {
			Entry e = visible.get(i);
			/* rotation about the vertical axis, position relative to the
			 * render origin, uniform scale */
			e.transform.rotation.fromAngles(0f, (float) Math.toRadians(-e.drawRot), 0f);
			// Rotation is the negated yaw in radians. World Y goes into the third component and
			// height into the second, matching the (cx, ch, cy) order used for the frustum test.
			e.transform.translation.set(e.drawX - rox, e.drawZ, e.drawY - roy);
			e.matrix.fromTransformAndScale(e.transform, e.scale);
			out[i] = new RenderItem(e);
		}
		renderList = out; /* atomic reference swap - render thread never sees a partial list */
	}

	/* ================= render (reflection and deferred queues only) ================= */

	public static void render(Queue queue) {
		// Draws only into reflection or deferred queues, and never into shadow queues.
		if (!SkloGraphics.useDistantItems || queue == null
				|| !(queue.isReflection() || queue.isDeferred()) || SunShadows.isShadowQueue(queue))
			return;
		RenderItem[] items = renderList; /* volatile snapshot */
		for (RenderItem r : items) {
			// A zero result skips an item whose bounding sphere lies outside the frustum; a queue
			// without a frustum draws everything.
			if (queue.getFrustum() != null
					&& queue.getFrustum().sphereInFrustum(r.cx, r.ch, r.cy, r.radius) == 0)
				continue;
			// Checked again at draw time, independent of the check in publish.
			if (!r.wrapper.isLoaded())
				continue;
			r.wrapper.render(queue, r.matrix, Color.ONE, null, null, r.materialColor, renderState,
					ModelRenderMode.RENDER_NORMAL, 0, 0f, r.lod);
		}
	}

	/**
	 * Counts of known items, items in the last published list, and cached model names.
	 */
	public static String describe() {
		return "bigItems=" + entries.size() + " drawn=" + renderList.length + " models=" + models.size();
	}

}

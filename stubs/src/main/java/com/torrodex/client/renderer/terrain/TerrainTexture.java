// Stand-in for the game client's TerrainTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

/**
 * The baked ground texture of one block of a terrain ring: the tile textures, then the blends
 * between neighbouring tiles. Bakes wait in pendingRender, run in one of the current slots and
 * are swapped in when done. The stand-in queues the bake's primitives and draws nothing.
 */
public class TerrainTexture {
	/** Tile types drawn with hard edges: no blend into or out of them. */
	static final boolean[] noTransitionTable = new boolean[256];
	/** The program that draws a transition quad. */
	static final Program blendProgram = Program.load("program.tileblend");
	/** The program that draws a plain tile. */
	static final Program tileProgram = Program.load("program.tile");
	private static final Map<Tiles.Tile, Texture> tileTextures = new HashMap<Tiles.Tile, Texture>();
	private static final Map<Tiles.Tile, float[]> tileProperties = new HashMap<Tiles.Tile, float[]>();
	/** Textures waiting for a bake, in the order they were queued. */
	private static final List<TerrainTexture> pendingRender = new ArrayList<TerrainTexture>();
	/** The bakes in flight, one per slot. */
	private static final TerrainTexture[] current = new TerrainTexture[2];
	private static int lastJobToken;
	/** At most MAX_CELLS x MAX_CELLS tile quads per bake; coarser blocks draw every few tiles. */
	private static final int MAX_CELLS = 64;
	/** One bake runs at a time: its queue and vertex data are shared. */
	private static final Queue bakeQueue = new Queue(256, false);
	private static final VertexBuffer tileVertex = VertexBuffer.create(VertexBuffer.Usage.EFFECT, MAX_CELLS * MAX_CELLS * 4, true,
			true, false, true, false, 0, 0, true, false);
	private static final int MAX_TRANSITION_QUADS = MAX_CELLS * MAX_CELLS * 2;
	private static final VertexBuffer transitionVertex = VertexBuffer.create(VertexBuffer.Usage.EFFECT, MAX_TRANSITION_QUADS * 4,
			true, true, false, true, false, 0, 0, true, false);
	private static int transitionQuads;

	static {
		for (Tiles.Tile t : Tiles.Tile.values()) {
			noTransitionTable[t.getIntId()] = t.isRoad() || t.isCaveDoor() || t == Tiles.Tile.TILE_HOLE
					|| Tiles.isSolidCave(t) || t.getTextureResource().startsWith("img.texture.cave.");
		}
	}

	protected final World world;
	protected final TerrainLod terrainLod;
	protected final TerrainDataBuffer terrainBuffer;
	protected final boolean isDistant;
	/** Block index of this texture in its ring. */
	protected final int xx;
	protected final int yy;
	/** Width of the block in LOD units (16 to a tile). */
	protected final int texLodSize;
	/** Tiles covered by one texel cell. */
	protected int tileSpan;
	/** The running bake's token, -1 while none runs. */
	protected int jobToken = -1;
	/** Corner textures and properties of the transition quad being drawn. */
	protected final Texture[] transTextures = new Texture[4];
	protected final float[][] transProperties = new float[4][];
	/** The finished texture the ring draws with, and the one the bake draws into. */
	Texture texture;
	private Texture backTexture;
	private int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
	private boolean dirty;

	public TerrainTexture(World world, TerrainLod terrainLod, int xx, int yy, int texLodSize, boolean isDistant) {
		this.world = world;
		this.terrainLod = terrainLod;
		this.xx = xx;
		this.yy = yy;
		this.texLodSize = texLodSize;
		this.isDistant = isDistant;
		if (isDistant) {
			this.terrainBuffer = world.getDistantTerrainBuffer();
			this.tileSpan = world.getDistantTerrainBuffer().getStepSize();
		} else {
			this.terrainBuffer = world.getNearTerrainBuffer();
			this.tileSpan = 1;
		}
		this.texture = new Texture(0, null);
		this.backTexture = new Texture(0, null);
		refresh();
	}

	/** The texture a tile type is drawn with, loaded once per type. */
	public static synchronized Texture getTileTexture(World world, Tiles.Tile tile) {
		if (!tileTextures.containsKey(tile)) {
			tileTextures.put(tile, ResourceTextureLoader.getTexture(tile.getTextureResource()));
		}
		return tileTextures.get(tile);
	}

	/** Blend order and texture scale of a tile type. */
	static synchronized float[] getTileProperties(Tiles.Tile tile) {
		float[] p = tileProperties.get(tile);
		if (p == null) {
			p = new float[] { tile.getIntId(), tile.isRoad() ? 0.5f : 1.0f };
			tileProperties.put(tile, p);
		}
		return p;
	}

	/** First tile of a block, from the ring's start and the block's index. */
	static int tileStart(int lodStart, int block, int texLodSize) {
		return Math.floorDiv(lodStart + block * texLodSize, 16);
	}

	static int tilesAcross(int texLodSize) {
		return Math.max(1, texLodSize / 16);
	}

	Tiles.Tile getTileType(int x, int y) {
		return terrainBuffer.getTileType(x, y);
	}

	/** The ground a neighbour blends with: roads and trees give the ground under them. */
	Tiles.Tile getTransitionTile(int x, int y) {
		Tiles.Tile t = terrainBuffer.getTileType(x, y);
		if (t == null || noTransitionTable[t.getIntId()]) {
			return null;
		}
		return terrainBuffer.getSecondaryType(x, y);
	}

	/**
	 * Where in its tile texture a tile starts, along x or y: ground textures repeat every two
	 * texel cells, road textures every cell.
	 */
	float getTexCoord(int xTile, int yTile, boolean alongY) {
		int coordModifier = isDistant ? 16 : 1;
		Tiles.Tile t = terrainBuffer.getTileType(xTile, yTile);
		int repeat = (t != null && t.isRoad() ? 1 : 2) * coordModifier;
		int cell = Math.floorDiv(alongY ? yTile : xTile, coordModifier) * coordModifier;
		return (float) Math.floorMod(cell, repeat) / (float) repeat;
	}

	/** Marks the tile rectangle [x0, x1) x [y0, y1) for redrawing and queues a bake. */
	public void setDirty(int x0, int y0, int x1, int y1) {
		if (!dirty) {
			dirtyX0 = x0;
			dirtyY0 = y0;
			dirtyX1 = x1;
			dirtyY1 = y1;
		} else {
			dirtyX0 = Math.min(dirtyX0, x0);
			dirtyY0 = Math.min(dirtyY0, y0);
			dirtyX1 = Math.max(dirtyX1, x1);
			dirtyY1 = Math.max(dirtyY1, y1);
		}
		dirty = true;
		queueForRendering(this);
	}

	/** Marks the whole texture for redrawing and queues a bake. */
	public void refresh() {
		dirtyX0 = Integer.MIN_VALUE / 2;
		dirtyY0 = Integer.MIN_VALUE / 2;
		dirtyX1 = Integer.MAX_VALUE / 2;
		dirtyY1 = Integer.MAX_VALUE / 2;
		dirty = true;
		queueForRendering(this);
	}

	static synchronized void queueForRendering(TerrainTexture texture) {
		if (!pendingRender.contains(texture)) {
			pendingRender.add(texture);
		}
	}

	static synchronized boolean isPending(TerrainTexture texture) {
		return pendingRender.contains(texture);
	}

	/**
	 * Starts the pending bakes that fit in a free slot; the stand-in runs each bake at once.
	 * Returns whether bakes are still waiting.
	 */
	static synchronized boolean processPending() {
		for (int i = 0; i < current.length; i++) {
			if (current[i] == null && !pendingRender.isEmpty()) {
				TerrainTexture t = pendingRender.remove(0);
				t.jobToken = ++lastJobToken;
				current[i] = t;
				t.renderTexture();
			}
		}
		return !pendingRender.isEmpty();
	}

	/** Swaps the finished bakes in and frees their slots. */
	static synchronized void swapBuffers() {
		for (int i = 0; i < current.length; i++) {
			TerrainTexture t = current[i];
			if (t != null) {
				Texture front = t.texture;
				t.texture = t.backTexture;
				t.backTexture = front;
				t.jobToken = -1;
				current[i] = null;
			}
		}
	}

	/** The bake job; a block none of whose tiles has arrived yet waits for them. */
	void renderTexture() {
		int x0 = tileStart(terrainLod.xLodStart, xx, texLodSize);
		int y0 = tileStart(terrainLod.yLodStart, yy, texLodSize);
		int n = tilesAcross(texLodSize);
		if (terrainBuffer.getTileType(x0, y0) == null && terrainBuffer.getTileType(x0 + n - 1, y0 + n - 1) == null) {
			return;
		}
		bakeQueue.clear();
		transitionQuads = 0;
		renderNewTexture();
		dirty = false;
	}

	/** Draws the dirty tiles of the block, then their blends. */
	void renderNewTexture() {
		int detail = Options.terrainDetail.value();
		boolean newBlend = Options.useFBO.inCore();
		int bx = tileStart(terrainLod.xLodStart, xx, texLodSize);
		int by = tileStart(terrainLod.yLodStart, yy, texLodSize);
		int n = tilesAcross(texLodSize);
		int x0 = Math.max(bx, dirtyX0);
		int y0 = Math.max(by, dirtyY0);
		int x1 = Math.min(bx + n, dirtyX1);
		int y1 = Math.min(by + n, dirtyY1);
		int step = Math.max(tileSpan, (n + MAX_CELLS - 1) / MAX_CELLS);
		FloatBuffer fb = tileVertex.lock();
		int quads = 0;
		for (int x = x0; x < x1; x += step) {
			for (int y = y0; y < y1; y += step) {
				Tiles.Tile tile = terrainBuffer.getTileType(x, y);
				if (tile == null || quads == MAX_CELLS * MAX_CELLS) {
					continue;
				}
				float u = getTexCoord(x, y, false);
				float v = getTexCoord(x, y, true);
				float px = (float) (x - bx) / n;
				float py = (float) (y - by) / n;
				float s = (float) step / n;
				float[][] corners = { { px, py, u, v }, { px + s, py, u + 0.5f, v }, { px + s, py + s, u + 0.5f, v + 0.5f },
						{ px, py + s, u, v + 0.5f } };
				for (float[] c : corners) {
					fb.put(c[0]).put(c[1]).put(0.0f).put(1.0f).put(1.0f).put(1.0f).put(1.0f).put(c[2]).put(c[3]);
				}
				Primitive p = bakeQueue.reservePrimitive();
				p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
				p.type = Primitive.Type.QUADS;
				p.program = tileProgram;
				p.texture[0] = getTileTexture(world, tile);
				p.vertex = tileVertex;
				p.offset = quads * 4;
				p.num = 1;
				bakeQueue.queue(p, null);
				quads++;
			}
		}
		tileVertex.unlock();
		if (detail > 0 && step == tileSpan) {
			if (newBlend) {
				renderNewTransitionTiles(bakeQueue, x0, y0, x1, y1);
			} else {
				renderTransitionTiles(bakeQueue, x0, y0, x1, y1);
			}
		}
	}

	/** Blends each tile into its eight neighbours: four edges, then four corners. */
	void renderNewTransitionTiles(Queue queue, int xStart, int yStart, int xEnd, int yEnd) {
		int coordModifier = isDistant ? 16 : 1;
		int bx = tileStart(terrainLod.xLodStart, xx, texLodSize);
		int by = tileStart(terrainLod.yLodStart, yy, texLodSize);
		int n = tilesAcross(texLodSize);
		for (int xTile = xStart; xTile < xEnd; xTile += coordModifier) {
			for (int yTile = yStart; yTile < yEnd; yTile += coordModifier) {
				Tiles.Tile tile = terrainBuffer.getTileType(xTile, yTile);
				if (tile == null || noTransitionTable[tile.getIntId()]) {
					continue;
				}
				float x0 = (float) (xTile - bx) / n;
				float y0 = (float) (yTile - by) / n;
				float x1 = (float) (xTile + coordModifier - bx) / n;
				float y1 = (float) (yTile + coordModifier - by) / n;
				Tiles.Tile west = getTransitionTile(xTile - coordModifier, yTile);
				if (blends(tile, west)) {
					setCorners(world, transTextures, transProperties, tile, west, tile, west);
					renderTransitionQuad(queue, edge(x0, y0, x0, y1, n), transTextures, transProperties);
				}
				Tiles.Tile east = getTransitionTile(xTile + coordModifier, yTile);
				if (blends(tile, east)) {
					setCorners(world, transTextures, transProperties, east, tile, east, tile);
					renderTransitionQuad(queue, edge(x1, y0, x1, y1, n), transTextures, transProperties);
				}
				Tiles.Tile north = getTransitionTile(xTile, yTile - coordModifier);
				if (blends(tile, north)) {
					setCorners(world, transTextures, transProperties, tile, tile, north, north);
					renderTransitionQuad(queue, edge(x0, y0, x1, y0, n), transTextures, transProperties);
				}
				Tiles.Tile south = getTransitionTile(xTile, yTile + coordModifier);
				if (blends(tile, south)) {
					setCorners(world, transTextures, transProperties, south, south, tile, tile);
					renderTransitionQuad(queue, edge(x0, y1, x1, y1, n), transTextures, transProperties);
				}
				Tiles.Tile northWest = getTransitionTile(xTile - coordModifier, yTile - coordModifier);
				if (blends(tile, northWest)) {
					setCorners(world, transTextures, transProperties, northWest, tile, tile, tile);
					renderTransitionQuad(queue, edge(x0, y0, x0, y0, n), transTextures, transProperties);
				}
				Tiles.Tile northEast = getTransitionTile(xTile + coordModifier, yTile - coordModifier);
				if (blends(tile, northEast)) {
					setCorners(world, transTextures, transProperties, tile, northEast, tile, tile);
					renderTransitionQuad(queue, edge(x1, y0, x1, y0, n), transTextures, transProperties);
				}
				Tiles.Tile southWest = getTransitionTile(xTile - coordModifier, yTile + coordModifier);
				if (blends(tile, southWest)) {
					setCorners(world, transTextures, transProperties, tile, tile, southWest, tile);
					renderTransitionQuad(queue, edge(x0, y1, x0, y1, n), transTextures, transProperties);
				}
				Tiles.Tile southEast = getTransitionTile(xTile + coordModifier, yTile + coordModifier);
				if (blends(tile, southEast)) {
					setCorners(world, transTextures, transProperties, tile, tile, tile, southEast);
					renderTransitionQuad(queue, edge(x1, y1, x1, y1, n), transTextures, transProperties);
				}
			}
		}
	}

	/** The older blend: edges only, each edge one quad. */
	void renderTransitionTiles(Queue queue, int xStart, int yStart, int xEnd, int yEnd) {
		int coordModifier = isDistant ? 16 : 1;
		int bx = tileStart(terrainLod.xLodStart, xx, texLodSize);
		int by = tileStart(terrainLod.yLodStart, yy, texLodSize);
		int n = tilesAcross(texLodSize);
		int[][] sides = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
		for (int x = xStart; x < xEnd; x += coordModifier) {
			for (int y = yStart; y < yEnd; y += coordModifier) {
				Tiles.Tile tile = terrainBuffer.getTileType(x, y);
				if (tile == null || noTransitionTable[tile.getIntId()]) {
					continue;
				}
				for (int[] s : sides) {
					Tiles.Tile nb = getTransitionTile(x + s[0] * coordModifier, y + s[1] * coordModifier);
					if (blends(tile, nb)) {
						setCorners(world, transTextures, transProperties, tile, nb, tile, nb);
						float ex = (float) (x + (s[0] > 0 ? coordModifier : 0) - bx) / n;
						float ey = (float) (y + (s[1] > 0 ? coordModifier : 0) - by) / n;
						renderTransitionQuad(queue, edge(ex, ey, ex, ey, n), transTextures, transProperties);
					}
				}
			}
		}
	}

	private static boolean blends(Tiles.Tile tile, Tiles.Tile neighbour) {
		return neighbour != null && neighbour != tile && getTileProperties(neighbour)[0] > getTileProperties(tile)[0];
	}

	private static void setCorners(World world, Texture[] textures, float[][] properties, Tiles.Tile c0, Tiles.Tile c1,
			Tiles.Tile c2, Tiles.Tile c3) {
		Tiles.Tile[] corners = { c0, c1, c2, c3 };
		for (int k = 0; k < 4; k++) {
			textures[k] = getTileTexture(world, corners[k]);
			properties[k] = getTileProperties(corners[k]);
		}
	}

	/** The quad over a tile edge (or corner, when both ends are one point), a quarter tile either side. */
	private static float[][] edge(float xa, float ya, float xb, float yb, int tilesAcross) {
		float w = 0.25f / tilesAcross;
		return new float[][] { { xa - w, ya - w }, { xb + w, ya - w }, { xb + w, yb + w }, { xa - w, yb + w } };
	}

	/** One quad blending the four corner textures by their properties. */
	static void renderTransitionQuad(Queue queue, float[][] vertex, Texture[] textures, float[][] properties) {
		if (transitionQuads == MAX_TRANSITION_QUADS) {
			return;
		}
		Primitive primitive = queue.reservePrimitive();
		primitive.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		primitive.type = Primitive.Type.QUADS;
		primitive.program = blendProgram;
		primitive.bindings = new ProgramBindings();
		for (int i = 0; i < 4; i++) {
			primitive.texture[i] = textures[i];
		}
		primitive.vertex = transitionVertex;
		primitive.offset = transitionQuads * 4;
		FloatBuffer fb = primitive.vertex.lock();
		fb.position(primitive.offset * 9);
		for (int i = 0; i < 4; i++) {
			fb.put(vertex[i][0]).put(vertex[i][1]).put(0.0f);
			fb.put(i == 0 || i == 3 ? 1.0f : 0.0f).put(i < 2 ? 1.0f : 0.0f).put(properties[i][1]).put(properties[i][0]);
			fb.put(i == 1 || i == 2 ? 1.0f : 0.0f).put(i >= 2 ? 1.0f : 0.0f);
		}
		primitive.vertex.unlock();
		primitive.num = 1;
		transitionQuads++;
		queue.queue(primitive, null);
	}
}

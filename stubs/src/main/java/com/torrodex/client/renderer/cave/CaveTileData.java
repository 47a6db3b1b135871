// Stand-in for the game client's CaveTileData: only what the mod uses.
package com.torrodex.client.renderer.cave;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2f;

import com.torrodex.client.game.CaveDataBuffer;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.mesh.Tiles;

/**
 * Builds the cave walls, floor and ceiling of the tiles around the player. One tile at a time:
 * xTilePos and yTilePos name it, corners holds the vertices its triangles share, and a cave exit
 * may leave room for a mine door.
 */
public class CaveTileData {
	static final MaterialInstance caveDeferredMaterial = Material.load("material.cave.deferred").instance();
	static final MaterialInstance materialReflection = Material.load("material.cave.reflection").instance();
	/** Quad sides: floor, ceiling, the four walls, the mine door. */
	static final int SIDE_FLOOR = 0;
	static final int SIDE_CEILING = 1;
	static final int SIDE_MINE_DOOR = 6;

	protected final World world;
	protected final CaveDataBuffer caveBuffer;
	protected final NearTerrainDataBuffer nearTerrainBuffer;
	protected int xTilePos;
	protected int yTilePos;
	protected boolean isCaveExit;
	protected final Map<Long, CaveCorner> corners = new HashMap<Long, CaveCorner>();
	/** Set when the tile's opening could take a mine door; the four door corners. */
	protected boolean mineDoorPossible;
	protected final CaveCorner[] mineDoorPoints = new CaveCorner[4];
	private final List<CaveTriangle> triangles = new ArrayList<CaveTriangle>();

	public CaveTileData(World world) {
		this.world = world;
		this.caveBuffer = world.getCaveBuffer();
		this.nearTerrainBuffer = world.getNearTerrainBuffer();
	}

	/** Drops the triangles built so far. */
	public void clear() {
		triangles.clear();
		corners.clear();
	}

	/** Adds the triangles of the tile at (x, y); solid rock adds none. */
	public void addTile(int x, int y) {
		xTilePos = x;
		yTilePos = y;
		Tiles.Tile t = caveBuffer.getTileType(x, y);
		if (t == null || Tiles.isSolidCave(t)) {
			return;
		}
		isCaveExit = t == Tiles.Tile.TILE_CAVE_EXIT;
		resetMineDoor();
		tesselate(triangles, false);
		tesselate(triangles, true);
		if (mineDoorPossible && !com.torrodex.client.renderer.structures.MineDoorData.doorExists(x, y)) {
			subDivideQuad(nearTerrainBuffer.getTileType(x, y).textureResource, triangles, SIDE_MINE_DOOR, mineDoorPoints[0],
					mineDoorPoints[2], mineDoorPoints[1], mineDoorPoints[3], 0.0f, 0.0f, 0.0f, 0.0f, Options.caveDetail.value());
		}
	}

	protected void resetMineDoor() {
		mineDoorPossible = false;
		for (int i = 0; i < mineDoorPoints.length; i++) {
			mineDoorPoints[i] = null;
		}
	}

	/** The shared corner at a position, made on first use. */
	protected CaveCorner corner(float x, float y, float h) {
		long key = ((long) Float.floatToIntBits(x) << 32 | Float.floatToIntBits(y) & 0xFFFFFFFFL) ^ (long) Float.floatToIntBits(h) * 31L;
		CaveCorner c = corners.get(key);
		if (c == null) {
			c = new CaveCorner(x, y, h);
			corners.put(key, c);
		}
		return c;
	}

	/**
	 * The tile's floor and ceiling, or with walls its walls against solid neighbours. A cave exit's
	 * open side leaves room for a mine door.
	 */
	protected void tesselate(List<CaveTriangle> out, boolean walls) {
		int x = xTilePos;
		int y = yTilePos;
		int detail = Options.caveDetail.value();
		Tiles.Tile t = caveBuffer.getTileType(x, y);
		String texture = t.textureResource;
		float x0 = x * 4.0f;
		float y0 = y * 4.0f;
		if (!walls) {
			subDivideQuad(texture, out, SIDE_FLOOR, corner(x0, y0, caveBuffer.getAdjustedFloor(x, y)),
					corner(x0 + 4, y0, caveBuffer.getAdjustedFloor(x + 1, y)), corner(x0, y0 + 4, caveBuffer.getAdjustedFloor(x, y + 1)),
					corner(x0 + 4, y0 + 4, caveBuffer.getAdjustedFloor(x + 1, y + 1)), 0.1f, 0.1f, 0.1f, 0.1f, detail);
			subDivideQuad(Tiles.Tile.TILE_CAVE_WALL.textureResource, out, SIDE_CEILING, corner(x0, y0, caveBuffer.getAdjustedCeiling(x, y)),
					corner(x0, y0 + 4, caveBuffer.getAdjustedCeiling(x, y + 1)), corner(x0 + 4, y0, caveBuffer.getAdjustedCeiling(x + 1, y)),
					corner(x0 + 4, y0 + 4, caveBuffer.getAdjustedCeiling(x + 1, y + 1)), 0.2f, 0.2f, 0.2f, 0.2f, detail);
			return;
		}
		int[][] sides = { { 0, -1, 0, 0, 1, 0 }, { 1, 0, 1, 0, 1, 1 }, { 0, 1, 1, 1, 0, 1 }, { -1, 0, 0, 1, 0, 0 } };
		for (int s = 0; s < sides.length; s++) {
			int[] d = sides[s];
			Tiles.Tile n = caveBuffer.getTileType(x + d[0], y + d[1]);
			int ax = x + d[2], ay = y + d[3], bx = x + d[4], by = y + d[5];
			CaveCorner a0 = corner(ax * 4.0f, ay * 4.0f, caveBuffer.getAdjustedFloor(ax, ay));
			CaveCorner b0 = corner(bx * 4.0f, by * 4.0f, caveBuffer.getAdjustedFloor(bx, by));
			CaveCorner a1 = corner(ax * 4.0f, ay * 4.0f, caveBuffer.getAdjustedCeiling(ax, ay));
			CaveCorner b1 = corner(bx * 4.0f, by * 4.0f, caveBuffer.getAdjustedCeiling(bx, by));
			if (n == null || Tiles.isSolidCave(n)) {
				subDivideQuad(Tiles.Tile.TILE_CAVE_WALL.textureResource, out, 2 + s, a0, b0, a1, b1, 0.25f, 0.25f, 0.25f, 0.25f, detail);
			} else if (isCaveExit && !mineDoorPossible && n == Tiles.Tile.TILE_CAVE_EXIT) {
				mineDoorPossible = true;
				mineDoorPoints[0] = a0;
				mineDoorPoints[1] = b0;
				mineDoorPoints[2] = a1;
				mineDoorPoints[3] = b1;
			}
		}
	}

	/**
	 * Splits the quad c0 c1 / c2 c3 into (detail + 1)^2 cells of two triangles; the inner points
	 * are pushed out along z by the bilinear blend of the four displacements.
	 */
	protected void subDivideQuad(String texture, List<CaveTriangle> out, int side, CaveCorner c0, CaveCorner c1, CaveCorner c2,
			CaveCorner c3, float d0, float d1, float d2, float d3, int detail) {
		int n = Math.max(1, detail + 1);
		CaveCorner[][] grid = new CaveCorner[n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				float u = (float) i / n;
				float v = (float) j / n;
				float px = lerp(lerp(c0.point.x, c1.point.x, u), lerp(c2.point.x, c3.point.x, u), v);
				float py = lerp(lerp(c0.point.y, c1.point.y, u), lerp(c2.point.y, c3.point.y, u), v);
				float pz = lerp(lerp(c0.point.z, c1.point.z, u), lerp(c2.point.z, c3.point.z, u), v);
				boolean inner = i > 0 && i < n && j > 0 && j < n;
				if (inner) {
					float d = lerp(lerp(d0, d1, u), lerp(d2, d3, u), v);
					pz += side == SIDE_CEILING ? d * 0.5f : -d * 0.5f;
				}
				grid[i][j] = corner(px, py, pz);
			}
		}
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				Point2f t00 = new Point2f((float) i / n, (float) j / n);
				Point2f t10 = new Point2f((float) (i + 1) / n, (float) j / n);
				Point2f t01 = new Point2f((float) i / n, (float) (j + 1) / n);
				Point2f t11 = new Point2f((float) (i + 1) / n, (float) (j + 1) / n);
				out.add(new CaveTriangle(texture, grid[i][j], grid[i + 1][j], grid[i][j + 1], t00, t10, t01));
				out.add(new CaveTriangle(texture, grid[i + 1][j], grid[i + 1][j + 1], grid[i][j + 1], t10, t11, t01));
			}
		}
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/** Queues the triangles built, relative to the render origin, with the cave material. */
	public void render(Queue queue) {
		if (triangles.isEmpty()) {
			return;
		}
		for (CaveCorner c : corners.values()) {
			c.normalize();
		}
		VertexBuffer vb = VertexBuffer.create(VertexBuffer.Usage.CAVE, triangles.size() * 3, true, false, true, true, false, 0, 0,
				false, false);
		FloatBuffer fb = vb.lock();
		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();
		for (CaveTriangle t : triangles) {
			t.normalize();
			CaveCorner[] cs = { t.corner0, t.corner1, t.corner2 };
			Point2f[] uv = { t.texCoords0, t.texCoords1, t.texCoords2 };
			for (int i = 0; i < 3; i++) {
				fb.put(cs[i].point.x - ox).put(cs[i].point.z).put(cs[i].point.y - oy);
				fb.put(cs[i].normal.x).put(cs[i].normal.z).put(cs[i].normal.y);
				fb.put(uv[i].x).put(uv[i].y);
			}
		}
		vb.unlock();
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.TRIANGLES;
		p.vertex = vb;
		p.num = triangles.size();
		p.materialInstance = queue.isReflection() ? materialReflection : caveDeferredMaterial;
		p.program = p.materialInstance.getProgram();
		queue.queue(p, null);
	}
}

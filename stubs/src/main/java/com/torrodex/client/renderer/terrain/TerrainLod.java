// Stand-in for the game client's TerrainLod: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import java.nio.FloatBuffer;
import java.util.Random;

import com.torrodex.client.game.DistantTerrainDataBuffer;
import com.torrodex.client.game.TerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.mesh.Tiles;

/**
 * One ring of terrain at one step size, built from an inner and an outer height buffer. Positions
 * are in LOD units, a quarter metre each (16 to a tile). The ring is cut into BLOCKS x BLOCKS
 * blocks, each with its own baked texture.
 */
public class TerrainLod {
	static final int BLOCKS = 4;
	/** Per tile type, a few 4 x 4 tables of height offsets that roughen rock and cliff corners. */
	private static final float[][][][] displacementMaps = buildDisplacementMaps();
	private static final Program terrainProgram = Program.load("program.terrain");
	private static final Program terrainProgramDeferred = Program.load("program.terrain_gbuffer");

	protected final World world;
	/** The ring's index, 0 the innermost. */
	protected final int detail;
	/** LOD units between two vertices. */
	protected final int stepSize;
	/** Quads per side. */
	protected final int bufferSize;
	/** The ring's width in LOD units. */
	protected final int lodSize;
	protected final TerrainDataBuffer innerTerrainBuffer;
	protected final TerrainDataBuffer outerTerrainBuffer;
	protected final TerrainLod innerLod;
	/** Set when the next ring out has twice this step, so the outer edge tesselates up to it. */
	protected boolean tesselateUp;
	protected final TerrainTexture[] terrainTextures = new TerrainTexture[BLOCKS * BLOCKS];
	protected final float[] heights;
	protected final float[] normals;
	private final VertexBuffer[] blockVertex = new VertexBuffer[BLOCKS * BLOCKS];
	protected int xLodStart = Integer.MIN_VALUE;
	protected int yLodStart = Integer.MIN_VALUE;
	protected boolean dirty = true;

	public TerrainLod(int detail, int stepSize, int bufferSize, World world, TerrainDataBuffer innerTerrainBuffer,
			TerrainLod innerLod, TerrainDataBuffer outerTerrainBuffer) {
		this.detail = detail;
		this.stepSize = stepSize;
		this.bufferSize = bufferSize;
		this.lodSize = stepSize * bufferSize;
		this.world = world;
		this.innerTerrainBuffer = innerTerrainBuffer;
		this.innerLod = innerLod;
		this.outerTerrainBuffer = outerTerrainBuffer;
		this.heights = new float[(bufferSize + 1) * (bufferSize + 1)];
		this.normals = new float[heights.length * 3];
		if (innerLod != null) {
			innerLod.tesselateUp = stepSize == 2 * innerLod.stepSize;
		}
		boolean distant = outerTerrainBuffer instanceof DistantTerrainDataBuffer;
		for (int bx = 0; bx < BLOCKS; bx++) {
			for (int by = 0; by < BLOCKS; by++) {
				terrainTextures[bx + by * BLOCKS] = new TerrainTexture(world, this, bx, by, lodSize / BLOCKS, distant);
			}
		}
	}

	private static float[][][][] buildDisplacementMaps() {
		float[][][][] maps = new float[256][][][];
		Random random = new Random(0x7E44A1L);
		for (Tiles.Tile t : new Tiles.Tile[] { Tiles.Tile.TILE_ROCK, Tiles.Tile.TILE_CLIFF }) {
			float amplitude = t == Tiles.Tile.TILE_CLIFF ? 0.45f : 0.3f;
			float[][][] set = new float[4][4][4];
			for (float[][] map : set) {
				for (float[] row : map) {
					for (int i = 0; i < row.length; i++) {
						row[i] = (random.nextFloat() * 2.0f - 1.0f) * amplitude;
					}
				}
			}
			maps[t.getIntId()] = set;
		}
		return maps;
	}

	public TerrainDataBuffer getInnerTerrainBuffer() {
		return innerTerrainBuffer;
	}

	/** The ring's width in LOD units. */
	public int getSize() {
		return lodSize;
	}

	public int getDetail() {
		return detail;
	}

	public int getStepSize() {
		return stepSize;
	}

	/** Tesselates now when the ring is dirty or the player has moved a double step. */
	public void scheduleTesselation() {
		int inv = stepSize * 2;
		int xs = ((int) (world.getPlayerPosX() * 4.0f / inv)) * inv - lodSize / 2;
		int ys = ((int) (world.getPlayerPosY() * 4.0f / inv)) * inv - lodSize / 2;
		if (dirty || xs != xLodStart || ys != yLodStart) {
			tesselateTerrain();
		}
	}

	/** Centres the ring on the player and samples the corner heights and normals. */
	protected void tesselateTerrain() {
		int inv = stepSize * 2;
		int xs = ((int) (world.getPlayerPosX() * 4.0f / inv)) * inv - lodSize / 2;
		int ys = ((int) (world.getPlayerPosY() * 4.0f / inv)) * inv - lodSize / 2;
		boolean moved = xs != xLodStart || ys != yLodStart;
		xLodStart = xs;
		yLodStart = ys;
		float[] normal = new float[3];
		for (int i = 0; i <= bufferSize; i++) {
			for (int j = 0; j <= bufferSize; j++) {
				int lodX = xLodStart + i * stepSize;
				int lodY = yLodStart + j * stepSize;
				int k = i + j * (bufferSize + 1);
				heights[k] = getHeight2(stepSize, bufferAt(i, j), lodX, lodY, normal);
				System.arraycopy(normal, 0, normals, k * 3, 3);
			}
		}
		for (int b = 0; b < blockVertex.length; b++) {
			fillBlock(b);
		}
		if (moved) {
			for (TerrainTexture t : terrainTextures) {
				t.refresh();
			}
		}
		dirty = false;
	}

	/** The inner buffer covers the middle half of the ring, the outer one the rest. */
	private TerrainDataBuffer bufferAt(int i, int j) {
		int q = bufferSize / 4;
		boolean inner = i >= q && i <= bufferSize - q && j >= q && j <= bufferSize - q;
		return inner ? innerTerrainBuffer : outerTerrainBuffer;
	}

	/** Height at an LOD point (bilinear between the buffer's corners), and its normal. */
	protected float getHeight2(int step, TerrainDataBuffer buffer, int lodX, int lodY, float[] normal) {
		float h = sample(buffer, lodX, lodY);
		if (normal != null) {
			float nx = sample(buffer, lodX - step, lodY) - sample(buffer, lodX + step, lodY);
			float nz = sample(buffer, lodX, lodY - step) - sample(buffer, lodX, lodY + step);
			float ny = step * 0.5f;
			float inv = 1.0f / (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			normal[0] = nx * inv;
			normal[1] = ny * inv;
			normal[2] = nz * inv;
		}
		return h;
	}

	private static float sample(TerrainDataBuffer buffer, int lodX, int lodY) {
		float cell = buffer instanceof DistantTerrainDataBuffer ? 16.0f * ((DistantTerrainDataBuffer) buffer).getStepSize() : 16.0f;
		float fx = lodX / cell;
		float fy = lodY / cell;
		int x = (int) Math.floor(fx);
		int y = (int) Math.floor(fy);
		float dx = fx - x;
		float dy = fy - y;
		float a = buffer.getHeight(x, y);
		float b = buffer.getHeight(x + 1, y);
		float c = buffer.getHeight(x, y + 1);
		float d = buffer.getHeight(x + 1, y + 1);
		return (a * (1.0f - dx) + b * dx) * (1.0f - dy) + (c * (1.0f - dx) + d * dx) * dy;
	}

	/** Writes a block's quads: position relative to the render origin, normal, texture coordinates. */
	private void fillBlock(int block) {
		int per = bufferSize / BLOCKS;
		int bx = block % BLOCKS;
		int by = block / BLOCKS;
		if (blockVertex[block] == null) {
			blockVertex[block] = VertexBuffer.create(VertexBuffer.Usage.EFFECT, per * per * 4, true, false, true, true, false,
					0, 0, false, false);
		}
		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();
		FloatBuffer fb = blockVertex[block].lock();
		for (int i = bx * per; i < (bx + 1) * per; i++) {
			for (int j = by * per; j < (by + 1) * per; j++) {
				int[][] quad = { { i, j }, { i + 1, j }, { i + 1, j + 1 }, { i, j + 1 } };
				for (int[] c : quad) {
					int k = c[0] + c[1] * (bufferSize + 1);
					fb.put((xLodStart + c[0] * stepSize) * 0.25f - ox).put(heights[k]).put((yLodStart + c[1] * stepSize) * 0.25f - oy);
					fb.put(normals[k * 3]).put(normals[k * 3 + 1]).put(normals[k * 3 + 2]);
					fb.put((float) (c[0] - bx * per) / per).put((float) (c[1] - by * per) / per);
				}
			}
		}
		blockVertex[block].unlock();
	}

	/** Queues every block of the ring. */
	public void render(Queue queue) {
		for (int b = 0; b < terrainTextures.length; b++) {
			renderBlock(queue, b);
		}
	}

	/** Queues one block, drawn with its baked texture. */
	protected void renderBlock(Queue queue, int block) {
		if (blockVertex[block] == null) {
			return;
		}
		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
		p.type = Primitive.Type.QUADS;
		p.vertex = blockVertex[block];
		p.index = null;
		p.num = (bufferSize / BLOCKS) * (bufferSize / BLOCKS);
		p.texture[0] = terrainTextures[block].texture;
		p.program = queue.isDeferred() ? terrainProgramDeferred : terrainProgram;
		queue.queue(p, null);
	}

	/** Swaps in the textures whose bakes are done; with wait, this ring's waiting bakes run first. */
	public void finalizeTerrainTextures(boolean wait) {
		if (wait) {
			for (TerrainTexture t : terrainTextures) {
				if (t != null && t.jobToken < 0 && TerrainTexture.isPending(t)) {
					TerrainTexture.processPending();
				}
			}
		}
		TerrainTexture.swapBuffers();
	}

	/** Tiles [x0, x1) x [y0, y1) changed: their heights are resampled and their textures baked again. */
	public void terrainUpdated(int x0, int y0, int x1, int y1) {
		int tx0 = Math.floorDiv(xLodStart, 16);
		int ty0 = Math.floorDiv(yLodStart, 16);
		int tiles = lodSize / 16;
		if (x1 < tx0 || y1 < ty0 || x0 > tx0 + tiles || y0 > ty0 + tiles) {
			return;
		}
		dirty = true;
		for (TerrainTexture t : terrainTextures) {
			t.setDirty(x0, y0, x1, y1);
		}
	}
}

// Stand-in for the game client's TerrainTexture: only what the mod uses.
package com.torrodex.client.renderer.terrain;

import java.util.HashMap;
import java.util.Map;

import com.torrodex.client.game.World;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.mesh.Tiles;

/** The baked ground texture of a terrain block, redrawn where tiles change. */
public class TerrainTexture {
	private static final Map<Tiles.Tile, Texture> tileTextures = new HashMap<Tiles.Tile, Texture>();

	protected final World world;
	private int dirtyX0, dirtyY0, dirtyX1, dirtyY1;
	private boolean dirty;

	public TerrainTexture(World world) {
		this.world = world;
	}

	/** The texture a tile type is drawn with, loaded once per type. */
	public static synchronized Texture getTileTexture(World world, Tiles.Tile tile) {
		if (!tileTextures.containsKey(tile)) {
			tileTextures.put(tile, ResourceTextureLoader.getTexture("img.texture.terrain." + tile.name().toLowerCase()));
		}
		return tileTextures.get(tile);
	}

	/** Marks the tile rectangle [x0, x1) x [y0, y1) for redrawing. */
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
	}

	/** Redraws everything marked dirty; the stand-in only clears the mark. */
	public void refresh() {
		dirty = false;
	}
}

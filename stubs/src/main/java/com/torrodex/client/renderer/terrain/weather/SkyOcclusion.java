// Stand-in for the game client's SkyOcclusion: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.resources.textures.Texture;

/** A depth map seen from the sky, used to tell what is under a roof; rebuilt when the player moves a tile. */
public class SkyOcclusion {
	private static final SkyOcclusion instance = new SkyOcclusion();

	private final Matrix projection = new Matrix();
	private final Matrix viewRender = new Matrix();
	private final Texture depthTexture = new Texture(0, null);
	private final Texture texture = new Texture(0, null);
	private int lastTileX = -1;
	private int lastTileY = -1;
	private boolean dirty = true;

	public static SkyOcclusion getInstance() {
		return instance;
	}

	public static boolean isAvailable() {
		return false;
	}

	public void update(int tileX, int tileY) {
		if (dirty || tileX != lastTileX || tileY != lastTileY) {
			lastTileX = tileX;
			lastTileY = tileY;
			dirty = false;
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public Matrix getProjection() {
		return projection;
	}

	public Matrix getView() {
		return viewRender;
	}

	public Texture getDepthTexture() {
		return depthTexture;
	}

	public Texture getTexture() {
		return texture;
	}
}

// Stand-in for the game client's SkyOcclusion: only what the mod uses.
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.resources.textures.Texture;

/** A depth map seen from the sky, used to tell what is under a roof; rebuilt when the player moves a tile. */
public class SkyOcclusion {
	private static final SkyOcclusion instance = new SkyOcclusion();

	private final Matrix projection = new Matrix();
	private final Matrix viewRender = new Matrix();
	private final Texture depthTexture = new Texture(0, null);
	private final Texture texture = new Texture(0, null);
	// What a draw tested against the occlusion map uses: the material, and the program that
	// writes cave ceilings into the map.
	private final MaterialInstance material = Material.load("material.skyOcclusion").instance();
	private final Program caveProgram = Program.load("program.skyOcclusionCave");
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

	public MaterialInstance getMaterial() {
		return material;
	}

	public Program getProgram() {
		return material.getProgram();
	}

	public ProgramBindings getBindings() {
		return material.getProgramBindings();
	}

	public Program getCaveProgram() {
		return caveProgram;
	}

	public Texture getTexture() {
		return texture;
	}
}

// Stand-in for the game client's Texture: only what the mod uses.
package com.torrodex.client.resources.textures;

/** A texture by its GL name; the stand-in uploads nothing, it only keeps the name and the size. */
public class Texture {
	protected int id;
	PreProcessedTextureData data;

	public Texture(int id, PreProcessedTextureData data) {
		this.id = id;
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public int getWidth() {
		return data != null ? data.width : 0;
	}

	public int getHeight() {
		return data != null ? data.height : 0;
	}

	public boolean isValid() {
		return id > 0;
	}

	public void reinit() {
	}

	public void tick() {
	}
}

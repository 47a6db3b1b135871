// Stand-in for the game client's PlayerTextureBuilderGL: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.util.Map;

import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;

/** Composes a player's body texture from its prepared part textures and worn armour pieces. */
public class PlayerTextureBuilderGL {
	protected final String textureResolution;
	protected final float scaleFactor;
	private final Texture texture;
	private boolean deleted;

	public PlayerTextureBuilderGL(Map<String, Texture> preparedTextures, String bodyName, String textureResolution, float scaleFactor, boolean female, Map<String, PlayerArmorBuilderComponent> armor) {
		this.textureResolution = textureResolution;
		this.scaleFactor = scaleFactor;
		int size = Math.max(1, (int) (parseSize(textureResolution) * scaleFactor));
		this.texture = new Texture(0, new PreProcessedTextureData(new byte[size * size * 4], size, size, true));
	}

	private static int parseSize(String resolution) {
		try {
			return Integer.parseInt(resolution.trim());
		} catch (RuntimeException e) {
			return 512;
		}
	}

	public Texture getTexture() {
		return deleted ? null : texture;
	}

	public void delete() {
		deleted = true;
	}
}

// Stand-in for the game client's ComputedTextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Textures built on request; sync builds what was submitted and tells each listener. */
public class ComputedTextureLoader {
	private static final Logger logger = Logger.getLogger(ComputedTextureLoader.class.getName());

	public interface TextureBuilder {
		String getKey();

		Texture build() throws IOException;
	}

	private final List<TextureBuilder> builders = new ArrayList<TextureBuilder>();
	private final List<TextureLoadListener> listeners = new ArrayList<TextureLoadListener>();

	public synchronized void submitTask(TextureBuilder builder, TextureLoadListener listener) {
		builders.add(builder);
		listeners.add(listener);
	}

	public synchronized void sync() {
		for (int i = 0; i < builders.size(); i++) {
			try {
				listeners.get(i).textureLoaded(builders.get(i).build());
			} catch (IOException e) {
				logger.log(Level.WARNING, "Could not build texture " + builders.get(i).getKey(), e);
			}
		}
		builders.clear();
		listeners.clear();
	}
}

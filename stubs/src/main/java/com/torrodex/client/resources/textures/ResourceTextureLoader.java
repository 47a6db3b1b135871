// Stand-in for the game client's ResourceTextureLoader: only what the mod uses.
package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.resources.ResourceUrl;

/** Loads textures from resource files (DDS or any image ImageIO reads), each name once. */
public class ResourceTextureLoader {
	private static final Logger logger = Logger.getLogger(ResourceTextureLoader.class.getName());

	private static final Map<String, ResourceTexture> byName = new HashMap<String, ResourceTexture>();
	private static final Map<Object, ResourceTexture> prepared = new HashMap<Object, ResourceTexture>();

	/** A DDS file as read: its header fields and the bytes after the header. */
	public static class DDSImage {
		private final int width;
		private final int height;
		private final int mipMapCount;
		private final int fourCC;
		private final byte[] raster;

		DDSImage(int width, int height, int mipMapCount, int fourCC, byte[] raster) {
			this.width = width;
			this.height = height;
			this.mipMapCount = mipMapCount;
			this.fourCC = fourCC;
			this.raster = raster;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getMipMapCount() {
			return mipMapCount;
		}

		public int getFOURCC() {
			return fourCC;
		}

		public byte[] getRaster() {
			return raster;
		}
	}

	public static synchronized ResourceTexture getTexture(String name) {
		return byName(name, TextureLoader.Filter.MIPMAP);
	}

	public static synchronized ResourceTexture getNearestTexture(String name) {
		return byName(name, TextureLoader.Filter.LINEAR);
	}

	public static synchronized ResourceTexture getNowrapLinearTexture(String name) {
		return byName(name, TextureLoader.Filter.LINEAR);
	}

	public static synchronized void prepareTexture(ResourceUrl url, Object key, boolean mipmap) {
		prepared.put(key, loadTexture(url));
	}

	public static synchronized ResourceTexture getPreparedTexture(ResourceUrl url, Object key) {
		return prepared.remove(key);
	}

	/** Loads newUrl's data into every texture that was loaded from oldUrl. */
	public static synchronized void reload(ResourceUrl oldUrl, ResourceUrl newUrl) {
		ResourceTexture fresh = loadTexture(newUrl);
		if (fresh == null) {
			return;
		}
		for (ResourceTexture t : byName.values()) {
			if (t != null && oldUrl.equals(t.getUrl())) {
				TextureLoader.initTexture(t, fresh.data, TextureLoader.Filter.MIPMAP, false, false, false);
			}
		}
	}

	private static ResourceTexture byName(String name, TextureLoader.Filter filter) {
		if (byName.containsKey(name)) {
			return byName.get(name);
		}
		ResourceUrl url = resolve(name);
		ResourceTexture texture = url != null ? loadTexture(url) : null;
		if (texture == null) {
			// The game's own pictures aren't here: a blank one stands in for each.
			logger.fine("No texture for " + name + ": a blank one stands in");
			texture = new ResourceTexture(TextureLoader.preprocessImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), false), url);
		}
		byName.put(name, texture);
		return texture;
	}

	private static ResourceUrl resolve(String name) {
		return WurmClientBase.getResourceManager().getResource(name);
	}

	private static ResourceTexture loadTexture(ResourceUrl url) {
		try {
			if (url.isDDS()) {
				DDSImage dds = loadDDSTexture(url);
				if (dds == null) {
					return null;
				}
				return new ResourceTexture(new PreProcessedTextureData(dds.getRaster(), dds.getWidth(), dds.getHeight(), true), url);
			}
			BufferedImage image;
			try (InputStream in = url.openStream()) {
				image = ImageIO.read(in);
			}
			if (image == null) {
				return null;
			}
			return new ResourceTexture(TextureLoader.preprocessImage(image, false), url);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not load texture " + url, e);
			return null;
		}
	}

	static DDSImage loadDDSTexture(ResourceUrl url) throws IOException {
		byte[] bytes;
		try (InputStream in = url.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			bytes = out.toByteArray();
		}
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 128 || header.getInt(0) != 0x20534444) {
			return null;
		}
		byte[] raster = new byte[bytes.length - 128];
		System.arraycopy(bytes, 128, raster, 0, raster.length);
		return new DDSImage(header.getInt(16), header.getInt(12), Math.max(1, header.getInt(28)), header.getInt(84), raster);
	}
}

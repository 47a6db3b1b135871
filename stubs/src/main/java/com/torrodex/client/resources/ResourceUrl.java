// Stand-in for the game client's ResourceUrl: only what the mod uses.
package com.torrodex.client.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/** Where one resource file lives: a plain file or an entry in a pack's jar, addressed by URL. */
public class ResourceUrl {
	private final URL url;

	public ResourceUrl(URL url) {
		this.url = url;
	}

	public ResourceUrl(File file) {
		this(toUrl(file));
	}

	private static URL toUrl(File file) {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(file.toString(), e);
		}
	}

	public String getFilePath() {
		String path = url.getPath();
		int bang = path.indexOf("!/");
		return bang >= 0 ? path.substring(bang + 2) : path;
	}

	public boolean isDDS() {
		return getFilePath().toLowerCase().endsWith(".dds");
	}

	public boolean exists() {
		if ("file".equals(url.getProtocol())) {
			return new File(url.getPath()).isFile();
		}
		try (InputStream in = url.openStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public InputStream openStream() throws IOException {
		if ("file".equals(url.getProtocol())) {
			return new FileInputStream(new File(url.getPath()));
		}
		return url.openStream();
	}

	/** The resource named filename in the same folder as this one. */
	public ResourceUrl derive(String filename) {
		try {
			return new ResourceUrl(new URL(url, filename));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(filename, e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceUrl && ((ResourceUrl) o).url.toString().equals(url.toString());
	}

	@Override
	public int hashCode() {
		return url.toString().hashCode();
	}

	@Override
	public String toString() {
		return url.toString();
	}
}

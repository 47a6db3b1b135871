// Stand-in for the mod loader's ModPacks: adds a mod's jar to the client's resource packs, only what the mod uses.
package org.gotti.wurmunlimited.modsupport.packs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * The resource packs mods add to the client, kept here in the order they were added. A later
 * pack overrides an earlier one: {@link #findResource} looks from the last pack back.
 */
public final class ModPacks {

	private static final Logger logger = Logger.getLogger(ModPacks.class.getName());

	/** One added pack: a jar and the name it goes by. */
	public static final class Pack {

		private final String name;
		private final File jar;

		Pack(String name, File jar) {
			this.name = name;
			this.jar = jar;
		}

		public String getName() {
			return name;
		}

		public File getJar() {
			return jar;
		}

		/** A URL of the entry at that path in this pack's jar, or null if the jar has no such entry. */
		public URL getResource(String path) {
			String entry = path.startsWith("/") ? path.substring(1) : path;
			try (ZipFile zip = new ZipFile(jar)) {
				if (zip.getEntry(entry) == null) {
					return null;
				}
				return new URL("jar:" + jar.toURI().toURL() + "!/" + entry);
			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				logger.warning("Pack " + name + ": can't read " + jar + ": " + e);
				return null;
			}
		}
	}

	private static final List<Pack> packs = new ArrayList<Pack>();

	private ModPacks() {
	}

	/**
	 * Adds the jar as a resource pack.
	 *
	 * @param jar the pack's jar
	 * @param name the name the pack goes by; null for the jar's file name without its extension
	 * @throws IllegalArgumentException when the jar is not a readable file
	 */
	public static void addPack(File jar, String name) {
		if (jar == null || !jar.isFile() || !jar.canRead()) {
			throw new IllegalArgumentException("Not a readable pack: " + jar);
		}
		if (name == null) {
			name = jar.getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				name = name.substring(0, dot);
			}
		}
		synchronized (packs) {
			packs.add(new Pack(name, jar));
		}
		logger.info("Added pack " + name + " from " + jar);
	}

	/** The packs added so far, in the order they were added. */
	public static List<Pack> getPacks() {
		synchronized (packs) {
			return Collections.unmodifiableList(new ArrayList<Pack>(packs));
		}
	}

	/** The entry at that path from the last added pack that holds it, or null. */
	public static URL findResource(String path) {
		List<Pack> all = getPacks();
		for (int i = all.size() - 1; i >= 0; i--) {
			URL url = all.get(i).getResource(path);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}

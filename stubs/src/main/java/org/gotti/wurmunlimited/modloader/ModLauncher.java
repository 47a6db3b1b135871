// Stand-in for the mod loader's start (bootstrap): the main a player runs, in the game directory.
package org.gotti.wurmunlimited.modloader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.gotti.wurmunlimited.modloader.classhooks.HookClassLoader;

/**
 * The program's main. It makes the {@link HookClassLoader} over its own class path and runs
 * {@link ModLoader#start} inside it, so the loader's, the mod's and the client's classes are
 * each loaded once, there. It names no other class of theirs, which keeps them out of the
 * application class loader.
 */
public final class ModLauncher {

	private static final String START_CLASS = "org.gotti.wurmunlimited.modloader.ModLoader";

	private ModLauncher() {
	}

	public static void main(String[] args) throws Throwable {
		List<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entry.isEmpty()) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		HookClassLoader loader = new HookClassLoader(urls.toArray(new URL[0]), ModLauncher.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		try {
			Class.forName(START_CLASS, true, loader).getMethod("start", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

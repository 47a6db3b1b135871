// Stand-in for the mod loader's HookManager: the hooks' class pool, only what the mod uses.
package org.gotti.wurmunlimited.modloader.classhooks;

import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.LoaderClassPath;

/**
 * Hands out the one {@link ClassPool} that hooks edit. Started through the loader's main, the
 * pool is the {@link HookClassLoader}'s, whose client classes are defined from it, so an edit
 * made before the client runs is the code that runs. Anywhere else (a plain class path, as in a
 * unit test) it is a pool over this class's loader: hooks can be installed and inspected there,
 * but the classes already on that path stay as they are.
 */
public class HookManager {

	private static final Logger logger = Logger.getLogger(HookManager.class.getName());

	private static HookManager instance;

	private final ClassPool classPool;

	private HookManager(ClassPool classPool) {
		this.classPool = classPool;
	}

	public static synchronized HookManager getInstance() {
		if (instance == null) {
			ClassLoader loader = HookManager.class.getClassLoader();
			if (loader instanceof HookClassLoader) {
				instance = new HookManager(((HookClassLoader) loader).getClassPool());
			} else {
				logger.info("Not started through the hook class loader: edits to the class pool will not reach classes already on the class path");
				ClassPool pool = new ClassPool(false);
				pool.appendClassPath(new LoaderClassPath(loader));
				instance = new HookManager(pool);
			}
		}
		return instance;
	}

	public ClassPool getClassPool() {
		return classPool;
	}
}

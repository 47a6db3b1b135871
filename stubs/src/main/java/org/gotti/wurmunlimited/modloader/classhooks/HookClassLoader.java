// Stand-in for the mod loader's patching class loader: defines the client's classes from the hook pool.
package org.gotti.wurmunlimited.modloader.classhooks;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

/**
 * The one class loader of the mod, the loader and the client. It is child-first for their
 * packages, so each of their classes exists once, here, and never in the application class
 * loader; every other class (the JDK, javassist, LWJGL, JavaFX, vecmath) comes from the parent.
 *
 * <p>The client's classes ({@code com.torrodex.*}) are defined lazily from the {@link ClassPool}
 * that hooks edit, as bytecode taken from the pool when a class is first loaded, so the patched
 * code is what runs. A class the pool made at run time (makeClass) and that no jar holds is
 * defined from the pool too. The mod's and the loader's classes are defined from their jars.
 *
 * <p>Only {@link #BOOTSTRAP} classes, the ones that exist before this loader does, are left to
 * the parent.
 */
public class HookClassLoader extends URLClassLoader {

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private static final Logger logger = Logger.getLogger(HookClassLoader.class.getName());

	/** The client's packages: defined from the pool. */
	private static final String CLIENT_PREFIX = "com.torrodex.";

	/** Packages defined by this loader rather than by its parent. */
	private static final String[] OWN_PREFIXES = { CLIENT_PREFIX, "com.torlenor.", "org.gotti.wurmunlimited." };

	/** The classes that start this loader: they live in the parent only. */
	private static final String[] BOOTSTRAP = {
		"org.gotti.wurmunlimited.modloader.ModLauncher",
		HookClassLoader.class.getName(),
	};

	private final ClassPool classPool;

	/** Set once the mods' init has run; a client class loaded before that can't be patched any more. */
	private volatile boolean initDone;

	public HookClassLoader(URL[] urls, ClassLoader parent) {
		super("hooks", urls, parent);
		classPool = new ClassPool(false);
		// Class files are read through this loader's resources: the JDK's, the libraries' and
		// the jars on its path, unpatched.
		classPool.appendClassPath(new LoaderClassPath(this));
	}

	/** The pool the hooks edit and this loader defines the client's classes from. */
	public ClassPool getClassPool() {
		return classPool;
	}

	/** Adds a jar or class folder to this loader's (and so the pool's) path. */
	public void addPath(File file) throws IOException {
		addURL(file.toURI().toURL());
	}

	/** Called by the start once every mod's init has returned. */
	public void initDone() {
		initDone = true;
	}

	public boolean isInitDone() {
		return initDone;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				if (isOwn(name)) {
					c = name.startsWith(CLIENT_PREFIX) ? defineFromPool(name) : findOwn(name);
				} else {
					try {
						c = getParent().loadClass(name);
					} catch (ClassNotFoundException e) {
						// A class made in the pool at run time, in a package of its own.
						c = defineFromPool(name);
					}
				}
				if (c == null) {
					throw new ClassNotFoundException(name);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private static boolean isOwn(String name) {
		for (String bootstrap : BOOTSTRAP) {
			if (name.equals(bootstrap) || name.startsWith(bootstrap + "$")) {
				return false;
			}
		}
		for (String prefix : OWN_PREFIXES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** A mod or loader class from its jar, or else one the pool made. */
	private Class<?> findOwn(String name) throws ClassNotFoundException {
		try {
			return findClass(name);
		} catch (ClassNotFoundException e) {
			return defineFromPool(name);
		}
	}

	/** Takes the class's bytecode, hooks applied, from the pool; null if the pool has no such class. */
	private Class<?> defineFromPool(String name) throws ClassNotFoundException {
		byte[] bytecode;
		synchronized (classPool) {
			CtClass ctClass = classPool.getOrNull(name);
			if (ctClass == null) {
				return null;
			}
			try {
				bytecode = ctClass.toBytecode();
			} catch (IOException | CannotCompileException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
		if (!initDone && name.startsWith(CLIENT_PREFIX)) {
			// A hook that then edits it finds it frozen and fails init; until then this is only of note.
			logger.fine("Client class " + name + " is loaded before init has ended: a hook on it can no longer install");
			logger.log(Level.FINE, name + " loaded from here", new Throwable());
		}
		return defineClass(name, bytecode, 0, bytecode.length);
	}
}

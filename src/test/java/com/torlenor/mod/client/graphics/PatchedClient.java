/*
 * The mod's start as the loader runs it, once for the tests that need the patched client: a class
 * loader over the code sources of the mod, the stand-ins and the libraries (the platform loader as
 * its parent, so nothing comes from the tests' class path), the loader's HookClassLoader inside it,
 * and in there the real SkloGraphics.configure over the shipped mods/skloGraphics.properties and
 * init(). Javassist is loaded with its ExprEditor patched to count each editor's replacements, and
 * the warnings logged while init runs are kept.
 */
package com.torlenor.mod.client.graphics;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.gotti.wurmunlimited.modloader.classhooks.HookClassLoader;

public final class PatchedClient {

	/** The shipped settings, from the tests' working directory (mod/target/game). */
	static final Path SHIPPED_PROPERTIES = Paths.get("../../../mods/skloGraphics.properties");

	/**
	 * Loggers of the start-up jobs init runs ahead of the hooks (update check, steam app id,
	 * launch config and its restart notice, GPU preference). Their warnings aren't hooks'; every
	 * other logger's warning during init is.
	 */
	private static final List<String> START_UP_JOB_LOGGERS = Arrays.asList(
			"com.torlenor.mod.client.graphics.update.",
			"com.torlenor.mod.client.graphics.core.SteamAppId",
			"com.torlenor.mod.client.graphics.core.LaunchConfigMemory",
			"com.torlenor.mod.client.graphics.core.GpuPreference");

	private static PatchedClient started;

	/** The hook class loader: the mod's classes and the client's, patched by init. */
	public final ClassLoader loader;
	/** What init threw, or null. */
	public final Throwable initFailure;
	/** Warnings logged during init, "logger: message". */
	public final List<String> hookWarnings;
	/** Each ExprEditor class init ran, with the replacements it made over all its methods. */
	public final Map<Class<?>, Integer> replacementsByEditor;

	private PatchedClient(ClassLoader loader, Throwable initFailure, List<String> hookWarnings, Map<Class<?>, Integer> replacements) {
		this.loader = loader;
		this.initFailure = initFailure;
		this.hookWarnings = hookWarnings;
		this.replacementsByEditor = replacements;
	}

	/** The one start, made on first use. */
	public static synchronized PatchedClient get() throws Exception {
		if (started == null) {
			started = start();
		}
		return started;
	}

	/** A class of the patched client or the mod, as the running program has it. */
	public Class<?> load(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	/** Calls the public method of that name whose parameters take these arguments (static: target is a Class). */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
				try {
					return m.invoke(target instanceof Class ? null : target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	/** The value of the object's own field of that name, whatever its access. */
	public static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static boolean accepts(Class<?>[] params, Object[] args) {
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			Class<?> p = params[i] == int.class ? Integer.class : params[i] == boolean.class ? Boolean.class : params[i];
			if (args[i] != null && !p.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static PatchedClient start() throws Exception {
		List<URL> classPath = new ArrayList<>(List.of(codeSource(SkloGraphics.class)));
		classPath.addAll(libraries());
		URL[] path = classPath.toArray(new URL[0]);
		Map<String, byte[]> counting = countingJavassist();
		// Stands where the application class loader stands under ModLauncher: the libraries come
		// from here, with javassist's counting classes in place of its own.
		ClassLoader application = new URLClassLoader(path, ClassLoader.getPlatformClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				byte[] bytecode = counting.get(name);
				return bytecode != null ? defineClass(name, bytecode, 0, bytecode.length) : super.findClass(name);
			}
		};
		Class<?> hookLoaderClass = application.loadClass(HookClassLoader.class.getName());
		ClassLoader hooks = (ClassLoader) hookLoaderClass.getConstructor(URL[].class, ClassLoader.class).newInstance(path, application);

		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(SHIPPED_PROPERTIES)) {
			properties.load(in);
		}
		// No update check: nothing leaves the machine.
		properties.setProperty("autoUpdate", "false");

		// The game directory already holds a launch config at the floors, so init neither
		// changes it nor shows the restart notice.
		Path launchConfig = Paths.get("LaunchConfig.ini");
		Path steamAppId = Paths.get("steam_appid.txt");
		boolean ownLaunchConfig = !Files.exists(launchConfig);
		boolean ownSteamAppId = !Files.exists(steamAppId);
		if (ownLaunchConfig) {
			Files.write(launchConfig, "[Memory]\nInitialHeap=1024m\nMaxHeapSize=4096m\n".getBytes(StandardCharsets.UTF_8));
		}

		Thread thread = Thread.currentThread();
		ClassLoader context = thread.getContextClassLoader();
		thread.setContextClassLoader(hooks);
		Logger root = Logger.getLogger("");
		WarningLog warnings = new WarningLog();
		Throwable failure = null;
		try {
			Class<?> sklo = Class.forName(SkloGraphics.class.getName(), true, hooks);
			Object mod = sklo.getDeclaredConstructor().newInstance();
			sklo.getMethod("configure", Properties.class).invoke(mod, properties);
			root.addHandler(warnings);
			try {
				sklo.getMethod("init").invoke(mod);
			} catch (InvocationTargetException e) {
				failure = e.getCause();
			} finally {
				root.removeHandler(warnings);
			}
			hookLoaderClass.getMethod("initDone").invoke(hooks);
		} finally {
			thread.setContextClassLoader(context);
			if (ownLaunchConfig) {
				Files.deleteIfExists(launchConfig);
			}
			if (ownSteamAppId) {
				Files.deleteIfExists(steamAppId);
			}
		}
		@SuppressWarnings("unchecked")
		Map<Class<?>, Integer> replacements = (Map<Class<?>, Integer>) application.loadClass("javassist.expr.ExprEditor").getField("replacements").get(null);
		return new PatchedClient(hooks, failure, Collections.unmodifiableList(warnings.lines), Collections.unmodifiableMap(new HashMap<>(replacements)));
	}

	/**
	 * Javassist's ExprEditor and expressions, changed so that each replace (and a handler's
	 * insertBefore) counts, and ExprEditor.doit, which every instrument call runs per method,
	 * adds the count to the editor's class.
	 */
	private static Map<String, byte[]> countingJavassist() throws Exception {
		ClassPool pool = new ClassPool(true);
		Map<String, byte[]> classes = new HashMap<>();
		CtClass editor = pool.get("javassist.expr.ExprEditor");
		editor.addField(CtField.make("public static int replaced;", editor));
		editor.addField(CtField.make("public static java.util.Map replacements = new java.util.HashMap();", editor));
		CtMethod doit = editor.getDeclaredMethod("doit", new CtClass[] { pool.get("javassist.CtClass"), pool.get("javassist.bytecode.MethodInfo") });
		CtMethod counted = CtNewMethod.copy(doit, editor, null);
		doit.setName("doitUncounted");
		counted.setBody("{ int before = replaced; boolean changed = doitUncounted($1, $2);"
				+ " Integer sum = (Integer) replacements.get(getClass());"
				+ " replacements.put(getClass(), Integer.valueOf((sum == null ? 0 : sum.intValue()) + replaced - before));"
				+ " return changed; }");
		editor.addMethod(counted);
		for (String expression : new String[] { "MethodCall", "FieldAccess", "NewExpr", "NewArray", "Cast", "Instanceof", "Handler" }) {
			CtClass c = pool.get("javassist.expr." + expression);
			for (CtMethod m : c.getDeclaredMethods()) {
				if (m.getName().equals("replace") || m.getName().equals("insertBefore")) {
					m.insertBefore("javassist.expr.ExprEditor.replaced++;");
				}
			}
			classes.put(c.getName(), c.toBytecode());
		}
		classes.put(editor.getName(), editor.toBytecode());
		return classes;
	}

	/** Where the stand-ins and each library the client and the mod use are loaded from. */
	public static List<URL> libraries() {
		return List.of(
			codeSource(HookClassLoader.class),
			codeSource(ClassPool.class),
			codeSource(org.lwjgl.LWJGLException.class),
			codeSource(org.lwjgl.util.vector.Vector4f.class),
			codeSource(javax.vecmath.Vector3f.class),
			codeSource(javafx.beans.property.Property.class),
			codeSource(javafx.scene.Node.class),
			codeSource(javafx.scene.control.Control.class));
	}

	private static URL codeSource(Class<?> c) {
		return c.getProtectionDomain().getCodeSource().getLocation();
	}

	/** Keeps warnings (and worse) of every logger but the start-up jobs'. */
	private static final class WarningLog extends Handler {
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void publish(LogRecord record) {
			String name = String.valueOf(record.getLoggerName());
			if (record.getLevel().intValue() < Level.WARNING.intValue()) {
				return;
			}
			for (String job : START_UP_JOB_LOGGERS) {
				if (name.startsWith(job)) {
					return;
				}
			}
			lines.add(name + ": " + record.getMessage() + (record.getThrown() != null ? " (" + record.getThrown() + ")" : ""));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}

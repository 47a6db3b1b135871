/*
 * Test support for the update job, generated at run time and kept in a temporary folder: a
 * throwaway EC key pair whose public half lies as patreon/public-key.pem in a folder placed before
 * the mod's classes (where ModResources finds the jar's resources), release zips in the published
 * layout signed with it, the game's starts as fresh class loaders over the installed jar, and the
 * mod's programs run as their own processes the way AutoUpdate starts UpdateHelper.
 */
package com.torlenor.mod.client.graphics.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class SignedRelease {

	/** The installed jar, relative to the game directory (the tests' working directory). */
	static final Path INSTALLED_JAR = Paths.get("mods", "skloGraphics", "SkloGraphics.jar");

	/** The signing key of this run; its public half is the one the mod trusts. */
	final KeyPair keys;
	/** The class path folder holding patreon/public-key.pem. */
	final Path keyDir;
	/** java.io.tmpdir of the programs run by {@link #java}. */
	final Path programTmp;
	private final Path outputs;
	private final Path classes;

	SignedRelease(Path root) throws IOException, GeneralSecurityException {
		keys = newKeys();
		keyDir = Files.createDirectories(root.resolve("key"));
		programTmp = Files.createDirectories(root.resolve("tmp"));
		outputs = Files.createDirectories(root.resolve("out"));
		Path pem = Files.createDirectories(keyDir.resolve("patreon")).resolve("public-key.pem");
		Files.writeString(pem, "-----BEGIN PUBLIC KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n");
		try {
			classes = Paths.get(AutoUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			throw new IOException("cannot find the mod's classes", e);
		}
	}

	static KeyPair newKeys() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	/** A mod jar as far as the update looks into it: its build info. */
	static byte[] jar(String version, String channel) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			z.putNextEntry(new ZipEntry("com/torlenor/mod/client/graphics/update/build.properties"));
			z.write(("version=" + version + "\nchannel=" + channel + "\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		return bytes.toByteArray();
	}

	/**
	 * Writes folder/SkloGraphics-&lt;version&gt;.zip: the manifest names jar and properties and is
	 * signed by signer; the zip carries jar and shippedProperties.
	 */
	static Path zip(Path folder, String version, byte[] jar, byte[] properties, byte[] shippedProperties,
			PrivateKey signer) throws IOException, GeneralSecurityException {
		String manifest = "format=1\nversion=" + version
				+ "\njar.name=SkloGraphics.jar\njar.size=" + jar.length + "\njar.sha256=" + sha256(jar)
				+ "\nproperties.name=skloGraphics.properties\nproperties.size=" + properties.length
				+ "\nproperties.sha256=" + sha256(properties) + "\n";
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(signer);
		s.update("SKLOGRAPHICS-UPDATE-V1\n".getBytes(StandardCharsets.US_ASCII));
		s.update(manifest.getBytes(StandardCharsets.UTF_8));
		Path zip = Files.createDirectories(folder).resolve("SkloGraphics-" + version + ".zip");
		try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("skloGraphics/SkloGraphics.jar"));
			z.write(jar);
			z.putNextEntry(new ZipEntry("skloGraphics.properties"));
			z.write(shippedProperties);
			z.setComment(Base64.getEncoder().encodeToString(manifest.getBytes(StandardCharsets.UTF_8)) + " "
					+ Base64.getEncoder().encodeToString(s.sign()));
		}
		return zip;
	}

	private static String sha256(byte[] data) throws GeneralSecurityException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/** The exit status and the merged output of a program run. */
	record Run(int exit, String output) {
	}

	/** Runs a main of the mod in its own JVM in workDir, with the key folder before the mod's classes. */
	Run java(Path workDir, String main, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-Djava.io.tmpdir=" + programTmp,
				"-cp", keyDir + File.pathSeparator + classes, main));
		cmd.addAll(Arrays.asList(args));
		Path out = Files.createTempFile(outputs, "run", ".txt");
		Process p = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException(main + " did not end within 60 s: " + Files.readString(out));
		}
		return new Run(p.exitValue(), Files.readString(out));
	}

	/** One start of the game: the mod loaded afresh, the installed jar before its classes. */
	GameStart start() throws IOException {
		return new GameStart(new URLClassLoader(new URL[] { keyDir.toUri().toURL(),
				INSTALLED_JAR.toAbsolutePath().toUri().toURL(), classes.toUri().toURL() },
				ClassLoader.getPlatformClassLoader()));
	}

	/** AutoUpdate's calls from the game (init, runGame, the HUD's notice) in one start. */
	static final class GameStart implements AutoCloseable {
		private final URLClassLoader loader;

		private GameStart(URLClassLoader loader) {
			this.loader = loader;
		}

		void run(boolean autoUpdate) throws Exception {
			call("run", new Class<?>[] { boolean.class }, autoUpdate);
		}

		void markBooted() throws Exception {
			call("markBooted", new Class<?>[0]);
		}

		String takeNotice() throws Exception {
			return (String) call("takeNotice", new Class<?>[0]);
		}

		private Object call(String name, Class<?>[] types, Object... args) throws Exception {
			Method m = loader.loadClass(AutoUpdate.class.getName()).getMethod(name, types);
			try {
				return m.invoke(null, args);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}

		@Override
		public void close() throws IOException {
			loader.close();
		}
	}
}

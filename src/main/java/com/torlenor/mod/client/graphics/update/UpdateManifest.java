/*
 * Defines the signed release manifest and the checks built on it. verifyZip reads the Base64
 * manifest and signature from the zip comment and passes them to verifyAndParse. It then extracts
 * the jar and the properties file with the manifest's sizes as caps, hashes them with checkFile
 * and writes the manifest and signature beside them; UpdateHelper.install reads and verifies this
 * staging layout again. loadKey supplies the EC key, and isVersion and compareVersions work on the
 * version format the parser accepts. main runs the whole check on a release zip inside a temporary
 * directory that is always deleted.
 */
package com.torlenor.mod.client.graphics.update;

import com.torlenor.mod.client.graphics.core.ModResources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The signed statement that a downloaded release belongs together.
 *
 * <p>A release asset is a zip whose comment carries the manifest and its
 * signature. Verifying it means: the manifest carries a valid signature, and
 * the jar and properties file extracted from the zip have the sizes and hashes
 * the manifest names.
 */
public final class UpdateManifest {

  /** Prefixed to the manifest before signing, so the signature can only ever
   * validate an update manifest and nothing else. */
  public static final String SIGNATURE_DOMAIN = "SKLOGRAPHICS-UPDATE-V1\n";

  /**
   * The manifest must name exactly these files, and extraction writes under these names whatever
   * the zip calls its entries.
   */
  public static final String JAR_NAME = "SkloGraphics.jar";
  public static final String PROPERTIES_NAME = "skloGraphics.properties";
  public static final String MANIFEST_NAME = "manifest.txt";
  public static final String SIGNATURE_NAME = "manifest.sig";

  /** The zip entry of the jar; it is extracted under {@link #JAR_NAME}. */
  public static final String ZIP_JAR_ENTRY = "skloGraphics/" + JAR_NAME;

  /** Upper bounds for the sizes named in the manifest and for the release zip. */
  public static final long MAX_JAR_BYTES = 64L * 1024 * 1024;
  public static final long MAX_PROPERTIES_BYTES = 2L * 1024 * 1024;
  /**
   * The zip limit is 64 MiB + 2 MiB + 1 MiB = 67 MiB, which is 70,254,592 bytes.
   */
  public static final long MAX_ZIP_BYTES =
      MAX_JAR_BYTES + MAX_PROPERTIES_BYTES + 1024 * 1024;
  /**
   * Both limits are checked before the signature is computed, so oversized input is rejected
   * without being hashed.
   */
  public static final int MAX_MANIFEST_BYTES = 16 * 1024;
  public static final int MAX_SIGNATURE_BYTES = 512;

  private static final Pattern VERSION =
      Pattern.compile("^\\d{1,6}(\\.\\d{1,6}){1,3}$");
  /**
   * Only lowercase hex is accepted, which matches the lowercase output of sha256, so checkFile's
   * string comparison cannot fail on letter case alone.
   */
  private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");

  public final String version;
  public final long jarSize;
  public final String jarSha256;
  public final long propertiesSize;
  public final String propertiesSha256;

  private UpdateManifest(String version, long jarSize, String jarSha256,
                         long propertiesSize, String propertiesSha256) {
    this.version = version;
    this.jarSize = jarSize;
    this.jarSha256 = jarSha256;
    this.propertiesSize = propertiesSize;
    this.propertiesSha256 = propertiesSha256;
  }

  /**
   * Checks the signature and parses the manifest. Nothing of the result may be
   * used before this returned without an exception.
   */
  public static UpdateManifest verifyAndParse(byte[] manifest, byte[] signature,
                                              PublicKey key)
      throws IOException {
    if (manifest == null || signature == null || key == null) {
      throw new IOException("missing manifest, signature or key");
    }
    if (manifest.length > MAX_MANIFEST_BYTES || signature.length > MAX_SIGNATURE_BYTES) {
      throw new IOException("manifest or signature too large");
    }
    try {
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      // The signed bytes are exactly the domain prefix followed by the manifest, in this order.
      verifier.update(SIGNATURE_DOMAIN.getBytes(StandardCharsets.US_ASCII));
      verifier.update(manifest);
      if (!verifier.verify(signature)) {
        throw new IOException("signature invalid");
      }
    } catch (IOException e) {
      // The "signature invalid" exception passes through unchanged, while any other failure, such
      // as a bad key or a malformed signature encoding, is wrapped into an IOException.
      throw e;
    } catch (Exception e) {
      // Any JCA failure here means the update is not trusted - never proceed.
      throw new IOException("signature invalid: " + e);
    }

    // Only a manifest with a valid signature is parsed.
    Map<String, String> fields = new LinkedHashMap<String, String>();
    String text = new String(manifest, StandardCharsets.UTF_8);
    // Lines are split on "\n" only, so a trailing "\r" stays in the value and then fails the
    // version, size or hash checks. Unknown keys are kept and ignored.
    for (String line : text.split("\n", -1)) {
      if (line.isEmpty()) {
        continue;
      }
      int eq = line.indexOf('=');
      // This rejects lines without "=" and lines with an empty key. The value may itself contain
      // "=", because only the first "=" splits.
      if (eq <= 0) {
        throw new IOException("malformed manifest line");
      }
      String k = line.substring(0, eq);
      // A repeated key is rejected, so a signed manifest can only ever be read one way.
      if (fields.put(k, line.substring(eq + 1)) != null) {
        throw new IOException("duplicate manifest key " + k);
      }
    }

    // The format field must be exactly "1".
    if (!"1".equals(fields.get("format"))) {
      throw new IOException("unsupported manifest format");
    }
    String version = require(fields, "version");
    if (!VERSION.matcher(version).matches()) {
      throw new IOException("bad version");
    }
    if (!JAR_NAME.equals(fields.get("jar.name"))
        || !PROPERTIES_NAME.equals(fields.get("properties.name"))) {
      throw new IOException("unexpected file names");
    }
    // A size must be a positive number no larger than its cap, so "0", "-5" and "abc" are all
    // rejected.
    long jarSize = size(require(fields, "jar.size"), MAX_JAR_BYTES);
    long propertiesSize = size(require(fields, "properties.size"), MAX_PROPERTIES_BYTES);
    String jarSha = require(fields, "jar.sha256");
    String propertiesSha = require(fields, "properties.sha256");
    if (!SHA256.matcher(jarSha).matches() || !SHA256.matcher(propertiesSha).matches()) {
      throw new IOException("bad sha256");
    }
    return new UpdateManifest(version, jarSize, jarSha, propertiesSize, propertiesSha);
  }


  /** The asset name for that release. */
  public static String zipName(String version) {
    // For example, "1.2.3" gives "SkloGraphics-1.2.3.zip".
    return "SkloGraphics-" + version + ".zip";
  }

  /**
   * Verifies the release zip and extracts it into {@code dir}.
   *
   * <p>The zip comment carries the manifest and its signature, both Base64,
   * so a single downloaded file is enough. The extracted jar and properties
   * file are checked against the manifest, and the manifest and signature are
   * written next to them.
   */
  public static UpdateManifest verifyZip(File zip, File dir, PublicKey key)
      throws IOException {
    try (ZipFile z = new ZipFile(zip)) {
      String comment = z.getComment();
      // After trimming, the comment must split into exactly two parts on single spaces. A double
      // space produces an empty third part and is rejected.
      String[] parts = comment == null ? new String[0] : comment.trim().split(" ");
      if (parts.length != 2) {
        throw new IOException("zip carries no signature");
      }
      byte[] manifest;
      byte[] signature;
      try {
        manifest = Base64.getDecoder().decode(parts[0]);
        signature = Base64.getDecoder().decode(parts[1]);
      } catch (IllegalArgumentException badEncoding) {
        throw new IOException("zip signature unreadable");
      }

      // The signature is verified before anything is extracted, so a zip without a valid signature
      // writes no file into dir.
      UpdateManifest m = verifyAndParse(manifest, signature, key);

      File jar = new File(dir, JAR_NAME);
      File properties = new File(dir, PROPERTIES_NAME);
      // The jar is read from the "skloGraphics/" folder of the zip, and the properties file from
      // the zip's root.
      extract(z, ZIP_JAR_ENTRY, jar, m.jarSize);
      extract(z, PROPERTIES_NAME, properties, m.propertiesSize);

      // The zip bytes are not covered by the signature. The extracted files
      // are, so they must be the files the manifest names.
      m.checkFile(jar, m.jarSize, m.jarSha256);
      m.checkFile(properties, m.propertiesSize, m.propertiesSha256);

      // The manifest and signature are written only after both files have passed, so UpdateHelper
      // can verify the staging directory on its own later.
      Files.write(new File(dir, MANIFEST_NAME).toPath(), manifest);
      Files.write(new File(dir, SIGNATURE_NAME).toPath(), signature);
      return m;
    }
  }

  private static void extract(ZipFile z, String entry, File target,
                              long size)
      throws IOException {
    ZipEntry e = z.getEntry(entry);
    if (e == null) {
      throw new IOException("zip lacks " + entry);
    }
    // The target is created or truncated. The byte count is compared before each write, so at most
    // size bytes reach the disk. A shorter entry passes here and is caught by checkFile's exact
    // size check.
    try (InputStream in = z.getInputStream(e)) {
      try (OutputStream out = Files.newOutputStream(target.toPath())) {
        byte[] buf = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
          total += n;
          if (total > size) {
            // Bails out instead of filling the disk.
            throw new IOException(entry + " is larger than the manifest says");
          }
          out.write(buf, 0, n);
        }
      }
    }
  }

  public static boolean isVersion(String v) {
    return v != null && VERSION.matcher(v).matches();
  }

  /**
   * Compares two versions segment by segment as numbers, so
   * {@code "2.1" < "2.1.4" < "2.10"}. A missing segment counts as zero.
   */
  public static int compareVersions(String first, String second) {
    // Both strings must hold only digits and dots, as isVersion ensures, or parseLong throws.
    // "2.1" against "2.10" compares 1 with 10 and gives -1, while "2.1" against "2.1.0" gives 0.
    String[] x = first.split("\\.");
    String[] y = second.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length ? Long.parseLong(x[i]) : 0L;
      long q = i < y.length ? Long.parseLong(y[i]) : 0L;
      if (p != q) {
        return p < q ? -1 : 1;
      }
    }
    return 0;
  }

  /** The update key the jar ships with. */
  public static PublicKey loadKey() throws IOException {
    // The PEM header, footer and all whitespace are stripped, and the rest is decoded as an X.509
    // EC public key. A missing resource and any decoding failure both surface as IOException.
    String pem = ModResources.readText("patreon/public-key.pem");
    if (pem == null) {
      throw new IOException("public key missing");
    }
    try {
      String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "")
          .replace("-----END PUBLIC KEY-----", "")
          .replaceAll("\\s", "");
      return KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    } catch (Exception e) {
      throw new IOException("public key unreadable: " + e);
    }
  }


  public static String sha256(File f) throws IOException {
    try {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The file is streamed in 64 KiB chunks and turned into 64 lowercase hex characters, the
        // form the SHA256 pattern requires.
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
          md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
          sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
      }
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e); // Every JVM is required to support SHA-256.
    }
  }

  /** Fails unless the file has exactly this size and hash. */
  public void checkFile(File f, long expectedSize, String expectedSha) throws IOException {
    // The size is checked first, which is cheap and avoids hashing a wrong file. A directory or a
    // missing file fails as "wrong size".
    if (!f.isFile() || f.length() != expectedSize) {
      throw new IOException(f.getName() + " has the wrong size");
    }
    if (!expectedSha.equals(sha256(f))) {
      throw new IOException(f.getName() + " hash mismatch");
    }
  }


  private static String require(Map<String, String> fields, String key) throws IOException {
    String v = fields.get(key);
    // An empty value counts as missing.
    if (v == null || v.isEmpty()) {
      throw new IOException("manifest lacks " + key);
    }
    return v;
  }

  private static long size(String v, long max) throws IOException {
    try {
      long n = Long.parseLong(v);
      if (n <= 0 || n > max) {
        throw new IOException("size out of range");
      }
      return n;
    } catch (NumberFormatException e) {
      throw new IOException("bad size");
    }
  }


  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: UpdateManifest <release zip>");
      System.exit(2);
    }
    File dir = Files.createTempDirectory("sklographics-verify").toFile();
    try {
      UpdateManifest manifest = verifyZip(new File(args[0]), dir, loadKey());
      // The extracted jar must also report the version the manifest names.
      String[] own = AutoUpdate.readBuildInfo(new File(dir, JAR_NAME));
      // The jar's build info must report the manifest's version together with the "release" flag.
      // Any exception escapes main, so the run ends with a stack trace instead of printing "OK".
      if (!manifest.version.equals(own[0]) || !"release".equals(own[1])) {
        throw new IOException("jar reports " + own[0] + "/" + own[1]
            + ", manifest says " + manifest.version + "/release");
      }
      System.out.println("OK " + manifest.version);
    } finally {
      // The temporary directory is deleted whether the check passes or fails.
      AutoUpdate.deleteTree(dir);
    }
  }
}

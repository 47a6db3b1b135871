/*
 * Fills a large set of public static settings, covering rendering, weather, shadows, water,
 * foliage, fauna, camera, animation and interface toggles, from the mod's Properties and writes
 * each resulting value to the log. A quality preset is read first and applied. The same properties
 * and the preset's level then go to ManagedSettings. Every later key is parsed with the field's
 * current value as its fallback, so a missing key keeps whatever the initializer or the preset
 * left there. Reads and log lines are grouped in blocks, and all values are final once configure
 * returns.
 */
package com.torlenor.mod.client.graphics;
import com.torlenor.mod.client.graphics.core.LoggingConfig;
import com.torlenor.mod.client.graphics.core.ManagedSettings;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import java.util.Properties;
import java.util.logging.Logger;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

/**
 * Every setting lives in a public static field, so one copy exists per class loader and any code
 * can read or overwrite it. configure is the only writer here and is meant to run once, before the
 * values are used. Until it runs, the field initializers below are the effective values.
 */
public class SkloGraphics implements WurmClientMod, Configurable, Initable {

	/**
	 * One shared logger for the class. configure writes every parsed setting to it at INFO level,
	 * and each message string is built by concatenation even when INFO output is turned off.
	 */
	public static Logger logger = Logger.getLogger(SkloGraphics.class.getName());

	/**
	 * The recording settings are read late in configure, between the screenshot scale and the
	 * depth-of-field aperture. Their two int keys are trimmed before parsing and the others are
	 * not.
	 */
	public static int recordFps = 30;
	/**
	 * recordQuality goes through the same trim-then-parseInt path as recordFps. A decimal such as
	 * "18.5" therefore throws NumberFormatException instead of being rounded.
	 */
	public static int recordQuality = 18;
	/**
	 * The empty default is significant. After trimming, an empty or whitespace-only path is logged
	 * as "(auto)", while the field itself stays an empty string for its readers.
	 */
	public static String recordFfmpegPath = "";

	/**
	 * The pom defaults below are fallbacks only. The terrain POM block in configure re-reads each
	 * one from properties, so a key present in the file always wins over these values and over
	 * anything the quality preset wrote.
	 */
	static public float pomStrength = 2.1f;
	static public float pomRadius = 240.0f;
	/**
	 * The default full-quality radius of 64 sits inside pomRadius at 240. configure keeps no such
	 * relation itself, so a file can set the inner radius above the outer one without any error
	 * here.
	 */
	static public float pomFullQualityRadius = 64.0f;
	/**
	 * pomMaxSteps at 24 and pomMinSteps at 8 are parsed independently with Integer.parseInt.
	 * Neither is clamped, and nothing here keeps the minimum at or below the maximum.
	 */
	static public int   pomMaxSteps = 24;
	static public int   pomMinSteps = 8;
	/**
	 * This is an int key, so "5.0" in the file throws NumberFormatException. A float key such as
	 * pomDetailSize would accept the same text.
	 */
	static public int   pomRefineSteps = 5;
	static public float pomDetailSize = 0.012f;
	static public float pomBlurSize = 0.1f;
	static public float pomNormalSmoothing = 3.0f;
	static public float pomHeightBlurRadius = 1.5f;
	static public float pomGrooveLow = 0.0f;

	/**
	 * The default preset name is read first in configure and passed unchanged to both
	 * applyQualityPreset and qualityLevel. Whatever string the file holds, including one no preset
	 * matches, reaches those two calls as written.
	 */
	public static String qualityPreset = "Ultra";
	/**
	 * SSAO values are parsed as one block and then logged as one block. If any SSAO key fails to
	 * parse, none of the SSAO log lines appear.
	 */
	public static boolean useSSAO = true;
	public static float ssaoRadius = 1.5f;
	public static float ssaoBias = 0.02f;
	public static float ssaoIntensity = 1.5f;
	/**
	 * ssaoDirections and ssaoSteps are ints, unlike the surrounding float SSAO values. Writing
	 * "3.0" for them fails the parse.
	 */
	public static int ssaoDirections = 3;
	public static int ssaoSteps = 8;
	/**
	 * The defaults keep ssaoFadeStart at 120 below ssaoFadeEnd at 220. configure copies both
	 * values straight from the file without comparing them.
	 */
	public static float ssaoFadeStart = 120.0f;
	public static float ssaoFadeEnd = 220.0f;
	public static float ssaoDirectLight = 0.75f;
	public static boolean ssaoOnTrees = true;
	public static boolean treeEdgeFix = true;
	/**
	 * The three terrain-bake values and debugLoadTrace share one combined log line, written right
	 * after their reads.
	 */
	public static boolean useTerrainBakeBudget = true;
	public static float terrainBakeBudgetMs = 4.0f;
	public static int terrainNearLods = 2;
	public static boolean debugLoadTrace = false;
	/**
	 * The post-process group, from usePostProcess through the volumetric cloud values, is read in
	 * one long run before any of it is logged. A parse failure anywhere in that run therefore
	 * suppresses every log line of the group, including the lines for keys that parsed
	 * successfully.
	 */
	public static boolean usePostProcess = true;
	public static boolean useFXAA = true;
	public static boolean useBloom = true;
	public static float   bloomThreshold = 0.65f;
	public static float   bloomKnee = 0.30f;
	public static float   bloomIntensity = 0.15f;
	public static boolean useVignette = true;
	public static float   vignetteStrength = 0.10f;
	public static float   vignetteSoftness = 0.5f;
	public static boolean useColorGrade = true;
	public static float   colorSaturation = 1.5f;
	public static float   colorContrast = 1.2f;
	public static boolean useSharpen = true;
	public static float   sharpenAmount = 0.4f;
	/**
	 * The default gamma is 1.35. Like the other floats, the value is taken from the file exactly
	 * as parsed, with no lower bound, so zero or a negative number passes through.
	 */
	public static float   gamma = 1.35f;
	public static boolean useFilmicTonemap = true;
	public static boolean useHDRLighting = true;
	public static float   tonemapShoulder = 0.85f;
	public static float   tonemapToe = 0.06f;
	public static float   bloomScatter = 0.20f;
	public static boolean useLensDirt = true;
	public static float   lensDirtIntensity = 0.60f;
	public static boolean useFilmGrain = true;
	public static float   filmGrainStrength = 0.02f;
	public static boolean useSplitToning = true;
	public static float   splitToneStrength = 1.0f;
	public static boolean useChromaticAberration = true;
	/**
	 * Float.parseFloat reads scientific notation, so "7e-4" and "0.0007" set the same value.
	 * Float.toString may print the default in either notation, and both forms parse back to the
	 * identical float.
	 */
	public static float   chromaticAberrationStrength = 0.0007f;
	public static boolean useBloodScreenEffect = true;
	public static float   bloodScreenIntensity = 1.0f;
	/**
	 * bloodScreenHealthThreshold is parsed as a plain float without clamping. A file value of 2 or
	 * -1 is kept exactly as written.
	 */
	public static float   bloodScreenHealthThreshold = 0.2f;

	/**
	 * screenshotScale is read among the depth-of-field keys and logged in that block, despite
	 * being declared here next to them.
	 */
	public static float   screenshotScale = 2.0f;
	/**
	 * This is one of the few feature toggles that defaults to false. Without a
	 * "useDepthOfField=true" line in the file or a preset that changes it, the field stays false.
	 */
	public static boolean useDepthOfField = false;
	public static boolean dofAutoFocus = true;
	public static float   dofFocusSpeed = 6.0f;
	public static float   dofFocusDistance = 15.0f;
	public static float   dofFocusTolerance = 0.15f;
	public static float   dofAperture = 1.0f;
	public static float   dofMaxBlur = 1.0f;
	public static float   dofEdgeStart = 0.95f;
	/**
	 * dofBokehQuality is an int key and is parsed with Integer.parseInt, while all its
	 * depth-of-field neighbours are floats or booleans.
	 */
	public static int     dofBokehQuality = 32;
	public static float   dofBokehBrightness = 1.5f;
	public static boolean dofNearBlur = true;
	public static boolean dofSkyBlur = true;
	public static boolean useSSR = true;
	public static float   ssrIntensity = 0.6f;
	public static float   ssrMaxDistance = 8.0f;
	/**
	 * ssrSteps is parsed as an int. A value past Integer.MAX_VALUE, or one with a decimal point,
	 * throws instead of being capped.
	 */
	public static int     ssrSteps = 12;
	public static float   ssrBias = 0.15f;
	/**
	 * This debug switch defaults to false and is read like any other boolean. Only the text
	 * "true", in any letter case, turns it on.
	 */
	public static boolean debugVisualizeShininess = false;
	public static boolean useMetalMaterialBoost = true;
	public static float   metalShininessBoost = 0.6f;
	/**
	 * The default metal boosts are logged on their own lines. The reflection and highlight
	 * strengths are logged together in one combined line with useMetalReflections.
	 */
	public static float   metalSpecularBoost   = 0.7f;
	public static boolean useMetalReflections = true;
	public static float   metalReflectionStrength = 1.0f;
	public static float   metalHighlightStrength = 1.0f;
	public static boolean useProbeAmbient = true;
	public static float   probeAmbientStrength = 0.7f;
	public static boolean useDielectricSpecular = true;
	public static float   specularGrazingBoost = 3.0f;
	/**
	 * The auto-exposure defaults keep autoExposureMin at 0.8, below autoExposureNightMax at 1.2,
	 * below autoExposureMax at 2.0. configure applies no check that a file keeps that order.
	 */
	public static boolean useAutoExposure = true;
	public static float   autoExposureStrength = 0.7f;
	public static float   autoExposureMax = 2.0f;
	public static float   autoExposureMin = 0.8f;
	public static float   autoExposureNightMax = 1.2f;

	/**
	 * autoExposureSpeed is read right after the other exposure values, across a blank gap. It is
	 * included in the same single auto-exposure log line.
	 */
	public static float   autoExposureSpeed = 1.0f;
	public static boolean useLightingBoost = true;
	public static float   terrainNormalMapRadius = 360.0f;
	public static boolean useTerrainPOM = true;
	public static boolean useTerrainLateDraw = true;
	public static boolean useAsyncPick = true;
	/**
	 * This defaults to false, unlike the neighbouring terrain toggles, which default to true.
	 */
	public static boolean useTerrainPOMBumpMode = false;
	/**
	 * autoUpdate is read and logged early, straight after ManagedSettings.configure and before the
	 * SSAO block.
	 */
	public static boolean autoUpdate = true;
	public static boolean useShaderDump = false;
	/**
	 * Like useShaderDump and autoUpdate, this flag is parsed and logged on its own, ahead of any
	 * of the rendering groups.
	 */
	public static boolean useHighPerformanceGpu = true;

	/**
	 * Called with the mod's Properties. It runs in a fixed order: first it makes sure logging
	 * configuration exists, then it applies the chosen quality preset, then it lets
	 * ManagedSettings see the properties, then it reads every individual key. Each key falls back
	 * to the field's current value, so for any key absent from the file the preset's value
	 * survives. The Float, Integer and Boolean parse calls are not wrapped in try blocks, so one
	 * malformed number ends the method there. Fields read before that point keep their new values,
	 * and fields after it keep their preset or initializer values.
	 */
	@Override
	public void configure(Properties properties) {
		// Runs before anything else in configure, ahead of the first logger.info call and every
		// property read.
		LoggingConfig.ensureExists();
		// getProperty returns the default only when the key is absent. A present but empty
		// "qualityPreset=" line yields an empty string, not "Ultra".
		qualityPreset = properties.getProperty("qualityPreset", qualityPreset);
		// This call must come before the individual key reads. Those reads use each field's
		// current value as their fallback, so whatever the preset assigns becomes the default for
		// every key the file leaves out. Moving this call below the reads would let the preset
		// overwrite explicit file values instead.
		applyQualityPreset(qualityPreset);
		logger.info("qualityPreset: " + qualityPreset);
		// ManagedSettings receives the full Properties together with the result of qualityLevel
		// for the same preset string. It runs after the preset has been applied and before any
		// per-field read below.
		ManagedSettings.configure(properties, qualityLevel(qualityPreset));
		// Boolean.parseBoolean returns true only for "true", ignoring case. "yes", "1", "on", an
		// empty value or a typo all silently become false rather than raising an error.
		useShaderDump = Boolean.parseBoolean(properties.getProperty("useShaderDump", Boolean.toString(useShaderDump)));
		logger.info("useShaderDump: " + useShaderDump);
		// The fallback is Boolean.toString of the current field, so a missing key reproduces the
		// preset or initializer value exactly.
		autoUpdate = Boolean.parseBoolean(properties.getProperty("autoUpdate", Boolean.toString(autoUpdate)));
		logger.info("autoUpdate: " + autoUpdate);
		useHighPerformanceGpu = Boolean.parseBoolean(properties.getProperty("useHighPerformanceGpu", Boolean.toString(useHighPerformanceGpu)));
		logger.info("useHighPerformanceGpu: " + useHighPerformanceGpu);
		// The SSAO reads begin here. The matching log lines come only after the whole group has
		// parsed.
		useSSAO = Boolean.parseBoolean(properties.getProperty("useSSAO", Boolean.toString(useSSAO)));
		// Float.parseFloat ignores surrounding whitespace and accepts forms like "1.5", "1.5f",
		// "1e0", "NaN" and "Infinity". It throws NumberFormatException for an empty value or a
		// comma decimal such as "1,5". That exception leaves configure with the remaining fields
		// unread.
		ssaoRadius = Float.parseFloat(properties.getProperty("ssaoRadius", Float.toString(ssaoRadius)));
		ssaoBias = Float.parseFloat(properties.getProperty("ssaoBias", Float.toString(ssaoBias)));
		ssaoIntensity = Float.parseFloat(properties.getProperty("ssaoIntensity", Float.toString(ssaoIntensity)));
		// Integer.parseInt accepts only an optional sign followed by digits. Spaces, "3.0" and
		// anything above 2147483647 all throw NumberFormatException, which ends configure.
		ssaoDirections = Integer.parseInt(properties.getProperty("ssaoDirections", Integer.toString(ssaoDirections)));
		ssaoSteps = Integer.parseInt(properties.getProperty("ssaoSteps", Integer.toString(ssaoSteps)));
		ssaoFadeStart = Float.parseFloat(properties.getProperty("ssaoFadeStart", Float.toString(ssaoFadeStart)));
		ssaoFadeEnd = Float.parseFloat(properties.getProperty("ssaoFadeEnd", Float.toString(ssaoFadeEnd)));
		ssaoDirectLight = Float.parseFloat(properties.getProperty("ssaoDirectLight", Float.toString(ssaoDirectLight)));
		ssaoOnTrees = Boolean.parseBoolean(properties.getProperty("ssaoOnTrees", Boolean.toString(ssaoOnTrees)));
		// Logging happens after the reads, so each line shows the final value: the file value when
		// present, otherwise the preset or initializer value.
		logger.info("useSSAO: " + useSSAO);
		logger.info("ssaoRadius: " + ssaoRadius);
		logger.info("ssaoBias: " + ssaoBias);
		logger.info("ssaoIntensity: " + ssaoIntensity);
		logger.info("ssaoDirections: " + ssaoDirections);
		logger.info("ssaoSteps: " + ssaoSteps);
		logger.info("ssaoFadeStart: " + ssaoFadeStart);
		logger.info("ssaoFadeEnd: " + ssaoFadeEnd);
		logger.info("ssaoDirectLight: " + ssaoDirectLight);
		logger.info("ssaoOnTrees: " + ssaoOnTrees);
		// treeEdgeFix is read and logged as a pair, separate from the SSAO block before it and the
		// terrain-bake block after it.
		treeEdgeFix = Boolean.parseBoolean(properties.getProperty("treeEdgeFix", Boolean.toString(treeEdgeFix)));
		logger.info("treeEdgeFix: " + treeEdgeFix);
		// The bake budget is a float, so fractional milliseconds such as "2.5" are accepted.
		// terrainNearLods, by contrast, is an int.
		useTerrainBakeBudget = Boolean.parseBoolean(properties.getProperty("useTerrainBakeBudget", Boolean.toString(useTerrainBakeBudget)));
		terrainBakeBudgetMs = Float.parseFloat(properties.getProperty("terrainBakeBudgetMs", Float.toString(terrainBakeBudgetMs)));
		terrainNearLods = Integer.parseInt(properties.getProperty("terrainNearLods", Integer.toString(terrainNearLods)));
		debugLoadTrace = Boolean.parseBoolean(properties.getProperty("debugLoadTrace", Boolean.toString(debugLoadTrace)));
		// One line carries all four terrain-load values, so a search of the log for any one of
		// their names finds the whole set.
		logger.info("useTerrainBakeBudget: " + useTerrainBakeBudget + ", terrainBakeBudgetMs: " + terrainBakeBudgetMs
		        + ", terrainNearLods: " + terrainNearLods + ", debugLoadTrace: " + debugLoadTrace);
		// From here the post-process, lens, material, exposure, depth-of-field, recording, POM,
		// crop, sky, fog, moon and cloud keys are all read before any of their log lines. The
		// logging of this whole stretch starts only after the last cloud value.
		usePostProcess = Boolean.parseBoolean(properties.getProperty("usePostProcess", Boolean.toString(usePostProcess)));
		useFXAA = Boolean.parseBoolean(properties.getProperty("useFXAA", Boolean.toString(useFXAA)));
		useBloom = Boolean.parseBoolean(properties.getProperty("useBloom", Boolean.toString(useBloom)));
		bloomThreshold = Float.parseFloat(properties.getProperty("bloomThreshold", Float.toString(bloomThreshold)));
		bloomKnee = Float.parseFloat(properties.getProperty("bloomKnee", Float.toString(bloomKnee)));
		bloomIntensity = Float.parseFloat(properties.getProperty("bloomIntensity", Float.toString(bloomIntensity)));
		useVignette = Boolean.parseBoolean(properties.getProperty("useVignette", Boolean.toString(useVignette)));
		vignetteStrength = Float.parseFloat(properties.getProperty("vignetteStrength", Float.toString(vignetteStrength)));
		vignetteSoftness = Float.parseFloat(properties.getProperty("vignetteSoftness", Float.toString(vignetteSoftness)));
		useColorGrade = Boolean.parseBoolean(properties.getProperty("useColorGrade", Boolean.toString(useColorGrade)));
		colorSaturation = Float.parseFloat(properties.getProperty("colorSaturation", Float.toString(colorSaturation)));
		colorContrast = Float.parseFloat(properties.getProperty("colorContrast", Float.toString(colorContrast)));
		useSharpen = Boolean.parseBoolean(properties.getProperty("useSharpen", Boolean.toString(useSharpen)));
		sharpenAmount = Float.parseFloat(properties.getProperty("sharpenAmount", Float.toString(sharpenAmount)));
		// gamma is accepted as any float, including 0 or negative values. Nothing in configure
		// checks the range.
		gamma = Float.parseFloat(properties.getProperty("gamma", Float.toString(gamma)));
		useFilmicTonemap = Boolean.parseBoolean(properties.getProperty("useFilmicTonemap", Boolean.toString(useFilmicTonemap)));
		// useHDRLighting is read here, between the filmic tonemap toggle and its shoulder and toe
		// values. It is logged later in the combined probe-ambient line rather than next to the
		// tonemap lines.
		useHDRLighting = Boolean.parseBoolean(properties.getProperty("useHDRLighting", Boolean.toString(useHDRLighting)));
		tonemapShoulder = Float.parseFloat(properties.getProperty("tonemapShoulder", Float.toString(tonemapShoulder)));
		tonemapToe = Float.parseFloat(properties.getProperty("tonemapToe", Float.toString(tonemapToe)));
		bloomScatter = Float.parseFloat(properties.getProperty("bloomScatter", Float.toString(bloomScatter)));
		useLensDirt = Boolean.parseBoolean(properties.getProperty("useLensDirt", Boolean.toString(useLensDirt)));
		lensDirtIntensity = Float.parseFloat(properties.getProperty("lensDirtIntensity", Float.toString(lensDirtIntensity)));
		useFilmGrain = Boolean.parseBoolean(properties.getProperty("useFilmGrain", Boolean.toString(useFilmGrain)));
		filmGrainStrength = Float.parseFloat(properties.getProperty("filmGrainStrength", Float.toString(filmGrainStrength)));
		useSplitToning = Boolean.parseBoolean(properties.getProperty("useSplitToning", Boolean.toString(useSplitToning)));
		splitToneStrength = Float.parseFloat(properties.getProperty("splitToneStrength", Float.toString(splitToneStrength)));
		// The SSR settings mix types. ssrSteps is parsed as an int, while the intensity, distance
		// and bias are floats.
		useSSR = Boolean.parseBoolean(properties.getProperty("useSSR", Boolean.toString(useSSR)));
		ssrIntensity = Float.parseFloat(properties.getProperty("ssrIntensity", Float.toString(ssrIntensity)));
		ssrMaxDistance = Float.parseFloat(properties.getProperty("ssrMaxDistance", Float.toString(ssrMaxDistance)));
		ssrSteps = Integer.parseInt(properties.getProperty("ssrSteps", Integer.toString(ssrSteps)));
		ssrBias = Float.parseFloat(properties.getProperty("ssrBias", Float.toString(ssrBias)));
		debugVisualizeShininess = Boolean.parseBoolean(properties.getProperty("debugVisualizeShininess", Boolean.toString(debugVisualizeShininess)));
		useMetalMaterialBoost = Boolean.parseBoolean(properties.getProperty("useMetalMaterialBoost", Boolean.toString(useMetalMaterialBoost)));
		metalShininessBoost = Float.parseFloat(properties.getProperty("metalShininessBoost", Float.toString(metalShininessBoost)));
		metalSpecularBoost = Float.parseFloat(properties.getProperty("metalSpecularBoost", Float.toString(metalSpecularBoost)));
		useMetalReflections = Boolean.parseBoolean(properties.getProperty("useMetalReflections", Boolean.toString(useMetalReflections)));
		metalReflectionStrength = Float.parseFloat(properties.getProperty("metalReflectionStrength", Float.toString(metalReflectionStrength)));
		metalHighlightStrength = Float.parseFloat(properties.getProperty("metalHighlightStrength", Float.toString(metalHighlightStrength)));
		useProbeAmbient = Boolean.parseBoolean(properties.getProperty("useProbeAmbient", Boolean.toString(useProbeAmbient)));
		probeAmbientStrength = Float.parseFloat(properties.getProperty("probeAmbientStrength", Float.toString(probeAmbientStrength)));
		useDielectricSpecular = Boolean.parseBoolean(properties.getProperty("useDielectricSpecular", Boolean.toString(useDielectricSpecular)));
		specularGrazingBoost = Float.parseFloat(properties.getProperty("specularGrazingBoost", Float.toString(specularGrazingBoost)));
		// The six exposure values are read together and logged together in one line. That line
		// lists strength, max, min, nightMax and speed after the toggle.
		useAutoExposure = Boolean.parseBoolean(properties.getProperty("useAutoExposure", Boolean.toString(useAutoExposure)));
		autoExposureStrength = Float.parseFloat(properties.getProperty("autoExposureStrength", Float.toString(autoExposureStrength)));
		autoExposureMax = Float.parseFloat(properties.getProperty("autoExposureMax", Float.toString(autoExposureMax)));
		autoExposureMin = Float.parseFloat(properties.getProperty("autoExposureMin", Float.toString(autoExposureMin)));
		autoExposureNightMax = Float.parseFloat(properties.getProperty("autoExposureNightMax", Float.toString(autoExposureNightMax)));

		autoExposureSpeed = Float.parseFloat(properties.getProperty("autoExposureSpeed", Float.toString(autoExposureSpeed)));
		// Chromatic aberration and the blood-screen keys are read after the exposure values. Their
		// log lines follow the metal boost lines.
		useChromaticAberration = Boolean.parseBoolean(properties.getProperty("useChromaticAberration", Boolean.toString(useChromaticAberration)));
		chromaticAberrationStrength = Float.parseFloat(properties.getProperty("chromaticAberrationStrength", Float.toString(chromaticAberrationStrength)));
		useBloodScreenEffect = Boolean.parseBoolean(properties.getProperty("useBloodScreenEffect", Boolean.toString(useBloodScreenEffect)));
		bloodScreenIntensity = Float.parseFloat(properties.getProperty("bloodScreenIntensity", Float.toString(bloodScreenIntensity)));
		bloodScreenHealthThreshold = Float.parseFloat(properties.getProperty("bloodScreenHealthThreshold", Float.toString(bloodScreenHealthThreshold)));
		// The depth-of-field keys are split across two runs. The focus keys come first, then
		// screenshotScale and the recording keys, then the aperture, blur, edge and bokeh keys.
		useDepthOfField = Boolean.parseBoolean(properties.getProperty("useDepthOfField", Boolean.toString(useDepthOfField)));
		dofAutoFocus = Boolean.parseBoolean(properties.getProperty("dofAutoFocus", Boolean.toString(dofAutoFocus)));
		dofFocusSpeed = Float.parseFloat(properties.getProperty("dofFocusSpeed", Float.toString(dofFocusSpeed)));
		dofFocusDistance = Float.parseFloat(properties.getProperty("dofFocusDistance", Float.toString(dofFocusDistance)));
		dofFocusTolerance = Float.parseFloat(properties.getProperty("dofFocusTolerance", Float.toString(dofFocusTolerance)));
		// screenshotScale is a float parsed without bounds. "0.5" and "4" are both kept as
		// written.
		screenshotScale = Float.parseFloat(properties.getProperty("screenshotScale", Float.toString(screenshotScale)));
		// Properties.load keeps trailing whitespace in a value, and Integer.parseInt rejects any
		// whitespace. The trim lets a line such as "recordFps=60 " still parse to 60. The other
		// int keys in this method are not trimmed.
		recordFps = Integer.parseInt(properties.getProperty("recordFps", Integer.toString(recordFps)).trim());
		recordQuality = Integer.parseInt(properties.getProperty("recordQuality", Integer.toString(recordQuality)).trim());
		// The trim turns a whitespace-only path into an empty string. An empty string is what the
		// log line reports as "(auto)".
		recordFfmpegPath = properties.getProperty("recordFfmpegPath", recordFfmpegPath).trim();
		dofAperture = Float.parseFloat(properties.getProperty("dofAperture", Float.toString(dofAperture)));
		dofMaxBlur = Float.parseFloat(properties.getProperty("dofMaxBlur", Float.toString(dofMaxBlur)));
		dofEdgeStart = Float.parseFloat(properties.getProperty("dofEdgeStart", Float.toString(dofEdgeStart)));
		// The bokeh quality default of 32 is an int. A file value like "32.0" fails here even
		// though the float keys around it would accept that form.
		dofBokehQuality = Integer.parseInt(properties.getProperty("dofBokehQuality", Integer.toString(dofBokehQuality)));
		dofBokehBrightness = Float.parseFloat(properties.getProperty("dofBokehBrightness", Float.toString(dofBokehBrightness)));
		dofNearBlur = Boolean.parseBoolean(properties.getProperty("dofNearBlur", Boolean.toString(dofNearBlur)));
		dofSkyBlur = Boolean.parseBoolean(properties.getProperty("dofSkyBlur", Boolean.toString(dofSkyBlur)));
		// useLightingBoost and terrainNormalMapRadius come between the depth-of-field and terrain
		// POM reads and are logged at the same point in the log block.
		useLightingBoost = Boolean.parseBoolean(properties.getProperty("useLightingBoost", Boolean.toString(useLightingBoost)));
		// terrainNormalMapRadius defaults to 360. It is a plain float with no relation enforced
		// against pomRadius.
		terrainNormalMapRadius = Float.parseFloat(properties.getProperty("terrainNormalMapRadius", Float.toString(terrainNormalMapRadius)));
		// useTerrainPOM, useTerrainLateDraw, useAsyncPick and useTerrainPOMBumpMode are four
		// independent booleans. Setting the bump-mode flag while useTerrainPOM is false is
		// accepted here without any adjustment.
		useTerrainPOM = Boolean.parseBoolean(properties.getProperty("useTerrainPOM", Boolean.toString(useTerrainPOM)));
		useTerrainLateDraw = Boolean.parseBoolean(properties.getProperty("useTerrainLateDraw", Boolean.toString(useTerrainLateDraw)));
		useAsyncPick = Boolean.parseBoolean(properties.getProperty("useAsyncPick", Boolean.toString(useAsyncPick)));
		useTerrainPOMBumpMode = Boolean.parseBoolean(properties.getProperty("useTerrainPOMBumpMode", Boolean.toString(useTerrainPOMBumpMode)));
		// The terrain POM block mixes float and int keys. Steps, minimum steps, refine steps and
		// the debug view are ints, so each of those needs whole-number text in the file.
		pomStrength = Float.parseFloat(properties.getProperty("pomStrength", Float.toString(pomStrength)));
		pomRadius = Float.parseFloat(properties.getProperty("pomRadius", Float.toString(pomRadius)));
		pomFullQualityRadius = Float.parseFloat(properties.getProperty("pomFullQualityRadius", Float.toString(pomFullQualityRadius)));
		// The order of the reads does not matter for these three step counts. Each falls back only
		// to its own current value and none depends on another.
		pomMaxSteps = Integer.parseInt(properties.getProperty("pomMaxSteps", Integer.toString(pomMaxSteps)));
		pomMinSteps = Integer.parseInt(properties.getProperty("pomMinSteps", Integer.toString(pomMinSteps)));
		pomRefineSteps = Integer.parseInt(properties.getProperty("pomRefineSteps", Integer.toString(pomRefineSteps)));
		pomDetailSize = Float.parseFloat(properties.getProperty("pomDetailSize", Float.toString(pomDetailSize)));
		pomBlurSize = Float.parseFloat(properties.getProperty("pomBlurSize", Float.toString(pomBlurSize)));
		pomNormalSmoothing = Float.parseFloat(properties.getProperty("pomNormalSmoothing", Float.toString(pomNormalSmoothing)));
		pomHeightBlurRadius = Float.parseFloat(properties.getProperty("pomHeightBlurRadius", Float.toString(pomHeightBlurRadius)));
		pomGrooveLow = Float.parseFloat(properties.getProperty("pomGrooveLow", Float.toString(pomGrooveLow)));
		// The groove pair is read low then high, with no check between them. A file can set the
		// low value above the high one.
		pomGrooveHigh = Float.parseFloat(properties.getProperty("pomGrooveHigh", Float.toString(pomGrooveHigh)));
		pomAmbientOcclusion = Float.parseFloat(properties.getProperty("pomAmbientOcclusion", Float.toString(pomAmbientOcclusion)));
		pomNormalStrength = Float.parseFloat(properties.getProperty("pomNormalStrength", Float.toString(pomNormalStrength)));
		pomTravelLimit = Float.parseFloat(properties.getProperty("pomTravelLimit", Float.toString(pomTravelLimit)));
		pomGrazingFade = Float.parseFloat(properties.getProperty("pomGrazingFade", Float.toString(pomGrazingFade)));
		pomSlopeFade = Float.parseFloat(properties.getProperty("pomSlopeFade", Float.toString(pomSlopeFade)));
		// pomDebugView is an int key. A missing key keeps the current value, and any non-integer
		// text stops configure.
		pomDebugView = Integer.parseInt(properties.getProperty("pomDebugView", Integer.toString(pomDebugView)));
		// The furrow settings follow: a boolean toggle, an int count per tile, and seven floats
		// for depths, edge fades, clods, darkening, lift and normal strength.
		useFieldFurrows = Boolean.parseBoolean(properties.getProperty("useFieldFurrows", Boolean.toString(useFieldFurrows)));
		// fieldFurrowsPerTile is parsed as an int with no lower bound, so 0 or a negative count
		// passes through unchanged.
		fieldFurrowsPerTile = Integer.parseInt(properties.getProperty("fieldFurrowsPerTile", Integer.toString(fieldFurrowsPerTile)));
		fieldFurrowDepth = Float.parseFloat(properties.getProperty("fieldFurrowDepth", Float.toString(fieldFurrowDepth)));
		fieldFurrowUntendedDepth = Float.parseFloat(properties.getProperty("fieldFurrowUntendedDepth", Float.toString(fieldFurrowUntendedDepth)));
		fieldFurrowEdgeFade = Float.parseFloat(properties.getProperty("fieldFurrowEdgeFade", Float.toString(fieldFurrowEdgeFade)));
		fieldFurrowHardEdgeFade = Float.parseFloat(properties.getProperty("fieldFurrowHardEdgeFade", Float.toString(fieldFurrowHardEdgeFade)));
		fieldFurrowClods = Float.parseFloat(properties.getProperty("fieldFurrowClods", Float.toString(fieldFurrowClods)));
		fieldFurrowValleyDarkening = Float.parseFloat(properties.getProperty("fieldFurrowValleyDarkening", Float.toString(fieldFurrowValleyDarkening)));
		fieldFurrowCrestLift = Float.parseFloat(properties.getProperty("fieldFurrowCrestLift", Float.toString(fieldFurrowCrestLift)));
		fieldFurrowNormalStrength = Float.parseFloat(properties.getProperty("fieldFurrowNormalStrength", Float.toString(fieldFurrowNormalStrength)));
		// alignCropsToFurrows is read between the furrow and crop settings and logged on its own
		// line between those two groups.
		alignCropsToFurrows = Boolean.parseBoolean(properties.getProperty("alignCropsToFurrows", Boolean.toString(alignCropsToFurrows)));
		// The six crop values are logged together in one line after the furrow lines.
		use3DCrops = Boolean.parseBoolean(properties.getProperty("use3DCrops", Boolean.toString(use3DCrops)));
		cropRenderDistance = Float.parseFloat(properties.getProperty("cropRenderDistance", Float.toString(cropRenderDistance)));
		cropFullDensityRadius = Float.parseFloat(properties.getProperty("cropFullDensityRadius", Float.toString(cropFullDensityRadius)));
		cropHeightScale = Float.parseFloat(properties.getProperty("cropHeightScale", Float.toString(cropHeightScale)));
		cropBrightness = Float.parseFloat(properties.getProperty("cropBrightness", Float.toString(cropBrightness)));
		cropWindStrength = Float.parseFloat(properties.getProperty("cropWindStrength", Float.toString(cropWindStrength)));
		// The static POM block parallels the terrain POM keys with a Static infix. All its numeric
		// values are floats, with no int step counts.
		useStaticPOM = Boolean.parseBoolean(properties.getProperty("useStaticPOM", Boolean.toString(useStaticPOM)));
		pomStaticStrength = Float.parseFloat(properties.getProperty("pomStaticStrength", Float.toString(pomStaticStrength)));
		pomStaticDetailSize = Float.parseFloat(properties.getProperty("pomStaticDetailSize", Float.toString(pomStaticDetailSize)));
		pomStaticBlurSize = Float.parseFloat(properties.getProperty("pomStaticBlurSize", Float.toString(pomStaticBlurSize)));
		pomStaticRadius = Float.parseFloat(properties.getProperty("pomStaticRadius", Float.toString(pomStaticRadius)));
		pomStaticFullQualityRadius = Float.parseFloat(properties.getProperty("pomStaticFullQualityRadius", Float.toString(pomStaticFullQualityRadius)));
		pomStaticGrooveLow = Float.parseFloat(properties.getProperty("pomStaticGrooveLow", Float.toString(pomStaticGrooveLow)));
		pomStaticGrooveHigh = Float.parseFloat(properties.getProperty("pomStaticGrooveHigh", Float.toString(pomStaticGrooveHigh)));
		pomStaticAmbientOcclusion = Float.parseFloat(properties.getProperty("pomStaticAmbientOcclusion", Float.toString(pomStaticAmbientOcclusion)));
		pomStaticNormalStrength = Float.parseFloat(properties.getProperty("pomStaticNormalStrength", Float.toString(pomStaticNormalStrength)));
		// The bark relief keys are read as one toggle and nine floats and logged together in a
		// single line.
		useBarkRelief = Boolean.parseBoolean(properties.getProperty("useBarkRelief", Boolean.toString(useBarkRelief)));
		barkReliefDepth = Float.parseFloat(properties.getProperty("barkReliefDepth", Float.toString(barkReliefDepth)));
		// barkReliefDepth and barkReliefMaxDepth are parsed separately. Nothing here keeps the
		// depth within the max.
		barkReliefMaxDepth = Float.parseFloat(properties.getProperty("barkReliefMaxDepth", Float.toString(barkReliefMaxDepth)));
		barkReliefRadius = Float.parseFloat(properties.getProperty("barkReliefRadius", Float.toString(barkReliefRadius)));
		barkReliefFullQualityRadius = Float.parseFloat(properties.getProperty("barkReliefFullQualityRadius", Float.toString(barkReliefFullQualityRadius)));
		barkGrooveLow = Float.parseFloat(properties.getProperty("barkGrooveLow", Float.toString(barkGrooveLow)));
		barkGrooveHigh = Float.parseFloat(properties.getProperty("barkGrooveHigh", Float.toString(barkGrooveHigh)));
		barkNormalStrength = Float.parseFloat(properties.getProperty("barkNormalStrength", Float.toString(barkNormalStrength)));
		barkAmbientOcclusion = Float.parseFloat(properties.getProperty("barkAmbientOcclusion", Float.toString(barkAmbientOcclusion)));
		barkSelfShadow = Float.parseFloat(properties.getProperty("barkSelfShadow", Float.toString(barkSelfShadow)));
		useTextureSmoothing = Boolean.parseBoolean(properties.getProperty("useTextureSmoothing", Boolean.toString(useTextureSmoothing)));
		// The hover outline colour arrives as four separate float keys, R, G, B and A. Each falls
		// back independently, so a file that sets only R keeps the other three channels from the
		// preset or initializer.
		useHoverOutlineColor = Boolean.parseBoolean(properties.getProperty("useHoverOutlineColor", Boolean.toString(useHoverOutlineColor)));
		hoverOutlineColorR = Float.parseFloat(properties.getProperty("hoverOutlineColorR", Float.toString(hoverOutlineColorR)));
		hoverOutlineColorG = Float.parseFloat(properties.getProperty("hoverOutlineColorG", Float.toString(hoverOutlineColorG)));
		hoverOutlineColorB = Float.parseFloat(properties.getProperty("hoverOutlineColorB", Float.toString(hoverOutlineColorB)));
		hoverOutlineColorA = Float.parseFloat(properties.getProperty("hoverOutlineColorA", Float.toString(hoverOutlineColorA)));
		// The tile-blend keys, one organic toggle with two decoration floats and one hard-surface
		// toggle with five floats, are read together and logged line by line in the same order.
		useOrganicTileBlend = Boolean.parseBoolean(properties.getProperty("useOrganicTileBlend", Boolean.toString(useOrganicTileBlend)));
		decorationOverlapDistance = Float.parseFloat(properties.getProperty("decorationOverlapDistance", Float.toString(decorationOverlapDistance)));
		decorationOverlapChance = Float.parseFloat(properties.getProperty("decorationOverlapChance", Float.toString(decorationOverlapChance)));
		useHardSurfaceTileBlend = Boolean.parseBoolean(properties.getProperty("useHardSurfaceTileBlend", Boolean.toString(useHardSurfaceTileBlend)));
		hardSurfaceBlendStrength = Float.parseFloat(properties.getProperty("hardSurfaceBlendStrength", Float.toString(hardSurfaceBlendStrength)));
		hardHardBlendStrength = Float.parseFloat(properties.getProperty("hardHardBlendStrength", Float.toString(hardHardBlendStrength)));
		diagonalHardBlendStrength = Float.parseFloat(properties.getProperty("diagonalHardBlendStrength", Float.toString(diagonalHardBlendStrength)));
		hardCornerRadius = Float.parseFloat(properties.getProperty("hardCornerRadius", Float.toString(hardCornerRadius)));
		tileBlendMaxFoldAngle = Float.parseFloat(properties.getProperty("tileBlendMaxFoldAngle", Float.toString(tileBlendMaxFoldAngle)));
		// The procedural sky group has a toggle plus four intensity floats. It is followed
		// immediately by the distant haze and layered fog groups.
		useProceduralSky = Boolean.parseBoolean(properties.getProperty("useProceduralSky", Boolean.toString(useProceduralSky)));
		skyScatteringIntensity = Float.parseFloat(properties.getProperty("skyScatteringIntensity", Float.toString(skyScatteringIntensity)));
		skySaturationBoost = Float.parseFloat(properties.getProperty("skySaturationBoost", Float.toString(skySaturationBoost)));
		skySunsetIntensity = Float.parseFloat(properties.getProperty("skySunsetIntensity", Float.toString(skySunsetIntensity)));
		skyFogIntensity = Float.parseFloat(properties.getProperty("skyFogIntensity", Float.toString(skyFogIntensity)));
		// The distant haze keys are floats, including the start distance and scale height.
		// Integer-looking text like "200" is accepted because parseFloat reads it as 200.0.
		useDistantFog = Boolean.parseBoolean(properties.getProperty("useDistantFog", Boolean.toString(useDistantFog)));
		distantHazeDensity = Float.parseFloat(properties.getProperty("distantHazeDensity", Float.toString(distantHazeDensity)));
		distantHazeStart = Float.parseFloat(properties.getProperty("distantHazeStart", Float.toString(distantHazeStart)));
		distantHazeMax = Float.parseFloat(properties.getProperty("distantHazeMax", Float.toString(distantHazeMax)));
		distantHazeScaleHeight = Float.parseFloat(properties.getProperty("distantHazeScaleHeight", Float.toString(distantHazeScaleHeight)));
		// The fog-layer height and max height are parsed separately, with no ordering check
		// between them.
		useVolumetricFog = Boolean.parseBoolean(properties.getProperty("useVolumetricFog", Boolean.toString(useVolumetricFog)));
		fogLayerHeight = Float.parseFloat(properties.getProperty("fogLayerHeight", Float.toString(fogLayerHeight)));
		fogLayerMaxHeight = Float.parseFloat(properties.getProperty("fogLayerMaxHeight", Float.toString(fogLayerMaxHeight)));
		fogLayerFalloff = Float.parseFloat(properties.getProperty("fogLayerFalloff", Float.toString(fogLayerFalloff)));
		fogLayerDensity = Float.parseFloat(properties.getProperty("fogLayerDensity", Float.toString(fogLayerDensity)));
		fogLayerDensityCurve = Float.parseFloat(properties.getProperty("fogLayerDensityCurve", Float.toString(fogLayerDensityCurve)));
		fogLayerVariation = Float.parseFloat(properties.getProperty("fogLayerVariation", Float.toString(fogLayerVariation)));
		fogSunGlow = Float.parseFloat(properties.getProperty("fogSunGlow", Float.toString(fogSunGlow)));
		// The water mist values are read and logged in the same order: toggle, density, frequency,
		// sun glow.
		useWaterMist = Boolean.parseBoolean(properties.getProperty("useWaterMist", Boolean.toString(useWaterMist)));
		waterMistDensity = Float.parseFloat(properties.getProperty("waterMistDensity", Float.toString(waterMistDensity)));
		waterMistFrequency = Float.parseFloat(properties.getProperty("waterMistFrequency", Float.toString(waterMistFrequency)));
		waterMistSunGlow = Float.parseFloat(properties.getProperty("waterMistSunGlow", Float.toString(waterMistSunGlow)));
		// The moon and night values are all floats apart from the useMoonLight toggle. The sunrise
		// and sunset band widths and the night cloud brightness are read in the same run.
		useMoonLight = Boolean.parseBoolean(properties.getProperty("useMoonLight", Boolean.toString(useMoonLight)));
		moonLightIntensity = Float.parseFloat(properties.getProperty("moonLightIntensity", Float.toString(moonLightIntensity)));
		moonLightCloudDimming = Float.parseFloat(properties.getProperty("moonLightCloudDimming", Float.toString(moonLightCloudDimming)));
		nightAmbientTint = Float.parseFloat(properties.getProperty("nightAmbientTint", Float.toString(nightAmbientTint)));
		nightAmbientScale = Float.parseFloat(properties.getProperty("nightAmbientScale", Float.toString(nightAmbientScale)));
		nightColorGrade = Float.parseFloat(properties.getProperty("nightColorGrade", Float.toString(nightColorGrade)));
		moonShaftIntensity = Float.parseFloat(properties.getProperty("moonShaftIntensity", Float.toString(moonShaftIntensity)));
		moonFogGlow = Float.parseFloat(properties.getProperty("moonFogGlow", Float.toString(moonFogGlow)));
		skySunriseBandWidth = Float.parseFloat(properties.getProperty("skySunriseBandWidth", Float.toString(skySunriseBandWidth)));
		skySunsetBandWidth = Float.parseFloat(properties.getProperty("skySunsetBandWidth", Float.toString(skySunsetBandWidth)));
		cloudNightBrightness = Float.parseFloat(properties.getProperty("cloudNightBrightness", Float.toString(cloudNightBrightness)));
		// moonMinOpacity and moonMaxOpacity are independent floats. configure does not keep min at
		// or below max.
		useMoonDayNightFade = Boolean.parseBoolean(properties.getProperty("useMoonDayNightFade", Boolean.toString(useMoonDayNightFade)));
		moonMinOpacity = Float.parseFloat(properties.getProperty("moonMinOpacity", Float.toString(moonMinOpacity)));
		moonMaxOpacity = Float.parseFloat(properties.getProperty("moonMaxOpacity", Float.toString(moonMaxOpacity)));
		// The rainbow keys are read here and logged after the moon opacity lines, in the same
		// order.
		useProceduralRainbow = Boolean.parseBoolean(properties.getProperty("useProceduralRainbow", Boolean.toString(useProceduralRainbow)));
		rainbowIntensity = Float.parseFloat(properties.getProperty("rainbowIntensity", Float.toString(rainbowIntensity)));
		rainbowSaturation = Float.parseFloat(properties.getProperty("rainbowSaturation", Float.toString(rainbowSaturation)));
		rainbowMinSunElevation = Float.parseFloat(properties.getProperty("rainbowMinSunElevation", Float.toString(rainbowMinSunElevation)));
		// The fireworks and meteor toggles are read here, while their scale values are read a few
		// keys later. In the log, each toggle is paired with its scale on one line.
		useSkyFXFireworks = Boolean.parseBoolean(properties.getProperty("useSkyFXFireworks", Boolean.toString(useSkyFXFireworks)));
		useSkyFXMeteors = Boolean.parseBoolean(properties.getProperty("useSkyFXMeteors", Boolean.toString(useSkyFXMeteors)));
		// useFireFX and useFireSmoke are logged together. The two creature fire floats share a
		// separate line.
		useFireFX = Boolean.parseBoolean(properties.getProperty("useFireFX", Boolean.toString(useFireFX)));
		creatureFireOpacity = Float.parseFloat(properties.getProperty("creatureFireOpacity", Float.toString(creatureFireOpacity)));
		creatureFireSmoke = Float.parseFloat(properties.getProperty("creatureFireSmoke", Float.toString(creatureFireSmoke)));
		useFireSmoke = Boolean.parseBoolean(properties.getProperty("useFireSmoke", Boolean.toString(useFireSmoke)));
		fireworksScale = Float.parseFloat(properties.getProperty("fireworksScale", Float.toString(fireworksScale)));
		meteorScale = Float.parseFloat(properties.getProperty("meteorScale", Float.toString(meteorScale)));
		// The sky cloud, star and milky way values are floats. skyStarRotation is the only boolean
		// in this run.
		skyCloudDensity = Float.parseFloat(properties.getProperty("skyCloudDensity", Float.toString(skyCloudDensity)));
		skyCloudSpeed = Float.parseFloat(properties.getProperty("skyCloudSpeed", Float.toString(skyCloudSpeed)));
		skyCloudDarkness = Float.parseFloat(properties.getProperty("skyCloudDarkness", Float.toString(skyCloudDarkness)));
		skyStarIntensity = Float.parseFloat(properties.getProperty("skyStarIntensity", Float.toString(skyStarIntensity)));
		skyStarDensity = Float.parseFloat(properties.getProperty("skyStarDensity", Float.toString(skyStarDensity)));
		skyMilkyWayIntensity = Float.parseFloat(properties.getProperty("skyMilkyWayIntensity", Float.toString(skyMilkyWayIntensity)));
		skyStarRotation = Boolean.parseBoolean(properties.getProperty("skyStarRotation", Boolean.toString(skyStarRotation)));
		// The volumetric cloud block has two toggles, two int step counts and seven floats. It
		// closes the first read phase.
		useVolumetricClouds = Boolean.parseBoolean(properties.getProperty("useVolumetricClouds", Boolean.toString(useVolumetricClouds)));
		useCloudVolMovement = Boolean.parseBoolean(properties.getProperty("useCloudVolMovement", Boolean.toString(useCloudVolMovement)));
		// Both cloud step counts are ints. Decimal text throws, and 0 or negative values pass
		// through unchecked.
		cloudVolPrimarySteps = Integer.parseInt(properties.getProperty("cloudVolPrimarySteps", Integer.toString(cloudVolPrimarySteps)));
		cloudVolLightSteps = Integer.parseInt(properties.getProperty("cloudVolLightSteps", Integer.toString(cloudVolLightSteps)));
		cloudVolCoverage = Float.parseFloat(properties.getProperty("cloudVolCoverage", Float.toString(cloudVolCoverage)));
		cloudVolSpeed = Float.parseFloat(properties.getProperty("cloudVolSpeed", Float.toString(cloudVolSpeed)));
		cloudVolBaseAltitude = Float.parseFloat(properties.getProperty("cloudVolBaseAltitude", Float.toString(cloudVolBaseAltitude)));
		// cloudVolBaseAltitude and cloudVolTopAltitude are not compared here. The file can place
		// the base above the top.
		cloudVolTopAltitude = Float.parseFloat(properties.getProperty("cloudVolTopAltitude", Float.toString(cloudVolTopAltitude)));
		cloudVolAbsorption = Float.parseFloat(properties.getProperty("cloudVolAbsorption", Float.toString(cloudVolAbsorption)));
		cloudVolSilverLining = Float.parseFloat(properties.getProperty("cloudVolSilverLining", Float.toString(cloudVolSilverLining)));
		cloudVolPlanetRadius = Float.parseFloat(properties.getProperty("cloudVolPlanetRadius", Float.toString(cloudVolPlanetRadius)));
		// Every log line from here to the cloud planet radius reports values already parsed above.
		// These lines run only if the whole first read phase succeeded.
		logger.info("usePostProcess: " + usePostProcess);
		logger.info("useFXAA: " + useFXAA);
		logger.info("useBloom: " + useBloom);
		logger.info("bloomThreshold: " + bloomThreshold);
		logger.info("bloomKnee: " + bloomKnee);
		logger.info("bloomIntensity: " + bloomIntensity);
		logger.info("useVignette: " + useVignette);
		logger.info("vignetteStrength: " + vignetteStrength);
		logger.info("vignetteSoftness: " + vignetteSoftness);
		logger.info("useColorGrade: " + useColorGrade);
		logger.info("colorSaturation: " + colorSaturation);
		logger.info("colorContrast: " + colorContrast);
		logger.info("useSharpen: " + useSharpen);
		logger.info("sharpenAmount: " + sharpenAmount);
		logger.info("gamma: " + gamma);
		logger.info("useFilmicTonemap: " + useFilmicTonemap);
		logger.info("tonemapShoulder: " + tonemapShoulder);
		logger.info("tonemapToe: " + tonemapToe);
		logger.info("bloomScatter: " + bloomScatter);
		logger.info("useLensDirt: " + useLensDirt);
		logger.info("lensDirtIntensity: " + lensDirtIntensity);
		logger.info("useFilmGrain: " + useFilmGrain);
		logger.info("filmGrainStrength: " + filmGrainStrength);
		logger.info("useSplitToning: " + useSplitToning);
		logger.info("splitToneStrength: " + splitToneStrength);
		logger.info("useSSR: " + useSSR);
		logger.info("ssrIntensity: " + ssrIntensity);
		logger.info("ssrMaxDistance: " + ssrMaxDistance);
		logger.info("ssrSteps: " + ssrSteps);
		logger.info("ssrBias: " + ssrBias);
		logger.info("debugVisualizeShininess: " + debugVisualizeShininess);
		logger.info("useMetalMaterialBoost: " + useMetalMaterialBoost);
		// The three metal reflection values share one line, so their order in the log differs from
		// the order of the reads.
		logger.info("useMetalReflections: " + useMetalReflections + ", metalReflectionStrength: " + metalReflectionStrength + ", metalHighlightStrength: " + metalHighlightStrength);
		// useHDRLighting is logged here, beside the probe ambient values, even though it was read
		// next to the tonemap keys.
		logger.info("useHDRLighting: " + useHDRLighting + ", useProbeAmbient: " + useProbeAmbient + ", probeAmbientStrength: " + probeAmbientStrength);
		logger.info("useDielectricSpecular: " + useDielectricSpecular + ", specularGrazingBoost: " + specularGrazingBoost);
		// This single line reports all six exposure values, labelled strength, max, min, nightMax
		// and speed.
		logger.info("useAutoExposure: " + useAutoExposure + ", strength: " + autoExposureStrength
		            + ", max: " + autoExposureMax + ", min: " + autoExposureMin
		            + ", nightMax: " + autoExposureNightMax + ", speed: " + autoExposureSpeed);
		logger.info("metalShininessBoost: " + metalShininessBoost);
		logger.info("metalSpecularBoost: " + metalSpecularBoost);
		logger.info("useChromaticAberration: " + useChromaticAberration);
		logger.info("chromaticAberrationStrength: " + chromaticAberrationStrength);
		logger.info("useBloodScreenEffect: " + useBloodScreenEffect);
		logger.info("bloodScreenIntensity: " + bloodScreenIntensity);
		logger.info("bloodScreenHealthThreshold: " + bloodScreenHealthThreshold);
		logger.info("useDepthOfField: " + useDepthOfField);
		logger.info("dofAutoFocus: " + dofAutoFocus);
		logger.info("dofFocusSpeed: " + dofFocusSpeed);
		logger.info("dofFocusDistance: " + dofFocusDistance);
		logger.info("dofFocusTolerance: " + dofFocusTolerance);
		logger.info("screenshotScale: " + screenshotScale);
		// The ternary affects only the log text. An empty recordFfmpegPath stays empty in the
		// field, and "(auto)" is never stored.
		logger.info("recordFps: " + recordFps + ", recordQuality: " + recordQuality + ", recordFfmpegPath: " + (recordFfmpegPath.isEmpty() ? "(auto)" : recordFfmpegPath));
		logger.info("dofAperture: " + dofAperture);
		logger.info("dofMaxBlur: " + dofMaxBlur);
		logger.info("dofEdgeStart: " + dofEdgeStart);
		logger.info("dofBokehQuality: " + dofBokehQuality);
		logger.info("dofBokehBrightness: " + dofBokehBrightness);
		logger.info("dofNearBlur: " + dofNearBlur);
		logger.info("dofSkyBlur: " + dofSkyBlur);
		logger.info("useLightingBoost: " + useLightingBoost);
		logger.info("terrainNormalMapRadius: " + terrainNormalMapRadius);
		logger.info("useTerrainPOM: " + useTerrainPOM);
		logger.info("useTerrainLateDraw: " + useTerrainLateDraw);
		logger.info("useAsyncPick: " + useAsyncPick);
		logger.info("useTerrainPOMBumpMode: " + useTerrainPOMBumpMode);
		// The terrain POM values are logged one per line in read order, followed by the furrow
		// values.
		logger.info("pomStrength: " + pomStrength);
		logger.info("pomRadius: " + pomRadius);
		logger.info("pomFullQualityRadius: " + pomFullQualityRadius);
		logger.info("pomMaxSteps: " + pomMaxSteps);
		logger.info("pomMinSteps: " + pomMinSteps);
		logger.info("pomRefineSteps: " + pomRefineSteps);
		logger.info("pomDetailSize: " + pomDetailSize);
		logger.info("pomBlurSize: " + pomBlurSize);
		logger.info("pomNormalSmoothing: " + pomNormalSmoothing);
		logger.info("pomHeightBlurRadius: " + pomHeightBlurRadius);
		logger.info("pomGrooveLow: " + pomGrooveLow);
		logger.info("pomGrooveHigh: " + pomGrooveHigh);
		logger.info("pomAmbientOcclusion: " + pomAmbientOcclusion);
		logger.info("pomNormalStrength: " + pomNormalStrength);
		logger.info("pomTravelLimit: " + pomTravelLimit);
		logger.info("pomGrazingFade: " + pomGrazingFade);
		logger.info("pomSlopeFade: " + pomSlopeFade);
		logger.info("pomDebugView: " + pomDebugView);
		logger.info("useFieldFurrows: " + useFieldFurrows);
		logger.info("fieldFurrowsPerTile: " + fieldFurrowsPerTile);
		logger.info("fieldFurrowDepth: " + fieldFurrowDepth);
		logger.info("fieldFurrowUntendedDepth: " + fieldFurrowUntendedDepth);
		logger.info("fieldFurrowEdgeFade: " + fieldFurrowEdgeFade);
		logger.info("fieldFurrowHardEdgeFade: " + fieldFurrowHardEdgeFade);
		logger.info("fieldFurrowClods: " + fieldFurrowClods);
		logger.info("fieldFurrowValleyDarkening: " + fieldFurrowValleyDarkening);
		logger.info("fieldFurrowCrestLift: " + fieldFurrowCrestLift);
		logger.info("fieldFurrowNormalStrength: " + fieldFurrowNormalStrength);
		logger.info("alignCropsToFurrows: " + alignCropsToFurrows);
		// The crop line groups the toggle with distance, full-density radius, height scale,
		// brightness and wind strength.
		logger.info("use3DCrops: " + use3DCrops + ", cropRenderDistance: " + cropRenderDistance
		        + ", cropFullDensityRadius: " + cropFullDensityRadius + ", cropHeightScale: " + cropHeightScale
		        + ", cropBrightness: " + cropBrightness + ", cropWindStrength: " + cropWindStrength);
		// The static POM line lists its values in a different order from the reads. Detail size
		// appears near the end rather than after the strength.
		logger.info("useStaticPOM: " + useStaticPOM + ", pomStaticStrength: " + pomStaticStrength
		        + ", pomStaticBlurSize: " + pomStaticBlurSize + ", pomStaticRadius: " + pomStaticRadius
		        + ", pomStaticFullQualityRadius: " + pomStaticFullQualityRadius + ", pomStaticGrooveLow: " + pomStaticGrooveLow
		        + ", pomStaticGrooveHigh: " + pomStaticGrooveHigh
		        + ", pomStaticAmbientOcclusion: " + pomStaticAmbientOcclusion
		        + ", pomStaticDetailSize: " + pomStaticDetailSize
		        + ", pomStaticNormalStrength: " + pomStaticNormalStrength);
		// All ten bark relief values go out on a single INFO line.
		logger.info("useBarkRelief: " + useBarkRelief
		        + ", barkReliefDepth: " + barkReliefDepth + ", barkReliefMaxDepth: " + barkReliefMaxDepth
		        + ", barkReliefRadius: " + barkReliefRadius + ", barkReliefFullQualityRadius: " + barkReliefFullQualityRadius
		        + ", barkGrooveLow: " + barkGrooveLow + ", barkGrooveHigh: " + barkGrooveHigh
		        + ", barkNormalStrength: " + barkNormalStrength + ", barkAmbientOcclusion: " + barkAmbientOcclusion
		        + ", barkSelfShadow: " + barkSelfShadow);
		// The outline colour channels are logged separately, one per line, matching their separate
		// keys.
		logger.info("useHoverOutlineColor: " + useHoverOutlineColor);
		logger.info("hoverOutlineColorR: " + hoverOutlineColorR);
		logger.info("hoverOutlineColorG: " + hoverOutlineColorG);
		logger.info("hoverOutlineColorB: " + hoverOutlineColorB);
		logger.info("hoverOutlineColorA: " + hoverOutlineColorA);
		logger.info("useOrganicTileBlend: " + useOrganicTileBlend);
		logger.info("decorationOverlapDistance: " + decorationOverlapDistance);
		logger.info("decorationOverlapChance: " + decorationOverlapChance);
		logger.info("useHardSurfaceTileBlend: " + useHardSurfaceTileBlend);
		logger.info("hardSurfaceBlendStrength: " + hardSurfaceBlendStrength);
		logger.info("hardHardBlendStrength: " + hardHardBlendStrength);
		logger.info("diagonalHardBlendStrength: " + diagonalHardBlendStrength);
		logger.info("hardCornerRadius: " + hardCornerRadius);
		logger.info("tileBlendMaxFoldAngle: " + tileBlendMaxFoldAngle);
		// The sky, haze, fog, mist, moon, rainbow, fireworks, meteor, fire and cloud values are
		// logged in roughly the order they were read.
		logger.info("useProceduralSky: " + useProceduralSky);
		logger.info("skyScatteringIntensity: " + skyScatteringIntensity);
		logger.info("skySaturationBoost: " + skySaturationBoost);
		logger.info("skySunsetIntensity: " + skySunsetIntensity);
		logger.info("skyFogIntensity: " + skyFogIntensity);
		logger.info("useDistantFog: " + useDistantFog);
		logger.info("distantHazeDensity: " + distantHazeDensity);
		logger.info("distantHazeStart: " + distantHazeStart);
		logger.info("distantHazeMax: " + distantHazeMax);
		logger.info("distantHazeScaleHeight: " + distantHazeScaleHeight);
		logger.info("useVolumetricFog: " + useVolumetricFog);
		logger.info("fogLayerHeight: " + fogLayerHeight);
		logger.info("fogLayerMaxHeight: " + fogLayerMaxHeight);
		logger.info("fogLayerFalloff: " + fogLayerFalloff);
		logger.info("fogLayerDensity: " + fogLayerDensity);
		logger.info("fogLayerDensityCurve: " + fogLayerDensityCurve);
		logger.info("fogLayerVariation: " + fogLayerVariation);
		logger.info("fogSunGlow: " + fogSunGlow);
		logger.info("useWaterMist: " + useWaterMist);
		logger.info("waterMistDensity: " + waterMistDensity);
		logger.info("waterMistFrequency: " + waterMistFrequency);
		logger.info("waterMistSunGlow: " + waterMistSunGlow);
		logger.info("useMoonLight: " + useMoonLight);
		logger.info("moonLightIntensity: " + moonLightIntensity);
		logger.info("moonLightCloudDimming: " + moonLightCloudDimming);
		logger.info("nightAmbientTint: " + nightAmbientTint);
		logger.info("nightAmbientScale: " + nightAmbientScale);
		logger.info("nightColorGrade: " + nightColorGrade);
		logger.info("moonShaftIntensity: " + moonShaftIntensity);
		logger.info("moonFogGlow: " + moonFogGlow);
		logger.info("skySunriseBandWidth: " + skySunriseBandWidth);
		logger.info("skySunsetBandWidth: " + skySunsetBandWidth);
		logger.info("cloudNightBrightness: " + cloudNightBrightness);
		logger.info("useMoonDayNightFade: " + useMoonDayNightFade);
		logger.info("moonMinOpacity: " + moonMinOpacity);
		logger.info("moonMaxOpacity: " + moonMaxOpacity);
		logger.info("useProceduralRainbow: " + useProceduralRainbow);
		logger.info("rainbowIntensity: " + rainbowIntensity);
		logger.info("rainbowSaturation: " + rainbowSaturation);
		logger.info("rainbowMinSunElevation: " + rainbowMinSunElevation);
		// Fireworks and meteors are each logged as toggle plus scale, unlike their reads, where
		// the scales came after the fire keys.
		logger.info("useSkyFXFireworks: " + useSkyFXFireworks + ", fireworksScale: " + fireworksScale);
		logger.info("useSkyFXMeteors: " + useSkyFXMeteors + ", meteorScale: " + meteorScale);
		logger.info("useFireFX: " + useFireFX + ", useFireSmoke: " + useFireSmoke);
		logger.info("creatureFireOpacity: " + creatureFireOpacity + ", creatureFireSmoke: " + creatureFireSmoke);
		logger.info("skyCloudDensity: " + skyCloudDensity);
		logger.info("skyCloudSpeed: " + skyCloudSpeed);
		logger.info("skyCloudDarkness: " + skyCloudDarkness);
		logger.info("skyStarIntensity: " + skyStarIntensity);
		logger.info("skyStarDensity: " + skyStarDensity);
		logger.info("skyMilkyWayIntensity: " + skyMilkyWayIntensity);
		logger.info("skyStarRotation: " + skyStarRotation);
		// The volumetric cloud log lines end the first log phase.
		logger.info("useVolumetricClouds: " + useVolumetricClouds);
		logger.info("useCloudVolMovement: " + useCloudVolMovement);
		logger.info("cloudVolPrimarySteps: " + cloudVolPrimarySteps);
		logger.info("cloudVolLightSteps: " + cloudVolLightSteps);
		logger.info("cloudVolCoverage: " + cloudVolCoverage);
		logger.info("cloudVolSpeed: " + cloudVolSpeed);
		logger.info("cloudVolBaseAltitude: " + cloudVolBaseAltitude);
		logger.info("cloudVolTopAltitude: " + cloudVolTopAltitude);
		logger.info("cloudVolAbsorption: " + cloudVolAbsorption);
		logger.info("cloudVolSilverLining: " + cloudVolSilverLining);
		logger.info("cloudVolPlanetRadius: " + cloudVolPlanetRadius);

		// The second read phase starts here. Rain, wetness, snow, sun, volumetric light, shadows,
		// trees, distant objects, grass, interface, water, camera, animation and fauna keys are
		// all parsed before any of their log lines. This happens after the first phase has been
		// fully logged, so a failure here still leaves the earlier values logged.
		rainStartThreshold = Float.parseFloat(properties.getProperty("rainStartThreshold", Float.toString(rainStartThreshold)));
		// rainStartThreshold is read just before useRainFX and logged first in the second log
		// phase.
		useRainFX = Boolean.parseBoolean(properties.getProperty("useRainFX", Boolean.toString(useRainFX)));
		rainDensity = Float.parseFloat(properties.getProperty("rainDensity", Float.toString(rainDensity)));
		rainBrightness = Float.parseFloat(properties.getProperty("rainBrightness", Float.toString(rainBrightness)));
		useRainSplashes = Boolean.parseBoolean(properties.getProperty("useRainSplashes", Boolean.toString(useRainSplashes)));
		rainSplashSize = Float.parseFloat(properties.getProperty("rainSplashSize", Float.toString(rainSplashSize)));
		useWetGround = Boolean.parseBoolean(properties.getProperty("useWetGround", Boolean.toString(useWetGround)));
		// The wet-ground darkness and puddle values are floats read without range checks.
		// puddleRippleStrength follows them.
		wetGroundDarkness = Float.parseFloat(properties.getProperty("wetGroundDarkness", Float.toString(wetGroundDarkness)));
		wetPuddleIntensity = Float.parseFloat(properties.getProperty("wetPuddleIntensity", Float.toString(wetPuddleIntensity)));
		wetPuddleScale = Float.parseFloat(properties.getProperty("wetPuddleScale", Float.toString(wetPuddleScale)));
		wetRippleSpeed = Float.parseFloat(properties.getProperty("wetRippleSpeed", Float.toString(wetRippleSpeed)));
		puddleRippleStrength = Float.parseFloat(properties.getProperty("puddleRippleStrength", Float.toString(puddleRippleStrength)));
		useRainFlow = Boolean.parseBoolean(properties.getProperty("useRainFlow", Boolean.toString(useRainFlow)));
		rainFlowIntensity = Float.parseFloat(properties.getProperty("rainFlowIntensity", Float.toString(rainFlowIntensity)));
		rainFlowSpeed = Float.parseFloat(properties.getProperty("rainFlowSpeed", Float.toString(rainFlowSpeed)));
		// The grass translucency keys are read among the rain keys, between the rain flow and
		// camera raindrop settings.
		useGrassTranslucency = Boolean.parseBoolean(properties.getProperty("useGrassTranslucency", Boolean.toString(useGrassTranslucency)));
		grassTranslucencyStrength = Float.parseFloat(properties.getProperty("grassTranslucencyStrength", Float.toString(grassTranslucencyStrength)));
		useCameraRainDrops = Boolean.parseBoolean(properties.getProperty("useCameraRainDrops", Boolean.toString(useCameraRainDrops)));
		rainDropIntensity = Float.parseFloat(properties.getProperty("rainDropIntensity", Float.toString(rainDropIntensity)));
		// useSnowFX and useSunFX are plain toggles without companion values in this run.
		useSnowFX = Boolean.parseBoolean(properties.getProperty("useSnowFX", Boolean.toString(useSnowFX)));
		useSunFX = Boolean.parseBoolean(properties.getProperty("useSunFX", Boolean.toString(useSunFX)));
		// The god-ray hours are floats, so fractional hours such as "6.5" are accepted. Nothing
		// orders the morning hour before the evening hour.
		useGodRays = Boolean.parseBoolean(properties.getProperty("useGodRays", Boolean.toString(useGodRays)));
		godRayDecay = Float.parseFloat(properties.getProperty("godRayDecay", Float.toString(godRayDecay)));
		godRayDensity = Float.parseFloat(properties.getProperty("godRayDensity", Float.toString(godRayDensity)));
		godRayIntensity = Float.parseFloat(properties.getProperty("godRayIntensity", Float.toString(godRayIntensity)));
		godRaySkyVisibility = Float.parseFloat(properties.getProperty("godRaySkyVisibility", Float.toString(godRaySkyVisibility)));
		godRayMorningHour = Float.parseFloat(properties.getProperty("godRayMorningHour", Float.toString(godRayMorningHour)));
		godRayEveningHour = Float.parseFloat(properties.getProperty("godRayEveningHour", Float.toString(godRayEveningHour)));
		useLensFlare = Boolean.parseBoolean(properties.getProperty("useLensFlare", Boolean.toString(useLensFlare)));
		lensFlareIntensity = Float.parseFloat(properties.getProperty("lensFlareIntensity", Float.toString(lensFlareIntensity)));
		sunFadeSpeed = Float.parseFloat(properties.getProperty("sunFadeSpeed", Float.toString(sunFadeSpeed)));
		// The volumetric light block has one toggle, two int keys (steps and the resolution
		// divisor) and fourteen floats. The toggle and all its values share one log line.
		useVolumetricLight = Boolean.parseBoolean(properties.getProperty("useVolumetricLight", Boolean.toString(useVolumetricLight)));
		volumetricDistance = Float.parseFloat(properties.getProperty("volumetricDistance", Float.toString(volumetricDistance)));
		volumetricSteps = Integer.parseInt(properties.getProperty("volumetricSteps", Integer.toString(volumetricSteps)));
		volumetricDensity = Float.parseFloat(properties.getProperty("volumetricDensity", Float.toString(volumetricDensity)));
		volumetricIntensity = Float.parseFloat(properties.getProperty("volumetricIntensity", Float.toString(volumetricIntensity)));
		volumetricAnisotropy = Float.parseFloat(properties.getProperty("volumetricAnisotropy", Float.toString(volumetricAnisotropy)));
		volumetricIsotropy = Float.parseFloat(properties.getProperty("volumetricIsotropy", Float.toString(volumetricIsotropy)));
		volumetricHeightFalloff = Float.parseFloat(properties.getProperty("volumetricHeightFalloff", Float.toString(volumetricHeightFalloff)));
		volumetricFogDensityScale = Float.parseFloat(properties.getProperty("volumetricFogDensityScale", Float.toString(volumetricFogDensityScale)));
		volumetricHazeKeep = Float.parseFloat(properties.getProperty("volumetricHazeKeep", Float.toString(volumetricHazeKeep)));
		volumetricContrast = Float.parseFloat(properties.getProperty("volumetricContrast", Float.toString(volumetricContrast)));
		// volumetricResolutionDivisor is an int parsed without a lower bound. A file value of 0 is
		// stored as 0.
		volumetricResolutionDivisor = Integer.parseInt(properties.getProperty("volumetricResolutionDivisor", Integer.toString(volumetricResolutionDivisor)));
		volumetricMaxBrightness = Float.parseFloat(properties.getProperty("volumetricMaxBrightness", Float.toString(volumetricMaxBrightness)));
		volumetricWarmth = Float.parseFloat(properties.getProperty("volumetricWarmth", Float.toString(volumetricWarmth)));
		volumetricStreakLength = Float.parseFloat(properties.getProperty("volumetricStreakLength", Float.toString(volumetricStreakLength)));
		volumetricNoonScale = Float.parseFloat(properties.getProperty("volumetricNoonScale", Float.toString(volumetricNoonScale)));
		// lowSunGlareScale is reported at the end of the volumetric light log line.
		// lowSunRayGlareScale, by contrast, is logged immediately after its read.
		lowSunGlareScale = Float.parseFloat(properties.getProperty("lowSunGlareScale", Float.toString(lowSunGlareScale)));
		lowSunRayGlareScale = Float.parseFloat(properties.getProperty("lowSunRayGlareScale", Float.toString(lowSunRayGlareScale)));
		// This is one of two values logged inside the read phase, right after parsing. Its line
		// therefore appears even if a later key in this phase fails to parse.
		logger.info("lowSunRayGlareScale: " + lowSunRayGlareScale);
		// treeCloseRadius is an int key read alongside useWiderTrees. Both are logged one per line
		// in the second log phase.
		useWiderTrees = Boolean.parseBoolean(properties.getProperty("useWiderTrees", Boolean.toString(useWiderTrees)));
		treeCloseRadius = Integer.parseInt(properties.getProperty("treeCloseRadius", Integer.toString(treeCloseRadius)));
		// The three sun shadow cascades each have an extent, an origin distance and a cast
		// distance, all floats. They are followed by three int map sizes and three int caster-cell
		// counts.
		useSunShadowCascades = Boolean.parseBoolean(properties.getProperty("useSunShadowCascades", Boolean.toString(useSunShadowCascades)));
		sunShadowNearExtent = Float.parseFloat(properties.getProperty("sunShadowNearExtent", Float.toString(sunShadowNearExtent)));
		sunShadowMidExtent = Float.parseFloat(properties.getProperty("sunShadowMidExtent", Float.toString(sunShadowMidExtent)));
		sunShadowFarExtent = Float.parseFloat(properties.getProperty("sunShadowFarExtent", Float.toString(sunShadowFarExtent)));
		sunShadowNearOriginDistance = Float.parseFloat(properties.getProperty("sunShadowNearOriginDistance", Float.toString(sunShadowNearOriginDistance)));
		sunShadowNearCastDistance = Float.parseFloat(properties.getProperty("sunShadowNearCastDistance", Float.toString(sunShadowNearCastDistance)));
		sunShadowMidOriginDistance = Float.parseFloat(properties.getProperty("sunShadowMidOriginDistance", Float.toString(sunShadowMidOriginDistance)));
		sunShadowMidCastDistance = Float.parseFloat(properties.getProperty("sunShadowMidCastDistance", Float.toString(sunShadowMidCastDistance)));
		sunShadowFarOriginDistance = Float.parseFloat(properties.getProperty("sunShadowFarOriginDistance", Float.toString(sunShadowFarOriginDistance)));
		sunShadowFarCastDistance = Float.parseFloat(properties.getProperty("sunShadowFarCastDistance", Float.toString(sunShadowFarCastDistance)));
		// The map sizes are ints. The log line for each cascade reports the result of
		// sunShadowMapResolution rather than these raw fields.
		sunShadowNearMapSize = Integer.parseInt(properties.getProperty("sunShadowNearMapSize", Integer.toString(sunShadowNearMapSize)));
		sunShadowMidMapSize = Integer.parseInt(properties.getProperty("sunShadowMidMapSize", Integer.toString(sunShadowMidMapSize)));
		sunShadowFarMapSize = Integer.parseInt(properties.getProperty("sunShadowFarMapSize", Integer.toString(sunShadowFarMapSize)));
		// The per-cascade caster cell counts are logged on one line together with
		// shadowCasterCellDistance, which the log labels as the fallback.
		sunShadowNearCasterCells = Integer.parseInt(properties.getProperty("sunShadowNearCasterCells", Integer.toString(sunShadowNearCasterCells)));
		sunShadowMidCasterCells = Integer.parseInt(properties.getProperty("sunShadowMidCasterCells", Integer.toString(sunShadowMidCasterCells)));
		sunShadowFarCasterCells = Integer.parseInt(properties.getProperty("sunShadowFarCasterCells", Integer.toString(sunShadowFarCasterCells)));
		sunShadowCascadeBlend = Float.parseFloat(properties.getProperty("sunShadowCascadeBlend", Float.toString(sunShadowCascadeBlend)));
		sunShadowBleedReduction = Float.parseFloat(properties.getProperty("sunShadowBleedReduction", Float.toString(sunShadowBleedReduction)));
		sunShadowNearSoftness = Float.parseFloat(properties.getProperty("sunShadowNearSoftness", Float.toString(sunShadowNearSoftness)));
		sunShadowStrength = Float.parseFloat(properties.getProperty("sunShadowStrength", Float.toString(sunShadowStrength)));
		useSunShadowStabilisation = Boolean.parseBoolean(properties.getProperty("useSunShadowStabilisation", Boolean.toString(useSunShadowStabilisation)));
		// The mid and far update intervals and the queue size are ints. Zero or negative values
		// are accepted as written.
		sunShadowMidUpdateInterval = Integer.parseInt(properties.getProperty("sunShadowMidUpdateInterval", Integer.toString(sunShadowMidUpdateInterval)));
		sunShadowFarUpdateInterval = Integer.parseInt(properties.getProperty("sunShadowFarUpdateInterval", Integer.toString(sunShadowFarUpdateInterval)));
		sunShadowQueueSize = Integer.parseInt(properties.getProperty("sunShadowQueueSize", Integer.toString(sunShadowQueueSize)));
		// useDistantTreeShadows is read on its own, between the shadow queue size and the terrain
		// shadow keys.
		useDistantTreeShadows = Boolean.parseBoolean(properties.getProperty("useDistantTreeShadows", Boolean.toString(useDistantTreeShadows)));
		useTerrainShadows = Boolean.parseBoolean(properties.getProperty("useTerrainShadows", Boolean.toString(useTerrainShadows)));
		terrainShadowStrength = Float.parseFloat(properties.getProperty("terrainShadowStrength", Float.toString(terrainShadowStrength)));
		// The penumbra is in degrees, according to the log label. It is parsed as an unbounded
		// float like the others.
		terrainShadowPenumbraDegrees = Float.parseFloat(properties.getProperty("terrainShadowPenumbraDegrees", Float.toString(terrainShadowPenumbraDegrees)));
		terrainShadowBias = Float.parseFloat(properties.getProperty("terrainShadowBias", Float.toString(terrainShadowBias)));
		// forestShadowDistance is logged with a "tiles" label. The value itself is a plain float.
		useForestShadows = Boolean.parseBoolean(properties.getProperty("useForestShadows", Boolean.toString(useForestShadows)));
		forestShadowDistance = Float.parseFloat(properties.getProperty("forestShadowDistance", Float.toString(forestShadowDistance)));
		forestShadowStrength = Float.parseFloat(properties.getProperty("forestShadowStrength", Float.toString(forestShadowStrength)));
		forestOcclusionStrength = Float.parseFloat(properties.getProperty("forestOcclusionStrength", Float.toString(forestOcclusionStrength)));
		// shadowCasterCellDistance is an int read after the forest keys. It is reported only
		// inside the cascade caster-cells log line.
		shadowCasterCellDistance = Integer.parseInt(properties.getProperty("shadowCasterCellDistance", Integer.toString(shadowCasterCellDistance)));
		// useShadows, shadowDarkness and useTreeShadows are read between the generic caster
		// distance and the point light shadow block.
		useShadows = Boolean.parseBoolean(properties.getProperty("useShadows", Boolean.toString(useShadows)));
		shadowDarkness = Float.parseFloat(properties.getProperty("shadowDarkness", Float.toString(shadowDarkness)));
		useTreeShadows = Boolean.parseBoolean(properties.getProperty("useTreeShadows", Boolean.toString(useTreeShadows)));
		// The point light shadow block mixes types. Max lights, resolution and faces per frame are
		// ints, refresh seconds and the strengths are floats, and dynamic casters is a boolean.
		usePointLightShadows = Boolean.parseBoolean(properties.getProperty("usePointLightShadows", Boolean.toString(usePointLightShadows)));
		pointShadowMaxLights = Integer.parseInt(properties.getProperty("pointShadowMaxLights", Integer.toString(pointShadowMaxLights)));
		pointShadowDistance = Float.parseFloat(properties.getProperty("pointShadowDistance", Float.toString(pointShadowDistance)));
		pointShadowResolution = Integer.parseInt(properties.getProperty("pointShadowResolution", Integer.toString(pointShadowResolution)));
		pointShadowFacesPerFrame = Integer.parseInt(properties.getProperty("pointShadowFacesPerFrame", Integer.toString(pointShadowFacesPerFrame)));
		pointShadowRefreshSeconds = Float.parseFloat(properties.getProperty("pointShadowRefreshSeconds", Float.toString(pointShadowRefreshSeconds)));
		pointShadowDynamicCasters = Boolean.parseBoolean(properties.getProperty("pointShadowDynamicCasters", Boolean.toString(pointShadowDynamicCasters)));
		pointShadowStrength = Float.parseFloat(properties.getProperty("pointShadowStrength", Float.toString(pointShadowStrength)));
		pointShadowSoftness = Float.parseFloat(properties.getProperty("pointShadowSoftness", Float.toString(pointShadowSoftness)));
		pointShadowBleedReduction = Float.parseFloat(properties.getProperty("pointShadowBleedReduction", Float.toString(pointShadowBleedReduction)));
		// The point light falloff, intensity and stack limit values follow the point shadow keys
		// and are logged one per line.
		pointLightFalloff = Float.parseFloat(properties.getProperty("pointLightFalloff", Float.toString(pointLightFalloff)));
		pointLightIntensity = Float.parseFloat(properties.getProperty("pointLightIntensity", Float.toString(pointLightIntensity)));
		// pointLightStackLimit and pointLightStackFloor are independent floats. Nothing keeps the
		// floor below the limit.
		usePointLightStackLimit = Boolean.parseBoolean(properties.getProperty("usePointLightStackLimit", Boolean.toString(usePointLightStackLimit)));
		pointLightStackLimit = Float.parseFloat(properties.getProperty("pointLightStackLimit", Float.toString(pointLightStackLimit)));
		pointLightStackFloor = Float.parseFloat(properties.getProperty("pointLightStackFloor", Float.toString(pointLightStackFloor)));
		// The cloud shadow intensity and minimum brightness are read here. cloudShadowFadeStrength
		// is read a few keys later, after the sunny noon values.
		useCloudShadows = Boolean.parseBoolean(properties.getProperty("useCloudShadows", Boolean.toString(useCloudShadows)));
		cloudShadowIntensity = Float.parseFloat(properties.getProperty("cloudShadowIntensity", Float.toString(cloudShadowIntensity)));
		cloudShadowMinBrightness = Float.parseFloat(properties.getProperty("cloudShadowMinBrightness", Float.toString(cloudShadowMinBrightness)));
		// The sunny noon toggle and its two floats are logged together in one line.
		useSunnyNoon = Boolean.parseBoolean(properties.getProperty("useSunnyNoon", Boolean.toString(useSunnyNoon)));
		sunnyNoonBrightness = Float.parseFloat(properties.getProperty("sunnyNoonBrightness", Float.toString(sunnyNoonBrightness)));
		sunnyNoonWarmth = Float.parseFloat(properties.getProperty("sunnyNoonWarmth", Float.toString(sunnyNoonWarmth)));
		cloudShadowFadeStrength = Float.parseFloat(properties.getProperty("cloudShadowFadeStrength", Float.toString(cloudShadowFadeStrength)));
		// The winter dimming keys start a long winter run: ambient, deep snow, sun, terrain
		// reflection, cover, grade and weather.
		useWinterDimming = Boolean.parseBoolean(properties.getProperty("useWinterDimming", Boolean.toString(useWinterDimming)));
		winterAmbientIntensity = Float.parseFloat(properties.getProperty("winterAmbientIntensity", Float.toString(winterAmbientIntensity)));
		winterAmbientMinBrightness = Float.parseFloat(properties.getProperty("winterAmbientMinBrightness", Float.toString(winterAmbientMinBrightness)));
		// The deep snow values are a toggle, floats for depth, lifetime, range, pavement, drifts
		// and sparkle, and booleans for footprints and creature sinking. All nine go into one log
		// line.
		useDeepSnow = Boolean.parseBoolean(properties.getProperty("useDeepSnow", Boolean.toString(useDeepSnow)));
		snowDepth = Float.parseFloat(properties.getProperty("snowDepth", Float.toString(snowDepth)));
		snowFootprints = Boolean.parseBoolean(properties.getProperty("snowFootprints", Boolean.toString(snowFootprints)));
		snowFootprintLifetime = Float.parseFloat(properties.getProperty("snowFootprintLifetime", Float.toString(snowFootprintLifetime)));
		snowFootprintRange = Float.parseFloat(properties.getProperty("snowFootprintRange", Float.toString(snowFootprintRange)));
		snowSinkCreatures = Boolean.parseBoolean(properties.getProperty("snowSinkCreatures", Boolean.toString(snowSinkCreatures)));
		snowOnPavement = Float.parseFloat(properties.getProperty("snowOnPavement", Float.toString(snowOnPavement)));
		snowDrifts = Float.parseFloat(properties.getProperty("snowDrifts", Float.toString(snowDrifts)));
		snowSparkle = Float.parseFloat(properties.getProperty("snowSparkle", Float.toString(snowSparkle)));
		winterSunIntensity = Float.parseFloat(properties.getProperty("winterSunIntensity", Float.toString(winterSunIntensity)));
		winterSunNeutral = Float.parseFloat(properties.getProperty("winterSunNeutral", Float.toString(winterSunNeutral)));
		winterTerrainReflection = Float.parseFloat(properties.getProperty("winterTerrainReflection", Float.toString(winterTerrainReflection)));
		winterSnowBrightness = Float.parseFloat(properties.getProperty("winterSnowBrightness", Float.toString(winterSnowBrightness)));
		// The cover, grade and weather toggles and their floats share a single combined log line.
		useWinterCover = Boolean.parseBoolean(properties.getProperty("useWinterCover", Boolean.toString(useWinterCover)));
		winterCoverStrength = Float.parseFloat(properties.getProperty("winterCoverStrength", Float.toString(winterCoverStrength)));
		useWinterGrade = Boolean.parseBoolean(properties.getProperty("useWinterGrade", Boolean.toString(useWinterGrade)));
		winterShadeCool = Float.parseFloat(properties.getProperty("winterShadeCool", Float.toString(winterShadeCool)));
		winterSaturation = Float.parseFloat(properties.getProperty("winterSaturation", Float.toString(winterSaturation)));
		useWinterWeather = Boolean.parseBoolean(properties.getProperty("useWinterWeather", Boolean.toString(useWinterWeather)));
		winterValleyHaze = Float.parseFloat(properties.getProperty("winterValleyHaze", Float.toString(winterValleyHaze)));
		// The billboard tree shading toggle and the seven impostor floats after it are logged one
		// per line.
		useBillboardTreeShading = Boolean.parseBoolean(properties.getProperty("useBillboardTreeShading", Boolean.toString(useBillboardTreeShading)));
		impostorDomeBlend = Float.parseFloat(properties.getProperty("impostorDomeBlend", Float.toString(impostorDomeBlend)));
		impostorAmbientBoost = Float.parseFloat(properties.getProperty("impostorAmbientBoost", Float.toString(impostorAmbientBoost)));
		impostorSunStrength = Float.parseFloat(properties.getProperty("impostorSunStrength", Float.toString(impostorSunStrength)));
		impostorSunDirectionality = Float.parseFloat(properties.getProperty("impostorSunDirectionality", Float.toString(impostorSunDirectionality)));
		impostorShadeLight = Float.parseFloat(properties.getProperty("impostorShadeLight", Float.toString(impostorShadeLight)));
		impostorBrightness = Float.parseFloat(properties.getProperty("impostorBrightness", Float.toString(impostorBrightness)));
		impostorTranslucency = Float.parseFloat(properties.getProperty("impostorTranslucency", Float.toString(impostorTranslucency)));
		// treeCrossfadeWidth is a float read right after its toggle. No range check applies.
		useTreeCrossfade = Boolean.parseBoolean(properties.getProperty("useTreeCrossfade", Boolean.toString(useTreeCrossfade)));
		treeCrossfadeWidth = Float.parseFloat(properties.getProperty("treeCrossfadeWidth", Float.toString(treeCrossfadeWidth)));
		use3DCanopyLighting = Boolean.parseBoolean(properties.getProperty("use3DCanopyLighting", Boolean.toString(use3DCanopyLighting)));
		treeLeafFlutter = Boolean.parseBoolean(properties.getProperty("treeLeafFlutter", Boolean.toString(treeLeafFlutter)));
		treeLeafFlutterStrength = Float.parseFloat(properties.getProperty("treeLeafFlutterStrength", Float.toString(treeLeafFlutterStrength)));
		useStableTreeDither = Boolean.parseBoolean(properties.getProperty("useStableTreeDither", Boolean.toString(useStableTreeDither)));
		// impostorViews is an int key. Text such as "8.0" throws NumberFormatException.
		impostorViews = Integer.parseInt(properties.getProperty("impostorViews", Integer.toString(impostorViews)));
		impostorFullResMaps = Boolean.parseBoolean(properties.getProperty("impostorFullResMaps", Boolean.toString(impostorFullResMaps)));
		impostorCompressAtlas = Boolean.parseBoolean(properties.getProperty("impostorCompressAtlas", Boolean.toString(impostorCompressAtlas)));
		// The tree colour variety toggle and amount are read just before the distant tree
		// settings.
		useTreeColorVariety = Boolean.parseBoolean(properties.getProperty("useTreeColorVariety", Boolean.toString(useTreeColorVariety)));
		treeColorVariety = Float.parseFloat(properties.getProperty("treeColorVariety", Float.toString(treeColorVariety)));
		// The distant tree render and reflection distances are ints, while the far density and
		// thinning values are floats.
		useDistantTrees = Boolean.parseBoolean(properties.getProperty("useDistantTrees", Boolean.toString(useDistantTrees)));
		distantTreeRenderDistance = Integer.parseInt(properties.getProperty("distantTreeRenderDistance", Integer.toString(distantTreeRenderDistance)));
		distantTreeFarDensity = Float.parseFloat(properties.getProperty("distantTreeFarDensity", Float.toString(distantTreeFarDensity)));
		distantTreeThinStart = Float.parseFloat(properties.getProperty("distantTreeThinStart", Float.toString(distantTreeThinStart)));
		distantTreeThinExponent = Float.parseFloat(properties.getProperty("distantTreeThinExponent", Float.toString(distantTreeThinExponent)));
		distantTreeReflectionDistance = Integer.parseInt(properties.getProperty("distantTreeReflectionDistance", Integer.toString(distantTreeReflectionDistance)));
		useBillboardTreeReflections = Boolean.parseBoolean(properties.getProperty("useBillboardTreeReflections", Boolean.toString(useBillboardTreeReflections)));
		// The distant structure distances and max element count are ints and are logged one per
		// line.
		useDistantStructures = Boolean.parseBoolean(properties.getProperty("useDistantStructures", Boolean.toString(useDistantStructures)));
		distantStructureDistance = Integer.parseInt(properties.getProperty("distantStructureDistance", Integer.toString(distantStructureDistance)));
		distantStructureFenceDistance = Integer.parseInt(properties.getProperty("distantStructureFenceDistance", Integer.toString(distantStructureFenceDistance)));
		distantStructureMaxElements = Integer.parseInt(properties.getProperty("distantStructureMaxElements", Integer.toString(distantStructureMaxElements)));
		// distantItemMaxCount is an int read after its toggle. Zero or negative values are kept.
		useDistantItems = Boolean.parseBoolean(properties.getProperty("useDistantItems", Boolean.toString(useDistantItems)));
		distantItemMaxCount = Integer.parseInt(properties.getProperty("distantItemMaxCount", Integer.toString(distantItemMaxCount)));
		// The render distance is copied into DistantTrees at this point, after the intervening
		// distant structure and item keys have parsed. If any of those keys throws first, this
		// line never runs and MAX_RENDER_DISTANCE keeps whatever it held before. Later changes to
		// distantTreeRenderDistance are not copied again.
		DistantTrees.MAX_RENDER_DISTANCE = distantTreeRenderDistance;
		// useDistantTerrainRefinement is read between the distant tree copy and the sharp ground
		// keys, and has its own log line.
		useDistantTerrainRefinement = Boolean.parseBoolean(properties.getProperty("useDistantTerrainRefinement", Boolean.toString(useDistantTerrainRefinement)));
		// useSharpDistantGround is parsed here, well before the grass keys. This ordering lets the
		// grass section below read its final value when it decides useGrassGroundBlend.
		useSharpDistantGround = Boolean.parseBoolean(properties.getProperty("useSharpDistantGround", Boolean.toString(useSharpDistantGround)));
		sharpGroundStartDistance = Float.parseFloat(properties.getProperty("sharpGroundStartDistance", Float.toString(sharpGroundStartDistance)));
		sharpGroundFullDistance = Float.parseFloat(properties.getProperty("sharpGroundFullDistance", Float.toString(sharpGroundFullDistance)));
		// sharpGroundTextureSize is the only int in the sharp ground run. The rest are floats.
		sharpGroundTextureSize = Integer.parseInt(properties.getProperty("sharpGroundTextureSize", Integer.toString(sharpGroundTextureSize)));
		sharpGroundGrassDetail = Float.parseFloat(properties.getProperty("sharpGroundGrassDetail", Float.toString(sharpGroundGrassDetail)));
		sharpGroundOrganicEdges = Float.parseFloat(properties.getProperty("sharpGroundOrganicEdges", Float.toString(sharpGroundOrganicEdges)));
		sharpGroundVariation = Float.parseFloat(properties.getProperty("sharpGroundVariation", Float.toString(sharpGroundVariation)));
		sharpGroundFarGrassVariation = Float.parseFloat(properties.getProperty("sharpGroundFarGrassVariation", Float.toString(sharpGroundFarGrassVariation)));
		sharpGroundFarGrassStart = Float.parseFloat(properties.getProperty("sharpGroundFarGrassStart", Float.toString(sharpGroundFarGrassStart)));
		sharpGroundFarGrassFull = Float.parseFloat(properties.getProperty("sharpGroundFarGrassFull", Float.toString(sharpGroundFarGrassFull)));
		// The mount item colour, creature colour, spirit and particle toggles are each logged on
		// their own line.
		useMountItemColors = Boolean.parseBoolean(properties.getProperty("useMountItemColors", Boolean.toString(useMountItemColors)));
		useCreatureColors = Boolean.parseBoolean(properties.getProperty("useCreatureColors", Boolean.toString(useCreatureColors)));
		useSpiritFX = Boolean.parseBoolean(properties.getProperty("useSpiritFX", Boolean.toString(useSpiritFX)));
		useParticleFX = Boolean.parseBoolean(properties.getProperty("useParticleFX", Boolean.toString(useParticleFX)));
		useCaveAmbientFix = Boolean.parseBoolean(properties.getProperty("useCaveAmbientFix", Boolean.toString(useCaveAmbientFix)));
		// The true white dye toggle is followed by five floats: threshold, brightness, detail,
		// specular and grey chroma.
		useTrueWhiteDye = Boolean.parseBoolean(properties.getProperty("useTrueWhiteDye", Boolean.toString(useTrueWhiteDye)));
		trueWhiteDyeThreshold = Float.parseFloat(properties.getProperty("trueWhiteDyeThreshold", Float.toString(trueWhiteDyeThreshold)));
		trueWhiteDyeBrightness = Float.parseFloat(properties.getProperty("trueWhiteDyeBrightness", Float.toString(trueWhiteDyeBrightness)));
		trueWhiteDyeDetail = Float.parseFloat(properties.getProperty("trueWhiteDyeDetail", Float.toString(trueWhiteDyeDetail)));
		trueWhiteDyeSpecular = Float.parseFloat(properties.getProperty("trueWhiteDyeSpecular", Float.toString(trueWhiteDyeSpecular)));
		trueWhiteDyeGreyChroma = Float.parseFloat(properties.getProperty("trueWhiteDyeGreyChroma", Float.toString(trueWhiteDyeGreyChroma)));
		// The baked distant tree and wind keys are read together. The wind strength and speed are
		// unbounded floats.
		useBakedDistantTrees = Boolean.parseBoolean(properties.getProperty("useBakedDistantTrees", Boolean.toString(useBakedDistantTrees)));
		useDistantTreeWind = Boolean.parseBoolean(properties.getProperty("useDistantTreeWind", Boolean.toString(useDistantTreeWind)));
		treeWindStrength = Float.parseFloat(properties.getProperty("treeWindStrength", Float.toString(treeWindStrength)));
		treeWindSpeed = Float.parseFloat(properties.getProperty("treeWindSpeed", Float.toString(treeWindSpeed)));
		useWiderDecorations = Boolean.parseBoolean(properties.getProperty("useWiderDecorations", Boolean.toString(useWiderDecorations)));
		// decorationRadius is an int key read after its toggle.
		decorationRadius = Integer.parseInt(properties.getProperty("decorationRadius", Integer.toString(decorationRadius)));
		// useStylizedGrass and the eleven grass values after it share one combined log line.
		// flowerNightBrightness is read in this run but is logged immediately after its own read.
		useStylizedGrass = Boolean.parseBoolean(properties.getProperty("useStylizedGrass", Boolean.toString(useStylizedGrass)));
		flowerNightBrightness = Float.parseFloat(properties.getProperty("flowerNightBrightness", Float.toString(flowerNightBrightness)));
		// This log line is written inside the read phase, so it appears even if a later grass key
		// fails to parse.
		logger.info("flowerNightBrightness: " + flowerNightBrightness);
		grassDensity = Float.parseFloat(properties.getProperty("grassDensity", Float.toString(grassDensity)));
		grassBladeWidth = Float.parseFloat(properties.getProperty("grassBladeWidth", Float.toString(grassBladeWidth)));
		grassHeightScale = Float.parseFloat(properties.getProperty("grassHeightScale", Float.toString(grassHeightScale)));
		grassRenderDistance = Float.parseFloat(properties.getProperty("grassRenderDistance", Float.toString(grassRenderDistance)));
		grassFullDensityRadius = Float.parseFloat(properties.getProperty("grassFullDensityRadius", Float.toString(grassFullDensityRadius)));
		grassWindStrength = Float.parseFloat(properties.getProperty("grassWindStrength", Float.toString(grassWindStrength)));
		grassIdleWind = Float.parseFloat(properties.getProperty("grassIdleWind", Float.toString(grassIdleWind)));
		grassFlowerDensity = Float.parseFloat(properties.getProperty("grassFlowerDensity", Float.toString(grassFlowerDensity)));
		grassBrightness = Float.parseFloat(properties.getProperty("grassBrightness", Float.toString(grassBrightness)));
		useGrassTemporalSmoothing = Boolean.parseBoolean(properties.getProperty("useGrassTemporalSmoothing", Boolean.toString(useGrassTemporalSmoothing)));
		grassTemporalStrength = Float.parseFloat(properties.getProperty("grassTemporalStrength", Float.toString(grassTemporalStrength)));
		// The trample toggle, strength and range are logged together in one line.
		useGrassTrample = Boolean.parseBoolean(properties.getProperty("useGrassTrample", Boolean.toString(useGrassTrample)));
		grassTrampleStrength = Float.parseFloat(properties.getProperty("grassTrampleStrength", Float.toString(grassTrampleStrength)));
		grassTrampleRange = Float.parseFloat(properties.getProperty("grassTrampleRange", Float.toString(grassTrampleRange)));
		// The value read here can be replaced on the next line. The log therefore reports the
		// effective value after the sharp ground check, not necessarily what the file said.
		useGrassGroundBlend = Boolean.parseBoolean(properties.getProperty("useGrassGroundBlend", Boolean.toString(useGrassGroundBlend)));
		// Sharp distant ground replaces the grass/ground blend
		if (useSharpDistantGround) useGrassGroundBlend = false;
		// The colour match and blend strength are still read when useGrassGroundBlend has been
		// forced to false. They keep whatever the file provides and appear in the same log line.
		grassGroundColorMatch = Float.parseFloat(properties.getProperty("grassGroundColorMatch", Float.toString(grassGroundColorMatch)));
		grassGroundBlendStrength = Float.parseFloat(properties.getProperty("grassGroundBlendStrength", Float.toString(grassGroundBlendStrength)));
		grassMeadowDetail = Float.parseFloat(properties.getProperty("grassMeadowDetail", Float.toString(grassMeadowDetail)));
		// useGrassFarField is logged on the same line as the ground blend values.
		useGrassFarField = Boolean.parseBoolean(properties.getProperty("useGrassFarField", Boolean.toString(useGrassFarField)));
		fixDoubleGameWindow = Boolean.parseBoolean(properties.getProperty("fixDoubleGameWindow", Boolean.toString(fixDoubleGameWindow)));
		fixDisplayModes = Boolean.parseBoolean(properties.getProperty("fixDisplayModes", Boolean.toString(fixDisplayModes)));
		// The menu, hover card, chat and health bar toggles share one log line. Inventory search
		// has its own.
		useModernMenus = Boolean.parseBoolean(properties.getProperty("useModernMenus", Boolean.toString(useModernMenus)));
		useHoverCard = Boolean.parseBoolean(properties.getProperty("useHoverCard", Boolean.toString(useHoverCard)));
		useModernChat = Boolean.parseBoolean(properties.getProperty("useModernChat", Boolean.toString(useModernChat)));
		useModernHealthBar = Boolean.parseBoolean(properties.getProperty("useModernHealthBar", Boolean.toString(useModernHealthBar)));
		useInventorySearch = Boolean.parseBoolean(properties.getProperty("useInventorySearch", Boolean.toString(useInventorySearch)));
		displayModesFromDesktop = Boolean.parseBoolean(properties.getProperty("displayModesFromDesktop", Boolean.toString(displayModesFromDesktop)));
		// useWiderGrass is read here and logged next to grassChunkRadius, which is parsed much
		// later among the water keys.
		useWiderGrass = Boolean.parseBoolean(properties.getProperty("useWiderGrass", Boolean.toString(useWiderGrass)));
		useMoreFlowers = Boolean.parseBoolean(properties.getProperty("useMoreFlowers", Boolean.toString(useMoreFlowers)));
		useGrassIdleWind = Boolean.parseBoolean(properties.getProperty("useGrassIdleWind", Boolean.toString(useGrassIdleWind)));
		grassIdleWindStrength = Float.parseFloat(properties.getProperty("grassIdleWindStrength", Float.toString(grassIdleWindStrength)));
		// The enhanced water and rain ripple keys come first. The shore relief run follows with a
		// toggle and four floats.
		useEnhancedWater = Boolean.parseBoolean(properties.getProperty("useEnhancedWater", Boolean.toString(useEnhancedWater)));
		useWaterRainRipples = Boolean.parseBoolean(properties.getProperty("useWaterRainRipples", Boolean.toString(useWaterRainRipples)));
		waterRainRippleStrength = Float.parseFloat(properties.getProperty("waterRainRippleStrength", Float.toString(waterRainRippleStrength)));
		useWaterShoreRelief = Boolean.parseBoolean(properties.getProperty("useWaterShoreRelief", Boolean.toString(useWaterShoreRelief)));
		// waterShoreRadiusTiles is a float, so fractional tile counts are accepted.
		waterShoreRadiusTiles = Float.parseFloat(properties.getProperty("waterShoreRadiusTiles", Float.toString(waterShoreRadiusTiles)));
		waterShoreWetHeight = Float.parseFloat(properties.getProperty("waterShoreWetHeight", Float.toString(waterShoreWetHeight)));
		waterShoreWetDarkening = Float.parseFloat(properties.getProperty("waterShoreWetDarkening", Float.toString(waterShoreWetDarkening)));
		waterShoreMeander = Float.parseFloat(properties.getProperty("waterShoreMeander", Float.toString(waterShoreMeander)));
		// useSwimWakes is read here, but swimWakeStrength is parsed only later, after the
		// interface toggles. The two are joined again in one log line.
		useSwimWakes = Boolean.parseBoolean(properties.getProperty("useSwimWakes", Boolean.toString(useSwimWakes)));
		// The cave toggles and caveViewDistance, an int key, are read together. The far-cave
		// values share one log line.
		useCaveWater = Boolean.parseBoolean(properties.getProperty("useCaveWater", Boolean.toString(useCaveWater)));
		useMatteCaveStone = Boolean.parseBoolean(properties.getProperty("useMatteCaveStone", Boolean.toString(useMatteCaveStone)));
		useSharpCaveOcclusion = Boolean.parseBoolean(properties.getProperty("useSharpCaveOcclusion", Boolean.toString(useSharpCaveOcclusion)));
		sealCaveRenderEdge = Boolean.parseBoolean(properties.getProperty("sealCaveRenderEdge", Boolean.toString(sealCaveRenderEdge)));
		useFarCaves = Boolean.parseBoolean(properties.getProperty("useFarCaves", Boolean.toString(useFarCaves)));
		caveViewDistance = Integer.parseInt(properties.getProperty("caveViewDistance", Integer.toString(caveViewDistance)));
		caveDistanceFade = Boolean.parseBoolean(properties.getProperty("caveDistanceFade", Boolean.toString(caveDistanceFade)));
		// The web media and video keys mix three booleans, a float volume and an int maximum
		// height. webVideoVolume is not clamped.
		useWebMedia = Boolean.parseBoolean(properties.getProperty("useWebMedia", Boolean.toString(useWebMedia)));
		useWebVideo = Boolean.parseBoolean(properties.getProperty("useWebVideo", Boolean.toString(useWebVideo)));
		webVideoAutoInstall = Boolean.parseBoolean(properties.getProperty("webVideoAutoInstall", Boolean.toString(webVideoAutoInstall)));
		webVideoVolume = Float.parseFloat(properties.getProperty("webVideoVolume", Float.toString(webVideoVolume)));
		webVideoMaxHeight = Integer.parseInt(properties.getProperty("webVideoMaxHeight", Integer.toString(webVideoMaxHeight)));
		// disableHeadBobByDefault is logged on its own, while the third-person camera values share
		// one line.
		disableHeadBobByDefault = Boolean.parseBoolean(properties.getProperty("disableHeadBobByDefault", Boolean.toString(disableHeadBobByDefault)));
		useThirdPersonCamera = Boolean.parseBoolean(properties.getProperty("useThirdPersonCamera", Boolean.toString(useThirdPersonCamera)));
		thirdPersonDistance = Float.parseFloat(properties.getProperty("thirdPersonDistance", Float.toString(thirdPersonDistance)));
		thirdPersonHeight = Float.parseFloat(properties.getProperty("thirdPersonHeight", Float.toString(thirdPersonHeight)));
		thirdPersonShoulder = Float.parseFloat(properties.getProperty("thirdPersonShoulder", Float.toString(thirdPersonShoulder)));
		// The minimum and maximum third-person distances are logged as "min-max" but are not
		// compared. The zoom step is a plain float.
		thirdPersonMinDistance = Float.parseFloat(properties.getProperty("thirdPersonMinDistance", Float.toString(thirdPersonMinDistance)));
		thirdPersonMaxDistance = Float.parseFloat(properties.getProperty("thirdPersonMaxDistance", Float.toString(thirdPersonMaxDistance)));
		thirdPersonZoomStep = Float.parseFloat(properties.getProperty("thirdPersonZoomStep", Float.toString(thirdPersonZoomStep)));
		// The animation rig has one master toggle, eight feature booleans and three floats, all
		// reported on one line.
		useAnimationRig = Boolean.parseBoolean(properties.getProperty("useAnimationRig", Boolean.toString(useAnimationRig)));
		animLegSteering = Boolean.parseBoolean(properties.getProperty("animLegSteering", Boolean.toString(animLegSteering)));
		animTurnInPlace = Boolean.parseBoolean(properties.getProperty("animTurnInPlace", Boolean.toString(animTurnInPlace)));
		animCreatureFacing = Boolean.parseBoolean(properties.getProperty("animCreatureFacing", Boolean.toString(animCreatureFacing)));
		animHeadLook = Boolean.parseBoolean(properties.getProperty("animHeadLook", Boolean.toString(animHeadLook)));
		animFootIK = Boolean.parseBoolean(properties.getProperty("animFootIK", Boolean.toString(animFootIK)));
		animLean = Boolean.parseBoolean(properties.getProperty("animLean", Boolean.toString(animLean)));
		animHitReactions = Boolean.parseBoolean(properties.getProperty("animHitReactions", Boolean.toString(animHitReactions)));
		animThirdPersonBody = Boolean.parseBoolean(properties.getProperty("animThirdPersonBody", Boolean.toString(animThirdPersonBody)));
		animBlendTime = Float.parseFloat(properties.getProperty("animBlendTime", Float.toString(animBlendTime)));
		animMoveBlendTime = Float.parseFloat(properties.getProperty("animMoveBlendTime", Float.toString(animMoveBlendTime)));
		animLookDistance = Float.parseFloat(properties.getProperty("animLookDistance", Float.toString(animLookDistance)));
		// The creature health bar, chat bubble, mount panel, default action, repeat action and
		// tool menu toggles are logged together.
		useCreatureHealthBars = Boolean.parseBoolean(properties.getProperty("useCreatureHealthBars", Boolean.toString(useCreatureHealthBars)));
		useChatBubbles = Boolean.parseBoolean(properties.getProperty("useChatBubbles", Boolean.toString(useChatBubbles)));
		useMountHealthPanel = Boolean.parseBoolean(properties.getProperty("useMountHealthPanel", Boolean.toString(useMountHealthPanel)));
		useDefaultActions = Boolean.parseBoolean(properties.getProperty("useDefaultActions", Boolean.toString(useDefaultActions)));
		useRepeatAction = Boolean.parseBoolean(properties.getProperty("useRepeatAction", Boolean.toString(useRepeatAction)));
		useToolMenu = Boolean.parseBoolean(properties.getProperty("useToolMenu", Boolean.toString(useToolMenu)));
		// The wake strength read here pairs with useSwimWakes from the water shore run.
		swimWakeStrength = Float.parseFloat(properties.getProperty("swimWakeStrength", Float.toString(swimWakeStrength)));
		// waterReflectionSize is an int key. The water reflection floats that follow are parsed
		// without limits.
		waterReflectionSize = Integer.parseInt(properties.getProperty("waterReflectionSize", Integer.toString(waterReflectionSize)));
		useSharpWaterReflection = Boolean.parseBoolean(properties.getProperty("useSharpWaterReflection", Boolean.toString(useSharpWaterReflection)));
		useFittedWaterReflections = Boolean.parseBoolean(properties.getProperty("useFittedWaterReflections", Boolean.toString(useFittedWaterReflections)));
		waterReflectEverything = Boolean.parseBoolean(properties.getProperty("waterReflectEverything", Boolean.toString(waterReflectEverything)));
		waterReflectionWaveStrength = Float.parseFloat(properties.getProperty("waterReflectionWaveStrength", Float.toString(waterReflectionWaveStrength)));
		waterReflectionRippleStrength = Float.parseFloat(properties.getProperty("waterReflectionRippleStrength", Float.toString(waterReflectionRippleStrength)));
		waterReflectionRoughness = Float.parseFloat(properties.getProperty("waterReflectionRoughness", Float.toString(waterReflectionRoughness)));
		waterReflectionFresnelMin = Float.parseFloat(properties.getProperty("waterReflectionFresnelMin", Float.toString(waterReflectionFresnelMin)));
		waterReflectionFovMargin = Float.parseFloat(properties.getProperty("waterReflectionFovMargin", Float.toString(waterReflectionFovMargin)));
		// The ship bobbing and hull mask settings are read here. useShipHullMaskDebug is an
		// independent boolean, parsed like the others.
		useShipBobbing = Boolean.parseBoolean(properties.getProperty("useShipBobbing", Boolean.toString(useShipBobbing)));
		shipBobbingStrength = Float.parseFloat(properties.getProperty("shipBobbingStrength", Float.toString(shipBobbingStrength)));
		useShipHullWaterMask = Boolean.parseBoolean(properties.getProperty("useShipHullWaterMask", Boolean.toString(useShipHullWaterMask)));
		useShipHullMaskDebug = Boolean.parseBoolean(properties.getProperty("useShipHullMaskDebug", Boolean.toString(useShipHullMaskDebug)));
		// underwaterFogDensity is parsed as a float immediately after its toggle.
		useUnderwaterEffect = Boolean.parseBoolean(properties.getProperty("useUnderwaterEffect", Boolean.toString(useUnderwaterEffect)));
		underwaterFogDensity = Float.parseFloat(properties.getProperty("underwaterFogDensity", Float.toString(underwaterFogDensity)));
		// grassChunkRadius is an int read among the water keys. It is logged in the grass section
		// next to useWiderGrass.
		grassChunkRadius = Integer.parseInt(properties.getProperty("grassChunkRadius", Integer.toString(grassChunkRadius)));
		// The fauna run begins here: fireflies, butterflies, birds, insects, bees, bats and fish,
		// ending the second read phase.
		useFireflies = Boolean.parseBoolean(properties.getProperty("useFireflies", Boolean.toString(useFireflies)));
		fireflySpawnChance = Float.parseFloat(properties.getProperty("fireflySpawnChance", Float.toString(fireflySpawnChance)));
		fireflyRadius = Float.parseFloat(properties.getProperty("fireflyRadius", Float.toString(fireflyRadius)));
		useBetterButterflies = Boolean.parseBoolean(properties.getProperty("useBetterButterflies", Boolean.toString(useBetterButterflies)));
		butterflySpawnChance = Float.parseFloat(properties.getProperty("butterflySpawnChance", Float.toString(butterflySpawnChance)));
		butterflyRadius = Float.parseFloat(properties.getProperty("butterflyRadius", Float.toString(butterflyRadius)));
		// The bird keys are read as spawn, winter amount, distance range, height range, clearance
		// and roost hours. The 3D bird keys follow.
		useBetterBirds = Boolean.parseBoolean(properties.getProperty("useBetterBirds", Boolean.toString(useBetterBirds)));
		birdSpawnChance = Float.parseFloat(properties.getProperty("birdSpawnChance", Float.toString(birdSpawnChance)));
		birdWinterAmount = Float.parseFloat(properties.getProperty("birdWinterAmount", Float.toString(birdWinterAmount)));
		birdMinDistance = Float.parseFloat(properties.getProperty("birdMinDistance", Float.toString(birdMinDistance)));
		// birdMinDistance and birdMaxDistance, like the height pair below them, are independent
		// floats with no ordering check.
		birdMaxDistance = Float.parseFloat(properties.getProperty("birdMaxDistance", Float.toString(birdMaxDistance)));
		birdMinHeight = Float.parseFloat(properties.getProperty("birdMinHeight", Float.toString(birdMinHeight)));
		birdMaxHeight = Float.parseFloat(properties.getProperty("birdMaxHeight", Float.toString(birdMaxHeight)));
		birdTerrainClearance = Float.parseFloat(properties.getProperty("birdTerrainClearance", Float.toString(birdTerrainClearance)));
		// The roost hours are floats and are logged together on one line. Nothing requires the
		// start hour to come before the end hour.
		birdRoostStartHour = Float.parseFloat(properties.getProperty("birdRoostStartHour", Float.toString(birdRoostStartHour)));
		birdRoostEndHour = Float.parseFloat(properties.getProperty("birdRoostEndHour", Float.toString(birdRoostEndHour)));
		// The 3D bird keys mix one int, birdMaxCount, with floats and two booleans. They are
		// logged in one combined line.
		use3DBirds = Boolean.parseBoolean(properties.getProperty("use3DBirds", Boolean.toString(use3DBirds)));
		birdScale = Float.parseFloat(properties.getProperty("birdScale", Float.toString(birdScale)));
		birdMaxCount = Integer.parseInt(properties.getProperty("birdMaxCount", Integer.toString(birdMaxCount)));
		birdMinPixels = Float.parseFloat(properties.getProperty("birdMinPixels", Float.toString(birdMinPixels)));
		birdViewDistance = Float.parseFloat(properties.getProperty("birdViewDistance", Float.toString(birdViewDistance)));
		useBirdWaterSkims = Boolean.parseBoolean(properties.getProperty("useBirdWaterSkims", Boolean.toString(useBirdWaterSkims)));
		birdWaterSkimInterval = Float.parseFloat(properties.getProperty("birdWaterSkimInterval", Float.toString(birdWaterSkimInterval)));
		// The insect, bee and bat keys follow. beeCount, beeMaxCount and batCount are the int keys
		// in this part.
		useInsects = Boolean.parseBoolean(properties.getProperty("useInsects", Boolean.toString(useInsects)));
		insectSpawnChance = Float.parseFloat(properties.getProperty("insectSpawnChance", Float.toString(insectSpawnChance)));
		insectRadius = Float.parseFloat(properties.getProperty("insectRadius", Float.toString(insectRadius)));
		useBees = Boolean.parseBoolean(properties.getProperty("useBees", Boolean.toString(useBees)));
		// beeCount and beeMaxCount are parsed separately. Nothing keeps the count within the
		// maximum.
		beeCount = Integer.parseInt(properties.getProperty("beeCount", Integer.toString(beeCount)));
		beeMaxCount = Integer.parseInt(properties.getProperty("beeMaxCount", Integer.toString(beeMaxCount)));
		beeScale = Float.parseFloat(properties.getProperty("beeScale", Float.toString(beeScale)));
		beeMinPixels = Float.parseFloat(properties.getProperty("beeMinPixels", Float.toString(beeMinPixels)));
		beeViewDistance = Float.parseFloat(properties.getProperty("beeViewDistance", Float.toString(beeViewDistance)));
		useBats = Boolean.parseBoolean(properties.getProperty("useBats", Boolean.toString(useBats)));
		batCount = Integer.parseInt(properties.getProperty("batCount", Integer.toString(batCount)));
		batScale = Float.parseFloat(properties.getProperty("batScale", Float.toString(batScale)));
		batMinPixels = Float.parseFloat(properties.getProperty("batMinPixels", Float.toString(batMinPixels)));
		batViewDistance = Float.parseFloat(properties.getProperty("batViewDistance", Float.toString(batViewDistance)));
		// The fish keys end the reads. fishMaxCount is the only int among them.
		useMoreFish = Boolean.parseBoolean(properties.getProperty("useMoreFish", Boolean.toString(useMoreFish)));
		fishSpawnChance = Float.parseFloat(properties.getProperty("fishSpawnChance", Float.toString(fishSpawnChance)));
		fishRadius = Float.parseFloat(properties.getProperty("fishRadius", Float.toString(fishRadius)));
		use3DFish = Boolean.parseBoolean(properties.getProperty("use3DFish", Boolean.toString(use3DFish)));
		fishScale = Float.parseFloat(properties.getProperty("fishScale", Float.toString(fishScale)));
		fishMaxCount = Integer.parseInt(properties.getProperty("fishMaxCount", Integer.toString(fishMaxCount)));
		fishLifetime = Float.parseFloat(properties.getProperty("fishLifetime", Float.toString(fishLifetime)));
		fishViewDistance = Float.parseFloat(properties.getProperty("fishViewDistance", Float.toString(fishViewDistance)));
		// The second log phase starts here. It runs only if every key from rainStartThreshold
		// through fishViewDistance parsed without an exception.
		logger.info("rainStartThreshold: " + rainStartThreshold);
		logger.info("useRainFX: " + useRainFX);
		logger.info("rainDensity: " + rainDensity);
		logger.info("rainBrightness: " + rainBrightness);
		logger.info("useRainSplashes: " + useRainSplashes);
		logger.info("rainSplashSize: " + rainSplashSize);
		logger.info("useWetGround: " + useWetGround);
		logger.info("wetGroundDarkness: " + wetGroundDarkness);
		logger.info("wetPuddleIntensity: " + wetPuddleIntensity);
		logger.info("wetPuddleScale: " + wetPuddleScale);
		logger.info("wetRippleSpeed: " + wetRippleSpeed);
		logger.info("puddleRippleStrength: " + puddleRippleStrength);
		logger.info("useRainFlow: " + useRainFlow);
		logger.info("rainFlowIntensity: " + rainFlowIntensity);
		logger.info("rainFlowSpeed: " + rainFlowSpeed);
		logger.info("useGrassTranslucency: " + useGrassTranslucency);
		logger.info("grassTranslucencyStrength: " + grassTranslucencyStrength);
		logger.info("useCameraRainDrops: " + useCameraRainDrops);
		logger.info("rainDropIntensity: " + rainDropIntensity);
		logger.info("useSnowFX: " + useSnowFX);
		logger.info("useSunFX: " + useSunFX);
		logger.info("useGodRays: " + useGodRays);
		logger.info("godRayDecay: " + godRayDecay);
		logger.info("godRayDensity: " + godRayDensity);
		logger.info("godRayIntensity: " + godRayIntensity);
		logger.info("godRaySkyVisibility: " + godRaySkyVisibility);
		logger.info("godRayMorningHour: " + godRayMorningHour);
		logger.info("godRayEveningHour: " + godRayEveningHour);
		logger.info("useLensFlare: " + useLensFlare);
		logger.info("lensFlareIntensity: " + lensFlareIntensity);
		logger.info("sunFadeSpeed: " + sunFadeSpeed);
		// All seventeen volumetric light values go into one log line, including lowSunGlareScale.
		logger.info("useVolumetricLight: " + useVolumetricLight
		        + " distance=" + volumetricDistance
		        + " steps=" + volumetricSteps
		        + " density=" + volumetricDensity
		        + " intensity=" + volumetricIntensity
		        + " anisotropy=" + volumetricAnisotropy
		        + " isotropy=" + volumetricIsotropy
		        + " heightFalloff=" + volumetricHeightFalloff
		        + " fogDensityScale=" + volumetricFogDensityScale
		        + " hazeKeep=" + volumetricHazeKeep
		        + " contrast=" + volumetricContrast
		        + " resolutionDivisor=" + volumetricResolutionDivisor
		        + " maxBrightness=" + volumetricMaxBrightness
		        + " warmth=" + volumetricWarmth
		        + " streakLength=" + volumetricStreakLength
		        + " noonScale=" + volumetricNoonScale
		        + " lowSunGlareScale=" + lowSunGlareScale);
		logger.info("useWiderTrees: " + useWiderTrees);
		logger.info("treeCloseRadius: " + treeCloseRadius);
		logger.info("useSunShadowCascades: " + useSunShadowCascades);
		// The near cascade line derives two figures from the map resolution. For example, a
		// resolution of 2048 with an extent of 32 logs "2048 -> 1024 sampled", and 2048 × 0.5 / 32
		// × 4 = 128 texels/tile. The last term is float arithmetic, so an extent of 0 prints
		// Infinity instead of throwing.
		logger.info("sunShadowNearExtent: " + sunShadowNearExtent + " (origin " + sunShadowNearOriginDistance + ", cast " + sunShadowNearCastDistance + ", map " + sunShadowMapResolution(0) + " -> " + (sunShadowMapResolution(0) / 2) + " sampled, " + (sunShadowMapResolution(0) * 0.5f / sunShadowNearExtent * 4.0f) + " texels/tile)");
		// The mid and far lines report only the map resolution from sunShadowMapResolution,
		// without the texel estimate the near line includes.
		logger.info("sunShadowMidExtent: " + sunShadowMidExtent + " (origin " + sunShadowMidOriginDistance + ", cast " + sunShadowMidCastDistance + ", map " + sunShadowMapResolution(1) + ")");
		logger.info("sunShadowFarExtent: " + sunShadowFarExtent + " (origin " + sunShadowFarOriginDistance + ", cast " + sunShadowFarCastDistance + ", map " + sunShadowMapResolution(2) + ")");
		// shadowCasterCellDistance appears here labelled as the fallback next to the three
		// per-cascade counts.
		logger.info("sunShadowCasterCells: near " + sunShadowNearCasterCells + ", mid " + sunShadowMidCasterCells + ", far " + sunShadowFarCasterCells + " (fallback " + shadowCasterCellDistance + ")");
		logger.info("sunShadowCascadeBlend: " + sunShadowCascadeBlend);
		logger.info("sunShadowBleedReduction: " + sunShadowBleedReduction);
		logger.info("sunShadowNearSoftness: " + sunShadowNearSoftness);
		logger.info("sunShadowStrength: " + sunShadowStrength);
		logger.info("useSunShadowStabilisation: " + useSunShadowStabilisation);
		logger.info("sunShadowMidUpdateInterval: " + sunShadowMidUpdateInterval);
		logger.info("sunShadowFarUpdateInterval: " + sunShadowFarUpdateInterval);
		logger.info("sunShadowQueueSize: " + sunShadowQueueSize);
		logger.info("useDistantTreeShadows: " + useDistantTreeShadows);
		// The terrain shadow line labels the penumbra in degrees and lists strength and bias
		// alongside it.
		logger.info("useTerrainShadows: " + useTerrainShadows + " (strength " + terrainShadowStrength + ", penumbra " + terrainShadowPenumbraDegrees + " deg, bias " + terrainShadowBias + ")");
		logger.info("useForestShadows: " + useForestShadows + " (distance " + forestShadowDistance + " tiles, strength " + forestShadowStrength + ", occlusion " + forestOcclusionStrength + ")");
		logger.info("useShadows: " + useShadows);
		logger.info("shadowDarkness: " + shadowDarkness);
		logger.info("useTreeShadows: " + useTreeShadows);
		logger.info("usePointLightShadows: " + usePointLightShadows);
		// The point shadow values are logged with short labels such as maxLights= and
		// facesPerFrame=, separated by spaces.
		logger.info("pointShadow: maxLights=" + pointShadowMaxLights + " distance=" + pointShadowDistance
		        + " resolution=" + pointShadowResolution + " facesPerFrame=" + pointShadowFacesPerFrame
		        + " refreshSeconds=" + pointShadowRefreshSeconds + " dynamicCasters=" + pointShadowDynamicCasters
		        + " strength=" + pointShadowStrength + " softness=" + pointShadowSoftness
		        + " bleedReduction=" + pointShadowBleedReduction);
		logger.info("pointLightFalloff: " + pointLightFalloff);
		logger.info("pointLightIntensity: " + pointLightIntensity);
		logger.info("usePointLightStackLimit: " + usePointLightStackLimit);
		logger.info("pointLightStackLimit: " + pointLightStackLimit);
		logger.info("pointLightStackFloor: " + pointLightStackFloor);
		logger.info("useCloudShadows: " + useCloudShadows);
		logger.info("cloudShadowIntensity: " + cloudShadowIntensity);
		// The sunny noon line is logged between the cloud shadow intensity and the cloud shadow
		// minimum brightness.
		logger.info("useSunnyNoon: " + useSunnyNoon
		        + ", sunnyNoonBrightness: " + sunnyNoonBrightness
		        + ", sunnyNoonWarmth: " + sunnyNoonWarmth);
		logger.info("cloudShadowMinBrightness: " + cloudShadowMinBrightness);
		logger.info("cloudShadowFadeStrength: " + cloudShadowFadeStrength);
		logger.info("useWinterDimming: " + useWinterDimming);
		logger.info("winterAmbientIntensity: " + winterAmbientIntensity);
		logger.info("winterAmbientMinBrightness: " + winterAmbientMinBrightness);
		// All nine deep snow values share this single line.
		logger.info("useDeepSnow: " + useDeepSnow
		        + ", snowDepth: " + snowDepth
		        + ", snowFootprints: " + snowFootprints
		        + ", snowFootprintLifetime: " + snowFootprintLifetime
		        + ", snowFootprintRange: " + snowFootprintRange
		        + ", snowSinkCreatures: " + snowSinkCreatures
		        + ", snowOnPavement: " + snowOnPavement
		        + ", snowDrifts: " + snowDrifts
		        + ", snowSparkle: " + snowSparkle);
		logger.info("winterSunIntensity: " + winterSunIntensity
		        + ", winterSunNeutral: " + winterSunNeutral);
		logger.info("winterTerrainReflection: " + winterTerrainReflection
		        + ", winterSnowBrightness: " + winterSnowBrightness);
		logger.info("useWinterCover: " + useWinterCover + ", winterCoverStrength: " + winterCoverStrength
		        + ", useWinterGrade: " + useWinterGrade
		        + ", winterShadeCool: " + winterShadeCool + ", winterSaturation: " + winterSaturation
		        + ", useWinterWeather: " + useWinterWeather
		        + ", winterValleyHaze: " + winterValleyHaze);
		// The impostor and tree lines follow in read order.
		logger.info("useBillboardTreeShading: " + useBillboardTreeShading);
		logger.info("impostorDomeBlend: " + impostorDomeBlend);
		logger.info("impostorAmbientBoost: " + impostorAmbientBoost);
		logger.info("impostorSunStrength: " + impostorSunStrength);
		logger.info("impostorSunDirectionality: " + impostorSunDirectionality);
		logger.info("impostorShadeLight: " + impostorShadeLight);
		logger.info("impostorBrightness: " + impostorBrightness);
		logger.info("impostorTranslucency: " + impostorTranslucency);
		logger.info("useTreeCrossfade: " + useTreeCrossfade);
		logger.info("treeCrossfadeWidth: " + treeCrossfadeWidth);
		logger.info("use3DCanopyLighting: " + use3DCanopyLighting);
		logger.info("treeLeafFlutter: " + treeLeafFlutter);
		logger.info("treeLeafFlutterStrength: " + treeLeafFlutterStrength);
		logger.info("useStableTreeDither: " + useStableTreeDither);
		logger.info("impostorViews: " + impostorViews);
		logger.info("impostorFullResMaps: " + impostorFullResMaps);
		logger.info("impostorCompressAtlas: " + impostorCompressAtlas);
		logger.info("useTreeColorVariety: " + useTreeColorVariety);
		logger.info("treeColorVariety: " + treeColorVariety);
		logger.info("useDistantTrees: " + useDistantTrees);
		logger.info("distantTreeRenderDistance: " + distantTreeRenderDistance);
		logger.info("distantTreeFarDensity: " + distantTreeFarDensity);
		logger.info("distantTreeThinStart: " + distantTreeThinStart);
		logger.info("distantTreeThinExponent: " + distantTreeThinExponent);
		logger.info("distantTreeReflectionDistance: " + distantTreeReflectionDistance);
		logger.info("useBillboardTreeReflections: " + useBillboardTreeReflections);
		logger.info("useDistantStructures: " + useDistantStructures);
		logger.info("distantStructureDistance: " + distantStructureDistance);
		logger.info("distantStructureFenceDistance: " + distantStructureFenceDistance);
		logger.info("distantStructureMaxElements: " + distantStructureMaxElements);
		logger.info("useDistantItems: " + useDistantItems);
		logger.info("distantItemMaxCount: " + distantItemMaxCount);
		logger.info("useDistantTerrainRefinement: " + useDistantTerrainRefinement);
		// The sharp ground line lists all ten sharp ground values, one after the toggle.
		logger.info("useSharpDistantGround: " + useSharpDistantGround
		         + ", sharpGroundStartDistance: " + sharpGroundStartDistance
		         + ", sharpGroundFullDistance: " + sharpGroundFullDistance
		         + ", sharpGroundTextureSize: " + sharpGroundTextureSize
		         + ", sharpGroundGrassDetail: " + sharpGroundGrassDetail
		         + ", sharpGroundOrganicEdges: " + sharpGroundOrganicEdges
		         + ", sharpGroundVariation: " + sharpGroundVariation
		         + ", sharpGroundFarGrassVariation: " + sharpGroundFarGrassVariation
		         + ", sharpGroundFarGrassStart: " + sharpGroundFarGrassStart
		         + ", sharpGroundFarGrassFull: " + sharpGroundFarGrassFull);
		logger.info("useMountItemColors: " + useMountItemColors);
		logger.info("useCreatureColors: " + useCreatureColors);
		logger.info("useSpiritFX: " + useSpiritFX);
		logger.info("useParticleFX: " + useParticleFX);
		logger.info("useCaveAmbientFix: " + useCaveAmbientFix);
		logger.info("useTrueWhiteDye: " + useTrueWhiteDye);
		logger.info("trueWhiteDyeThreshold: " + trueWhiteDyeThreshold);
		logger.info("trueWhiteDyeBrightness: " + trueWhiteDyeBrightness);
		logger.info("trueWhiteDyeDetail: " + trueWhiteDyeDetail);
		logger.info("trueWhiteDyeSpecular: " + trueWhiteDyeSpecular);
		logger.info("trueWhiteDyeGreyChroma: " + trueWhiteDyeGreyChroma);
		logger.info("useBakedDistantTrees: " + useBakedDistantTrees);
		logger.info("useDistantTreeWind: " + useDistantTreeWind);
		logger.info("treeWindStrength: " + treeWindStrength);
		logger.info("treeWindSpeed: " + treeWindSpeed);
		logger.info("useWiderDecorations: " + useWiderDecorations);
		logger.info("decorationRadius: " + decorationRadius);
		// The stylized grass line does not include flowerNightBrightness, which was already logged
		// during the reads.
		logger.info("useStylizedGrass: " + useStylizedGrass
		        + ", grassDensity: " + grassDensity
		        + ", grassBladeWidth: " + grassBladeWidth
		        + ", grassHeightScale: " + grassHeightScale
		        + ", grassRenderDistance: " + grassRenderDistance
		        + ", grassFullDensityRadius: " + grassFullDensityRadius
		        + ", grassWindStrength: " + grassWindStrength
		        + ", grassIdleWind: " + grassIdleWind
		        + ", grassFlowerDensity: " + grassFlowerDensity
		        + ", grassBrightness: " + grassBrightness
		        + ", useGrassTemporalSmoothing: " + useGrassTemporalSmoothing
		        + ", grassTemporalStrength: " + grassTemporalStrength);
		logger.info("useGrassTrample: " + useGrassTrample
		        + ", grassTrampleStrength: " + grassTrampleStrength
		        + ", grassTrampleRange: " + grassTrampleRange);
		logger.info("grassMeadowDetail: " + grassMeadowDetail);
		// useGrassGroundBlend is printed after the sharp ground check, so with
		// useSharpDistantGround true this always shows false.
		logger.info("useGrassGroundBlend: " + useGrassGroundBlend
		        + ", grassGroundBlendStrength: " + grassGroundBlendStrength
		        + ", useGrassFarField: " + useGrassFarField
		        + ", grassGroundColorMatch: " + grassGroundColorMatch);
		logger.info("fixDoubleGameWindow: " + fixDoubleGameWindow);
		logger.info("fixDisplayModes: " + fixDisplayModes
		        + ", displayModesFromDesktop: " + displayModesFromDesktop);
		// The four modern interface toggles are logged together.
		logger.info("useModernMenus: " + useModernMenus
		        + ", useHoverCard: " + useHoverCard
		        + ", useModernChat: " + useModernChat
		        + ", useModernHealthBar: " + useModernHealthBar);
		logger.info("useInventorySearch: " + useInventorySearch);
		logger.info("useWiderGrass: " + useWiderGrass);
		logger.info("grassChunkRadius: " + grassChunkRadius);
		logger.info("useMoreFlowers: " + useMoreFlowers);
		logger.info("useGrassIdleWind: " + useGrassIdleWind);
		logger.info("grassIdleWindStrength: " + grassIdleWindStrength);
		logger.info("useEnhancedWater: " + useEnhancedWater);
		logger.info("useWaterRainRipples: " + useWaterRainRipples);
		logger.info("waterRainRippleStrength: " + waterRainRippleStrength);
		// The shore relief values share one line.
		logger.info("useWaterShoreRelief: " + useWaterShoreRelief
		        + ", waterShoreRadiusTiles: " + waterShoreRadiusTiles
		        + ", waterShoreWetHeight: " + waterShoreWetHeight
		        + ", waterShoreWetDarkening: " + waterShoreWetDarkening
		        + ", waterShoreMeander: " + waterShoreMeander);
		logger.info("useSwimWakes: " + useSwimWakes + ", swimWakeStrength: " + swimWakeStrength);
		logger.info("useCaveWater: " + useCaveWater);
		logger.info("useMatteCaveStone: " + useMatteCaveStone);
		logger.info("useSharpCaveOcclusion: " + useSharpCaveOcclusion);
		logger.info("sealCaveRenderEdge: " + sealCaveRenderEdge);
		// The far-cave line pairs caveViewDistance with the fade toggle.
		logger.info("useFarCaves: " + useFarCaves + ", caveViewDistance: " + caveViewDistance
		        + ", caveDistanceFade: " + caveDistanceFade);
		// The web media line reports volume and maximum height exactly as parsed.
		logger.info("useWebMedia: " + useWebMedia + ", useWebVideo: " + useWebVideo
		        + ", webVideoAutoInstall: " + webVideoAutoInstall
		        + ", webVideoVolume: " + webVideoVolume
		        + ", webVideoMaxHeight: " + webVideoMaxHeight);
		logger.info("disableHeadBobByDefault: " + disableHeadBobByDefault);
		// The camera line prints the zoom range as min, a hyphen, then max, followed by the step.
		logger.info("useThirdPersonCamera: " + useThirdPersonCamera
		        + ", distance: " + thirdPersonDistance + ", height: " + thirdPersonHeight
		        + ", shoulder: " + thirdPersonShoulder
		        + ", zoom: " + thirdPersonMinDistance + "-" + thirdPersonMaxDistance
		        + " step " + thirdPersonZoomStep);
		// The animation line uses short labels without the "anim" prefix.
		logger.info("useAnimationRig: " + useAnimationRig
		        + ", legSteering: " + animLegSteering
		        + ", turnInPlace: " + animTurnInPlace
		        + ", creatureFacing: " + animCreatureFacing
		        + ", headLook: " + animHeadLook
		        + ", footIK: " + animFootIK
		        + ", lean: " + animLean
		        + ", hitReactions: " + animHitReactions
		        + ", thirdPersonBody: " + animThirdPersonBody
		        + ", blendTime: " + animBlendTime
		        + ", moveBlendTime: " + animMoveBlendTime
		        + ", lookDistance: " + animLookDistance);
		// The six interface toggles read after the animation keys share one line.
		logger.info("useCreatureHealthBars: " + useCreatureHealthBars
		        + ", useChatBubbles: " + useChatBubbles
		        + ", useMountHealthPanel: " + useMountHealthPanel
		        + ", useDefaultActions: " + useDefaultActions
		        + ", useRepeatAction: " + useRepeatAction
		        + ", useToolMenu: " + useToolMenu);
		// The water reflection values are logged one per line, followed by the ship and underwater
		// values.
		logger.info("waterReflectionSize: " + waterReflectionSize);
		logger.info("useSharpWaterReflection: " + useSharpWaterReflection);
		logger.info("useFittedWaterReflections: " + useFittedWaterReflections);
		logger.info("waterReflectEverything: " + waterReflectEverything);
		logger.info("waterReflectionWaveStrength: " + waterReflectionWaveStrength);
		logger.info("waterReflectionRippleStrength: " + waterReflectionRippleStrength);
		logger.info("waterReflectionRoughness: " + waterReflectionRoughness);
		logger.info("waterReflectionFresnelMin: " + waterReflectionFresnelMin);
		logger.info("waterReflectionFovMargin: " + waterReflectionFovMargin);
		logger.info("useShipBobbing: " + useShipBobbing);
		logger.info("shipBobbingStrength: " + shipBobbingStrength);
		logger.info("useShipHullWaterMask: " + useShipHullWaterMask);
		logger.info("useShipHullMaskDebug: " + useShipHullMaskDebug);
		logger.info("useUnderwaterEffect: " + useUnderwaterEffect);
		logger.info("underwaterFogDensity: " + underwaterFogDensity);
		logger.info("useFireflies: " + useFireflies);
		logger.info("fireflySpawnChance: " + fireflySpawnChance);
		logger.info("fireflyRadius: " + fireflyRadius);
		logger.info("useBetterButterflies: " + useBetterButterflies);
		logger.info("butterflySpawnChance: " + butterflySpawnChance);
		logger.info("butterflyRadius: " + butterflyRadius);
		logger.info("useBetterBirds: " + useBetterBirds);
		// The 3D bird values are logged before the bird clearance, roost, spawn and range lines,
		// in a different order from the reads.
		logger.info("use3DBirds: " + use3DBirds
		        + ", birdScale: " + birdScale + ", birdMaxCount: " + birdMaxCount
		        + ", birdMinPixels: " + birdMinPixels + ", birdViewDistance: " + birdViewDistance
		        + ", useBirdWaterSkims: " + useBirdWaterSkims + ", birdWaterSkimInterval: " + birdWaterSkimInterval);
		logger.info("birdTerrainClearance: " + birdTerrainClearance);
		logger.info("birdRoostStartHour: " + birdRoostStartHour + ", birdRoostEndHour: " + birdRoostEndHour);
		logger.info("birdSpawnChance: " + birdSpawnChance + ", birdWinterAmount: " + birdWinterAmount);
		logger.info("birdMinDistance: " + birdMinDistance);
		logger.info("birdMaxDistance: " + birdMaxDistance);
		logger.info("birdMinHeight: " + birdMinHeight);
		logger.info("birdMaxHeight: " + birdMaxHeight);
		logger.info("useInsects: " + useInsects);
		logger.info("insectSpawnChance: " + insectSpawnChance);
		logger.info("insectRadius: " + insectRadius);
		// The bee line lists count and max count side by side, as parsed, with no reconciliation
		// between them.
		logger.info("useBees: " + useBees + ", beeCount: " + beeCount + ", beeMaxCount: " + beeMaxCount
		        + ", beeScale: " + beeScale + ", beeMinPixels: " + beeMinPixels + ", beeViewDistance: " + beeViewDistance);
		// The bat values, count, scale, minimum pixels and view distance, share one line.
		logger.info("useBats: " + useBats + ", batCount: " + batCount + ", batScale: " + batScale
		        + ", batMinPixels: " + batMinPixels + ", batViewDistance: " + batViewDistance);
		logger.info("useMoreFish: " + useMoreFish);
		// The 3D fish values are logged before the spawn chance and radius lines that close
		// configure.
		logger.info("use3DFish: " + use3DFish + ", fishScale: " + fishScale
		        + ", fishMaxCount: " + fishMaxCount + ", fishLifetime: " + fishLifetime
		        + ", fishViewDistance: " + fishViewDistance);
		// The fish spawn chance and radius are the last values logged.
		logger.info("fishSpawnChance: " + fishSpawnChance);
		logger.info("fishRadius: " + fishRadius);
	}
}

/*
 * Holds the client graphics mod's settings as public static fields with their default values, so
 * other code reads and changes them directly without needing an instance. A few static helpers
 * turn these fields into derived values. The shadow helpers map a cascade index (0 near, 1 mid, 2
 * far) to that cascade's extent, distances, caster cell count and map resolution. The moon helpers
 * run a day factor through one smoothstep ramp to get a night weight and a moon opacity. The
 * helpers read the fields each time they are called, so a changed field affects their next result.
 * The class also exposes the mod loader's Javassist class pool and a string-keyed map of shader
 * edit lists.
 */
package com.torlenor.mod.client.graphics;

import com.torlenor.mod.client.graphics.camera.CameraHooks;
import com.torlenor.mod.client.graphics.capture.CaptureHooks;
import com.torlenor.mod.client.graphics.cave.CaveHooks;
import com.torlenor.mod.client.graphics.core.ChatHooks;
import com.torlenor.mod.client.graphics.core.GpuPreference;
import com.torlenor.mod.client.graphics.core.LaunchConfigMemory;
import com.torlenor.mod.client.graphics.core.LoggingConfig;
import com.torlenor.mod.client.graphics.core.ManagedSettings;
import com.torlenor.mod.client.graphics.core.ModPresence;
import com.torlenor.mod.client.graphics.core.PrerequisiteHooks;
import com.torlenor.mod.client.graphics.core.ShaderEditOrigins;
import com.torlenor.mod.client.graphics.core.StartupHooks;
import com.torlenor.mod.client.graphics.core.SteamAppId;
import com.torlenor.mod.client.graphics.core.UiHooks;
import com.torlenor.mod.client.graphics.creature.CreatureHooks;
import com.torlenor.mod.client.graphics.crops.CropHooks;
import com.torlenor.mod.client.graphics.debug.DebugHooks;
import com.torlenor.mod.client.graphics.distant.DistantHooks;
import com.torlenor.mod.client.graphics.fauna.FaunaHooks;
import com.torlenor.mod.client.graphics.fx.FxHooks;
import com.torlenor.mod.client.graphics.grass.GrassHooks;
import com.torlenor.mod.client.graphics.material.MaterialHooks;
import com.torlenor.mod.client.graphics.post.PostHooks;
import com.torlenor.mod.client.graphics.post.SSAO;
import com.torlenor.mod.client.graphics.shadow.ShadowHooks;
import com.torlenor.mod.client.graphics.sky.FogModel;
import com.torlenor.mod.client.graphics.sky.SkyHooks;
import com.torlenor.mod.client.graphics.terrain.TerrainHooks;
import com.torlenor.mod.client.graphics.tree.DistantTrees;
import com.torlenor.mod.client.graphics.tree.TreeHooks;
import com.torlenor.mod.client.graphics.update.AutoUpdate;
import com.torlenor.mod.client.graphics.water.WaterHooks;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torlenor.mod.client.graphics.weather.WeatherHooks;
import com.torlenor.mod.client.graphics.web.WebHooks;
import com.torrodex.client.renderer.Color;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;
import org.gotti.wurmunlimited.modsupport.packs.ModPacks;

/**
 * Every field and method is static, so all instances created through the client-mod, configurable
 * and initable interfaces share one set of settings.
 */
public class SkloGraphics implements WurmClientMod,
        Configurable,
        Initable {
        /**
         * The logger is named after this class's fully qualified name and is public so other
         * classes can log through it.
         */
        /**
         * Shared static logger; qualityLevel uses it to report an unknown preset name before falling
         * back to Ultra.
         */
        /**
         * One shared logger for the class. configure writes every parsed setting to it at INFO level,
         * and each message string is built by concatenation even when INFO output is turned off.
         */
        public static Logger logger = Logger.getLogger(SkloGraphics.class.getName());
    private static String version = "0.1.1";
    /**
     * The class pool is fetched once from the HookManager singleton when this class is
     * initialised, so the hook manager must be available at that point; later readers all get that
     * same pool.
     */
    /**
     * One pool from the hook manager, shared by installShaderEditHook, resolveMethod and
     * ChatHooks.installSafely.
     */
    public static final ClassPool classPool = HookManager.getInstance().getClassPool();
    /**
     * A plain HashMap with no synchronisation, filled and read by other code; each key maps to a
     * list of strings.
     */
    // Shader name -> flat list of (target, replacement) pairs.
    public static Map<String, List<String>> shaderEdits = new HashMap<>();

    // global settings
    public static boolean useShaderDump = false;
    /**
     * Global flag defaulting to true; nothing in this class reads it.
     */
    /**
     * autoUpdate is read and logged early, straight after ManagedSettings.configure and before the
     * SSAO block.
     */
    public static boolean autoUpdate = true;
    /**
     * Like useShaderDump and autoUpdate, this flag is parsed and logged on its own, ahead of any
     * of the rendering groups.
     */
    /**
     * Read only in init, so a change after init has no effect on the GPU preference.
     */
    public static boolean useHighPerformanceGpu = true; // prefer the high-performance GPU on dual-GPU systems

    // Name of the quality preset ("Ultra" by default).
    /**
     * The default preset name is read first in configure and passed unchanged to both
     * applyQualityPreset and qualityLevel. Whatever string the file holds, including one no preset
     * matches, reaches those two calls as written.
     */
    public static String qualityPreset = "Ultra";

    // Screen-space ambient occlusion
    /**
     * SSAO values are parsed as one block and then logged as one block. If any SSAO key fails to
     * parse, none of the SSAO log lines appear.
     */
    public static boolean useSSAO = true;
    /**
     * Radius, bias and intensity are read as plain floats; nothing here clamps them.
     */
    public static float  ssaoRadius    = 1.5f;    // world units the AO sampling reaches
    public static float  ssaoBias      = 0.02f;
    public static float  ssaoIntensity = 1.5f;    // final AO strength
    /**
     * With the defaults, 3 directions times 8 steps gives 24 march samples per pixel, so raising
     * either multiplies the per-pixel cost.
     */
    /**
     * ssaoDirections and ssaoSteps are ints, unlike the surrounding float SSAO values. Writing
     * "3.0" for them fails the parse.
     */
    public static int    ssaoDirections = 3;      // horizon directions sampled per pixel
    public static int    ssaoSteps      = 8;      // march steps per horizon direction
    /**
     * With the defaults the fade runs over a 100-unit band, from 120 to 220.
     */
    /**
     * The defaults keep ssaoFadeStart at 120 below ssaoFadeEnd at 220. configure copies both
     * values straight from the file without comparing them.
     */
    public static float  ssaoFadeStart = 120f;   // distance over which AO fades out...
    public static float  ssaoFadeEnd   = 220f;    //   ...toward full brightness
    // Fraction of AO removed on sun-facing surfaces.
    public static float  ssaoDirectLight = 0.75f;
    // Apply AO to vegetation as well.
    public static boolean ssaoOnTrees   = true;
    // Fix for dark edges around alpha-cut tree leaves.
    public static boolean treeEdgeFix = true;
    // Terrain-bake budget: caps how many milliseconds a frame spends on terrain tile bakes.
    /**
     * The three terrain-bake values and debugLoadTrace share one combined log line, written right
     * after their reads.
     */
    public static boolean useTerrainBakeBudget = true;
    /**
     * Only used as a cap when useTerrainBakeBudget is true; the default allows 4 ms of tile bakes
     * per frame.
     */
    public static float   terrainBakeBudgetMs  = 4.0f;
    // Number of near terrain LOD rings.
    public static int     terrainNearLods      = 2;
    // Load-hitch tracing, off unless enabled manually.
    public static boolean debugLoadTrace = false;

    /**
     * Has no initialiser, so it is null until other code assigns an SSAO instance; readers must
     * handle the null case.
     */
    public static SSAO ssao;

    // Post-processing: usePostProcess is the master switch; the per-effect flags
    // below toggle each sub-effect.
    /**
     * The post-process group, from usePostProcess through the volumetric cloud values, is read in
     * one long run before any of it is logged. A parse failure anywhere in that run therefore
     * suppresses every log line of the group, including the lines for keys that parsed
     * successfully.
     */
    public static boolean usePostProcess = true;
    /**
     * The per-effect flags below only matter while usePostProcess is on.
     */
    public static boolean useFXAA        = true;
    public static boolean useBloom             = true;
    /**
     * With threshold 0.65 and knee 0.30, the soft ramp covers brightness from 0.35 up to 0.65, and
     * full bloom applies above 0.65.
     */
    public static float   bloomThreshold       = 0.65f; // brightness cut for the bloom prefilter
    public static float   bloomKnee            = 0.30f; // soft region below the threshold
    /**
     * The composite weight is small (0.15), so bloom stays subtle unless this is raised.
     */
    public static float   bloomIntensity       = 0.15f; // bloom strength in the composite
    public static boolean useVignette          = true;
    public static float   vignetteStrength     = 0.10f; // 0=off .. darker edges
    public static float   vignetteSoftness     = 0.5f;  // falloff start radius (0..1)
    public static boolean useColorGrade        = true;
    /**
     * Saturation and contrast share the convention that 1.0 leaves the image unchanged.
     */
    public static float   colorSaturation      = 1.5f;  // 1=neutral .. >1 more vivid
    public static float   colorContrast        = 1.2f;  // 1=neutral .. >1 more punch
    public static boolean useSharpen           = true;
    public static float   sharpenAmount        = 0.4f;  // sharpen strength (0=off .. 1=max)
    // Gamma: >1 lifts mid-tones; 1.0 = neutral.
    /**
     * The default gamma is 1.35. Like the other floats, the value is taken from the file exactly
     * as parsed, with no lower bound, so zero or a negative number passes through.
     */
    public static float   gamma                = 1.35f;

    // Filmic tonemapping of highlights.
    public static boolean useFilmicTonemap = true;
    // HDR scene lighting.
    public static boolean useHDRLighting   = true;
    public static float   tonemapShoulder  = 0.85f;  // highlight rolloff
    public static float   tonemapToe       = 0.06f;  // shadow toe
    // Wide-scatter bloom blended over the tight halo.
    public static float   bloomScatter     = 0.20f;
    // Screen-space lens dirt.
    public static boolean useLensDirt        = true;
    public static float   lensDirtIntensity  = 0.60f; // 0 = dirt off
    // Film grain on the final composite; 0 = off.
    public static boolean useFilmGrain       = true;
    /**
     * The strength is tiny by default (0.02); useFilmGrain turns the effect on and off separately
     * from this value.
     */
    public static float   filmGrainStrength  = 0.020f;
    // Split-toning on the final composite: warm shadows, cool highlights; 0 = off.
    public static boolean useSplitToning     = true;
    public static float   splitToneStrength  = 1.0f;
    // Chromatic aberration on the final composite; 0 = off.
    public static boolean useChromaticAberration       = true;
    /**
     * The value is very small (0.0007), so even modest increases give a visible colour split.
     */
    /**
     * Float.parseFloat reads scientific notation, so "7e-4" and "0.0007" set the same value.
     * Float.toString may print the default in either notation, and both forms parse back to the
     * identical float.
     */
    public static float   chromaticAberrationStrength  = 0.0007f;
    // Damage vignette: screen edges tint red below the health threshold.
    public static boolean useBloodScreenEffect        = true;
    /**
     * The tint starts only when health falls below bloodScreenHealthThreshold, and this value
     * scales its strength.
     */
    public static float   bloodScreenIntensity        = 1.0f;
    /**
     * bloodScreenHealthThreshold is parsed as a plain float without clamping. A file value of 2 or
     * -1 is kept exactly as written.
     */
    public static float   bloodScreenHealthThreshold  = 0.20f;
    // Recorder controls: screenshot supersampling and video framerate/quality.
    /**
     * screenshotScale is read among the depth-of-field keys and logged in that block, despite
     * being declared here next to them.
     */
    public static float   screenshotScale             = 2.0f;
    /**
     * Recording runs at 30 frames per second by default; recordQuality is passed on as an ffmpeg
     * CRF value.
     */
    /**
     * The recording settings are read late in configure, between the screenshot scale and the
     * depth-of-field aperture. Their two int keys are trimmed before parsing and the others are
     * not.
     */
    public static int     recordFps                   = 30;
    /**
     * recordQuality goes through the same trim-then-parseInt path as recordFps. A decimal such as
     * "18.5" therefore throws NumberFormatException instead of being rounded.
     */
    public static int     recordQuality               = 18; // ffmpeg CRF; lower = higher quality
    // ffmpeg path; empty = auto-discovery.
    /**
     * The empty default is significant. After trimming, an empty or whitespace-only path is logged
     * as "(auto)", while the field itself stays an empty string for its readers.
     */
    public static String recordFfmpegPath = "";

    // Depth of field
    /**
     * This is one of the few feature toggles that defaults to false. Without a
     * "useDepthOfField=true" line in the file or a preset that changes it, the field stays false.
     */
    public static boolean useDepthOfField = false;
    /**
     * When dofAutoFocus is false the fixed dofFocusDistance is used instead; dofFocusSpeed sets
     * how fast automatic refocusing happens.
     */
    public static boolean dofAutoFocus        = true;        // true = focus follows the scene automatically
    public static float dofFocusSpeed         = 6.0f;        // refocus rate
    public static float dofFocusDistance      = 15.0f;       // world units to the plane of sharpest focus (manual focus)
    public static float dofFocusTolerance     = 0.15f;
    /**
     * Aperture, max blur and edge start are plain multipliers and thresholds with no clamping
     * here.
     */
    public static float dofAperture           = 1.0f;
    public static float dofMaxBlur            = 1.0f;
    public static float dofEdgeStart          = 0.95f;
    /**
     * A sample count for the bokeh kernel; higher values cost more per blurred pixel.
     */
    /**
     * dofBokehQuality is an int key and is parsed with Integer.parseInt, while all its
     * depth-of-field neighbours are floats or booleans.
     */
    public static int   dofBokehQuality       = 32;
    public static float dofBokehBrightness    = 1.5f;         // 1=physical .. >1 lifts bright bokeh highlights
    public static boolean dofNearBlur         = true;        // blur the foreground
    public static boolean dofSkyBlur          = true;        // blur the sky
    // Screen-space reflections
    public static boolean useSSR           = true;
    /**
     * The reflection mix is capped at 0.60, so even a perfect hit never fully replaces the surface
     * colour.
     */
    public static float ssrIntensity       = 0.60f;   // max SSR mix weight
    public static float ssrMaxDistance     = 8.0f;   // max reflection ray length (world units)
    /**
     * The 12 steps are spread along a ray of at most ssrMaxDistance; ssrBias is the thickness a
     * hit must fall within.
     */
    /**
     * ssrSteps is parsed as an int. A value past Integer.MAX_VALUE, or one with a decimal point,
     * throws instead of being capped.
     */
    public static int   ssrSteps           = 12;      // ray-march steps
    public static float ssrBias            = 0.15f;   // march thickness (world units)
    // Debug view of surface shininess.
    /**
     * This debug switch defaults to false and is read like any other boolean. Only the text
     * "true", in any letter case, turns it on.
     */
    public static boolean debugVisualizeShininess = false;
    // Metal-material boost
    public static boolean useMetalMaterialBoost = true;
    /**
     * Shininess and specular boosts apply only while useMetalMaterialBoost is on; reflection
     * strength is gated separately by useMetalReflections.
     */
    public static float   metalShininessBoost        = 0.6f;
    /**
     * The default metal boosts are logged on their own lines. The reflection and highlight
     * strengths are logged together in one combined line with useMetalReflections.
     */
    public static float   metalSpecularBoost         = 0.7f;
    public static boolean useMetalReflections          = true;
    public static float   metalReflectionStrength      = 1.0f;
    public static float   metalHighlightStrength       = 1.0f;
    // Ambient light from reflection probes; 0 = off.
    public static boolean useProbeAmbient              = true;
    public static float   probeAmbientStrength         = 0.7f;
    // Specular on non-metal surfaces, boosted at grazing angles.
    public static boolean useDielectricSpecular        = true;
    /**
     * The default grazing boost of 3.0 triples dielectric specular at glancing angles compared
     * with head-on.
     */
    public static float   specularGrazingBoost         = 3.0f;
    // Auto exposure
    /**
     * The auto-exposure defaults keep autoExposureMin at 0.8, below autoExposureNightMax at 1.2,
     * below autoExposureMax at 2.0. configure applies no check that a file keeps that order.
     */
    public static boolean useAutoExposure              = true;
    /**
     * Exposure ranges from 0.8 to 2.0 by day; at night the upper limit drops to 1.2, which still
     * sits inside that range.
     */
    public static float   autoExposureStrength         = 0.7f;
    public static float   autoExposureMax              = 2.0f;
    public static float   autoExposureMin              = 0.8f;
    public static float   autoExposureNightMax         = 1.2f;
    /**
     * autoExposureSpeed is read right after the other exposure values, across a blank gap. It is
     * included in the same single auto-exposure log line.
     */
    public static float   autoExposureSpeed            = 1.0f;
    public static boolean useLightingBoost             = true;
    /**
     * A world-distance radius for terrain normal mapping; it is larger than pomRadius (240), so
     * normal maps reach farther than parallax.
     */
    public static float   terrainNormalMapRadius       = 360.0f;
    // Terrain parallax occlusion mapping
    public static boolean useTerrainPOM                = true;
    public static boolean useTerrainLateDraw           = true;
    public static boolean useAsyncPick                 = true;
    /**
     * This defaults to false, unlike the neighbouring terrain toggles, which default to true.
     */
    public static boolean useTerrainPOMBumpMode        = false;
    /**
     * POM runs at full quality within 64 units, fades out by 240 units, and takes between
     * pomMinSteps (8) and pomMaxSteps (24) march steps plus 5 refinement steps.
     */
    /**
     * The pom defaults below are fallbacks only. The terrain POM block in configure re-reads each
     * one from properties, so a key present in the file always wins over these values and over
     * anything the quality preset wrote.
     */
    public static float   pomStrength                  = 2.1f;
    public static float   pomRadius                    = 240.0f;
    /**
     * The default full-quality radius of 64 sits inside pomRadius at 240. configure keeps no such
     * relation itself, so a file can set the inner radius above the outer one without any error
     * here.
     */
    public static float   pomFullQualityRadius         = 64.0f;
    /**
     * pomMaxSteps at 24 and pomMinSteps at 8 are parsed independently with Integer.parseInt.
     * Neither is clamped, and nothing here keeps the minimum at or below the maximum.
     */
    public static int     pomMaxSteps                  = 24;
    public static int     pomMinSteps                  = 8;
    /**
     * This is an int key, so "5.0" in the file throws NumberFormatException. A float key such as
     * pomDetailSize would accept the same text.
     */
    public static int     pomRefineSteps               = 5;
    public static float   pomDetailSize                = 0.012f;
    public static float   pomBlurSize                  = 0.1f;
    public static float   pomNormalSmoothing           = 3.0f;
    public static float   pomHeightBlurRadius          = 1.5f;
    /**
     * Groove low and high set a height band from 0.0 to 0.2; keep low below high so the band is
     * not empty.
     */
    public static float   pomGrooveLow                 = 0.0f;
    public static float   pomGrooveHigh                = 0.2f;
    public static float   pomAmbientOcclusion          = 0.85f;
    public static float   pomNormalStrength            = 1.5f;
    public static float   pomTravelLimit               = 5.5f;
    public static float   pomGrazingFade               = 0.03f;
    public static float   pomSlopeFade                 = 0.4f;
    /**
     * An integer selector defaulting to 0; nonzero values pick a debug visualisation.
     */
    public static int     pomDebugView                 = 0;
    // Furrows on field tiles
    public static boolean useFieldFurrows              = true;
    /**
     * Each field tile gets 4 furrows; untended fields use the deeper 0.6 instead of 0.15.
     */
    public static int     fieldFurrowsPerTile          = 4;
    public static float   fieldFurrowDepth             = 0.15f;
    public static float   fieldFurrowUntendedDepth     = 0.6f;
    public static float   fieldFurrowEdgeFade          = 0.5f;
    public static float   fieldFurrowHardEdgeFade      = 1.5f;
    public static float   fieldFurrowClods             = 0.1f;
    public static float   fieldFurrowValleyDarkening   = 0.15f;
    public static float   fieldFurrowCrestLift         = 0.05f;
    public static float   fieldFurrowNormalStrength    = 1.3f;
    /**
     * Crop alignment matters only when both field furrows and 3D crops are on.
     */
    public static boolean alignCropsToFurrows          = true;
    // 3D crops
    public static boolean use3DCrops                   = true;
    /**
     * Crops thin out between the 22-unit full-density radius and the 140-unit render distance.
     */
    public static float   cropRenderDistance           = 140.0f;
    public static float   cropFullDensityRadius        = 22.0f;
    public static float   cropHeightScale              = 1.0f;
    public static float   cropBrightness               = 1.0f;
    public static float   cropWindStrength             = 1.0f;
    // Parallax mapping on static objects
    public static boolean useStaticPOM                 = true;
    /**
     * Static-object POM uses much shorter ranges than terrain: full quality within 10 units and
     * off beyond 28.
     */
    public static float   pomStaticStrength            = 0.05f;
    public static float   pomStaticDetailSize          = 0.03f;
    public static float   pomStaticBlurSize            = 0.12f;
    public static float   pomStaticRadius              = 28.0f;
    public static float   pomStaticFullQualityRadius   = 10.0f;
    public static float   pomStaticGrooveLow           = 0.02f;
    public static float   pomStaticGrooveHigh          = 0.12f;
    public static float   pomStaticNormalStrength      = 0.6f;
    // Bark relief on tree trunks
    public static boolean useBarkRelief                = true;
    /**
     * Bark relief depth is a scale factor and barkReliefMaxDepth (0.05) caps the result; quality
     * drops beyond 24 units and the effect ends at 60.
     */
    public static float   barkReliefDepth              = 0.6f;
    public static float   barkReliefMaxDepth           = 0.05f;
    public static float   barkReliefRadius             = 60.0f;
    public static float   barkReliefFullQualityRadius  = 24.0f;
    public static float   barkGrooveLow                = 0.01f;
    public static float   barkGrooveHigh               = 0.1f;
    public static float   barkNormalStrength           = 0.8f;
    public static float   barkAmbientOcclusion         = 0.45f;
    public static float   barkSelfShadow               = 0.7f;
    /**
     * This ambient occlusion belongs to static-object POM, although it is declared among the bark
     * fields.
     */
    public static float   pomStaticAmbientOcclusion    = 0.55f;
    public static boolean useTextureSmoothing          = true;
    // Hover outline color (RGBA)
    public static boolean useHoverOutlineColor         = true;
    /**
     * Red, green, blue and alpha components in 0..1; the default alpha of 0.6 keeps the outline
     * partly see-through.
     */
    public static float   hoverOutlineColorR           = 1.0f;
    public static float   hoverOutlineColorG           = 0.92f;
    public static float   hoverOutlineColorB           = 0.65f;
    public static float   hoverOutlineColorA           = 0.6f;
    // Tile blending
    public static boolean useOrganicTileBlend          = true;
    /**
     * Decorations may overlap neighbouring tiles by up to 0.7, with a 65 percent chance per
     * decoration.
     */
    public static float   decorationOverlapDistance    = 0.7f;
    public static float   decorationOverlapChance      = 0.65f;
    public static boolean useHardSurfaceTileBlend      = true;
    /**
     * Blend strength falls from hard-to-soft (0.35) to hard-to-hard (0.06) to diagonal hard (0.04)
     * tile pairs.
     */
    public static float   hardSurfaceBlendStrength     = 0.35f;
    public static float   hardHardBlendStrength        = 0.06f;
    public static float   diagonalHardBlendStrength    = 0.04f;
    public static float   hardCornerRadius             = 0.3f;
    /**
     * Given in degrees; tile folds steeper than 50 degrees are excluded from blending.
     */
    public static float   tileBlendMaxFoldAngle        = 50.0f;
    // Procedural sky
    public static boolean useProceduralSky             = true;
    public static float   skyScatteringIntensity       = 1.0f;
    public static float   skySaturationBoost           = 1.05f;
    public static float   skySunsetIntensity           = 1.0f;
    public static float   skyFogIntensity              = 1.0f;
    // Distant haze
    public static boolean useDistantFog                = true;
    /**
     * A very small density (0.00012) that starts at 150 units and is capped at 0.4; the scale
     * height of 700 sets how quickly haze thins with altitude.
     */
    public static float   distantHazeDensity           = 0.00012f;
    public static float   distantHazeStart             = 150.0f;
    public static float   distantHazeMax               = 0.4f;
    public static float   distantHazeScaleHeight       = 700.0f;
    // Volumetric fog layer
    public static boolean useVolumetricFog             = true;
    /**
     * The fog layer spans heights from 70 to 900, and the density curve exponent of 2.2 shapes how
     * density changes within it.
     */
    public static float   fogLayerHeight               = 70.0f;
    public static float   fogLayerMaxHeight            = 900.0f;
    public static float   fogLayerFalloff              = 10.0f;
    public static float   fogLayerDensity              = 0.03f;
    public static float   fogLayerDensityCurve         = 2.2f;
    public static float   fogLayerVariation            = 25.0f;
    public static float   fogSunGlow                   = 0.6f;
    // Mist over water
    public static boolean useWaterMist                 = true;
    /**
     * Mist density and frequency are multipliers; waterMistSunGlow above 1 brightens mist toward
     * the sun.
     */
    public static float   waterMistDensity             = 0.012f;
    public static float   waterMistFrequency           = 1.0f;
    public static float   waterMistSunGlow             = 1.4f;
    // Moonlight and night look
    public static boolean useMoonLight                 = true;
    /**
     * Moonlight is dim (0.14) and cloud cover removes up to 75 percent of it.
     */
    public static float   moonLightIntensity           = 0.14f;
    public static float   moonLightCloudDimming        = 0.75f;
    public static float   nightAmbientTint             = 0.35f;
    public static float   nightAmbientScale            = 0.7f;
    public static float   nightColorGrade              = 0.6f;
    public static float   moonShaftIntensity           = 1.5f;
    public static float   moonFogGlow                  = 0.6f;

    /**
     * Reads the current sun direction's Y component from FogModel and passes it to the overload
     * below, so the result follows the sun with no settings involved.
     */
    public static float computeCelestialFogFade() {
        return computeCelestialFogFade(FogModel.sunDirectionY());
    }

    /**
     * A thin delegate that returns FogModel.skyTransmittance unchanged, with no clamping or flag
     * check in this class.
     */
    public static float computeCelestialFogFade(float directionY) {
        return FogModel.skyTransmittance(directionY);
    }

    /**
     * Band widths for the sunrise and sunset colour ramps; the sunset band is slightly wider.
     */
    public static float   skySunriseBandWidth          = 0.4f;
    public static float   skySunsetBandWidth           = 0.45f;
    public static float   cloudNightBrightness         = 1.6f;
    public static boolean useMoonDayNightFade          = true;
    /**
     * Used only by computeMoonFade, and only while useMoonDayNightFade is on.
     */
    public static float   moonMinOpacity               = 0.12f;
    public static float   moonMaxOpacity               = 0.6f;

    // 1 at night, smoothly falling to 0 as the day factor rises.
    public static float computeMoonNight(float dayFactor) {
        // With the fade disabled the moon is treated as fully night at any time of day.
        if (!useMoonDayNightFade) {
            return 1.0f;
        }
        // Clamps (dayFactor - 0.02) / about 0.3 to 0..1, then applies smoothstep 3t² - 2t³ and
        // inverts it. Example: dayFactor 0.17 gives t = 0.5, smoothstep 0.5 and a result of 0.5;
        // dayFactor at or below 0.02 gives 1, and at or above about 0.32 gives 0.
        float t = Math.max(0.0f, Math.min(1.0f, (dayFactor - 0.02f) / 0.29999998f));
        return 1.0f - t * t * (3.0f - 2.0f * t);
    }

    // Moon opacity between moonMinOpacity (day) and moonMaxOpacity (night).
    public static float computeMoonFade(float dayFactor) {
        // When the fade is disabled this returns 1.0, which is above the default moonMaxOpacity of
        // 0.6, instead of using the configured range.
        if (!useMoonDayNightFade) {
            return 1.0f;
        }
        // Uses the same ramp as computeMoonNight, so nightToDay always equals that method's result
        // for the same dayFactor while the fade is on.
        float t = Math.max(0.0f, Math.min(1.0f, (dayFactor - 0.02f) / 0.29999998f));
        float smooth = t * t * (3.0f - 2.0f * t);
        float nightToDay = 1.0f - smooth;
        // Interpolates linearly from min to max by the night weight. Example: dayFactor 0.17 gives
        // nightToDay 0.5, so 0.12 + 0.48 × 0.5 = 0.36; full night gives 0.6 and full day gives
        // 0.12.
        return moonMinOpacity + (moonMaxOpacity - moonMinOpacity) * nightToDay;
    }

    // Rainbow
    public static boolean useProceduralRainbow         = true;
    public static float   rainbowIntensity             = 1.0f;
    public static float   rainbowSaturation            = 1.0f;
    /**
     * Minimum sun elevation for a rainbow, 12 by default.
     */
    public static float   rainbowMinSunElevation       = 12.0f;
    // Sky effects and fire
    public static boolean useSkyFXFireworks            = true;
    public static boolean useFireFX                    = true;
    /**
     * Creature fire opacity and smoke scale fire on creatures separately from the useFireFX and
     * useFireSmoke switches.
     */
    public static float   creatureFireOpacity          = 0.45f;
    public static float   creatureFireSmoke            = 0.6f;
    public static boolean useFireSmoke                 = true;
    public static boolean useSkyFXMeteors              = true;
    public static float   fireworksScale               = 1.0f;
    public static float   meteorScale                  = 1.0f;
    // Clouds and stars
    public static float   skyCloudDensity              = 0.5f;
    public static float   skyCloudSpeed                = 1.0f;
    public static float   skyCloudDarkness             = 0.45f;
    public static float   skyStarIntensity             = 1.0f;
    public static float   skyStarDensity               = 1.0f;
    public static float   skyMilkyWayIntensity         = 1.0f;
    public static boolean skyStarRotation              = true;
    // Volumetric clouds
    public static boolean useVolumetricClouds          = true;
    public static boolean useCloudVolMovement          = true;
    /**
     * A pixel takes up to 64 primary march steps, each with 6 light-march steps toward the light.
     */
    public static int     cloudVolPrimarySteps         = 64;
    public static int     cloudVolLightSteps           = 6;
    public static float   cloudVolCoverage             = 0.5f;
    public static float   cloudVolSpeed                = 1.0f;
    /**
     * With the defaults the cloud layer runs from altitude 3.5 to 5.5, giving a thickness of 2.0
     * in the same units as cloudVolPlanetRadius.
     */
    public static float   cloudVolBaseAltitude         = 3.5f;
    public static float   cloudVolTopAltitude          = 5.5f;
    public static float   cloudVolAbsorption           = 1.0f;
    public static float   cloudVolSilverLining         = 0.5f;
    public static float   cloudVolPlanetRadius         = 200.0f;
    // Rain
    public static float   rainStartThreshold           = 0.1f;
    public static boolean useRainFX                    = true;
    public static float   rainDensity                  = 20.0f;
    public static float   rainBrightness               = 2.2f;
    public static boolean useRainSplashes              = true;
    public static float   rainSplashSize               = 1.3f;
    // Wet ground and puddles
    public static boolean useWetGround                 = true;
    /**
     * Darkening, puddle and ripple values only matter while useWetGround is on; rain flow has its
     * own switch.
     */
    public static float   wetGroundDarkness            = 0.5f;
    public static float   wetPuddleIntensity           = 1.0f;
    public static float   wetPuddleScale               = 1.0f;
    public static float   wetRippleSpeed               = 1.0f;
    public static float   puddleRippleStrength         = 1.0f;
    public static boolean useRainFlow                  = true;
    public static float   rainFlowIntensity            = 1.0f;
    public static float   rainFlowSpeed                = 1.0f;
    public static boolean useGrassTranslucency         = true;
    public static float   grassTranslucencyStrength    = 0.5f;
    public static boolean useSnowFX                    = true;
    public static boolean useCameraRainDrops           = true;
    /**
     * Strength of drops on the camera; applies only while useCameraRainDrops is on.
     */
    public static float   rainDropIntensity            = 0.5f;
    // Sun effects: god rays and lens flare
    public static boolean useSunFX                     = true;
    public static boolean useGodRays                   = true;
    /**
     * A decay of 0.99 per sample keeps rays long; lowering it shortens them quickly, since the
     * decay compounds over samples.
     */
    public static float   godRayDecay                  = 0.99f;
    public static float   godRayDensity                = 0.85f;
    public static float   godRayIntensity              = 1.1f;
    public static float   godRaySkyVisibility          = 0.5f;
    /**
     * Given as hours of the day; the defaults allow god rays from 9 to 16.
     */
    public static float   godRayMorningHour            = 9.0f;
    public static float   godRayEveningHour            = 16.0f;
    public static boolean useLensFlare                 = true;
    public static float   lensFlareIntensity           = 0.12f;
    public static float   sunFadeSpeed                 = 2.0f;
    // Volumetric light
    public static boolean useVolumetricLight           = true;
    /**
     * Volumetric light marches 32 steps over up to 100 units, at half resolution by default since
     * the divisor is 2.
     */
    public static float   volumetricDistance           = 100.0f;
    public static int     volumetricSteps              = 32;
    public static float   volumetricDensity            = 0.03f;
    public static float   volumetricIntensity          = 2.5f;
    public static float   volumetricAnisotropy         = 0.35f;
    public static float   volumetricIsotropy           = 0.6f;
    public static float   volumetricHeightFalloff      = 0.01f;
    public static float   volumetricFogDensityScale    = 1.5f;
    public static float   volumetricHazeKeep           = 0.02f;
    public static float   volumetricContrast           = 1.0f;
    public static int     volumetricResolutionDivisor  = 2;
    /**
     * Brightness is capped at 0.65 whatever the density and intensity settings.
     */
    public static float   volumetricMaxBrightness      = 0.65f;
    public static float   volumetricWarmth             = 0.85f;
    public static float   volumetricStreakLength       = 0.08f;
    /**
     * Noon light is scaled down to 0.45, while low-sun glare is scaled up by 1.3 and low-sun ray
     * glare by 0.3.
     */
    public static float   volumetricNoonScale          = 0.45f;
    public static float   lowSunGlareScale             = 1.3f;
    public static float   lowSunRayGlareScale          = 0.3f;
    // Trees
    public static boolean useWiderTrees                = true;
    /**
     * An integer radius that defaults to 5; it has effect only while useWiderTrees is on.
     */
    public static int     treeCloseRadius              = 5;
    // Sun shadow cascades (0 = near, 1 = mid, 2 = far)
    public static boolean useSunShadowCascades         = true;
    /**
     * Cascade extents grow from 48 (near) to 200 (mid) to 1200 (far); the cascade helpers below
     * return these by index.
     */
    public static float   sunShadowNearExtent          = 48.0f;
    /**
     * Sun-shadow cascade settings for the mid and far ranges. The preset shrinks them together: on
     * Ultra the far extent is 1200 with origin 420 and cast 1200, on Medium 900/400/1050, and on
     * Low 700/380/950.
     */
    public static float   sunShadowMidExtent           = 200.0f;
    public static float   sunShadowFarExtent           = 1200.0f;
    /**
     * Each cascade has an origin distance and a cast distance: near 150 and 260, mid 240 and 420,
     * far 420 and 1200.
     */
    public static float   sunShadowNearOriginDistance  = 150.0f;
    public static float   sunShadowNearCastDistance    = 260.0f;
    public static float   sunShadowMidOriginDistance   = 240.0f;
    public static float   sunShadowMidCastDistance     = 420.0f;
    public static float   sunShadowFarOriginDistance   = 420.0f;
    public static float   sunShadowFarCastDistance     = 1200.0f;
    /**
     * The per-cascade map-size fields are small integer levels. The preset steps near/mid/far from
     * 3/2/2 on Ultra to 2/1/2 on Medium and 1/1/1 on Low.
     */
    public static int     sunShadowNearMapSize         = 3;   // size option 0..3, resolution = 512 << option
    /**
     * With the clamp and shift in sunShadowMapResolution, the default options give 4096 for the
     * near cascade and 2048 for mid and far.
     */
    public static int     sunShadowMidMapSize          = 2;
    public static int     sunShadowFarMapSize          = 2;
    /**
     * Caster cell counts are returned as they are by sunShadowCasterCells, without the clamping
     * applied to map sizes.
     */
    public static int     sunShadowNearCasterCells     = 2;
    public static int     sunShadowMidCasterCells      = 6;
    public static int     sunShadowFarCasterCells      = 9;
    /**
     * The cascade blend (0.2) and bleed reduction (0.15) are plain floats with no clamping here.
     */
    public static float   sunShadowCascadeBlend        = 0.2f;
    public static float   sunShadowBleedReduction      = 0.15f;
    public static float   sunShadowNearSoftness        = 1.0f;
    public static float   sunShadowStrength            = 1.0f;
    public static boolean useSunShadowStabilisation    = true;
    /**
     * The mid cascade refreshes every 2nd update and the far cascade every 4th; the near cascade
     * has no interval setting.
     */
    public static int     sunShadowMidUpdateInterval   = 2;
    public static int     sunShadowFarUpdateInterval   = 4;
    /**
     * A queue capacity of 32768 entries.
     */
    public static int     sunShadowQueueSize           = 32768;
    public static boolean useDistantTreeShadows        = false;
    // Terrain and forest shadows
    public static boolean useTerrainShadows            = true;
    public static float   terrainShadowStrength        = 1.0f;
    /**
     * The penumbra is given in degrees (0.8); the bias (0.2) offsets the shadow test.
     */
    public static float   terrainShadowPenumbraDegrees = 0.8f;
    public static float   terrainShadowBias            = 0.2f;
    public static boolean useForestShadows             = true;
    /**
     * Forest shadows reach 250 units, and forest occlusion is applied at half strength by default.
     */
    public static float   forestShadowDistance         = 250.0f;
    public static float   forestShadowStrength         = 1.0f;
    public static float   forestOcclusionStrength      = 0.5f;
    /**
     * A mutable cascade index starting at 0, which the helpers below treat as the near cascade.
     */
    public static int     pendingShadowCascade         = 0;
    /**
     * Defaults to 9, the same as sunShadowFarCasterCells.
     */
    public static int     shadowCasterCellDistance     = 9;

    /**
     * Index 1 returns the mid extent and 2 the far extent; any other value, including negatives
     * and 3 or more, falls back to near. Example: sunShadowExtent(2) is 1200 and
     * sunShadowExtent(7) is 48.
     */
    public static float sunShadowExtent(int cascade) {
        if (cascade == 1) {
            return sunShadowMidExtent;
        }
        if (cascade == 2) {
            return sunShadowFarExtent;
        }
        return sunShadowNearExtent;
    }

    /**
     * Uses the same index mapping as sunShadowExtent: 1 is mid, 2 is far, anything else is near
     * (150 by default).
     */
    public static float sunShadowOriginDistance(int cascade) {
        if (cascade == 1) {
            return sunShadowMidOriginDistance;
        }
        if (cascade == 2) {
            return sunShadowFarOriginDistance;
        }
        return sunShadowNearOriginDistance;
    }

    /**
     * Uses the same index mapping; with the defaults the cast distance is 260, 420 or 1200.
     */
    public static float sunShadowCastDistance(int cascade) {
        if (cascade == 1) {
            return sunShadowMidCastDistance;
        }
        if (cascade == 2) {
            return sunShadowFarCastDistance;
        }
        return sunShadowNearCastDistance;
    }

    // Map size option for the cascade, clamped to 0..3.
    public static int sunShadowMapSizeOption(int cascade) {
        // Picks the raw option by the same index rule as the other cascade helpers.
        int size;
        if (cascade == 1) {
            size = sunShadowMidMapSize;
        } else if (cascade == 2) {
            size = sunShadowFarMapSize;
        } else {
            size = sunShadowNearMapSize;
        }
        // The clamp keeps the shift in sunShadowMapResolution between 0 and 3. Example: a
        // configured 5 becomes 3 and -1 becomes 0.
        return size < 0 ? 0 : size > 3 ? 3 : size;
    }

    public static int sunShadowMapResolution(int cascade) {
        // The result is always 512, 1024, 2048 or 4096; the near default option 3 gives 512 << 3 =
        // 4096.
        return 512 << sunShadowMapSizeOption(cascade);
    }

    /**
     * No clamp is applied here, so a negative or very large configured count is returned as it is.
     */
    public static int sunShadowCasterCells(int cascade) {
        if (cascade == 1) {
            return sunShadowMidCasterCells;
        }
        if (cascade == 2) {
            return sunShadowFarCasterCells;
        }
        return sunShadowNearCasterCells;
    }

    // Shadows
    public static boolean useShadows                   = true;
    public static boolean useTreeShadows               = true;
    /**
     * A darkness factor of 0.08 for shadows; useTreeShadows adds trees as casters while useShadows
     * is on.
     */
    public static float   shadowDarkness               = 0.08f;
    // Point-light shadows
    public static boolean usePointLightShadows         = true;
    /**
     * At most 6 lights cast point shadows, within 60 units, each at a resolution of 512.
     */
    public static int     pointShadowMaxLights         = 6;
    public static float   pointShadowDistance          = 60.0f;
    public static int     pointShadowResolution        = 512;
    /**
     * Only 8 shadow faces are rendered per frame, and static faces refresh every 3 seconds, which
     * spreads the cost over frames.
     */
    public static int     pointShadowFacesPerFrame     = 8;
    public static float   pointShadowRefreshSeconds    = 3.0f;
    public static boolean pointShadowDynamicCasters    = true;
    public static float   pointShadowStrength          = 1.0f;
    /**
     * Softness (1.5) and bleed reduction (0.3) tune point-light shadow edges, separately from the
     * sun cascade settings.
     */
    public static float   pointShadowSoftness          = 1.5f;
    public static float   pointShadowBleedReduction    = 0.3f;

	/**
	 * The field initialisers match the Ultra baseline that applyQualityPreset writes, except
	 * sharpGroundTextureSize. So before any preset is applied, the settings mostly read as Ultra.
	 */
	public static float pointLightFalloff = 6.0f;
	public static float pointLightIntensity = 1.7f;
	public static boolean usePointLightStackLimit = true;
	/**
	 * Two parameters of the point-light stack limit that useStackLimit switches on. The preset
	 * never changes them, so they keep the value set here or any value written later.
	 */
	public static float pointLightStackLimit = 0.50f;
	public static float pointLightStackFloor = 0.15f;
	public static boolean useCloudShadows = true;
	/**
	 * Fraction of brightness removed at full cloudiness in applyCloudDimming, before the
	 * cloudShadowMinBrightness floor.
	 */
	public static float cloudShadowIntensity = 0.75f;
	public static float cloudShadowMinBrightness = 0.25f;
	public static float cloudShadowFadeStrength = 1.0f;
	public static boolean useSunnyNoon = true;
	public static float sunnyNoonBrightness = 0.15f;
	/**
	 * Negative values are treated as 0 by applySunnyNoon.
	 */
	public static float sunnyNoonWarmth = 1.1f;
	public static boolean useWinterDimming = true;
	public static float winterAmbientIntensity = 0.60f;
	public static float winterAmbientMinBrightness = 0.35f;
	public static boolean useDeepSnow = true;
	public static float snowDepth = 0.10f;
	public static boolean snowFootprints = true;
	public static float snowFootprintLifetime = 20f;
	public static float snowFootprintRange = 24f;
	public static boolean snowSinkCreatures = true;
	public static float snowOnPavement = 0.12f;
	public static float snowDrifts = 1.0f;
	public static float snowSparkle = 1.0f;
	public static float winterSunIntensity = 0.80f;
	/**
	 * Clamped to 0..1 in applyWinterSun: 0 keeps the sun's hue, 1 replaces it fully with the
	 * tinted grey.
	 */
	public static float winterSunNeutral = 0.70f;
	public static float winterTerrainReflection = 0.15f;
	public static float winterSnowBrightness = 0.92f;
	public static boolean useWinterCover = true;
	public static float winterCoverStrength = 1.0f;
	public static boolean useWinterGrade = true;
	public static float winterShadeCool = 0.45f;
	public static float winterSaturation = 0.88f;
	public static boolean useWinterWeather = true;
	public static float winterValleyHaze = 1.0f;
	public static boolean useBillboardTreeShading = true;
	public static float impostorDomeBlend = 0.30f;
	public static float impostorAmbientBoost = 1.9f;
	public static float impostorSunStrength = 0.80f;
	public static float impostorSunDirectionality = 0.70f;
	public static float impostorShadeLight = 0.25f;
	public static float impostorBrightness = 1.2f;
	public static float impostorTranslucency = 0.6f;
	public static boolean useTreeCrossfade = true;
	public static float treeCrossfadeWidth = 8f;
	public static boolean use3DCanopyLighting = true;
	public static boolean treeLeafFlutter = true;
	public static float treeLeafFlutterStrength = 0.02f;
	public static boolean useStableTreeDither = true;
	/**
	 * The impostor, tree-colour and distant-terrain toggles below lie outside the preset. Changing
	 * the quality level does not touch them.
	 */
	public static int impostorViews = 16;
	public static boolean impostorFullResMaps = true;
	public static boolean impostorCompressAtlas = true;
	public static boolean useTreeColorVariety = true;
	public static float treeColorVariety = 1.0f;
	public static boolean useDistantTrees = true;
	public static int distantTreeRenderDistance = 1500;
	public static boolean useDistantTerrainRefinement = true;
	public static boolean useSharpDistantGround = true;
	public static float sharpGroundStartDistance = 40f;
	public static float sharpGroundFullDistance = 90f;
	public static int sharpGroundTextureSize = 256;
	public static float sharpGroundGrassDetail = 0.6f;
	public static float sharpGroundOrganicEdges = 1.0f;
	public static float sharpGroundVariation = 0.12f;
	public static float sharpGroundFarGrassVariation = 1.0f;
	public static float sharpGroundFarGrassStart = 300f;
	public static float sharpGroundFarGrassFull = 700f;
	public static boolean useMountItemColors = true;
	public static boolean useCreatureColors = true;
	public static boolean useSpiritFX = true;
	public static boolean useParticleFX = true;
	public static boolean useCaveAmbientFix = true;
	public static boolean useTrueWhiteDye = true;
	public static float trueWhiteDyeThreshold = 0.6f;
	public static float trueWhiteDyeBrightness = 0.55f;
	public static float trueWhiteDyeGreyChroma = 0.06f;
	public static float trueWhiteDyeSpecular = 0.3f;
	public static float trueWhiteDyeDetail = 0.7f;
	public static float distantTreeFarDensity = 0.06f;
	public static float distantTreeThinExponent = 3.0f;
	public static float distantTreeThinStart = 240f;
	/**
	 * Ultra writes 0 here. Medium raises it to 150 and Low lowers it to 60, so this field is not
	 * ordered the same way as the other distances.
	 */
	public static int distantTreeReflectionDistance = 0;
	public static boolean useBillboardTreeReflections = true;
	public static boolean useDistantStructures = true;
	public static int distantStructureDistance = 250;
	public static int distantStructureFenceDistance = 160;
	public static int distantStructureMaxElements = 40000;
	public static boolean useDistantItems = true;
	public static int distantItemMaxCount = 32;
	public static boolean useBakedDistantTrees = true;
	public static boolean useDistantTreeWind = false;
	public static float treeWindStrength = 0.15f;
	public static float treeWindSpeed = 1.0f;
	public static boolean useWiderDecorations = true;
	public static int decorationRadius = 14;
	public static boolean useStylizedGrass = true;
	public static float flowerNightBrightness = 0.30f;
	public static float grassDensity = 170f;
	public static float grassBladeWidth = 0.013f;
	public static float grassHeightScale = 1.0f;
	public static float grassRenderDistance = 640f;
	public static float grassFullDensityRadius = 12f;
	public static float grassWindStrength = 1.0f;
	public static float grassIdleWind = 0.12f;
	public static float grassFlowerDensity = 1.0f;
	public static float grassBrightness = 1.0f;
	public static boolean useGrassTemporalSmoothing = true;
	public static float grassTemporalStrength = 0.5f;
	public static boolean useGrassTrample = true;
	public static float grassTrampleStrength = 1.0f;
	public static float grassTrampleRange = 40f;
	public static boolean useGrassGroundBlend = true;
	public static float grassGroundBlendStrength = 1.0f;
	public static float grassGroundColorMatch = 1.0f;
	public static float grassMeadowDetail = 1.0f;
	public static boolean useGrassFarField = true;
	/**
	 * The window, menu, chat and interface toggles are plain on/off switches that
	 * applyQualityPreset never writes.
	 */
	public static boolean fixDoubleGameWindow = true;
	public static boolean fixDisplayModes = true;
	public static boolean useModernMenus = true;
	public static boolean useHoverCard = true;
	public static boolean useModernChat = true;
	public static boolean useModernHealthBar = true;
	public static boolean useInventorySearch = true;
	public static boolean displayModesFromDesktop = true;
	public static boolean useWiderGrass = true;
	public static int grassChunkRadius = 30;
	public static boolean useMoreFlowers = true;
	public static boolean useGrassIdleWind = true;
	public static float grassIdleWindStrength = 0.35f;
	public static boolean useEnhancedWater = true;
	/**
	 * Ultra gives this 2048. Medium halves it to 1024 and Low writes 512.
	 */
	public static int waterReflectionSize = 2048;
	public static boolean useWaterRainRipples = true;
	public static float waterRainRippleStrength = 1.0f;
	public static boolean useWaterShoreRelief = true;
	public static float waterShoreRadiusTiles = 24.0f;
	public static float waterShoreWetHeight = 0.06f;
	public static float waterShoreWetDarkening = 0.30f;
	public static float waterShoreMeander = 1.6f;
	public static boolean useSwimWakes = true;
	public static boolean useCaveWater = true;
	public static boolean useMatteCaveStone = true;
	public static boolean useSharpCaveOcclusion = true;
	public static boolean sealCaveRenderEdge = true;
	public static boolean useFarCaves = true;
	public static int caveViewDistance = 96;
	public static boolean caveDistanceFade = true;
	public static boolean useWebMedia = true;
	public static boolean useWebVideo = true;
	public static boolean webVideoAutoInstall = true;
	public static float webVideoVolume = 0.8f;
	public static int webVideoMaxHeight = 480;
	public static boolean disableHeadBobByDefault = true;
	public static boolean useThirdPersonCamera = true;
	public static float thirdPersonDistance = 3.5f;
	public static float thirdPersonHeight = 0.35f;
	public static float thirdPersonShoulder = 0.0f;
	public static float thirdPersonMinDistance = 1.5f;
	public static float thirdPersonMaxDistance = 6.0f;
	public static float thirdPersonZoomStep = 0.5f;
	public static boolean useAnimationRig = true;
	public static boolean animLegSteering = true;
	public static boolean animTurnInPlace = true;
	public static boolean animCreatureFacing = true;
	public static boolean animHeadLook = true;
	public static boolean animFootIK = true;
	public static boolean animLean = true;
	public static boolean animHitReactions = true;
	public static boolean animThirdPersonBody = true;
	public static float animBlendTime = 0.3f;
	public static float animMoveBlendTime = 0.12f;
	public static float animLookDistance = 8f;
	public static boolean useCreatureHealthBars = true;
	public static boolean useChatBubbles = true;
	public static boolean useMountHealthPanel = true;
	public static boolean useDefaultActions = true;
	public static boolean useRepeatAction = true;
	public static boolean useToolMenu = true;
	public static float swimWakeStrength = 1.0f;
	public static boolean useSharpWaterReflection = true;
	public static boolean useFittedWaterReflections = true;
	public static boolean waterReflectEverything = true;
	public static float waterReflectionWaveStrength = 0.08f;
	public static float waterReflectionRippleStrength = 0.04f;
	public static float waterReflectionRoughness = 0.0015f;
	public static float waterReflectionFresnelMin = 0.30f;
	public static float waterReflectionFovMargin = 1.2f;
	public static boolean useShipBobbing = true;
	public static float shipBobbingStrength = 0.65f;
	public static boolean useShipHullWaterMask = true;
	public static boolean useShipHullMaskDebug = false;
	public static boolean useUnderwaterEffect = true;
	public static float underwaterFogDensity = 1.0f;
	public static boolean useFireflies = true;
	public static float fireflySpawnChance = 0.05f;
	public static float fireflyRadius = 12f;
	public static boolean useBetterButterflies = true;
	public static float butterflySpawnChance = 0.05f;
	public static float butterflyRadius = 12f;
	public static boolean useBetterBirds = true;
	public static float birdSpawnChance = 0.04f;
	public static float birdWinterAmount = 0.10f;
	public static float birdMinDistance = 10f;
	public static float birdMaxDistance = 130f;
	public static float birdMinHeight = 16f;
	public static float birdMaxHeight = 55f;
	public static float birdTerrainClearance = 20f;
	public static float birdRoostStartHour = 19f;
	public static float birdRoostEndHour = 4.5f;
	public static boolean use3DBirds = true;
	public static float birdScale = 1.6f;
	public static int birdMaxCount = 80;
	public static float birdMinPixels = 4.0f;
	public static float birdViewDistance = 170f;
	public static boolean useBirdWaterSkims = true;
	public static float birdWaterSkimInterval = 75f;
	public static boolean useInsects = true;
	public static float insectSpawnChance = 0.05f;
	public static float insectRadius = 5f;
	public static boolean useBees = true;
	public static int beeCount = 60;
	/**
	 * beeCount and beeMaxCount are separate settings with defaults of 60 and 1200. The preset
	 * leaves both untouched.
	 */
	public static int beeMaxCount = 1200;
	public static float beeScale = 1.5f;
	public static float beeMinPixels = 2.0f;
	public static float beeViewDistance = 45f;
	public static boolean useBats = true;
	public static int batCount = 18;
	public static float batScale = 1.0f;
	public static float batMinPixels = 3.0f;
	public static float batViewDistance = 32f;
	public static boolean useMoreFish = true;
	public static float fishSpawnChance = 0.15f;
	public static float fishRadius = 14f;
	public static boolean use3DFish = true;
	public static float fishScale = 1.25f;
	public static int fishMaxCount = 120;
	public static float fishLifetime = 75f;
	public static float fishViewDistance = 24f;

	/**
	 * Package-private, so code in the same package can map a preset name to its level without
	 * running the full preset. The name is trimmed and lower-cased first, so " High " and "HIGH"
	 * both give 2. A null name throws NullPointerException from trim(), since nothing checks for
	 * it.
	 */
	static int qualityLevel(final String preset)
	{
		switch (preset.trim().toLowerCase()) {
			case "low": return 0;
			case "medium": return 1;
			case "high": return 2;
			case "ultra": return 3;
			// Any other text, including an empty string, logs a warning and counts as level 3. For
			// example, "extreme" or a misspelt "meduim" both give full Ultra quality instead of an
			// error.
			default:
				logger.warning("Unrecognized qualityPreset '" + preset + "', treating as Ultra");
				return 3;
		}
	}

	// Resets the preset-controlled settings to their Ultra values, then lowers them step by step for lower levels.
	private static void applyQualityPreset(final String preset)
	{
		// The level is computed once, before any field is written. An unknown name has already
		// been turned into 3 at this point, so the method always leaves every managed field with a
		// value.
		final int level = qualityLevel(preset);
		// Every managed field is first reset to its Ultra value. This makes the result depend only
		// on the new preset: if the baseline were skipped and "ultra" applied after "low", Low
		// values such as caveViewDistance 32 would remain.
		ssaoRadius = 1.5f;
		ssaoIntensity = 1.5f;
		ssaoDirections = 3;
		ssaoSteps = 8;
		cloudVolPrimarySteps = 64;
		cloudVolLightSteps = 6;
		sunShadowNearMapSize = 3;
		sunShadowMidMapSize = 2;
		sunShadowFarMapSize = 2;
		sunShadowMidExtent = 200f;
		sunShadowMidOriginDistance = 240f;
		sunShadowMidCastDistance = 420f;
		sunShadowFarExtent = 1200f;
		sunShadowFarOriginDistance = 420f;
		sunShadowFarCastDistance = 1200f;
		sunShadowMidCasterCells = 6;
		sunShadowFarCasterCells = 9;
		sunShadowNearSoftness = 1.0f;
		waterReflectionSize = 2048;
		waterReflectEverything = true;
		distantTreeRenderDistance = 1500;
		distantTreeThinStart = 240f;
		distantTreeFarDensity = 0.06f;
		treeCloseRadius = 5;
		grassChunkRadius = 30;
		decorationRadius = 14;
		pomMaxSteps = 24;
		pomRadius = 240f;
		ssrSteps = 12;
		grassRenderDistance = 640f;
		pointShadowResolution = 512;
		forestShadowDistance = 250f;
		caveViewDistance = 96;
		distantStructureDistance = 250;
		distantStructureFenceDistance = 160;
		cropRenderDistance = 140f;
		birdViewDistance = 170f;
		distantTreeReflectionDistance = 0;
		grassDensity = 170f;
		useSharpDistantGround = true;
		// The baseline sets 512, which differs from the field's initial 256. The level <= 2 block
		// then lowers it back to 256 for High and below, so only Ultra actually uses 512.
		sharpGroundTextureSize = 512;
		useVolumetricClouds = true;
		useVolumetricLight = true;
		useDepthOfField = false;
		useBillboardTreeReflections = true;
		useSSAO = true;
		useStylizedGrass = true;
		useGrassTemporalSmoothing = true;
		useTerrainPOM = true;
		useStaticPOM = true;
		useBarkRelief = true;
		useSSR = true;
		usePointLightShadows = true;
		useForestShadows = true;
		useGodRays = true;
		useLensFlare = true;
		useFilmGrain = true;
		useChromaticAberration = true;
		useLensDirt = true;
		// The blocks are cumulative and run from High downward, so a lower level passes through
		// every block above it and later writes win. Worked example for caveViewDistance: Ultra
		// 96, High 80, Medium 80 then 40, and Low 80 then 40 then 32.
		if (level <= 2)
		{
			useVolumetricClouds = false;
			caveViewDistance = 80;
			sharpGroundTextureSize = 256;
		}
		// Medium and Low. These lines override values from the High block and the baseline.
		// Settings named here but not in the Low block carry over to Low unchanged, such as
		// pomMaxSteps 16, ssrSteps 8, pointShadowResolution 256, forestShadowDistance 120 and
		// waterReflectEverything false.
		if (level <= 1)
		{
			useVolumetricLight = false;
			useDepthOfField = false;
			useBillboardTreeReflections = false;
			ssaoRadius = 1.0f;
			ssaoDirections = 2;
			ssaoSteps = 6;
			sunShadowNearMapSize = 2;
			sunShadowMidMapSize = 1;
			sunShadowFarMapSize = 2;
			sunShadowMidExtent = 180f;
			sunShadowMidOriginDistance = 230f;
			sunShadowMidCastDistance = 410f;
			sunShadowFarExtent = 900f;
			sunShadowFarOriginDistance = 400f;
			sunShadowFarCastDistance = 1050f;
			waterReflectionSize = 1024;
			waterReflectEverything = false;
			// Distant trees start thinning at distantTreeThinStart and are drawn out to
			// distantTreeRenderDistance. Both drop together here (500 and 110), and on Low they
			// drop again (250 and 60), so on every level thinning starts well before the render
			// limit.
			distantTreeRenderDistance = 500;
			distantTreeThinStart = 110f;
			distantTreeFarDensity = 0.04f;
			treeCloseRadius = 2;
			grassChunkRadius = 14;
			decorationRadius = 8;
			pomMaxSteps = 16;
			pomRadius = 110f;
			ssrSteps = 8;
			grassRenderDistance = 120f;
			grassDensity = 120f;
			useStaticPOM = false;
			distantTreeReflectionDistance = 150;
			pointShadowResolution = 256;
			forestShadowDistance = 120f;
			caveViewDistance = 40;
			distantStructureDistance = 160;
			distantStructureFenceDistance = 100;
			cropRenderDistance = 90f;
			birdViewDistance = 120f;
		}
		// Low only. It turns off the post-processing, relief, reflection and shadow extras on top
		// of the Medium cuts. It also writes its own, smaller values for shadows, vegetation,
		// caves, structures and birds, while the other distances stay at their Medium values.
		if (level == 0)
		{
			useSSAO = false;
			useStylizedGrass = false;
			useGrassTemporalSmoothing = false;
			useTerrainPOM = false;
			useStaticPOM = false;
			useBarkRelief = false;
			useSSR = false;
			usePointLightShadows = false;
			useForestShadows = false;
			useGodRays = false;
			useLensFlare = false;
			useFilmGrain = false;
			useChromaticAberration = false;
			useLensDirt = false;
			useSharpDistantGround = false;
			ssaoRadius = 0.9f;
			ssaoDirections = 2;
			ssaoSteps = 4;
			sunShadowNearMapSize = 1;
			sunShadowMidMapSize = 1;
			sunShadowFarMapSize = 1;
			sunShadowMidExtent = 160f;
			sunShadowMidOriginDistance = 220f;
			sunShadowMidCastDistance = 395f;
			sunShadowFarExtent = 700f;
			sunShadowFarOriginDistance = 380f;
			sunShadowFarCastDistance = 950f;
			sunShadowMidCasterCells = 5;
			sunShadowFarCasterCells = 8;
			// Low is the only level that changes the near-shadow softness and the cascade caster
			// cells. The softness goes from 1.0 to 0.0 here, and the caster cells go from 6/9 to
			// 5/8 just above.
			sunShadowNearSoftness = 0.0f;
			waterReflectionSize = 512;
			distantTreeRenderDistance = 250;
			distantTreeThinStart = 60f;
			distantTreeFarDensity = 0.02f;
			treeCloseRadius = 1;
			grassChunkRadius = 8;
			decorationRadius = 6;
			caveViewDistance = 32;
			grassRenderDistance = 100f;
			grassDensity = 100f;
			distantTreeReflectionDistance = 60;
			distantStructureDistance = 100;
			distantStructureFenceDistance = 60;
			cropRenderDistance = 60f;
			birdViewDistance = 80f;
		}
	}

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

    @Override
    public void init() {
        // Update check first thing, gated by the autoUpdate setting.
        AutoUpdate.run(autoUpdate);

        ShaderEditOrigins.install(logger);

        // Auto-write the Wurm Steam app id.
        SteamAppId.ensure();

        // Launch configuration: memory setting and, if enabled, the
        // high-performance GPU preference.
        boolean memoryChanged = LaunchConfigMemory.ensure();
        // Short-circuit: when useHighPerformanceGpu is false, GpuPreference.ensure is never called
        // and gpuChanged stays false.
        boolean gpuChanged = useHighPerformanceGpu && GpuPreference.ensure();

        // Tell the user when the launch configuration changed.
        LaunchConfigMemory.showRestartNotice(memoryChanged, gpuChanged);

        // Hooks install one after another in this fixed order. The first NotFoundException or
        // CannotCompileException is wrapped in a RuntimeException, so every later hook in the list
        // is skipped and init fails.
        try {
            StartupHooks.splash();
            StartupHooks.serverBrowser();
            UiHooks.modernMenus();
            UiHooks.inventorySearch();
            UiHooks.displayFixes();
            PrerequisiteHooks.samplerUnits();
            PrerequisiteHooks.frameTicks();
            PrerequisiteHooks.asyncPick();
            PrerequisiteHooks.modelUploadBudget();
            PrerequisiteHooks.forceRendererSettings();
            PrerequisiteHooks.creatureAlphaFix();
            UiHooks.hoverOutline();
            TerrainHooks.normalMapRadius();
            PostHooks.lightingBoost();
            TerrainHooks.lateDraw();
            TerrainHooks.terrainRelief();
            // Walking head-bob.
            CameraHooks.headBob();
            CaveHooks.caveSurfaces();
            CaveHooks.farCaves();
            WebHooks.webMedia();
            TerrainHooks.staticRelief();
            TerrainHooks.textureSmoothing();
            TerrainHooks.organicTileBlend();
            TerrainHooks.hardSurfaceTileBlend();
            TerrainHooks.tileBlendExclusion();
            TerrainHooks.diagonalTileBlend();
            // Applies the registered shader edits when shaders are compiled,
            // and optionally dumps their source.
            installShaderEditHook();
            FxHooks.lightBeam();
            PostHooks.ssao();
            PostHooks.treeTagging();
            PostHooks.postProcess();
            CaptureHooks.hiResScreenshots();
            PostHooks.hdrLighting();
            MaterialHooks.metalReflections();
            MaterialHooks.dielectricSpecular();
            MaterialHooks.metalBoost();
            PostHooks.bloodScreen();
            SkyHooks.proceduralSky();
            SkyHooks.moonFade();
            FxHooks.fire();
            FxHooks.skyFx();
            UiHooks.commandsAndHud();
            CameraHooks.thirdPerson();
            UiHooks.worldOverlay();
            // Modern overhead chat and health bar, each behind its own setting.
            ChatHooks.installSafely(classPool, useModernChat, useModernHealthBar);
            CaptureHooks.cinematic();
            SkyHooks.rainbow();
            SkyHooks.celestialFog();
            SkyHooks.fog();
            SkyHooks.moonLight();
            WeatherHooks.rainState();
            WeatherHooks.rain();
            WeatherHooks.snow();
            WeatherHooks.wetGround();
            GrassHooks.translucency();
            TreeHooks.widerTrees();
            ShadowHooks.shadowMap();
            ShadowHooks.sunCascades();
            CaveHooks.caveShadowOcclusion();
            ShadowHooks.pointLightShadows();
            WeatherHooks.rainFlow();
            MaterialHooks.pointLights();
            SkyHooks.sunColor();
            ShadowHooks.shadowSettings();
            TreeHooks.billboardTrees();
            DistantHooks.distantStructures();
            TreeHooks.distantTrees();
            ModPresence.registerChannel();
            DistantHooks.terrainRefinement();
            CaveHooks.ambientSound();
            MaterialHooks.trueWhiteDye();
            CreatureHooks.colors();
            FxHooks.particles();
            WeatherHooks.rainShelter();
            WaterHooks.waterDetails();
            WaterHooks.caveWater();
            WaterHooks.swimWakes();
            WaterHooks.enhancedWater();
            WaterHooks.reflections();
            CameraHooks.shipBobbing();
            CreatureHooks.animationRig();
            GrassHooks.widerGrass();
            GrassHooks.stylizedGrass();
            TerrainHooks.sharpGround();
            CropHooks.crops();
            WeatherHooks.winter();
            DebugHooks.loadTrace();
            TerrainHooks.bakeBudget();
            GrassHooks.windAndFlowers();
            GrassHooks.decorationOverlap();
            FaunaHooks.fauna();
        } catch (NotFoundException | CannotCompileException e) {
            throw new RuntimeException(e);
        }
    }

    private static void installShaderEditHook() throws NotFoundException, CannotCompileException {
        // Instruments the body of Shader.compile and rewrites only its calls to methods named
        // split.
        classPool.getMethod("com.torrodex.client.renderer.shaders.Shader", "compile").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // The inserted code reads the name and shaderSource variables in scope at that
                // call and applies each pair registered under name in insertion order, so a later
                // pair sees the output of earlier ones; String.replace changes every occurrence.
                // It then performs the original split with the same arguments ($$) and stores the
                // result in $_. A shader with no entry passes through unchanged.
                if (m.getMethodName().equals("split"))
                    m.replace(" { " +
                            (
                                // Optional dump of each shader's source.
                                "if (com.torlenor.mod.client.graphics.SkloGraphics.useShaderDump) " +
                                "   com.torlenor.mod.client.graphics.core.ShaderDump.dump(name, shaderSource);" +

                                // Shader edit hooking logic: edits are stored as (target, replacement) pairs.
                                "java.util.List edits = com.torlenor.mod.client.graphics.SkloGraphics.shaderEdits.get(name);" +
                                "java.lang.String toRet = shaderSource;" +
                                "if(edits != null)" +
                                "    for(int i = 0; i < edits.size() - 1; i += 2)" +
                                "        toRet = toRet.replace((java.lang.String)edits.get(i), (java.lang.String)edits.get(i + 1));" +
                                "$_ = toRet.split($$);") + "}");
            }
        });
    }

    public String getVersion() {
        return version;
    }

    // Registers the mod's jar as a resource pack.
    public static void addResourcesAsPack() {
        // Relative path, resolved against the process working directory; a missing jar stops with
        // a RuntimeException instead of continuing without resources.
        Path jarPath = Paths.get("mods", "skloGraphics", "SkloGraphics.jar");
        File jarFile = jarPath.toFile();
        if (!jarFile.exists()) {
            throw new RuntimeException("Couldn't load resources from mods/skloGraphics/SkloGraphics.jar");
        }
        logger.info("Adding resources to client's packs");
        ModPacks.addPack(jarFile, null);
    }

    /**
     * Appends one pair: registering 'a'→'b' and then 'b'→'c' on the same shader turns every 'a'
     * into 'c', because pairs apply in order. The name is then passed to ShaderEditOrigins.note.
     */
    public static void addShaderEdit(String name, String from, String to) {
        List<String> edits = shaderEdits.get(name);
        if(edits == null)
            shaderEdits.put(name, edits = new ArrayList<>());
        edits.add(from);
        edits.add(to);
        ShaderEditOrigins.note(name);
    }

    /**
     * Tries the pool's getMethod first. If that throws NotFoundException, it asks the CtClass for
     * its declared method of that name, and a second failure propagates to the caller.
     */
    public static CtMethod resolveMethod(String className, String methodName) throws NotFoundException {
        try {
            return classPool.getMethod(className, methodName);
        } catch (NotFoundException e) {
            return classPool.get(className).getDeclaredMethod(methodName);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so the text
     * stays valid GLSL. Five decimals are always written: 0.75f gives "0.75000" and 1f/3 gives
     * "0.33333".
     */
    public static String glslFloat(float value) {
        return String.format(Locale.ROOT, "%.5f", value);
    }

    /** True only when canopy lighting, distant trees and baked distant trees are all enabled. */
    public static boolean canopyImpostorCode() {
        return use3DCanopyLighting && useDistantTrees && useBakedDistantTrees;
    }

    /**
     * Multiplies color in place; ambient selects the gentler lift with a stronger blue cut,
     * otherwise the stronger direct-sun boost is used.
     */
    public static void applySunnyNoon(Color color, float sunTheta, boolean ambient) {
        // A sunTheta of π gives elevation 1, the sun overhead; π/2 gives 0.
        float elevation = (float)-Math.cos(sunTheta);
        // An elevation of 0.62 gives t 0.5 and noon 0.5. At or below 0.42 noon is 0 and color is
        // left untouched.
        float noon = smoothstepF(0.42f, 0.82f, elevation);
        if (noon <= 0f) return;

        // Each weather term falls from 1 to 0 across its range and the terms multiply. Cloudiness
        // 0.5 alone gives 0.5, and rain of 0.3 or more makes clear 0.
        float clear = 1f - smoothstepF(0.25f, 0.75f, RainState.skyCloudiness());
        clear *= 1f - smoothstepF(0f, 0.3f, RainState.skyRain());
        clear *= 1f - smoothstepF(0.2f, 0.6f, FogModel.skyFoginess());
        float w = noon * clear;
        if (w <= 0f) return;

        float warmth = Math.max(0f, sunnyNoonWarmth) * w;
        if (ambient) {
            // At the defaults with w 1, warmth is 1.1 and lift is 1.045, so r×1.114, g×1.068,
            // b×0.930.
            float lift = 1f + Math.max(0f, sunnyNoonBrightness) * 0.30f * w;
            color.r *= lift * (1f + 0.06f * warmth);
            color.g *= lift * (1f + 0.02f * warmth);
            color.b *= lift * (1f - 0.10f * warmth);
        } else {
            // At the defaults with w 1, boost is 1.15, so r×1.15, g×1.112, b×0.872: the direct sun
            // turns warmer as well as brighter.
            float boost = 1f + Math.max(0f, sunnyNoonBrightness) * w;
            color.r *= boost;
            color.g *= boost * (1f - 0.03f * warmth);
            color.b *= boost * (1f - 0.22f * warmth);
        }
    }

    /**
     * Clamped Hermite curve: 0 at or below edge0, 1 at or above edge1. Every caller here passes
     * edge1 greater than edge0, so the division never has a zero denominator.
     */
    private static float smoothstepF(float edge0, float edge1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0)));
        return t * t * (3f - 2f * t);
    }

    /**
     * With the defaults 0.75 and 0.25, cloudiness 0.5 gives factor 0.625, while cloudiness 1 gives
     * 0.25, which is exactly the floor.
     */
    public static void applyCloudDimming(Color color) {
        float cloudiness = RainState.skyCloudiness();
        float factor = 1f - cloudShadowIntensity * cloudiness;
        if (factor < cloudShadowMinBrightness) factor = cloudShadowMinBrightness;
        color.r *= factor;
        color.g *= factor;
        color.b *= factor;
    }

    public static void applyWinterSun(Color color, boolean isWinter) {
        if (!isWinter) return;
        // 1) Desaturate toward luminance (cooler, greyer sun).
        float lum = 0.299f * color.r + 0.587f * color.g + 0.114f * color.b;
        float k = Math.max(0f, Math.min(1f, winterSunNeutral));
        // 0.96·0.299 + 0.587 + 1.08·0.114 = 0.99716, so the grey tinted by 0.96/1/1.08 keeps the
        // original luminance lum.
        float scale = lum / 0.997160f;
        // Moves each channel a fraction k of the way toward the tinted grey. With the default k
        // 0.7, a pure red (1,0,0) ends near (0.64, 0.21, 0.23) before brightness scaling.
        color.r += (scale * 0.96f - color.r) * k;
        color.g += (scale          - color.g) * k;
        color.b += (scale * 1.08f  - color.b) * k;
        // 2) Set its brightness directly (1.0 = no change).
        float factor = Math.max(0f, Math.min(1.5f, winterSunIntensity));
        color.r *= factor;
        color.g *= factor;
        color.b *= factor;
    }

    /**
     * Uses a fixed factor with no weather input. With the defaults, 1 − 0.60 = 0.40 stays above
     * the 0.35 floor, so ambient drops to 40 percent; an intensity of 0.8 would be held at 0.35.
     */
    public static void applyWinterDimming(Color color, boolean isWinter) {
        if (!isWinter) return;
        float factor = 1f - winterAmbientIntensity;
        if (factor < winterAmbientMinBrightness) factor = winterAmbientMinBrightness;
        color.r *= factor;
        color.g *= factor;
        color.b *= factor;
    }
}

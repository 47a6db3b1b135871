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

import com.torlenor.mod.client.graphics.post.SSAO;
import com.torlenor.mod.client.graphics.sky.FogModel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javassist.ClassPool;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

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
        public static Logger logger = Logger.getLogger(SkloGraphics.class.getName());
    private static String version = "0.1.1";
    /**
     * The class pool is fetched once from the HookManager singleton when this class is
     * initialised, so the hook manager must be available at that point; later readers all get that
     * same pool.
     */
    public static final ClassPool classPool = HookManager.getInstance().getClassPool();
    /**
     * A plain HashMap with no synchronisation, filled and read by other code; each key maps to a
     * list of strings.
     */
    public static Map<String, List<String>> shaderEdits = new HashMap<>();

    // global settings
    public static boolean useShaderDump = false;
    /**
     * Global flag defaulting to true; nothing in this class reads it.
     */
    public static boolean autoUpdate = true;
    public static boolean useHighPerformanceGpu = true; // prefer the high-performance GPU on dual-GPU systems

    // Name of the quality preset ("Ultra" by default).
    public static String qualityPreset = "Ultra";

    // Screen-space ambient occlusion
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
    public static int    ssaoDirections = 3;      // horizon directions sampled per pixel
    public static int    ssaoSteps      = 8;      // march steps per horizon direction
    /**
     * With the defaults the fade runs over a 100-unit band, from 120 to 220.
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
    public static float   chromaticAberrationStrength  = 0.0007f;
    // Damage vignette: screen edges tint red below the health threshold.
    public static boolean useBloodScreenEffect        = true;
    /**
     * The tint starts only when health falls below bloodScreenHealthThreshold, and this value
     * scales its strength.
     */
    public static float   bloodScreenIntensity        = 1.0f;
    public static float   bloodScreenHealthThreshold  = 0.20f;
    // Recorder controls: screenshot supersampling and video framerate/quality.
    public static float   screenshotScale             = 2.0f;
    /**
     * Recording runs at 30 frames per second by default; recordQuality is passed on as an ffmpeg
     * CRF value.
     */
    public static int     recordFps                   = 30;
    public static int     recordQuality               = 18; // ffmpeg CRF; lower = higher quality
    // ffmpeg path; empty = auto-discovery.
    public static String recordFfmpegPath = "";

    // Depth of field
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
    public static int   ssrSteps           = 12;      // ray-march steps
    public static float ssrBias            = 0.15f;   // march thickness (world units)
    // Debug view of surface shininess.
    public static boolean debugVisualizeShininess = false;
    // Metal-material boost
    public static boolean useMetalMaterialBoost = true;
    /**
     * Shininess and specular boosts apply only while useMetalMaterialBoost is on; reflection
     * strength is gated separately by useMetalReflections.
     */
    public static float   metalShininessBoost        = 0.6f;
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
    public static boolean useAutoExposure              = true;
    /**
     * Exposure ranges from 0.8 to 2.0 by day; at night the upper limit drops to 1.2, which still
     * sits inside that range.
     */
    public static float   autoExposureStrength         = 0.7f;
    public static float   autoExposureMax              = 2.0f;
    public static float   autoExposureMin              = 0.8f;
    public static float   autoExposureNightMax         = 1.2f;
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
    public static boolean useTerrainPOMBumpMode        = false;
    /**
     * POM runs at full quality within 64 units, fades out by 240 units, and takes between
     * pomMinSteps (8) and pomMaxSteps (24) march steps plus 5 refinement steps.
     */
    public static float   pomStrength                  = 2.1f;
    public static float   pomRadius                    = 240.0f;
    public static float   pomFullQualityRadius         = 64.0f;
    public static int     pomMaxSteps                  = 24;
    public static int     pomMinSteps                  = 8;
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
}

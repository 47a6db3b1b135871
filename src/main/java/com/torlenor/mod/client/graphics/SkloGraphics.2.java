/*
 * Holds the client mod's graphics, world-effect, interface, camera, animation and wildlife
 * settings as public static fields with default values, so they act as one global state that any
 * class can read or change. qualityLevel turns a preset name into a level from 0 (Low) to 3
 * (Ultra). applyQualityPreset uses that level to first write the Ultra baseline into every field
 * it manages and then apply reductions in three cumulative blocks. Each lower level therefore
 * builds on the one above it. Fields the preset method does not name keep whatever value they
 * already hold.
 */
package com.torlenor.mod.client.graphics;
import java.util.logging.Logger;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

/**
 * Declares the mod-loader interfaces WurmClientMod, Configurable and Initable. Its state is
 * static, so every instance and every reader shares the same settings.
 */
public class SkloGraphics implements WurmClientMod, Configurable, Initable
{

	/**
	 * Shared static logger; qualityLevel uses it to report an unknown preset name before falling
	 * back to Ultra.
	 */
	public static Logger logger = Logger.getLogger(SkloGraphics.class.getName());

	/**
	 * The field initialisers match the Ultra baseline that applyQualityPreset writes, except
	 * sharpGroundTextureSize. So before any preset is applied, the settings mostly read as Ultra.
	 */
	public static boolean useSSAO = true;
	public static float ssaoRadius = 1.5f;
	public static float ssaoIntensity = 1.5f;
	public static int ssaoDirections = 3;
	public static int ssaoSteps = 8;
	public static boolean useLensDirt = true;
	public static boolean useFilmGrain = true;
	public static boolean useChromaticAberration = true;
	public static boolean useDepthOfField = false;
	public static boolean useSSR = true;
	public static int ssrSteps = 12;
	public static boolean useTerrainPOM = true;
	public static float pomRadius = 240f;
	public static int pomMaxSteps = 24;
	public static float cropRenderDistance = 140f;
	public static boolean useStaticPOM = true;
	public static boolean useBarkRelief = true;
	public static boolean useVolumetricClouds = true;
	public static int cloudVolPrimarySteps = 64;
	public static int cloudVolLightSteps = 6;
	public static boolean useGodRays = true;
	public static boolean useLensFlare = true;
	public static boolean useVolumetricLight = true;
	public static int treeCloseRadius = 5;
	/**
	 * Sun-shadow cascade settings for the mid and far ranges. The preset shrinks them together: on
	 * Ultra the far extent is 1200 with origin 420 and cast 1200, on Medium 900/400/1050, and on
	 * Low 700/380/950.
	 */
	public static float sunShadowMidExtent = 200f;
	public static float sunShadowFarExtent = 1200f;
	public static float sunShadowMidOriginDistance = 240f;
	public static float sunShadowMidCastDistance = 420f;
	public static float sunShadowFarOriginDistance = 420f;
	public static float sunShadowFarCastDistance = 1200f;
	/**
	 * The per-cascade map-size fields are small integer levels. The preset steps near/mid/far from
	 * 3/2/2 on Ultra to 2/1/2 on Medium and 1/1/1 on Low.
	 */
	public static int sunShadowNearMapSize = 3;
	public static int sunShadowMidMapSize = 2;
	public static int sunShadowFarMapSize = 2;
	public static int sunShadowMidCasterCells = 6;
	public static int sunShadowFarCasterCells = 9;
	public static float sunShadowNearSoftness = 1.0f;
	public static boolean useForestShadows = true;
	public static float forestShadowDistance = 250f;
	public static boolean usePointLightShadows = true;
	public static int pointShadowResolution = 512;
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
	public static float cloudShadowIntensity = 0.75f;
	public static float cloudShadowMinBrightness = 0.25f;
	public static float cloudShadowFadeStrength = 1.0f;
	public static boolean useSunnyNoon = true;
	public static float sunnyNoonBrightness = 0.15f;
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

}

/*
 * Turns the tag of a GL program into the feature label used in a benchmark report. A static block
 * fills two lookup tables once, at class load. The first is keyed by the mod's own tags and filled
 * through mod(), which gives one label to several tags. The second is keyed by base-game tags.
 * feature() tries the pseudo-stage tags in parentheses first, then the mod table, then the mod
 * prefix, then the base-game table, so every tag gets some label; isVanilla() applies the same
 * prefix rules on their own.
 */
package com.torlenor.mod.client.graphics.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Attaches a readable feature label to each GL program tag.
 *
 * <p>To extend the table, add a {@code mod(feature, tag...)} line. A program that was never
 * registered shows up as {@code Mod shader <tag>} (for our own {@code mod*} tags) or
 * {@code Vanilla: <tag>} (for the base game's own passes), so the report still names the
 * pass even before anyone has labelled it.
 *
 * <p>Labels are plain ASCII.
 */
final class BenchmarkFeatures {
    /**
     * Maps program tag to label. It is declared above the static block because static initialisers
     * run in textual order and the block writes into it.
     */
    private static final Map<String, String> MOD = new HashMap<>();
    private static final Map<String, String> VANILLA = new HashMap<>();

    static {
        // Each tag maps to one label, and mod() uses a plain put, so registering a tag a second
        // time replaces its earlier label.
        mod("Ambient occlusion (useSSAO)", "modAoDepth", "modSSAO", "modBlur");
        mod("Bloom (useBloom)", "modBloomExtract", "modBloomDown", "modBloomUp", "modBloomBlur");
        mod("Anti-aliasing (useFXAA)", "modFXAA");
        // Two programs share this label through separate calls, which gives the same result as
        // listing both tags in one call.
        mod("Final colour pass (tonemap, grading, vignette, sharpen, grain, chromatic aberration)",
                "modFinalize");
        mod("Final colour pass (tonemap, grading, vignette, sharpen, grain, chromatic aberration)",
                "modLensDirtBake");
        mod("Rain drops on the camera (useCameraRainDrops)", "modRainLens");
        mod("Depth of field (useDepthOfField)", "modDofCoc", "modDofFar", "modDofFocus", "modDofNear");
        mod("Reflection probe capture (useMetalReflections)", "modEnvCapture");
        mod("Auto exposure (useAutoExposure)", "modExposureLum", "modExposureAdapt");
        mod("God rays (useGodRays)", "modGodRays");
        mod("Lens flare (useLensFlare)", "modLensFlare");
        mod("Sun visibility for god rays / lens flare (useSunFX)", "modSkyMask", "modSunVisibility");
        mod("Volumetric light shafts (useVolumetricLight)", "modVolumetric", "modVolumetricBlur",
                "modVolumetricComposite", "modVolumetricStreak");
        mod("Procedural sky (useProceduralSky)", "modSky");
        mod("Clouds (useProceduralSky)", "modClouds");
        mod("Volumetric clouds (useVolumetricClouds)", "modCloudsRaymarch");
        mod("Moon (useMoonLight)", "modMoon");
        mod("Rainbow (useProceduralRainbow)", "modRainbow");
        mod("Sky effects - meteors, fireworks", "modSkyFX");
        mod("Water / ocean", "modOcean");
        mod("Screen-space reflections (useSSR)", "modSSR");
        mod("Underwater effect (useUnderwaterEffect)", "modUnderwater");
        mod("Point light shadows (usePointLightShadows)", "modPointShadowBlur");
        mod("Point light stacking limit (usePointLightStackLimit)", "modPointLightStack");
        mod("Worn armour metal bake (useMetalReflections)", "modMetalBake");
        mod("Blood screen effect (useBloodScreenEffect)", "modBloodScreen");
        mod("Stylized grass and flowers (useStylizedGrass)",
                "modGrass", "modGrassFar", "modGrassFlower", "modGrassFlowerFar");
        mod("Grass temporal smoothing (useGrassTemporalSmoothing)", "modGrassTAA");
        mod("3D crops (use3DCrops)", "modCrop");
        mod("3D birds (use3DBirds)", "modBird");
        mod("3D fish (use3DFish)", "modFish");
        mod("Bees around hives (useBees)", "modBee");
        mod("Bats in caves (useBats)", "modBat");
        mod("Distant trees (useBakedDistantTrees)", "modDistantTreeBaked");
        mod("Billboard trees", "modBillboardTree");
        mod("Billboard tree reflections (useBillboardTreeReflections)", "modBillboardReflect");
        mod("Distant structures (useDistantStructures)", "modDistantStructure");
        mod("Fire and smoke", "modFire");
        mod("Rain splashes (useRainSplashes)", "modRainSplash");
        mod("Falling snow (useSnowFX)", "modSnow");
        mod("Spirits and ghosts (useSpiritFX)", "modSpiritSkin", "modSpiritStatic");
        mod("Particle effects (useParticleFX)", "modParticle");

        // Base-game tags are matched whole, including suffixes such as .modern. This table is only
        // consulted after the mod checks, so a tag starting with mod never reaches it.
        VANILLA.put("dirlight", "Sun / moon lighting pass");
        VANILLA.put("pointlight", "Point lights - lamps, fires");
        VANILLA.put("static_gbuffer", "Objects, buildings, characters (geometry)");
        VANILLA.put("mask_gbuffer", "Dyed / masked objects and armour (geometry)");
        VANILLA.put("terrain_gbuffer", "Terrain (geometry)");
        VANILLA.put("fog", "Fog pass");
        VANILLA.put("forward_dirlight", "Transparent / forward-lit objects");
        VANILLA.put("ocean.modern", "Water (vanilla shader)");
        VANILLA.put("rain.modern", "Rain");
        VANILLA.put("simple", "Simple unlit geometry (HUD, effects)");
    }

    private BenchmarkFeatures() {
    }

    /**
     * Takes varargs so one feature can own several programs; an empty tag list registers nothing.
     */
    private static void mod(String feature, String... tags) {
        for (String tag : tags) MOD.put(tag, feature);
    }

    /** True for a base-game program. */
    static boolean isVanilla(String tag) {
        // Tags starting with a parenthesis are pseudo-stages and tags starting with mod belong to
        // the mod, so every other tag counts as base game whether or not VANILLA has a label for
        // it. A null tag throws.
        return !tag.startsWith("(") && !tag.startsWith("mod");
    }

    /**
     * Resolves a label in a fixed order, and the first match wins. For example, modSSAO gives
     * Ambient occlusion (useSSAO), an unregistered modFoo gives Mod shader modFoo, fog gives
     * Vanilla: Fog pass, and an unknown xyz gives Vanilla: xyz.
     */
    static String feature(String tag) {
        if (tag.equals("(interface, after the world)"))
            return "Interface - windows, text and idle time after the world";
        // This check comes after the exact interface tag, because that tag also starts with a
        // parenthesis and would otherwise fall into this catch-all.
        if (tag.startsWith("(")) return "Other - frame start, clears and copies before the first shader";
        String mod = MOD.get(tag);
        if (mod != null) return mod;
        if (tag.startsWith("mod")) return "Mod shader " + tag;
        String vanilla = VANILLA.get(tag);
        return "Vanilla: " + (vanilla != null ? vanilla : tag);
    }
}

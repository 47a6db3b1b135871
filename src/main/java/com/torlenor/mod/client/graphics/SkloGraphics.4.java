/*
 * Client mod entry point that, on init, runs an update check, adjusts launch configuration and
 * then installs a long fixed sequence of bytecode hooks through one shared javassist ClassPool. It
 * also keeps a static registry of text substitutions for shader sources. A hook on Shader.compile
 * applies those substitutions when each shader is split, so an edit must be registered before its
 * shader compiles. Public static settings fields feed the lighting helpers at the bottom, which
 * scale a Color in place according to sun elevation, cloud, rain, fog and winter state.
 */
package com.torlenor.mod.client.graphics;

import com.torlenor.mod.client.graphics.camera.CameraHooks;
import com.torlenor.mod.client.graphics.capture.CaptureHooks;
import com.torlenor.mod.client.graphics.cave.CaveHooks;
import com.torlenor.mod.client.graphics.core.ChatHooks;
import com.torlenor.mod.client.graphics.core.GpuPreference;
import com.torlenor.mod.client.graphics.core.LaunchConfigMemory;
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
import com.torlenor.mod.client.graphics.shadow.ShadowHooks;
import com.torlenor.mod.client.graphics.sky.FogModel;
import com.torlenor.mod.client.graphics.sky.SkyHooks;
import com.torlenor.mod.client.graphics.terrain.TerrainHooks;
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

public class SkloGraphics implements WurmClientMod, Configurable, Initable {
    public static Logger logger = Logger.getLogger(SkloGraphics.class.getName());
    private static String version = "0.1.1";
    /**
     * One pool from the hook manager, shared by installShaderEditHook, resolveMethod and
     * ChatHooks.installSafely.
     */
    public static final ClassPool classPool = HookManager.getInstance().getClassPool();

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
            SkyHooks.skyFx();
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

    // ───────── Settings ─────────
    public static boolean autoUpdate = true;
    /**
     * Read only in init, so a change after init has no effect on the GPU preference.
     */
    public static boolean useHighPerformanceGpu = true;
    /**
     * Fraction of brightness removed at full cloudiness in applyCloudDimming, before the
     * cloudShadowMinBrightness floor.
     */
    public static float cloudShadowIntensity = 0.75f;
    public static float cloudShadowMinBrightness = 0.25f;
    public static float sunnyNoonBrightness = 0.15f;
    /**
     * Negative values are treated as 0 by applySunnyNoon.
     */
    public static float sunnyNoonWarmth = 1.1f;
    public static float winterAmbientIntensity = 0.60f;
    public static float winterAmbientMinBrightness = 0.35f;
    public static float winterSunIntensity = 0.80f;
    /**
     * Clamped to 0..1 in applyWinterSun: 0 keeps the sun's hue, 1 replaces it fully with the
     * tinted grey.
     */
    public static float winterSunNeutral = 0.70f;
    public static boolean use3DCanopyLighting = true;
    public static boolean useDistantTrees = true;
    public static boolean useBakedDistantTrees = true;
    public static boolean useModernChat = true;
    public static boolean useModernHealthBar = true;

    // Shader name -> flat list of (target, replacement) pairs.
    public static Map<String, List<String>> shaderEdits = new HashMap<>();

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

/*
 * Turns a properties file plus a preset level into a table of forced graphics option values, and
 * serves those values to the running game. configure reads each ENTRIES row, falling back to the
 * preset's column, and parses the value by its type. It expands group rows into their individual
 * options and stores everything in full. rebuild then derives the live forced map and the int and
 * bool lookup maps, dropping non-kept keys while released; selectPlayer flips released and calls
 * rebuild again. Each map is built in a local and published by one assignment. Until configure
 * runs, every map is empty, so every option passes through unchanged.
 */
package com.torlenor.mod.client.graphics.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The graphics options managed through {@code mods/skloGraphics.properties}.
 *
 * <p>Each entry names a property in the file, the option's key in Wurm's options, its type, and
 * the preset values of low, medium, high, then ultra. A property set to {@code game} is left to
 * the game's own settings menu. A {@link #GROUP} entry switches a whole set of options at once.
 */
public final class ManagedSettings {

    static Logger logger = Logger.getLogger(ManagedSettings.class.getName());

    /**
     * Type tags compared with equals; parse treats every type other than INT, GROUP included, as a
     * true/false value.
     */
    private static final String INT = "int";
    private static final String BOOL = "bool";
    private static final String GROUP = "group";

    /**
     * {alias, wurm option key, type, low, medium, high, ultra}.
     */
    private static final String[][] ENTRIES = {
      {"gameRenderer", "renderer_type", INT, "1", "1", "1", "1"},
      {"gameTerrainDetail", "terrain_res", INT, "1", "2", "2", "2"},
      {"gameTileDetail", "tiledecorations", INT, "1", "2", "3", "4"},
      {"gameSkyDetail", "skydetail", INT, "1", "2", "2", "2"},
      {"gameCaveDetail", "cavedetail", INT, "1", "2", "2", "2"},
      {"gameShadowDetail", "shadow_level", INT, "2", "3", "4", "4"},
      {"gameShadowMapSize", "shadow_mapsize", INT, "1", "2", "3", "3"},
      {"gameWaterDetail", "water_detail", INT, "2", "2", "2", "2"},
      {"gameWaterReflections", "reflections", INT, "2", "3", "4", "4"},
      {"gameDistantTerrain", "render_distant_terrain", BOOL, "true", "true", "true", "true"},
      {"gameTreeDistance", "trees", INT, "1", "2", "4", "4"},
      {"gameItemCreatureDistance", "item_creature_render_distance", INT, "1", "2", "4", "4"},
      {"gameStructureDistance", "structure_render_distance", INT, "1", "2", "4", "4"},
      {"gameAnimationQuality", "collada_animations", INT, "2", "3", "4", "4"},
      {"gamePlayerAnimations", "animation_playback_self", INT, "0", "0", "0", "0"},
      {"gameSunGlare", "render_sun_glare", BOOL, "false", "false", "false", "false"},
      {"gameTextureQuality", "max_texture_size", INT, "2", "3", "3", "3"},
      {"gamePlayerTextureSize", "player_texture_size", INT, "1", "2", "3", "3"},
      {"gameNormalMapping", "normal_maps", BOOL, "true", "true", "true", "true"},
      {"gameReflectionDetail", "reflection_texture_size", INT, "0", "1", "2", "2"},
      {"gameTerrainShadowDetail", "offscreen_texture_size", INT, "1", "2", "3", "3"},
      {"gameDetailedWeather", "use_weather_particles", BOOL, "true", "true", "true", "true"},
      {"gameAmbientEnvironment", "use_non_alpha_particles", BOOL, "true", "true", "true", "true"},
      {"gameParticles", "use_alpha_particles", BOOL, "true", "true", "true", "true"},
      {"gamePrettyTrees", "use_tree_models", BOOL, "true", "true", "true", "true"},
      {"gameAnisotropicFiltering", "use_anisotropic_filtering", INT, "2", "3", "4", "4"},
      {"gameAntialiasing", "use_antialiasing", INT, "0", "1", "2", "3"},
      {"gameLod", "enable_lod", BOOL, "true", "true", "true", "true"},
      {"gameLodDistance", "lod", INT, "0", "0", "2", "2"},
      {"gameLimitDynamicLights", "limit_dynamic_lights", BOOL, "true", "true", "true", "true"},
      {"gameMaxDynamicLights", "max_dynamic_lights", INT, "6", "8", "12", "16"},
      {"gameContributionCulling", "enable_contribution_culling", BOOL, "true", "false", "false", "false"},
      {"gameContributionCullingDistance", "contribution_culling", INT, "200", "200", "200", "200"},
      {"gameDetailedSpyglass", "high_res_binoculars", BOOL, "true", "true", "true", "true"},
      {"gameResolutionScale", "supersampling", INT, "0", "0", "0", "0"},
      {"gameFXAA", "render_fxaa", BOOL, "true", "true", "true", "true"},
      {"gameBloom", "render_bloom", BOOL, "false", "false", "false", "false"},
      {"gameVignette", "render_vignette", BOOL, "false", "false", "false", "false"},
      {"gameGpuSkinning", "gpu_skinning", BOOL, "true", "true", "true", "true"},
      {"gameCompressedTextures", "compressed_textures", BOOL, "false", "false", "false", "false"},
      {"gameMegaTextureSize", "mega_texture_size", INT, "6", "6", "6", "6"},
      {"gameShaderLights", "max_shader_lights", INT, "8", "8", "8", "8"},
      {"gameCoreOpenGL", "coreOpenGL", GROUP, "true", "true", "true", "true"},
      {"gameResetDebugOptions", "resetDebug", GROUP, "true", "true", "true", "true"},
    };
    /**
     * The individual options in each {@link #GROUP} entry, as {@code wurm key -> value}.
     */
    private static final Map<String, String[][]> GROUPS = new LinkedHashMap<String, String[][]>();

    static {
        // Every option in this group is in LOAD_TIME_ONLY, so it appears in forced but never
        // reaches the int or bool maps.
        GROUPS.put("coreOpenGL", new String[][]{
          {"glsl_enabled", "2"}, {"vbo_enabled", "1"}, {"fbo_enabled", "2"}, {"multidraw_enabled", "1"},
          {"non_power_of_two", "1"}, {"auto_mipmaps_enabled", "1"},
          {"occlusion_queries_enabled", "2"}, {"depth_clamp_enabled", "2"},});
        // Only "true"/"false" values here, so rebuild files all of them in enforcedBools.
        GROUPS.put("resetDebug", new String[][]{
          {"no_world_render", "false"}, {"no_terrain_render", "false"}, {"enable_debugs", "false"}, {"log_gl_errors", "false"}, {"resident_models", "false"},
          {"glsl_debug_loading", "true"},});
    }

    /**
     * Startup settings: kept in the managed view, but never enforced on the running game.
     */
    private static final Set<String> LOAD_TIME_ONLY = new HashSet<String>(Arrays.asList(
      "glsl_enabled", "vbo_enabled", "fbo_enabled", "multidraw_enabled", "non_power_of_two", "auto_mipmaps_enabled", "occlusion_queries_enabled", "depth_clamp_enabled", "mega_texture_size",
      "compressed_textures", "compressed_textures_S3TC"));

    /**
     * The managed keys that stay in force even when management is released.
     */
    private static final Set<String> ALWAYS_FORCED = new HashSet<String>(Arrays.asList("renderer_type"));

    /**
     * Every value read from the properties file. {@link #forced}, the live view, is this without the keys
     * not in {@link #keptKeys} while {@link #released}.
     */
    private static volatile Map<String, String> full = Collections.emptyMap();
    private static volatile Map<String, String> forced = Collections.emptyMap();

    //the keys still held once released: the always-forced ones and every group option.
    private static volatile Set<String> keptKeys = Collections.emptySet();

    //the live values as ints and bools, for applying to the running game; load-time-only keys are left out.
    private static volatile Map<String, Integer> enforcedInts = Collections.emptyMap();
    private static volatile Map<String, Boolean> enforcedBools = Collections.emptyMap();

    //whether management is released for the selected player (a player on the off-list).
    private static volatile boolean released = false;

    private ManagedSettings() {
    }

    /** An int option as forced by skloGraphics.properties, clamped to {@code low..high}, or {@code actual} if it is not forced. */
    public static int enforcedInt(String optionKey, int actual, int low, int high) {
        // The clamp applies only to a forced value; actual is returned unclamped. Example: forced
        // 5 with low 0 and high 4 gives min(4,5)=4, then max(0,4)=4.
        Integer v = enforcedInts.get(optionKey);
        return v == null ? actual : Math.max(low, Math.min(high, v));
    }

    /** A bool option as forced by skloGraphics.properties, or {@code actual} if it is not forced. */
    public static boolean enforcedBool(String optionKey, boolean actual) {
        // A null lookup means the option is not forced, so the game's own value wins.
        Boolean v = enforcedBools.get(optionKey);
        return v == null ? actual : v;
    }

    /**
     * Refuse a change to a managed option, telling the player where it can be changed.
     *
     * @return {@code true} if it has been refused.
     */
    public static boolean refuseChange(String optionKey) {
        // Goes through isManaged, so while released a change to a non-kept key is allowed through.
        if (!isManaged(optionKey)) return false;
        System.out.println("Option '" + optionKey + "' is controlled by SkloGraphics and can only be changed in mods/skloGraphics.properties.");
        return true;
    }


    /**
     * Read skloGraphics.properties and build the managed values.
     * @param level the preset's column: {@code 0}=low {@code 1}=medium {@code 2}=high {@code 3}=ultra, clamped to that range.
     *              A property missing from the file takes this preset's value.
     */
    public static void configure(Properties properties, int level) {
        // Preset values sit at indices 3..6 of a row. Example: level 2 gives 3+2=5, the high
        // column; level -1 clamps to 3 and level 9 to 6.
        int column = 3 + Math.max(0, Math.min(3, level));
        Map<String, String> result = new LinkedHashMap<String, String>();
        //the keys held even when released: the always-forced ones and every group option.
        Set<String> kept = new HashSet<String>(ALWAYS_FORCED);
        for (String[][] pairs : GROUPS.values())
            for (String[] pair : pairs)
                kept.add(pair[0]);
        for (String[] entry : ENTRIES) {
            String property = entry[0], type = entry[2], fallback = entry[column];
            // A missing property gets the preset string. Surrounding spaces are trimmed, so " 7 "
            // reads as 7.
            String raw = properties.getProperty(property, fallback).trim();
            // A skipped row puts nothing in result, so the option stays unforced even though its
            // preset has a value.
            if (raw.equalsIgnoreCase("game")) { // leave it to the game's settings menu
                logger.info(property + ": game (left to the game's settings menu)");
                continue;
            }
            // Always returns either a normalised value or the table's fallback.
            String value = parse(property, type, raw, fallback);
            logger.info(property + ": " + value);
            // A group row whose value is true copies its pairs, found by the row's option key. A
            // false row adds nothing, and the group key itself is never stored.
            if (type.equals(GROUP)) {
                if (Boolean.parseBoolean(value))
                    for (String[] pair : GROUPS.get(entry[1]))
                        result.put(pair[0], pair[1]);
            } else {
                // result is a LinkedHashMap, so forced keeps the row order of ENTRIES.
                result.put(entry[1], value);
            }
        }
        // keptKeys and full must be set before rebuild, because rebuild reads both.
        keptKeys = kept;
        full = result;
        rebuild();
    }

    //rebuild the live view and the per-type maps from `full`, dropping the keys not held while released.
    private static void rebuild() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : full.entrySet()) {
            // Only while released, keys outside keptKeys are dropped; full keeps them so that
            // resuming restores them.
            if (released && !keptKeys.contains(e.getKey())) continue;
            result.put(e.getKey(), e.getValue());
        }

        Map<String, Integer> ints = new HashMap<String, Integer>();
        Map<String, Boolean> bools = new HashMap<String, Boolean>();
        for (Map.Entry<String, String> e : result.entrySet()) {
            // Load-time keys stay in forced, so isManaged and forcedValue still report them, but
            // enforcedInt and enforcedBool pass them through.
            if (LOAD_TIME_ONLY.contains(e.getKey())) continue;
            String v = e.getValue();
            // parse lowercases bools, so exact "true"/"false" is enough here. Every other value
            // reaching this point is an integer string from parse or from a group pair.
            if (v.equals("true") || v.equals("false")) bools.put(e.getKey(), Boolean.valueOf(v));
            else ints.put(e.getKey(), Integer.valueOf(v));
        }
        // forced is assigned last, after the two typed maps.
        enforcedInts = ints;
        enforcedBools = bools;
        forced = result;
    }

    //release or resume management, depending on whether the selected player is on the off-list.
    public static synchronized void selectPlayer(String name) {
        boolean off = GraphicsOffList.contains(name);
        // When the player's state matches the current one, the method returns early, skipping the
        // rebuild and the log line.
        if (off == released) return;
        released = off;
        rebuild();
        logger.info("Game graphics settings " + (off ? "released to the game's defaults" : "managed by skloGraphics.properties") + " for " + name);
    }

    //apply the live view to the game through Options.gpApplyManaged, looked up by reflection.
    public static void applyToGame() {
        try {
            // Invokes a static method, hence the null receiver. A missing class or method, or an
            // exception thrown inside it, ends in the warning below rather than propagating.
            Class.forName("com.torrodex.client.options.Options").getMethod("gpApplyManaged").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.warning("Could not apply the managed graphics settings: " + e);
        }
    }

    /**
     * While released, whether an option that is no longer forced still holds the value the file would set.
     */
    public static boolean resetToDefault(String optionKey, String current) {
        // Returns true only when all three hold: management is released, the key is not in forced,
        // and full's string equals current. Example: with released set, "trees" at "4" in full and
        // not kept, a current of "4" gives true and "2" gives false.
        if (!released) return false; //not released
        if (optionKey == null) return false;
        if (forced.containsKey(optionKey)) return false; //still forced
        String ours = full.get(optionKey);
        // Exact string comparison, so "TRUE" would not match a stored "true".
        return ours != null && ours.equals(current);
    }

    private static String parse(String property, String type, String raw, String fallback) {
        if (type.equals(INT)) {
            try {
                // Round-tripping normalises the text, so "+05" becomes "5".
                return Integer.toString(Integer.parseInt(raw));
            } catch (NumberFormatException e) {
                logger.warning(property + ": '" + raw + "' is not a number, using " + fallback);
                // The fallback comes straight from the preset table and is not parsed again.
                return fallback;
            }
        }
        // BOOL and GROUP values accept true/false in any case and are stored lowercased.
        if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false"))
            return raw.toLowerCase();
        logger.warning(property + ": '" + raw + "' is not true/false, using " + fallback);
        // Anything else, such as "yes" or "1", falls back to the preset value with a warning.
        return fallback;
    }

    /**
     * Returns the value forced for an option, or {@code null}.
     * @param optionKey The option, as Wurm names it.
     * @return The forced value for this option if managed, or {@code null}.
     */
    public static String forcedValue(String optionKey) {
        // Reads the live view, so the result depends on released and includes load-time-only keys.
        return forced.get(optionKey);
    }

    /** Whether management is released for the selected player. */
    public static boolean isReleased() {
        return released;
    }

    /** Whether the file sets this option; unlike {@link #isManaged} it does not depend on the player. */
    public static boolean wouldManage(String optionKey) {
        // Reads full, so this covers keys dropped while released but not rows set to game.
        return optionKey != null && full.containsKey(optionKey);
    }

    //whether this option is currently forced.
    public static boolean isManaged(String optionKey) {
        // A null key gives false; otherwise this checks the live view, which shrinks while
        // released.
        return optionKey != null && forced.containsKey(optionKey);
    }

}

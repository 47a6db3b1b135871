/*
 * Turns the heavy SkloGraphics effects off and back on per character, by clearing and restoring
 * public static boolean fields of SkloGraphics through reflection. tick() notices when the
 * logged-in character changes and applies that character's entry in GraphicsOffList, while
 * command() lets the player change the entry and applies it at once. apply() is the only place
 * that flips the fields; it keeps the original values in saved so that turning the effects back on
 * restores what was there before. All state is static, and command() depends on tick() having
 * recorded the current character first.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Per-character switch for the heavy graphics effects.
 *
 * A character on the graphics-off list gets the heavy SkloGraphics toggles
 * cleared immediately, in-session. sklographics off puts the current
 * character on the list, sklographics on takes it off and restores the
 * effects.
 */
public final class GraphicsOff {
    private GraphicsOff() {
    }

    /** True while the heavy effects are off for the current character. */
    public static boolean isActive() {
        return active;
    }

    private static final Logger logger = Logger.getLogger(GraphicsOff.class.getName());

    /** SkloGraphics fields cleared while the heavy effects are off. */
    private static final String[] FLAGS = {
            "useSSAO", "useVolumetricClouds", "useVolumetricLight", "useGodRays",
            "useLensFlare", "useSSR", "useDepthOfField", "useAutoExposure",
            "useBloom", "useLensDirt", "useMetalReflections", "useStylizedGrass",
            "useGrassTemporalSmoothing", "useSunShadowCascades", "useTerrainShadows",
            "useForestShadows", "usePointLightShadows", "useDistantTreeShadows",
            "useDistantStructures", "useDistantItems", "useBillboardTreeReflections",
            "useCameraRainDrops", "useRainSplashes", "useWaterMist"
    };

    /** Original values of the flags while the effects are off. */
    private static final Map<String, Boolean> saved = new LinkedHashMap<>();
    /** Character the decision was made for. */
    private static String currentPlayer;
    /**
     * Mirrors whether the FLAGS fields are currently forced to false; apply() compares against it
     * so repeated calls do nothing.
     */
    private static boolean active;

    /** Applies the decision of the logged-in character; call every game tick. */
    public static void tick(World world) {
        // Before login there is no world or player, so nothing is decided yet.
        if (world == null || world.getPlayer() == null) {
            return;
        }
        String name = world.getPlayer().getPlayerName();
        // Acts only when the name differs from the last one seen, so the list is consulted once
        // per character switch and not on every tick.
        if (name == null || name.isEmpty() || name.equals(currentPlayer)) {
            return;
        }
        currentPlayer = name;
        // When switching from a listed character to an unlisted one, the effects are restored;
        // switching between two listed characters leaves them off.
        boolean listed = GraphicsOffList.contains(name);
        if (listed && !active) {
            apply(true);
            ModConsole.print("SkloGraphics: heavy effects are off for " + name + " (sklographics on to enable).");
        } else if (!listed && active) {
            apply(false);
        }
    }

    /** "sklographics": shows or toggles the current character. Returns the console reply. */
    public static String command(String[] data) {
        // A missing argument becomes the empty string, which selects the status reply.
        String arg = data.length > 1 ? data[1].toLowerCase(Locale.ROOT) : "";
        // Set only by tick(), so before the first tick with a named player this stays null and
        // off/on are refused.
        String player = currentPlayer;
        switch (arg) {
            case "off":
                if (player == null) {
                    return "sklographics: log in with a character first.";
                }
                // The list is saved first, so the choice persists even when the field change
                // fails.
                GraphicsOffList.set(player, true);
                apply(true);
                return "SkloGraphics: heavy effects off for " + player + ", remembered for this character. "
                        + "Game graphics settings return to their defaults at the next launch.";
            case "on":
                if (player == null) {
                    return "sklographics: log in with a character first.";
                }
                GraphicsOffList.set(player, false);
                apply(false);
                return "SkloGraphics: effects back on for " + player + ". "
                        + "The best game graphics settings return at the next launch.";
            case "":
                // Status reply: "off" means the effects are suppressed for the current character.
                return "sklographics: " + (active ? "off" : "on") + (player != null ? " for " + player : "")
                        + " | off characters: " + GraphicsOffList.describe()
                        + " | usage: sklographics [off|on]";
            default:
                return "Usage: sklographics [off|on]";
        }
    }

    /**
     * Turns the FLAGS fields off (off=true) after recording their values, or restores the recorded
     * values (off=false).
     */
    private static void apply(boolean off) {
        // A repeated request keeps the first saved values from being overwritten with the
        // already-cleared false values.
        if (off == active) {
            return;
        }
        try {
            for (String flag : FLAGS) {
                Field field = SkloGraphics.class.getField(flag);
                if (off) {
                    // Each original value is recorded before clearing, so a user who had bloom
                    // disabled still has it disabled after restore.
                    saved.put(flag, field.getBoolean(null));
                    field.setBoolean(null, false);
                } else {
                    Boolean original = saved.get(flag);
                    // Only flags that were recorded are restored; any other field keeps its
                    // current value.
                    if (original != null) {
                        field.setBoolean(null, original);
                    }
                }
            }
            if (!off) {
                // Clearing after restore ensures the next off pass records fresh values.
                saved.clear();
            }
            // Updated only after every field was handled; a reflection failure leaves active
            // unchanged.
            active = off;
            logger.info("GraphicsOff: heavy effects " + (off ? "disabled" : "restored") + " for " + currentPlayer);
        } catch (ReflectiveOperationException e) {
            logger.severe("GraphicsOff: could not toggle effects: " + e);
        }
    }
}

/*
 * Switches the game's thirdPersonCamera option between first and third person, and keeps an
 * external third-person mod in line through console commands. install, called from HUD init,
 * stores the console that run and bindDefaults use, so a toggle before install only flips the
 * option. The view default and the V binding are each guarded by a marker property in
 * Profile.properties, so they happen once and later user choices survive. Whether an external mod
 * exists is checked once by class name and cached.
 */
package com.torlenor.mod.client.graphics.camera;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.console.KeyBinding;
import com.torrodex.client.console.WurmConsole;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

/**
 * CHANGE_VIEW: switches between first and third person view.
 *
 * CHANGE_VIEW is bound to V once by default. When V held the center_view
 * binding and center_view is bound nowhere else, center_view moves onto
 * another free key.
 */
public final class ChangeView
{
    private static final Logger logger = Logger.getLogger(ChangeView.class.getName());

    /* properties written once the defaults have been applied */
    private static final String OPTION_MARKER = "sklographics_third_person_default";
    /**
     * This is separate from OPTION_MARKER, so the key binding and the view default are applied and
     * recorded independently.
     */
    private static final String BIND_MARKER = "sklographics_change_view_bound_v2";

    /** Destination keys for the center_view binding that had to leave V. */
    private static final String[] CENTER_VIEW_KEYS = { "G", "L", "U", "R", "Y" };

    /** Known external third-person camera mods. */
    private static final String[] EXTERNAL_MODS = {
            "dev.thource.wurmunlimited.clientmods.thirdperson.ThirdPerson",
            "org.tomgr.clientmods.thirdperson.ThirdPerson"
    };

    /**
     * null until externalCameraMod first runs; after that it holds the cached answer.
     */
    private static Boolean external;
    /**
     * Set by install. While it is null, run does nothing.
     */
    private static WurmConsole console;

    private ChangeView()
    {
    }

    /**
     * Whether another third-person camera mod is installed. The result is
     * cached after the first check.
     */
    public static boolean externalCameraMod()
    {
        if (external == null)
        {
            boolean found = false;

            for (String name : EXTERNAL_MODS)
            {
                try
                {
                    // Passing false for initialize only checks that the class can be found,
                    // without running its static initialisers. Any Throwable counts as not
                    // installed.
                    Class.forName(name, false, ChangeView.class.getClassLoader());
                    found = true;
                    break;
                }
                catch (Throwable ignored)
                {
                    // not installed
                }
            }

            external = found;

            if (found)
                logger.info("Third person: another third-person camera mod is installed; "
                        + (SkloGraphics.useThirdPersonCamera
                                ? "it is switched off so the SkloGraphics camera (with collision and zoom) is used"
                                : "SkloGraphics drives it because useThirdPersonCamera=false"));
        }

        return external;
    }

    /** Third person as the default view on first load. */
    public static void applyDefaultOption()
    {
        try
        {
            // Once the marker exists the saved view is kept, so a later choice by the user wins.
            if (com.torrodex.client.settings.Profile.properties.getProperty(OPTION_MARKER) != null)
                return;

            // Both the live option and the profile property are written, so they agree.
            com.torrodex.client.options.Options.thirdPersonCamera.set(true);
            com.torrodex.client.settings.Profile.properties.setProperty(
                    "thirdPerson", Boolean.toString(true));
            com.torrodex.client.settings.Profile.properties.setProperty(OPTION_MARKER, "true");
            logger.info("Third person view switched on once by default");
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Could not make third person the default view", t);
        }
    }

    /** Called when the HUD is initialised, with the HUD console. */
    public static void install(WurmConsole hudConsole)
    {
        // The field is assigned before the null check, so a null console also replaces an earlier
        // one.
        console = hudConsole;

        if (console == null)
            return;

        try
        {
            // A binding error is logged and does not stop the external-mod sync below. BIND_MARKER
            // is written only at the end of bindDefaults, so a failed attempt runs again at the
            // next install.
            bindDefaults();
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Could not set up the CHANGE_VIEW key", t);
        }

        // With an external mod present and useThirdPersonCamera true, this always sends tp off.
        // Otherwise the command follows the option; for example, with the flag false and the
        // option true it sends tp on.
        if (externalCameraMod())
            run(drivesExternal() && com.torrodex.client.options.Options.thirdPersonCamera.value()
                    ? "tp on"
                    : "tp off");
    }

    /**
     * Whether the external mod is steered by the toggle below. With
     * useThirdPersonCamera true the external mod is switched off in
     * {@link #install(WurmConsole)}, so the toggle must not invoke it.
     */
    private static boolean drivesExternal()
    {
        return !SkloGraphics.useThirdPersonCamera && externalCameraMod();
    }

    /**
     * Toggles the thirdPersonCamera option, stores it in the profile, switches
     * an external camera mod along when SkloGraphics drives it, and returns
     * the user facing confirmation.
     */
    public static String toggle()
    {
        // Example: with the option true, third becomes false, both the option and the property are
        // set to false, and the method returns "First person view".
        boolean third = !com.torrodex.client.options.Options.thirdPersonCamera.value();

        com.torrodex.client.options.Options.thirdPersonCamera.set(third);
        com.torrodex.client.settings.Profile.properties.setProperty(
                "thirdPerson", Boolean.toString(third));

        // The command is sent only when the external mod is the active camera; otherwise it keeps
        // the state that install gave it.
        if (drivesExternal())
            run(third ? "tp on" : "tp off");

        return third ? "Third person view" : "First person view";
    }

    private static void run(String command)
    {
        if (console != null)
            console.handleInput(command, true);
    }

    /**
     * First run only: binds V to CHANGE_VIEW through the console and stores it
     * in the keybind settings. center_view moves off V when a free key is
     * available. Returns silently once the marker is set.
     */
    private static void bindDefaults() throws Exception
    {
        // Once the marker is set, existing bindings are never touched again, even if the user
        // later moves CHANGE_VIEW.
        if (com.torrodex.client.settings.Profile.properties.getProperty(BIND_MARKER) != null)
            return;

        // keyBinds is private, so it is read through ReflectionUtil. In each KeyBinding, strName
        // holds the key and strCommand the command.
        @SuppressWarnings("unchecked")
        Map<Integer, KeyBinding> binds = (Map<Integer, KeyBinding>) ReflectionUtil.getPrivateField(console,
                ReflectionUtil.getField(WurmConsole.class, "keyBinds"));

        Set<String> used = new HashSet<String>();
        boolean centerViewElsewhere = false;
        boolean centerViewOnV = false;

        // This first pass records every bound key in upper case and notes whether center_view sits
        // on V, on another key, or both.
        for (KeyBinding b : binds.values())
        {
            if (b == null || b.strName == null)
                continue;

            String key = b.strName.toUpperCase(Locale.ROOT);
            used.add(key);

            String command = b.strCommand == null
                    ? ""
                    : b.strCommand.toLowerCase(Locale.ROOT);

            if (command.equals("center_view"))
            {
                if (key.equals("V"))
                    centerViewOnV = true;
                else
                    centerViewElsewhere = true;
            }
        }

        KeyBinding onV = null;

        // This second pass keeps the last binding whose name is V, ignoring case. It is used only
        // for the log line.
        for (KeyBinding b : binds.values())
        {
            if (b != null && b.strName != null && b.strName.equalsIgnoreCase("V"))
                onV = b;
        }

        // The message is logged only when V held a command other than center_view or change_view.
        if (onV != null && onV.strCommand != null
                && !onV.strCommand.equalsIgnoreCase("center_view")
                && !onV.strCommand.toLowerCase(Locale.ROOT).contains("change_view"))
        {
            logger.info("CHANGE_VIEW: V was bound to " + onV.strCommand + ", now CHANGE_VIEW");
        }

        // The quoted form matches what normalizeBind produces and what registerInSettings stores
        // below.
        console.handleInput("bind V \"change_view\"", true);

        String moved = null;

        // center_view moves only when V was its only key. used reflects the bindings from before V
        // was rebound. The first free key among G, L, U, R and Y is taken; if all are in use,
        // center_view is left without a key and moved stays null.
        if (centerViewOnV && !centerViewElsewhere)
        {
            for (String key : CENTER_VIEW_KEYS)
            {
                if (!used.contains(key))
                {
                    console.handleInput("bind " + key + " center_view", true);
                    registerInSettings("center_view", key);
                    moved = key;
                    break;
                }
            }
        }

        registerInSettings("\"change_view\"", "V");

        // A failure here is only logged, and the marker is still written, so this save is not
        // retried.
        try
        {
            com.torrodex.client.launcherfx.WurmSettingsFX.saveAllKeybinds();
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Could not store CHANGE_VIEW in the keybind settings", t);
        }

        console.saveKeyBindings();
        // The marker is written last, so any exception thrown earlier in this method leaves it
        // unset.
        com.torrodex.client.settings.Profile.properties.setProperty(BIND_MARKER, "true");

        String message = "SkloGraphics: V now switches between first and third person (CHANGE_VIEW)"
                + (moved != null ? ", center view moved to " + moved + "." : ".");

        logger.info(message);
        System.out.println(message);
    }

    private static void registerInSettings(String action, String key)
    {
        try
        {
            com.torrodex.client.launcherfx.WurmSettingsFX.addKeybind(action, key, false);
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Could not register " + action + " on " + key
                    + " in the keybind settings", t);
        }
    }

    /**
     * Maps the unquoted bind event change_view (any case) onto the quoted
     * command "change_view"; other events are returned unchanged.
     */
    public static String normalizeBind(String event)
    {
        // Example: " CHANGE_VIEW " is trimmed for the comparison and becomes "change_view" in
        // quotes. Input that does not match is returned as given, untrimmed.
        if (event == null)
            return null;

        String e = event.trim();

        return e.equalsIgnoreCase("change_view") ? "\"change_view\"" : event;
    }

    /** The toggle console command. */
    public static String command(String[] data)
    {
        // The command is refused only when neither this camera nor an external mod is available to
        // switch.
        if (!SkloGraphics.useThirdPersonCamera && !externalCameraMod())
            return "Third person camera is turned off (useThirdPersonCamera=false in skloGraphics.properties).";

        return toggle();
    }
}

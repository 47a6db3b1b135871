/*
 * Turns the head bob option off the first time settings are loaded and writes a marker property,
 * so later runs keep whatever the user chose. Any error is only logged, so loading continues.
 */
package com.torlenor.mod.client.graphics.camera;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * First-run choice for head bobbing: switches the option off once, similar
 * to the third-person camera default.
 *
 * The {@link #MARKER} property records that it already happened, so a later
 * choice in the game settings is kept.
 */
public final class HeadBobDefault
{
    private static final Logger logger = Logger.getLogger(HeadBobDefault.class.getName());

    /* Written when the default was applied. */
    private static final String MARKER = "sklographics_head_bob_default_off";

    private HeadBobDefault()
    {
    }

    /** Called after the profile has loaded its settings. */
    public static void apply()
    {
        try
        {
            // With the marker present, the loaded head_bob value is left as it is.
            if (com.torrodex.client.settings.Profile.properties.getProperty(MARKER) != null)
                return;

            // The live option and its profile property are both set, so they agree until the next
            // save.
            com.torrodex.client.options.Options.cameraBob.set(false);
            com.torrodex.client.settings.Profile.properties.setProperty(
                    "head_bob", Boolean.toString(false));
            com.torrodex.client.settings.Profile.properties.setProperty(MARKER, "true");
            logger.info("Head bobbing switched off once by default; it can be re-enabled in the game settings");
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Could not switch head bobbing off", t);
        }
    }
}

/*
 * The mod's console front end. The UiHooks hook stores the finished HUD in headsUpDisplay, and
 * print writes lines to the game console through it; nothing is printed while it is null. The
 * hook in WurmConsole.handleInput2 hands every typed or bound console line to handle, split on
 * whitespace, before the game looks at it. handle matches the first word against the mod's own
 * commands, runs the handler and prints its reply; it returns true when the line was the mod's,
 * which keeps the game from handling it too, and false for every other line. The handlers run on
 * the thread that delivers the console input.
 */
package com.torlenor.mod.client.graphics.core;

import com.torlenor.mod.client.graphics.camera.ChangeView;
import com.torlenor.mod.client.graphics.capture.CinematicCamera;
import com.torlenor.mod.client.graphics.capture.RecordCapture;
import com.torlenor.mod.client.graphics.capture.TimelapseCapture;
import com.torlenor.mod.client.graphics.crops.CropFieldPreview;
import com.torlenor.mod.client.graphics.debug.GpuBenchmark;
import com.torlenor.mod.client.graphics.fauna.CreatureRender;
import com.torlenor.mod.client.graphics.sky.FogModel;
import com.torlenor.mod.client.graphics.water.WaterMist;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.renderer.gui.DefaultActions;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.PatreonUi;
import com.torrodex.client.renderer.gui.WebMediaTestUi;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SkloGraphics console commands, typed into the game console or sent by a key binding:
 * <pre>
 *   record &lt;seconds&gt; [fps] | record stop           - records the screen to an MP4
 *   timelapse [seconds] [scale] | timelapse stop     - hi-res time-lapse frames
 *   cinematic [a | b | speed &lt;m/s&gt; | duration &lt;s&gt; | start | record | stop]
 *   benchmark [seconds 5-120] | benchmark stop       - per-shader GPU timing
 *   sklographics [off | on]                          - heavy effects off/on per character
 *   timespeed [&lt;multiplier&gt; | start [multiplier] | stop]
 *   version_label [on | off]                         - dev-build watermark
 *   crop_preview [all | ages | &lt;crop&gt; ...] | off | list | status | help
 *   wildlife [spawn | skim | bats]                   - also #wildlife
 *   change_view                                      - first/third person (V)
 *   default_action                                   - the default action (E)
 *   repeat_action                                    - repeats the last action (R)
 *   clear_default_actions                            - removes every starred default action
 *   patreon                                          - the support popup
 *   bmlgifvideo                                      - the BML web media test window
 *   fog [0-1 | off | debug [on | off]]               - forces the fog locally, or shows it
 *   mist [0-1.5 | off]                               - forces the water mist locally, or shows it
 *   rain                                             - shows the rain state
 * </pre>
 */
public final class ModConsole {

    private static final Logger logger = Logger.getLogger(ModConsole.class.getName());

    /**
     * The HUD, set by the hook after HeadsUpDisplay.init; print does nothing while it is null.
     */
    public static volatile HeadsUpDisplay headsUpDisplay;

    private ModConsole() {
    }

    /** Writes one line to the game console, if the HUD is there yet. */
    public static void print(String msg) {
        HeadsUpDisplay hud = headsUpDisplay;
        if (hud != null && msg != null) {
            hud.consoleOutput(msg);
        }
    }

    /**
     * Runs the command the first word names. Returns true when the line was one of the mod's
     * commands (it is then done with), false when the game should handle it.
     */
    public static boolean handle(String[] words) {
        if (words == null || words.length == 0 || words[0] == null) {
            return false;
        }
        String word = words[0];
        // A bound key may deliver its event in the quoted form the bind normalisation stores, for
        // example "change_view" with the quotes.
        if (word.length() >= 2 && word.startsWith("\"") && word.endsWith("\"")) {
            word = word.substring(1, word.length() - 1);
        }
        word = word.toLowerCase(Locale.ROOT);
        if (word.isEmpty()) {
            return false;
        }
        try {
            String reply;
            switch (word) {
                case "record":
                    reply = RecordCapture.command(words);
                    break;
                case "timelapse":
                    reply = TimelapseCapture.command(words);
                    break;
                case "cinematic":
                    reply = CinematicCamera.command(words);
                    break;
                case "benchmark":
                    reply = GpuBenchmark.command(words);
                    break;
                case "sklographics":
                    reply = GraphicsOff.command(words);
                    break;
                case "timespeed":
                    reply = TimeSpeed.command(words);
                    break;
                case "version_label":
                    reply = VersionLabel.command(words);
                    break;
                case "crop_preview":
                    reply = CropFieldPreview.command(words);
                    break;
                case "wildlife":
                case "#wildlife":
                    reply = CreatureRender.command(words);
                    break;
                case "change_view":
                    reply = ChangeView.command(words);
                    break;
                case "default_action":
                    reply = DefaultActions.press();
                    break;
                case "repeat_action":
                    reply = DefaultActions.pressRepeat();
                    break;
                case "clear_default_actions":
                    reply = DefaultActions.clearUserDefaults();
                    break;
                case "patreon":
                    // Opens nothing before the HUD is installed, so there is nothing to reply.
                    PatreonUi.showPopup();
                    reply = null;
                    break;
                case "bmlgifvideo":
                    reply = WebMediaTestUi.show(headsUpDisplay);
                    break;
                case "fog":
                    reply = fog(words);
                    break;
                case "mist":
                    reply = mist(words);
                    break;
                case "rain":
                    reply = RainState.describe();
                    break;
                default:
                    return false;
            }
            // A null reply means the handler has nothing to say, or says it later itself.
            if (reply != null && !reply.isEmpty()) {
                print(reply);
            }
        } catch (Throwable t) {
            // The line was ours, so the game does not get it, even when the command failed.
            logger.log(Level.WARNING, "ModConsole: " + word + " failed", t);
            print(word + " failed: " + t);
        }
        return true;
    }

    /**
     * "fog": the fog readout; a number 0-1 forces the foginess locally, off returns to the
     * server's weather, debug switches the fog debug view.
     */
    private static String fog(String[] words) {
        String arg = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "";
        switch (arg) {
            case "":
                return FogModel.describe();
            case "off":
            case "auto":
                FogModel.forcedFoginess = -1f;
                return "fog: back to the server's weather from its next weather update.";
            case "debug": {
                String state = words.length > 2 ? words[2].toLowerCase(Locale.ROOT) : "";
                boolean on;
                if (state.equals("on")) {
                    on = true;
                } else if (state.equals("off")) {
                    on = false;
                } else if (state.isEmpty()) {
                    on = FogModel.debugMode == 0;
                } else {
                    return "Usage: fog [0-1 | off | debug [on|off]]";
                }
                FogModel.debugMode = on ? 1 : 0;
                return "fog: debug view " + (on ? "on (red = fog factor, green = haze, blue = mist)" : "off") + ".";
            }
            default:
                float value = number(arg);
                // The negated test also rejects NaN.
                if (!(value >= 0f && value <= 1f)) {
                    return "Usage: fog [0-1 | off | debug [on|off]]";
                }
                FogModel.forcedFoginess = value;
                return "fog: forced to " + value + " (fog off returns to the server's weather). " + FogModel.describe();
        }
    }

    /** "mist": the water mist readout; a number 0-1.5 forces the amount, off ends the forcing. */
    private static String mist(String[] words) {
        String arg = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "";
        switch (arg) {
            case "":
                return WaterMist.describe();
            case "off":
            case "auto":
                WaterMist.forcedAmount = -1f;
                return "mist: back to the normal evening and morning events. " + WaterMist.describe();
            default:
                float value = number(arg);
                if (!(value >= 0f && value <= 1.5f)) {
                    return "Usage: mist [0-1.5 | off]";
                }
                WaterMist.forcedAmount = value;
                return "mist: forced to " + value + " (mist off ends it). " + WaterMist.describe();
        }
    }

    /** The number in the text, with a comma accepted as the decimal mark; NaN when there is none. */
    private static float number(String text) {
        try {
            return Float.parseFloat(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }
}

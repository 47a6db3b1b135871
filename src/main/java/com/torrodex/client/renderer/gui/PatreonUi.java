/*
 * Runs the in-game support reminder on static state tied to one HUD. install() binds the HUD and
 * creates the thanks banner. Once per HUD tick, tick() forwards queued console lines and link
 * requests, posts a one-time chat message to non-supporters, plays the thanks banner once when the
 * status turns to supporter, and keeps the popup in step with the current status page. Any
 * Throwable sets failed, which turns every entry point into a no-op for the rest of the session.
 * The popup is replaced, not edited, whenever its markup changes.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.core.PatreonSupport;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.util.Computer;

import java.util.logging.Logger;

public final class PatreonUi {

    private static final Logger logger = Logger.getLogger(PatreonUi.class.getName());

    /* How many in-world ticks the reminder waits before its message. */
    private static final int SUPPORT_MESSAGE_TICKS = 1440;
    private static final String SUPPORT_MESSAGE =
            "Enjoying SkloGraphics? Please support the project on Patreon: "
                    + "https://www.patreon.example/c/project - already a patron or got a support key? "
                    + "Type \"patreon\" in the console.";

    /* Auto-close delay in ticks once the status turns to supporter. */
    private static final int CLOSE_AFTER_VERIFY_TICKS = 80 + 16;
    private static final int POPUP_WIDTH = 560, POPUP_HEIGHT = 470;

    /**
     * Set once by install(). A second install, or one after a failure, is ignored.
     */
    private static HeadsUpDisplay hud;
    private static BmlWindowComponent window;
    private static String windowBml;
    private static boolean popupWanted;
    /**
     * -1 means no auto-close is pending; otherwise it counts the ticks left before closePopup().
     */
    private static int closeCountdown = -1;

    private static int inWorldTicks;
    private static boolean supportMessageShown;
    private static boolean failed;

    private PatreonUi() {
    }

    public static void install(HeadsUpDisplay hud) {
        if (PatreonUi.hud != null || failed)
            return;
        try {
            // hud is bound before init, so if init or the banner throws, failed still blocks later
            // use.
            PatreonUi.hud = hud;
            PatreonSupport.init();
            thanks = new PatreonThanksBanner();
        } catch (Throwable e) {
            failed = true;
            logger.severe("PatreonUi: could not create the support reminder: " + e);
        }
    }

    /**
     * Advances the reminder, the thanks banner and the popup once per HUD tick.
     * Any failure disables the reminder for the rest of the session.
     */
    public static void tick(HeadsUpDisplay hud) {
        // Ticks from any other HUD instance are ignored.
        if (PatreonUi.hud == null || failed || hud != PatreonUi.hud)
            return;
        try {
            tickInternal();
        } catch (Throwable e) {
            failed = true;
            logger.severe("PatreonUi: tick failed, reminder disabled for this session: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Opens the Patreon popup on demand, with the current status page.
     */
    public static void showPopup() {
        if (hud == null || failed)
            return;
        // Cancels a pending auto-close and forces a rebuild, so the popup opens on the current
        // status page before it becomes the active window.
        popupWanted = true;
        closeCountdown = -1;
        buildWindow(true);
        hud.setActiveWindow(window);
    }

    static void closePopup() {
        popupWanted = false;
        closeCountdown = -1;
        if (hud != null && window != null)
            hud.hideComponent(window);
    }

    static void openInBrowser(String url) {
        /* When the browser cannot be opened, print the link to the console instead. */
        if (!Computer.openURL(url)) {
            // Without a bound HUD the link is dropped.
            if (hud != null)
                hud.consoleOutput("Open this link in your browser: " + url);
        }
    }

    private static void onButton(String id, BmlWindowComponent source) {
        if ("support".equals(id)) {
            openInBrowser("https://www.patreon.example/c/project");
        } else if ("verify".equals(id)) {
            PatreonSupport.startVerify();
            // A non-forced rebuild replaces the window only if the status page markup changed.
            buildWindow(false);
        } else if ("redeem".equals(id)) {
            // Reads the key field from the window form; a null source passes null to redeemKey.
            String key = source != null ? (String) source.buildOutMap().get("key") : null;
            PatreonSupport.redeemKey(key);
            buildWindow(false);
        } else /* any other button */ {
            closePopup();
        }
    }

    /**
     * Rebuilds the popup when forced or when its BML changed, keeping the
     * previous position and size.
     */
    private static void buildWindow(boolean force) {
        String bml = PatreonSupport.popupBml();
        // The window counts as visible only while the HUD still holds it, so a non-forced rebuild
        // never reopens a closed popup.
        boolean visible = window != null && hud.getComponents().contains(window);
        if (!force && visible && bml.equals(windowBml))
            return;
        // Position and size are captured before hiding, so the replacement opens where the old one
        // was. -1 means there was no previous window, and then the initial centred size is kept.
        int px = window != null ? window.x : -1, py = window != null ? window.y : -1;
        int pw = window != null ? window.width : -1, ph = window != null ? window.height : -1;
        if (window != null)
            hud.hideComponent(window);
        BmlWindowComponent fresh = new BmlWindowComponent("Support SkloGraphics", bml, LISTENER);
        fresh.closeable = true;
        fresh.resizable = true;
        // Clamped to the visible screen so the popup always opens fully inside the HUD.
        int popupWidth = Math.min(SkloTextFonts.px(POPUP_WIDTH), Math.round(hud.getWidth() * 0.92f));
        int popupHeight = Math.min(SkloTextFonts.px(POPUP_HEIGHT), Math.round(hud.getHeight() * 0.92f));
        fresh.setInitialSize(popupWidth, popupHeight, true, true, 0.5f, 0.5f);
        if (px >= 0 && pw > 0)
            fresh.setLocation(px, py, pw, ph);
        window = fresh;
        windowBml = bml;
        // The new window is shown only if the old one was showing or the call was forced.
        if (visible || force)
            hud.showComponent(window);
    }

    private static void tickInternal() {
        /* Forward queued console lines and browser requests from the verification. */
        String line;
        // Drains the whole console queue each tick, but takes at most one pending link per tick.
        while ((line = PatreonSupport.takeConsoleLine()) != null)
            hud.consoleOutput(line);
        String openUrl = PatreonSupport.takeUrlToOpen();
        if (openUrl != null)
            openInBrowser(openUrl);

        PatreonSupport.Status status = PatreonSupport.status();

        // The counter advances only until the message is shown. The message fires on the first
        // tick at or after 1440 whose status is NOT_SUPPORTER, and never again.
        if (!supportMessageShown && ++inWorldTicks >= SUPPORT_MESSAGE_TICKS
                && status == PatreonSupport.Status.NOT_SUPPORTER) {
            supportMessageShown = true;
            hud.textMessage(":Event", 1f, 0.8f, 0.4f, SUPPORT_MESSAGE);
            logger.info("PatreonUi: posted the support event message");
        }

        boolean windowVisible = window != null && hud.getComponents().contains(window);

        /* Supporter: a small green "thank you" banner, shown once per session,
         * that fades out over its last THANKS_FADE_TICKS ticks. */
        if (status == PatreonSupport.Status.SUPPORTER && !thanksShown) {
            thanksShown = true;
            thanksTicks = 0;
            logger.info("PatreonUi: showing the supporter thanks banner");
        }

        // The banner runs for 120 ticks with opacity min(1, (120 - t) / 12). It stays at full
        // opacity through tick 108, reaches 1/12 at tick 119 and is hidden at 120.
        if (thanksTicks >= 0) {
            if (thanksTicks >= THANKS_TICKS) {
                hud.hideComponent(thanks);
                thanksTicks = -1;
            } else {
                // Re-anchored every tick, so a window resize moves it along.
                thanks.anchor(hud.getWidth());
                thanks.setOpacity(Math.min(1f, (THANKS_TICKS - thanksTicks) / (float) THANKS_FADE_TICKS));
                hud.showComponent(thanks);
                thanksTicks++;
            }
        }

        /* The popup appears only on request (popupWanted) and stays closed once
         * dismissed. The page follows the live status via buildWindow. */
        if (popupWanted && !windowVisible && status != PatreonSupport.Status.SUPPORTER) {
            // Reopens a wanted popup that left the HUD, unless the user is already a supporter;
            // closePopup() clears popupWanted, so a dismissed popup stays closed.
            buildWindow(true);
            windowVisible = true;
        }

        // While the popup is open it follows the status page. Once the user is a supporter, the
        // countdown starts at 96 and the popup closes when it reaches zero 96 ticks later.
        if (windowVisible) {
            buildWindow(false);
            if (status == PatreonSupport.Status.SUPPORTER) {
                if (closeCountdown < 0) {
                    closeCountdown = CLOSE_AFTER_VERIFY_TICKS;
                }
                else if (--closeCountdown == 0) {
                    closePopup();
                }
            }
        }
    }

    /**
     * The banner plays for 120 ticks in total, and the last 12 of them fade.
     */
    private static final int THANKS_TICKS = 20 * 6;
    private static final int THANKS_FADE_TICKS = 12;
    private static PatreonThanksBanner thanks;
    /* -1 = not started yet, 0..THANKS_TICKS-1 = showing, -1 again after the fade ends. */
    private static int thanksTicks = -1;
    /**
     * Set on the first supporter tick so the banner plays once per session.
     */
    private static boolean thanksShown;

    /**
     * Sends window buttons to onButton. Cancelling the window closes the popup and clears
     * popupWanted.
     */
    private static final BmlWindowListener LISTENER = new BmlWindowListener() {
        public final void submit(final BmlWindowComponent source, final String buttonId) {
            onButton(buttonId, source);
        }

        public final void cancel(final BmlWindowComponent source) {
            closePopup();
        }
    };
}

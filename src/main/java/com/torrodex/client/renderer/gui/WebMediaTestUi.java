/*
 * Builds a BML markup string for a scrolling window that holds a header, an animated image and a
 * video, wraps it in a BmlWindowComponent and shows it through the given HUD. Only one window is
 * tracked at a time, so a repeated show hides the previous window before opening a new one. The
 * shared listener closes the window on both submit and cancel. close clears the tracked reference
 * only when it matches the closing window, so an older window never drops a newer one.
 */
package com.torrodex.client.renderer.gui;

/**
 * Test window for the BML web-media renderers (animated GIF over https, YouTube video);
 * {@link #show} opens it.
 */
public final class WebMediaTestUi {
    /** Animated GIF served over https. */
    static final String GIF = "https://upload.wikimedia.org/wikipedia/commons/4/4e/FILE_Rio_de_Janeiro_2018_-_A_Arte_Eletr%C3%B4nica_na_%C3%89poca_Disruptiva%2C_Festival_Internacional_de_Linguagem_Eletr%C3%B4nica.gif?utm_source=de.wikipedia.org&utm_campaign=imageinfo&utm_content=thumbnail_unscaled";
    /** YouTube watch URL. */
    static final String VIDEO = "https://www.youtube.com/watch?v=OhYOOmkehIo";

    /**
     * Remembered from the last show so the listener can hide windows later; stays null until show
     * receives a non-null HUD.
     */
    private static HeadsUpDisplay hud;

    /**
     * Most recently opened window, or null once that window has closed.
     */
    private static BmlWindowComponent window;

    /**
     * A single listener instance serves every window, so the close button's submit and a cancel
     * both end in close.
     */
    private static final BmlWindowListener LISTENER = new BmlWindowListener() {
        @Override public void submit(final BmlWindowComponent source, final String buttonId) { close(source); }
        @Override public void cancel(final BmlWindowComponent source) { close(source); }
    };

    private WebMediaTestUi() {
    }

    /**
     * Reports the outcome as a returned message instead of throwing; with a null HUD nothing opens
     * and the static state is left unchanged.
     */
    public static String show(final HeadsUpDisplay headsUpDisplay) {
        if (headsUpDisplay == null) return "bmlgifvideo: not in game yet.";
        hud = headsUpDisplay;
        // Hiding the old window first keeps only one test window on screen when this runs
        // repeatedly.
        if (window != null) hud.hideComponent(window);
        // The border layout takes its slots in order, separated by semicolons, and each null entry
        // leaves its slot empty.
        final String bml =
                "border{center{header{text=\"Web media test\";color=\"255,200,110\"}};" +
                "null;" +
                "scroll{horizontal=\"false\";vertical=\"true\";varray{rescale=\"true\";" +
                // Animated GIF over https
                "label{text=\"Animated GIF (https):\"};" +
                "center{image{src=\"" + GIF + "\";size=\"200,320\";text=\"Animated GIF over https\"}};" +
                // YouTube video
                "label{text=\" \"};" +
                "label{text=\"YouTube video (with sound):\"};" +
                "center{image{src=\"" + VIDEO + "\";size=\"640,360\";text=\"YouTube video\"}}" +
                "}};" +
                "null;center{button{id=\"close\";text=\"  Close  \"}}}";
        final BmlWindowComponent webWindow = new BmlWindowComponent("SkloGraphics web media", bml, LISTENER);
        webWindow.closeable = true;
        webWindow.resizable = true;
        webWindow.setInitialSize(700, 820, true, true, 0.5f, 0.5f);
        window = webWindow;
        // The window is shown first and only then made the active window.
        hud.showComponent(webWindow);
        hud.setActiveWindow(webWindow);
        return "bmlgifvideo: opened a BML window with an animated https GIF and a YouTube video. " +
               "The first video downloads the player once (about 175 MB); closing the window stops it.";
    }

    private static void close(final BmlWindowComponent source) {
        if (hud != null) hud.hideComponent(source);
        // Identity check: closing a window that show has already replaced leaves the newer
        // reference in place.
        if (window == source) window = null;
    }
}

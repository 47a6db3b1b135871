/*
 * Shows a small always-on-top Swing splash window that reports update progress and can ask a
 * blocking yes/no question. open builds the window on the event dispatch thread (EDT) and returns
 * null when no display is available. After that, background code drives it through status, error,
 * ask and close. Those calls write volatile fields and request a repaint, and the inner panel
 * reads the fields each time it paints. A 16 ms Swing timer eases the drawn progress toward the
 * requested target, and ask parks its caller on a latch that the first button click or close
 * releases.
 */
package com.torlenor.mod.client.graphics.update;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The update window - a plain undecorated window with a randomly chosen background image, a
 * gold progress bar and a status line. It can also ask a yes/no question with two buttons.
 *
 * <p>It is kept always-on-top, so it stays visible regardless of other windows.
 */
public final class UpdateWindow
{
    private static final Logger logger = Logger.getLogger(UpdateWindow.class.getName());

    private static final int W = 520;
    /**
     * Fixed window size in pixels. buttonRect, the progress bar and every text baseline are placed
     * relative to these, so changing them moves the whole layout.
     */
    private static final int H = 300;

    private static final Color GOLD = new Color(0xE2B65C);
    private static final Color ERROR_RED = new Color(0xFF6B5E);

    private final String title;
    private final BufferedImage background;

    private JWindow window;
    /**
     * Assigned only in build on the EDT. repaint checks it for null, so values stored before it
     * exists are simply picked up by the first paint.
     */
    private Panel panel;
    private Timer timer;

    /** the current status line, and the progress (clamped to 0..1) the bar animates to */
    private volatile String status = "";
    private volatile float target;
    /**
     * While true, the bar and the status text draw in red, and a click closes the window even
     * before the bar is full. status clears it again.
     */
    private volatile boolean failed;
    /**
     * The progress actually drawn. It is touched only on the EDT by the timer, which moves it
     * toward target.
     */
    private float shown;

    /** while asking, the window shows Yes/No buttons instead of the progress bar */
    private volatile boolean asking;
    /**
     * The yes label, then the no label. ask replaces the whole array, and the painter copies the
     * reference into a local before reading both entries.
     */
    private volatile String[] labels = new String[] { "", "" };
    /**
     * Stays -1 until a button or close answers. ask treats anything other than 0 as no, including
     * an interrupted wait.
     */
    private volatile int answer = -1;
    private volatile CountDownLatch answerLatch;
    /** set on the EDT once close has run; ask then answers no straight away */
    private volatile boolean closed;
    /**
     * Index of the button under the mouse, or -1. It selects the brighter fill and the hand
     * cursor.
     */
    private int hover = -1;

    private UpdateWindow(final String title, final BufferedImage background)
    {
        this.title = title;
        this.background = background;
    }

    /**
     * Creates and shows the window on the EDT.
     *
     * @return the window, or null when it cannot be shown (headless, or any failure - the caller
     *         then runs without a window).
     */
    public static UpdateWindow open(final String title)
    {
        if (GraphicsEnvironment.isHeadless())
            return null;
        try
        {
            // loadBackground runs on the calling thread, so the image is decoded before the EDT
            // builds the window.
            final UpdateWindow w = new UpdateWindow(title, loadBackground());
            // invokeAndWait makes open return only after the window is built and visible. A
            // failure inside build, or a call made from the EDT itself, makes it throw, and open
            // then returns null.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    w.build();
                }
            });
            return w;
        }
        catch (final Throwable t)
        {
            logger.warning("UpdateWindow: cannot show the update window: " + t);
            return null;
        }
    }

    /** updates the status line and the progress (clamped to 0..1) */
    public void status(final String text, final float progress)
    {
        this.status = text;
        // Example: a progress of 1.3 stores 1.0 and -0.2 stores 0. The timer then animates shown
        // toward the stored value.
        this.target = Math.max(0f, Math.min(1f, progress));
        this.failed = false;
        repaint();
    }

    /** shows an error / notice line in red */
    public void error(final String text)
    {
        // target is left unchanged, so the bar keeps its current length but turns red.
        this.status = text;
        this.failed = true;
        repaint();
    }

    /** closes the window */
    public void close()
    {
        // All teardown is queued onto the EDT so it cannot interleave with the timer or with
        // painting.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                closed = true;
                // Releases a thread blocked in ask with a no answer before the window goes away.
                if (asking)
                    answer(1); // closing counts as "no"
                if (timer != null)
                    timer.stop();
                if (window != null)
                    window.dispose();
            }
        });
    }

    /** closes the window after the given delay; runs from any thread */
    public void closeAfter(final int millis)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The one-shot Swing timer is created on the EDT. When it fires it calls close,
                // which queues the actual teardown.
                final Timer t = new Timer(millis, e -> close());
                t.setRepeats(false);
                t.start();
            }
        });
    }

    /**
     * Asks a yes/no question with two buttons in the window and blocks until the user answers.
     * Call from a background thread - never from the EDT.
     */
    public boolean ask(final String question, final String yes, final String no)
    {
        // Each question gets a fresh latch. answer counts down whichever latch is current at that
        // moment.
        final CountDownLatch latch = new CountDownLatch(1);
        answerLatch = latch;
        labels = new String[] { yes, no };
        answer = -1;
        hover = -1;
        status = question;
        failed = false;
        // While asking, the bar is hidden. Setting the target to 1 means the bar is full after the
        // answer, so a later click can dismiss the window.
        target = 1f;
        // asking is set last, after labels and answer have been reset, so a click handled on the
        // EDT never acts on the previous question's state.
        asking = true;
        // After the window has closed, queue close again so it answers this question with no.
        if (closed)
            close();
        repaint();

        try
        {
            // Blocks until answer counts down, either from a click or from close. Waiting here on
            // the EDT would block the very clicks that release it.
            latch.await();
        }
        catch (final InterruptedException e)
        {
            // Restores the interrupt flag. answer is still -1, so ask returns false.
            Thread.currentThread().interrupt();
        }
        return answer == 0;
    }

    /** records the user's choice; 0 = yes, 1 = no. first answer wins. */
    private void answer(final int choice)
    {
        // Only the first answer counts. A second click, or a close after a click, returns here.
        if (!asking)
            return;
        answer = choice;
        asking = false;
        hover = -1;
        panel.setCursor(Cursor.getDefaultCursor());
        panel.repaint();
        final CountDownLatch l = answerLatch;
        if (l != null)
            l.countDown();
    }

    /** the i-th button's bounds (0 = primary/yes, 1 = secondary/no), right-aligned in the panel */
    private Rectangle buttonRect(final int i)
    {
        final int bw = 150;
        final int bh = 34;
        final int gap = 12;
        // Example: i = 1 gives x = 520 - 28 - 150 = 342, and i = 0 gives 342 - 162 = 180. So yes
        // sits left of no, no ends 28 px from the right edge, and both start at y = 242 with
        // height 34.
        final int x = W - 28 - bw - (1 - i) * (bw + gap);
        return new Rectangle(x, H - 58, bw, bh);
    }

    private int buttonAt(final int x, final int y)
    {
        // Returns the first button that contains the point, or -1. The rectangles do not overlap.
        for (int i = 0; i < 2; i++)
            if (buttonRect(i).contains(x, y))
                return i;
        return -1;
    }

    private void repaint()
    {
        final Panel p = panel;
        if (p != null)
            p.repaint();
    }

    private void build()
    {
        window = new JWindow();
        panel = new Panel();
        panel.setPreferredSize(new Dimension(W, H));
        window.setContentPane(panel);

        final MouseAdapter mouse = new MouseAdapter()
        {
            public void mouseClicked(final MouseEvent e)
            {
                // During a question, clicks outside both buttons are ignored rather than closing
                // the window.
                if (asking)
                {
                    final int button = buttonAt(e.getX(), e.getY());
                    if (button >= 0)
                        answer(button);
                    return;
                }
                // 0.999 works as "full" because the timer snaps shown exactly onto target once it
                // comes within 0.002.
                if (shown >= 0.999f || failed)
                    close();
            }

            public void mouseMoved(final MouseEvent e)
            {
                // Outside a question the index is forced to -1, which also clears a hand cursor
                // left over from the last question.
                final int index = asking ? buttonAt(e.getX(), e.getY()) : -1;
                if (index != hover)
                {
                    hover = index;
                    panel.setCursor(Cursor.getPredefinedCursor(index >= 0 ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
                    panel.repaint();
                }
            }
        };
        panel.addMouseListener(mouse);
        // The same adapter is registered for both click and motion events.
        panel.addMouseMotionListener(mouse);

        window.pack();
        // A null reference component centres the window on the screen.
        window.setLocationRelativeTo(null);
        window.setAlwaysOnTop(true);
        window.setVisible(true);

        // Every 16 ms, shown moves a quarter of the remaining gap, e.g. from 0 to 0.25, 0.4375,
        // then 0.578. Once within 0.002 it snaps to target, and no further repaints are requested
        // after that.
        timer = new Timer(16, e -> {
            final float t = target;
            if (Math.abs(t - shown) > 0.0005f)
            {
                shown += (t - shown) * 0.25f;
                if (Math.abs(t - shown) < 0.002f)
                    shown = t;
                panel.repaint();
            }
        });
        timer.start();
    }

    /** one of the bundled splashscreen images, chosen at random */
    private static BufferedImage loadBackground()
    {
        // Picks one of five bundled images. A missing resource or a read failure yields null, and
        // the panel then paints only its dark fill.
        final String[] names = { "01", "02", "03", "04", "05" };
        final String name = names[new Random().nextInt(names.length)];
        try (InputStream in = UpdateWindow.class.getResourceAsStream("/splashscreens/" + name + ".jpg"))
        {
            return in != null ? ImageIO.read(in) : null;
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Repaints everything on each call, back to front: the dark fill, the cover-scaled image, the
     * bottom-heavy scrim, the frame, the heading and title, either the buttons or the progress
     * bar, the status line, and finally the notice at the top.
     */
    private final class Panel extends JComponent
    {
        protected void paintComponent(final Graphics base)
        {
            // Draws on a copy of the Graphics so that hint, paint and stroke changes do not reach
            // Swing. The copy is disposed at the end.
            final Graphics2D g = (Graphics2D) base.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            g.setColor(new Color(0x101114));
            g.fillRect(0, 0, W, H);

            // the background image, scaled to cover the whole window (cropped, not distorted)
            if (background != null)
            {
                // Taking the larger scale factor makes the image cover both dimensions. Example: a
                // 1040x520 image gives max(0.5, 0.577), so it is drawn about 600x300 at x = -40,
                // with the sides cropped.
                final double s = Math.max((double) W / background.getWidth(), (double) H / background.getHeight());
                final int iw = (int) Math.ceil(background.getWidth() * s);
                final int ih = (int) Math.ceil(background.getHeight() * s);
                g.drawImage(background, (W - iw) / 2, (H - ih) / 2, iw, ih, null);
            }

            // half-transparent dark scrim, heaviest at the bottom where the text sits
            g.setPaint(new GradientPaint(0, H * 0.35f, new Color(0, 0, 0, 0), 0, H, new Color(0, 0, 0, 225)));
            g.fillRect(0, 0, W, H);

            // a thin translucent frame
            g.setColor(new Color(255, 255, 255, 40));
            g.setStroke(new BasicStroke(1f));
            g.drawRect(0, 0, W - 1, H - 1);

            // the mod name and the title (or the question), over the dark bottom area
            g.setColor(Color.WHITE);
            g.setFont(new Font("SansSerif", Font.BOLD, 26));
            g.drawString("SkloGraphics", 28, H - 104);

            g.setColor(new Color(255, 255, 255, 215));
            g.setFont(new Font("SansSerif", Font.PLAIN, 15));
            // While asking, the question (stored in status) takes the title's place.
            g.drawString(asking ? status : title, 28, H - 78);

            if (asking)
            {
                // the two answer buttons - primary gold, secondary translucent
                final String[] l = labels;
                g.setFont(new Font("SansSerif", Font.BOLD, 14));
                for (int i = 0; i < 2; i++)
                {
                    final Rectangle r = buttonRect(i);
                    final boolean primary = i == 0;
                    final boolean hot = hover == i;
                    final Color fillC = primary ? (hot ? GOLD.brighter() : GOLD)
                                                : new Color(255, 255, 255, hot ? 70 : 40);
                    g.setColor(fillC);
                    g.fillRoundRect(r.x, r.y, r.width, r.height, 8, 8);
                    g.setColor(new Color(255, 255, 255, primary ? 0 : 90));
                    g.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 8, 8);
                    g.setColor(primary ? new Color(0x1A1408) : Color.WHITE);
                    final FontMetrics fm = g.getFontMetrics();
                    // Centres the label horizontally by its measured width, and vertically by
                    // placing the baseline half of (ascent minus descent) below the middle.
                    g.drawString(l[i], r.x + (r.width - fm.stringWidth(l[i])) / 2,
                                 r.y + (r.height + fm.getAscent() - fm.getDescent()) / 2);
                }
            }
            else
            {
                // the progress bar
                final int bx = 28;
                final int by = H - 52;
                final int bw = W - 56;
                final int bh = 6;
                g.setColor(new Color(255, 255, 255, 45));
                g.fillRoundRect(bx, by, bw, bh, bh, bh);
                g.setColor(failed ? ERROR_RED : GOLD);
                // The length follows shown, not target. Example: shown 0.5 fills 232 of the 464 px
                // track. Any non-zero fill is widened to at least 6 px so its rounded ends stay
                // round.
                final int fill = Math.round(bw * shown);
                if (fill > 0)
                    g.fillRoundRect(bx, by, Math.max(bh, fill), bh, bh, bh);
            }

            // the status line below the bar; while asking, the question is shown above instead
            g.setFont(new Font("SansSerif", Font.PLAIN, 13));
            g.setColor(failed ? ERROR_RED : new Color(255, 255, 255, 190));
            // During a question the status text is already drawn above as the question, so it is
            // skipped here.
            if (!asking)
                g.drawString(status, 28, H - 22);

            // the auto-update notice at the top
            g.setFont(new Font("SansSerif", Font.PLAIN, 12));
            g.setColor(new Color(255, 255, 255, 200));
            g.drawString("SkloGraphics checks for updates at every game start.", 28, 26);
            g.drawString("Turn it off with autoUpdate=false in mods/skloGraphics.properties", 28, 42);

            g.dispose();
        }
    }
}

/*
 * Supplies the startup splash screen with a random picture from the mod jar and its own list of
 * mottos, sizes that picture to cover the window, and draws a translucent strip behind the quote.
 * The picture returned by pick is passed to remember, which stores its size. Each render then
 * calls frame and derives the splash size from coverWidth and coverHeight, which scale that stored
 * size, and queueQuoteBackdrop places the strip using the frame size that frame stored. All state
 * is static: the last picture size, the last frame size, one primitive built lazily and one matrix
 * that is reused.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Makes our picture folder the source of the splash image.
 */
public final class SplashScreens {

  private SplashScreens() {
    // Never built.
  }

  private static final Logger logger = Logger.getLogger(SplashScreens.class.getName());

  /**
   * Where this class reads the files it displays from.
   */
  private static final File MOD_JAR = new File("mods/skloGraphics/SkloGraphics.jar");

  /**
   * The folder inside the jar that holds the pictures.
   */
  private static final String FOLDER = "splashscreens/";

  /**
   * One generator shared by every call to pick, so each call shuffles into a new order.
   */
  private static final Random random = new Random();

  /**
   * Shown on the splash screen in place of Wurm's own mottos.
   */
  public static final String[] QUOTES = {"\"Be the change that you wish to see in the world.\" - Mahatma Gandhi",
                                         "\"The future belongs to those who believe in the beauty of their dreams.\" - Eleanor Roosevelt",
                                         "\"No act of kindness, no matter how small, is ever wasted.\" - Aesop",
                                         "\"Spread love everywhere you go.\" - Mother Teresa",
                                         "\"Life is either a daring adventure or nothing.\" - Helen Keller",
                                         "\"The best way out is always through.\" - Robert Frost",
                                         "\"Nothing can dim the light that shines from within.\" - Maya Angelou",
                                         "\"We must be the change we wish to see in the world.\" - Nelson Mandela",
                                         "\"Do what you feel in your heart to be right.\" - Eleanor Roosevelt",
                                         "\"Where there is love there is life.\" - Mahatma Gandhi",
                                         "\"You must do the thing you think you cannot do.\" - Eleanor Roosevelt",
                                         "\"Try to be a rainbow in someone's cloud.\" - Maya Angelou",
                                         "\"If you want to lift yourself up, lift up someone else.\" - Booker T. Washington",
                                         "\"Happiness depends upon ourselves.\" - Aristotle",
                                         "\"Turn your wounds into wisdom.\" - Oprah Winfrey",
                                         "\"Nothing is impossible. The word itself says 'I'm possible!'\" - Audrey Hepburn",
                                         "\"Hope is a waking dream.\" - Aristotle",
                                         "\"The only way to do great work is to love what you do.\" - Steve Jobs",
                                         "\"Act as if what you do makes a difference. It does.\" - William James",
                                         "\"Darkness cannot drive out darkness; only light can do that.\" - Martin Luther King Jr.",
                                         "\"Just imagine!\" - Sklo",
                                         "\"Surviving together in the big world of Wurm Unlimited.\" - Sklo",
                                         "\"Everyone is dedicated to make this work.\" - Sklo",
                                         "\"Enjoy!\" - Sklo",
                                         "\"We hope to give you and us a fun experience.\" - Sklo",
                                         "\"We will never add dragons.\" - Notch",
                                         "\"This looks really bugged.\" - Rolf",
                                         "#SaveStargate - by Martin Gero"};

  /**
   * The size of the picture last handed to the game, in pixels.
   */
  private static volatile int imageWidth = 1;
  /**
   * Both start at 1, so before remember has run coverScale divides by 1 and not by zero.
   */
  private static volatile int imageHeight = 1;

  /**
   * Opacity of the dark strip behind the quote.
   */
  private static final float QUOTE_BACKDROP_ALPHA = 0.6f;

  /**
   * How far the strip stands out around the quote.
   */
  private static final int QUOTE_PAD_X = 18;
  private static final int QUOTE_PAD_Y = 8;

  /**
   * Null until the first call that has a quote to back, then kept and reused for every later
   * frame.
   */
  private static Primitive quoteBackdrop;
  /**
   * Rewritten by scaleAndTranslate2D just before each queue call, so what it held from the
   * previous frame never matters.
   */
  private static final Matrix quoteMatrix = new Matrix();

  /**
   * The size of the frame being drawn, in pixels.
   */
  private static int frameWidth;
  /**
   * Both stay 0 until frame has run, and both are read by queueQuoteBackdrop.
   */
  private static int frameHeight;

  /**
   * Records what size of frame is about to be drawn.
   */
  public static void frame(int width, int height) {
    frameWidth = width;
    frameHeight = height;
  }

  /**
   * Queues a dark strip behind the quote on the splash screen.
   */
  public static void queueQuoteBackdrop(Queue queue, TextFont text, TextFont motdText, String[] messageLines, String[] quoteLines) {
    // An empty messageLines array still passes this test and gives a message block of zero height.
    if (queue == null || messageLines == null || quoteLines == null || quoteLines.length == 0) {
      return;
    }
    // The longest quote line in motdText sets the width of the strip.
    int widest = 0;
    for (String line : quoteLines) {
      widest = Math.max(widest, motdText.getWidth(line));
    }
    if (widest == 0) {
      return; // No quote to protect and nothing to measure one by.
    }
    if (quoteBackdrop == null) {
      quoteBackdrop = Primitive.createColoredSquare2D(new Color(0f, 0f, 0f, QUOTE_BACKDROP_ALPHA));
      // The light under the strip still has to show through it.
      quoteBackdrop.setBlendMode(Primitive.BlendMode.ALPHABLEND);
    }
    // One text line per message gives the height of the message block.
    int barHeight = messageLines.length * text.getHeight();
    // The first quote line sits below the centred message lines.
    int start = (frameHeight - barHeight) / 2 + 128 + barHeight + 20;
    int step = motdText.getHeight() + motdText.getDescent();
    // Example, continuing from start 524 with two quote lines, height 14 and descent 4: step 18,
    // top = 524 + 4 - 8 = 520, bottom = 524 + 36 + 4 + 8 = 572, a strip 52 pixels high.
    int top = start + motdText.getDescent() - QUOTE_PAD_Y;
    int bottom = start + quoteLines.length * step + motdText.getDescent() + QUOTE_PAD_Y;
    // The padding adds 36 pixels to the widest line, so a 400 pixel quote gives 436, but the strip
    // is never wider than the frame.
    int w = Math.min(frameWidth, widest + 2 * QUOTE_PAD_X);
    // Integer halving of the leftover width centres the strip, and the unit square is scaled to w
    // by bottom - top.
    quoteMatrix.scaleAndTranslate2D((frameWidth - w) / 2, top, w, bottom - top);
    queue.queue(quoteBackdrop, quoteMatrix);
  }

  /**
   * Remembers the size of a picture the game is about to draw, so that it
   * can cover the window without being stretched.
   */
  public static void remember(BufferedImage image) {
    // A null image leaves the previously remembered size in place.
    if (image == null) {
      return;
    }
    imageWidth = image.getWidth();
    imageHeight = image.getHeight();
  }

  /**
   * The width game asks for in order to fill its frame while keeping
   * the image's proportions.
   */
  public static int coverWidth(int width, int height) {
    // Rounding up keeps the result from falling a fraction of a pixel short of the frame edge.
    return (int) Math.ceil(imageWidth * coverScale(width, height));
  }

  /**
   * Uses the same scale as coverWidth, so width and height keep the picture's proportions.
   */
  public static int coverHeight(int width, int height) {
    return (int) Math.ceil(imageHeight * coverScale(width, height));
  }

  /**
   * The larger ratio makes the picture fill both sides, and the other side spills over. Example: a
   * 1920x1080 picture in a 1280x1024 frame gives ratios 0.667 and 0.948, so the scale is 0.948 and
   * the result is about 1821x1024.
   */
  private static double coverScale(int width, int height) {
    return Math.max((double) width / imageWidth, (double) height / imageHeight);
  }

  /**
   * Returns an image from our folder, or the vanilla one when there is
   * none.
   */
  public static BufferedImage pick(BufferedImage vanilla) {
    // Without the jar file the picture the game loaded itself is returned unchanged.
    if (!MOD_JAR.isFile()) {
      logger.warning("SplashScreens: " + MOD_JAR + " not found, keeping the vanilla splash");
      return vanilla;
    }
    // try-with-resources closes the jar on every path, including the early return once a picture
    // has been decoded.
    try (JarFile jar = new JarFile(MOD_JAR)) {
      List<String> names = new ArrayList<>();

      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement()
                             .getName();
        // Only the extension test ignores case. The folder prefix must match exactly, and entries
        // in its subfolders match as well.
        String lower = name.toLowerCase();
        if (name.startsWith(FOLDER) && (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png"))) {
          names.add(name);
        }
      }

      // Shuffling the whole list and taking the first readable entry gives a random picture while
      // still falling back to the others.
      Collections.shuffle(names, random);

      for (String name : names) {
        try (InputStream in = jar.getInputStream(jar.getEntry(name))) {
          // ImageIO.read returns null when no reader recognises the data, so such an entry is
          // skipped just like one that throws.
          BufferedImage image = ImageIO.read(in);
          if (image != null) {
            logger.info("SplashScreens: showing " + name);
            return image;
          }
        } catch (Exception e) {
          // A broken file is skipped so that the next one can be tried.
          logger.warning("SplashScreens: could not read " + name + ": " + e);
        }
      }
    } catch (Exception e) {
      // A jar that cannot be opened or scanned falls through to the vanilla picture.
      logger.warning("SplashScreens: could not scan " + MOD_JAR + ": " + e);
    }
    // Also reached when the folder holds no picture or none of them could be decoded.
    return vanilla;
  }
}

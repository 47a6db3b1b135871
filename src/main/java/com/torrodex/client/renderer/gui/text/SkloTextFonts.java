/*
 * Hands out SansSerif AWT fonts wrapped as SimpleTextFont, creating each bold or plain size once
 * and reusing it from a per-style map afterwards. Scaled sizes come from the fontSizeDefault
 * option: scale divides it by 11 and clamps the ratio, px applies that ratio to a base size and
 * rounds it, and scaledBold feeds the result into the bold cache. Cache access is synchronized,
 * but reading the scale is not.
 */
package com.torrodex.client.renderer.gui.text;

import com.torrodex.client.options.Options;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Text-font factory caching one {@link SimpleTextFont} per (style, pixel size). Scaled sizes follow
 * the {@code fontSizeDefault} option through {@link #scale()}.
 */
public final class SkloTextFonts {

  /** Wurm's stock default font size. */
  private static final int GAME_DEFAULT_SIZE = 11;

  /**
   * Keyed by pixel size, and entries are never removed, so every size ever requested stays cached.
   */
  private static final Map<Integer, TextFont> bold = new HashMap<Integer, TextFont>();

  private static final Map<Integer, TextFont> plain = new HashMap<Integer, TextFont>();

  private SkloTextFonts() {
  }

  /** Bold font at the given pixel size. Cached. */
  public static synchronized TextFont bold(final int size) {
    // The check and the put both run under the class lock, so two threads asking for the same size
    // get one shared instance.
    TextFont font = bold.get(size);
    if (font == null) {
      font = new SimpleTextFont(new Font("SansSerif", Font.BOLD, size), false);
      bold.put(size, font);
    }
    return font;
  }

  /** Plain (non-bold) font at the given pixel size. Cached. */
  public static synchronized TextFont plain(final int size) {
    TextFont font = plain.get(size);
    if (font == null) {
      font = new SimpleTextFont(new Font("SansSerif", Font.PLAIN, size), false);
      plain.put(size, font);
    }
    return font;
  }

  /**
   * Bold font at Wurm's stock size ({@code sizeAtDefault}) scaled by the current factor, rounded to
   * whole pixels so it maps to a single cached font.
   */
  public static TextFont scaledBold(final int sizeAtDefault) {
    // With the option at 16 the factor is 16/11, about 1.4545, so a base of 11 becomes round(16.0)
    // = 16 pixels.
    return bold(px(sizeAtDefault));
  }

  /**
   * Current scale factor: {@code Options.fontSizeDefault} relative to 11, clamped to 1.0..2.4.
   * Read on every call.
   */
  public static float scale() {
    int controlled;
    try {
      controlled = Options.fontSizeDefault.value();
    }
    catch (Throwable t) {
      // Any Throwable raised while reading the option falls back to unscaled sizes.
      return 1.0f; // options not available -> no scaling
    }
    // Settings below 11 never shrink text: 8 gives 0.727, which is raised to 1.0, while 30 gives
    // 2.727, which is capped at 2.4.
    return Math.max(1.0f, Math.min(2.4f, controlled / (float)11));
  }

  /** Stock pixel size {@code base} scaled by the current factor, rounded. */
  public static int px(final int base) {
    // Base 12 at factor 2.4 gives 28.8, which rounds to 29.
    return Math.round(base * scale());
  }
}

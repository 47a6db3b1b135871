/*
 * Speeds up in-game time by adding to the world's time offset on each frame. The multiplier is
 * loaded from a properties file when the class initialises, changed from the Swing slider or by
 * command, and saved back. The checkbox or the command switches running on and off. frame must be
 * called once per drawn frame. It measures the real time since the previous call even while
 * stopped, so turning the feature on does not credit the idle gap. Fractions of a time unit build
 * up in carry so that slow rates still advance.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.game.World;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Makes in-game time pass at a multiple of normal speed, switched on from a
 * slider panel or the timespeed command.
 */
public final class TimeSpeed {

  private static final Logger logger = Logger.getLogger(TimeSpeed.class.getName());

  /**
   * Where the multiplier is read from and written to.
   */
  private static final File STORE = new File("mods" + File.separator + "skloGraphics" + File.separator + "timespeed.properties");

  /**
   * The multiplier used when there is none on file yet.
   */
  private static final double DEFAULT_MULTIPLIER = 60;

  /**
   * The highest multiplier allowed.
   */
  private static final double MAX_MULTIPLIER = 10000;

  /**
   * Always between 1 and MAX_MULTIPLIER: load and setMultiplier reject values outside that range
   * and the slider clamps to it.
   */
  private static volatile double multiplier = load();
  /**
   * False at start, so time is unchanged until the checkbox or the command turns it on.
   */
  private static volatile boolean running;

  /**
   * Game time that has been made up for but not yet handed to the game.
   *
   * Only whole units are handed on.
   */
  private static double carry;

  /**
   * When the last frame was drawn, in nanoseconds.
   */
  private static long lastFrameNanos = System.nanoTime();

  private TimeSpeed() {
    // Never built.
  }

  /**
   * Adds the time speed control to the given panel.
   */
  public static void addSlider(JPanel panel) {
    // The slider uses a log scale: its position is 100 times log10 of the multiplier, so 0 to 400
    // spans 1x to 10000x, and the default of 60 sits at 178.
    final JSlider slider = new JSlider(0, 400, (int) Math.round(Math.log10(multiplier) * 100));
    final JLabel label = new JLabel();
    final JCheckBox on = new JCheckBox("On", running);

    label.setText("Time speed: " + trim(multiplier) + "x ");
    slider.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Example: position 178 gives 10^1.78 = 60.26, rounded to 60. Position 50 gives 3.162,
        // rounded to 3.2.
        double m = Math.pow(10, slider.getValue() / 100D);
        // One decimal below 10, whole numbers above.
        m = m < 10 ? Math.round(m * 10) / 10D : Math.round(m);
        multiplier = Math.max(1, Math.min(MAX_MULTIPLIER, m));
        label.setText("Time speed: " + trim(multiplier) + "x ");
        // Saves only once the drag is over.
        if (!slider.getValueIsAdjusting()) {
          save();
        }
      }
    });
    on.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // Only a real change resets carry, so fractional time left over from before is not handed
        // on after toggling.
        if (on.isSelected() != running) {
          carry = 0;
          running = on.isSelected();
        }
      }
    });

    JPanel timespeedPanel = new JPanel(new BorderLayout());
    timespeedPanel.add(label, BorderLayout.WEST);
    timespeedPanel.add(slider, BorderLayout.CENTER);
    timespeedPanel.add(on, BorderLayout.EAST);

    panel.add(timespeedPanel);
  }

  public static boolean isRunning() {
    return running;
  }

  /**
   * Moves the wurm time forward after a frame has been drawn.
   *
   * <p>The real time between frames is capped at a quarter of a second.
   * The game already advances 8 units per real second, so only the
   * extra part of the multiplier is added.</p>
   */
  public static void frame(World world) {
    long now = System.nanoTime();
    // Example: a two-second stall counts as 0.25 s, so a pause cannot cause a large jump.
    // lastFrameNanos is updated even while stopped.
    double dt = Math.min((now - lastFrameNanos) / 1e9D, 0.25);
    lastFrameNanos = now;

    if (!running) {
      return;
    }
    // Example: multiplier 60 and a frame of 1/60 s give 8 * 59 / 60 = 7.87 units; 7 are handed on
    // and 0.87 stays in carry. At 1x nothing is ever added.
    carry += 8 * (multiplier - 1) * dt;
    long whole = (long) carry;
    if (whole == 0) {
      return;
    }
    carry -= whole;
    world.setWurmTimeOffset(world.getWurmTimeOffset() + whole);
  }

  /**
   * Handles the command.
   *
   * @return The text to show to the player.
   */
  public static String command(String[] data) {
    // With no argument the command only reports the current state.
    if (data.length < 2) {
      return describe();
    }
    // Lower-casing lets keywords match in any case, and a bare number such as 60X is then read
    // through this lowered text.
    String arg = data[1].toLowerCase();

    if (arg.equals("start") || arg.equals("on")) {
      // An optional third word sets the multiplier first. If it is rejected, the error is returned
      // and running is left as it was.
      if (data.length > 2) {
        String err = setMultiplier(data[2].toLowerCase());
        if (err != null) {
          return err;
        }
      }
      // Clearing carry keeps a fraction from an earlier run from being added.
      carry = 0;
      running = true;
      return describe();
    }
    if (arg.equals("stop") || arg.equals("off")) {
      // carry is left as it is here; turning the feature on again clears it.
      running = false;
      return describe();
    }

    // A bare number starts it and remembers what it was set to.
    String err = setMultiplier(arg);
    if (err != null) {
      return err;
    }
    carry = 0;
    running = true;
    return describe();
  }

  /**
   * @return Why the number was not accepted, or null when it was.
   */
  private static String setMultiplier(String text) {
    double value;
    try {
      // One trailing lowercase x is dropped, so 60x is read as 60.
      value = Double.parseDouble(text.endsWith("x") ? text.substring(0, text.length() - 1) : text);
    } catch (NumberFormatException e) {
      return "Not a number: " + text + ". Usage: timespeed [<multiplier> | start [multiplier] | stop]";
    }
    // The negated range test also rejects NaN, which fails every comparison.
    if (!(value >= 1 && value <= MAX_MULTIPLIER)) {
      return "The multiplier must be between 1 and " + (int) MAX_MULTIPLIER + " (1 = normal speed).";
    }
    multiplier = value;
    // Every accepted value is written to the file at once.
    save();
    return null;
  }

  /**
   * Says what is going on, and what one game day amounts to in real
   * time.
   */
  private static String describe() {
    // A game day is 24 hours, gained at 8 units per real second.
    double realMinutesPerDay = (24 * 3600D / (8 * multiplier)) / 60;
    // Example: at 60x, 86400 / 480 = 180 s, so one game day is 3 real minutes. At 1x it is 180
    // minutes.
    return "timespeed: " + (running ? "RUNNING" : "stopped") + " at " + trim(multiplier)
            + "x (one game day = " + trim(realMinutesPerDay) + " real minutes)."
            + " Usage: timespeed [<multiplier> | start [multiplier] | stop]";
  }

  /**
   * Shows whole multipliers as whole numbers, 60 and not 60.00.
   */
  private static String trim(double v) {
    // Values with a fraction always show two decimals and a dot, whatever the locale, so 3.2
    // becomes 3.20.
    return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.2f", v);
  }

  private static double load() {
    // A missing file yields the default of 60.
    if (!STORE.isFile()) {
      return DEFAULT_MULTIPLIER;
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(STORE)) {
      props.load(in);
      // A file without the key also yields the default.
      double v = Double.parseDouble(props.getProperty("multiplier", Double.toString(DEFAULT_MULTIPLIER)));
      // Values out of range, or NaN, fall back to 60 instead of being clamped.
      return v >= 1 && v <= MAX_MULTIPLIER ? v : DEFAULT_MULTIPLIER;
    } catch (IOException | NumberFormatException e) {
      logger.log(Level.WARNING, "TimeSpeed: could not read " + STORE, e);
      return DEFAULT_MULTIPLIER;
    }
  }

  private static void save() {
    Properties props = new Properties();
    props.setProperty("multiplier", Double.toString(multiplier));
    // Written to a temp file first, then moved into place.
    File tmp = new File(STORE.getPath() + ".tmp");
    try {
      File dir = STORE.getParentFile();
      if (dir != null) {
        // If the folder cannot be made, opening the temporary file throws, and that is logged
        // below.
        dir.mkdirs();
      }
      try (OutputStream out = new FileOutputStream(tmp)) {
        props.store(out, "timespeed console command");
      }
      // An existing store is removed before the rename. If either step fails, the error ends in
      // the log message, and the multiplier in memory stays as it was set.
      if (STORE.exists() && !STORE.delete()) {
        throw new IOException("cannot replace " + STORE);
      }
      if (!tmp.renameTo(STORE)) {
        throw new IOException("cannot rename " + tmp);
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "TimeSpeed: could not save " + STORE, e);
    }
  }
}

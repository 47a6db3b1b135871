/*
 * Builds and draws a screen overlay on top of the 3D world. It covers health bars over the hovered
 * creature and a nearby target, chat bubbles above local speakers, a mount panel under the HUD
 * health bar, and key prompts for the default and repeat actions. prepare() reads the camera
 * matrices and private renderer fields through reflection and packs draw commands into a Frame,
 * which it publishes through a volatile field. render() later turns that Frame into quads and text
 * on a backend Queue. Chat lines arrive through chat()/chatSegments() into a shared list guarded
 * by its own lock, and identity maps cache per-creature measurements, smoothed health and retry
 * times. Any throwable in either stage sets failed, and nothing here clears it, so the overlay
 * stays off from then on.
 */
package com.torrodex.client.renderer.gui;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.creature.CreatureTop;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.gui.text.SkloTextFonts;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WorldOverlay {

   private static final Logger logger = Logger.getLogger(WorldOverlay.class.getName());
   /**
    * Pixel size of the frames atlas; atlas() turns pixel source rectangles into texture
    * coordinates by dividing by 512.
    */
   private static final float ATLAS = 512.0F;
   /**
    * Bar size in pixels; build centres a bar by subtracting half of 110 and places it 14 + 4
    * pixels above its anchor.
    */
   private static final int BAR_W = 110;
   private static final int BAR_H = 14;
   /**
    * Target bars are kept within this horizontal distance of the player; build compares squared
    * distance against 3600, which is 60 squared.
    */
   private static final float FIGHT_RANGE = 60.0F;
   /**
    * Speakers farther than 40 units get no bubble, and bubbles fade out between 30 and 40 units.
    */
   private static final float CHAT_RANGE = 40.0F;
   /**
    * Wrap width and padding are given at default scale and pass through px() before use; wrap
    * stops at six lines.
    */
   private static final int BUBBLE_MAX_W = 400;
   private static final int BUBBLE_PAD_X = 14;
   private static final int BUBBLE_PAD_Y = 7;
   private static final int MAX_LINES = 6;
   /**
    * Height above the player's ground position used as the head point for the player's own
    * bubbles.
    */
   private static final float HEAD_HEIGHT = 1.8F;
   /**
    * Fraction of the scaled model height added above the model top in anchor(), so taller models
    * get a larger gap.
    */
   private static final float HEIGHT_LIFT = 0.04F;
   private static Texture frames;
   private static TextFont font;
   private static TextFont bubbleFont;
   private static TextFont promptFont;
   private static TextFont keyFont;
   /**
    * Screen size recorded by promptCmd() so drawPrompts() can clamp against it; these defaults
    * apply only until the first prompt is built.
    */
   private static int promptScreenW = 1920;
   private static int promptScreenH = 1080;
   /**
    * Reflected private fields, looked up together on the first build() that gets past the early
    * checks; a lookup failure propagates out and disables the overlay.
    */
   private static Field renderModelField;
   private static Field projectionField;
   private static Field viewField;
   private static Field targetWindowField;
   private static Field isItemField;
   /**
    * Set on the first error in build or draw; afterwards prepare, render and current() all do
    * nothing.
    */
   private static boolean failed;
   /**
    * Time of the previous build; zero means no previous frame, so the first dt is 0.
    */
   private static long lastNanos;
   /**
    * Mount icon cache keyed by model name, so the texture is fetched again only when the mounted
    * model changes.
    */
   private static String iconMapping;
   private static Texture iconTexture;
   /**
    * Identity maps key each renderable by reference, so two creatures that compare equal still
    * keep separate entries.
    */
   private static final Map<CreatureCellRenderable, CreatureTop> tops = new IdentityHashMap<>();
   private static final Map<CreatureCellRenderable, Long> nextTry = new IdentityHashMap<>();
   private static final Map<CreatureCellRenderable, Float> measured = new IdentityHashMap<>();
   private static final Map<CreatureCellRenderable, float[]> smoothed = new IdentityHashMap<>();
   /**
    * Written by chat callers and read and pruned by build; every access synchronizes on the list
    * itself.
    */
   private static final List<WorldOverlay.Bubble> bubbles = new ArrayList<>();
   /**
    * Keys already logged; Set.add returns true only the first time, so each speaker or model is
    * logged once.
    */
   private static final Set<String> logged = new HashSet<>();
   /**
    * Published by prepare and read once per call by render and current().
    */
   private static volatile WorldOverlay.Frame frame;
   /**
    * Scratch matrix reused for every untextured quad.
    */
   private static final Matrix quadMatrix = new Matrix();

   /**
    * Returns null once the overlay has failed, even if an old frame is still stored.
    */
   static WorldOverlay.Frame current() {
      return failed ? null : frame;
   }

   private WorldOverlay() {
   }

   /**
    * Accepts only the Local channel and messages shaped like "<Name> text"; indexOf(62) finds the
    * '>' character. For "<Guard> halt there", name is "Guard" and text is "halt there". close > 1
    * requires at least one character between the brackets. Names containing a space (32) or empty
    * text are dropped.
    */
   public static void chat(String title, String message) {
      if (SkloGraphics.useChatBubbles && title != null && message != null) {
         String t = title.trim();
         if (t.equalsIgnoreCase("Local") || t.equalsIgnoreCase(":Local")) {
            String m = message.trim();
            if (m.startsWith("<")) {
               int close = m.indexOf(62);
               if (close > 1) {
                  String name = m.substring(1, close).trim();
                  String text = m.substring(close + 1).trim();
                  if (!name.isEmpty() && !text.isEmpty() && name.indexOf(32) < 0) {
                     // The newest bubble is appended, then the scan from the newest end removes
                     // the fourth and older entries for the same speaker, ignoring case. The whole
                     // list is then capped at 60 by dropping from the front, where the oldest sit.
                     synchronized (bubbles) {
                        bubbles.add(new WorldOverlay.Bubble(name, text));
                        int seen = 0;

                        for (int i = bubbles.size() - 1; i >= 0; i--) {
                           if (bubbles.get(i).speaker.equalsIgnoreCase(name) && ++seen > 3) {
                              bubbles.remove(i);
                           }
                        }

                        while (bubbles.size() > 60) {
                           bubbles.remove(0);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Joins the text of every MulticolorLineSegment, skips any other element type, and parses the
    * result exactly as chat() does.
    */
   public static void chatSegments(String title, List<?> segments) {
      if (SkloGraphics.useChatBubbles && segments != null) {
         StringBuilder text = new StringBuilder();

         for (Object segment : segments) {
            if (segment instanceof MulticolorLineSegment) {
               text.append(((MulticolorLineSegment)segment).getText());
            }
         }

         chat(title, text.toString());
      }
   }

   /**
    * A fresh Frame replaces the old one every call, including null when nothing should be drawn,
    * so render never reuses stale commands.
    */
   public static void prepare(HeadsUpDisplay hud) {
      if (!failed) {
         try {
            frame = build(hud);
         } catch (Throwable t) {
            failed = true;
            frame = null;
            logger.log(Level.WARNING, "World overlay disabled after an error", t);
         }
      }
   }

   /**
    * The volatile frame is read once into f, so a prepare() running alongside cannot swap the
    * commands halfway through drawing.
    */
   public static void render(Object queueObj) {
      WorldOverlay.Frame f = frame;
      if (f != null && !failed && queueObj instanceof Queue) {
         try {
            draw((Queue)queueObj, f);
         } catch (Throwable t) {
            failed = true;
            logger.log(Level.WARNING, "World overlay disabled after an error", t);
         }
      }
   }

   /**
    * Returns null when the HUD has not started, every feature toggle is off, there is no world,
    * player or renderer, or a camera matrix is missing. Otherwise it fills one Frame with bars,
    * mount panel, bubbles and prompts, in that order, because bubbles reuse the bar anchors.
    */
   private static WorldOverlay.Frame build(HeadsUpDisplay hud) throws Exception {
      if (hud != null && hud.isStarted()) {
         boolean bars = SkloGraphics.useCreatureHealthBars;
         boolean chat = SkloGraphics.useChatBubbles;
         boolean mountPanel = SkloGraphics.useMountHealthPanel;
         boolean prompts = SkloGraphics.useDefaultActions || SkloGraphics.useRepeatAction;
         boolean card = SkloGraphics.useHoverCard;
         if (!bars && !chat && !mountPanel && !prompts && !card) {
            return null;
         } else {
            World world = hud.getWorld();
            if (world != null && world.getPlayer() != null) {
               WorldRender wr = world.getWorldRenderer();
               if (wr == null) {
                  return null;
               } else {
                  if (projectionField == null) {
                     projectionField = WorldRender.class.getDeclaredField("projectionMatrixWorld");
                     projectionField.setAccessible(true);
                     viewField = WorldRender.class.getDeclaredField("viewMatrixWorldRender");
                     viewField.setAccessible(true);
                     renderModelField = MobileModelRenderable.class.getDeclaredField("renderModel");
                     renderModelField.setAccessible(true);
                     targetWindowField = HeadsUpDisplay.class.getDeclaredField("targetWindow");
                     targetWindowField.setAccessible(true);
                     isItemField = CreatureCellRenderable.class.getDeclaredField("isItem");
                     isItemField.setAccessible(true);
                  }
   
                  Matrix proj = (Matrix)projectionField.get(wr);
                  Matrix view = (Matrix)viewField.get(wr);
                  if (proj != null && view != null) {
                     if (frames == null) {
                        frames = ResourceTextureLoader.getNowrapLinearTexture("img.texture.gui.unitframes");
                     }
   
                     if (font == null) {
                        font = TextFont.getText();
                     }
   
                     if (bubbleFont == null) {
                        bubbleFont = SkloTextFonts.scaledBold(18);
                     }
   
                     long now = System.nanoTime();
                     // dt is in seconds and capped at 0.25 so a stall does not snap smoothed
                     // health; a 40 ms gap gives 0.04, and the first call gives 0.
                     float dt = lastNanos == 0L ? 0.0F : Math.min((float)(now - lastNanos) / 1.0E9F, 0.25F);
                     lastNanos = now;
                     int sw = hud.getWidth();
                     int sh = hud.getHeight();
                     float px = world.getPlayerPosX();
                     float py = world.getPlayerPosY();
                     CreatureCellRenderable mount = world.getPlayer().getCarrierCreature();
                     WorldOverlay.Frame out = new WorldOverlay.Frame();
                     out.hovered = world.getCurrentHoveredObject();
                     // Prompts are left to the hover card while it works and the mouse is free.
                     out.cardPrompts = card && !HoverCard.failed() && !world.getClient().isMouseUnavailable();
                     // Screen anchors of creatures that received a bar this frame; buildBubbles
                     // uses them to stack a speaker's bubble above the bar instead of over it.
                     Map<CreatureCellRenderable, float[]> anchors = new IdentityHashMap<>();
                     List<CreatureCellRenderable> barred = new ArrayList<>(2);
                     // The hovered creature comes first; the current target is added only if it
                     // differs, has health and is within 60 units horizontally.
                     if (bars) {
                        PickableUnit hovered = world.getCurrentHoveredObject();
                        if (hovered instanceof CreatureCellRenderable && hasHealth((CreatureCellRenderable)hovered)) {
                           barred.add((CreatureCellRenderable)hovered);
                        }

                        if (world.getPlayer().hasTarget()) {
                           TargetWindow tw = (TargetWindow)targetWindowField.get(hud);
                           CreatureCellRenderable target = tw != null ? tw.creature : null;
                           if (target != null && !barred.contains(target) && hasHealth(target)) {
                              float ddx = target.getXPos() - px;
                              float ddy = target.getYPos() - py;
                              if (ddx * ddx + ddy * ddy <= 3600.0F) {
                                 barred.add(target);
                              }
                           }
                        }

                        // The mount is removed because its health is shown in the mount panel
                        // instead of a floating bar.
                        if (mount != null) {
                           barred.remove(mount);
                        }

                        for (CreatureCellRenderable cx : barred) {
                           // The bar is centred on the anchor and sits 4 pixels above it; an
                           // anchor of (500, 300) gives BarCmd(445, 282).
                           float[] s = anchor(cx, 0.2F, proj, view, sw, sh);
                           if (s != null) {
                              anchors.put(cx, s);
                              out.bars
                                 .add(
                                    new WorldOverlay.BarCmd(
                                       Math.round(s[0]) - 110 / 2, Math.round(s[1]) - 14 - 4, smoothHealth(cx, dt)
                                    )
                                 );
                           }
                        }
                     }

                     if (mountPanel && mount != null) {
                        out.mount = mountCmd(hud, mount, dt, sh);
                        // The mount joins barred after the bars are built, only so the pruning
                        // below keeps its smoothed health entry.
                        if (out.mount != null && !barred.contains(mount)) {
                           barred.add(mount);
                        }
                     }

                     // Pruning waits until more than 32 creatures are cached, then keeps only
                     // those drawn this frame; others start fresh if seen again.
                     if (smoothed.size() > 32) {
                        smoothed.keySet().retainAll(barred);
                     }

                     if (chat) {
                        buildBubbles(out, world, wr, anchors, proj, view, sw, sh, now);
                     }

                     if (prompts) {
                        promptCmds(out, hud, world, now, sw, sh);
                     }

                     return out;
                  } else {
                     return null;
                  }
               }
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Items carry no health, so they get no bar; if the reflected read is refused the renderable is
    * treated as a creature.
    */
   private static boolean hasHealth(CreatureCellRenderable c) {
      try {
         return !isItemField.getBoolean(c);
      } catch (IllegalAccessException e) {
         return true;
      }
   }

   /**
    * First sighting snaps to the current health; later calls move exponentially toward it at rate
    * 8 per second. At dt = 1/60 the factor is 1 - e^(-0.133), about 0.125, so an eighth of the gap
    * closes per frame; dt 0 leaves the value unchanged.
    */
   private static float smoothHealth(CreatureCellRenderable c, float dt) {
      float target = clamp01(c.getPercentHealth() / 100.0F);
      float[] sm = smoothed.get(c);
      if (sm == null) {
         smoothed.put(c, new float[]{target});
         return target;
      } else {
         sm[0] = sm[0] + (target - sm[0]) * (1.0F - (float)Math.exp(-dt * 8.0F));
         return sm[0];
      }
   }

   /**
    * Drawn only while the HUD health bar is among the HUD components and the mount has creature
    * data and health. Scale follows the bar's width against 249 pixels, clamped to 0.55..1; a
    * width of 200 gives 0.803 and a panel height of round(77 * 0.803) = 62.
    */
   private static WorldOverlay.MountCmd mountCmd(HeadsUpDisplay hud, CreatureCellRenderable mount, float dt, int sh) {
      HealthBar hb = hud.getHealthBar();
      if (hb == null) {
         return null;
      } else {
         List<WurmComponent> comps = hud.getComponents();
         boolean shown;
         // The components list is locked while it is searched, so contains() does not run during a
         // change made under that lock.
         synchronized (comps) {
            shown = comps.contains(hb);
         }

         if (shown && mount.getCreatureData() != null && hasHealth(mount)) {
            float scale = Math.max(0.55F, Math.min(1.0F, (float)hb.width / 249.0F));
            int h = Math.round(77.0F * scale);
            int x = hb.x;
            int y = hb.y + hb.height + 4;
            // If the panel would run past the bottom of the screen, it moves to 4 pixels above the
            // health bar instead.
            if (y + h > sh) {
               y = hb.y - h - 4;
            }

            String model = mount.getModelName() != null ? mount.getModelName().toString() : null;
            // The cached texture is replaced only when the model name changes; a null model name
            // draws no icon but keeps the cache.
            if (model != null && !model.equals(iconMapping)) {
               iconMapping = model;
               iconTexture = ResourceTextureLoader.getNearestTexture("icon." + model);
            }

            return new WorldOverlay.MountCmd(
               x,
               y,
               scale,
               mount.getCreatureData().getName(),
               model != null ? iconTexture : null,
               smoothHealth(mount, dt)
            );
         } else {
            return null;
         }
      }
   }

   /**
    * Drops expired bubbles and groups the rest by lowercased speaker, keeping first-seen order. It
    * then anchors each group at the player's head or at a matching creature within chat range.
    */
   private static void buildBubbles(
      WorldOverlay.Frame out,
      World world,
      WorldRender wr,
      Map<CreatureCellRenderable, float[]> anchors,
      Matrix proj,
      Matrix view,
      int sw,
      int sh,
      long now
   ) throws Exception {
      Map<String, List<WorldOverlay.Bubble>> live = new LinkedHashMap<>();
      synchronized (bubbles) {
         Iterator<WorldOverlay.Bubble> it = bubbles.iterator();

         while (it.hasNext()) {
            WorldOverlay.Bubble b = it.next();
            // Expiry is measured with nanoTime; a bubble older than its life is removed from the
            // shared list here, so the list only shrinks during a build.
            if (now - b.born > b.life) {
               it.remove();
            } else {
               String key = b.speaker.toLowerCase(Locale.ROOT);
               List<WorldOverlay.Bubble> list = live.get(key);
               if (list == null) {
                  live.put(key, list = new ArrayList<>());
               }

               list.add(b);
            }
         }
      }

      if (!live.isEmpty()) {
         List<CreatureCellRenderable> all;
         try {
            // Creatures are copied into a new list; if reading them throws, the list is empty and
            // only the player's own bubbles can still be placed.
            all = new ArrayList<>(world.getServerConnection().getServerConnectionListener().getCreatures().values());
         } catch (RuntimeException ex) {
            all = new ArrayList<>();
         }

         float ox = world.getRenderOriginX();
         float oy = world.getRenderOriginY();
         float px = world.getPlayerPosX();
         float py = world.getPlayerPosY();
         String self = world.getPlayer().getPlayerName();
         String selfKey = self != null ? self.trim().toLowerCase(Locale.ROOT) : null;

         for (Map.Entry<String, List<WorldOverlay.Bubble>> e : live.entrySet()) {
            float dist = 0.0F;
            float[] s;
            // Own bubbles anchor 1.8 units above the player's ground height, in coordinates
            // relative to the render origin. World Y maps to the third component and height to the
            // second. They are skipped when the camera is within about 1.22 units (squared
            // distance 1.5) of that point, as in a first-person view.
            if (e.getKey().equals(selfKey)) {
               float hx = px - ox;
               float hy = world.getPlayerPosH() + 1.8F;
               float hz = py - oy;
               float cx = wr.getCameraX() - ox;
               float cy = wr.getCameraY();
               float cz = wr.getCameraZ() - oy;
               float d2 = (hx - cx) * (hx - cx) + (hy - cy) * (hy - cy) + (hz - cz) * (hz - cz);
               if (d2 < 1.5F) {
                  continue;
               }

               s = project(proj, view, hx, hy, hz, sw, sh);
               if (logged.add(e.getKey())) {
                  logger.info(
                     "Chat bubble anchor (self): posH="
                        + world.getPlayerPosH()
                        + " camY="
                        + wr.getCameraY()
                        + " screen="
                        + (s == null ? "null" : s[0] + "," + s[1])
                        + " screenH="
                        + sh
                  );
               }
            } else {
               // Speakers are matched by trimmed, lowercased creature name; a speaker who is not
               // loaded nearby gets no bubble this frame, but the bubble stays until it expires.
               CreatureCellRenderable speaker = find(all, e.getKey());
               if (speaker == null) {
                  continue;
               }

               float dx = speaker.getXPos() - px;
               float dy = speaker.getYPos() - py;
               dist = (float)Math.sqrt(dx * dx + dy * dy);
               if (dist > 40.0F) {
                  continue;
               }

               float[] a = anchors.get(speaker);
               // If the speaker has a bar, the bubble base goes 20 pixels above the bar anchor,
               // and layoutBubbles subtracts 6 more. With the bar top at anchor minus 18, this
               // leaves an 8 pixel gap.
               s = a != null ? new float[]{a[0], a[1] - 14.0F - 6.0F} : anchor(speaker, 0.0F, proj, view, sw, sh);
               if (logged.add(e.getKey())) {
                  logAnchor(speaker, s);
               }
            }

            if (s != null) {
               // Full opacity up to 30 units, zero at 40; at 35 units smooth() gives 0.5, so the
               // fade is 0.5. Own bubbles keep dist 0 and stay fully visible.
               float rangeFade = 1.0F - smooth(30.0F, 40.0F, dist);
               layoutBubbles(out, e.getValue(), Math.round(s[0]), Math.round(s[1]) - 6, now, rangeFade, sw);
            }
         }
      }
   }

   /**
    * Walks a speaker's bubbles from newest to oldest and stacks each one 4 pixels above the
    * previous. Only the first visible bubble gets a tail. Bubbles at alpha 0.01 or below take no
    * space and do not use up the tail.
    */
   private static void layoutBubbles(
      WorldOverlay.Frame out, List<WorldOverlay.Bubble> list, int cx, int bottom, long now, float rangeFade, int sw
   ) {
      int lineH = bubbleFont.getHeight();
      int y = bottom;
      boolean first = true;

      for (int i = list.size() - 1; i >= 0; i--) {
         WorldOverlay.Bubble b = list.get(i);
         float age = (float)(now - b.born) / 1.0E9F;
         float left = (float)(b.life - (now - b.born)) / 1.0E9F;
         // Alpha is the smaller of a 0.18 second fade-in and a fade-out over the last 0.7 seconds,
         // then scaled by the range fade.
         float alpha = Math.min(smooth(0.0F, 0.18F, age), smooth(0.0F, 0.7F, left)) * rangeFade;
         if (!(alpha <= 0.01F)) {
            // Wrapping and width are computed once per bubble and cached on it, using the bubble
            // font and px() scale in effect at that moment.
            if (b.lines == null) {
               List<String> lines = wrap(b.text, px(400));
               int tw = 0;

               for (String l : lines) {
                  tw = Math.max(tw, bubbleFont.getWidth(l));
               }

               b.textWidth = tw;
               b.lines = lines;
            }

            int w = b.textWidth + px(14) * 2;
            int h = b.lines.size() * lineH + px(7) * 2;
            // A new bubble starts 6 pixels higher and settles to its place within 0.25 seconds,
            // since rise shrinks with age.
            float rise = (1.0F - smooth(0.0F, 0.25F, age)) * 6.0F;
            // Horizontal position is clamped to keep 4 pixels of margin on both screen edges, and
            // the tail is clamped to stay 6 pixels inside the bubble.
            int x = Math.max(4, Math.min(sw - w - 4, cx - w / 2));
            int top = Math.round((float)y - (float)h - rise);
            out.bubbles
               .add(
                  new WorldOverlay.BubbleCmd(b.lines, x, top, w, h, alpha, first, Math.max(x + 6, Math.min(x + w - 6, cx)))
               );
            first = false;
            y = top - 4;
         }
      }
   }

   /**
    * Diagnostic only: failures while reading bounds or the render matrix are logged and never
    * reach the caller.
    */
   private static void logAnchor(CreatureCellRenderable c, float[] s) {
      try {
         ModelDataBounds b = c.getModelWrapper() != null && c.getModelWrapper().isLoaded() ? c.getModelWrapper().getBounds() : null;
         Matrix m = (Matrix)renderModelField.get(c);
         logger.info(
            "Chat bubble anchor: model="
               + c.getModelName()
               + " h0="
               + (b == null ? "?" : String.valueOf(b.getH0()))
               + " h1="
               + (b == null ? "?" : String.valueOf(b.getH1()))
               + " renderY="
               + (m == null ? "?" : String.valueOf(m._m31()))
               + " scaleY="
               + (m == null ? "?" : String.valueOf(m._m11()))
               + " hPos="
               + c.getHPos()
               + " screen="
               + (s == null ? "null" : s[0] + "," + s[1])
         );
      } catch (Exception ex) {
         logger.log(Level.INFO, "Chat bubble anchor log failed", ex);
      }
   }

   /**
    * Linear scan returning the first creature whose trimmed, lowercased name equals the key;
    * entries without creature data are skipped.
    */
   private static CreatureCellRenderable find(List<CreatureCellRenderable> all, String lowerName) {
      for (CreatureCellRenderable c : all) {
         if (c != null && c.getCreatureData() != null) {
            String n = c.getCreatureData().getName();
            if (n != null && n.trim().toLowerCase(Locale.ROOT).equals(lowerName)) {
               return c;
            }
         }
      }

      return null;
   }

   /**
    * Projects a point just above a creature model's top to screen pixels, or returns null. It
    * needs a loaded model, a render matrix and bounds with a top above 0.01. A failed bounds check
    * is not cached, so it is tried again next frame.
    */
   private static float[] anchor(CreatureCellRenderable c, float lift, Matrix proj, Matrix view, int sw, int sh) throws IllegalAccessException {
      if (c.getModelWrapper() != null && c.getModelWrapper().isLoaded()) {
         Matrix m = (Matrix)renderModelField.get(c);
         if (m == null) {
            return null;
         } else {
            Float top = measured.get(c);
            if (top == null) {
               ModelDataBounds b = c.getModelWrapper().getBounds();
               if (b == null || !(b.getH1() > 0.01F)) {
                  return null;
               }

               // The top-height cache is wiped whole once it holds more than 128 creatures and
               // then refills on demand.
               if (measured.size() > 128) {
                  measured.clear();
               }

               measured.put(c, top = b.getH1());
            }

            float lx = 0.0F;
            float ly = top;
            float lz = 0.0F;
            // A live sample from the creature's pose, when available, replaces the static point
            // (0, top, 0) in model space.
            float[] live = liveTop(c, top);
            if (live != null) {
               lx = live[0];
               ly = live[1];
               lz = live[2];
            }

            // The matrix stores translation in its fourth row, so points are treated as row
            // vectors. scaleY is the length of the Y basis row, and height is the local top scaled
            // into world units.
            float scaleY = (float)Math.sqrt((double)(m._m10() * m._m10() + m._m11() * m._m11() + m._m12() * m._m12()));
            float wx = m._m00() * lx + m._m10() * ly + m._m20() * lz + m._m30();
            float wy = m._m01() * lx + m._m11() * ly + m._m21() * lz + m._m31();
            float wz = m._m02() * lx + m._m12() * ly + m._m22() * lz + m._m32();
            if (!Float.isNaN(wx) && !Float.isNaN(wy) && !Float.isNaN(wz) && !Float.isNaN(scaleY)) {
               float height = ly * scaleY;
               // A vertical limit of 8 keeps points well above the view's top edge. The result is
               // then clamped to at least 22 pixels down, so a tall creature near the camera still
               // shows its bar at the top of the screen.
               float[] s = project(proj, view, wx, wy + lift + height * 0.04F, wz, sw, sh, 8.0F);
               if (s == null) {
                  return null;
               } else {
                  s[1] = Math.max(s[1], 22.0F);
                  return s;
               }
            } else {
               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Asks CreatureTop for a live top sample, passing the previous instance so it can be kept or
    * replaced. A null result is retried after 2 seconds; an exception drops the instance and waits
    * 60 seconds. The subtraction compares nanoTime values in a way that survives wraparound.
    */
   private static float[] liveTop(CreatureCellRenderable c, float staticTop) {
      long now = System.nanoTime();
      Long retry = nextTry.get(c);
      if (retry != null && now - retry < 0L) {
         return null;
      } else {
         CreatureTop t = tops.get(c);

         try {
            CreatureTop created = CreatureTop.create(c.getModelWrapper(), t);
            if (created != t) {
               // Both caches are cleared together once more than 128 samplers are held, so retry
               // times never outlive the samplers they throttle.
               if (tops.size() > 128) {
                  tops.clear();
                  nextTry.clear();
               }

               if (created != null) {
                  tops.put(c, created);
               } else {
                  tops.remove(c);
               }

               t = created;
               // The first sampler created for each model name logs its first measurement beside
               // the static bounds top.
               if (created != null && logged.add("top:" + c.getModelName())) {
                  float[] first = created.measure(staticTop);
                  logger.info(
                     "Creature top: model="
                        + c.getModelName()
                        + " boundsTop="
                        + staticTop
                        + " liveTop="
                        + (first == null ? "rejected" : String.valueOf(first[1]))
                        + " samples="
                        + created.sampleCount()
                  );
               }
            }

            if (t == null) {
               retryAt(c, now + 2000000000L);
               return null;
            } else {
               return t.measure(staticTop);
            }
         } catch (RuntimeException e) {
            tops.remove(c);
            retryAt(c, now + 60000000000L);
            return null;
         }
      }
   }

   /**
    * Records when c may be sampled again; the map is emptied first once it holds more than 128
    * creatures, so it cannot keep growing with creatures that never yield a sampler.
    */
   private static void retryAt(CreatureCellRenderable c, long at) {
      if (nextTry.size() > 128) {
         nextTry.clear();
      }

      nextTry.put(c, at);
   }

   /**
    * The default vertical limit of 1.3 accepts points slightly above the top edge of the view,
    * which bubbles near the top of the screen need.
    */
   private static float[] project(Matrix p, Matrix v, float x, float y, float z, int sw, int sh) {
      return project(p, v, x, y, z, sw, sh, 1.3F);
   }

   /**
    * Multiplies the point by the view and then the projection matrix as a row vector with w = 1.
    * It rejects points whose clip w is 0.1 or less, meaning behind or too near the camera. Points
    * are kept only within 10% outside the view horizontally and at the bottom, and up to maxNy at
    * the top. For nx = 0, ny = 0.5 on 1920x1080 the result is (960, 270), with screen y growing
    * downward.
    */
   private static float[] project(Matrix p, Matrix v, float x, float y, float z, int sw, int sh, float maxNy) {
      float vx = v._m00() * x + v._m10() * y + v._m20() * z + v._m30();
      float vy = v._m01() * x + v._m11() * y + v._m21() * z + v._m31();
      float vz = v._m02() * x + v._m12() * y + v._m22() * z + v._m32();
      float vw = v._m03() * x + v._m13() * y + v._m23() * z + v._m33();
      float cx = p._m00() * vx + p._m10() * vy + p._m20() * vz + p._m30() * vw;
      float cy = p._m01() * vx + p._m11() * vy + p._m21() * vz + p._m31() * vw;
      float cw = p._m03() * vx + p._m13() * vy + p._m23() * vz + p._m33() * vw;
      if (cw <= 0.1F) {
         return null;
      } else {
         float nx = cx / cw;
         float ny = cy / cw;
         if (!(nx < -1.1F) && !(nx > 1.1F) && !(ny < -1.1F) && !(ny > maxNy)) {
            return new float[]{(nx * 0.5F + 0.5F) * sw, (0.5F - ny * 0.5F) * sh};
         } else {
            return null;
         }
      }
   }

   /**
    * Draw order sets layering: bars, then bubbles, then the mount panel, then prompts, each later
    * one over the earlier ones.
    */
   private static void draw(Queue queue, WorldOverlay.Frame f) {
      for (WorldOverlay.BarCmd b : f.bars) {
         drawBar(queue, b.x, b.y, b.health);
      }

      for (WorldOverlay.BubbleCmd b : f.bubbles) {
         drawBubble(queue, b);
      }

      if (f.mount != null) {
         drawMount(queue, f.mount);
      }

      // Prompts are drawn here only if this frame left them to the overlay, or if the hover card
      // has failed since the frame was built.
      if ((f.prompt != null || f.repeat != null) && (!f.cardPrompts || HoverCard.failed())) {
         drawPrompts(queue, f.prompt, f.repeat);
      }
   }

   private static void drawBar(Queue queue, int x, int y, float health) {
      // A translucent black rectangle one pixel larger and offset left and down gives the bar a
      // drop shadow.
      quad(queue, 0.0F, 0.0F, 0.0F, 0.4F, x - 1, y + 1, 112, 15);
      atlas(queue, x, y, 110.0F, 14.0F, 1.0F, 109.0F, 166.0F, 13.0F);
      int ix = x + 2;
      int iy = y + 2;
      int iw = 106;
      int ih = 10;
      atlas(queue, ix, iy, iw, ih, 1.0F, 159.0F, 159.0F, 9.0F);
      float hp = clamp01(health);
      if (hp > 0.001F) {
         // The fill narrows the destination width and source width by the same factor, so the
         // texture is cropped rather than squeezed. Health at or below 0.001 draws no fill at all.
         atlas(queue, ix, iy, (float)iw * hp, ih, 1.0F, 131.0F, 159.0F * hp, 9.0F);
      }
   }

   /**
    * The body is three overlapping rectangles that leave the corner pixels empty, giving slightly
    * rounded corners. A faint top highlight and a warm line along the bottom follow. The tail is
    * six rows narrowing from 12 to 2 pixels and centred on tailX.
    */
   private static void drawBubble(Queue queue, WorldOverlay.BubbleCmd c) {
      float a = c.alpha;
      int x = c.x;
      int y = c.top;
      int w = c.w;
      int h = c.h;
      quad(queue, 0.0F, 0.0F, 0.0F, 0.22F * a, x + 1, y + 2, w, h);
      quad(queue, 0.05F, 0.06F, 0.08F, 0.8F * a, x + 1, y, w - 2, h);
      quad(queue, 0.05F, 0.06F, 0.08F, 0.8F * a, x, y + 1, 1, h - 2);
      quad(queue, 0.05F, 0.06F, 0.08F, 0.8F * a, x + w - 1, y + 1, 1, h - 2);
      quad(queue, 1.0F, 1.0F, 1.0F, 0.09F * a, x + 1, y, w - 2, 1);
      quad(queue, 0.95F, 0.78F, 0.45F, 0.4F * a, x + 3, y + h - 1, w - 6, 1);
      if (c.tail) {
         for (int k = 0; k < 6; k++) {
            quad(queue, 0.05F, 0.06F, 0.08F, 0.8F * a, c.tailX - 6 + k, y + h + k, 12 - 2 * k, 1);
         }
      }

      int lineH = bubbleFont.getHeight();
      // The font is positioned by its line bottom, so the first line starts at top padding plus
      // one line height; each line is centred and gets a one pixel dark shadow.
      int ty = y + px(7) + lineH;

      for (String l : c.lines) {
         int tx = x + (w - bubbleFont.getWidth(l)) / 2;
         bubbleFont.moveTo(tx + 1, ty + 1);
         bubbleFont.paint(queue, l, 0.0F, 0.0F, 0.0F, 0.75F * a);
         bubbleFont.moveTo(tx, ty);
         bubbleFont.paint(queue, l, 0.97F, 0.96F, 0.92F, a);
         ty += lineH;
      }
   }

   /**
    * Draws the portrait background, then the icon inset 3 pixels at 64 square, then the frame at
    * the unshifted origin so it covers the edges. The health fill and name follow, with every size
    * multiplied by the panel scale.
    */
   private static void drawMount(Queue queue, WorldOverlay.MountCmd m) {
      float s = m.scale;
      float x = m.x + 2.0F * s;
      float y = m.y + 2.0F * s;
      atlas(queue, x, y, 70.0F * s, 70.0F * s, 442.0F, 208.0F, 70.0F, 70.0F);
      if (m.icon != null) {
         Renderer.texturedQuadAlphaBlend(
            queue,
            m.icon,
            1.0F,
            1.0F,
            1.0F,
            1.0F,
            x + 3.0F * s,
            y + 3.0F * s,
            64.0F * s,
            64.0F * s,
            0.0F,
            0.0F,
            1.0F,
            1.0F
         );
      }

      atlas(queue, m.x, m.y, 249.0F * s, 75.0F * s, 248.0F, 38.0F, 249.0F, 75.0F);
      float bx = x + 78.0F * s;
      float by = y + 23.0F * s;
      atlas(queue, bx, by, 159.0F * s, 9.0F * s, 1.0F, 159.0F, 159.0F, 9.0F);
      float hp = clamp01(m.health);
      if (hp > 0.001F) {
         atlas(queue, bx, by, 159.0F * s * hp, 9.0F * s, 1.0F, 131.0F, 159.0F * hp, 9.0F);
      }

      if (m.name != null) {
         String name = m.name;
         int maxW = Math.round(159.0F * s);

         // Each pass removes four characters and adds "...", a net loss of one character, until
         // the name fits 159 scaled pixels or is four characters or less.
         while (font.getWidth(name) > maxW && name.length() > 4) {
            name = name.substring(0, name.length() - 4) + "...";
         }

         int tx = Math.round(bx);
         int ty = Math.round(y - 1.0F + (font.getHeight() + 21.0F * s) / 2.0F);
         font.moveTo(tx + 1, ty + 1);
         font.paint(queue, name, 0.0F, 0.0F, 0.0F, 0.7F);
         font.moveTo(tx, ty);
         font.paint(queue, name, 1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   /**
    * The default action is shown with key "E" and the repeat action with "R", each with its own
    * fade; a null resolution leaves that prompt out of the frame.
    */
   private static void promptCmds(WorldOverlay.Frame out, HeadsUpDisplay hud, World world, long now, int sw, int sh) {
      DefaultActions.Resolved e = DefaultActions.update(hud, world, now);
      DefaultActions.Resolved r = DefaultActions.updateRepeat(hud, world, now);
      if (e != null) {
         out.prompt = promptCmd(world, e, "E", DefaultActions.fade(now), sw, sh);
      }

      if (r != null) {
         out.repeat = promptCmd(world, r, "R", DefaultActions.repeatFade(now), sw, sh);
      }
   }

   /**
    * Prompts follow the mouse, or the screen centre when no cursor is usable. Fonts are created on
    * first use, and an icon lookup that throws only leaves the icon out.
    */
   private static WorldOverlay.PromptCmd promptCmd(World world, DefaultActions.Resolved r, String key, float alpha, int sw, int sh) {
      int mx;
      int my;
      if (world.getClient().isMouseUnavailable()) {
         // No usable cursor: prompt anchors to the screen center.
         mx = sw / 2;
         my = sh / 2;
      } else {
         mx = world.getClient().getXMouse();
         my = world.getClient().getYMouse();
      }
      promptScreenW = sw;
      promptScreenH = sh;
      if (promptFont == null) promptFont = SkloTextFonts.scaledBold(15);
      if (keyFont == null) keyFont = SkloTextFonts.scaledBold(14);
      Texture icon = null;
      if (r.tool != null) {
         try {
            icon = IconLoader.getIcon(r.tool.getType());
         } catch (RuntimeException e) {
            icon = null;
         }
      }

      WorldOverlay.PromptCmd cmd = new WorldOverlay.PromptCmd(mx, my, key, r.actionName, r.toolText, icon, r.missing, alpha);
      // These values come from the resolved action after construction; among them, drawPrompt
      // reads only custom.
      cmd.custom = r.custom;
      cmd.targets = r.targets;
      cmd.gui = r.gui;
      return cmd;
   }

   /**
    * One or two prompts are stacked with a 4 pixel gap, 14 pixels above the cursor. If the cursor
    * is within 160 pixels of the bottom, or there is no room above, they go 22 pixels below. Two
    * prompts of height 34 make a stack of 72, so a cursor at y = 500 puts the top at 414.
    */
   private static void drawPrompts(Queue queue, WorldOverlay.PromptCmd first, WorldOverlay.PromptCmd second) {
      WorldOverlay.PromptCmd anchor = first != null ? first : second;
      int h = promptHeight();
      int count = first != null && second != null ? 2 : 1;
      int stack = count * h + (count - 1) * 4;
      int top = anchor.y > promptScreenH - 160 ? anchor.y + 22 : anchor.y - stack - 14;
      if (top < 4) {
         top = anchor.y + 22;
      }

      if (first != null) {
         drawPrompt(queue, first, top);
      }

      if (second != null) {
         drawPrompt(queue, second, first != null ? top + h + 4 : top);
      }
   }

   // Text position that vertically centres the font's glyphs on centerY.
   private static int textBottom(TextFont f, float centerY) {
      int asc = f.getAscent();
      // The baseline sits 0.36 ascent below the centre; adding height minus ascent converts it to
      // the bottom position that moveTo expects.
      float baseline = centerY + asc * 0.36f;
      return Math.round(baseline - asc + f.getHeight());
   }

   /**
    * Width adds 6 pixels of left padding, the key badge, a 9 pixel gap, the action text, an
    * optional star, 12 pixels, and then the tool icon and text when present. The prompt is centred
    * on its x and kept 4 pixels inside the screen. A missing tool dims the whole prompt to 75% and
    * switches the key and tool to muted and reddish colours.
    */
   private static void drawPrompt(Queue queue, WorldOverlay.PromptCmd p, int y) {
      float a = p.alpha * (p.missing ? 0.75F : 1.0F);
      if (!(a <= 0.01F)) {
         int keySize = keySize();
         int iconSize = px(20);
         int h = promptHeight();
         int actionW = promptFont.getWidth(p.action);
         int toolW = p.tool != null ? font.getWidth(p.tool) : 0;
         int starW = p.custom ? PopupStyle.starSize() + 7 : 0;
         int w = 6 + keySize + 9 + actionW + starW + 12;
         if (p.tool != null) {
            w += (p.icon != null ? iconSize + 5 : 0) + toolW + 2;
         }

         int x = Math.max(4, Math.min(promptScreenW - w - 4, p.x - w / 2));
         float mid = (float)y + (float)h / 2.0F;
         quad(queue, 0.0F, 0.0F, 0.0F, 0.22F * a, x + 1, y + 2, w, h);
         quad(queue, 0.05F, 0.06F, 0.08F, 0.82F * a, x + 1, y, w - 2, h);
         quad(queue, 0.05F, 0.06F, 0.08F, 0.82F * a, x, y + 1, 1, h - 2);
         quad(queue, 0.05F, 0.06F, 0.08F, 0.82F * a, x + w - 1, y + 1, 1, h - 2);
         quad(queue, 1.0F, 1.0F, 1.0F, 0.08F * a, x + 1, y, w - 2, 1);
         int kx = x + 6;
         int ky = y + (h - keySize) / 2;
         float kr = p.missing ? 0.55F : 0.95F;
         float kg = p.missing ? 0.52F : 0.78F;
         float kb = p.missing ? 0.48F : 0.45F;
         // The key badge is drawn as a coloured rectangle with cut corners, then a dark inner
         // square leaving a 2 pixel coloured border.
         quad(queue, kr, kg, kb, 0.9F * a, kx + 1, ky, keySize - 2, keySize);
         quad(queue, kr, kg, kb, 0.9F * a, kx, ky + 1, 1, keySize - 2);
         quad(queue, kr, kg, kb, 0.9F * a, kx + keySize - 1, ky + 1, 1, keySize - 2);
         quad(queue, 0.1F, 0.1F, 0.12F, 0.96F * a, kx + 2, ky + 2, keySize - 4, keySize - 4);
         int ex = kx + (keySize - keyFont.getWidth(p.key) + 1) / 2;
         keyFont.moveTo(ex, textBottom(keyFont, (float)ky + (float)keySize / 2.0F));
         keyFont.paint(queue, p.key, kr, kg, kb, a);
         int tx = kx + keySize + 9;
         int ty = textBottom(promptFont, mid);
         float c = p.missing ? 0.62F : 0.97F;
         promptFont.moveTo(tx + 1, ty + 1);
         promptFont.paint(queue, p.action, 0.0F, 0.0F, 0.0F, 0.7F * a);
         promptFont.moveTo(tx, ty);
         promptFont.paint(queue, p.action, c, c * 0.99F, c * 0.95F, a);
         if (p.custom) {
            PopupStyle.drawStar(
               queue,
               tx + actionW + 7,
               Math.round(mid - (float)PopupStyle.starSize() / 2.0F),
               0.95F,
               0.78F,
               0.45F,
               (p.missing ? 0.6F : 0.95F) * a
            );
         }

         if (p.tool != null) {
            int sx = tx + actionW + starW + 12;
            if (p.icon != null) {
               Renderer.texturedQuadAlphaBlend(
                  queue,
                  p.icon,
                  1.0F,
                  1.0F,
                  1.0F,
                  a,
                  sx,
                  Math.round(mid - (float)iconSize / 2.0F),
                  iconSize,
                  iconSize,
                  0.0F,
                  0.0F,
                  1.0F,
                  1.0F
               );
               sx += iconSize + 5;
            }

            int sy = textBottom(font, mid);
            font.moveTo(sx + 1, sy + 1);
            font.paint(queue, p.tool, 0.0F, 0.0F, 0.0F, 0.6F * a);
            font.moveTo(sx, sy);
            if (p.missing) {
               font.paint(queue, p.tool, 0.9F, 0.45F, 0.35F, a);
            } else {
               font.paint(queue, p.tool, 0.85F, 0.74F, 0.5F, a);
            }
         }
      }
   }

   /**
    * Splits on whitespace and cuts any word wider than maxW into the longest prefixes that fit,
    * keeping at least one character each. It then fills lines greedily. When the sixth line is
    * completed while a word is still pending, everything after it is dropped and the sixth line is
    * ended with "..." and shortened until it fits.
    */
   private static List<String> wrap(String text, int maxW) {
      List<String> words = new ArrayList<>();

      for (String word : text.split("\\s+")) {
         if (!word.isEmpty()) {
            while (bubbleFont.getWidth(word) > maxW && word.length() > 1) {
               int cut;
               for (cut = 1; cut < word.length() && bubbleFont.getWidth(word.substring(0, cut + 1)) <= maxW; cut++) {
               }

               words.add(word.substring(0, cut));
               word = word.substring(cut);
            }

            words.add(word);
         }
      }

      List<String> lines = new ArrayList<>();
      StringBuilder line = new StringBuilder();
      boolean truncated = false;

      for (String word : words) {
         String candidate = line.length() == 0 ? word : line + " " + word;
         if (line.length() != 0 && bubbleFont.getWidth(candidate) > maxW) {
            lines.add(line.toString());
            line.setLength(0);
            line.append(word);
            if (lines.size() == 6) {
               truncated = true;
               break;
            }
         } else {
            line.setLength(0);
            line.append(candidate);
         }
      }

      if (!truncated && line.length() > 0) {
         lines.add(line.toString());
      }

      if (truncated) {
         int last = lines.size() - 1;
         String l = lines.get(last) + "...";

         while (bubbleFont.getWidth(l) > maxW && l.length() > 4) {
            l = l.substring(0, l.length() - 4) + "...";
         }

         lines.set(last, l);
      }

      return lines;
   }

   /**
    * Source x, y, width and height are atlas pixels and are divided by 512; the destination is in
    * screen pixels.
    */
   private static void atlas(Queue queue, float x, float y, float w, float h, float sx, float sy, float swd, float shg) {
      Renderer.texturedQuadAlphaBlend(
         queue, frames, 1.0F, 1.0F, 1.0F, 1.0F, x, y, w, h, sx / 512.0F, sy / 512.0F, swd / 512.0F, shg / 512.0F
      );
   }

   /**
    * Skips empty rectangles and fully transparent colours. Otherwise it queues an untextured,
    * alpha-blended unit square scaled to w by h and moved to x, y, clipped to the HUD's current
    * scissor rectangle.
    */
   private static void quad(Queue queue, float r, float g, float b, float a, int x, int y, int w, int h) {
      if (w > 0 && h > 0 && !(a <= 0.0F)) {
         Primitive p = queue.reservePrimitive();
         p.copyStateFrom(Renderer.stateAlphaBlend);
         p.setColor(r, g, b, a);
         p.program = null;
         p.vertex = Primitive.staticVertexSquare2D;
         p.index = null;
         p.type = Primitive.Type.TRIANGLESTRIP;
         p.num = 2;
         p.lightManager = null;
         p.texture[0] = null;
         p.texture[1] = null;
         p.texenv[0] = Primitive.TexEnv.MODULATE;
         p.texturematrix = null;
         p.offset = 0;
         p.clipRect = HeadsUpDisplay.scissor.getCurrent();
         quadMatrix.fromTranslationAndNonUniformScale((float)x, (float)y, 0.0F, (float)w, (float)h, 0.0F);
         queue.queue(p, quadMatrix);
      }
   }

   // Key badge size, at least the key font's height plus padding.
   private static int keySize() {
      return Math.max(px(24), keyFont.getHeight() + 6);
   }

   // Prompt height tracks the action text font's height so the label is never
   // clipped. The key badge is centred inside it.
   private static int promptHeight() {
      return Math.max(keySize() + px(10), promptFont.getHeight() + 10);
   }

   /**
    * Converts a size given at default scale into pixels at the current text scale.
    */
   private static int px(int atDefault) {
      return SkloTextFonts.px(atDefault);
   }

   private static float clamp01(float v) {
      return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
   }

   /**
    * Smoothstep: 0 at or below a, 1 at or above b, with an eased curve between; smooth(30, 40, 35)
    * gives 0.5.
    */
   private static float smooth(float a, float b, float x) {
      float t = clamp01((x - a) / (b - a));
      return t * t * (3.0F - 2.0F * t);
   }

   /**
    * Screen position of the bar's top-left corner and smoothed health in 0..1.
    */
   private static final class BarCmd {
      final int x;
      final int y;
      final float health;

      BarCmd(int x, int y, float health) {
         this.x = x;
         this.y = y;
         this.health = health;
      }
   }

   /**
    * One chat line; lines and textWidth stay empty until layoutBubbles first needs them.
    */
   private static final class Bubble {
      final String speaker;
      final String text;
      final long born;
      final long life;
      List<String> lines;
      int textWidth;

      Bubble(String speaker, String text) {
         this.speaker = speaker;
         this.text = text;
         this.born = System.nanoTime();
         // Life is 4.5 seconds plus 0.06 per character, capped at 12; a 50 character message lasts
         // 7.5 seconds, and 125 or more characters hit the cap.
         float seconds = Math.min(12.0F, 4.5F + text.length() * 0.06F);
         this.life = (long)((double)seconds * 1.0E9);
      }
   }

   /**
    * One positioned bubble; tail is set only for the newest visible bubble of a speaker.
    */
   private static final class BubbleCmd {
      final List<String> lines;
      final int x;
      final int top;
      final int w;
      final int h;
      final float alpha;
      final boolean tail;
      final int tailX;

      BubbleCmd(List<String> lines, int x, int top, int w, int h, float alpha, boolean tail, int tailX) {
         this.lines = lines;
         this.x = x;
         this.top = top;
         this.w = w;
         this.h = h;
         this.alpha = alpha;
         this.tail = tail;
         this.tailX = tailX;
      }
   }

   /**
    * Everything one render needs, built in one pass. current() lets other classes in the package
    * read it, including hovered and cardPrompts, which draw() itself uses only to decide about
    * prompts.
    */
   static final class Frame {
      final List<WorldOverlay.BarCmd> bars = new ArrayList<>();
      final List<WorldOverlay.BubbleCmd> bubbles = new ArrayList<>();
      WorldOverlay.MountCmd mount;
      WorldOverlay.PromptCmd prompt;
      WorldOverlay.PromptCmd repeat;
      PickableUnit hovered;
      boolean cardPrompts;
   }

   /**
    * Panel origin, scale and data for the mount panel; icon is null when the mount has no model
    * name.
    */
   private static final class MountCmd {
      final int x;
      final int y;
      final float scale;
      final String name;
      final Texture icon;
      final float health;

      MountCmd(int x, int y, float scale, String name, Texture icon, float health) {
         this.x = x;
         this.y = y;
         this.scale = scale;
         this.name = name;
         this.icon = icon;
         this.health = health;
      }
   }

   /**
    * One key prompt at the cursor or screen centre; custom, targets and gui are filled in after
    * construction by promptCmd.
    */
   static final class PromptCmd {
      final int x;
      final int y;
      final String key;
      final String action;
      final String tool;
      final Texture icon;
      final boolean missing;
      final float alpha;
      boolean custom;
      long[] targets;
      boolean gui;

      PromptCmd(int x, int y, String key, String action, String tool, Texture icon, boolean missing, float alpha) {
         this.x = x;
         this.y = y;
         this.key = key;
         this.action = action;
         this.tool = tool;
         this.icon = icon;
         this.missing = missing;
         this.alpha = alpha;
      }
   }
}

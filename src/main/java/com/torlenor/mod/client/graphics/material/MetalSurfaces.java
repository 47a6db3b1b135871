/*
 * Maps items to metal surface settings for the renderer and feeds them to shader uniforms. A
 * static table gives each metal id a base colour, a roughness and an optional tint, and it can be
 * looked up by material byte or by a dotted model name. Draw code wraps each model in
 * beginMaterial or beginName and end, so current() reports the innermost metal on a per-thread
 * stack. upload then writes that metal, plus any rectangle recorded by registerTexture, into the
 * bound program's uniforms. Separate maps pair body or surface textures with the metal-map atlases
 * that atlasFor returns.
 */
package com.torlenor.mod.client.graphics.material;

import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.lwjgl.opengl.GL20;

public final class MetalSurfaces {
   static final int IRON = 1;
   static final int STEEL = 2;
   static final int GOLD = 3;
   static final int SILVER = 4;
   static final int COPPER = 5;
   static final int BRONZE = 6;
   static final int BRASS = 7;
   static final int LEAD = 8;
   static final int ZINC = 9;
   static final int TIN = 10;
   static final int ADAMANTINE = 11;
   static final int GLIMMERSTEEL = 12;
   static final int SERYLL = 13;
   static final int MOONMETAL = 14;
   static final int ELECTRUM = 15;
   static final int BODY = 31;
   /**
    * Indexed by metal id, so slot 0 stays empty; each entry holds base red, green, blue and
    * roughness, filled in by define.
    */
   private static final float[][] PARAMS = new float[16][];
   /**
    * Per-id tint; the fourth element is 1 when a hue was given and 0 otherwise, and the shader can
    * test that element.
    */
   private static final float[][] TINTS = new float[16][];
   /**
    * Maps a material byte to a metal id; slots that define never sets stay 0, meaning no metal.
    */
   private static final byte[] BY_MATERIAL = new byte[128];
   private static final Map<String, Integer> BY_NAME = new HashMap<>();
   private static final ThreadLocal<int[]> stack;
   private static final Map<String, Integer> nameCache;
   /**
    * Keyed by lowercase file name. Each rectangle has five floats: the first four are uploaded to
    * gpMetalC, and the fifth only feeds the upload signature.
    */
   private static final Map<String, float[]> EXCLUDE;
   /**
    * The weak keys let an entry go once its texture is no longer referenced elsewhere, so the map
    * does not keep textures alive.
    */
   private static final Map<Texture, float[]> textureRects;
   private static final Map<Program, int[]> locations;
   /**
    * Holds the last signature written for each program, so upload can skip uniform writes that
    * would repeat the current state.
    */
   private static final Map<Program, Integer> uploaded;
   static final int ATLAS_UNIT = 5;
   private static final ConcurrentHashMap<Texture, Texture> bodyAtlases;
   private static final ConcurrentHashMap<Texture, Texture> surfaceAtlases;
   private static volatile boolean loggedBodyDraw;
   /**
    * Surface atlases win over body atlases. The isEmpty checks skip the hash lookups while nothing
    * is registered. Returns null for a null or unknown texture, and logs only the first body-atlas
    * hit.
    */
   public static Texture atlasFor(Texture body) {
      if (body == null) {
         return null;
      } else {
         if (!surfaceAtlases.isEmpty()) {
            Texture surface = surfaceAtlases.get(body);
            if (surface != null) {
               return surface;
            }
         }

         if (bodyAtlases.isEmpty()) {
            return null;
         } else {
            Texture atlas = bodyAtlases.get(body);
            if (atlas != null && !loggedBodyDraw) {
               loggedBodyDraw = true;
               Logger.getLogger(MetalSurfaces.class.getName())
                  .info("Metal armour: first armoured body drawn with its metal map");
            }

            return atlas;
         }
      }
   }

   static void putAtlas(Texture body, Texture atlas) {
      bodyAtlases.put(body, atlas);
   }

   static void putSurfaceAtlas(Texture surface, Texture atlas) {
      surfaceAtlases.put(surface, atlas);
   }

   static void removeAtlas(Texture body) {
      if (body != null) {
         bodyAtlases.remove(body);
      }
   }

   /**
    * Each listed material byte is pointed at this id, so a byte named in two calls keeps the id of
    * the later call.
    */
   private static void define(int id, float r, float g, float b, float rough, float[] hue, String name, int... materials) {
      PARAMS[id] = new float[]{r, g, b, rough};
      TINTS[id] = hue != null ? new float[]{hue[0], hue[1], hue[2], 1.0F} : new float[]{0.0F, 0.0F, 0.0F, 0.0F};
      BY_NAME.put(name, id);

      for(int m : materials) {
         BY_MATERIAL[m] = (byte)id;
      }
   }

   /**
    * Ids outside 1 to 15, or never defined, fall back to roughness 0.3.
    */
   static float roughness(int id) {
      return id > 0 && id < PARAMS.length && PARAMS[id] != null ? PARAMS[id][3] : 0.3F;
   }

   static float[] hue(int id) {
      // Unknown ids get a fresh all-zero array, whose fourth element 0 marks no tint, the same as
      // a metal defined without a hue.
      return id > 0 && id < TINTS.length && TINTS[id] != null ? TINTS[id] : new float[]{0.0F, 0.0F, 0.0F, 0.0F};
   }

   /**
    * Negative bytes give 0, and every non-negative byte (0 to 127) fits the 128-slot table.
    */
   public static int forMaterial(byte material) {
      return material >= 0 ? BY_MATERIAL[material] : 0;
   }

   /**
    * Lowercases the name, splits it on dots and checks the segments from the last one back, so the
    * rightmost known word wins: "x.steel.iron" gives 1 before steel is checked. Misses are cached
    * as 0 too, so each distinct name is split only once.
    */
   public static int forModelName(String name) {
      if (name != null && !name.isEmpty()) {
         Integer cached = nameCache.get(name);
         if (cached != null) {
            return cached;
         } else {
            int found = 0;
            String[] parts = name.toLowerCase(Locale.ROOT).split("\\.");

            for(int i = parts.length - 1; i >= 0 && found == 0; --i) {
               Integer id = BY_NAME.get(parts[i]);
               if (id != null) {
                  found = id;
               }
            }

            nameCache.put(name, found);
            return found;
         }
      } else {
         return 0;
      }
   }

   public static void beginMaterial(byte material) {
      push(forMaterial(material));
   }

   public static void beginName(String modelName) {
      push(forModelName(modelName));
   }

   // s[0] holds the stack depth; entries follow from index 1
   private static void push(int id) {
      int[] s = stack.get();
      // Once all 16 entry slots are in use, further pushes are dropped.
      if (s[0] < s.length - 1) {
         s[0]++;
         s[s[0]] = id;
      }
   }

   /**
    * The depth never goes below zero, so an end without a matching begin leaves the stack empty.
    */
   public static void end() {
      int[] s = stack.get();
      if (s[0] > 0) {
         s[0]--;
      }
   }

   public static int current() {
      int[] s = stack.get();
      // Returns 0, meaning no metal, when nothing is on the stack.
      return s[0] > 0 ? s[s[0]] : 0;
   }

   /**
    * Turns backslashes into '/' and lowercases the path, cuts it at the first '?' (char 63), then
    * takes the text after the last '/' (char 47) as the file name for the EXCLUDE lookup.
    */
   public static void registerTexture(Texture texture, String path) {
      if (texture != null && path != null) {
         String normalized = path.replace('\\', '/').toLowerCase(Locale.ROOT);
         int query = normalized.indexOf(63);
         if (query >= 0) {
            normalized = normalized.substring(0, query);
         }

         BardingMetal.register(texture, normalized);
         String file = normalized.substring(normalized.lastIndexOf(47) + 1);
         float[] rect = EXCLUDE.get(file);
         if (rect != null) {
            textureRects.put(texture, rect);
         }
      }
   }

   /**
    * Only the first texture slot is checked; the result is null when that slot is empty or its
    * texture was never registered with a rectangle.
    */
   public static float[] rect(Primitive p) {
      Texture t = p.texture[0];
      return t != null ? textureRects.get(t) : null;
   }

   /**
    * glUniform calls act on the program that is currently in use, so this must run while p.program
    * is bound. The first time a program is seen, its locations are cached and gpMetalMap is
    * pointed at texture unit 5, the same value as ATLAS_UNIT.
    */
   public static void upload(Primitive p, int metal, float[] rect) {
      Program program = p.program;
      if (program != null) {
         int[] locs = locations.get(program);
         if (locs == null) {
            locs = new int[]{
               location(program, "gpMetalA"),
               location(program, "gpMetalB"),
               location(program, "gpMetalC")
            };
            locations.put(program, locs);
            int mapLoc = location(program, "gpMetalMap");
            if (mapLoc >= 0) {
               GL20.glUniform1i(mapLoc, 5);
            }
         }

         // A program without gpMetalA gets no metal uniforms at all.
         if (locs[0] >= 0) {
            // skip the upload when this program already holds the same metal/rect state
            int signature = metal <= 0
               ? 0
               : (metal == 31 ? 1000 : metal + (rect != null ? 32 * (1 + (int)rect[4]) : 0));
            // Signatures: 0 for no metal, 1000 for BODY, otherwise the id plus 32 times (1 + the
            // rectangle's fifth value). Iron without a rectangle gives 1, with the anvil rectangle
            // 1 + 32 = 33, and with the steelandflint rectangle 1 + 64 = 65.
            Integer last = uploaded.get(program);
            if (last == null || last != signature) {
               uploaded.put(program, signature);
               if (metal > 0 && metal < PARAMS.length && PARAMS[metal] != null) {
                  float[] params = PARAMS[metal];
                  float[] tint = TINTS[metal];
                  GL20.glUniform4f(locs[0], params[0], params[1], params[2], params[3]);
                  if (locs[1] >= 0) {
                     GL20.glUniform4f(locs[1], tint[0], tint[1], tint[2], tint[3]);
                  }

                  if (locs[2] >= 0) {
                     // With no rectangle, gpMetalC is cleared to zeros so a rectangle from an
                     // earlier draw does not carry over.
                     if (rect != null) {
                        GL20.glUniform4f(locs[2], rect[0], rect[1], rect[2], rect[3]);
                     } else {
                        GL20.glUniform4f(locs[2], 0.0F, 0.0F, 0.0F, 0.0F);
                     }
                  }
               } else {
                  // BODY (31) lies past the 16 PARAMS slots and lands here with a fourth value of
                  // -1. A zero, unknown or undefined id clears gpMetalA to all zeros.
                  GL20.glUniform4f(locs[0], 0.0F, 0.0F, 0.0F, metal == 31 ? -1.0F : 0.0F);
               }
            }
         }
      }
   }

   /**
    * Returns -1 when the program lacks the uniform, and callers treat that as "skip this write".
    */
   private static int location(Program program, String name) {
      Uniform uniform = program.getUniformByName(name);
      return uniform != null ? uniform.getLocation() : -1;
   }

   static {
      // Defines ids 1 to 15 with their material bytes; "metal" and "alloy" are then added as name
      // aliases for iron's id 1.
      define(1, 0.56F, 0.57F, 0.58F, 0.42F, null, "iron", 11, 93, 94);
      define(2, 0.63F, 0.64F, 0.66F, 0.3F, null, "steel", 9);
      define(3, 1.0F, 0.77F, 0.34F, 0.24F, new float[]{48.0F, 8.0F, 0.3F}, "gold", 7);
      define(4, 0.95F, 0.93F, 0.88F, 0.22F, null, "silver", 8);
      define(5, 0.95F, 0.64F, 0.54F, 0.32F, new float[]{17.0F, 6.0F, 0.28F}, "copper", 10);
      define(6, 0.8F, 0.58F, 0.36F, 0.36F, new float[]{40.0F, 4.0F, 0.3F}, "bronze", 31);
      define(7, 0.91F, 0.78F, 0.42F, 0.28F, new float[]{48.0F, 8.0F, 0.3F}, "brass", 30);
      define(8, 0.58F, 0.59F, 0.62F, 0.55F, null, "lead", 12);
      define(9, 0.66F, 0.68F, 0.7F, 0.4F, null, "zinc", 13);
      define(10, 0.75F, 0.76F, 0.78F, 0.34F, null, "tin", 34);
      define(11, 0.45F, 0.52F, 0.66F, 0.24F, null, "adamantine", 56);
      define(12, 0.78F, 0.66F, 0.46F, 0.22F, null, "glimmersteel", 57);
      define(13, 0.72F, 0.26F, 0.18F, 0.22F, new float[]{11.0F, 8.0F, 0.45F}, "seryll", 67);
      define(14, 0.75F, 0.78F, 0.85F, 0.24F, null, "moonmetal", 95);
      define(15, 0.95F, 0.85F, 0.55F, 0.24F, new float[]{48.0F, 8.0F, 0.3F}, "electrum", 96);
      BY_NAME.put("metal", 1);
      BY_NAME.put("alloy", 1);
      stack = new ThreadLocal<int[]>() {
         @Override
         protected int[] initialValue() {
            // Slot 0 holds the depth, which leaves 16 entry slots.
            return new int[17];
         }
      };
      nameCache = new ConcurrentHashMap<>();
      EXCLUDE = new HashMap<>();
      EXCLUDE.put("anvil_256.dds", new float[]{0.5F, 0.0F, 1.0F, 1.0F, 0.0F});
      EXCLUDE.put("steelandflint.dds", new float[]{0.27F, 0.0F, 1.0F, 0.86F, 1.0F});
      textureRects = Collections.synchronizedMap(new WeakHashMap<>());
      locations = new IdentityHashMap<>();
      uploaded = new IdentityHashMap<>();
      bodyAtlases = new ConcurrentHashMap<>();
      surfaceAtlases = new ConcurrentHashMap<>();
   }

   private MetalSurfaces() {
   }
}

/*
 * Swaps the vanilla multiply tint for a "true" dye on near-white or grey dye colours. The Java
 * side works out a weight and stores it in the colour's alpha as 4 + weight, and the shader code
 * recognises any alpha above 3.5 as this tag. The entry points for structures, ground items,
 * vehicles, secondary and equipment colours each pick a strength and leave already tagged colours
 * alone. forPass removes the tag outside the deferred normal pass. The GLSL strings read the
 * weight back and blend between a dark albedo and a set brightness, using variables the host
 * shader must already declare.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Queue;

import java.util.Locale;

public final class TrueWhiteDye {
   static final float FLAG = 4.0F;
   private static final float RAMP = 0.15F;
   private static final float BLACK_ALBEDO = 0.03F;

   private TrueWhiteDye() {
   }

   /**
    * Smoothstep on the darkest channel between threshold - 0.15 and threshold. For example, with a
    * threshold of 0.9 the ramp is 0.75 to 0.9, so a darkest channel of 0.825 gives t = 0.5 and a
    * result of 0.5.
    */
   static float whiteness(float r, float g, float b) {
      float hi = SkloGraphics.trueWhiteDyeThreshold;
      float lo = hi - 0.15F;
      float t = (Math.min(r, Math.min(g, b)) - lo) / (hi - lo);
      t = Math.max(0.0F, Math.min(1.0F, t));
      return t * t * (3.0F - 2.0F * t);
   }

   /**
    * Full weight while chroma (max minus min channel) is at or below the setting, falling to 0 at
    * twice it. With a setting of 0.1, chroma 0.15 gives t = 0.5 and so 0.5. The 0.01 floor keeps a
    * zero setting from dividing by zero.
    */
   static float greyness(float r, float g, float b) {
      float full = Math.max(0.0F, SkloGraphics.trueWhiteDyeGreyChroma);
      float chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
      float t = 1.0F - (chroma - full) / Math.max(full, 0.01F);
      t = Math.max(0.0F, Math.min(1.0F, t));
      return t * t * (3.0F - 2.0F * t);
   }

   static float weight(float r, float g, float b) {
      return Math.max(whiteness(r, g, b), greyness(r, g, b));
   }

   private static float clamp01(float v) {
      return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
   }

   /**
    * Returns vanilla when the feature is off or the weight is below 0.004. Otherwise it returns
    * the clamped raw colour with alpha 4 + weight: a weight of 0.5 at strength 1 gives alpha 4.5.
    */
   public static Color tag(Color vanilla, float r, float g, float b, float strength) {
      if (!SkloGraphics.useTrueWhiteDye) {
         return vanilla;
      } else {
         float w = weight(r, g, b) * clamp01(strength);
         return w < 0.004F ? vanilla : new Color(clamp01(r), clamp01(g), clamp01(b), 4.0F + w);
      }
   }

   public static boolean isTagged(Color c) {
      // The 3.5 cut-off matches the shader's own dye.a < 3.5 test, so both sides agree on what
      // counts as tagged.
      return c != null && c.a > 3.5F;
   }

   public static Color structure(Color raw, Color vanilla) {
      return raw != null && !isTagged(vanilla) ? tag(vanilla, raw.r, raw.g, raw.b, 1.0F) : vanilla;
   }

   public static Color groundItem(Color raw, Color vanilla) {
      // The raw alpha is used as the strength, so a weak ground-item colour gets a weaker true
      // dye.
      return raw != null && !isTagged(vanilla) ? tag(vanilla, raw.r, raw.g, raw.b, raw.a) : vanilla;
   }

   public static Color vehicle(Color vanilla, float r, float g, float b, float a) {
      // A negative red or a non-positive alpha means there is no colour to tag.
      if (r < 0.0F || a <= 0.0F || isTagged(vanilla)) {
         return vanilla;
      } else {
         Color base;
         // Grey inputs are pulled toward 0.5 by 1 - 0.8a. Other colours are brightened by (1 - a)
         // * 0.39 + 0.11: 0.11 at a = 1 and 0.5 at a = 0. The result becomes the untagged base
         // that tag returns when the weight is too small.
         if (r == g && r == b) {
            float weightedA = a * 0.8F;
            base = new Color(
               r * weightedA + (1.0F - weightedA) * 0.5F,
               g * weightedA + (1.0F - weightedA) * 0.5F,
               b * weightedA + (1.0F - weightedA) * 0.5F,
               1.0F
            );
         } else {
            float aFactor = (1.0F - a) * 0.39F + 0.11F;
            base = new Color(r + aFactor, g + aFactor, b + aFactor, 1.0F);
         }

         return tag(base, r, g, b, a);
      }
   }

   public static Color secondary(Color raw) {
      return raw != null && !isTagged(raw) ? tag(raw, raw.r, raw.g, raw.b, raw.a) : raw;
   }

   public static Color equipment(Color raw) {
      if (raw == null || isTagged(raw)) {
         return raw;
      } else {
         // Colours at full white in every channel stay untagged and keep the vanilla look.
         return raw.r >= 0.999F && raw.g >= 0.999F && raw.b >= 0.999F ? raw : tag(raw, raw.r, raw.g, raw.b, 1.0F);
      }
   }

   public static Color forPass(Color c, Queue queue, ModelRenderMode mode) {
      if (!isTagged(c)) {
         return c;
      } else {
         // Any pass other than normal rendering in a deferred, non-reflection queue gets the same
         // colour with alpha 1. This keeps alpha values above 1 confined to that one pass.
         return mode != ModelRenderMode.RENDER_NORMAL || queue == null || !queue.isDeferred() || queue.isReflection() ? new Color(c.r, c.g, c.b, 1.0F) : c;
      }
   }

   private static String formatFloat(float v) {
      return String.format(Locale.ROOT, "%.4f", v);
   }

   /**
    * Builds the shared GLSL helpers. The luma weights are the Rec. 601 ones. The ratio of texel
    * luma to blurred luma, mixed in by the detail setting and clamped to 0.35 to 1.1, brings back
    * texture detail. The dye maps linearly from albedo 0.03 to the brightness setting, which is
    * kept within 0.1 to 1. Specular values above 1 pass through gpDyeSpecular unchanged.
    */
   public static String functions() {
      float detail = clamp01(SkloGraphics.trueWhiteDyeDetail);
      float bright = Math.max(0.1F, Math.min(1.0F, SkloGraphics.trueWhiteDyeBrightness));
      return "vec3 gpTrueDye(vec3 dye, vec3 texel, vec3 blur) {\n    float gpL = dot(texel, vec3(0.299, 0.587, 0.114));\n    float gpB = max(dot(blur, vec3(0.299, 0.587, 0.114)), 0.03);\n    float gpD = clamp(mix(1.0, gpL / gpB, "
         + formatFloat(detail)
         + "), 0.35, 1.1);\n    return clamp(mix(vec3("
         + formatFloat(0.03F)
         + "), vec3("
         + formatFloat(bright)
         + "), dye) * gpD, 0.0, 1.0);\n}\nfloat gpDyeWeight(vec4 dye, float m) {\n    return dye.a < 3.5 ? 0.0 : clamp(dye.a - 4.0, 0.0, 1.0) * m;\n}\nvec4 gpApplyDye(vec4 c, vec3 texel, vec3 blur, vec4 dye, float m) {\n    float gpW = gpDyeWeight(dye, m);\n    if (gpW <= 0.0) return c;\n    c.rgb = mix(c.rgb, gpTrueDye(dye.rgb, texel, blur), gpW);\n    return c;\n}\nfloat gpRarityScale(vec3 dyed, vec3 texel, float w) {\n    float gpR = clamp(dot(dyed, vec3(0.299, 0.587, 0.114)) / max(dot(texel, vec3(0.299, 0.587, 0.114)), 0.05), 0.0, 1.0);\n    return mix(1.0, gpR, clamp(w, 0.0, 1.0));\n}\nfloat gpDyeSpecular(float specular, float w) {\n    return specular <= 1.0 ? specular * mix(1.0, "
         + formatFloat(clamp01(SkloGraphics.trueWhiteDyeSpecular))
         + ", clamp(w, 0.0, 1.0)) : specular;\n}\n";
   }

   /**
    * The primary dye is weighted by mask.r * (1 - mask.b) and the secondary dye by mask.b. The
    * blur is the texture sampled with a mip bias of 4. The gbuffer variant uses texture(), reads
    * the secondary colour from the instancing input when present, and also scales specular and
    * rarity by the combined weight.
    */
   public static String maskedApply(boolean gbuffer) {
      String sample = gbuffer ? "texture(tex0, _texcoord, 4.0).rgb" : "texture2D(tex0, _texcoord, 4.0).rgb";
      String texel = gbuffer ? "tex.rgb" : "texC.rgb";
      String sec = gbuffer
         ? "\n#ifdef USE_INSTANCING\n    vec4 gpSec = _secondaryColor;\n#else\n    vec4 gpSec = secondarycolor;\n#endif\n"
         : "\n    vec4 gpSec = secondarycolor;\n";
      return "vec4 finalColor = finalTex * actualColor;"
         + sec
         + "    if (_color.a > 3.5 || gpSec.a > 3.5) {\n        vec3 gpBlur = "
         + sample
         + ";\n        float gpMp = mask.r * (1.0 - mask.b);\n        finalColor = gpApplyDye(finalColor, "
         + texel
         + ", gpBlur, _color, gpMp);\n        finalColor = gpApplyDye(finalColor, "
         + texel
         + ", gpBlur, gpSec, mask.b);\n        finalColor.a = finalTex.a;\n"
         + (
            gbuffer
               ? "        sseResult.r = gpDyeSpecular(sseResult.r, gpDyeWeight(_color, gpMp) + gpDyeWeight(gpSec, mask.b));\n        rarityColor *= gpRarityScale(finalColor.rgb, "
                  + texel
                  + ", gpDyeWeight(_color, gpMp) + gpDyeWeight(gpSec, mask.b));\n"
               : ""
         )
         + "    }\n";
   }

   /**
    * Estimates the lighting already baked into diffuseOut as a ratio against tex * colour (rarity
    * removed, clamped to 0 to 1). It then applies that ratio to the true-dyed colour and adds back
    * rarity scaled by gpRarityScale.
    */
   public static String staticApply() {
      return "if (_color.a > 3.5) {\n        vec3 gpBase = tex.rgb * _color.rgb;\n        float gpShade = clamp(dot(diffuseOut.rgb - rarityColor, vec3(1.0)) / max(dot(gpBase, vec3(1.0)), 0.001), 0.0, 1.0);\n        vec3 gpTrue = gpApplyDye(vec4(gpBase, 1.0), tex.rgb, texture(tex0, _texcoord, 4.0).rgb, _color, 1.0).rgb;\n        diffuseOut.rgb = gpTrue * gpShade + rarityColor * gpRarityScale(gpTrue, tex.rgb, gpDyeWeight(_color, 1.0));\n        sseResult.r = gpDyeSpecular(sseResult.r, gpDyeWeight(_color, 1.0));\n    }\n    normalOut = vec4(normalize(normal), 1);";
   }
}

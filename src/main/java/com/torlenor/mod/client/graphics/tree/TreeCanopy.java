/*
 * Derives a 16-float crown description from each tree model's bounds and caches it per model. It
 * publishes the crown through a thread-local between beginPretty and endPretty, and callers read
 * it with crownFor. upload sends the crown, plus throttled sun and flutter values, as uniforms to
 * each primitive's shader. It caches uniform locations per program and skips re-uploading what
 * each program already has. The string methods return GLSL snippets that consume those uniforms
 * for leaf detection, leaf flutter, and canopy lighting. Lighting uses either a baked volume
 * texture or an analytic ray-ellipsoid test.
 */
package com.torlenor.mod.client.graphics.tree;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.TreePosition;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.mesh.Tiles;
import com.torrodex.mesh.TreeData;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class TreeCanopy {

   private static final Logger logger = Logger.getLogger(TreeCanopy.class.getName());

   // Texture unit the canopy volume texture is bound to.
   public static final int VOLUME_UNIT = 15;

   /**
    * This is a sentinel cached for models that can never have a crown, such as bushes or
    * degenerate bounds, so they are not rebuilt. A null result instead means the crown is retried
    * later.
    */
   private static final float[] NO_CROWN = new float[0];

   /**
    * Sun and flutter values are refreshed at most once every 4 ms.
    */
   private static final long UPDATE_INTERVAL_NANOS = 4_000_000L;

   /**
    * This is the time origin for the flutter clock.
    */
   private static final long START_NANOS = System.nanoTime();

   /**
    * Holds the crown of the tree currently being drawn on this thread. It is set by beginPretty
    * and cleared by endPretty.
    */
   private static final ThreadLocal<float[]> current = new ThreadLocal<>();

   /**
    * The map is keyed by object identity, so each model wrapper instance gets its own entry
    * regardless of equals.
    */
   private static final Map<Object, float[]> crowns = Collections.synchronizedMap(new IdentityHashMap<>());

   /**
    * Caches uniform locations per shader program. Entries are never removed.
    */
   private static final Map<Program, Locations> programs = new IdentityHashMap<>();

   private static Field modelField;
   /**
    * Once set, model lookup is disabled for the rest of the run.
    */
   private static boolean reflectionFailed = false;

   private static boolean valuesUpdated = false;
   private static long lastUpdateNanos = 0;
   /**
    * Incremented by every refresh, so each program can tell whether its uploaded sun and flutter
    * uniforms are stale.
    */
   private static int valuesVersion = 0;
   private static float sunX;
   private static float sunY = 1f;
   private static float sunZ;
   private static float volumeOn;
   private static float flutterTime;
   private static float flutterAmplitude;

   /**
    * Holds per-program uniform state. A location of -1 means the uniform is absent. any gates all
    * uploads on gpCrownB being present. last is the identity of the crown array uploaded most
    * recently. version is the valuesVersion that was last uploaded.
    */
   private static final class Locations {
      int crownA = -1;
      int crownB = -1;
      int boxA = -1;
      int boxB = -1;
      int canopy = -1;
      int flutter = -1;
      boolean any;
      boolean active;
      float[] last;
      int version = -1;
   }

   private TreeCanopy() {
   }

   public static void beginPretty(TreePosition tp) {
      // The reset comes first, so every early return or failure leaves no stale crown from a
      // previous tree.
      current.set(null);
      if (!SkloGraphics.use3DCanopyLighting || TreeSsaoMask.isPlain(tp)) {
         return;
      }
      try {
         ModelResourceWrapper model = model(tp);
         if (model == null || !model.isLoaded()) {
            return;
         }
         float[] crown = crowns.get(model);
         // A null crown from buildCrown is not cached, so a missing tree type or bounds is retried
         // on the next call. NO_CROWN is cached but never published.
         if (crown == null) {
            crown = buildCrown(tp, model);
            if (crown == null) {
               return;
            }
            crowns.put(model, crown);
         }
         if (crown != NO_CROWN) {
            current.set(crown);
         }
      } catch (Throwable t) {
         current.set(null);
      }
   }

   public static void endPretty() {
      current.set(null);
   }

   public static float[] crownFor() {
      return current.get();
   }

   /**
    * Reads the private model field by reflection. The field is looked up once; if the lookup
    * fails, the feature is switched off for good and logged once.
    */
   private static ModelResourceWrapper model(TreePosition tp) throws Exception {
      if (reflectionFailed) {
         return null;
      }
      if (modelField == null) {
         try {
            modelField = ReflectionUtil.getField(TreePosition.class, "model");
         } catch (Exception e) {
            reflectionFailed = true;
            logger.severe("TreeCanopy: TreePosition.model not found, 3D canopy lighting disabled: " + e);
            return null;
         }
      }
      return (ModelResourceWrapper) ReflectionUtil.getPrivateField(tp, modelField);
   }

   /**
    * The returned layout has four groups. Indices 0–3 are the crown centre x, the centre height at
    * 62% of the model height, the centre z, and the horizontal radius. Indices 4–7 are the
    * vertical radius, the tree type ordinal, an enable flag of 1, and 0. Indices 8–11 are the box
    * minimum, and indices 12–15 are the reciprocal extents. For bounds x −2..2, z −1..3 and h
    * 0..10, this gives centre (0, 6.2, 1), radius 2, vertical radius 4.5, and reciprocals 0.25,
    * 0.1, 0.25.
    */
   private static float[] buildCrown(TreePosition tp, ModelResourceWrapper model) {
      Tiles.Tile tile = CellRenderable.world.getNearTerrainBuffer().getTileType(tp.getTileX(), tp.getTileY());
      if (tile == null || tile.isBush()) {
         return NO_CROWN;
      }
      TreeData.TreeType type = tile.getTreeType((byte) 0);
      ModelDataBounds bounds = model.getBounds();
      if (type == null || bounds == null) {
         return null;
      }

      float x0 = bounds.getX0();
      float x1 = bounds.getX1();
      float h0 = bounds.getH0();
      float h1 = bounds.getH1();
      // The bounds' Y axis supplies the horizontal z extent, and H supplies the height.
      float z0 = bounds.getY0();
      float z1 = bounds.getY1();
      float height = h1 - h0;
      if (height <= 0.01f || x1 <= x0 || z1 <= z0) {
         return NO_CROWN;
      }
      // The horizontal radius never drops below 0.25, even for thin models.
      float radius = Math.max(0.25f, 0.5f * Math.max(x1 - x0, z1 - z0));

      return new float[]{
              0.5f * (x0 + x1), h0 + 0.62f * height, 0.5f * (z0 + z1), radius, 0.45f * height, type.ordinal(), 1f, 0f,
              x0, h0, z0, 0f,
              1f / Math.max(x1 - x0, 0.001f), 1f / Math.max(height, 0.001f), 1f / Math.max(z1 - z0, 0.001f), 0f
      };
   }

   /**
    * Requires the primitive's program to be the one in use, because glUniform writes to the
    * current program. A crown is applied only for opaque primitives with a positive tree mask
    * while 3D canopy lighting is enabled. Otherwise, a previously active program has its crown
    * switched off.
    */
   public static void upload(Primitive primitive, float treeMask, float[] crown) {
      Program program = primitive.program;
      if (program == null) {
         return;
      }
      Locations locs = locations(program);
      if (!locs.any) {
         return;
      }

      float[] crownValues = (treeMask > 0f
              && primitive.blendmode == Primitive.BlendMode.OPAQUE
              && SkloGraphics.use3DCanopyLighting) ? crown : null;

      // NO_CROWN has length 0, so it also takes the disable path.
      if (crownValues != null && crownValues.length >= 16) {
         // The comparison is by identity, so drawing the same model repeatedly uploads the four
         // vectors only once.
         if (locs.last != crownValues) {
            if (locs.crownA >= 0) {
               GL20.glUniform4f(locs.crownA, crownValues[0], crownValues[1], crownValues[2], crownValues[3]);
            }
            if (locs.crownB >= 0) {
               GL20.glUniform4f(locs.crownB, crownValues[4], crownValues[5], crownValues[6], crownValues[7]);
            }
            if (locs.boxA >= 0) {
               GL20.glUniform4f(locs.boxA, crownValues[8], crownValues[9], crownValues[10], crownValues[11]);
            }
            if (locs.boxB >= 0) {
               GL20.glUniform4f(locs.boxB, crownValues[12], crownValues[13], crownValues[14], crownValues[15]);
            }
            locs.last = crownValues;
         }
         locs.active = true;

         int volume = DistantTreeImpostorBaker.getVolumeTexture();
         // This call may bump valuesVersion, which is why the version check follows it.
         updateValues(volume != 0);
         if (locs.version != valuesVersion) {
            if (locs.canopy >= 0) {
               GL20.glUniform4f(locs.canopy, sunX, sunY, sunZ, volumeOn);
            }
            if (locs.flutter >= 0) {
               GL20.glUniform4f(locs.flutter, flutterTime, flutterAmplitude, 0f, 0f);
            }
            locs.version = valuesVersion;
         }
         if (volume != 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + VOLUME_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, volume);
            // Texture unit 0 is restored so that later texture binds do not land on the volume
            // unit.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
         }
         return;
      }

      // Zeroing gpCrownB sets its z component to 0, which fails the shaders' gpCrownB.z > 0.5
      // test. Clearing last forces a full crown upload next time.
      if (locs.active) {
         if (locs.crownB >= 0) {
            GL20.glUniform4f(locs.crownB, 0f, 0f, 0f, 0f);
         }
         locs.active = false;
         locs.last = null;
      }
   }

   private static Locations locations(Program program) {
      Locations locs = programs.get(program);
      if (locs != null) {
         return locs;
      }
      locs = new Locations();
      locs.crownA = location(program, "gpCrownA");
      locs.crownB = location(program, "gpCrownB");
      locs.boxA = location(program, "gpBoxA");
      locs.boxB = location(program, "gpBoxB");
      locs.canopy = location(program, "gpCanopy");
      locs.flutter = location(program, "gpFlutter");
      // Only gpCrownB decides whether the program takes part, because its z component is the
      // on/off flag.
      locs.any = locs.crownB >= 0;

      int sampler = location(program, "gpCanopyVol");
      if (sampler >= 0) {
         // The sampler is pointed at VOLUME_UNIT once, when the program is first seen, so it also
         // needs the program to be in use at that moment.
         GL20.glUniform1i(sampler, VOLUME_UNIT);
      }
      programs.put(program, locs);
      return locs;
   }

   private static int location(Program program, String name) {
      Uniform uniform = program.getUniformByName(name);
      return uniform != null ? uniform.getLocation() : -1;
   }

   /**
    * These declarations pair with vertexMain, which writes the five outputs read by fragmentMain.
    */
   public static String vertexDeclarations() {
      return "uniform vec4 playerpos;\n"
              + "uniform sampler2D tex0;\n"
              + "uniform vec4 gpCrownA;\n"
              + "uniform vec4 gpCrownB;\n"
              + "uniform vec4 gpBoxA;\n"
              + "uniform vec4 gpBoxB;\n"
              + "uniform vec4 gpCanopy;\n"
              + "uniform vec4 gpFlutter;\n"
              + "out float _gpLeaf;\n"
              + "out vec3 _gpQ;\n"
              + "out vec3 _gpBox;\n"
              + "out vec3 _gpSunL;\n"
              + "out vec3 _gpCrownN;\n";
   }

   /**
    * The snippet starts mid-statement, so it is meant to follow an existing prefix. It detects
    * leaves by averaging alpha over a 4×4 grid at a coarse mip level; for a 512 texture that is
    * level 6. A vertex counts as leaf when the average is ≤ 0.97 and its own texel alpha is ≤ 0.9.
    * Flutter displacement is computed in world space and mapped back through the inverse model
    * matrix. _gpQ holds unit-ellipsoid coordinates, _gpBox holds 0..1 box coordinates, and
    * _gpCrownN is the ellipsoid gradient in world space.
    */
   public static String vertexMain() {
      return "_viewpos = normalize(playerpos.xyz - _worldpos.xyz);\n"
              + "    _gpLeaf = 0.0;\n"
              + "    _gpQ = vec3(0.0);\n"
              + "    _gpBox = vec3(0.5);\n"
              + "    _gpSunL = vec3(0.0, 1.0, 0.0);\n"
              + "    _gpCrownN = vec3(0.0, 1.0, 0.0);\n"
              + "    if (gpCrownB.z > 0.5) {\n"
              + "        vec2 _gpTs = vec2(textureSize(tex0, 0));\n"
              + "        float _gpLvl = max(floor(log2(max(max(_gpTs.x, _gpTs.y), 1.0))) - 3.0, 0.0);\n"
              + "        float _gpCov = 0.0;\n"
              + "        for (int _gj = 0; _gj < 4; _gj++) {\n"
              + "            for (int _gi = 0; _gi < 4; _gi++) {\n"
              + "                _gpCov += textureLod(tex0, (vec2(float(_gi), float(_gj)) + 0.5) * 0.25, _gpLvl).a;\n"
              + "            }\n"
              + "        }\n"
              + "        _gpLeaf = step(_gpCov * 0.0625, 0.97) * step(textureLod(tex0, TexCoord, 0.0).a, 0.9);\n"
              + "        {\n"
              + "#ifdef USE_INSTANCING\n"
              + "            mat4 _gpM = instances[gl_InstanceID].model;\n"
              + "            mat4 _gpMvp = instances[gl_InstanceID].mvp;\n"
              + "#else\n"
              + "            mat4 _gpM = modelMatrix;\n"
              + "            mat4 _gpMvp = mvp;\n"
              + "#endif\n"
              + "            vec3 _gpR = max(vec3(gpCrownA.w, gpCrownB.x, gpCrownA.w), vec3(0.05));\n"
              + "            vec3 _gpP = Position;\n"
              + "            if (gpFlutter.y > 0.0 && _gpLeaf > 0.5) {\n"
              + "                float _gpRad = clamp(length((Position.xz - gpCrownA.xz) / _gpR.x), 0.15, 1.25);\n"
              + "                float _gpHt = clamp((Position.y - gpBoxA.y) * gpBoxB.y, 0.0, 1.0);\n"
              + "                mat3 _gpMf = mat3(_gpM);\n"
              + "                float _gpScale = max(length(_gpMf[1]), 1e-3);\n"
              + "                vec3 _gpPh = Position * _gpScale * vec3(3.7, 2.9, 4.1);\n"
              + "                float _gpT = gpFlutter.x;\n"
              + "                float _gpGust = 0.6 + 0.4 * sin(_gpT * 0.83 + (_gpPh.x + _gpPh.z) * 0.11) * sin(_gpT * 0.37 + _gpPh.y * 0.07 + 1.3);\n"
              + "                float _gpAmp = gpFlutter.y * smoothstep(0.15, 0.9, _gpRad) * (0.4 + 0.6 * _gpHt) * _gpGust / 1.5;\n"
              + "                vec3 _gpDw = vec3(\n"
              + "                    sin(_gpT * 7.3 + _gpPh.x + _gpPh.y) + 0.5 * sin(_gpT * 13.1 + _gpPh.z * 1.7),\n"
              + "                    0.5 * sin(_gpT * 9.1 + _gpPh.z + _gpPh.x),\n"
              + "                    sin(_gpT * 6.1 + _gpPh.y + _gpPh.z) + 0.5 * sin(_gpT * 11.7 + _gpPh.x * 1.3)) * _gpAmp;\n"
              + "                _gpP += inverse(_gpMf) * _gpDw;\n"
              + "                gl_Position = _gpMvp * vec4(_gpP, 1.0);\n"
              + "                _worldpos = (_gpM * vec4(_gpP, 1.0)).xyz;\n"
              + "                _viewpos = normalize(playerpos.xyz - _worldpos.xyz);\n"
              + "            }\n"
              + "            _gpQ = (_gpP - gpCrownA.xyz) / _gpR;\n"
              + "            _gpBox = (_gpP - gpBoxA.xyz) * gpBoxB.xyz;\n"
              + "            mat3 _gpM3 = mat3(_gpM);\n"
              + "            vec3 _gpG = _gpQ / _gpR;\n"
              + "            _gpCrownN = dot(_gpG, _gpG) > 1e-8 ? _gpM3 * _gpG : vec3(0.0, 1.0, 0.0);\n"
              + "            _gpSunL = transpose(_gpM3) * gpCanopy.xyz;\n"
              + "        }\n"
              + "    }";
   }

   public static String fragmentDeclarations() {
      int rows = 16;
      // The ring direction constants below are written as two vec4 pairs, which fits exactly eight
      // lights.
      if (DistantTreeImpostorBaker.ringLights() != 8) {
         throw new IllegalStateException("TreeCanopy expects 8 ring lights, baker has " + DistantTreeImpostorBaker.ringLights());
      }
      String[] xs = new String[2];
      String[] zs = new String[2];
      for (int half = 0; half < 2; half++) {
         StringBuilder x = new StringBuilder();
         StringBuilder z = new StringBuilder();
         for (int k = 0; k < 4; k++) {
            float[] r = DistantTreeImpostorBaker.ringLightToward(half * 4 + k);
            x.append(k == 0 ? "" : ", ").append(glsl(r[0]));
            z.append(k == 0 ? "" : ", ").append(glsl(r[1]));
         }
         xs[half] = x.append(");").toString();
         zs[half] = z.append(");").toString();
      }
      // _gpVolume reads a 768×256 atlas. It has three groups g of 16 slices, each 16 texels wide,
      // plus one 16-row band per tree type row, clamped to 0..15. It blends two z slices by hand.
      // For c.z = 0.5, t.z = 8, s = 7.5, slices 7 and 8 are read, and f = 0.5. Clamping t to
      // 0.5..15.5 keeps samples inside a slice.
      return "uniform vec4 sse;\n"
              + "uniform vec4 gpCrownA;\n"
              + "uniform vec4 gpCrownB;\n"
              + "uniform vec4 gpCanopy;\n"
              + "uniform sampler2D gpCanopyVol;\n"
              + "in float _gpLeaf;\n"
              + "in vec3 _gpQ;\n"
              + "in vec3 _gpBox;\n"
              + "in vec3 _gpSunL;\n"
              + "in vec3 _gpCrownN;\n"
              + "const vec4 _gpRingX0 = vec4(" + xs[0] + "\n"
              + "const vec4 _gpRingX1 = vec4(" + xs[1] + "\n"
              + "const vec4 _gpRingZ0 = vec4(" + zs[0] + "\n"
              + "const vec4 _gpRingZ1 = vec4(" + zs[1] + "\n"
              + "vec4 _gpVolume(float g, vec3 c, float row) {\n"
              + "    const float N = " + glsl(16) + ";\n"
              + "    vec3 t = clamp(clamp(c, 0.0, 1.0) * N, vec3(0.5), vec3(N - 0.5));\n"
              + "    float s = t.z - 0.5;\n"
              + "    float s0 = floor(s);\n"
              + "    float f = s - s0;\n"
              + "    float s1 = min(s0 + 1.0, N - 1.0);\n"
              + "    vec2 size = vec2(" + glsl(16 * 16 * 3) + ", " + glsl(16 * rows) + ");\n"
              + "    float y = clamp(row, 0.0, " + glsl(rows - 1) + ") * N + t.y;\n"
              + "    vec4 a = textureLod(gpCanopyVol, vec2(g * N * N + s0 * N + t.x, y) / size, 0.0);\n"
              + "    vec4 b = textureLod(gpCanopyVol, vec2(g * N * N + s1 * N + t.x, y) / size, 0.0);\n"
              + "    return mix(a, b, f);\n"
              + "}\n";
   }

   /**
    * impostorDomeBlend is clamped to 0..1 and baked into the source text, so changing it takes
    * effect only when this snippet is rebuilt.
    */
   public static String fragmentMain(boolean impostorCode) {
      // The normal is 70% crown normal and 30% surface normal, with the surface normal flipped
      // into the crown's hemisphere first.
      return "if (gpCrownB.z > 0.5 && _gpLeaf > 0.5) {\n"
              + "        vec3 _gpCn = length(_gpCrownN) > 1e-5 ? normalize(_gpCrownN) : vec3(0.0, 1.0, 0.0);\n"
              + "        vec3 _gpLn = normalize(normal);\n"
              + "        if (!(dot(_gpLn, _gpLn) > 0.5)) _gpLn = _gpCn;\n"
              + "        if (dot(_gpLn, _gpCn) < 0.0) _gpLn = -_gpLn;\n"
              + "        vec3 _gpN = normalize(mix(_gpCn, _gpLn, 0.3));\n"
              + "        _gpN = normalize(mix(_gpN, vec3(0.0, 1.0, 0.0), " + glsl(Math.max(0f, Math.min(1f, SkloGraphics.impostorDomeBlend))) + "));\n"
              + "        float _gpSl = length(_gpSunL);\n"
              + "        vec3 _gpS = _gpSl > 1e-5 ? _gpSunL / _gpSl : vec3(0.0, 1.0, 0.0);\n"
              + "        float _gpAmb = 1.0;\n"
              + "        float _gpVis = 1.0;\n"
              + "        if (gpCanopy.w > 0.5) {\n"
              + "            vec4 _gpV0 = _gpVolume(0.0, _gpBox, gpCrownB.y);\n"
              + "            vec4 _gpV1 = _gpVolume(1.0, _gpBox, gpCrownB.y);\n"
              + "            vec4 _gpV2 = _gpVolume(2.0, _gpBox, gpCrownB.y);\n"
              + "            float _gpShl = length(_gpS.xz);\n"
              + "            vec2 _gpSh = _gpShl > 1e-4 ? _gpS.xz / _gpShl : vec2(0.0);\n"
              + "            vec4 _gpW0 = max(_gpRingX0 * _gpSh.x + _gpRingZ0 * _gpSh.y, 0.0);\n"
              + "            vec4 _gpW1 = max(_gpRingX1 * _gpSh.x + _gpRingZ1 * _gpSh.y, 0.0);\n"
              + "            _gpW0 *= _gpW0;\n"
              + "            _gpW0 *= _gpW0;\n"
              + "            _gpW1 *= _gpW1;\n"
              + "            _gpW1 *= _gpW1;\n"
              + "            float _gpWs = dot(_gpW0, vec4(1.0)) + dot(_gpW1, vec4(1.0));\n"
              + "            float _gpRing = _gpWs > 1e-4 ? (dot(_gpW0, _gpV0) + dot(_gpW1, _gpV1)) / _gpWs : _gpV2.x;\n"
              + "            _gpVis = mix(_gpRing, _gpV2.x, smoothstep(" + glsl(DistantTreeImpostorBaker.ringLightElevationSine()) + ", 0.95, _gpS.y));\n"
              + "            _gpAmb = _gpV2.y;\n"
              + "        } else {\n"
              + "            vec3 _gpR = max(vec3(gpCrownA.w, gpCrownB.x, gpCrownA.w), vec3(0.05));\n"
              + "            vec3 _gpDe = normalize(_gpS / _gpR);\n"
              + "            float _gpB = dot(_gpQ, _gpDe);\n"
              + "            float _gpDisc = _gpB * _gpB - (dot(_gpQ, _gpQ) - 1.0);\n"
              + "            float _gpLen = 0.0;\n"
              + "            if (_gpDisc > 0.0) {\n"
              + "                float _gpSq = sqrt(_gpDisc);\n"
              + "                _gpLen = max(0.0, (-_gpB + _gpSq) - max(-_gpB - _gpSq, 0.0));\n"
              + "            }\n"
              + "            _gpVis = exp(-1.6 * _gpLen);\n"
              + "            _gpAmb = smoothstep(0.1, 1.0, length(_gpQ)) * mix(0.75, 1.0, smoothstep(-0.9, 0.4, _gpQ.y));\n"
              + "        }\n"
              + "        diffuseOut.rgb *= 0.55 + 0.45 * clamp(_gpAmb, 0.0, 1.0);\n"
              + "        normalOut = vec4(_gpN, 1.0);\n"
              + (impostorCode ? "        sseResult.b = -(258.0 + clamp(_gpVis, 0.0, 1.0) * 0.999);\n" : "")
              + "    }\n"
              + "    sseOut = sseResult;";
   }

   private static String glsl(float v) {
      String s = Float.toString(v);
      return (s.contains(".") || s.contains("E")) ? s : s + ".0";
   }

   /**
    * Returns an integer as a GLSL float literal; for example, 16 becomes "16.0".
    */
   private static String glsl(int v) {
      return v + ".0";
   }

   private static void updateValues(boolean volumeReady) {
      long now = System.nanoTime();
      float volumeFlag = volumeReady ? 1f : 0f;

      // The first call always refreshes. After that, a refresh happens only after the 4 ms
      // interval or when volume readiness changes.
      if (valuesUpdated
              && now - lastUpdateNanos < UPDATE_INTERVAL_NANOS
              && volumeFlag == volumeOn) {
         return;
      }
      valuesUpdated = true;
      lastUpdateNanos = now;

      FloatBuffer sun = TreeWind.sunDirection();
      sunX = sun.get(0);
      sunY = sun.get(1);
      sunZ = sun.get(2);
      volumeOn = volumeFlag;

      // Wrapping at 3600 s keeps the time small enough for the shader's sine arguments to stay
      // precise.
      flutterTime = ((now - START_NANOS) / 1_000_000_000f) % 3600f;

      float wind = 0f;
      // Any failure reading the weather leaves wind at 0.
      try {
         wind = Math.min(1f, Math.abs(Weather.getInstance().windForce));
      } catch (Throwable ignored) {
      }
      // The amplitude runs from 0.6 to 1.4 times the strength. For example, strength 1 with wind
      // 0.5 gives 1.0.
      flutterAmplitude = SkloGraphics.treeLeafFlutter
              ? Math.max(0f, SkloGraphics.treeLeafFlutterStrength) * (0.6f + 0.8f * wind)
              : 0f;

      valuesVersion++;
   }
}

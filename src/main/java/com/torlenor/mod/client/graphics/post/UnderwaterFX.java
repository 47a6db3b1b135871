/*
 * Runs a full-screen underwater post-process shader when the camera's near lens plane may reach
 * the water surface, and returns the shader's output texture in place of the scene texture. Each
 * frame, render checks readiness and the user setting, then renderInternal does the work. It
 * rebuilds the eye position and view direction from the inverse projection-view matrix and
 * estimates the wave height at the lens. Only then does it refill the uniform buffers that the
 * constructor bound by reference and draw one quad into a screen-sized FBO. A wet level fades the
 * effect out after surfacing, and any exception switches the pass off and returns the input
 * texture.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.TargetInit;
import com.torlenor.mod.client.graphics.sky.MoonLight;
import com.torlenor.mod.client.graphics.water.HullMask;
import com.torlenor.mod.client.graphics.water.OceanShelter;
import com.torlenor.mod.client.graphics.weather.RainState;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.renderer.terrain.AdvancedWaterRenderer;
import com.torrodex.client.renderer.terrain.WaterRenderer;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.BufferUtil;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;

public class UnderwaterFX {
   private static final Logger logger = Logger.getLogger(UnderwaterFX.class.getName());
   /**
    * Created lazily on first getInstance; creation is not synchronized.
    */
   private static UnderwaterFX instance;
   private final World world;
   private final WorldRender worldRender;
   private final DeferredRenderer deferredRenderer;
   private Program program;
   private ProgramBindings bindings;
   /**
    * Set true only by the constructor and only when it succeeds; a render exception clears it, and
    * no shown code sets it back.
    */
   private boolean ready;
   private boolean loggedFailure;
   private boolean loggedFirstRender;
   private FBO targetFbo;
   private Pipeline pipeline;
   private Queue queue;
   /**
    * Starting at -1 makes the first ensureTargets call always build the FBO.
    */
   private int targetWidth = -1;
   private int targetHeight = -1;
   /**
    * These buffers are bound by reference in the constructor, so rewriting their contents changes
    * the uniforms without rebinding; they must be left rewound after each write.
    */
   private final FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
   private final FloatBuffer invProjView = BufferUtil.newFloatBuffer(16);
   private final FloatBuffer skyProjView = BufferUtil.newFloatBuffer(16);
   private final FloatBuffer waveData0 = BufferUtil.newFloatBuffer(16);
   private final FloatBuffer gpTime = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer gpWater = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer skyCol = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer sunDir = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer sunCol = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer eyePos = BufferUtil.newFloatBuffer(4);
   private final FloatBuffer eyeFwd = BufferUtil.newFloatBuffer(4);
   private static final float LENS_DISTANCE = 0.4F;
   private final Matrix skyPV = new Matrix();
   private final Color skyColor = new Color();
   private Field waveDataField;
   private Field waterQualityField;
   /**
    * Four all-zero waves stand in when wave data is unavailable, giving a flat surface at height 0
    * and a maxAmp of 0.
    */
   private final float[][] zeroWaves = new float[4][4];
   private final long startNanos = System.nanoTime();
   /**
    * -1 marks that no frame has run yet, so the first frameDelta returns 0.
    */
   private long lastNanos = -1L;
   /**
    * 1 while the lens is submerged; after surfacing it falls linearly to 0 over about 2.5 seconds
    * of frames.
    */
   private float wet;

   public static UnderwaterFX getInstance() {
      if (instance == null) {
         instance = new UnderwaterFX();
      }
      return instance;
   }

   private UnderwaterFX() {
      // Needs CellRenderable.world to be set before the first getInstance call.
      this.world = CellRenderable.world;
      this.worldRender = this.world.getWorldRenderer();
      this.deferredRenderer = this.worldRender.getDeferredRenderer();

      try {
         this.program = Program.load("program.modUnderwater");
         this.bindings = new ProgramBindings();
         this.bindFloat("resolution", this.resolution);
         this.bindFloat("waveData0", this.waveData0);
         this.bindFloat("gpTime", this.gpTime);
         this.bindFloat("gpWater", this.gpWater);
         this.bindFloat("skyCol", this.skyCol);
         this.bindFloat("sunDir", this.sunDir);
         this.bindFloat("sunCol", this.sunCol);
         this.bindMatrix("invProjView", this.invProjView);
         this.bindMatrix("skyProjView", this.skyProjView);
         this.bindSampler("sceneTex", 0);
         this.bindSampler("depthTex", 1);
         this.bindSampler("skyOccTex", 2);
         this.bindFloat("eyePos", this.eyePos);
         this.bindFloat("eyeFwd", this.eyeFwd);
         // Hull-interior mask the shader samples on unit 3.
         HullMask.bindUniforms(this.program, this.bindings, 3);

         this.waveDataField = ReflectionUtil.getField(AdvancedWaterRenderer.class, "waveData");
         this.waveDataField.setAccessible(true);
         this.waterQualityField = ReflectionUtil.getField(AdvancedWaterRenderer.class, "waterQuality");
         this.waterQualityField.setAccessible(true);
         // ready needs both a loaded program and successful reflection, because an exception skips
         // this line.
         this.ready = this.program != null;
         logger.info("UnderwaterFX: program loaded=" + this.ready);
      } catch (Throwable t) {
         this.ready = false;
         logger.severe("UnderwaterFX: construction failed: " + t);
         t.printStackTrace();
      }

   }

   /**
    * Uniforms the shader lacks are skipped silently, so the shader may leave out any of these
    * names; values points at the caller's buffer.
    */
   private void bindFloat(String name, FloatBuffer value) {
      Uniform u = this.program.getUniformByName(name);
      if (u != null) {
         this.bindings.bindUniformFloat(u.getLocation(), u.getDimension(), u.getType()).values = value;
      }
   }

   private void bindMatrix(String name, FloatBuffer value) {
      Uniform u = this.program.getUniformByName(name);
      if (u != null) {
         this.bindings.bindUniformMatrix(u.getLocation(), u.getDimension(), u.getType()).values = value;
      }
   }

   /**
    * The unit numbers must match the p.texture indices set in renderInternal: scene 0, depth 1,
    * sky occlusion 2.
    */
   private void bindSampler(String name, int unit) {
      Uniform u = this.program.getUniformByName(name);
      if (u != null) {
         this.bindings.bindUniformSampler(u.getLocation(), unit);
      }
   }

   /**
    * Rebuilds the target only on a size change or when none exists; the old FBO is deleted first
    * so its GPU storage is released.
    */
   private void ensureTargets(int width, int height) {
      if (width != this.targetWidth || height != this.targetHeight || this.targetFbo == null) {
         if (this.targetFbo != null) {
            this.targetFbo.delete();
         }

         this.targetFbo = new FBO(width, height, false, true, false, false, false, 6408, new int[]{34842});
         boolean inited = TargetInit.init(this.targetFbo);
         // The pipeline is tied to the FBO, so the pipeline and its single queue are rebuilt along
         // with it.
         this.pipeline = new Pipeline(this.targetFbo);
         this.queue = new Queue(1, false);
         this.pipeline.addQueue(0, this.queue);
         this.targetWidth = width;
         this.targetHeight = height;
         logger.info("UnderwaterFX: createRenderTargets " + width + "x" + height + " init=" + inited);
      }
   }

   /**
    * Always returns a usable texture: either the shader output or sceneTex unchanged.
    */
   public Texture render(Texture sceneTex, int width, int height) {
      if (this.ready && SkloGraphics.useUnderwaterEffect) {
         try {
            return this.renderInternal(sceneTex, width, height);
         } catch (Throwable t) {
            // Logs only the first failure; clearing ready stops every later frame from retrying.
            if (!this.loggedFailure) {
               this.loggedFailure = true;
               logger.severe("UnderwaterFX: render failed, disabling: " + t);
               t.printStackTrace();
            }

            this.ready = false;
            return sceneTex;
         }
      } else {
         return sceneTex;
      }
   }

   private Texture renderInternal(Texture sceneTex, int width, int height) throws IllegalAccessException {
      // Called before any early return so lastNanos moves forward every processed frame; a gap
      // while disabled is capped by frameDelta at 0.25 s.
      float dt = this.frameDelta();
      // A negative player layer skips the effect and resets wet immediately, with no fade.
      if (this.world.getPlayerLayer() < 0) {
         this.wet = 0.0F;
         return sceneTex;
      } else {
         WaterRenderer waterRenderer = this.worldRender.getWaterRenderer();
         float[][] waves = this.zeroWaves;
         boolean wavesOn = false;
         if (waterRenderer instanceof AdvancedWaterRenderer) {
            float[][] wd = (float[][])this.waveDataField.get(waterRenderer);
            int quality = this.waterQualityField.getInt(waterRenderer);
            // Real waves are used only for the advanced renderer with at least four rows and a
            // non-zero quality; otherwise the surface stays flat.
            if (wd != null && wd.length >= 4 && quality != 0) {
               waves = wd;
               wavesOn = true;
            }
         }

         // Sum of absolute amplitudes (column 2) bounds the summed sine surface, e.g. amplitudes
         // 0.1, -0.05, 0.2, 0.05 give 0.4.
         float maxAmp = 0.0F;

         for(int i = 0; i < 4; ++i) {
            maxAmp += Math.abs(waves[i][2]);
         }

         // Component 2 of the engine time uniform drives the wave phase here and is also passed to
         // the shader in gpTime.x.
         float waveTime = StateUniformManager.get().getTime().get(2);
         FloatBuffer ipv = this.deferredRenderer.getInvProjView().getBuffer();
         float[] m = new float[16];

         for(int i = 0; i < 16; ++i) {
            m[i] = ipv.get(i);
         }

         // Rewinds the engine's buffer after the indexed reads so other users see it unchanged.
         ipv.rewind();
         // Column 2 of the inverse matrix (indices 8-11) is the image of clip direction (0,0,1,0),
         // which for a perspective projection is the camera position in homogeneous form. Dividing
         // by m[11] gives the eye, and a w near zero returns the scene untouched.
         if (Math.abs(m[11]) < 1.0E-12F) {
            return sceneTex;
         } else {
            double ex = (double)m[8] / (double)m[11];
            double ey = (double)m[9] / (double)m[11];
            double ez = (double)m[10] / (double)m[11];
            // With cx = cy = 0 this is the ray through the screen centre, which serves as the
            // forward unit vector.
            double[] fwd = farDir(m, 0, 0, ex, ey, ez);
            if (fwd == null) {
               return sceneTex;
            } else {
               // Lowest Y of the lens plane over the four frustum corners.
               float lensDist = 0.4F;
               // Starts at Double.MAX_VALUE, so if every corner ray is degenerate the plane counts
               // as far above the water and only wet can keep the effect on.
               double minPlaneY = 1.7976931348623157E308;

               for(int cy = -1; cy <= 1; cy += 2) {
                  for(int cx = -1; cx <= 1; cx += 2) {
                     double[] d = farDir(m, cx, cy, ex, ey, ez);
                     if (d != null) {
                        // along is the cosine between the corner ray and forward, floored at 0.05
                        // so steep corners don't divide by almost zero. planeY is where the ray
                        // meets the lens plane, e.g. d.y -0.5 and along 0.8 give ey - 0.25.
                        double along = Math.max(d[0] * fwd[0] + d[1] * fwd[1] + d[2] * fwd[2], 0.05D);
                        double planeY = ey + d[1] * (double)lensDist / along;
                        minPlaneY = Math.min(minPlaneY, planeY);
                     }
                  }
               }

               // Centre of the lens plane, 0.4 units along the view direction.
               double centerX = ex + fwd[0] * (double)lensDist;
               double centerY = ey + fwd[1] * (double)lensDist;
               double centerZ = ez + fwd[2] * (double)lensDist;
               double centerSurface = 0.0D;
               if (wavesOn) {
                  for(int i = 0; i < 4; ++i) {
                     double dx = (double)waves[i][0];
                     double dz = (double)waves[i][1];
                     double theta = dx * centerX + dz * centerZ;
                     double len = Math.sqrt(dx * dx + dz * dz);
                     // Evaluates the same four-sine surface at the lens centre: sin((dx*x +
                     // dz*z)*|(dx,dz)| + time*speed) * amplitude, summed over the waves.
                     centerSurface += Math.sin(theta * len + (double)waveTime * (double)waves[i][3]) * (double)waves[i][2];
                  }
               }

               // The 0.02 margin needs the lens centre clearly below the surface; the decay of
               // dt/2.5 per frame takes wet from 1 to 0 in 2.5 seconds.
               boolean submerged = centerY < centerSurface - 0.02D;
               if (submerged) {
                  this.wet = 1.0F;
               } else {
                  this.wet = Math.max(0.0F, this.wet - dt / 2.5F);
               }

               // Skips only when the whole lens plane is more than 0.05 above the highest possible
               // wave and wet is spent. For example, minPlaneY 0.6 against maxAmp 0.4 skips once
               // dry, because 0.6 > 0.45. Written as negations, so NaN values take the draw path.
               if (!(minPlaneY > (double)maxAmp + 0.05D) || !(this.wet <= 0.001F)) {
                  this.ensureTargets(width, height);
                  put4(this.eyePos, (float)ex, (float)ey, (float)ez, 1.0F);
                  // The w component carries the lens distance to the shader.
                  put4(this.eyeFwd, (float)fwd[0], (float)fwd[1], (float)fwd[2], lensDist);
                  this.resolution.clear();
                  this.resolution.put((float)width).put((float)height).rewind();
                  this.invProjView.clear();
                  this.invProjView.put(m).rewind();
                  this.waveData0.clear();

                  // Only the first four waves are packed, four floats each, so every row must hold
                  // at least four entries.
                  for(int i = 0; i < 4; ++i) {
                     this.waveData0.put(waves[i][0]).put(waves[i][1]).put(waves[i][2]).put(waves[i][3]);
                  }

                  this.waveData0.rewind();
                  Texture depthTex = this.deferredRenderer.getRenderTarget().getDepthTexture();
                  SkyOcclusion occlusion = SkyOcclusion.getInstance();
                  // Occlusion is optional; its presence is passed to the shader in gpTime.w.
                  Texture occlusionTex = occlusion != null ? occlusion.getTexture() : null;
                  boolean occlusionOn = occlusionTex != null;
                  if (occlusionOn) {
                     // Sky projection-view is the occlusion projection times the OceanShelter
                     // view; skyPV's buffer is rewound after the copy for its next use.
                     Matrix.mult(occlusion.getProjection(), OceanShelter.view(occlusion), this.skyPV);
                     FloatBuffer sb = this.skyPV.getBuffer();
                     this.skyProjView.clear();
                     this.skyProjView.put(sb).rewind();
                     sb.rewind();
                  }

                  // Wrapping every hour (3.6e12 ns) keeps seconds between 0 and 3600, where a
                  // float still holds sub-millisecond steps.
                  float seconds = (float)((System.nanoTime() - this.startNanos) % 3600000000000L) / 1.0E9F;
                  put4(this.gpTime, waveTime, seconds, this.wet, occlusionOn ? 1.0F : 0.0F);
                  FloatBuffer sun = StateUniformManager.get().getSunData();
                  float lx = sun.get(0);
                  float ly = sun.get(1);
                  float lz = sun.get(2);
                  float llen = (float)Math.sqrt(lx * lx + ly * ly + lz * lz);
                  // Normalizes the engine light direction; a degenerate vector falls back to
                  // straight up.
                  if (llen > 1.0E-5F) {
                     lx /= llen;
                     ly /= llen;
                     lz /= llen;
                  } else {
                     lx = 0.0F;
                     ly = 1.0F;
                     lz = 0.0F;
                  }

                  // Day and moon light both fade with elevation through a smoothstep.
                  float daylight = smoothstep(-0.08F, 0.25F, MoonLight.trueSunY());
                  float moonlight = MoonLight.moonStrength() * 0.35f * smoothstep(-0.08F, 0.25F, ly);
                  // Clouds and rain screen the light.
                  float cloudiness = RainState.skyCloudiness();
                  float rain = RainState.skyRain();
                  // Full cloud and full rain give a factor of 0.4 * 0.6 = 0.24.
                  float sunVisible = (daylight + moonlight) * (1.0F - 0.6F * cloudiness) * (1.0F - 0.4F * rain);
                  put4(this.sunDir, lx, ly, lz, sunVisible);
                  // Sun colour comes from components 4-6 of the sun data, clamped to 0..1.5.
                  put4(this.sunCol, clamp(sun.get(4), 0.0F, 1.5F), clamp(sun.get(5), 0.0F, 1.5F), clamp(sun.get(6), 0.0F, 1.5F), 1.0F);
                  // Fog density is floored at 0.05, so the shader never gets zero fog.
                  put4(this.gpWater, wavesOn ? 1.0F : 0.0F, Math.max(0.05F, SkloGraphics.underwaterFogDensity), daylight, 1.0F);
                  if (this.world.getSky() != null) {
                     this.world.getSky().getSkyColor(this.skyColor, 0.0F, 1.3962634F, false);
                     put4(this.skyCol, clamp(this.skyColor.r, 0.0F, 1.5F), clamp(this.skyColor.g, 0.0F, 1.5F), clamp(this.skyColor.b, 0.0F, 1.5F), 1.0F);
                  } else {
                     // With no sky, a blue-tinted colour scaled by daylight is used instead.
                     put4(this.skyCol, 0.40F * daylight, 0.55F * daylight, 0.70F * daylight, 1.0F);
                  }

                  Matrix ortho = new Matrix();
                  // A unit orthographic box lets the static unit square fill the whole viewport.
                  ortho.orthoProjection(0.0F, 1.0F, 0.0F, 1.0F, -1.0F, 1.0F);
                  this.queue.setProjectionMatrix(ortho);
                  this.queue.setViewMatrix(null);
                  Primitive p = this.queue.reservePrimitive();

                  // Two-triangle strip with depth test ALWAYS, no depth write and opaque blending,
                  // so every target pixel is overwritten.
                  p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
                  p.vertex = Primitive.staticVertexSquareVerticalFlip2D;
                  p.type = Primitive.Type.TRIANGLESTRIP;
                  p.num = 2;
                  p.depthtest = Primitive.TestFunc.ALWAYS;
                  p.depthwrite = false;
                  p.blendmode = Primitive.BlendMode.OPAQUE;
                  p.program = this.program;
                  p.bindings = this.bindings;
                  p.custom = null;
                  p.texture[0] = sceneTex;
                  p.texture[1] = depthTex;
                  // Fall back to the screen depth when there is no occlusion texture so the sampler still binds.
                  p.texture[2] = occlusionOn ? occlusionTex : depthTex;
                  // Hull mask rides unit 3; falls back to the screen depth so the sampler always binds.
                  Texture hullTex = HullMask.depthTexture();
                  p.texture[3] = hullTex != null ? hullTex : depthTex;
                  this.pipeline.setViewport(0, 0, width, height);
                  this.pipeline.setTarget(this.targetFbo);
                  this.queue.queue(p, (RenderState)null);
                  // Flushes at once and clears the queue so the next frame reserves a fresh
                  // primitive.
                  this.pipeline.flush();
                  this.queue.clear();
                  if (!this.loggedFirstRender) {
                     this.loggedFirstRender = true;
                     logger.info("UnderwaterFX: first render, eye=" + ex + "," + ey + "," + ez + " lensPlaneMinY=" + minPlaneY + " maxAmp=" + maxAmp + " waves=" + wavesOn + " occlusion=" + occlusionOn + " hullMask=" + (hullTex != null));
                  }

                  // The FBO is reused each frame and replaced on resize, so the texture is only
                  // valid until the next call.
                  return this.targetFbo.getTexture();
               } else {
                  return sceneTex;
               }
            }
         }
      }
   }

   /**
    * Unprojects the far-plane clip point (cx, cy, 1, 1), divides by w, subtracts the eye and
    * normalizes. Returns null when w or the length is near zero. The products are formed in float
    * before widening to double.
    */
   private static double[] farDir(float[] m, int cx, int cy, double ex, double ey, double ez) {
      double w = (double)(m[3] * (float)cx + m[7] * (float)cy + m[11] + m[15]);
      if (Math.abs(w) < 1.0E-12D) {
         return null;
      } else {
         double x = (double)(m[0] * (float)cx + m[4] * (float)cy + m[8] + m[12]) / w - ex;
         double y = (double)(m[1] * (float)cx + m[5] * (float)cy + m[9] + m[13]) / w - ey;
         double z = (double)(m[2] * (float)cx + m[6] * (float)cy + m[10] + m[14]) / w - ez;
         double len = Math.sqrt(x * x + y * y + z * z);
         return len < 1.0E-9D ? null : new double[]{x / len, y / len, z / len};
      }
   }

   /**
    * Clamped to 0..0.25 s, so a stall lowers wet by at most 0.1 in one frame.
    */
   private float frameDelta() {
      long now = System.nanoTime();
      float dt = this.lastNanos < 0L ? 0.0F : (float)((double)(now - this.lastNanos) / 1.0E9D);
      this.lastNanos = now;
      return Math.min(Math.max(dt, 0.0F), 0.25F);
   }

   /**
    * Hermite ramp: 0 at or below edge0, 1 at or above edge1, for example 0.5 at the midpoint.
    */
   private static float smoothstep(float edge0, float edge1, float x) {
      float t = clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
      return t * t * (3.0F - 2.0F * t);
   }

   private static float clamp(float v, float lo, float hi) {
      return v < lo ? lo : (v > hi ? hi : v);
   }

   /**
    * Fills all four slots from position 0 and rewinds, leaving the buffer ready for the binding to
    * read.
    */
   private static void put4(FloatBuffer b, float x, float y, float z, float w) {
      b.clear();
      b.put(x).put(y).put(z).put(w);
      b.rewind();
   }
}

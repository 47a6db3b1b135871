/*
 * Turns the client's alpha and custom particle lists into shader-drawn quads each frame. preload
 * must succeed once first: it loads the material, opens the private world projection field and
 * binds the four-float parameter buffer, and until then render returns false. render wraps draw,
 * which gathers visible particles into the shared items/keys arrays and sorts them by camera
 * distance. draw then writes quads into pooled vertex buffers and hands each finished batch to
 * flush. Texture styles are worked out once per texture and cached in textureStyles.
 */
package com.torlenor.mod.client.graphics.fx;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.particles.AlphaParticle;
import com.torrodex.client.renderer.particles.CustomParticle;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.Texture;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Draws alpha and custom particles with the particle shader (material.modParticle). Every
 * particle becomes a camera-facing (alpha) or matrix-oriented (custom) quad written on the CPU
 * in the vanilla vertex layout (position.3, color.4, texCoords.2), sorted back to front and
 * queued in batches that break on texture, blend mode and batch size.
 *
 * Some recognised textures get a procedural style in the shader; the deferred depth cache is
 * bound as a second texture for a soft depth fade.
 *
 * When {@link #render} returns false the caller keeps its vanilla particle path; after the first
 * failed draw this class stays disabled.
 */
public final class ParticleFX {
    private static final Logger logger = Logger.getLogger(ParticleFX.class.getName());

    /**
     * Each quad takes four vertices, so one buffer holds MAX_BATCH * 4 vertices, and draw starts a
     * new buffer once a batch reaches this count.
     */
    private static final int MAX_BATCH = 1000; // quads per vertex buffer

    // The integer part of the u coordinate carries 4 * flags, the integer part of v 4 * size code.
    private static final int FLAG_LIT = 1;        // normal blending
    private static final int FLAG_INVERT = 2;     // inverted blending
    // styles, stored in the flag bits from bit 2 up:
    private static final int STYLE_NONE = 0;      // vanilla sprite
    private static final int STYLE_RIFT = 1;      // particles/rift
    private static final int STYLE_WRAITH = 2;    // particles/wraithp01
    private static final int STYLE_DUST = 3;      // particles/dust02
    private static final int STYLE_STONE_DUST = 4; // particles/dust
    private static final int STYLE_SMOKE = 5;     // smoke, fog, foggray, ink
    private static final int STYLE_WATER = 6;     // fountain spray and water splash

    // per-corner texture coordinates, [u, v] x4
    private static final float[] SINGLE_UV = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    /**
     * Procedural styles always use CORNER_UV, and sprites without their own coordinates use
     * SINGLE_UV; both list corners in the same order as CORNER_X/CORNER_Y.
     */
    private static final float[] CORNER_UV = {1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    // quad corner offsets in units of the particle size
    private static final float[] CORNER_X = {0.5f, -0.5f, -0.5f, 0.5f};
    private static final float[] CORNER_Y = {0.5f, 0.5f, -0.5f, -0.5f};

    /**
     * This one instance is shared by every queued batch. It is set only after the pfxParams
     * uniform is bound, and flush reads it through a local copy.
     */
    private static volatile MaterialInstance material;
    private static volatile boolean ready;   // true once material + uniform bindings are up
    /**
     * Only render sets this, on any throwable, and nothing clears it, so isActive and render stay
     * false from then on.
     */
    private static volatile boolean disabled; // a draw threw: vanilla from now on
    /**
     * Set before the load attempt, so a failed preload is never retried.
     */
    private static boolean tried;            // preload() already attempted this session
    /**
     * Direct native-order buffer of four floats bound to pfxParams. draw rewrites it each frame:
     * projection terms in 0 and 1, the soft-fade switch in 2 and the wrapped time in 3.
     */
    private static FloatBuffer params;
    private static Field projectionField;

    /**
     * Time origin for params[3], captured when the class loads.
     */
    private static final long startNanos = System.nanoTime();
    private static final List<VertexBuffer> freeVbos = new ArrayList<>();
    private static final List<VertexBuffer> usedVbos = new ArrayList<>();

    /**
     * Keyed by texture identity. The value pairs the texture's ResourceUrl with its style, so a
     * texture that now reports a different url object is classified again.
     */
    private static final Map<Texture, Object[]> textureStyles = new IdentityHashMap<>();

    /**
     * Grown by add and reused across frames. keys[i] packs a distance with the index of items[i],
     * so sorting keys alone orders the items.
     */
    private static Object[] items = new Object[512];
    private static long[] keys = new long[512];

    private static boolean loggedFirst;

    private ParticleFX() {
    }

    /** Whether the particle shader is loaded and has not been disabled by a failed draw. */
    public static boolean isActive() {
        return ready && !disabled;
    }

    /**
     * ready becomes true only when every step below succeeds. Any early return or throwable leaves
     * ready false, and the caller keeps vanilla particles.
     */
    public static void preload() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            Material m = Material.load("material.modParticle");
            if (m == null || !m.valid()) {
                logger.warning("ParticleFX: material.modParticle failed to load - particles keep the vanilla look");
                return;
            }
            // the world projection matrix has no public accessor
            Field f = WorldRender.class.getDeclaredField("projectionMatrixWorld");
            f.setAccessible(true);
            projectionField = f;

            // 16 bytes hold four floats, matching the dimension-4 check on pfxParams below.
            params = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
            MaterialInstance inst = m.instance();
            Program program = inst.getProgram();
            // bound once; the buffer contents are updated every frame
            Uniform u = program.getUniformByName("pfxParams");
            if (u == null || u.getDimension() != 4) {
                logger.warning("ParticleFX: pfxParams uniform missing - particles keep the vanilla look");
                return;
            }
            inst.getProgramBindings().bindUniformFloat(u, params);
            material = inst;
            ready = true;
            logger.info("ParticleFX: particle shader loaded");
        } catch (Throwable t) {
            logger.log(Level.WARNING, "ParticleFX: setup failed - particles keep the vanilla look", t);
        }
    }

    /**
     * Draws both particle lists.
     *
     * @return whether the particles were drawn; false = caller drops down to vanilla
     */
    public static boolean render(Object renderer, Queue queue, List<AlphaParticle> alphaParticles,
                                 List<CustomParticle> customParticles, World world) {
        // Each missing precondition returns false, so the caller draws its own particles for that
        // frame without disabling this path.
        if (!ready || disabled || queue == null || world == null) {
            return false;
        }
        try {
            draw(queue, alphaParticles, customParticles, world);
            if (!loggedFirst) {
                loggedFirst = true;
                logger.info("ParticleFX: first frame drawn");
            }
            return true;
        } catch (Throwable t) {
            // Any throwable from draw, including a particle that cannot be cast to
            // ParticlePosition, turns the shader path off for the rest of the session.
            disabled = true;
            logger.log(Level.WARNING, "ParticleFX: render failed - vanilla particles from now on", t);
            return false;
        }
    }

    /** Stores the item with a sort key: distance bits in the high word, item index in the low word. */
    private static void add(int n, Object item, float distSq) {
        // Doubling keeps both arrays the same length; for example, the 513th particle (n = 512)
        // grows them to 1024.
        if (n >= items.length) {
            items = Arrays.copyOf(items, items.length * 2);
            keys = Arrays.copyOf(keys, keys.length * 2);
        }
        items[n] = item;
        // For non-negative floats the raw bits sort in the same order as the values, so keys
        // compare by distance first and by index second; max keeps the sign bit clear. Example:
        // distSq 4.0 has bits 0x40800000, so n = 7 gives key 0x4080000000000007.
        keys[n] = ((long) Float.floatToIntBits(Math.max(0.0f, distSq)) << 32) | n;
    }

    private static void draw(Queue queue, List<AlphaParticle> alphaParticles,
                             List<CustomParticle> customParticles, World world)
            throws IllegalAccessException {
        float alpha = world.getTickFraction();
        WorldRender wr = world.getWorldRenderer();
        float camX = wr.getCameraX();
        float camHeight = wr.getCameraY();
        // The renderer's y axis is height, so the camera's z becomes the horizontal y that the
        // particle positions use.
        float camY = wr.getCameraZ();
        float originX = world.getRenderOriginX();
        float originY = world.getRenderOriginY();
        Frustum frustum = queue.getFrustum();
        float[] view = Frustum.mainFrustum.modelviewMatrix;

        // recycle last frame's vertex buffers
        freeVbos.addAll(usedVbos);
        usedVbos.clear();

        // pass 1: gather visible particles with their camera distance
        int n = 0;
        if (alphaParticles != null) {
            // size is read once. If the list holds fewer elements when get runs, the catch below
            // ends gathering there instead of failing the frame.
            int size = alphaParticles.size();
            for (int i = 0; i < size; i++) {
                AlphaParticle p;
                try {
                    p = alphaParticles.get(i);
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
                if (p == null || p.getTexture() == null || !p.isVisible(frustum, alpha)) {
                    continue;
                }
                ParticlePosition pp = (ParticlePosition) p;
                float dx = pp.gpParticleX(alpha) - camX;
                float dHeight = pp.gpParticleH(alpha) - camHeight;
                float dy = pp.gpParticleY(alpha) - camY;
                add(n, p, dx * dx + dHeight * dHeight + dy * dy);
                n++;
            }
        }
        if (customParticles != null) {
            int size = customParticles.size();
            for (int i = 0; i < size; i++) {
                CustomParticle c;
                try {
                    c = customParticles.get(i);
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
                if (c == null || !c.isAlive() || !c.isVisible() || c.getTexture() == null) {
                    continue;
                }
                Matrix m = c.getMatrix();
                if (m == null) {
                    continue;
                }
                // crude sphere test around the particle's translation, radius from its scale column
                float x = m._m30();
                float height = m._m31();
                float y = m._m32();
                float extent = columnLength(m);
                // Example: a scale column of length 2 gives a test radius of 1.6. A null frustum
                // skips culling entirely.
                if (frustum != null && frustum.sphereInFrustum(x, height, y, extent * 0.75f + 0.1f) == 0) {
                    continue;
                }
                float dx = x - camX;
                float dHeight = height - camHeight;
                float dy = y - camY;
                add(n, c, dx * dx + dHeight * dHeight + dy * dy);
                n++;
            }
        }
        // With nothing visible, params is left unchanged and no batch is queued; last frame's
        // buffers are already back in freeVbos.
        if (n == 0) {
            return;
        }
        // Only the first n keys are sorted, so stale keys from earlier, larger frames are ignored.
        Arrays.sort(keys, 0, n); // ascending -> drawn back to front below

        // depth cache for the soft fade, projection terms for the shader
        Texture depth = null;
        DeferredRenderer deferred = wr.getDeferredRenderer();
        if (deferred != null) {
            FBO cache = deferred.getCachedTarget();
            if (cache != null) {
                depth = cache.getDepthTexture();
            }
        }
        Matrix projection = (Matrix) projectionField.get(wr);
        // Seconds since class load, wrapped every 86400 seconds so the float stays small over a
        // long session.
        float seconds = (float) (((System.nanoTime() - startNanos) / 1.0e9) % 86400.0);
        params.put(0, projection != null ? projection._m22() : -1.0f);
        params.put(1, projection != null ? projection._m32() : -0.2f);
        // The soft-fade switch is 1 only when both the depth texture and the projection matrix are
        // available.
        params.put(2, (depth != null && projection != null) ? 1.0f : 0.0f);
        params.put(3, seconds);

        // pass 2: back to front, batches break on texture / blend mode / batch size
        VertexBuffer vb = null;
        FloatBuffer v = null;
        int count = 0;
        Texture lastTex = null;
        int lastBlend = -1;
        // Walking from the highest key down draws the farthest particle first; the low 32 bits of
        // the key give back its index into items.
        for (int k = n - 1; k >= 0; k--) {
            Object item = items[(int) (keys[k] & 0xffffffffL)];
            Texture tex;
            int blend;
            if (item instanceof AlphaParticle) {
                AlphaParticle p = (AlphaParticle) item;
                tex = p.getTexture();
                blend = p.getBlendMode();
            } else {
                CustomParticle c = (CustomParticle) item;
                tex = c.getTexture();
                blend = c.getBlendMode();
            }
            if (tex == null) {
                continue;
            }
            // Neighbouring particles share a batch only when texture identity and blend match.
            // Because the order is by distance, interleaved textures produce many small batches.
            if (vb != null && (tex != lastTex || blend != lastBlend || count >= MAX_BATCH)) {
                flush(queue, vb, count, lastTex, lastBlend, depth);
                vb = null;
                count = 0;
            }
            if (vb == null) {
                vb = nextVbo();
                v = vb.lock();
            }
            // Styles apply only to blend 0; additive and inverted particles always get STYLE_NONE.
            int style = blend == 0 ? styleOf(tex) : STYLE_NONE;
            if (item instanceof AlphaParticle) {
                writeAlpha(v, (AlphaParticle) item, alpha, originX, originY, view, style);
            } else {
                writeCustom(v, (CustomParticle) item, originX, originY, style);
            }
            count++;
            lastTex = tex;
            lastBlend = blend;
        }
        // Queues the last, partly filled batch.
        if (vb != null) {
            flush(queue, vb, count, lastTex, lastBlend, depth);
        }
        // drop particle references so items[] does not keep particles alive
        Arrays.fill(items, 0, n, null);
    }

    /** Length of the matrix's first column, used as a custom particle's size. */
    private static float columnLength(Matrix m) {
        // Used for both the culling radius and the size code; for a uniformly scaled matrix it
        // equals the scale factor.
        float m00 = m._m00();
        float m01 = m._m01();
        float m02 = m._m02();
        return (float) Math.sqrt(m00 * m00 + m01 * m01 + m02 * m02);
    }

    // === texture styles ===============================================================

    private static int styleOf(Texture tex) {
        // Non-resource textures and textures without a url are not cached and always get
        // STYLE_NONE.
        if (!(tex instanceof ResourceTexture)) {
            return STYLE_NONE;
        }
        ResourceUrl url = ((ResourceTexture) tex).getUrl();
        if (url == null) {
            return STYLE_NONE;
        }
        Object[] known = textureStyles.get(tex);
        if (known == null || known[0] != url) {
            String path = url.getFilePath();
            // Falls back to the url's string form when there is no file path. Lower-casing and
            // forward slashes make the matches independent of case and path separator.
            String name = (path != null ? path : String.valueOf(url)).toLowerCase().replace('\\', '/');
            int style = STYLE_NONE;
            // The trailing dot in each pattern pins the full base name, so "particles/dust." never
            // matches "particles/dust02.png".
            if (name.contains("particles/rift.")) {
                style = STYLE_RIFT;
            } else if (name.contains("particles/wraithp01.")) {
                style = STYLE_WRAITH;
            } else if (name.contains("particles/dust02.")) {
                style = STYLE_DUST;
            } else if (name.contains("particles/dust.")) {
                style = STYLE_STONE_DUST;
            } else if (name.contains("particles/smoke.") || name.contains("particles/fog.")
                    || name.contains("particles/foggray.") || name.contains("particles/ink.")) {
                style = STYLE_SMOKE;
            } else if (name.contains("fountains/spray.") || name.contains("particles/watersplash.")) {
                style = STYLE_WATER;
            }
            known = new Object[]{url, style};
            textureStyles.put(tex, known);
            // Logged once per new cache entry, not per frame.
            logger.info("ParticleFX: texture " + name + " -> style " + style);
        }
        return ((Integer) known[1]).intValue();
    }

    private static boolean procedural(int style) {
        // STYLE_SMOKE is left out. Smoke keeps its own texture coordinates and colours, and only
        // the style bits in u mark it.
        return style == STYLE_RIFT || style == STYLE_WRAITH || style == STYLE_DUST
                || style == STYLE_STONE_DUST || style == STYLE_WATER;
    }

    // === vertex buffer pool ===========================================================

    private static VertexBuffer nextVbo() {
        VertexBuffer vb;
        if (!freeVbos.isEmpty()) {
            // Buffers are reused from the end of the free list; new ones are sized for MAX_BATCH
            // quads.
            vb = freeVbos.remove(freeVbos.size() - 1);
        } else {
            vb = VertexBuffer.create(VertexBuffer.Usage.EFFECT, MAX_BATCH * 4, true, false, false, true,
                    false, 2, 0, true, true);
        }
        // Registered as used at once, so the next draw recycles it even if it ends up holding no
        // quads.
        usedVbos.add(vb);
        return vb;
    }

    // === queueing =====================================================================

    private static void flush(Queue queue, VertexBuffer vb, int count, Texture tex, int blend, Texture depth) {
        // The buffer is unlocked before the early return, so it never stays locked.
        vb.unlock();
        if (count <= 0 || tex == null) {
            return;
        }
        MaterialInstance mat = material;
        Primitive p = queue.reservePrimitive();
        p.vertex = vb;
        p.index = null;       // non-indexed quads
        p.twosided = true;    // no culling
        p.texture[0] = tex;
        p.texture[1] = depth; // depth cache for the soft fade
        p.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        p.nolight = true;
        p.lightManager = null;
        p.numSecondaryLights = 0;
        // Depth is tested but not written, so later translucent quads are not rejected by nearer
        // ones already drawn; back-to-front order handles the overlap.
        p.depthwrite = false;
        p.depthtest = Primitive.TestFunc.LESSEQUAL;
        p.alphatest = Primitive.TestFunc.ALWAYS;
        // Blend code 1 maps to additive and 2 to invert, and any other value, including 0, maps to
        // alpha blend.
        if (blend == 1) {
            p.blendmode = Primitive.BlendMode.ALPHAADD;
        } else if (blend == 2) {
            p.blendmode = Primitive.BlendMode.INVERT;
        } else {
            p.blendmode = Primitive.BlendMode.ALPHABLEND;
        }
        p.nofog = false;
        p.type = Primitive.Type.QUADS;
        p.num = count;
        // one shared material instance for every batch
        p.materialInstance = mat;
        p.materialInstanceInstanced = null;
        p.program = mat.getProgram();
        p.bindings = mat.getProgramBindings();
        // The identity matrix is used because the vertices are already written relative to the
        // render origin.
        queue.queue(p, Matrix.identityMatrix);
    }

    // === vertex writers (vanilla layout: position.3, color.4, texCoords.2) ===========

    private static int flags(int blend, int style) {
        // Examples: blend 0 with STYLE_SMOKE (5) gives 1 | 20 = 21, so u is offset by 84. Blend 2
        // gives 2 whatever the style, and blend 1 gives 0.
        if (blend == 2) {
            return FLAG_INVERT;
        }
        if (blend != 0) {
            return 0; // additive sprites keep the vanilla look
        }
        return FLAG_LIT | (style << 2);
    }

    /** Size in quarter meters, clamped to 0..255. */
    private static float sizeCode(float size) {
        // Examples: size 1.3 becomes round(5.2) = 5, so the v offset is 20. Size 70 becomes 280,
        // which clamps to 255, and negative sizes give 0.
        return Math.max(0, Math.min(255, Math.round(size * 4.0f)));
    }

    /** Stable per-object value 0..1 - style variation without any per-frame draw state. */
    private static float seed(Object object) {
        // The result lies in [0, 65535/65536]. It depends only on the identity hash, so it stays
        // the same for the object's lifetime.
        int hash = System.identityHashCode(object) * 0x9E3779B9;
        return ((hash >>> 8) & 0xFFFF) / 65536.0f;
    }

    private static void writeAlpha(FloatBuffer buffer, AlphaParticle p, float alpha, float originX,
                                   float originY, float[] view, int style) {
        ParticlePosition pp = (ParticlePosition) p;
        // x and z are taken relative to the render origin, while height stays absolute.
        float x = pp.gpParticleX(alpha) - originX;
        float y = pp.gpParticleH(alpha);
        float z = pp.gpParticleY(alpha) - originY;
        int blend = p.getBlendMode();
        boolean procedural = procedural(style);
        float sMod = 1.0f;
        float[] uv;
        if (procedural) {
            uv = CORNER_UV;
        } else if (p.hasTexCoords()) {
            uv = p.getTexCoord();
            // tiles from a texture sheet are drawn smaller
            sMod = 1.5f;
        } else {
            uv = SINGLE_UV;
        }
        // Mirroring is ignored for procedural styles, which always use CORNER_UV.
        boolean xFlip = !procedural && p.getXFlip();
        float size = p.getSize().getValue(alpha) / sMod;
        // procedural styles get a per-particle seed in red and full green/blue
        float r = procedural ? seed(p) : p.getR().getValue(alpha);
        float g = procedural ? 1.0f : p.getG().getValue(alpha);
        float b = procedural ? 1.0f : p.getB().getValue(alpha);
        float a = p.getA().getValue(alpha);
        // The offsets are multiples of 4, so the fractional texture coordinate does not disturb
        // them: u = 1.0 with fx = 84 gives 85, and floor(85 / 4) still gives back 21.
        float fx = 4.0f * flags(blend, style);
        float fy = 4.0f * sizeCode(size);
        // billboards: camera right/up taken from the modelview matrix
        for (int i = 0; i < 4; i++) {
            // Example: corner 0 has tx = ty = size / 2, so its position is the centre plus half a
            // size along each of the two view axes read below.
            float tx = CORNER_X[i] * size;
            float ty = CORNER_Y[i] * size;
            buffer.put(x + view[0] * tx + view[1] * ty);
            buffer.put(y + view[4] * tx + view[5] * ty);
            buffer.put(z + view[8] * tx + view[9] * ty);
            buffer.put(r).put(g).put(b).put(a);
            float u = uv[i * 2];
            // u is mirrored before the flag offset is added, so the encoded flags stay intact.
            buffer.put((xFlip ? 1.0f - u : u) + fx);
            buffer.put(uv[i * 2 + 1] + fy);
        }
    }

    private static void writeCustom(FloatBuffer buffer, CustomParticle c, float originX, float originY,
                                    int style) {
        // draw already skipped particles whose matrix was null during gathering.
        Matrix m = c.getMatrix();
        // custom particles carry their own orientation matrix:
        // columns spanned by CORNER_X / CORNER_Y, z dropped
        boolean procedural = procedural(style);
        // Coordinate arrays that are null or shorter than four corners fall back to SINGLE_UV.
        float[] uv = procedural ? CORNER_UV : c.getTexCoords();
        if (uv == null || uv.length < 8) {
            uv = SINGLE_UV;
        }
        float r = procedural ? seed(c) : c.getR();
        float g = procedural ? 1.0f : c.getG();
        float b = procedural ? 1.0f : c.getB();
        float a = c.getA();
        float fx = 4.0f * flags(c.getBlendMode(), style);
        // The size code uses the same column length that drove the culling radius in draw.
        float fy = 4.0f * sizeCode(columnLength(m));
        for (int i = 0; i < 4; i++) {
            float tx = CORNER_X[i];
            float ty = CORNER_Y[i];
            // Each corner is half of column 0 and half of column 1, signed by CORNER_X/CORNER_Y,
            // plus the translation column; only the horizontal axes are shifted by the render
            // origin.
            buffer.put(m._m00() * tx + m._m10() * ty + m._m30() - originX);
            buffer.put(m._m01() * tx + m._m11() * ty + m._m31());
            buffer.put(m._m02() * tx + m._m12() * ty + m._m32() - originY);
            buffer.put(r).put(g).put(b).put(a);
            buffer.put(uv[i * 2] + fx);
            buffer.put(uv[i * 2 + 1] + fy);
        }
    }
}

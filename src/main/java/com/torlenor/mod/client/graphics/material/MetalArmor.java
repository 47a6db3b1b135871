/*
 * Bakes, per armour builder, one offscreen texture whose pixels hold a metal mode, a roughness and
 * four hue values for every worn armour texture, and registers it with MetalSurfaces as the metal
 * atlas of the body texture. note records which item each component's texture came from. build
 * later looks those names up, classifies them, draws each texture at its body-sheet position
 * through the bake program, and keeps the result as an Atlas. Atlases sit in a shared list keyed
 * weakly by builder, and release and purge delete them and unregister them. For a component, the
 * note calls must come before build, or all its pieces bake as non-metal.
 */
package com.torlenor.mod.client.graphics.material;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.PlayerArmorBuilderComponent;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.resources.textures.Texture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bakes a metal map for worn armour. Each worn piece is stamped, with the
 * material and colour its classified item gives it, onto one texture at the
 * piece's own place in the body sheet, and that texture is registered as the
 * body's metal atlas.
 */
public final class MetalArmor {

    private static final Logger logger = Logger.getLogger(MetalArmor.class.getName());

    /** Per-place position in the body sheet. */
    private static final Map<String, int[]> PLACES = new HashMap<String, int[]>();

    static {
        // Offsets are in full-size sheet pixels; build multiplies them by scaleFactor, truncates,
        // then shrinks them by the bake scale. Some places share an origin, for example head and
        // helmetNeck, so their pieces overlap and whichever is drawn later covers the earlier one.
        PLACES.put("head", new int[] { 0, 1432 });
        PLACES.put("legs", new int[] { 1100, 906 });
        PLACES.put("LLL", new int[] { 1564, 1412 });
        PLACES.put("LLR", new int[] { 1080, 1412 });
        PLACES.put("torso", new int[] { 0, 0 });
        PLACES.put("UAL", new int[] { 1574, 0 });
        PLACES.put("UAR", new int[] { 1100, 0 });
        PLACES.put("LAL", new int[] { 1574, 378 });
        PLACES.put("LAR", new int[] { 1100, 378 });
        PLACES.put("handL", new int[] { 350, 1090 });
        PLACES.put("handR", new int[] { 0, 1090 });
        PLACES.put("footL", new int[] { 700, 1278 });
        PLACES.put("footR", new int[] { 700, 1090 });
        PLACES.put("tasset", new int[] { 0, 699 });
        PLACES.put("cape", new int[] { 934, 1466 });
        PLACES.put("belt", new int[] { 1020, 0 });
        PLACES.put("helmetNeck", new int[] { 0, 1432 });
        PLACES.put("helmetTorso", new int[] { 0, 0 });
        PLACES.put("tabardTop", new int[] { 0, 0 });
        PLACES.put("tabardDown", new int[] { 670, 1466 });
    }

    /** Per component: texture name -> the item that wears it, recorded by {@link #note}. */
    private static final Map<Object, Map<String, String>> itemNames = Collections
            .synchronizedMap(new WeakHashMap<Object, Map<String, String>>());

    /**
     * Guarded by synchronizing on the list itself in build, release and purge; each entry owns its
     * Offscreen until drop deletes it.
     */
    private static final List<Atlas> atlases = new ArrayList<Atlas>();

    /**
     * Program and bindings are set together, and only after a fully successful load in
     * ensureProgram.
     */
    private static Program program;
    private static ProgramBindings bindings;
    private static boolean programFailed;
    /**
     * Caps the info summaries at six bakes; every logged bake, metal or not, spends one.
     */
    private static int logsLeft = 6;

    private MetalArmor() {}

    /**
     * Holds the builder weakly so a cached bake never keeps it alive; purge finds entries whose
     * builder has been collected.
     */
    private static final class Atlas {
        final WeakReference<Object> builder;
        final Offscreen target;
        final Texture body;

        Atlas(Object builder, Offscreen target, Texture body) {
            this.builder = new WeakReference<Object>(builder);
            this.target = target;
            this.body = body;
        }
    }

    /**
     * Calls with any null argument are ignored, and a later call for the same texture replaces the
     * earlier item name. Components are weak keys, so a collected component's names disappear with
     * it.
     */
    public static void note(Object component, String textureName, String itemName) {
        if (component == null || textureName == null || itemName == null) {
            return;
        }
        Map<String, String> names = itemNames.get(component);
        if (names == null) {
            names = new HashMap<String, String>();
            itemNames.put(component, names);
        }
        names.put(textureName, itemName);
    }

    /**
     * The metal parameters for an item, or {@code null} when it is not metal.
     * Slot 0 is the mode: 1 plate or chain, 2 studded, 3 jewel or other metal.
     */
    static float[] classify(String itemName) {
        if (itemName == null) {
            return null;
        }
        // Only whole dot-separated segments match, so a name such as "x.chain.y" sets chain, while
        // a segment like "plated" sets nothing.
        String[] parts = itemName.toLowerCase(Locale.ROOT).split("\\.");
        boolean plate = false;
        boolean chain = false;
        boolean studded = false;
        boolean jewel = false;
        boolean pearl = false;
        boolean dragon = false;
        for (String p : parts) {
            if (p.equals("plate")) {
                plate = true;
            } else if (p.equals("chain")) {
                chain = true;
            } else if (p.equals("studded")) {
                studded = true;
            } else if (p.equals("necklace") || p.equals("medallion")) {
                jewel = true;
            } else if (p.equals("pearl")) {
                pearl = true;
            } else if (p.equals("dragon")) {
                dragon = true;
            }
        }
        // Pearl or dragon wins over every other token, so "dragon.plate" is still non-metal.
        if (pearl || dragon) {
            return null;
        }
        // A lookup result of 0 means no metal was found; each branch below then picks its own
        // fallback id.
        int metal = MetalSurfaces.forModelName(itemName);
        int mode;
        // Precedence is plate or chain, then studded, then jewel or any recognised metal. Studded
        // always forces metal id 1, whatever the lookup gave.
        if (plate || chain) {
            mode = 1;
            if (metal == 0) {
                metal = 2;
            }
        } else if (studded) {
            mode = 2;
            metal = 1;
        } else if (jewel || metal != 0) {
            mode = 3;
            if (metal == 0) {
                metal = 4;
            }
        } else {
            return null;
        }
        // Chain adds 0.08 after the 0.8 scale, and the result is capped at 0.85. For example, a
        // roughness of 1.0 on chain gives 0.8 + 0.08 = 0.88, which is capped to 0.85.
        float rough = MetalSurfaces.roughness(metal) * 0.8F + (chain ? 0.08F : 0.0F);
        float[] hue = MetalSurfaces.hue(metal);
        // The layout is mode, roughness, then the four hue values in order; build reads exactly
        // these six slots.
        return new float[] { mode, Math.min(rough, 0.85F), hue[0], hue[1], hue[2], hue[3] };
    }

    /**
     * Rasterises the worn pieces into one texture and makes it the body's
     * metal map. Any atlas previously baked for the same builder is released
     * first; nothing is baked when no worn piece is metal.
     */
    public static void build(Object builder, Map<String, Texture> prepared,
            Map<String, PlayerArmorBuilderComponent> armor, Texture body, String resolution,
            float scaleFactor) {
        try {
            // Releasing before the inputs are checked means a call with null maps still frees this
            // builder's previous atlas.
            release(builder);
            if (prepared == null || armor == null || body == null || resolution == null) {
                return;
            }
            // Atlases of builders that have since been collected are only cleared here, on the
            // next bake.
            purge();
            if (!ensureProgram()) {
                return;
            }

            // Each entry is {sheet offset, colour texture, mask or null, classify result or null}.
            // Non-metal pieces are kept so their area is drawn as opaque zero and not left
            // transparent.
            List<Object[]> draws = new ArrayList<Object[]>();
            boolean any = false;
            // The summary is gathered only while logsLeft is still positive.
            StringBuilder summary = logsLeft > 0 ? new StringBuilder() : null;

            for (Map.Entry<String, PlayerArmorBuilderComponent> entry : armor.entrySet()) {
                String place = entry.getKey();
                PlayerArmorBuilderComponent comp = entry.getValue();
                if (comp == null || comp.getTextureList() == null) {
                    continue;
                }
                int[] at = PLACES.get(place);
                if (at == null) {
                    continue;
                }
                // Null when note was never called for this component; all of its textures then
                // classify as non-metal.
                Map<String, String> names = itemNames.get(comp);
                for (String name : comp.getTextureList()) {
                    if (name == null) {
                        continue;
                    }
                    // Example: "armour/plate.dds" with resolution "1024" becomes
                    // "armour/1024/plate.dds", and its mask key becomes "armour/Masks/plate.dds".
                    String ranged = withResolution(name, resolution);
                    Texture colour = prepared.get(ranged);
                    if (colour == null) {
                        continue;
                    }
                    // The mask sits at the same path with the resolution
                    // segment replaced by "Masks"; it may be missing.
                    Texture mask = prepared.get(ranged.replace(resolution, "Masks"));
                    // Item names are keyed by the raw texture name, not the resolution path.
                    float[] metal = classify(names != null ? names.get(name) : null);
                    if (metal != null) {
                        any = true;
                    }
                    if (summary != null) {
                        summary.append(' ').append(place).append('=')
                                .append(names != null ? names.get(name) : null)
                                .append(metal != null ? ("[metal mode " + (int) metal[0] + " rough "
                                        + metal[1] + "]") : "[non-metal]");
                    }
                    draws.add(new Object[] { at, colour, mask, metal });
                }
            }
            // With no metal piece nothing is baked, and since release already ran, the body is
            // left without a metal atlas.
            if (!any) {
                if (summary != null && summary.length() > 0) {
                    logsLeft--;
                    logger.info("Metal armour: no metal pieces on body (" + summary.toString().trim() + ")");
                }
                return;
            }

            int pixels;
            try {
                // The resolution must be a plain integer such as "1024"; anything else abandons
                // the bake after the old atlas was already released.
                pixels = Integer.parseInt(resolution);
            } catch (NumberFormatException e) {
                return;
            }
            // Bake at half the texture resolution, at least 128 px.
            int size = Math.max(128, pixels / 2);
            // Examples: 1024 gives size 512 and scale 0.5; 200 gives max(128, 100) = 128 and scale
            // 0.64; 128 gives 128 and scale 1.0.
            float scale = size / (float) pixels;

            long t0 = System.nanoTime();
            Offscreen off = new Offscreen();
            off.init(size, size, false, true, true, false, true);
            Pipeline pipe = new Pipeline(off);
            pipe.setViewport(0, 0, off.getWidth(), off.getHeight());

            Queue queue = new Queue(64, false);
            Matrix projection = new Matrix();
            // Top-left origin, to match the sheet's own coordinates.
            projection.orthoProjection(0, size, size, 0, -1, 1);
            queue.setProjectionMatrix(projection);
            queue.setViewMatrix(null);
            pipe.addQueue(0, queue);
            // Cleared to all-zero transparent, so any area no piece covers reads as no metal.
            pipe.clear(true, false, new Color(0, 0, 0, 0), 0.0F);

            for (Object[] d : draws) {
                int[] at = (int[]) d[0];
                Texture copy = (Texture) d[1];
                Texture mask = (Texture) d[2];
                float[] m = (float[]) d[3];

                Primitive prim = queue.reservePrimitive();
                prim.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
                prim.texture[0] = copy;
                // Slot 2 matches the "tex2" sampler, which ensureProgram binds to unit 2; it is
                // null when no mask was prepared.
                prim.texture[2] = mask;
                prim.program = program;
                prim.bindings = bindings;
                if (m == null) {
                    // Non-metal pieces are written as zero.
                    prim.setColor(0, 0, 0, 1);
                    prim.materialColor = new Color(0, 0, 0);
                    prim.secondaryColor = new Color(0, 0, 0);
                } else {
                    // Colour carries the mode (scaled to 0..1) and roughness,
                    // the material colour the scaled hue values.
                    prim.setColor(m[0] / 3.0F, m[1], 0.0F, 1.0F);
                    // The first hue value is divided by 360 and the second by 60; the third is
                    // passed unchanged.
                    prim.materialColor = new Color(m[2] / 360.0F, m[3] / 60.0F, m[4]);
                    // .r flags whether a mask is bound; .g carries the last hue value.
                    prim.secondaryColor = new Color(mask != null ? 1.0F : 0.0F, m[5], 0.0F);
                }
                prim.vertex = com.torrodex.client.renderer.backend.Primitive.staticVertexSquare2D;
                prim.type = Primitive.Type.TRIANGLESTRIP;
                prim.num = 2;
                prim.blendmode = Primitive.BlendMode.OPAQUE;
                prim.twosided = true;

                // Example: legs at {1100, 906} with scaleFactor 1 and scale 0.5 gives x = 550 and
                // y = 453. Truncation happens before the bake scale is applied.
                float x = (int) (at[0] * scaleFactor) * scale;
                float y = (int) (at[1] * scaleFactor) * scale;
                Matrix placement = new Matrix();
                // The piece is sized by the colour texture times the same scale, so a 512 px wide
                // texture covers 256 px at half size.
                placement.fromTranslationAndNonUniformScale(x, y, 0.0F, copy.getWidth() * scale,
                        copy.getHeight() * scale, 0.0F);
                queue.queue(prim, placement);
            }

            pipe.setTarget(off);
            pipe.flush();

            Texture result = off.getTexture();
            // Without a texture, the offscreen target is freed and nothing is registered.
            if (result == null) {
                off.delete();
                return;
            }
            // Recorded before registering so that a later release or purge can find the atlas and
            // drop it.
            synchronized (atlases) {
                atlases.add(new Atlas(builder, off, body));
            }
            MetalSurfaces.putAtlas(body, result);
            if (summary != null) {
                logsLeft--;
                logger.info("Metal armour: baked " + size + "px metal map in "
                        + ((System.nanoTime() - t0) / 1000000L) + " ms (" + summary.toString().trim() + ")");
            }
        } catch (Throwable t) {
            // Any throwable abandons this bake with a warning and never reaches the caller.
            logger.log(Level.WARNING, "Metal armour bake failed", t);
        }
    }

    /**
     * Matches builders by identity, so only atlases baked for this exact object are dropped; a
     * null builder drops nothing.
     */
    public static void release(Object builder) {
        if (builder == null) {
            return;
        }
        synchronized (atlases) {
            Iterator<Atlas> it = atlases.iterator();
            while (it.hasNext()) {
                Atlas a = it.next();
                if (a.builder.get() == builder) {
                    it.remove();
                    drop(a);
                }
            }
        }
    }

    private static void purge() {
        synchronized (atlases) {
            Iterator<Atlas> it = atlases.iterator();
            while (it.hasNext()) {
                Atlas a = it.next();
                if (a.builder.get() == null) {
                    it.remove();
                    drop(a);
                }
            }
        }
    }

    private static void drop(Atlas a) {
        // Unregisters the body's atlas from MetalSurfaces, then frees the offscreen target that
        // held it.
        MetalSurfaces.removeAtlas(a.body);
        a.target.delete();
    }

    /** Inserts the resolution folder after the first path segment. */
    private static String withResolution(String name, String resolution) {
        // A name without a slash is returned unchanged, so its lookup in prepared uses the bare
        // name.
        int slash = name.indexOf('/');
        if (slash < 0) {
            return name;
        }
        return name.substring(0, slash) + "/" + resolution + name.substring(slash);
    }

    /**
     * Loads the bake program once and binds its uniforms by name. A failed
     * load is not retried, and worn armour then stays non-metallic.
     */
    private static boolean ensureProgram() {
        if (program != null) {
            return true;
        }
        if (programFailed) {
            return false;
        }
        programFailed = true;
        Program p = Program.load("program.modMetalBake");
        if (p == null) {
            logger.warning("program.modMetalBake failed to load, worn armour stays non-metallic");
            return false;
        }
        ProgramBindings b = new ProgramBindings();
        Uniform u = p.getUniformByName("materialcolor");
        // Uniforms the program lacks are skipped. Material and secondary colour are bound to the
        // state values that each primitive sets in build.
        if (u != null) {
            b.bindUniformFloat(u, StateUniformManager.get().getMaterialColor());
        }
        u = p.getUniformByName("secondarycolor");
        if (u != null) {
            b.bindUniformFloat(u, StateUniformManager.get().getSecondaryColor());
        }
        u = p.getUniformByName("tex2");
        if (u != null) {
            // Unit 2 matches prim.texture[2], where build places the mask.
            b.bindUniformSampler(u.getLocation(), 2);
        }
        program = p;
        bindings = b;
        programFailed = false;
        return true;
    }
}

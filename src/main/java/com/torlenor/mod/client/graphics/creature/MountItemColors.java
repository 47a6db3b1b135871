/*
 * Stores, per creature id, a four-slot array of gear dye colours received over ModComm and applies
 * it while that creature's model draws. handleMessage decodes a snapshot, shades each present
 * colour like a ground item, passes it through TrueWhiteDye.tag, then stores the array or removes
 * the entry. begin pairs the creature's snapshot with its model data in a per-thread slot.
 * meshColor, called per sub mesh between begin and end, paints only meshes of that same model data
 * whose names map to a part through partOf.
 */
package com.torlenor.mod.client.graphics.creature;

import com.torlenor.mod.client.graphics.material.TrueWhiteDye;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * Client-side paint for the dye colours of a mount's equipped gear.
 *
 * <p>The server sends, per creature, the colours of its barding, saddle, bridle and saddle
 * bags. While such a creature renders, {@link #meshColor} replaces the colour of each sub mesh
 * whose name marks it as one of those parts.
 */
public final class MountItemColors {
    private static final Logger logger = Logger.getLogger(MountItemColors.class.getName());

    /** Channel name; must match the server side exactly. */
    public static final String CHANNEL_NAME = "SkloGraphics:mountColors";

    /** Single message type: {@code byte type, long creatureId, byte count, repeated {byte present, byte r,g,b}}. */
    /*package*/ static final byte MSG_SNAPSHOT = 1;

    /**
     * These indices give the slot order in a snapshot and match both the part order of the message
     * and the rows of MESH_KEYS.
     */
    static final int PART_BARDING = 0;
    static final int PART_SADDLE = 1;
    static final int PART_BRIDLE = 2;
    static final int PART_BAGS = 3;
    static final int PARTS = 4;

    // Sub mesh name markers per part; bag markers are tried first, then the first other part with a
    // matching marker wins.
    private static final String[][] MESH_KEYS = {
            { "Cloth_barding", "Leather_barding", "Chain_barding" }, { "saddle" }, { "bridle" }, { "bag", "xmas" } };

    /**
     * Each message replaces a creature's whole array, and a stored array is never written
     * afterwards.
     */
    private static final Map<Long, Color[]> colors = new ConcurrentHashMap<Long, Color[]>();
    /** Mesh name to part, cached. */
    private static final Map<String, Integer> partByMesh = new ConcurrentHashMap<String, Integer>();

    /** Non-null while {@link #begin} ran and its renderable carries a colour snapshot. */
    private static final ThreadLocal<Object[]> rendering = new ThreadLocal<Object[]>();

    private static volatile Channel channel;
    private static volatile boolean loggedFirst;
    private static int loggedMessages;

    private MountItemColors() {}

    /** Registers the ModComm channel; on failure mount gear keeps vanilla colours. */
    public static void registerChannel() {
        try {
            channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
                @Override
                public void handleMessage(ByteBuffer message) {
                    MountItemColors.handleMessage(message);
                }

                @Override
                public void onServerConnected() {
                    logger.info("Mount item colours: server sends dye colours of barding,"
                            + " saddles, bridles and saddle bags");
                }
            });
            logger.info("Mount item colours: registered ModComm channel " + CHANNEL_NAME);
        }
        catch (Throwable t) {
            channel = null;
            logger.log(Level.WARNING,
                    "Mount item colours: could not register ModComm channel - equipped mount gear"
                            + " keeps vanilla colours", t);
        }
    }

    /** Reconnect reset: snapshots of a previous session's creature ids must not paint whatever reuses them. */
    public static void onConnecting() {
        colors.clear();
    }

    /**
     * Layout: a type byte, an 8-byte id, a count byte, then four bytes per part. The map changes
     * only after the whole loop, so a truncated message stores nothing.
     */
    private static void handleMessage(ByteBuffer bb) {
        try {
            if (bb.get() != MSG_SNAPSHOT) {
                return;
            }
            long creatureId = bb.getLong();
            // The count is read unsigned (0..255); a count of 0 leaves any false and removes the
            // creature's entry.
            int parts = bb.get() & 0xFF;
            Color[] snapshot = new Color[PARTS];
            boolean any = false;
            for (int i = 0; i < parts; i++) {
                boolean present = bb.get() != 0;
                int r = bb.get() & 0xFF;
                int g = bb.get() & 0xFF;
                int b = bb.get() & 0xFF;
                // Parts beyond the fourth are still read, which keeps the buffer position correct,
                // but they are dropped.
                if (present && i < PARTS) {
                    // Ground item dye shading, then the TrueWhiteDye tag.
                    snapshot[i] = TrueWhiteDye.tag(groundItemColor(r / 255f, g / 255f, b / 255f),
                            r / 255f, g / 255f, b / 255f, 1f);
                    any = true;
                }
            }
            if (loggedMessages < 20) {
                loggedMessages++;
                logger.info("Mount item colours: creature " + creatureId
                        + " barding=" + describe(snapshot[PART_BARDING])
                        + " saddle=" + describe(snapshot[PART_SADDLE])
                        + " bridle=" + describe(snapshot[PART_BRIDLE])
                        + " bags=" + describe(snapshot[PART_BAGS]));
            }
            if (any) {
                colors.put(creatureId, snapshot);
                if (!loggedFirst) {
                    loggedFirst = true;
                    logger.info("Mount item colours: first dyed mount gear received"
                            + " (creature " + creatureId + ")");
                }
            } else {
                colors.remove(creatureId); // nothing dyed anymore
            }
        }
        catch (RuntimeException e) {
            logger.log(Level.WARNING, "Mount item colours: dropped malformed message", e);
        }
    }

    private static String describe(Color c) {
        return c == null ? "none"
                : String.format(Locale.ROOT, "%.2f/%.2f/%.2f", Float.valueOf(c.r), Float.valueOf(c.g),
                        Float.valueOf(c.b));
    }

    /** Ground item dye shading: grey dyes are compressed to 0.7 towards 0.5 grey, other
     * colours are lifted by 0.22 per channel. */
    static Color groundItemColor(float r, float g, float b) {
        // A grey of 0.2 becomes 0.2 × 0.7 + 0.15 = 0.29, and 0.5 stays 0.5. Pure red (1, 0, 0)
        // becomes (1.22, 0.22, 0.22), because nothing clamps the result to 1.
        if (r == g && r == b) {
            float a = 0.7f;
            return new Color(r * a + (1f - a) * 0.5f, g * a + (1f - a) * 0.5f, b * a + (1f - a) * 0.5f, 1f);
        }
        float aFactor = 0.22f;
        return new Color(r + aFactor, g + aFactor, b + aFactor, 1f);
    }

    /** Arms the snapshot for {@code creature}, if the server sent one for its id and it carries mount items. */
    public static void begin(MobileModelRenderable creature) {
        if (colors.isEmpty()) {
            rendering.remove(); // the common steady state: no lookup, no allocation
            return;
        }
        // The creature must be non-null here, since its id and wrapper are read without a check.
        Color[] snapshot = colors.get(Long.valueOf(creature.getId()));
        ModelResourceWrapper wrapper = creature.getModelWrapper();
        if (snapshot == null || creature.getMountItems() == null || wrapper == null) {
            rendering.remove();
            return;
        }
        // The model data captured here is compared by reference in meshColor, so meshes from any
        // other model are left unpainted.
        rendering.set(new Object[] { snapshot, wrapper.getModelData() });
    }

    /** Pairs every {@link #begin} so no snapshot leaks to the next renderable on this thread. */
    public static void end() {
        rendering.remove();
    }

    /** Per sub mesh colour: the dyed part's colour, else {@code color}. Only normal render passes are painted. */
    public static Color meshColor(Object modelData, TriangleMesh mesh, Color color, ModelRenderMode mode) {
        // Any mode other than RENDER_NORMAL returns the incoming colour untouched.
        if (mode != ModelRenderMode.RENDER_NORMAL) {
            return color;
        }
        Object[] state = rendering.get();
        if (state == null || mesh == null || modelData == null || modelData != state[1]) {
            return color; // only the armed model's data may be painted
        }
        Color[] snapshot = (Color[]) state[0];
        int part = partOf(mesh.getName());
        if (part < 0) {
            return color; // not a gear mesh
        }
        // A gear part without a dye in the snapshot keeps the colour it was given.
        Color dyed = snapshot[part];
        return dyed != null ? dyed : color;
    }

    private static int partOf(String name) {
        if (name == null) {
            return -1;
        }
        Integer cached = partByMesh.get(name);
        if (cached != null) {
            return cached.intValue();
        }
        int part = -1;
        // The bags row is tried first, since "saddle_bag" contains "saddle" and must map to the
        // bags; then the other rows are tried in part order and the first row with a matching
        // substring wins, case-sensitively.
        for (String key : MESH_KEYS[PART_BAGS]) {
            if (name.contains(key)) {
                part = PART_BAGS;
                break;
            }
        }
        for (int i = 0; i < MESH_KEYS.length && part < 0; i++) {
            for (String key : MESH_KEYS[i]) {
                if (name.contains(key)) {
                    part = i;
                    break;
                }
            }
        }
        partByMesh.put(name, Integer.valueOf(part));
        return part;
    }
}

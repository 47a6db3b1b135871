/*
 * Keeps server-sent tints per creature id and exposes hooks the renderer calls around each
 * creature draw. registerChannel routes incoming buffers to handleMessage, which decodes one id
 * with an RGBA colour and stores or removes it in a concurrent map. onConnecting and
 * onCreatureRemoved prune that map. While rendering, begin arms a per-thread flag, mask swaps the
 * texture only while armed, renderColor looks the tint up, and end disarms, so begin and end must
 * bracket each renderable on the same thread.
 */
package com.torlenor.mod.client.graphics.creature;

import com.torlenor.mod.client.graphics.material.TrueWhiteDye;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.Texture;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * Client-side paint for server-placed per-creature tints.
 *
 * <p>Tints arrive over a ModComm channel and are kept per creature id. While a coloured
 * creature renders, {@link #mask} swaps its texture for {@link BuiltinTexture#getFullColorMask()}
 * and {@link #renderColor} supplies the tint colour.
 *
 * <p>All entry points are cheap and side-effect-safe; any failure leaves the game vanilla.
 */
public final class CreatureTint {

    private static final Logger logger = Logger.getLogger(CreatureTint.class.getName());

    /** Channel name; must match the server side exactly. */
    public static final String CHANNEL_NAME = "SkloGraphics:creatureColors";

    /** Single message type. */
    /*package*/ static final byte MSG_COLOR = 1;

    /** Creature id &rarr; resolved paint colour. A creature with no entry renders vanilla. */
    private static final Map<Long, Color> tints = new ConcurrentHashMap<>();
    /** Non-null once the ModComm channel is registered. */
    private static volatile Channel channel;
    /**
     * Counts logged messages so that only the first 20 decoded messages are written to the info
     * log.
     */
    private static int loggedMessages;

    private CreatureTint() {}

    /** Registers the ModComm channel; on failure creatures keep vanilla rendering. */
    public static void registerChannel() {
        try {
            channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
                @Override
                public void handleMessage(ByteBuffer message) {
                    CreatureTint.handleMessage(message);
                }
            });
            logger.info("Creature colours: registered ModComm channel " + CHANNEL_NAME);
        }
        catch (Throwable t) {
            channel = null;
            logger.log(Level.WARNING,
                    "Creature colours: could not register ModComm channel - server creature colours"
                            + " use vanilla rendering", t);
        }
    }

    /** Session reset: a previous server's tints must not survive. */
    public static void onConnecting() {
        tints.clear();
    }

    /** Called on creature removal; drops its tint entry. */
    public static void onCreatureRemoved(long id) {
        // The emptiness check skips the removal, and the boxing of the id, when no tint is held at
        // all.
        if (!tints.isEmpty()) {
            tints.remove(id);
        }
    }

    /**
     * Expects 15 bytes: a type byte, an 8-byte id, a presence byte and four colour bytes. A
     * truncated buffer throws before the map is touched, so a short message changes nothing.
     */
    private static void handleMessage(ByteBuffer bb) {
        try {
            if (bb.get() != MSG_COLOR) {
                return;
            }
            long id = bb.getLong();
            boolean present = bb.get() != 0;
            // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255.
            int r = bb.get() & 0xFF;
            int g = bb.get() & 0xFF;
            int b = bb.get() & 0xFF;
            int a = bb.get() & 0xFF;
            // Absent, or alpha 0, means no tint, so the entry is dropped rather than stored as
            // invisible.
            if (present && a > 0) {
                tints.put(id, exact(r, g, b, a));
            } else {
                tints.remove(id); // none / alpha-0 clears the tint
            }
            if (loggedMessages < 20) {
                loggedMessages++;
                logger.info("Creature colours: creature " + id
                        + (present ? " r=" + r + " g=" + g + " b=" + b + " a=" + a : " cleared"));
            }
        }
        catch (RuntimeException e) {
            logger.log(Level.WARNING, "Creature colours: dropped malformed message", e);
        }
    }

    /** Converts quantised channels to a {@link Color}: the {@link TrueWhiteDye#tag} colour if it
     * yields one, otherwise the RGB blended over white by alpha. */
    /*package*/ static Color exact(int r, int g, int b, int a) {
        // Worked example when tag yields null: r=255, g=0, b=0, a=128 gives alpha ≈ 0.502, so the
        // colour is about (1.0, 0.498, 0.498), which is red faded halfway to white at full
        // opacity.
        float alpha = a / 255.0f;
        // The base colour passed to tag is null here, and any non-null result from tag is used as
        // is.
        Color white = TrueWhiteDye.tag(null, r / 255f, g / 255f, b / 255f, alpha);
        return white != null ? white
                : new Color((1 - alpha) + alpha * r / 255f, (1 - alpha) + alpha * g / 255f,
                (1 - alpha) + alpha * b / 255f, 1f);
    }

    /** Set while a coloured creature is being rendered; only then is the mask swap armed. */
    private static final ThreadLocal<Boolean> painted = new ThreadLocal<Boolean>();

    /**
     * Per-renderable arm. Armed only when the renderable is a creature that reports a colour.
     */
    public static void begin(MobileModelRenderable creature, boolean isCreature) {
        // Removing here, not just returning, clears an arm left by a previous renderable even if
        // end was not reached.
        if (!isCreature || creature == null || !creature.hasColor()) {
            painted.remove();
            return;
        }
        painted.set(Boolean.TRUE);
    }

    /** Pairs every {@link #begin} on the same renderable so no state leaks to the next item/creature. */
    public static void end() {
        painted.remove();
    }

    /** Returns {@link BuiltinTexture#getFullColorMask()} in place of the texture while armed;
     * otherwise, or on failure, the original texture.
     */
    public static Texture mask(Texture original) {
        try {
            if (original == null || painted.get() == null) {
                return original;
            }
            // Falls back to the original texture if no full colour mask is available.
            Texture full = BuiltinTexture.getFullColorMask();
            return full != null ? full : original;
        }
        catch (Throwable t) {
            // Never let a cosmetic hook break the render path; leave the vanilla texture bound.
            return original;
        }
    }

    /** Resolved render colour for a creature, or {@code null} for "no tint this frame": no
     * creature, no tint sent, the creature reports no colour, or it renders transparent.
     */
    public static Color renderColor(MobileModelRenderable creature) {
        if (creature == null) {
            return null;
        }
        // The emptiness check avoids boxing the id for a lookup when no tints exist.
        Color tint = tints.isEmpty() ? null : tints.get(creature.getId());
        // A stored tint is still withheld while the creature reports no colour or renders
        // transparent.
        return tint != null && creature.hasColor() && !creature.isTransparent() ? tint : null;
    }
}

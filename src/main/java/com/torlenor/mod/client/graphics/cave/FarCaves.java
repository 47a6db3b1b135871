/*
 * Negotiates a cave view radius with the server and exposes the radius that applies.
 * registerChannel runs once and routes channel callbacks into the static handlers. onConnecting
 * clears the state for a new connection. onServerConnected sends a request and handleMessage
 * stores the answer, and radius() combines that grant with the local option. The grant and
 * connection flags are volatile, so callbacks and readers on other threads see the latest values.
 * The class also holds GLSL text for a distance fade that uses smoothstep over gpCaveFade.
 */
package com.torlenor.mod.client.graphics.cave;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * Client end of the server-granted cave view distance.
 *
 * The client asks the server for the radius it wants to see (its
 * {@code SkloGraphics.caveViewDistance} option) over the SkloGraphics:caveVision
 * channel; the server answers with the radius it allows. {@link #radius()} is
 * the smaller of what the server granted and what the local option asked for.
 * Without an answer the radius is 0, which means "effect off".
 */
public final class FarCaves {

    /**
     * Records registration failures, requests, grants and malformed messages.
     */
    private static final Logger logger = Logger.getLogger(FarCaves.class.getName());

    /** Must match the server-side service's channel name. */
    public static final String CHANNEL_NAME = "SkloGraphics:caveVision";

    /** client -> server: request (requested radius as uint16), server -> client: grant (uint16). */
    static final byte MSG_REQUEST = 1;
    /**
     * The first byte of every message selects its type, and a grant is only accepted when that
     * byte equals MSG_GRANT.
     */
    static final byte MSG_GRANT = 2;

    /** Protocol version sent with the request. */
    static final byte PROTOCOL_VERSION = 1;

    public static final int BUFFER_BITS = 8;
    /**
     * 1 << 8 = 256.
     */
    public static final int BUFFER_SIZE = 1 << BUFFER_BITS;

    /**
     * 64 * 64 = 4096.
     */
    public static final int VANILLA_BUFFER_CELLS = 64 * 64;

    /**
     * The local option acts only inside this band: {@code caveViewDistance}
     * values below {@link #MIN_RADIUS} behave like {@link #MIN_RADIUS}, values
     * above {@link #MAX_RADIUS} like {@link #MAX_RADIUS}.
     */
    public static final int MIN_RADIUS = 32;
    /**
     * MIN_RADIUS also decides whether a grant counts: a grant below 32 is stored as 0, which turns
     * the effect off.
     */
    public static final int MAX_RADIUS = 96;

    public static final int VANILLA_SKY_EXTENT = 32;

    /**
     * Stays null when registration failed, and onServerConnected then sends nothing.
     */
    private static volatile Channel channel;
    /**
     * Only while this is true does handleMessage accept grants, so answers that arrive before the
     * connection is up are dropped.
     */
    private static volatile boolean serverConnected;
    /** Radius granted by the server on this connection; 0 = no grant. */
    private static volatile int grantedRadius;

    /**
     * All members are static, so no instance is ever created.
     */
    private FarCaves() {
    }

    /** {@code caveViewDistance} clamped into {@code [MIN_RADIUS, MAX_RADIUS]}. */
    public static int requestedRadius() {
        // Clamps the option. For example, 20 becomes 32, 64 stays 64 and 200 becomes 96. The
        // result always lies in 32..96, so it fits in the uint16 request.
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, SkloGraphics.caveViewDistance));
    }

    /**
     * The radius actually applied: {@code caveViewDistance} clamped into
     * {@code [MIN_RADIUS, MAX_RADIUS]}, further limited by the server grant.
     * 0 = effect off (no grant / no server answer yet).
     */
    public static int radius() {
        // The volatile field is read once, so the check and the min below use the same value even
        // if a grant arrives in between.
        int granted = grantedRadius;
        // handleMessage stores either 0 or a value in 32..96, so this test in practice only
        // catches "no grant yet".
        if (granted < MIN_RADIUS) {
            return 0;
        }
        int wanted = requestedRadius();
        // The smaller value wins. A grant of 80 with a request of 64 gives 64, and a grant of 48
        // with a request of 96 gives 48.
        return Math.min(granted, wanted);
    }

    /** Registers the ModComm channel. Any failure is contained; the effect just stays off. */
    public static void registerChannel() {
        try {
            // The listener only forwards to the static handlers, so all protocol state lives in
            // the static fields.
            channel = ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
                @Override
                public void handleMessage(ByteBuffer message) {
                    FarCaves.handleMessage(message);
                }

                @Override
                public void onServerConnected() {
                    FarCaves.onServerConnected();
                }
            });
            logger.info("FarCaves: registered ModComm channel " + CHANNEL_NAME);
        } catch (Throwable t) {
            // Errors as well as exceptions are caught so that a broken ModComm
            // only turns this effect off.
            channel = null;
            // Registration failed, so radius() stays 0 for the whole session.
            logger.log(Level.WARNING,
                    "FarCaves: could not register ModComm channel - caves keep the vanilla view distance", t);
        }
    }

    /** Connection teardown: forget the previous connection's grant. */
    public static void onConnecting() {
        // Clears the flag first, so a late grant from the old connection is ignored until the new
        // connection reports in.
        serverConnected = false;
        grantedRadius = 0;
    }

    private static void onServerConnected() {
        serverConnected = true;
        // The grant is reset on each connect, so radius() returns 0 until this connection's own
        // grant arrives.
        grantedRadius = 0;
        Channel ch = channel;
        // With no channel or an inactive one, no request is sent and the effect stays off for this
        // connection.
        if (ch == null || !ch.isActive()) {
            return;
        }
        try {
            // The request is 4 bytes: type, protocol version and the requested radius as a 16-bit
            // value (1 + 1 + 2).
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.put(MSG_REQUEST);
            bb.put(PROTOCOL_VERSION);
            bb.putShort((short) requestedRadius());
            // flip sets the limit to 4 and the position to 0, so sendMessage sees exactly the
            // bytes that were written.
            bb.flip();
            ch.sendMessage(bb);
            logger.info("FarCaves: asked the server for a cave view distance of "
                    + requestedRadius() + " tiles");
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "FarCaves: could not send the cave view request", e);
        }
    }

    /**
     * Runs on the channel's callback and reads the message in order: type byte, version byte, then
     * the 16-bit radius.
     */
    private static void handleMessage(ByteBuffer bb) {
        // Only accept answers once the server connection is up.
        if (!serverConnected) {
            return;
        }
        try {
            if (bb.get() != MSG_GRANT) {
                return; // other message types - ignore
            }
            // The byte is signed, so version 0 and any value of 128 or more (which reads as
            // negative) are rejected.
            if (bb.get() < 1) {
                return; // grant from an incompatible protocol - ignore
            }
            // getShort is signed, so a value above 32767 reads as negative and is then stored as
            // 0.
            int granted = bb.getShort();
            // Clamps the grant. For example, 120 is stored as 96, 64 stays 64 and 20 becomes 0,
            // which turns the effect off.
            grantedRadius = granted >= MIN_RADIUS ? Math.min(granted, MAX_RADIUS) : 0;
            // The log shows the raw server value next to the radius that results.
            logger.info("FarCaves: server grants a cave view distance of " + granted
                    + " tiles, using " + radius());
        } catch (RuntimeException e) {
            // A message that is too short throws BufferUnderflowException and ends up here, and
            // the earlier grant stays in place.
            logger.log(Level.WARNING, "FarCaves: bad message from the server", e);
        }
    }

    /** Line of the shader source in front of which {@link #FOG_FADE} is placed. */
    public static final String FOG_ANCHOR = "    if (gpFogDebug.x > 0.5)";

    /** Global declarations needed by {@link #FOG_FADE}. */
    public static final String FOG_UNIFORMS =
            "uniform vec4 gpCaveFade;\n";

    /**
     * Darkens pixels with a smoothstep over the distance to the player between
     * gpCaveFade.x and gpCaveFade.y, scaled by the texel alpha and gpCaveFade.z.
     */
    public static final String FOG_FADE =
            "    if (gpCaveFade.z > 0.0 && depth < 1.0) {\n"
            + "        float gpCaveDist = length(playerpos.xyz - worldpos.xyz);\n"
            + "        float gpCaveT = clamp((gpCaveDist - gpCaveFade.x) / max(gpCaveFade.y - gpCaveFade.x, 1.0), 0.0, 1.0);\n"
            + "        float gpCaveF = gpCaveT * gpCaveT * (3.0 - 2.0 * gpCaveT) * clamp(tex.a, 0.0, 1.0) * gpCaveFade.z;\n"
            + "        tex.xyz *= 1.0 - gpCaveF;\n"
            + "    }\n";
}

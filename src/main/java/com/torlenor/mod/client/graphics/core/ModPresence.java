/*
 * Registers the SkloGraphics:presence ModComm channel. The mod loader tells a connecting server
 * which channels the client has, so a registered channel is how a server mod learns that the
 * player runs SkloGraphics. Nothing is sent or expected on the channel: the listener only logs
 * when a server takes it up, and any message that arrives is ignored. A failed registration is
 * logged and changes nothing else.
 */
package com.torlenor.mod.client.graphics.core;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;

/**
 * Announces SkloGraphics to servers over a ModComm channel of its own.
 */
public final class ModPresence {

    private static final Logger logger = Logger.getLogger(ModPresence.class.getName());

    /** Channel name; a server mod that wants to know about SkloGraphics listens for it. */
    public static final String CHANNEL_NAME = "SkloGraphics:presence";

    private ModPresence() {
    }

    /** Registers the channel; on failure servers just don't learn about the mod. */
    public static void registerChannel() {
        try {
            ModComm.registerChannel(CHANNEL_NAME, new IChannelListener() {
                @Override
                public void handleMessage(ByteBuffer message) {
                    // The channel carries nothing; a message from a newer server side is dropped.
                    logger.fine("ModPresence: ignored a " + message.remaining() + " byte message");
                }

                @Override
                public void onServerConnected() {
                    logger.info("ModPresence: the server knows this client runs SkloGraphics");
                }
            });
            logger.info("ModPresence: registered ModComm channel " + CHANNEL_NAME);
        } catch (Throwable t) {
            logger.log(Level.WARNING, "ModPresence: could not register ModComm channel " + CHANNEL_NAME, t);
        }
    }
}

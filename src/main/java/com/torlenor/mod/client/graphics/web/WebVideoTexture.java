/*
 * Mirrors a WebVideoPlayer's output into a GL texture. create sizes the texture from the player,
 * seeds it with the player's card, and stores its GL name in the given GlName. Each tick reports
 * the draw time to the player, uploads a due frame if there is one, and otherwise may repaint the
 * card, before letting the base class tick.
 */
package com.torlenor.mod.client.graphics.web;

import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoader;
import com.torrodex.client.util.BufferUtil;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;

/**
 * A texture whose pixels are the decoded frames of a {@link WebVideoPlayer}.
 * Ticking copies the newest due frame in as RGBA with {@code glTexSubImage2D}
 * into the fixed-size texture allocated here. Without a due frame the player's
 * card is shown when it changes, until frames start arriving (or when the card
 * reports an error); otherwise the texture holds the last frame.
 */
public final class WebVideoTexture extends Texture {
    private final WebVideoPlayer player;
    /** Per-frame upload buffer; never reallocated (clear+flip resets it). */
    private final ByteBuffer upload;
    /**
     * Version of the card last uploaded. It starts at -1 and create then sets it, which lets tick
     * skip re-uploading an unchanged card.
     */
    private int shownCard = -1;
    /** Once a decoded frame is on screen, the card no longer paints over it
     *  unless the player reports a card error. */
    private boolean showingFrames;

    private WebVideoTexture(final int id, final PreProcessedTextureData data, final WebVideoPlayer player) {
        super(id, data);
        this.player = player;
        // Four bytes per RGBA pixel, so a 640 by 360 player gives 921,600 bytes; every frame and
        // every card must fit in this buffer.
        this.upload = BufferUtil.newByteBuffer(player.width * player.height * 4);
    }

    static WebVideoTexture create(final WebVideoPlayer player, final WebMedia.GlName name) {
        final byte[] first = player.card();
        final PreProcessedTextureData data = new PreProcessedTextureData(first, player.width, player.height, true);
        final WebVideoTexture texture = new WebVideoTexture(GL11.glGenTextures(), data, player);
        name.id = texture.getId();
        TextureLoader.initTexture(texture, data, TextureLoader.Filter.LINEAR, false, false, false);
        texture.shownCard = player.cardVersion();
        return texture;
    }

    WebVideoPlayer player() {
        return player;
    }

    @Override
    public void tick() {
        player.drawn(System.currentTimeMillis());
        final WebVideoPlayer.Frame frame = player.takeDue();
        if (frame != null) {
            this.upload(frame.px);
            // The bytes are already copied into the upload buffer, so the frame can go back to the
            // player at once.
            frame.recycle();
            this.showingFrames = true;
        } else if ((!this.showingFrames || player.cardError()) && player.cardVersion() != this.shownCard) {
            final byte[] card = player.card();
            if (card != null) {
                this.upload(card);
            }
            // Recorded even when the card is null, so a missing card is not asked for again until
            // its version changes.
            this.shownCard = player.cardVersion();
        }
        super.tick();
    }

    private void upload(final byte[] pixels) {
        this.upload.clear();
        this.upload.put(pixels);
        // Flip leaves position 0 and the limit at the byte count just written, which is the range
        // GL reads.
        this.upload.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.id);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, this.player.width, this.player.height,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, this.upload);
    }
}

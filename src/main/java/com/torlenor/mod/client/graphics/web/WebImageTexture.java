/*
 * Wraps decoded frames as a client Texture whose current GL name is mirrored in a shared
 * WebMedia.GlName. create allocates a GL name and uploads the frames through TextureLoader. Each
 * tick marks the texture as drawn, uploads again into a new name if releaseIfIdle had deleted it,
 * and advances the shown frame by elapsed wall-clock time. releaseIfIdle, given the current time,
 * deletes the GL texture but keeps pixels, so nothing needs decoding again.
 */
package com.torlenor.mod.client.graphics.web;

import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoader;

import org.lwjgl.opengl.GL11;

/**
 * A {@link Texture} for a decoded web image that keeps its frames in memory, steps through them by
 * their delays, and shares its current GL name through a {@link WebMedia.GlName}.
 *
 * When it has not been drawn for {@value #IDLE_RELEASE_MS} ms the GL texture is deleted while the
 * frames stay in RAM; the next draw uploads them again into a fresh name.
 */
public final class WebImageTexture extends Texture {

    /** An undrawn texture releases its GL name after this long. */
    static final long IDLE_RELEASE_MS = 60_000;

    /**
     * Kept after upload so that a released texture can be uploaded again and frames can be
     * switched.
     */
    private final PreProcessedTextureData pixels;

    /**
     * Its id follows this texture's live GL name and is 0 while the texture is released.
     */
    private final WebMedia.GlName name;

    /** Frame count. */
    private final int frames;

    private final int[] delaysMs;

    /**
     * frame is the shown index and frameStart the time in ms when it began; a frameStart of 0
     * means the clock has not started.
     */
    private int frame;

    private long frameStart;

    /**
     * Starts at construction, so a new texture gets a full idle period before it can be released.
     */
    private long lastDrawn = System.currentTimeMillis();

    private boolean released;

    private WebImageTexture(int id, PreProcessedTextureData pixels, int[] delays, WebMedia.GlName name) {
        super(id, pixels);
        this.pixels = pixels;
        this.name = name;
        // centisecond delays to milliseconds, at least 20 ms per frame
        frames = delays.length;
        delaysMs = new int[delays.length];
        for (int i = 0; i < delays.length; i++) {
            // A 10 cs delay becomes 100 ms, and 0 or 1 cs becomes 20 ms, so a still's delay 0
            // gives 20.
            delaysMs[i] = Math.max(20, delays[i] * 10);
        }
        // Gives the shared holder the first GL name.
        name.id = id;
    }

    /** Creates the texture and uploads its frames right away. */
    static WebImageTexture create(WebImageDecoder.Decoded d, WebMedia.GlName name) {
        PreProcessedTextureData data = new PreProcessedTextureData(d.frames, d.delays, d.width, d.height,
                d.frames.length, true);
        // glGenTextures needs a current GL context on the calling thread.
        WebImageTexture t = new WebImageTexture(GL11.glGenTextures(), data, d.delays, name);
        TextureLoader.initTexture(t, data, TextureLoader.Filter.LINEAR, false, false, false);
        return t;
    }

    @Override
    public void tick() {
        long now = System.currentTimeMillis();
        lastDrawn = now;
        if (released) {
            // drawn again: re-upload the frames already in RAM into a fresh name, restarting at frame 0
            id = GL11.glGenTextures();
            // The holder gets the new name so anything that reads it no longer sees the deleted
            // one.
            name.id = id;
            TextureLoader.initTexture(this, pixels, TextureLoader.Filter.LINEAR, false, false, false);
            released = false;
            frame = 0;
            frameStart = now;
        }
        if (frames > 1) {
            if (frameStart == 0) {
                // first tick: the clock starts on frame 0
                frameStart = now;
            }
            int next = frame;
            long start = frameStart;
            int steps = 0;
            // Steps past every delay that has fully run out. With three 100 ms frames, frame 0
            // starting at 1000 and now at 1250, two steps land on frame 2 starting at 1200.
            while (steps < frames && now >= start + delaysMs[next]) {
                start += delaysMs[next];
                next = (next + 1) % frames;
                steps++;
            }
            if (steps > 0) {
                frame = next;
                // After a full cycle of steps, such as following a long pause, the clock restarts
                // at now instead of catching up.
                frameStart = steps >= frames ? now : start;
                // Called only when the frame index has changed.
                TextureLoader.updateGifTexture(this, pixels, frame);
            }
        }
        super.tick();
    }

    /** Deletes the GL texture if it has not been drawn for {@value #IDLE_RELEASE_MS} ms before {@code now}. */
    void releaseIfIdle(long now) {
        // Releases only after strictly more than 60,000 ms since the last tick.
        if (!released && now - lastDrawn > IDLE_RELEASE_MS) {
            GL11.glDeleteTextures(id);
            // 0 in the holder means there is no live GL name until the next tick uploads again.
            name.id = 0;
            released = true;
        }
    }
}

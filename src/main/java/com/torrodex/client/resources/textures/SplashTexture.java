/*
 * Turns a BufferedImage into a game ImageTexture. The image is given an alpha channel if it lacks
 * one, then preprocessed by TextureLoader, bound to a newly generated GL texture name and
 * initialised with mipmap filtering. Because it calls OpenGL directly, load needs a current GL
 * context on the calling thread.
 */
package com.torrodex.client.resources.textures;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.lwjgl.opengl.GL11;

/**
 * Uploads a Java2D {@link BufferedImage} as a game {@link ImageTexture} through the client's own {@code TextureLoader}.
 */
public final class SplashTexture {

  private SplashTexture() {
  }

  public static ImageTexture load(final BufferedImage image) {
    final PreProcessedTextureData data = TextureLoader.preprocessImage(withAlpha(image), false);
    // The generated texture name is handed to the returned ImageTexture; nothing in this class
    // deletes it.
    final int id = GL11.glGenTextures();
    final ImageTexture texture = new ImageTexture(id, data);
    TextureLoader.initTexture(texture, data, TextureLoader.Filter.MIPMAP, false, false, false);
    return texture;
  }

  /** Returns the image itself if it has an alpha channel, otherwise an ARGB copy of it. */
  private static BufferedImage withAlpha(final BufferedImage image) {
    // Images that already carry alpha are passed through without being copied.
    if (image.getColorModel().hasAlpha()) return image;
    final BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D graphics = argb.createGraphics();
    // Src writes each source pixel as is instead of blending it over the new image's transparent
    // contents.
    graphics.setComposite(AlphaComposite.Src);
    graphics.drawImage(image, 0, 0, null);
    graphics.dispose();
    return argb;
  }
}

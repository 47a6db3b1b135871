/*
 * Calls init on a frame buffer object, and when that returns false it logs free video memory and
 * the current GL error, waits on glFinish and calls init once more. The result of that second call
 * is returned.
 */
package com.torlenor.mod.client.graphics.core;

import com.torrodex.client.renderer.backend.FBO;

import java.util.logging.Logger;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/**
 * Initialises a render target, retrying once when the first attempt fails.
 */
public final class TargetInit {

  private TargetInit() {
    // Never built.
  }

  private static final Logger logger = Logger.getLogger(TargetInit.class.getName());

  /**
   * Query for the currently available video memory in kilobytes, from
   * GL_NVX_gpu_memory_info.
   */
  private static final int NVX_CURRENT_AVAILABLE_VIDMEM_KB = 0x9049;

  /**
   * Initialises the target, and tries once more if that failed.
   */
  public static boolean init(FBO target) {
    if (target.init()) {
      return true;
    }
    // glGetError also clears the error flag it reports, so the retry starts with that flag
    // cleared.
    int error = GL11.glGetError();
    logger.warning("TargetInit: render target failed, " + freeVideoMemory() + ", GL error "
                           + error + ", retrying after glFinish");
    // glFinish blocks until all GL commands issued so far have completed before the second
    // attempt.
    GL11.glFinish();
    boolean ok = target.init();
    logger.warning("TargetInit: retry " + (ok ? "succeeded" : "failed") + ", " + freeVideoMemory());
    return ok;
  }

  /**
   * Describes the amount of unused video memory, for the log.
   */
  private static String freeVideoMemory() {
    // The query is made only when the driver reports the extension.
    if (!GLContext.getCapabilities().GL_NVX_gpu_memory_info) {
      return "video memory unknown";
    }
    int kb = GL11.glGetInteger(NVX_CURRENT_AVAILABLE_VIDMEM_KB);
    GL11.glGetError(); // Clears any error the query left behind.
    // Integer division drops the remainder: 3,000,000 KB is shown as 2929 MB.
    return (kb / 1024) + " MB video memory free";
  }
}

/*
 * Redirects WorldRender's scene render into an oversized offscreen framebuffer for hi-res
 * screenshots and timelapse frames. beginFrame decides each frame whether a capture is due,
 * creates the FBO, swaps WorldRender's private target through reflection and resizes
 * post-processing. endFrame stamps the label, blits the frame down to the window and restores the
 * target and size. It then either hands the frame to TimelapseCapture and frees it, or keeps it
 * pending so screenshotWidth, screenshotHeight and readPixels serve it until release(). All state
 * is static and shared between these calls, and any reflective or runtime failure disables
 * capturing for good.
 */
package com.torlenor.mod.client.graphics.capture;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.core.VersionLabel;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.DeferredRenderer;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.FBO;
import com.torrodex.client.renderer.backend.Target;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLContext;

/**
 * Hi-res screenshots and timelapse frames.
 *
 * <p>Renders a full frame into an oversized offscreen FBO, blits it down to the back buffer so the
 * window still shows the scene, and serves the FBO's colour attachment to the screenshot read.
 */
public class HiResScreenshot {
	static Logger logger = Logger.getLogger(HiResScreenshot.class.getName());

	private static boolean capturing = false;          // a scene we re-targeted is being rendered
	private static FBO captureFbo;                     // the oversized offscreen buffer
	private static Target savedTargetScreen;           // WorldRender's target before the capture
	private static int windowWidth, windowHeight;      // the size the scene must be presented at
	private static boolean pending = false;            // captureFbo holds a finished frame
	// Last window size passed to beginFrame, reported for screenshots when no capture is pending.
	private static volatile int renderWidth, renderHeight;
	// True only for a frame captured on the timelapse schedule.
	private static boolean timelapseFrame = false;

	// Reflection into WorldRender's render target (see resize()).
	private static Field targetScreenField;
	private static Field useDeferredShadingField;
	private static Field framePostProcessorField;
	private static Field postProcessWidthField;
	private static Field deferredWidthField;
	private static Method preparePostProcessMethod;

	// Never retry a capture that has already failed once.
	private static boolean disabledAfterError = false;

	public static boolean isCapturing() {
		return capturing;
	}

	public static int captureWidth() {
		// captureFbo is null before the first capture and after release(), so this and
		// captureHeight are only meaningful while capturing or while a frame is pending.
		return captureFbo.getWidth();
	}

	public static int captureHeight() {
		return captureFbo.getHeight();
	}

	/**
	 * If a hi-res screenshot or a timelapse frame is due, points the scene at an oversized FBO.
	 *
	 * @param windowWidth  current window width
	 * @param windowHeight current window height
	 * @return true if captureFbo is now the render target
	 */
	public static boolean beginFrame(WorldRender worldRender, int windowWidth, int windowHeight) {
		if (capturing) {
			return false;      // re-entrant call (a render inside a render) - stay out of its way
		}

		// Only positive sizes are recorded, and this happens before the disabled check, so
		// screenshot sizes keep tracking the window even when captures are off.
		if (windowWidth > 0 && windowHeight > 0) {
			renderWidth = windowWidth;
			renderHeight = windowHeight;
		}

		if (disabledAfterError) {
			// No frame is re-targeted after an error; a running timelapse is stopped.
			if (TimelapseCapture.isRunning())
				TimelapseCapture.abort("the hi-res capture failed earlier (see client.log)");
			return false;
		}

		if (pending) {
			// An unconsumed frame is still here: free it before captureFbo is replaced below.
			release();
		}

		World world = worldRender.getWorld();
		// Only single screenshots are enlarged, not screenshot series, and only when the scale is
		// above 1.
		boolean shot = world.isScreenShotRequired() && world.getScreenshotSeries() <= 0
				&& SkloGraphics.screenshotScale > 1.0f;

		// The timelapse uses the same machinery on its own schedule and scale, and only when no
		// screenshot is requested.
		boolean timelapse = !shot && !world.isScreenShotRequired() && TimelapseCapture.due();
		if (!shot && !timelapse) {
			return false;
		}

		if (!GLContext.getCapabilities().OpenGL30) {
			if (timelapse)
				TimelapseCapture.abort("needs OpenGL 3.0");
			return false;
		}

		try {
			resolveReflection();

			// The largest size the GPU allows for both a texture and a renderbuffer.
			int maxSize = Math.min(GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE),
					GL11.glGetInteger(GL30.GL_MAX_RENDERBUFFER_SIZE));

			float wanted = timelapse ? TimelapseCapture.scale() : SkloGraphics.screenshotScale;
			// The scale is clamped so neither side exceeds the GPU limit: for a 1920x1080 window
			// with wanted 4 and maxSize 4096, scale is min(4, 2.133, 3.79) = 2.133, giving
			// 4096x2304.
			float scale = Math.min(wanted, Math.min(maxSize / (float) windowWidth, maxSize / (float) windowHeight));
			int w = Math.round(windowWidth * scale);
			int h = Math.round(windowHeight * scale);

			// A timelapse frame may be window-sized; a screenshot must be larger than the window.
			boolean oversized = timelapse ? w < windowWidth || h < windowHeight || w <= 0 || h <= 0
					: w <= windowWidth || h <= windowHeight;
			if (oversized)
				return false;

			FBO fbo = new FBO(w, h, true, true, false, false, false,
					GL11.GL_RGB,
					new int[] { GL11.GL_RGB8 });

			if (!fbo.init()) {
				logger.warning("HiResScreenshot: could not create a " + w + "x" + h + " capture target, taking a normal screenshot");
				// The failed FBO is deleted here because captureFbo was never set to it, so
				// release() would not free it.
				fbo.delete();
				if (timelapse)
					TimelapseCapture.abort("could not create a " + w + "x" + h + " render target - try a smaller scale");
				return false;
			}

			captureFbo = fbo;
			HiResScreenshot.windowWidth = windowWidth;
			HiResScreenshot.windowHeight = windowHeight;
			// The game's own target is kept so that endFrame and abort can put it back.
			savedTargetScreen = (Target)ReflectionUtil.getPrivateField(worldRender, targetScreenField);

			// Point the scene at the capture target.
			ReflectionUtil.setPrivateField(worldRender, targetScreenField, fbo);

			capturing = true;
			// Recorded so that endFrame knows whether to send the frame to the timelapse or keep
			// it pending.
			timelapseFrame = timelapse;
			// Post-processing buffers must match the FBO size, or the scene would be processed at
			// window size.
			resize(worldRender, w, h);
			if (!timelapse)
				logger.info("HiResScreenshot: rendering screenshot at " + w + "x" + h);
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.severe("HiResScreenshot: failed to start capture, falling back to normal screenshots: " + e);
			e.printStackTrace();
			disabledAfterError = true;
			// abort restores whatever target was saved and also stops a running timelapse.
			abort(worldRender);
			return false;
		}
	}

	/**
	 * Finishes a capture: blits the frame to the back buffer so the window still shows the scene,
	 * and restores WorldRender's target and size.
	 */
	public static void endFrame(WorldRender worldRender) {
		if (!capturing) {
			return;
		}
		try {
			// Stamp the version label at the capture resolution.
			VersionLabel.drawToCapture(captureFbo);

			// The blit writes straight to the default framebuffer, so it works before the target
			// is restored.
			blitToBackBuffer();

			// Hand WorldRender its real target and put the window size back.
			ReflectionUtil.setPrivateField(worldRender, targetScreenField, savedTargetScreen);
			capturing = false;
			// The post-processing buffers are rebuilt at window size for the next normal frame.
			resize(worldRender, windowWidth, windowHeight);

			if (timelapseFrame) {
				// Timelapse frames are written out and freed right away.
				timelapseFrame = false;
				// The frame is handed over before release() deletes captureFbo, so this order must
				// stay.
				TimelapseCapture.capture(captureFbo);
				release();
			} else {
				pending = true;        // read through readPixels until release()
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			logger.severe("HiResScreenshot: failed to finish capture: " + e);
			e.printStackTrace();
			disabledAfterError = true;
			abort(worldRender);
		}
	}

	/** Screenshot size: the capture size while a frame is pending, else the last render size. */
	public static int screenshotWidth(int windowValue) {
		// With a pending 7680x4320 capture this reports 7680; otherwise it reports the last
		// positive render width, or the caller's value if beginFrame never saw one.
		return pending ? captureFbo.getWidth() : (renderWidth > 0 ? renderWidth : windowValue);
	}

	public static int screenshotHeight(int windowValue) {
		return pending ? captureFbo.getHeight() : (renderHeight > 0 ? renderHeight : windowValue);
	}

	/**
	 * Reads the pending capture's colour attachment into {@code buffer}.
	 *
	 * @return false if no capture is pending and the caller should read normally
	 */
	public static boolean readPixels(int x, int y, int width, int height, int format, int type, FloatBuffer buffer) {
		if (!pending) {
			return false;
		}
		// activate binds the capture FBO; on failure true is still returned, so the caller does
		// not read the window instead.
		if (!captureFbo.activate()) {
			return true;    // target could not be bound: the caller's buffer is left as it is
		}
		// The read comes from the FBO's colour attachment, not from the back buffer.
		GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
		GL11.glReadPixels(x, y, width, height, format, type, buffer);
		captureFbo.deactivate();
		return true;
	}

	public static void release() {
		// Calling this with no FBO only clears the flag, so repeated calls do nothing more.
		pending = false;
		if (captureFbo != null) {
			captureFbo.delete();
			captureFbo = null;
		}
	}

	/** Re-prepares WorldRender's post-processing at the given size. */
	private static void resize(WorldRender worldRender, int width, int height) throws ReflectiveOperationException {
		// Boolean.TRUE.equals treats a null field value as false.
		if (Boolean.TRUE.equals(ReflectionUtil.getPrivateField(worldRender, useDeferredShadingField))) {
			// Reset the cached widths so both rebuild their buffers at the new size.
			Object framePostProcessor = ReflectionUtil.getPrivateField(worldRender, framePostProcessorField);
			ReflectionUtil.setPrivateField(framePostProcessor, postProcessWidthField, -1);
			ReflectionUtil.setPrivateField(worldRender.getDeferredRenderer(), deferredWidthField, -1);
		}
		// The method takes two int parameters, so the sizes are passed boxed and unboxed by
		// reflection.
		ReflectionUtil.callPrivateMethod(worldRender, preparePostProcessMethod, new Object[] { Integer.valueOf(width), Integer.valueOf(height) });
	}

	/**
	 * Blits captureFbo, scaled to the window, onto the default framebuffer with the scissor test
	 * switched off for the blit.
	 */
	private static void blitToBackBuffer() {
		// The scissor test also clips glBlitFramebuffer, so it is switched off and then restored
		// to the caller's state.
		boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		if (scissor) {
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
		}

		if (captureFbo.activate()) {
			// activate leaves the capture FBO bound for reading; binding draw framebuffer 0 sends
			// the blit to the window, with linear filtering for the downscale.
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
			GL30.glBlitFramebuffer(0, 0, captureFbo.getWidth(), captureFbo.getHeight(),
					0, 0, windowWidth, windowHeight,
					GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
			captureFbo.deactivate();
		}

		if (scissor) {
			GL11.glEnable(GL11.GL_SCISSOR_TEST);
		}
	}

	/** Put things back as best we can after a mid-capture exception. Never throws. */
	private static void abort(WorldRender worldRender) {
		try {
			// Both can be null when the failure happened before reflection resolved or before the
			// target was saved.
			if (savedTargetScreen != null && targetScreenField != null) {
				ReflectionUtil.setPrivateField(worldRender, targetScreenField, savedTargetScreen);
			}
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
		// These flags are cleared even if restoring the target failed, so the next beginFrame is
		// not treated as re-entrant.
		capturing = false;
		timelapseFrame = false;
		release();
		// A running timelapse must not wait for frames that will not come.
		TimelapseCapture.abort("the hi-res capture failed (see client.log)");
	}

	private static void resolveReflection() throws ReflectiveOperationException {
		// The method is resolved last, so a non-null value means every earlier lookup succeeded.
		if (preparePostProcessMethod != null) {
			return;
		}
		targetScreenField = ReflectionUtil.getField(WorldRender.class, "targetScreen");
		useDeferredShadingField = ReflectionUtil.getField(WorldRender.class, "useDeferredShading");
		framePostProcessorField = ReflectionUtil.getField(WorldRender.class, "framePostProcessor");

		// The class is loaded through WorldRender's loader with initialize set to false, so the
		// game class is found without running its static initializer.
		Class<?> framePostProcessing = Class.forName(
				"com.torrodex.client.renderer.FramePostProcessing", false, WorldRender.class.getClassLoader());
		postProcessWidthField = ReflectionUtil.getField(framePostProcessing, "width");
		deferredWidthField = ReflectionUtil.getField(DeferredRenderer.class, "width");
		preparePostProcessMethod = ReflectionUtil.getMethod(WorldRender.class, "preparePostProcess",
				new Class[] { Integer.TYPE, Integer.TYPE });
	}
}

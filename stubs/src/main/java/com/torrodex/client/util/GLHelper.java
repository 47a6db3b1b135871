// Stand-in for the game client's GLHelper: only what the mod uses.
package com.torrodex.client.util;

import java.util.logging.Logger;

import com.torrodex.client.options.Options;

// The render path the options and the driver allow, decided once the window is up.
public class GLHelper {
	private static final Logger logger = Logger.getLogger(GLHelper.class.getName());

	private static boolean deferredShading;
	private static boolean normalMaps;

	// Deferred shading needs GLSL and framebuffers in core and the modern renderer (type 1);
	// normal maps come with it.
	public static void initialize() {
		boolean glsl = Options.useGLSL.inCore();
		boolean fbo = Options.useFBO.inCore();
		deferredShading = glsl && fbo && Options.rendererType.value() == 1;
		normalMaps = deferredShading;
		logger.info("Renderer: " + (deferredShading ? "deferred shading" : "forward") + ", normal maps "
				+ (normalMaps ? "on" : "off"));
	}

	public static boolean useDeferredShading() {
		return deferredShading;
	}

	public static boolean useNormalMaps() {
		return normalMaps;
	}
}

// Stand-in for the game client's Options: only what the mod uses.
package com.torrodex.client.options;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Options {
	private static final Logger logger = Logger.getLogger(Options.class.getName());
	private static final int OPTIONS_VERSION = 3;

	public static boolean USE_DEV_DEBUG;
	public static final Map<String, Option> allOptions = new LinkedHashMap<>();

	public static final SupportOption useGLSL = add(new SupportOption("use_glsl", SupportOption.CORE));
	public static final SupportOption useFBO = add(new SupportOption("use_fbo", SupportOption.CORE));
	public static final RangeOption rendererType = add(new RangeOption("renderer_type", 1, 0, 1));
	public static final RangeOption shadowLevel = add(new RangeOption("shadow_level", 2, 0, 4));
	public static final RangeOption shadowMapSize = add(new RangeOption("shadow_map_size", 2, 0, 4));
	public static final RangeOption terrainDetail = add(new RangeOption("terrain_detail", 2, 0, 4));
	public static final RangeOption caveDetail = add(new RangeOption("cave_detail", 2, 0, 4));
	public static final RangeOption reflections = add(new RangeOption("reflections", 1, 0, 3));
	public static final RangeOption treeRenderingDistance = add(new RangeOption("tree_render_distance", 3, 1, 10));
	public static final RangeOption structureRenderingDistance = add(new RangeOption("structure_render_distance", 3, 1, 10));
	public static final RangeOption fontSizeDefault = add(new RangeOption("font_size_default", 11, 8, 30));
	public static final RangeOption guiTransparancy = add(new RangeOption("gui_transparancy", 3, 0, 4));
	public static final RangeOption resolutionModifier = add(new RangeOption("resolution_modifier", 100, 25, 200));
	public static final BooleanOption renderDistant = add(new BooleanOption("render_distant", true));
	public static final BooleanOption thirdPersonCamera = add(new BooleanOption("third_person_camera", false));
	public static final BooleanOption cameraBob = add(new BooleanOption("camera_bob", true));
	public static final BooleanOption showBodyInInventory = add(new BooleanOption("show_body_in_inventory", true));
	public static final BooleanOption useAlphaParticles = add(new BooleanOption("use_alpha_particles", true));
	public static final BooleanOption useNonAlphaParticles = add(new BooleanOption("use_non_alpha_particles", true));
	public static final ColorOption colorNeutralOutline = add(new ColorOption("color_neutral_outline", "1.0,1.0,1.0,1.0"));
	private static final RangeOption optionsVersion = add(new RangeOption("options_version", 0, 0, 1000));

	private static <T extends Option> T add(T option) {
		allOptions.put(option.key, option);
		return option;
	}

	public static void setOptionValue(Option option, String value) {
		option.setString(value);
	}

	public static void setOptionValue(String key, String value) {
		Option option = allOptions.get(key);
		if (option != null) {
			setOptionValue(option, value);
		}
	}

	// Options saved by an older client go back to their defaults.
	public static void checkOptionsVersion() {
		if (optionsVersion.value() < OPTIONS_VERSION) {
			logger.info("Options from version " + optionsVersion.value() + ", resetting to defaults");
			for (Option o : allOptions.values()) {
				o.setString(null);
			}
			optionsVersion.set(OPTIONS_VERSION);
		}
	}

	// The render resolution relative to the window.
	public static float getResolutionModifier() {
		return resolutionModifier.value() / 100.0f;
	}
}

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

	// What the graphics card is asked for: off, extension or core (SupportOption levels).
	public static final SupportOption useGLSL = add(new SupportOption("glsl_enabled", SupportOption.CORE));
	public static final SupportOption useVBO = add(new SupportOption("vbo_enabled", SupportOption.EXTENSION));
	public static final SupportOption useFBO = add(new SupportOption("fbo_enabled", SupportOption.CORE));
	public static final SupportOption useMultiDraw = add(new SupportOption("multidraw_enabled", SupportOption.EXTENSION));
	public static final SupportOption nonPowerOfTwo = add(new SupportOption("non_power_of_two", SupportOption.EXTENSION));
	public static final SupportOption autoMipmaps = add(new SupportOption("auto_mipmaps_enabled", SupportOption.EXTENSION));
	public static final SupportOption occlusionQueries = add(new SupportOption("occlusion_queries_enabled", SupportOption.CORE));
	public static final SupportOption depthClamp = add(new SupportOption("depth_clamp_enabled", SupportOption.CORE));
	public static final BooleanOption compressedTextures = add(new BooleanOption("compressed_textures", true));
	public static final RangeOption megaTextureSize = add(new RangeOption("mega_texture_size", 5, 3, 7));

	// The graphics settings page.
	public static final RangeOption rendererType = add(new RangeOption("renderer_type", 1, 0, 1));
	public static final RangeOption terrainDetail = add(new RangeOption("terrain_res", 2, 0, 4));
	public static final RangeOption tileDecorations = add(new RangeOption("tiledecorations", 2, 0, 4));
	public static final RangeOption skyDetail = add(new RangeOption("skydetail", 1, 0, 2));
	public static final RangeOption caveDetail = add(new RangeOption("cavedetail", 2, 0, 4));
	public static final RangeOption shadowLevel = add(new RangeOption("shadow_level", 2, 0, 4));
	public static final RangeOption shadowMapSize = add(new RangeOption("shadow_mapsize", 2, 0, 4));
	public static final RangeOption waterDetail = add(new RangeOption("water_detail", 1, 0, 2));
	public static final RangeOption reflections = add(new RangeOption("reflections", 2, 0, 4));
	public static final RangeOption reflectionTextureSize = add(new RangeOption("reflection_texture_size", 1, 0, 2));
	public static final RangeOption offscreenTextureSize = add(new RangeOption("offscreen_texture_size", 2, 0, 3));
	public static final BooleanOption renderDistant = add(new BooleanOption("render_distant_terrain", true));
	public static final RangeOption treeRenderingDistance = add(new RangeOption("trees", 3, 1, 10));
	public static final RangeOption itemCreatureRenderingDistance = add(new RangeOption("item_creature_render_distance", 3, 1, 10));
	public static final RangeOption structureRenderingDistance = add(new RangeOption("structure_render_distance", 3, 1, 10));
	public static final RangeOption colladaAnimations = add(new RangeOption("collada_animations", 3, 0, 4));
	public static final RangeOption animationPlaybackSelf = add(new RangeOption("animation_playback_self", 1, 0, 2));
	public static final RangeOption maxTextureSize = add(new RangeOption("max_texture_size", 2, 0, 3));
	public static final RangeOption playerTextureSize = add(new RangeOption("player_texture_size", 2, 0, 3));
	public static final BooleanOption normalMaps = add(new BooleanOption("normal_maps", true));
	public static final BooleanOption useTreeModels = add(new BooleanOption("use_tree_models", true));
	public static final BooleanOption useWeatherParticles = add(new BooleanOption("use_weather_particles", true));
	public static final BooleanOption useAlphaParticles = add(new BooleanOption("use_alpha_particles", true));
	public static final BooleanOption useNonAlphaParticles = add(new BooleanOption("use_non_alpha_particles", true));
	public static final RangeOption anisotropicFiltering = add(new RangeOption("use_anisotropic_filtering", 2, 0, 4));
	public static final RangeOption antialiasing = add(new RangeOption("use_antialiasing", 0, 0, 3));
	public static final BooleanOption enableLod = add(new BooleanOption("enable_lod", true));
	public static final RangeOption lodDistance = add(new RangeOption("lod", 1, 0, 2));
	public static final BooleanOption limitDynamicLights = add(new BooleanOption("limit_dynamic_lights", true));
	public static final RangeOption maxDynamicLights = add(new RangeOption("max_dynamic_lights", 8, 1, 32));
	public static final RangeOption maxShaderLights = add(new RangeOption("max_shader_lights", 8, 1, 16));
	public static final BooleanOption enableContributionCulling = add(new BooleanOption("enable_contribution_culling", true));
	public static final RangeOption contributionCulling = add(new RangeOption("contribution_culling", 100, 0, 1000));
	public static final BooleanOption highResBinoculars = add(new BooleanOption("high_res_binoculars", false));
	// The render resolution relative to the window: 0 renders at window size, each step half again more.
	public static final RangeOption supersampling = add(new RangeOption("supersampling", 0, 0, 2));
	public static final BooleanOption renderFxaa = add(new BooleanOption("render_fxaa", false));
	public static final BooleanOption renderBloom = add(new BooleanOption("render_bloom", true));
	public static final BooleanOption renderVignette = add(new BooleanOption("render_vignette", true));
	public static final BooleanOption renderSunGlare = add(new BooleanOption("render_sun_glare", true));
	public static final BooleanOption gpuSkinning = add(new BooleanOption("gpu_skinning", true));

	// Debug settings.
	public static final BooleanOption noWorldRender = add(new BooleanOption("no_world_render", false));
	public static final BooleanOption noTerrainRender = add(new BooleanOption("no_terrain_render", false));
	public static final BooleanOption enableDebugs = add(new BooleanOption("enable_debugs", false));
	public static final BooleanOption logGlErrors = add(new BooleanOption("log_gl_errors", false));
	public static final BooleanOption residentModels = add(new BooleanOption("resident_models", false));
	public static final BooleanOption glslDebugLoading = add(new BooleanOption("glsl_debug_loading", true));

	// Interface and camera.
	public static final RangeOption fontSizeDefault = add(new RangeOption("font_size_default", 11, 8, 30));
	public static final RangeOption guiTransparancy = add(new RangeOption("gui_transparancy", 3, 0, 4));
	public static final BooleanOption thirdPersonCamera = add(new BooleanOption("third_person_camera", false));
	public static final BooleanOption cameraBob = add(new BooleanOption("camera_bob", true));
	public static final BooleanOption showBodyInInventory = add(new BooleanOption("show_body_in_inventory", true));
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
		return 1.0f + supersampling.value() * 0.5f;
	}
}

/*
 * Holds GLSL source text for the winter effect, plus the setting checks that decide whether it
 * runs. COVER_DECLARATIONS declares the uniforms that WinterCover.upload fills and defines
 * helpers: a hashed periodic value noise, gpWinterOpen, which reads the shelter heightmap by
 * texelFetch, and gpWinterCover, which turns normals and noise into a 0..1 cover. coverBlock calls
 * these helpers, so the declarations must come earlier in the same shader. The noise wraps its
 * lattice with period - 1 as a bit mask, so the periods passed to it (128, 32 and 512) must be
 * powers of two. TEX_UNIT must match the unit WinterCover binds and sets gpWinterTex to.
 */
package com.torlenor.mod.client.graphics.weather;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * GLSL snippets for the winter snow cover and the winter colour grade, injected into the
 * game's shaders.
 */
public final class WinterShader {

	/** Texture unit of the shelter heightmap. */
	public static final int TEX_UNIT = 17;
	/** Period in metres at which the noise offset wraps. */
	public static final int NOISE_PERIOD = 64;

	/**
	 * The shared snow: gpWinterA = (on, brightness, freshness, strength),
	 * gpWinterB = (offset u, offset v, size, flag), gpWinterC = noise offset in world metres.
	 * Uploaded the same way on every buffer.
	 */
	public static final String COVER_DECLARATIONS =
	          "uniform vec4 gpWinterA = vec4(0.0);\n"
		+ "uniform vec4 gpWinterB = vec4(0.0);\n"
		+ "uniform vec4 gpWinterC = vec4(0.0);\n"
		+ "uniform vec4 gpNoSnow = vec4(0.0);\n"
		+ "uniform sampler2D gpWinterTex;\n"

		+ "uint _gpWcHash(ivec2 p) {\n"
		+ "    uint h = uint(p.x) * 1597334677u ^ uint(p.y) * 3812015801u;\n"
		+ "    h ^= h >> 16;\n"
		+ "    h *= 2246822519u;\n"
		+ "    h ^= h >> 13;\n"
		+ "    h *= 3266489917u;\n"
		+ "    h ^= h >> 16;\n"
		+ "    return h;\n"
		+ "}\n"

		// periodic value noise, in 0..1
		+ "float _gpWcNoise(vec2 p, int period) {\n"
		+ "    vec2 i = floor(p);\n"
		+ "    vec2 f = p - i;\n"
		+ "    f = f * f * (3.0 - 2.0 * f);\n"
		+ "    ivec2 m = ivec2(period - 1);\n"
		+ "    ivec2 c0 = ivec2(i) & m;\n"
		+ "    ivec2 c1 = (ivec2(i) + 1) & m;\n"
		+ "    float a = float(_gpWcHash(c0) & 65535u) / 65535.0;\n"
		+ "    float b = float(_gpWcHash(ivec2(c1.x, c0.y)) & 65535u) / 65535.0;\n"
		+ "    float c = float(_gpWcHash(ivec2(c0.x, c1.y)) & 65535u) / 65535.0;\n"
		+ "    float d = float(_gpWcHash(c1) & 65535u) / 65535.0;\n"
		+ "    return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
		+ "}\n"

		// Where the snow may lie. No grid or outside it: everywhere. Invalid grid: nowhere.
		// Otherwise only at or above the shelter top and not below the terrain.
		+ "float gpWinterOpen(vec3 wp) {\n"
		+ "    if (gpWinterB.z < 1.0) return 1.0;\n"
		+ "    vec2 t = floor(wp.xz * 0.25 + gpWinterB.xy);\n"
		+ "    if (t.x < 0.0 || t.y < 0.0 || t.x >= gpWinterB.z || t.y >= gpWinterB.z) return 1.0;\n"
		+ "    if (gpWinterB.w < 0.5) return 0.0;\n"
		+ "    vec2 h = texelFetch(gpWinterTex, ivec2(t), 0).rg;\n"
		+ "    return smoothstep(h.x - 0.45, h.x - 0.15, wp.y) * smoothstep(h.y - 1.2, h.y - 0.6, wp.y);\n"
		+ "}\n"

		// The cover by itself: the classification by normal and the field that carries it.
		+ "float gpWinterCover(vec3 wp, vec3 ng, vec3 nd, float groove, out float grain) {\n"
		// noise field, constant in time
		+ "    vec2 q = wp.xz + gpWinterC.xy;\n"
		+ "    float n1 = _gpWcNoise(q * 2.0 + vec2(wp.y * 1.7, wp.y * 0.9), 128);\n"
		+ "    float n2 = _gpWcNoise(q * 0.5 + vec2(wp.y * 0.6, 3.0), 32);\n"
		+ "    float n3 = _gpWcNoise(q * 8.0 + vec2(wp.y * 5.3, 11.0), 512);\n"
		+ "    grain = n3;\n"
		// upward facing test on the geometric normal, softened by the detail normal
		+ "    float up = min(ng.y, mix(ng.y, nd.y, 0.25)) + (n1 - 0.5) * 0.06 + (n2 - 0.5) * 0.08;\n"
		+ "    float c = smoothstep(0.72, 0.86, up) * step(0.7071, ng.y) * smoothstep(0.68, 0.74, nd.y);\n"
		+ "    float pitched = 1.0 - smoothstep(0.93, 0.99, ng.y);\n"
		+ "    c *= 1.0 - groove * 0.8 * pitched * smoothstep(0.5, 0.75, ng.y);\n"
		+ "    c = smoothstep(0.15, 0.85, c);\n"
		// patchy, antialiased edge from the noise field
		+ "    float patch = 0.06 + 0.88 * clamp((n1 - 0.5) * 1.6 + (n3 - 0.5) * 0.5 + 0.5, 0.0, 1.0);\n"
		+ "    float edge = c - patch + (n3 - 0.5) * 0.12;\n"
		+ "    float aa = fwidth(edge) * 1.5 + 0.07;\n"
		+ "    return smoothstep(-aa, aa, edge);\n"
		+ "}\n";

	/*
	 * The cool tint of the ambient light in winter, weighted by gpWinterGrade.y.
	 */
	public static final String GRADE_DECLARATION =
		  "uniform vec4 gpWinterGrade = vec4(0.0);\n";

	/**
	 * Dividing the tint by its own luma gives it a luma of 1, so _wgL × _wgT has the same luma as
	 * ambient. Mixing by gpWinterGrade.y therefore shifts the hue toward blue without changing
	 * brightness. Like GRADE_SATURATION, the string ends in an indent rather than a newline, and
	 * it expects a variable named ambient in the surrounding code.
	 */
	public static final String GRADE_AMBIENT =
		  "if (gpWinterGrade.x > 0.5) {\n"
		+ "        float _wgL = dot(ambient, vec3(0.299, 0.587, 0.114));\n"
		+ "        vec3 _wgT = vec3(0.80, 0.93, 1.25);\n"
		+ "        _wgT /= dot(_wgT, vec3(0.299, 0.587, 0.114));\n"
		+ "        ambient = mix(ambient, _wgL * _wgT, gpWinterGrade.y);\n"
		+ "    }\n"
		+ "    ";

	/*
	 * Lower saturation in winter, faded out by caveOcc.
	 */
	public static final String GRADE_SATURATION =
		  "if (gpWinterGrade.x > 0.5) {\n"
		+ "        float _wgS = dot(finalColor.xyz, vec3(0.299, 0.587, 0.114));\n"
		+ "        finalColor.xyz = mix(finalColor.xyz, mix(vec3(_wgS), finalColor.xyz, gpWinterGrade.z), 1.0 - caveOcc);\n"
		+ "    }\n"
		+ "    ";

	private WinterShader() {}

	/**
	 * A strength of 0 counts as off, so WinterCover neither builds the texture nor turns the cover
	 * flag on.
	 */
	public static boolean coverEnabled() {
		return SkloGraphics.useWinterCover && SkloGraphics.winterCoverStrength > 0f;
	}

	/**
	 * Independent of coverEnabled; the grade can run without the snow cover.
	 */
	public static boolean gradeEnabled() {
		return SkloGraphics.useWinterGrade;
	}

	/**
	 * The fragment code that blends the snow into the diffuse, normal and specular outputs.
	 *
	 * @param canopy true to keep snow off leaves marked by the crown uniforms
	 */
	public static String coverBlock(boolean canopy) {

		// Needs _normal, normalOut, tex, tex0, _texcoord, _worldpos, diffuseOut, sseResult and
		// sseOut in the host shader, and gpCrownB and _gpLeaf when canopy is true. Grooves are
		// texels darker than their mip-biased average; they thin the cover on pitched surfaces.
		// The cover is scaled by gpWinterOpen and the strength, and below 0.001 nothing is
		// blended. Example: brightness 1 and grain 0.5 give snow colour (0.74, 0.76, 0.80). sseOut
		// is always written, even with the cover off.
		return "    float _wcCover = 0.0;\n"
			+ "    if (gpWinterA.x > 0.5 && gpNoSnow.x < 0.5) {\n"
			+ "        vec3 _wcNg = normalize(_normal);\n"
			+ "        vec3 _wcNd = normalize(normalOut.xyz);\n"
			+ "        float _wcLum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n"
			// mip bias: the micro detail fades away, the macro texture remains
			+ "        float _wcBlur = dot(texture(tex0, _texcoord, 3.0).rgb, vec3(0.299, 0.587, 0.114));\n"
			+ "        float _wcGroove = smoothstep(0.03, 0.12, _wcBlur - _wcLum);\n"
			+ "        float _wcGrain;\n"
			+ "        _wcCover = gpWinterCover(_worldpos, _wcNg, _wcNd, _wcGroove, _wcGrain) * gpWinterOpen(_worldpos) * gpWinterA.w;\n"
			+ (canopy ? "        if (gpCrownB.z > 0.5 && _gpLeaf > 0.25) _wcCover = 0.0;\n" : "")
			+ "        if (_wcCover > 0.001) {\n"
			+ "            vec3 _wcSnow = vec3(0.74, 0.76, 0.80) * gpWinterA.y * (0.95 + 0.1 * _wcGrain);\n"
			+ "            diffuseOut.rgb = mix(diffuseOut.rgb, _wcSnow, _wcCover);\n"
			+ "            vec3 _wcUp = normalize(_wcNg + vec3((_wcGrain - 0.5) * 0.12, 0.7, 0.0));\n"
			+ "            normalOut.xyz = normalize(mix(normalize(normalOut.xyz), _wcUp, _wcCover * 0.3));\n"
			// snow is not glossy
			+ "            sseResult.r = mix(sseResult.r, 0.03, _wcCover);\n"
			+ "        }\n"
			+ "    }\n"
			+ "    sseOut = sseResult;";
	}
}

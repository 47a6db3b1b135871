/*
 * Builds GLSL source text that is spliced into host shaders, so every method returns a fixed or
 * flag-dependent string and nothing is computed in Java. UNIFORMS and FUNCTIONS must come before
 * any snippet that calls the underscore-prefixed helpers. terrainGbufferPack writes the code that
 * the dirlight and pointlight snippets later decode. In the pointlight shader, POINTLIGHT_GLOBALS
 * supplies per-pixel variables that pointlightSetup fills and pointlightReturn reads, so setup
 * must run first. The boolean flags choose at build time whether probe reflections and rain-flow
 * calls appear in the generated code.
 */
package com.torlenor.mod.client.graphics.weather;

/**
 * GLSL snippets for rain puddles and wet ground. The terrain pass packs cavity
 * depth and slope into sseOut.b; the dirlight and pointlight passes decode it
 * and shade wet ground, puddles and rain flow.
 */
public final class Puddles {
    /**
     * Blocks instantiation, since the class only exposes static strings and string builders.
     */
    private Puddles() {}

    /** Weather uniforms shared by the puddle functions. */
    public static final String UNIFORMS = "uniform vec2 rainAmount;\n" +
            "uniform vec2 rainTime;\n" +
            "uniform vec2 wetPuddleIntensity;\n" +
            "uniform vec2 wetPuddleScale;\n" +
            "uniform vec2 wetRippleSpeed;\n" +
            "uniform vec2 rainIntensity;\n" +
            "uniform vec2 wetGroundDarkness;\n" +
            // .x scales sun glints in [0,1]; defaults to fully visible
            "uniform vec2 wetSunDisc = vec2(1.0, 0.0);\n";

    /**
     * Helper library for the other snippets. It calls gpRainOrigin, gpRdHash, gpRdUnit, gpRdRings,
     * gpRainDrops and playerpos, so the target shader must already declare them, and it needs
     * UNIFORMS placed ahead of it. In gpSheltered, each 48-cell row uses two 24-bit floats, and 24
     * bits fit a float significand exactly: 48 rows times 2 floats fill the 96 floats of 24 vec4.
     * For example, with origin 0 and wp.xz plus rain origin equal to (20, 9), t is (5, 2), c is 5,
     * w is 4, and the result is bit 5 of gpShelter[1][0]. The hash adds 2^20 so that negative
     * cells become unsigned without wrapping. The three noise octave weights sum to 1.
     */
    public static final String FUNCTIONS = "uniform vec4 gpShelter[24];\n" +
            "uniform vec4 gpShelterOrigin = vec4(0.0);\n" +
            // shelter bitmask on a 4 m grid of 48x48 cells, 24 bits per float
            "float gpSheltered(vec3 wp) {\n" +
            "    if (gpShelterOrigin.z < 0.5) return 0.0;\n" +
            "    vec2 t = floor((wp.xz + gpRainOrigin.xy) * 0.25) - gpShelterOrigin.xy;\n" +
            "    if (t.x < 0.0 || t.y < 0.0 || t.x >= 48.0 || t.y >= 48.0) return 0.0;\n" +
            "    int c = int(t.x);\n" +
            "    int w = int(t.y) * 2 + c / 24;\n" +
            "    int bits = int(gpShelter[w >> 2][w & 3]);\n" +
            "    return float((bits >> (c % 24)) & 1);\n" +
            "}\n" +
            // per-cell hash for the puddle value noise
            "float _gpPdHash(vec2 c) {\n" +
            "    uvec2 u = uvec2(ivec2(c) + ivec2(1048576));\n" +
            "    return gpRdUnit(gpRdHash(u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ 0x5bd1e995u));\n" +
            "}\n" +
            "float _gpPdNoise(vec2 p) {\n" +
            "    vec2 i = floor(p);\n" +
            "    vec2 f = p - i;\n" +
            "    vec2 u = f * f * (3.0 - 2.0 * f);\n" +
            "    float a = _gpPdHash(i);\n" +
            "    float b = _gpPdHash(i + vec2(1.0, 0.0));\n" +
            "    float c = _gpPdHash(i + vec2(0.0, 1.0));\n" +
            "    float d = _gpPdHash(i + vec2(1.0, 1.0));\n" +
            "    return mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n" +
            "}\n" +
            // puddle level field: domain-warped, three-octave value noise
            "float _gpPdField(vec2 xz) {\n" +
            "    vec2 p = xz * (0.55 * wetPuddleScale.x);\n" +
            "    vec2 w = vec2(_gpPdNoise(p * 0.45 + vec2(13.7, 3.1)), _gpPdNoise(p * 0.45 + vec2(-7.9, 21.3))) - 0.5;\n" +
            "    p += w * 0.6;\n" +
            "    return _gpPdNoise(p) * 0.69 + _gpPdNoise(p * 2.13 + vec2(5.2, 1.7)) * 0.25 + _gpPdNoise(p * 4.71 + vec2(2.9, 8.3)) * 0.06;\n" +
            "}\n" +
            // unpacks the cavity (integer part) and slope (fraction) written by terrainGbufferPack
            "void _gpPdDecode(float code, out float flatness, out float cavity) {\n" +
            "    float t = clamp((-1.0 - code) * 256.0, 0.0, 128.0);\n" +
            "    float q = floor(t);\n" +
            "    float u = clamp((t - q) * (16384.0 / 16383.0), 0.0, 1.0);\n" +
            "    float slope = u * u * 4.0;\n" +
            "    flatness = smoothstep(0.9925, 0.9985, inversesqrt(1.0 + slope * slope));\n" +
            "    cavity = q * (1.0 / 1024.0);\n" +
            "}\n" +
            "float _gpPuddleMask(vec3 wp, float flatness, float cavity, float wet, out float halo) {\n" +
            "    halo = 0.0;\n" +
            "    float dist = length(wp.xz - playerpos.xz);\n" +
            "    float fade = (1.0 - smoothstep(56.0, 80.0, dist)) * smoothstep(-0.05, 0.15, wp.y) * smoothstep(0.0, 0.2, wet);\n" +
            "    if (fade <= 0.0) return 0.0;\n" +
            "    float level = _gpPdField(wp.xz + gpRainOrigin.xy) + cavity * 2.5 - (1.0 - flatness) * 0.4;\n" +
            "    float thr = mix(0.86, 0.65, clamp(wet, 0.0, 1.0));\n" +
            "    float edge = 0.03 + dist * 0.0012;\n" +
            "    halo = smoothstep(thr - 0.12, thr, level) * fade;\n" +
            "    return smoothstep(thr, thr + edge, level) * fade;\n" +
            "}\n" +
            "float _gpPdFootprint(vec3 wp) {\n" +
            "    return max(length(dFdx(wp)), length(dFdy(wp)));\n" +
            "}\n" +
            "float _gpPdRingLod(float foot, float dist) {\n" +
            "    return (1.0 - smoothstep(0.012, 0.022, foot)) * (1.0 - smoothstep(10.0, 16.0, dist));\n" +
            "}\n" +
            // wind ripples up close plus rain drop rings, faded out by footprint and distance
            "vec3 _gpPuddleNormal(vec3 wp, float foot, out float ring) {\n" +
            "    ring = 0.0;\n" +
            "    float dist = length(playerpos.xyz - wp);\n" +
            "    vec2 slope = vec2(0.0);\n" +
            "    float wind = 1.0 - smoothstep(20.0, 45.0, dist);\n" +
            "    if (wind > 0.0) {\n" +
            "        vec2 q = (wp.xz + gpRainOrigin.xy) * 2.3;\n" +
            "        float t = rainTime.x * wetRippleSpeed.x;\n" +
            "        slope += vec2(sin(q.x * 1.7 + t * 1.9 + sin(q.y * 1.3 - t * 0.7) * 1.5),\n" +
            "                      sin(q.y * 1.9 - t * 1.6 + sin(q.x * 1.1 + t * 0.9) * 1.5)) * (0.010 * wind);\n" +
            "    }\n" +
            "    float k = gpRainDrops.w * _gpPdRingLod(foot, dist);\n" +
            "    if (k > 0.0) {\n" +
            "        float rr;\n" +
            "        slope += gpRdRings(wp.xz + gpRainOrigin.xy, rr) * k;\n" +
            "        ring = clamp(rr * k, 0.0, 1.0);\n" +
            "    }\n" +
            "    return normalize(vec3(-slope.x, 1.0, -slope.y));\n" +
            "}\n" +
            "float _gpPuddleRoughness(float ring, float dist, float foot) {\n" +
            "    float far = (1.0 - _gpPdRingLod(foot, dist)) * clamp(gpRainDrops.y, 0.0, 1.0) * clamp(gpRainDrops.w, 0.0, 1.0);\n" +
            "    float a = clamp(0.03 + 0.10 * clamp(rainIntensity.x, 0.0, 1.0) + 0.25 * ring + 0.08 * far, 0.03, 0.5);\n" +
            "    float aa = dist * 0.0015;\n" +
            "    return min(sqrt(a * a + aa * aa), 0.6);\n" +
            "}\n" +
            // widens the lobe with distance and grazing angle against shimmer
            "float _gpGlintAA(float a, float dist, float nv) {\n" +
            "    float g = dist * 0.0015 * (1.0 / max(nv, 0.2) - 1.0);\n" +
            "    return min(sqrt(a * a + g * g), 0.8);\n" +
            "}\n" +
            "float _gpWaterFresnel(float c) {\n" +
            "    return 0.02 + 0.98 * pow(1.0 - clamp(c, 0.0, 1.0), 5.0);\n" +
            "}\n" +
            "float _gpWaterGlint(vec3 N, vec3 L, vec3 V, float a) {\n" +
            "    float nl = clamp(dot(N, L), 0.0, 1.0);\n" +
            "    if (nl <= 0.0) return 0.0;\n" +
            "    vec3 H = normalize(L + V);\n" +
            "    float nv = clamp(dot(N, V), 1e-3, 1.0);\n" +
            "    float nh = clamp(dot(N, H), 0.0, 1.0);\n" +
            "    float vh = clamp(dot(V, H), 0.0, 1.0);\n" +
            "    float a2 = a * a;\n" +
            "    float dd = nh * nh * (a2 - 1.0) + 1.0;\n" +
            "    float D = a2 / (3.14159265 * dd * dd);\n" +
            "    float vis = 0.5 / max(nl * (nv * (1.0 - a) + a) + nv * (nl * (1.0 - a) + a), 1e-4);\n" +
            "    return min(D * vis * _gpWaterFresnel(vh) * nl, 12.0);\n" +
            "}\n" +
            // anisotropic GGX, stretched along the view direction projected onto the surface
            "float _gpGGXStretched(vec3 N, vec3 H, vec3 V, float at, float ab) {\n" +
            "    vec3 T = V - N * dot(V, N);\n" +
            "    float tl = dot(T, T);\n" +
            "    T = tl > 1e-6 ? T * inversesqrt(tl) : normalize(cross(N, abs(N.x) < 0.9 ? vec3(1.0, 0.0, 0.0) : vec3(0.0, 0.0, 1.0)));\n" +
            "    vec3 B = cross(N, T);\n" +
            "    float hx = dot(H, T) / at;\n" +
            "    float hy = dot(H, B) / ab;\n" +
            "    float hz = dot(H, N);\n" +
            "    float k = hx * hx + hy * hy + hz * hz;\n" +
            "    return 1.0 / (3.14159265 * at * ab * k * k);\n" +
            "}\n" +
            "float _gpWaterVis(float nl, float nv, float a) {\n" +
            "    return 0.5 / max(nl * (nv * (1.0 - a) + a) + nv * (nl * (1.0 - a) + a), 1e-4);\n" +
            "}\n" +
            "float _gpWaterLight(vec3 N, vec3 L, vec3 V, float a) {\n" +
            "    float nl = clamp(dot(N, L), 0.0, 1.0);\n" +
            "    if (nl <= 0.0) return 0.0;\n" +
            "    vec3 H = normalize(L + V);\n" +
            "    float nv = clamp(dot(N, V), 1e-3, 1.0);\n" +
            "    if (dot(H, N) <= 0.0) return 0.0;\n" +
            "    float vh = clamp(dot(V, H), 0.0, 1.0);\n" +
            "    float stretch = mix(1.0, 3.0, 1.0 - nv);\n" +
            "    float ag = min(a * 3.0 + 0.06, 0.8);\n" +
            "    float core = _gpGGXStretched(N, H, V, min(a * stretch, 0.9), a) * _gpWaterVis(nl, nv, a);\n" +
            "    float glow = _gpGGXStretched(N, H, V, min(ag * stretch, 0.9), ag) * _gpWaterVis(nl, nv, ag);\n" +
            "    return min((core + 0.35 * glow) * _gpWaterFresnel(vh) * nl * 2.0, 24.0);\n" +
            "}\n" +
            "vec3 _gpPuddleSky(vec3 R, vec3 amb) {\n" +
            "    return amb * mix(1.1, 1.5, sqrt(clamp(R.y, 0.0, 1.0)));\n" +
            "}\n";

    /** pointlight: per-pixel puddle state written by the setup and read by the return. */
    public static final String POINTLIGHT_GLOBALS = "float _gpPuddle = 0.0;\n" +
            "float _gpPuddleDamp = 0.0;\n" +
            "float _gpPuddleF = 0.0;\n" +
            "float _gpPuddleA = 0.03;\n" +
            "vec3 _gpPuddleN = vec3(0.0, 1.0, 0.0);\n" +
            "vec3 _gpPuddleTint = vec3(0.58, 0.61, 0.66);\n" +
            "float _gpFlowSheet = 0.0;\n";

    /** terrain pass: packs cavity depth and surface slope into sseOut.b for puddle terrain. */
    public static String terrainGbufferPack() {
        // Rewrites only texels whose b lies in (-1.5, -0.5), and the result stays inside that
        // range. Cavity is quantised to whole 1/256 steps, at most round(0.48*256) = 123.
        // sqrt(slope/4), with slope clamped to 4, goes into a 14-bit fraction below that step, and
        // 4194304 = 256*16384. Example: b = -1.1 gives cavQ 26. A 45 degree normal has slope 1,
        // which gives slopeQ 8192, so b = -1 - 26/256 - 8192/4194304. _gpPdDecode turns this back
        // into cavity 26/1024 and slope about 1.0001, where flatness is 0.
        return "sseOut = sse;\n" +
            "    if (sseOut.b > -1.5 && sseOut.b < -0.5) {\n" +
            "        float _gpPdCavQ = floor(clamp(-1.0 - sseOut.b, 0.0, 0.48) * 256.0 + 0.5);\n" +
            "        float _gpPdNy = max(normalize(_normal).y, 1e-3);\n" +
            "        float _gpPdSlope = min(sqrt(max(1.0 - _gpPdNy * _gpPdNy, 0.0)) / _gpPdNy, 4.0);\n" +
            "        float _gpPdSlopeQ = floor(sqrt(_gpPdSlope * 0.25) * 16383.0 + 0.5);\n" +
            "        sseOut.b = -1.0 - _gpPdCavQ / 256.0 - _gpPdSlopeQ / 4194304.0;\n" +
            "    }";
    }

    /** dirlight: wet ground darkening, damp sheen, sun glints and puddle/flow water surface. */
    public static String dirlightShade(boolean probe, boolean flow) {
        // With a probe, the puddle reflection is looked up by reflected direction and roughness,
        // using the sky colour as fallback. Without one, it is the plain ambient sky term. The
        // names _pdR, _pdA and _pdSky must be in scope where this text is spliced.
        String probeRefl = probe ? "gpProbe(_pdR, _pdA, gpRefSkyEnv(_pdR, _pdA, _pdSky))" : "_pdSky";
        // Same choice for the damp sheen. It uses a fixed roughness of 0.45 instead of the puddle
        // roughness, and _pdRd and _pdSkyD must be in scope at its splice point.
        String probeDamp = probe ? "gpProbe(_pdRd, 0.45, gpRefSkyEnv(_pdRd, 0.45, _pdSkyD))" : "_pdSkyD";
        // The outer braces keep all _pd temporaries local, and the final diffuseOut line writes
        // the shaded colour, so this snippet takes the place of the host's output write. Ground
        // counts as open only if it is terrain, not cave-occluded and not sheltered, and with no
        // rain and no flow the whole block is skipped. Darkening is applied before reflections so
        // that they are not darkened too. Sheen and damp glints are weighted by 1 - cover, so they
        // fade where the water surface takes over. Reflected rays are clamped to y >= 0.01 so they
        // never sample below the horizon. Puddle and flow blend by flow's share: puddle 0.6 and
        // flow 0.3 give _pdK = 0.333.
        return "{\n" +
            "    float _pdFoot = _gpPdFootprint(worldpos);\n" +
            "    float _pdFlat = 0.0;\n" +
            "    float _pdCav = 0.0;\n" +
            "    _gpPdDecode(sse.b, _pdFlat, _pdCav);\n" +
            "    float _pdOpen = isTerrain * (1.0 - caveOcc);\n" +
            "    if (_pdOpen > 0.0) _pdOpen *= 1.0 - gpSheltered(worldpos);\n" +
            "    float _pdWet = clamp(rainAmount.x, 0.0, 1.0) * _pdOpen;\n" +
            (flow
                ? "    float _rfAmt = max(gpRsParams.x, step(0.001, gpRfParams.x)) * _pdOpen;\n"
                : "    float _rfAmt = 0.0;\n") +
            "    if (_pdWet > 0.0 || _rfAmt > 0.0) {\n" +
            "        float _pdHalo = 0.0;\n" +
            "        float _pdPuddle = _gpPuddleMask(worldpos, _pdFlat, _pdCav, _pdWet, _pdHalo);\n" +
            // rain flow outputs: normal, roughness, sheet amount and depth tint
            "        vec3 _rfN = vec3(0.0, 1.0, 0.0);\n" +
            "        float _rfA = 0.1;\n" +
            "        float _rfSheet = 0.0;\n" +
            "        float _rfDeep = 0.0;\n" +
            (flow
                ? "        float _rfW = gpRainFlow(worldpos, normal, _pdFlat, _pdCav, _rfAmt, _pdFoot, _rfN, _rfA, _rfSheet, _rfDeep);\n"
                : "        float _rfW = 0.0;\n") +
            "        float _pdCover = max(_pdPuddle, _rfW);\n" +
            "        float _pdDamp = clamp(max(_pdWet * wetGroundDarkness.x * smoothstep(0.5, 0.85, normal.y) + _pdHalo * 0.3, _rfSheet * wetGroundDarkness.x), 0.0, 0.6);\n" +
            // darken damp ground
            "        finalColor.xyz *= mix(vec3(1.0), vec3(0.6, 0.64, 0.7), _pdDamp);\n" +
            "        vec3 _pdV = _eyedir;\n" +
            "        vec3 _pdAmb = sunLight[2].xyz;\n" +
            "        float _pdSo = mix(1.0, clamp(texture2D(tex5, _texcoord).x, 0.0, 1.0), 0.6);\n" +
            "        float _pdDist = length(playerpos.xyz - worldpos);\n" +
            // damp sheen: fresnel sky reflection off a normal bent toward up
            "        vec3 _pdNd = normalize(mix(normalize(normal), vec3(0.0, 1.0, 0.0), 0.6 * mix(1.0, smoothstep(0.3, 0.85, normal.y), clamp(_rfSheet * 2.0, 0.0, 1.0))));\n" +
            "        vec3 _pdRd = reflect(-_pdV, _pdNd);\n" +
            "        _pdRd = normalize(vec3(_pdRd.x, max(_pdRd.y, 0.01), _pdRd.z));\n" +
            "        vec3 _pdSkyD = _gpPuddleSky(_pdRd, _pdAmb);\n" +
            "        float _pdDampF = _gpWaterFresnel(dot(_pdNd, _pdV)) * _pdDamp * 0.5 * (1.0 - _pdCover);\n" +
            "        finalColor.xyz += " + probeDamp + " * _pdDampF * _pdSo;\n" +
            // sun glints scale with the sun disc; a hidden disc widens the lobe
            "        float _pdDisc = clamp(wetSunDisc.x, 0.0, 1.0);\n" +
            "        float _pdHaze = 0.3 * (1.0 - _pdDisc);\n" +
            "        if (_pdDamp > 0.001 && _pdCover < 0.999 && _pdDisc > 0.0) {\n" +
            "            float _pdAd = min(_gpGlintAA(0.22, _pdDist, max(dot(_pdNd, _pdV), 1e-3)) + _pdHaze, 0.8);\n" +
            "            finalColor.xyz += lightcolor.xyz * shadow * _pdDisc * _gpWaterGlint(_pdNd, lightdir, _pdV, _pdAd) * _pdDamp * (1.0 - _pdCover) * wetPuddleIntensity.x;\n" +
            "        }\n" +
            // water surface over puddles and rain flow
            "        if (_pdCover > 0.001) {\n" +
            "            vec3 _pdN = vec3(0.0, 1.0, 0.0);\n" +
            "            float _pdA = 0.1;\n" +
            "            if (_pdPuddle > 0.001) {\n" +
            "                float _pdRing = 0.0;\n" +
            "                _pdN = _gpPuddleNormal(worldpos, _pdFoot, _pdRing);\n" +
            "                _pdA = _gpPuddleRoughness(_pdRing, _pdDist, _pdFoot);\n" +
            "            }\n" +
            // blend puddle and flow surfaces by their share of the coverage
            "            float _pdK = _rfW / max(_pdPuddle + _rfW, 1e-4);\n" +
            "            _pdN = normalize(mix(_pdN, _rfN, _pdK));\n" +
            "            _pdA = mix(_pdA, _rfA, _pdK);\n" +
            "            vec3 _pdTint = mix(vec3(0.58, 0.61, 0.66), mix(vec3(0.6, 0.63, 0.68), vec3(0.45, 0.48, 0.54), _rfDeep), _pdK);\n" +
            "            float _pdNv = dot(_pdN, _pdV);\n" +
            "            float _pdF = _gpWaterFresnel(_pdNv);\n" +
            "            vec3 _pdR = reflect(-_pdV, _pdN);\n" +
            "            _pdR = normalize(vec3(_pdR.x, max(_pdR.y, 0.01), _pdR.z));\n" +
            "            vec3 _pdSky = _gpPuddleSky(_pdR, _pdAmb);\n" +
            "            vec3 _pdRefl = " + probeRefl + ";\n" +
            "            float _pdAg = min(_gpGlintAA(_pdA, _pdDist, max(_pdNv, 1e-3)) + _pdHaze, 0.8);\n" +
            "            vec3 _pdGlint = lightcolor.xyz * shadow * _pdDisc * _gpWaterLight(_pdN, lightdir, _pdV, _pdAg) * wetPuddleIntensity.x;\n" +
            "            vec3 _pdWater = finalColor.xyz * _pdTint * (1.0 - _pdF) + _pdRefl * _pdF * _pdSo + _pdGlint;\n" +
            "            finalColor.xyz = mix(finalColor.xyz, _pdWater, _pdCover);\n" +
            "        }\n" +
            "    }\n" +
            "}\n" +
            "diffuseOut = vec4(finalColor.xyz * ambientocclusion, caveOcc);";
    }

    /** pointlight: fills the puddle globals for the current pixel. */
    public static String pointlightSetup(boolean flow) {
        // Declares worldpos and fills the POINTLIGHT_GLOBALS for this pixel. Dry pixels keep their
        // initial values: no puddle, no damp, roughness 0.03, an up normal and the default tint.
        // The terrain test here is the sse.b range written by terrainGbufferPack, not isTerrain.
        // _gpPuddle first holds the puddle mask so that _pK can weigh puddle against flow. Only
        // after that is it overwritten with the combined cover, which is what pointlightReturn
        // uses. Where only flow covers the pixel, _pK is 1, so the flow normal, roughness and tint
        // fully replace the defaults. The Fresnel term is stored only when cover exceeds 0.001 and
        // otherwise stays 0.
        return "vec3 worldpos = getWorldPos(depth, texcoord);\n" +
            "    float _pFoot = _gpPdFootprint(worldpos);\n" +
            "    {\n" +
            "        float _pOpen = step(-1.5, sse.b) * step(sse.b, -0.5);\n" +
            "        if (_pOpen > 0.0) _pOpen *= 1.0 - gpSheltered(worldpos);\n" +
            "        float _pWet = clamp(rainAmount.x, 0.0, 1.0) * _pOpen;\n" +
            (flow
                ? "        float _pFlowAmt = max(gpRsParams.x, step(0.001, gpRfParams.x)) * _pOpen;\n"
                : "        float _pFlowAmt = 0.0;\n") +
            "        if (_pWet > 0.0 || _pFlowAmt > 0.0) {\n" +
            "            float _pFlat = 0.0;\n" +
            "            float _pCav = 0.0;\n" +
            "            float _pHalo = 0.0;\n" +
            "            _gpPdDecode(sse.b, _pFlat, _pCav);\n" +
            "            _gpPuddle = _gpPuddleMask(worldpos, _pFlat, _pCav, _pWet, _pHalo);\n" +
            "            vec3 _pFlowN = vec3(0.0, 1.0, 0.0);\n" +
            "            float _pFlowA = 0.1;\n" +
            "            float _pSheet = 0.0;\n" +
            "            float _pDeep = 0.0;\n" +
            (flow
                ? "            float _pFlow = gpRainFlow(worldpos, normal, _pFlat, _pCav, _pFlowAmt, _pFoot, _pFlowN, _pFlowA, _pSheet, _pDeep);\n"
                : "            float _pFlow = 0.0;\n") +
            "            _gpPuddleDamp = clamp(max(_pWet * wetGroundDarkness.x * smoothstep(0.5, 0.85, normal.y) + _pHalo * 0.3, _pSheet * wetGroundDarkness.x), 0.0, 0.6);\n" +
            "            _gpFlowSheet = _pSheet;\n" +
            "            float _pCover = max(_gpPuddle, _pFlow);\n" +
            "            if (_pCover > 0.001) {\n" +
            "                vec3 _pV = normalize(playerpos.xyz - worldpos);\n" +
            "                if (_gpPuddle > 0.001) {\n" +
            "                    float _pRing = 0.0;\n" +
            "                    _gpPuddleN = _gpPuddleNormal(worldpos, _pFoot, _pRing);\n" +
            "                    _gpPuddleA = _gpPuddleRoughness(_pRing, length(playerpos.xyz - worldpos), _pFoot);\n" +
            "                }\n" +
            "                float _pK = _pFlow / max(_gpPuddle + _pFlow, 1e-4);\n" +
            "                _gpPuddleN = normalize(mix(_gpPuddleN, _pFlowN, _pK));\n" +
            "                _gpPuddleA = mix(_gpPuddleA, _pFlowA, _pK);\n" +
            "                _gpPuddleTint = mix(_gpPuddleTint, mix(vec3(0.6, 0.63, 0.68), vec3(0.45, 0.48, 0.54), _pDeep), _pK);\n" +
            "                _gpPuddleF = _gpWaterFresnel(dot(_gpPuddleN, _pV));\n" +
            "            }\n" +
            "            _gpPuddle = _pCover;\n" +
            "        }\n" +
            "    }";
    }

    /** pointlight: the return expression with wet tint and puddle/damp glints. */
    public static String pointlightReturn() {
        // Ends the pointlight shader, using its d, attenuation, diffuse, specular, tex,
        // lightColor, _eyedir and worldPos. Diffuse light is darkened by damp and, over water,
        // tinted and scaled by 1 - Fresnel. Ordinary specular is faded by 1 - cover because the
        // water glint replaces it there. _pSize widens the lobe for close lights: d = 0.6 adds
        // 0.1, and d <= 0.1 adds 0.6 before the 0.8 cap. Reflections use attenuation times 1 +
        // 6x², where x = d / range, so the factor is 2.5 at half range and 7 at full range. Damp
        // glints apply only outside full cover.
        return "vec3 _pTint = mix(vec3(1.0), vec3(0.6, 0.64, 0.7), _gpPuddleDamp)\n" +
            "        * mix(vec3(1.0), _gpPuddleTint * (1.0 - _gpPuddleF), _gpPuddle);\n" +
            // light size widens the glint lobe for nearby lights
            "    float _pSize = 0.06 / max(d, 0.1);\n" +
            "    float _pDist = length(playerpos.xyz - worldPos);\n" +
            // reflections fall off slower than diffuse light toward the light's range
            "    float _pX = clamp(d / max(lightColor.a, 0.001), 0.0, 1.0);\n" +
            "    float _pReflAtt = attenuation * (1.0 + 6.0 * _pX * _pX);\n" +
            "    float _pGlint = 0.0;\n" +
            "    if (_gpPuddle > 0.001) {\n" +
            "        float _pAg = min(_gpGlintAA(_gpPuddleA, _pDist, max(dot(_gpPuddleN, _eyedir), 1e-3)) + _pSize, 0.8);\n" +
            "        _pGlint = _gpWaterLight(_gpPuddleN, lightdir, _eyedir, _pAg) * _gpPuddle;\n" +
            "    }\n" +
            "    if (_gpPuddleDamp > 0.001 && _gpPuddle < 0.999) {\n" +
            "        vec3 _pNd = normalize(mix(normal, vec3(0.0, 1.0, 0.0), 0.6 * mix(1.0, smoothstep(0.3, 0.85, normal.y), clamp(_gpFlowSheet * 2.0, 0.0, 1.0))));\n" +
            "        float _pAd = min(_gpGlintAA(0.22, _pDist, max(dot(_pNd, _eyedir), 1e-3)) + _pSize, 0.8);\n" +
            "        _pGlint += _gpWaterGlint(_pNd, lightdir, _eyedir, _pAd) * _gpPuddleDamp * (1.0 - _gpPuddle);\n" +
            "    }\n" +
            "    return diffuse * lightColor.xyz * tex.xyz * attenuation * _pTint\n" +
            "         + lightColor.xyz * max(specular, 0.0) * attenuation * (1.0 - _gpPuddle)\n" +
            "         + lightColor.xyz * _pGlint * wetPuddleIntensity.x * _pReflAtt;";
    }
}

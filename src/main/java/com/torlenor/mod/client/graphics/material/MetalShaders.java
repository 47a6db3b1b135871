/*
 * Returns GLSL source fragments as Java strings, to be spliced into a g-buffer shader, a
 * directional-light shader and a point-light shader. The g-buffer fragments detect metal and write
 * the encoded mask and roughness. The light fragments decode that encoding, evaluate a GGX lobe, a
 * tinted Schlick Fresnel and an environment reflection, and soft-cap what they add. Strengths from
 * SkloGraphics are read when a builder is called and baked in as literals, so a changed setting
 * needs the strings rebuilt. GLSL needs a function declared before it is called, so the function
 * fragments must come before the fragments that call them.
 */
package com.torlenor.mod.client.graphics.material;

import com.torlenor.mod.client.graphics.SkloGraphics;

import java.util.Locale;

/**
 * GLSL snippet builders for the metal shading model.
 *
 * <p>The g-buffer pass detects metal (either by a colour heuristic or from a metal map) and
 * encodes it into {@code sseOut} as {@code r = 2.0 + mask} with a roughness in {@code g}. The
 * directional and point-light passes decode that and replace the regular specular term with a
 * roughness-based lobe, a tinted Fresnel reflectance, and (for the sun) an environment reflection
 * from the probe, the analytic sky or a gradient fallback. The added energy is soft-capped so it
 * supplements the surrounding lighting instead of overwhelming it.
 */
public final class MetalShaders {

    /** Soft-cap knee and ceiling of the sun's metal lobe. */
    private static final float SUN_KNEE = 1.0F;
    /**
     * With knee 1 and cap 3, a sun lobe of 1 passes unchanged, while a lobe of 5 gives an excess
     * of 4 and becomes 1 + 4/(1 + 4/2) ≈ 2.33, which approaches but never reaches 3.
     */
    private static final float SUN_CAP = 3.0F;
    /** Soft-cap knee and ceiling of the point-light metal lobe. */
    private static final float LAMP_KNEE = 0.4F;
    /**
     * With knee 0.4 and cap 1.2, a lamp lobe of 2.0 has an excess of 1.6 and becomes 0.4 + 1.6/(1
     * + 1.6/0.8) ≈ 0.93, so point-light glints stay well below the sun's.
     */
    private static final float LAMP_CAP = 1.2F;
    /** Fade range of the point-light lobe, relative to the light's radius. */
    private static final float LAMP_GLINT_NEAR = 0.2F;
    /**
     * LAMP_GLINT_FAR is the upper smoothstep edge in pointlightShade: once the distance is 0.6 of
     * the light's radius or more, the lamp lobe is zero.
     */
    private static final float LAMP_GLINT_FAR = 0.6F;
    /** How strongly a glinting point light is desaturated. */
    private static final float LAMP_GLINT_DESATURATION = 0.65F;
    /** Soft-cap knee and ceiling of the added metal light, as shares of the scene light budget. */
    private static final float METAL_ADD_KNEE = 0.35F;
    /**
     * These are multiplied by the luma budget in dirlightShade. With a budget of 2.0, the knee is
     * 0.7 and the cap 1.5, so an added luma of 2.0 compresses to about 1.195 and the added colour
     * is scaled by about 0.6.
     */
    private static final float METAL_ADD_CAP = 0.75F;
    /**
     * This is the lower edge of the lamp fade in pointlightShade: within 0.2 of the radius the
     * lobe is at full strength, and at 0.4 of the radius smoothstep gives 0.5, halving it.
     */
    private static final float LAMP_RADIUS = 0.2F;
    /** Lower roughness bound for point-light metal shading. */
    private static final float LAMP_MIN_ROUGHNESS = 0.1F;

    /**
     * Only static builders exist, so the class is never instantiated.
     */
    private MetalShaders() {
    }

    // GLSL float literal with a fraction, formatted independently of the default locale.
    private static String formatFloat(float value) {
        // Four decimals always produce a fractional part, so 3.0F becomes "3.0000" and GLSL parses
        // it as a float rather than an int.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Metal uniforms and the colour-based metal mask function for the g-buffer pass. Grey,
     * sufficiently bright texels count as metal; with {@code gpMetalB.w} set, texels near the hue
     * {@code gpMetalB.x} (tolerance {@code gpMetalB.y}, minimum saturation {@code gpMetalB.z})
     * count as well.
     */
    public static String gbufferDeclarations() {
        // Saturation is (max - min)/max, and it is cut to 60% when blue exceeds red, so bluish
        // greys still pass. For example, (0.5, 0.5, 0.55) has saturation 0.09, which drops to
        // 0.055 and gives a full grey factor; with luma ≈ 0.5 the mask is 1. Hue is the usual HSV
        // angle in degrees, and dh wraps across 360, so a hue of 350 against a target of 10 gives
        // dh = 20. The smoothstep edges past gpMetalB.y and below gpMetalB.z give soft falloffs of
        // 4 degrees and 0.08 saturation.
        return "uniform vec4 sse;\n"
                + "uniform vec4 gpMetalA = vec4(0.0);\n"
                + "uniform vec4 gpMetalB = vec4(0.0);\n"
                + "uniform vec4 gpMetalC = vec4(0.0);\n"
                + "uniform sampler2D gpMetalMap;\n"
                + "float gpMetalMask(vec3 c) {\n"
                + "    float mx = max(c.r, max(c.g, c.b));\n"
                + "    float mn = min(c.r, min(c.g, c.b));\n"
                + "    float sat = mx > 1e-4 ? (mx - mn) / mx : 0.0;\n"
                + "    float satEff = c.b > c.r ? sat * 0.6 : sat;\n"
                + "    float luma = dot(c, vec3(0.299, 0.587, 0.114));\n"
                + "    float grey = (1.0 - smoothstep(0.09, 0.15, satEff)) * smoothstep(0.06, 0.14, luma);\n"
                + "    float colored = 0.0;\n"
                + "    if (gpMetalB.w > 0.5) {\n"
                + "        float dl = mx - mn;\n"
                + "        float hue = 0.0;\n"
                + "        if (dl > 1e-5) {\n"
                + "            if (mx == c.r) hue = mod((c.g - c.b) / dl, 6.0);\n"
                + "            else if (mx == c.g) hue = (c.b - c.r) / dl + 2.0;\n"
                + "            else hue = (c.r - c.g) / dl + 4.0;\n"
                + "            hue *= 60.0;\n"
                + "        }\n"
                + "        float dh = abs(hue - gpMetalB.x);\n"
                + "        dh = min(dh, 360.0 - dh);\n"
                + "        colored = (1.0 - smoothstep(gpMetalB.y, gpMetalB.y + 4.0, dh)) * smoothstep(gpMetalB.z - 0.08, gpMetalB.z, sat) * smoothstep(0.18, 0.28, luma);\n"
                + "    }\n"
                + "    return max(grey, colored);\n"
                + "}\n";
    }

    /**
     * Metal output of the g-buffer pass. Starts from {@code sseResult}; where the mask is strong
     * enough, writes {@code sseOut.r = 2.0 + mask} and a roughness into {@code sseOut.g}, and bends
     * the output normal toward the geometric normal. With {@code gpMetalA.w > 0} the mask comes
     * from the texture colour (excluding the UV rectangle in {@code gpMetalC}); with
     * {@code gpMetalA.w < -0.5} it comes from {@code gpMetalMap}. With {@code maskShader} the
     * shader's {@code mask.g} is also taken into account.
     */
    public static String gbufferOutput(boolean maskShader) {
        // The fragment expects the host to have sseResult, sseOut, tex0, tex, _texcoord, _normal
        // and normalOut in scope, plus mask when maskShader is true. The exclusion rectangle
        // applies only when gpMetalC.z > gpMetalC.x, so the all-zero default disables it. As a
        // worked case, region 1 and fine 0 give 0.6, and smoothstep(0.15, 0.85, 0.6) ≈ 0.71, which
        // is encoded as sseOut.r ≈ 2.71. In the colour path gpMetalA.w also sets roughness: w =
        // 0.5 gives 0.4, plus 0.15 for a very dark texel, giving 0.55. The geometric normal is
        // flipped onto the mapped normal's side, blended 40% toward the mapped normal, then mixed
        // in by the mask, which flattens normal-map detail on metal. In the map path, dividing G
        // by R recovers roughness; for example, R 0.5 and G 0.2 give 0.4, and the 0.004 floor
        // prevents a division by zero.
        return "sseOut = sseResult;\n"
                + "    if (gpMetalA.w > 0.0) {\n"
                + "        vec2 _gmUV = fract(_texcoord);\n"
                + "        float _gmKeep = 1.0;\n"
                + "        if (gpMetalC.z > gpMetalC.x)\n"
                + "            _gmKeep = 1.0 - step(gpMetalC.x, _gmUV.x) * step(_gmUV.x, gpMetalC.z) * step(gpMetalC.y, _gmUV.y) * step(_gmUV.y, gpMetalC.w);\n"
                // A blurred sample decides the region, a sharper one refines it.
                + "        float _gmRegion = gpMetalMask(texture(tex0, _texcoord, 3.5).rgb);\n"
                + "        float _gmFine = gpMetalMask(texture(tex0, _texcoord, 1.0).rgb);\n"
                + "        float _gm = _gmRegion * mix(0.6, 1.0, _gmFine);\n"
                + (maskShader ? "        _gm = max(_gm, mask.g);\n" : "")
                + "        _gm = smoothstep(0.15, 0.85, _gm * _gmKeep);\n"
                + "        if (_gm > 0.02) {\n"
                + "            float _gmLum = dot(tex.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "            sseOut.r = 2.0 + _gm;\n"
                // Darker metal is made slightly rougher.
                + "            sseOut.g = clamp(gpMetalA.w * 0.8 + (1.0 - smoothstep(0.08, 0.4, _gmLum)) * 0.15, 0.06, 0.9);\n"
                + "            vec3 _gmNg = normalize(_normal);\n"
                + "            if (dot(_gmNg, normalOut.xyz) < 0.0) _gmNg = -_gmNg;\n"
                + "            vec3 _gmN = mix(_gmNg, normalize(normalOut.xyz), 0.4);\n"
                + "            if (dot(_gmN, _gmN) > 1e-4) normalOut.xyz = normalize(mix(normalOut.xyz, normalize(_gmN), _gm));\n"
                + "        }\n"
                + "    } else if (gpMetalA.w < -0.5) {\n"
                // Metal map: R = mask, G = roughness * mask.
                + "        vec3 _gbm = texture(gpMetalMap, _texcoord).rgb;\n"
                + "        float _gbc = smoothstep(0.1, 0.7, clamp(_gbm.r, 0.0, 1.0));\n"
                + "        if (_gbc > 0.02) {\n"
                + "            float _gbl = dot(clamp(tex.rgb, 0.0, 1.0), vec3(0.299, 0.587, 0.114));\n"
                + "            float _gbr = clamp(_gbm.g / max(_gbm.r, 0.004), 0.06, 0.9);\n"
                + "            sseOut.r = 2.0 + _gbc;\n"
                + "            sseOut.g = clamp(_gbr + (1.0 - smoothstep(0.08, 0.4, _gbl)) * 0.15, 0.06, 0.9);\n"
                + "            vec3 _gbNg = normalize(_normal);\n"
                + "            if (dot(_gbNg, normalOut.xyz) < 0.0) _gbNg = -_gbNg;\n"
                + "            vec3 _gbN = mix(_gbNg, normalize(normalOut.xyz), 0.4);\n"
                + "            if (dot(_gbN, _gbN) > 1e-4) normalOut.xyz = normalize(mix(normalOut.xyz, normalize(_gbN), _gbc));\n"
                + "        }\n"
                + "    }";
    }

    /**
     * Shared lobe helpers: {@code gpSpecAA} (a screen-space roughness widening from the normal's
     * derivatives), {@code gpMetalLobe} (GGX distribution with Smith geometry) and
     * {@code gpSoftCap} (a soft knee that approaches {@code cap}).
     */
    public static String lobeFunctions() {
        // gpSpecAA averages the squared screen-space change of the normal, doubles it and caps it
        // at 0.18; callers add it to alpha squared, so normals that vary quickly across pixels
        // widen the highlight. gpMetalLobe is D·G/(4·nv) with the n·l cosine already folded into
        // G, which is why only nv is in the denominator; callers clamp nv to at least 1e-3. For
        // rough 0.5, k = 2.25/8 ≈ 0.28. gpSoftCap is the identity up to knee, and the excess is
        // compressed so the result stays below cap; it needs cap > knee.
        return "float gpSpecAA(vec3 n) {\n"
                + "    vec3 dx = dFdx(n);\n"
                + "    vec3 dy = dFdy(n);\n"
                + "    float v = 0.25 * (dot(dx, dx) + dot(dy, dy));\n"
                + "    return v >= 0.0 ? min(2.0 * v, 0.18) : 0.18;\n"
                + "}\n"
                + "float gpMetalLobe(float nh, float nl, float nv, float rough, float a2) {\n"
                + "    float dd = nh * nh * (a2 - 1.0) + 1.0;\n"
                + "    float d = a2 / (3.14159265 * dd * dd);\n"
                + "    float k = (rough + 1.0) * (rough + 1.0) / 8.0;\n"
                + "    float g = (nv / (nv * (1.0 - k) + k)) * (nl / (nl * (1.0 - k) + k));\n"
                + "    return d * g / (4.0 * nv) * 3.14159265;\n"
                + "}\n"
                + "float gpSoftCap(float x, float knee, float cap) {\n"
                + "    float over = max(x - knee, 0.0);\n"
                + "    return min(x, knee) + over / (1.0 + over / (cap - knee));\n"
                + "}\n";
    }

    /**
     * The fragment goes at global scope. _gpMetalAA starts at 0 and is assigned by
     * pointlightNormal, then read by pointlightShade, so those two must run in that order inside
     * the shader body.
     */
    public static String pointlightFunctions() {
        return "uniform mat4 invProjView;\n"
                + lobeFunctions()
                + "float _gpMetalAA = 0.0;\n";
    }

    /**
     * The fragment normalizes the host's normal, then derives the widening from that normalized
     * vector, so that anti-aliasing follows the normal actually used for shading.
     */
    public static String pointlightNormal() {
        return "normal = normalize(normal);\n    _gpMetalAA = gpSpecAA(normal);";
    }

    /**
     * An sse.r above 1.5 is read as the g-buffer's 2 + mask encoding; for example, 2.7 gives a
     * mask of 0.7, and values above 3 clamp to 1. Roughness keeps the 0.06 floor used in the
     * g-buffer. For metal, the standard specular and shininess are zeroed so the regular highlight
     * does not stack on the metal lobe. The locals declared here are read by dirlightShade, so
     * both fragments must share one scope, with this one first.
     */
    public static String dirlightDecode() {
        return "float shininess = sse.g;\n"
                + "    float _gpMetal = sse.r > 1.5 ? clamp(sse.r - 2.0, 0.0, 1.0) : 0.0;\n"
                + "    float _gpMetalRough = clamp(sse.g, 0.06, 1.0);\n"
                + "    float _gpMetalAA = gpSpecAA(normal);\n"
                + "    if (sse.r > 1.5) { specularValue = 0.0; shininess = 0.0; }";
    }

    /**
     * In gpMetalEnv, below the horizon the colour is 0.45 of ambient, rising to 2× ambient at the
     * horizon and 1.5× at the zenith. The sun spot's exponent runs from 48 to 3 with roughness and
     * is scaled by rough, so a roughness of 0 adds no spot. gpEnvBRDF returns a scale and a bias
     * that are applied to F0. gpEnvTap turns alpha into coverage: with gpEnvParams.x = 4 and e.a =
     * 2, seen is 0.5 and rgb is divided by 0.5. gpProbe maps R to equirectangular UV and uses lod
     * 1 + 9·rough, capped at 7.5; a gpEnvParams.y below 0.5 disables the probe.
     */
    public static String dirlightFunctions() {
        // Both this and pointlightFunctions include lobeFunctions, and GLSL rejects a function
        // defined twice, so a shader can take only one of the two fragments.
        return lobeFunctions()
                + "vec3 gpMetalEnv(vec3 R, float rough, vec3 amb, vec3 sun, vec3 sunDir) {\n"
                + "    float up = R.y;\n"
                + "    vec3 zenith = amb * 1.5;\n"
                + "    vec3 horizon = amb * 2.0 + sun * 0.06;\n"
                + "    vec3 ground = amb * 0.45;\n"
                + "    vec3 sky = mix(horizon, zenith, sqrt(clamp(up, 0.0, 1.0)));\n"
                + "    vec3 env = mix(ground, sky, smoothstep(-0.15, 0.1, up));\n"
                + "    env += sun * pow(max(dot(R, sunDir), 0.0), mix(48.0, 3.0, rough)) * 0.35 * rough;\n"
                + "    return mix(env, amb * 0.9, rough * 0.5);\n"
                + "}\n"
                // Analytic split-sum environment BRDF approximation.
                + "vec2 gpEnvBRDF(float rough, float nv) {\n"
                + "    vec4 r = rough * vec4(-1.0, -0.0275, -0.572, 0.022) + vec4(1.0, 0.0425, 1.04, -0.04);\n"
                + "    float a004 = min(r.x * r.x, exp2(-9.28 * nv)) * r.x + r.y;\n"
                + "    return vec2(-1.04, 1.04) * a004 + r.zw;\n"
                + "}\n"
                + skyReflectionGlsl()
                + "uniform sampler2D gpEnvMap;\n"
                + "uniform vec4 gpEnvParams = vec4(0.0);\n"
                + "vec4 gpEnvTap(vec2 uv, float lod) {\n"
                + "    vec4 e = textureLod(gpEnvMap, uv, lod);\n"
                + "    float seen = clamp(e.a / max(gpEnvParams.x, 1e-4), 0.0, 1.0);\n"
                + "    return vec4(e.rgb / max(e.a / max(gpEnvParams.x, 1e-4), 1e-4), seen);\n"
                + "}\n"
                // Blends a sharp and a wider mip tap; falls back where the probe has no coverage.
                + "vec3 gpProbe(vec3 R, float rough, vec3 fallback) {\n"
                + "    if (gpEnvParams.y < 0.5) return fallback;\n"
                + "    vec2 uv = vec2(atan(R.z, R.x) * 0.15915494 + 0.5, acos(clamp(R.y, -1.0, 1.0)) * 0.31830989);\n"
                + "    float lod = clamp(1.0 + rough * 9.0, 0.0, 7.5);\n"
                + "    vec4 sharp = gpEnvTap(uv, lod);\n"
                + "    vec4 wide = gpEnvTap(uv, min(lod + 2.5, 8.0));\n"
                + "    vec3 c = mix(wide.rgb, sharp.rgb, smoothstep(0.15, 0.6, sharp.a));\n"
                + "    float seen = max(sharp.a, wide.a * 0.85);\n"
                + "    return mix(fallback, c, smoothstep(0.05, 0.5, seen));\n"
                + "}\n";
    }

    /**
     * The fragment calls gpEnvTap and reads gpEnvParams, so it must be placed after
     * dirlightFunctions.
     */
    public static String probeAmbientFunction() {
        // The strength is clamped to 0..1 before it is baked in, and it becomes the maximum weight
        // of the probe's adjustment.
        String strength = formatFloat(
                Math.max(0.0F, Math.min(1.0F, SkloGraphics.probeAmbientStrength)));
        // As a worked case, a normal-direction luma of 0.6 against an average of 0.3 gives a ratio
        // of 2, which is clamped to 1.45; the tint is the per-channel chroma ratio, clamped to
        // 0.8..1.25. When either tap lacks coverage, w falls to 0 and the ambient passes
        // unchanged.
        return "vec3 gpProbeAmbient(vec3 n, vec3 amb) {\n"
                + "    if (gpEnvParams.y < 0.5 || dot(n, n) < 1e-6) return amb;\n"
                // d is a blurred probe tap along the normal, a the probe's overall average; their
                // brightness ratio and tint scale the ambient light.
                + "    vec3 nn = normalize(n);\n"
                + "    vec2 uv = vec2(atan(nn.z, nn.x) * 0.15915494 + 0.5, acos(clamp(nn.y, -1.0, 1.0)) * 0.31830989);\n"
                + "    vec4 d = gpEnvTap(uv, 6.0);\n"
                + "    vec4 a = gpEnvTap(vec2(0.5), 9.0);\n"
                + "    float ld = dot(d.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    float la = dot(a.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "    if (ld < 1e-4 || la < 1e-4) return amb;\n"
                + "    float ratio = clamp(ld / la, 0.65, 1.45);\n"
                + "    vec3 tint = clamp((d.rgb / ld) / (a.rgb / la), vec3(0.8), vec3(1.25));\n"
                + "    float w = smoothstep(0.05, 0.4, min(d.a, a.a)) * " + strength + ";\n"
                + "    return amb * mix(vec3(1.0), ratio * tint, w);\n"
                + "}\n";
    }

    /**
     * Sun-lit metal: a soft-capped direct lobe plus an environment reflection, the sum limited
     * relative to the scene's light budget and blended in by the metal mask.
     */
    public static String dirlightShade() {
        // Only the lower bound is clamped here, so strengths above 1 amplify the environment
        // reflection.
        String reflection = formatFloat(Math.max(0.0F, SkloGraphics.metalReflectionStrength));
        // This shared highlight strength scales the direct sun lobe, and also the lamp lobe in
        // pointlightShade.
        String highlight = formatFloat(Math.max(0.0F, SkloGraphics.metalHighlightStrength));
        // The fragment uses the host's _eyedir, normal, lightdir, lightcolor, shadow, tex,
        // ambient, ambientocclusion, finalColor, caveAmbient and caveOcc. The 1e-4 lift of the
        // half vector keeps normalize away from a zero vector when the light and view are
        // opposite. Alpha is rough², so _mA2 is rough⁴. A worked F0 case: tex (0.8, 0.6, 0.2) has
        // luma ≈ 0.61; the tint divided by its largest channel is (1, 0.75, 0.25), and the scale
        // is ≈ 0.90, giving F0 ≈ (0.90, 0.68, 0.23). The environment tries the probe, then the
        // analytic sky, then the gradient. Metal keeps 55% of its prior colour plus the capped
        // addition, and the cave mix after the block applies to every fragment.
        return "if (_gpMetal > 0.0) {\n"
                // Keep the normal from facing away from the viewer at grazing angles.
                + "        vec3 _mV = normalize(_eyedir);\n"
                + "        vec3 _mN = normalize(normal);\n"
                + "        float _mNVr = dot(_mN, _mV);\n"
                + "        if (_mNVr < 0.08) _mN = normalize(_mN + _mV * (0.08 - _mNVr));\n"
                + "        vec3 _mL = lightdir;\n"
                + "        vec3 _mH = normalize(_mL + _mV + vec3(0.0, 1e-4, 0.0));\n"
                + "        float _mR = _gpMetalRough;\n"
                + "        float _mA2 = (_mR * _mR) * (_mR * _mR);\n"
                + "        float _mNL = max(dot(_mN, _mL), 0.0);\n"
                + "        float _mNV = max(dot(_mN, _mV), 1e-3);\n"
                + "        float _mNH = max(dot(_mN, _mH), 0.0);\n"
                + "        float _mVH = max(dot(_mV, _mH), 0.0);\n"
                + "        float _mLobe = gpSoftCap(gpMetalLobe(_mNH, _mNL, _mNV, _mR, clamp(_mA2 + _gpMetalAA, 0.0, 1.0)), "
                + formatFloat(SUN_KNEE) + ", " + formatFloat(SUN_CAP) + ");\n"
                // F0 is seeded from the texture's chroma so coloured metals keep their hue.
                + "        float _mLum = dot(clamp(tex.xyz, 0.0, 1.0), vec3(0.299, 0.587, 0.114));\n"
                + "        vec3 _mTint = mix(vec3(1.0), clamp(tex.xyz, 0.0, 1.0) / max(_mLum, 0.02), smoothstep(0.04, 0.16, _mLum));\n"
                + "        _mTint /= max(max(_mTint.r, max(_mTint.g, _mTint.b)), 1.0);\n"
                + "        vec3 _mF0 = clamp(_mTint * mix(0.45, 0.95, smoothstep(0.03, 0.75, _mLum)), vec3(0.04), vec3(1.0));\n"
                + "        vec3 _mF = _mF0 + (1.0 - _mF0) * pow(1.0 - _mVH, 5.0);\n"
                + "        vec3 _mDirect = _mLobe * _mF * lightcolor.xyz * shadow * "
                + highlight + ";\n"
                + "        vec3 _mRv = reflect(-_mV, _mN);\n"
                // Rougher surfaces reflect along a direction pulled toward the normal.
                + "        vec3 _mRp = normalize(mix(_mRv, _mN, _mR * _mR));\n"
                + "        vec3 _mEnv = gpProbe(_mRp, _mR, gpRefSkyEnv(_mRp, _mR, gpMetalEnv(_mRp, _mR, ambient, lightcolor.xyz, _mL)));\n"
                + "        vec2 _mAB = gpEnvBRDF(_mR, _mNV);\n"
                + "        vec3 _mFss = _mF0 * _mAB.x + _mAB.y;\n"
                // Multiple-scattering energy compensation.
                + "        vec3 _mMs = 1.0 + _mF0 * (1.0 / max(_mAB.x + _mAB.y, 0.05) - 1.0);\n"
                // Specular occlusion from the ambient occlusion term.
                + "        float _mSo = mix(1.0, clamp(ambientocclusion, 0.0, 1.0), 0.65);\n"
                + "        vec3 _mSpec = _mEnv * _mFss * _mMs * _mSo * mix(0.85, 1.0, shadow) * "
                + reflection + ";\n"
                + "        vec3 _mAdd = _mDirect + _mSpec;\n"
                + "        float _mAddLum = dot(_mAdd, vec3(0.299, 0.587, 0.114));\n"
                + "        float _mBudget = dot(lightcolor.xyz + ambient, vec3(0.299, 0.587, 0.114)) + 0.01;\n"
                + "        if (_mAddLum > 1e-5)\n"
                + "            _mAdd *= gpSoftCap(_mAddLum, " + formatFloat(METAL_ADD_KNEE)
                + " * _mBudget, " + formatFloat(METAL_ADD_CAP) + " * _mBudget) / _mAddLum;\n"
                + "        finalColor.xyz = finalColor.xyz * (1.0 - 0.45 * _gpMetal) + _mAdd * _gpMetal;\n"
                + "    }\n"
                + "    finalColor.xyz = mix(finalColor, caveAmbient, caveOcc);";
    }

    /**
     * Point-lit metal: the regular specular term is replaced by a soft-capped lobe that fades out
     * with distance from the light, folded into the diffuse term; the light colour is desaturated
     * in proportion to that glint.
     */
    public static String pointlightShade() {
        // The same metalHighlightStrength is used as in the sun path, clamped only below at zero.
        String highlight = formatFloat(Math.max(0.0F, SkloGraphics.metalHighlightStrength));
        // The Blinn-Phong specular stays for non-metal fragments. Here specularValue carries the 2
        // + mask encoding and shininess the roughness. Alpha is widened close to the light: at d =
        // 0.25 it gains 0.4, and at d = 10 only 0.01. The glint is scaled by the Fresnel luma over
        // the texel luma, with a floor of 0.04. For desaturation, if the glint equals the reduced
        // diffuse, the light colour moves 0.65 × 0.5 = 0.325 of the way toward grey. Setting
        // specular to 0 leaves all the metal light in diffuse.
        return "float specular = facing * pow( clamp( ndoth, 0.0, 1.0 ), clamp( shininess * 128.0, 8.0, 64.0 ) ) * specularValue * 0.5;\n"
                + "    if (specularValue > 1.5) {\n"
                + "        float _pm = clamp(specularValue - 2.0, 0.0, 1.0);\n"
                + "        float _pr = clamp(shininess, " + formatFloat(LAMP_MIN_ROUGHNESS)
                + ", 1.0);\n"
                + "        float _pa = _pr * _pr;\n"
                + "        float _paW = min(_pa + " + formatFloat(LAMP_MIN_ROUGHNESS)
                + " / max(d, 0.25), 1.0);\n"
                + "        float _pa2 = clamp(_paW * _paW + _gpMetalAA, 0.0, 1.0);\n"
                + "        float _pnl = max(ndotl, 0.0);\n"
                + "        float _pnv = max(dot(normal, _eyedir), 1e-3);\n"
                + "        float _pnh = clamp(ndoth, 0.0, 1.0);\n"
                + "        float _pvh = clamp(dot(_eyedir, halfvec), 0.0, 1.0);\n"
                + "        float _pbrdf = gpSoftCap(gpMetalLobe(_pnh, _pnl, _pnv, _pr, _pa2), "
                + formatFloat(LAMP_KNEE) + ", " + formatFloat(LAMP_CAP) + ") * "
                + highlight + ";\n"
                + "        _pbrdf *= 1.0 - smoothstep(" + formatFloat(LAMP_RADIUS) + ", "
                + formatFloat(LAMP_GLINT_FAR)
                + ", d / max(lightColor.a, 0.001));\n"
                // Texture chroma seeds F0, as in the sun path.
                + "        vec3 _ptx = clamp(tex, 0.0, 1.0);\n"
                + "        float _plum = dot(_ptx, vec3(0.299, 0.587, 0.114));\n"
                + "        vec3 _ptint = mix(vec3(1.0), _ptx / max(_plum, 0.02), smoothstep(0.04, 0.16, _plum));\n"
                + "        _ptint /= max(max(_ptint.r, max(_ptint.g, _ptint.b)), 1.0);\n"
                + "        vec3 _pf0 = clamp(_ptint * mix(0.45, 0.95, smoothstep(0.03, 0.75, _plum)), vec3(0.04), vec3(1.0));\n"
                + "        vec3 _pF = _pf0 + (1.0 - _pf0) * pow(1.0 - _pvh, 5.0);\n"
                + "        float _pFl = dot(_pF, vec3(0.299, 0.587, 0.114));\n"
                // Metal loses part of its diffuse light and gains the glint instead.
                + "        float _pDiff = diffuse * (1.0 - 0.45 * _pm);\n"
                + "        float _pGlint = _pbrdf * _pFl / max(_plum, 0.04) * _pm;\n"
                + "        diffuse = _pDiff + _pGlint;\n"
                + "        lightColor.xyz = mix(lightColor.xyz, vec3(dot(lightColor.xyz, vec3(0.299, 0.587, 0.114))), "
                + formatFloat(LAMP_GLINT_DESATURATION) + " * _pGlint / (_pGlint + _pDiff + 1e-4));\n"
                + "        specular = 0.0;\n"
                + "    }";
    }

    /**
     * Analytic sky used for metal reflections: {@code gpRefSky} evaluates the sky along a ray,
     * {@code gpRefSkyEnv} blends it into a base environment colour above the horizon.
     */
    static String skyReflectionGlsl() {
        // The fragment is package-private and is inlined by dirlightFunctions ahead of gpProbe.
        // Its defaults put the sun straight up, and with gpRefSkyC.w = 0, gpRefSkyEnv returns its
        // base, so the sky is off until that uniform is set. Path thickness is 1/1.7 ≈ 0.59
        // looking straight up and 1/0.3 ≈ 3.33 at the horizon. Fog and mist lengths are layer
        // height over rd.y, capped by their distance caps; for rays near the horizon the cap
        // itself is used. Colour is compressed as x/(1 + x) before the fog blend. A vertical R has
        // no horizontal part, so +X is used for horizonDir.
        return "uniform vec4 gpRefSkyA = vec4(0.0, 1.0, 0.0, 0.0);\n"
                + "uniform vec4 gpRefSkyB = vec4(0.0);\n"
                + "uniform vec4 gpRefSkyC = vec4(0.0);\n"
                + "uniform vec4 gpRefSkyD = vec4(0.0);\n"
                // Fog along the sky ray: x constant depth, y layer density, z distance cap,
                // w layer height.
                + "uniform vec4 gpSkyFog = vec4(0.0);\n"
                // Mist along the sky ray: x density, y height, z distance cap.
                + "uniform vec4 gpSkyMist = vec4(0.0);\n"
                + "vec3 gpRefSky(vec3 rd) {\n"
                + "    vec3 sunDir = normalize(gpRefSkyA.xyz + vec3(0.0, 1e-5, 0.0));\n"
                + "    float cosTheta = dot(rd, sunDir);\n"
                + "    float viewElevation = clamp(rd.y, -1.0, 1.0);\n"
                + "    float sunElevation = clamp(sunDir.y, -1.0, 1.0);\n"
                // Rayleigh and Mie scattering, scaled by a path-length factor that grows toward
                // the horizon.
                + "    float thickness = 1.0 / max(abs(viewElevation) * 1.4 + 0.3, 0.3);\n"
                + "    vec3 scattering = vec3(0.25, 0.58, 1.1) * gpRefSkyB.x * 0.75 * (1.0 + cosTheta * cosTheta) * thickness;\n"
                + "    float miePhase = min(0.3916 / pow(max(1.6084 - 1.56 * cosTheta, 1e-3), 1.5), 6.0);\n"
                + "    scattering += vec3(0.02) * gpRefSkyB.x * miePhase * thickness;\n"
                // Warm tint and glow while the sun is near the horizon.
                + "    float sunHorizon = 1.0 - smoothstep(0.0, max(gpRefSkyB.z, 1e-3), abs(sunElevation));\n"
                + "    scattering *= mix(vec3(1.0), vec3(1.0, 0.45, 0.2), sunHorizon);\n"
                + "    float viewHorizon = 1.0 - smoothstep(0.0, 0.5, abs(viewElevation));\n"
                + "    vec3 horizonGlow = vec3(0.9, 0.32, 0.12) * viewHorizon * sunHorizon * sunHorizon;\n"
                + "    float towardSun = max(cosTheta, 0.0);\n"
                + "    vec3 glowColor = mix(vec3(0.75, 0.3, 0.45), vec3(1.0, 0.5, 0.18), pow(towardSun, 4.0));\n"
                + "    vec3 sunGlow = glowColor * pow(towardSun, 1.6) * sunHorizon * sunHorizon;\n"
                + "    vec3 color = scattering + (horizonGlow + sunGlow) * gpRefSkyB.y;\n"
                // Night floor, saturation, then overcast darkening.
                + "    color = mix(vec3(0.008, 0.012, 0.028), color, clamp(gpRefSkyA.w * 1.3, 0.0, 1.0));\n"
                + "    float luma = dot(color, vec3(0.299, 0.587, 0.114));\n"
                + "    color = mix(vec3(luma), color, gpRefSkyB.w);\n"
                + "    float overcast = clamp(gpRefSkyC.x * 0.8 + gpRefSkyC.z * 0.5, 0.0, 1.0);\n"
                + "    color = mix(color, vec3(dot(color, vec3(0.299, 0.587, 0.114)) * 0.6), overcast);\n"
                + "    float layerLen = rd.y > 0.001 ? min(gpSkyFog.z, gpSkyFog.w / rd.y) : gpSkyFog.z;\n"
                + "    float mistLen = rd.y > 0.0005 ? min(gpSkyMist.z, gpSkyMist.y / rd.y) : gpSkyMist.z;\n"
                + "    float fogDepth = gpSkyFog.x + gpSkyFog.y * layerLen + gpSkyMist.x * mistLen;\n"
                + "    float fogAmount = clamp(1.0 - exp(-fogDepth * gpRefSkyD.w), 0.0, 1.0);\n"
                // Compress the sky's range before blending in the fog colour.
                + "    color = color / (1.0 + color);\n"
                + "    return mix(color, gpRefSkyD.rgb, fogAmount);\n"
                + "}\n"
                // Reflections are lifted to at least slightly above the horizon; rough surfaces
                // take a wider average of zenith and horizon. Below the horizon the base stays.
                + "vec3 gpRefSkyEnv(vec3 R, float rough, vec3 base) {\n"
                + "    if (gpRefSkyC.w < 0.001) return base;\n"
                + "    vec2 flat2 = R.xz;\n"
                + "    if (dot(flat2, flat2) < 1e-6) flat2 = vec2(1.0, 0.0);\n"
                + "    vec3 horizonDir = normalize(vec3(flat2.x, 0.04, flat2.y));\n"
                + "    vec3 skyDir = normalize(vec3(R.x, max(R.y, 0.04), R.z));\n"
                + "    vec3 sky = gpRefSky(skyDir);\n"
                + "    vec3 wide = 0.5 * (gpRefSky(vec3(0.0, 1.0, 0.0)) + gpRefSky(horizonDir));\n"
                + "    sky = mix(sky, wide, clamp(rough * 0.8, 0.0, 0.7));\n"
                + "    float up = smoothstep(-0.06, 0.05, R.y);\n"
                + "    return mix(base, sky, up * gpRefSkyC.w);\n"
                + "}\n";
    }
}

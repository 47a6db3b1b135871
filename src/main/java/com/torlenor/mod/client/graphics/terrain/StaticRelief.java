/*
 * Builds GLSL source text for a parallax relief pass over terrain, paving and bark, with the
 * SkloGraphics settings baked in as literals when each string is built, so changed settings only
 * take effect once the shader source is rebuilt. functions() goes at global scope: it declares
 * _pomDepth and the globals _pomPave and _pomPaveDuv, which march() sets and _pomDepth reads.
 * derivatives() must come before march(), which reads _pomDx, _pomDy, _pomDp1 and _pomDp2. march()
 * leaves _pomUV, _pomCavity, _pomAO, _pomNormalDelta and _barkVis for the output snippets.
 * barkShadowCode() packs the bark visibility into sse.b, and barkShadowDecode() unpacks it in the
 * lighting pass.
 */
package com.torlenor.mod.client.graphics.terrain;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * GLSL snippets for the static relief (parallax occlusion) pass: the depth
 * functions, the per-pixel derivatives, the march itself, and the bark
 * self-shadow, normal map, diffuse and normal outputs that use its results.
 *
 * Helper identifiers:
 *  functions(bark) -> gpNoRelief, gpPaving, gpCobbleH, _pomLuma, _pomLumaBlur, _pomDepth
 *  derivatives(texLine) -> _pomDx, _pomDy, _pomDp1, _pomDp2
 *  march(maskShader, canopyLeaves, smoothing) -> tex, _pomBark, _pomPave, _pomAmp, _pomUV, _pomCavity, _pomNormalDelta, _pomAO, _barkVis
 *  + barkShadowCode()/barkShadowDecode()/normalMap()/staticDiffuse()/maskDiffuse()/normalOut()
 */
public final class StaticRelief {

    /** Bark texels per block; scales the bark relief depth by texel density. */
    public static final float BARK_FEATURE_TEXELS = 16.0F;

    /**
     * Holds only static builders and is never instantiated.
     */
    private StaticRelief() {
    }

    /** Bark draws are the canopy-capable renderers gated on the bark switch. */
    public static boolean barkEnabled(boolean canopyLeaves) {
        // march() uses this to decide whether to emit the bark lane, while _pomDepth only has a
        // bark branch when functions() was built with true.
        return canopyLeaves && SkloGraphics.useBarkRelief;
    }

    /**
     * _pomLuma / _pomLumaBlur / _pomDepth. The pave lane reads its height from
     * gpCobbleH or a luma smoothstep; bark mixes two luma bands; the opaque
     * lane uses a single luma band.
     */
    public static String functions(boolean bark) {
        // Keeps the upper smoothstep edge at least 0.005 above the lower one, because GLSL
        // smoothstep is undefined when edge0 >= edge1; for example low 0.05 and high 0.03 give
        // 0.055.
        float barkHigh = Math.max(SkloGraphics.barkGrooveHigh, SkloGraphics.barkGrooveLow + 0.005f);
        // Depth is 0 to 1 and larger means deeper. The default lane takes luma at the coarse LOD
        // minus luma at the detail LOD, so texels darker than their blurred surroundings sink.
        // _pomLumaBlur weights the centre 4 and four diagonal taps 1 each, over 8, and takes one
        // tap when d <= 0. Paving reads gpCobbleH when gpPaving.y > 2.5, otherwise a blurred luma
        // difference, and bump mode flips both. Bark mixes a 0.65 groove band with a 0.35 band one
        // and a half LODs coarser.
        return "float snoise(vec4);\n"
                + "\n"
                + "uniform vec4 gpNoRelief = vec4(0.0);\n"
                + "uniform vec4 gpPaving = vec4(0.0);\n"
                + "uniform sampler2D gpCobbleH;\n"
                + "float _pomPave = 0.0;\n"
                + "float _pomPaveDuv = 0.0;\n"
                + "\n"
                + "float _pomLuma(vec2 uv, float lod) {\n"
                + "    return dot(textureLod(tex0, uv, lod).rgb, vec3(0.299, 0.587, 0.114));\n"
                + "}\n"
                + "\n"
                + "float _pomLumaBlur(vec2 uv, float lod, float d) {\n"
                + "    float c0 = _pomLuma(uv, lod);\n"
                + "    if (d <= 0.0) return c0;\n"
                + "    float c1 = _pomLuma(uv + vec2( d,  d), lod);\n"
                + "    float c2 = _pomLuma(uv + vec2(-d,  d), lod);\n"
                + "    float c3 = _pomLuma(uv + vec2( d, -d), lod);\n"
                + "    float c4 = _pomLuma(uv + vec2(-d, -d), lod);\n"
                + "    return (c0 * 4.0 + c1 + c2 + c3 + c4) / 8.0;\n"
                + "}\n"
                + "\n"
                + "float _pomDepth(vec2 uv, vec4 lods, float bark) {\n"
                + "    if (_pomPave > 0.5 && gpPaving.y > 2.5)\n"
                + "        return " + (SkloGraphics.useTerrainPOMBumpMode ? "" : "1.0 - ")
                + "textureLod(" + "gpCobbleH" + ", uv, lods.x).r;\n"
                + "    if (_pomPave > 0.5)\n"
                + "        return smoothstep(" + f(SkloGraphics.pomGrooveLow) + ", " + f(Math.max(SkloGraphics.pomGrooveHigh, SkloGraphics.pomGrooveLow + 0.005f)) + ", "
                + (SkloGraphics.useTerrainPOMBumpMode
                ? "_pomLumaBlur(uv, lods.x, _pomPaveDuv) - _pomLuma(uv, lods.y)"
                : "_pomLuma(uv, lods.y) - _pomLumaBlur(uv, lods.x, _pomPaveDuv)") + ");\n"
                + "    float hp = _pomLuma(uv, lods.y) - _pomLuma(uv, lods.x);\n"
                + (bark ? (
                "    if (bark > 0.5)\n"
                + "        return 0.65 * smoothstep(" + f(SkloGraphics.barkGrooveLow) + ", " + f(barkHigh) + ", hp)\n"
                + "             + 0.35 * smoothstep(0.0, 0.08, _pomLuma(uv, lods.w) - _pomLuma(uv, lods.z));\n") : "")
                + "    return smoothstep(" + f(SkloGraphics.pomStaticGrooveLow) + ", " + f(Math.max(SkloGraphics.pomStaticGrooveHigh, SkloGraphics.pomStaticGrooveLow + 0.005f)) + ", hp);\n"
                + "}";
    }

    /** Per-pixel spanning vectors (geometric UV derivatives, TBN-free). */
    public static String derivatives(String texLine) {
        // Taking these derivatives here, before any of march's branches, keeps dFdx and dFdy in
        // uniform control flow, where their results are defined.
        return texLine
                + "\n    vec2 _pomDx = dFdx(_texcoord);"
                + "\n    vec2 _pomDy = dFdy(_texcoord);"
                + "\n    vec3 _pomDp1 = dFdx(_worldpos);"
                + "\n    vec3 _pomDp2 = dFdy(_worldpos);";
    }

    /**
     * Emits the whole march block. {@code maskShader} additionally resamples
     * tex2 into {@code mask} on the marched UV.
     */
    public static String march(boolean maskShader, boolean canopyLeaves, boolean smoothing) {
        boolean bark = barkEnabled(canopyLeaves);
        // Multiplies the depth of the default lane only; bark and paving scale _pomAmp by their
        // own factors.
        String amp = f(SkloGraphics.pomStaticStrength);
        String rad = f(SkloGraphics.pomStaticRadius);
        // Clamp the full-quality zone below the fade radius so the smoothstep
        // range can never be empty or inverted.
        String full = f(Math.min(SkloGraphics.pomStaticFullQualityRadius, SkloGraphics.pomStaticRadius - 0.5f));
        // With the radius at least 1, bFull stays at least 0.5 below bRad, so the bark fade range
        // is never empty; a radius of 0.2 becomes 1.0 with bFull at most 0.5.
        float barkRadius = Math.max(SkloGraphics.barkReliefRadius, 1.0f);
        String bRad = f(barkRadius);
        String bFull = f(Math.min(SkloGraphics.barkReliefFullQualityRadius, barkRadius - 0.5f));
        // Detail and blur sizes are in world units: times texels per metre they give a texel
        // footprint whose log2 is the LOD, so 0.25 at 16 texels per metre gives 4 texels and LOD
        // 2.
        String detail = f(SkloGraphics.pomStaticDetailSize);
        String blur = f(SkloGraphics.pomStaticBlurSize);
        // Step count is mix(max, min, vn) times mix(0.55, 1, distFade), clamped to 2 to 64 in the
        // shader; max 32, min 8, vn 0.5 and full fade give 20 steps.
        String maxSteps = f(Math.max(2, SkloGraphics.pomMaxSteps));
        String minSteps = f(Math.max(2, SkloGraphics.pomMinSteps));
        // Stays an integer literal because it bounds the int refinement loop; each pass halves the
        // lo-hi bracket.
        String refine = Integer.toString(Math.max(0, SkloGraphics.pomRefineSteps));
        // A strength of 0 skips the four gradient taps. Otherwise e is at least two texels or the
        // pixel footprint, central differences give slopes capped at length 1, and a NaN delta is
        // zeroed.
        String nrm = f(Math.max(0.0f, SkloGraphics.pomStaticNormalStrength));
        String bNrm = f(Math.max(0.0f, SkloGraphics.barkNormalStrength));
        // Caps how far the ray may slide sideways: tMax is the smaller of amp/vn and
        // amp*travel/sin, which bounds the UV shift at grazing angles.
        String travel = f(SkloGraphics.pomTravelLimit);
        // The floor of 0.001 keeps smoothstep(0, graze, vn) from having equal edges.
        String graze = f(Math.max(SkloGraphics.pomGrazingFade, 0.001f));
        // With smoothing, a constant +0.6 LOD bias is folded into the texture
        // derivatives of the albedo resample.
        String lodK = f(smoothing && !maskShader ? (float) Math.pow(2.0, 0.6) : 1.0f);
        // Depth in bark texels is later divided by texels per metre and capped at bMax, so 0.5
        // times 16 gives 8, which is 0.5 units at 16 texels per metre.
        String bDepth = f(Math.max(0.0f, SkloGraphics.barkReliefDepth) * BARK_FEATURE_TEXELS);
        String bMax = f(Math.max(0.0f, SkloGraphics.barkReliefMaxDepth));
        // Bark self-shadow marches 8 taps from the hit toward gpCanopy.xyz, or straight up when
        // that is near zero, and earlier taps weigh more (k=1 full, k=8 one eighth); _barkVis is 1
        // - occ*bShadow*smoothstep(0.02, 0.12, ln).
        String bShadow = f(Math.max(0.0f, Math.min(1.0f, SkloGraphics.barkSelfShadow)));
        // The paving fade uses the larger of the x and z distances, falling linearly: with tFull 8
        // and a span of 8, a point 12 blocks away fades to 0.5.
        String tFull = f(SkloGraphics.pomFullQualityRadius);
        // Floored at 0.001 because the paving fade divides by this span.
        String tSpan = f(Math.max(SkloGraphics.pomRadius - SkloGraphics.pomFullQualityRadius, 0.001f));
        // Paving lane settings.
        String tDetail = f(SkloGraphics.pomDetailSize);
        String tBlur = f(SkloGraphics.pomBlurSize);
        String tHeightBlur = f(SkloGraphics.pomHeightBlurRadius);
        String tNrm = f(Math.max(0.0f, SkloGraphics.pomNormalStrength));
        // At least 1, so paving gradient offsets are only ever widened.
        String tSmooth = f(Math.max(SkloGraphics.pomNormalSmoothing, 1.0f));

        // Relief is off for crown draws when _gpLeaf is above 0.25, for one sse.b band unless
        // bark, and under gpNoRelief; paving applies when gpPaving.x > 0. Tw and Bw solve the 2x2
        // system of UV and position derivatives, and stepUV converts ray length to UV. The ray
        // sinks vn*t, a linear search finds the first step reaching _pomDepth*_pomAmp, bisection
        // refines lo and hi, and a miss stops at tMax. Any failed guard zeroes _pomAmp and skips
        // the albedo resample.
        return "vec2 _pomUV = _texcoord;\n"
                + "    vec3 _pomNormalDelta = vec3(0.0);\n"
                + "    float _pomCavity = 0.0;\n"
                + "    float _pomAmp = 0.0;\n"
                + "    float _pomOn = 1.0;\n"
                + "    float _pomBark = 0.0;\n"
                + "    float _pomAO = " + f(SkloGraphics.pomStaticAmbientOcclusion) + ";\n"
                + "    float _barkVis = 1.0;\n"
                + (canopyLeaves ? ("    if (gpCrownB.z > 0.5 && _gpLeaf > 0.25) _pomOn = 0.0;\n") : "")
                + (bark ? ("    if (gpCrownB.z > 0.5 && _gpLeaf <= 0.25) { _pomBark = 1.0; _pomAO = " + f(SkloGraphics.barkAmbientOcclusion) + "; }\n") : "")
                + "    if (sse.b <= -1.5 && sse.b >= -1.75 && _pomBark < 0.5) _pomOn = 0.0;\n"
                + "    if (gpNoRelief.x > 0.5) _pomOn = 0.0;\n"
                + "    if (gpPaving.x > 0.0 && _pomBark < 0.5) { _pomPave = 1.0; _pomAO = " + f(SkloGraphics.useTerrainPOMBumpMode ? 0.0f : SkloGraphics.pomAmbientOcclusion) + " * (gpPaving.y > 2.5 ? " + f(0.45f) + " : 1.0); }\n"
                + "    {\n"
                + "        vec3 V = -_viewpos;\n"
                + "        vec3 Ng = normalize(_normal);\n"
                + "        if (dot(Ng, V) > 0.0) Ng = -Ng;\n"
                + "        float vn = -dot(V, Ng);\n"
                + "        float dist = length(playerpos.xyz - _worldpos);\n"
                + "        float distFade = _pomBark > 0.5 ? 1.0 - smoothstep(" + bFull + ", " + bRad + ", dist)\n"
                + "            : _pomPave > 0.5 ? 1.0 - clamp((max(abs(_worldpos.x - playerpos.x), abs(_worldpos.z - playerpos.z)) - " + tFull + ") / " + tSpan + ", 0.0, 1.0)\n"
                + "            : 1.0 - smoothstep(" + full + ", " + rad + ", dist);\n"
                + "        float grazing = smoothstep(0.0, " + graze + ", vn);\n"
                + "        _pomAmp = _pomOn * distFade * grazing;\n"
                + "        vec3 dp1 = _pomDp1;\n"
                + "        vec3 dp2 = _pomDp2;\n"
                + "        float det = _pomDx.x * _pomDy.y - _pomDx.y * _pomDy.x;\n"
                + "        if (_pomAmp > 0.001 && abs(det) > 1e-14) {\n"
                + "            vec3 Tw = (dp1 * _pomDy.y - dp2 * _pomDx.y) / det;\n"
                + "            vec3 Bw = (dp2 * _pomDx.x - dp1 * _pomDy.x) / det;\n"
                + "            vec3 nb = cross(Bw, Ng);\n"
                + "            vec3 tn = cross(Ng, Tw);\n"
                + "            float dtb = dot(Tw, nb);\n"
                + "            float dbt = dot(Bw, tn);\n"
                + "            float lu = length(Tw);\n"
                + "            float lv = length(Bw);\n"
                + "            if (abs(dtb) > 1e-12 && abs(dbt) > 1e-12 && lu > 1e-6 && lv > 1e-6) {\n"
                + "                vec2 stepUV = vec2(dot(V, nb) / dtb, dot(V, tn) / dbt);\n"
                + "                vec2 ts = vec2(textureSize(tex0, 0));\n"
                + "                float texPerM = max(ts.x / lu, ts.y / lv);\n"
                + "                vec2 dxT = _pomDx * ts;\n"
                + "                vec2 dyT = _pomDy * ts;\n"
                + "                float sLod = 0.5 * log2(max(max(dot(dxT, dxT), dot(dyT, dyT)), 1e-12));\n"
                + "                vec4 lods;\n"
                + "                if (_pomBark > 0.5) {\n"
                + "                    lods.x = max(2.0, sLod);\n"
                + "                    lods.y = max(4.0, lods.x + 2.0);\n"
                + "                    lods.zw = lods.xy + 1.5;\n"
                + "                    _pomAmp *= min(" + bDepth + " / max(texPerM, 1.0), " + bMax + ");\n"
                + "                } else if (_pomPave > 0.5) {\n"
                + "                    lods.x = max(log2(max(" + tDetail + " * texPerM, 1.0)), sLod);\n"
                + "                    lods.y = max(log2(max(" + tBlur + " * texPerM, 1.0)), lods.x + 1.5);\n"
                + "                    lods.zw = lods.xy;\n"
                + "                    _pomPaveDuv = " + tHeightBlur + " * exp2(lods.x) / ts.x;\n"
                + "                    _pomAmp *= gpPaving.x * smoothstep(" + f(SkloGraphics.pomSlopeFade) + ", " + f(SkloGraphics.pomSlopeFade + 0.25f) + ", abs(Ng.y));\n"
                + (SkloGraphics.useTerrainPOMBumpMode ? "                    stepUV = -stepUV;\n" : "")
                + "                } else {\n"
                + "                    lods.x = max(log2(max(" + detail + " * texPerM, 1.0)), sLod);\n"
                + "                    lods.y = max(log2(max(" + blur + " * texPerM, 1.0)), lods.x + 1.5);\n"
                + "                    lods.zw = lods.xy;\n"
                + "                    _pomAmp *= " + amp + ";\n"
                + "                }\n"
                // Masked cutouts stay unrelieved -- softly, to avoid a
                // parallax fringe.
                + "                float solid = _pomPave > 0.5 ? 1.0 : smoothstep(0.97, 1.0, textureLod(tex0, _texcoord, _pomBark > 0.5 ? lods.y : lods.y + 1.0).a);\n"
                + "                _pomAmp *= solid;\n"
                + "                if (_pomAmp > 0.00005) {\n"
                + "                    float sinv = sqrt(max(1.0 - vn * vn, 1e-6));\n"
                + "                    float tMax = min(_pomAmp / max(vn, 0.02), _pomAmp * " + travel + " / sinv);\n"
                + "                    int ns = int(clamp(mix(" + maxSteps + ", " + minSteps + ", vn) * mix(0.55, 1.0, distFade), 2.0, 64.0));\n"
                + "                    float dt = tMax / float(ns);\n"
                + "                    float lo = 0.0;\n"
                + "                    float hi = -1.0;\n"
                + "                    for (int i = 0; i < ns; i++) {\n"
                + "                        float nt = float(i + 1) * dt;\n"
                + "                        if (vn * nt >= _pomDepth(_texcoord + stepUV * nt, lods, _pomBark) * _pomAmp) { hi = nt; break; }\n"
                + "                        lo = nt;\n"
                + "                    }\n"
                + "                    if (hi < 0.0) { lo = tMax; hi = tMax; }\n"
                + "                    for (int r = 0; r < " + refine + "; r++) {\n"
                + "                        float mid = 0.5 * (lo + hi);\n"
                + "                        if (vn * mid >= _pomDepth(_texcoord + stepUV * mid, lods, _pomBark) * _pomAmp) hi = mid;\n"
                + "                        else lo = mid;\n"
                + "                    }\n"
                + "                    _pomUV = _texcoord + stepUV * (0.5 * (lo + hi));\n"
                + "                    float hitDepth = _pomDepth(_pomUV, lods, _pomBark);\n"
                + "                    _pomCavity = hitDepth * solid;\n"
                + "                    float nStrength = _pomBark > 0.5 ? " + bNrm + " : _pomPave > 0.5 ? " + tNrm + " : " + nrm + ";\n"
                + "                    if (nStrength > 0.0) {\n"
                + "                        float e = max(2.0 / max(texPerM, 1.0), max(length(dp1), length(dp2))) * (_pomPave > 0.5 ? " + tSmooth + " : 1.0);\n"
                + "                        vec2 eu = vec2(e / lu, 0.0);\n"
                + "                        vec2 ev = vec2(0.0, e / lv);\n"
                + "                        float gu = (_pomDepth(_pomUV + eu, lods, _pomBark) - _pomDepth(_pomUV - eu, lods, _pomBark)) * _pomAmp / (2.0 * e);\n"
                + "                        float gv = (_pomDepth(_pomUV + ev, lods, _pomBark) - _pomDepth(_pomUV - ev, lods, _pomBark)) * _pomAmp / (2.0 * e);\n"
                + "                        float gm = length(vec2(gu, gv));\n"
                + "                        if (gm > 1.0) { gu /= gm; gv /= gm; }\n"
                + "                        _pomNormalDelta = (normalize(Ng + (Tw / lu) * gu + (Bw / lv) * gv) - Ng) * nStrength;\n"
                + "                        if (dot(_pomNormalDelta, _pomNormalDelta) != dot(_pomNormalDelta, _pomNormalDelta)) _pomNormalDelta = vec3(0.0);\n"
                + "                    }\n"
                + (bark ? (
                "                    if (_pomBark > 0.5 && " + bShadow + " > 0.0) {\n"
                + "                        vec3 Ls = gpCanopy.xyz;\n"
                + "                        float lsl = length(Ls);\n"
                + "                        Ls = lsl > 1e-5 ? Ls / lsl : vec3(0.0, 1.0, 0.0);\n"
                + "                        float ln = -dot(Ls, Ng);\n"
                + "                        float dHit = hitDepth * _pomAmp;\n"
                + "                        if (ln > 0.02 && dHit > 1e-5) {\n"
                + "                            vec2 lUV = vec2(dot(Ls, nb) / dtb, dot(Ls, tn) / dbt);\n"
                + "                            float sinl = sqrt(max(1.0 - ln * ln, 1e-6));\n"
                + "                            float sMax = min(dHit / ln, _pomAmp * " + travel + " / sinl);\n"
                + "                            float occ = 0.0;\n"
                + "                            for (int k = 1; k <= 8; k++) {\n"
                + "                                float s = sMax * float(k) / 8.0;\n"
                + "                                float below = dHit - ln * s - _pomDepth(_pomUV + lUV * s, lods, 1.0) * _pomAmp;\n"
                + "                                occ = max(occ, clamp(below / (0.15 * _pomAmp), 0.0, 1.0) * (1.0 - float(k - 1) / 8.0));\n"
                + "                            }\n"
                + "                            _barkVis = 1.0 - occ * " + bShadow + " * smoothstep(0.02, 0.12, ln);\n"
                + "                        }\n"
                + "                    }\n") : "")
                + "                } else {\n"
                + "                    _pomAmp = 0.0;\n"
                + "                }\n"
                + "            } else {\n"
                + "                _pomAmp = 0.0;\n"
                + "            }\n"
                + "        } else {\n"
                + "            _pomAmp = 0.0;\n"
                + "        }\n"
                + "    }\n"
                // Opaque albedo replacement on the marched UV. The mask
                // shaders also sample their mask on the marched UV.
                + "    if (_pomAmp > 0.0) {\n"
                + "        vec4 _pomTex = textureGrad(tex0, _pomUV, _pomDx * " + lodK + ", _pomDy * " + lodK + ");\n"
                + "        if (_pomTex.a >= 0.7) tex.rgb = _pomTex.rgb;\n"
                + (maskShader
                ? ("        mask = textureGrad(tex2, _pomUV, _pomDx, _pomDy);\n") : "") + "    }\n"
                + "    vec3 normal = normalize(_normal);";
    }

    /**
     * Bark self-shadow encode: packs the march's visibility into the sse.b
     * band below -1.625 so the lighting pass can scale its shadow.
     */
    public static String barkShadowCode() {
        // Only pixels with sse.b in -1.75 to -1.6 are rewritten: visibility 1 maps to -1.625 and 0
        // to -1.725, so 0.4 gives -1.685.
        return "vec4 sseResult = sse;\n"
                + "    if (_barkVis < 1.0 && sseResult.b <= -1.6 && sseResult.b >= -1.75)\n"
                + "        sseResult.b = " + f(-1.625f) + " - 0.1 * (1.0 - clamp(_barkVis, 0.0, 1.0));";
    }

    /** Bark self-shadow decode: scales the shadow by the packed visibility. */
    public static String barkShadowDecode() {
        // Inverts the encoding: -1.685 gives 1 - 0.06*10 = 0.4. The lower bound -1.7251 still
        // admits -1.725 despite float rounding. The snippet also declares lightvec from
        // sunLight[0] after the scaling.
        return "if (sse.b < " + f(-1.625f) + " && sse.b > " + f(-1.7251f) + ")\n"
                + "        shadow *= clamp(1.0 - (" + f(-1.625f) + " - sse.b) * 10.0, 0.0, 1.0);\n"
                + "    vec4 lightvec = sunLight[0];";
    }

    /** tex3 normal sampling on the marched UV, flattened for gpPaving.y > 1.5. */
    public static String normalMap() {
        // Samples at the marched UV with the unmarched derivatives. For gpPaving.y > 1.5, which
        // includes the cobble height-map case, xy is mirrored about 128/255 and scaled by 0.35, so
        // x = 1.0 becomes about 0.328.
        return "vec4 nmap = textureGrad(tex3, _pomUV, _pomDx, _pomDy);\n"
                + "        if (gpPaving.y > 1.5) nmap.xy = vec2(128.0 / 255.0) - (nmap.xy - vec2(128.0 / 255.0)) * " + f(0.35f) + ";";
    }

    /** The opaque shaders' diffuse emit, plus the march's contact AO. */
    public static String staticDiffuse() {
        // _pomCavity stays 0 wherever the march did not run, so those pixels are not darkened; AO
        // 0.5 and cavity 0.6 scale the colour by 0.7.
        return "diffuseOut = vec4((tex.xyz * _color.xyz + rarityColor) * (1.0 - _pomAO * _pomCavity), 1);";
    }

    /** The mask shaders' diffuse emit (plus the additive rarity grade). */
    public static String maskDiffuse() {
        // The rarity colour is added after the cavity darkening, and its alpha of 1 is added to
        // finalColor.a.
        return "diffuseOut = vec4(finalColor.rgb * (1.0 - _pomAO * _pomCavity), finalColor.a) + vec4(rarityColor, 1);";
    }

    /** The normal output with the relief normal applied. */
    public static String normalOut() {
        // _pomNormalDelta is zero wherever no relief ran, leaving the normal unchanged.
        return "normal = normalize(normal + _pomNormalDelta);\n"
                + "    normalOut = vec4(normalize(normal), 1);";
    }

    /**
     * Turns a float into a GLSL float literal; exponent forms such as 1.0E-5 are valid GLSL.
     */
    private static String f(float v) {
        String s = Float.toString(v);
        return s.contains(".") || s.contains("E") ? s : s + ".0";
    }

    /**
     * Writes integer settings as float literals so they mix with floats in the step-count
     * expression.
     */
    private static String f(int v) {
        return v + ".0";
    }
}

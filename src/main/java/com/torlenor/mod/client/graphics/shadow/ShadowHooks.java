/*
 * Patches the game client's renderer with Javassist bytecode edits and GLSL text edits. Together
 * they add extra sun shadow cascades, whole-map terrain and billboard forest shadow layers,
 * point-light cube shadows, and settings the mod manages itself. Each public static method is a
 * separate install step that reads SkloGraphics flags while patching, so the flag values at that
 * moment decide which edits are woven in. Java hooks hand per-frame work to SunShadows,
 * TerrainShadows, ForestShadows and PointLightShadows, and the injected GLSL reads the uniforms
 * those classes bind. pointLightShadows needs the cascade path, and several shader edits search
 * for text that an earlier edit inserted, so the order of calls and edits matters.
 */
package com.torlenor.mod.client.graphics.shadow;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;
import javassist.expr.NewExpr;

/**
 * Holds only static patch installers. Nothing in it keeps state between calls; every piece of
 * state lives in SkloGraphics or the shadow helper classes.
 */
public final class ShadowHooks {
    private ShadowHooks() {
    }

    /**
     * Patches VarianceShadowMap's light setter and its first declared constructor. When cascades
     * are on, it also replaces Cell.renderSoftShadows. The constructor edits read
     * SkloGraphics.pendingShadowCascade at construction time, so each instance is sized for
     * whatever cascade index that field holds when the instance is built.
     */
    public static void shadowMap() throws NotFoundException, CannotCompileException {
        CtClass shadowMapClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.shadow.VarianceShadowMap");
        // While TimeSpeed is running, the setter's own body is skipped. Its arguments are stored
        // with x and z negated and then normalized, and copied into lightDir. For example, (1, 1,
        // 0) becomes (-1, 1, -0), which normalizes to about (-0.707, 0.707, 0).
        shadowMapClass.getDeclaredMethod("setDirectionalLight").insertBefore("if (com.torlenor.mod.client.graphics.core.TimeSpeed.isRunning()) { " + " this.lightDirIn.set(-$1, $2, -$3).normalize();" + "  this.lightDir.set(this.lightDirIn);" + "  return;}");

        if (SkloGraphics.useSunShadowCascades) {
            // Cascade indices 0, 1 and 2 are the near, mid and far cascades. The same indices are
            // passed to sunShadowMapResolution here and to the per-cascade helpers used in the
            // constructor edits below.
            SkloGraphics.logger.info("Sizing sun shadow cascades: near " + SkloGraphics.sunShadowNearExtent + "u/" + SkloGraphics.sunShadowMapResolution(0) + "px, mid " + SkloGraphics.sunShadowMidExtent + "u/" + SkloGraphics.sunShadowMapResolution(1) + "px, far " + SkloGraphics.sunShadowFarExtent + "u/" + SkloGraphics.sunShadowMapResolution(2) + "px");
        }

        // Size each extra cascade's shadow map from the cascade currently being constructed
        shadowMapClass.getDeclaredConstructors()[0].instrument(new ExprEditor() {
            // Only field writes are rewritten. $proceed stores the helper's result instead of the
            // value the constructor computed, while reads of the same fields stay as they were.
            // With cascades off, no write is touched.
            public void edit(FieldAccess fieldAccess) throws CannotCompileException {
                if (fieldAccess.isWriter() && SkloGraphics.useSunShadowCascades) {
                    String fieldName = fieldAccess.getFieldName();
                    // The view distance and the width both receive the same per-cascade extent, so
                    // each cascade's shadow map covers an area as wide as it is deep.
                    if (fieldName.equals("maxShadowViewDistance") || fieldName.equals("maxShadowWidth")) {
                        fieldAccess.replace("{ $proceed(com.torlenor.mod.client.graphics.SkloGraphics.sunShadowExtent(com.torlenor.mod.client.graphics.SkloGraphics.pendingShadowCascade)); }");
                    } else if (fieldName.equals("originDistance")) {
                        fieldAccess.replace("{ $proceed(com.torlenor.mod.client.graphics.SkloGraphics.sunShadowOriginDistance(com.torlenor.mod.client.graphics.SkloGraphics.pendingShadowCascade)); }");
                    } else if (fieldName.equals("maxShadowCastingDistance")) {
                        fieldAccess.replace("{ $proceed(com.torlenor.mod.client.graphics.SkloGraphics.sunShadowCastDistance(com.torlenor.mod.client.graphics.SkloGraphics.pendingShadowCascade)); }");
                    }
                }

            }

            // Every call named value inside the constructor is wrapped, but only the call whose
            // receiver is the same Options.shadowMapSize object is redirected. The test compares
            // references with ==, so any other option's value call goes through unchanged.
            public void edit(MethodCall methodCall) throws CannotCompileException {
                if (SkloGraphics.useSunShadowCascades) {
                    if (methodCall.getMethodName().equals("value")) {
                        methodCall.replace("{" + "  if ($0 == com.torrodex.client.options.Options.shadowMapSize) {" + "    $_ = com.torlenor.mod.client.graphics.SkloGraphics.sunShadowMapSizeOption(" + "        com.torlenor.mod.client.graphics.SkloGraphics.pendingShadowCascade);" + "  } else { $_ = $proceed($$); }" + "}");
                    }

                }
            }

            public void edit(NewExpr newExpr) throws CannotCompileException {
                if (SkloGraphics.useSunShadowCascades && newExpr.getClassName().equals("com.torrodex.client.renderer.backend.Queue")) {
                    // Only Queue constructions whose first argument is at least 1024 and that
                    // happen for a cascade above 0 get sunShadowQueueSize. For example, a 2048
                    // queue built for cascade 1 takes the configured size, while a 512 queue, or
                    // any queue built for cascade 0, keeps its requested size.
                    newExpr.replace("{" + "  if ($1 >= 1024 && com.torlenor.mod.client.graphics.SkloGraphics.pendingShadowCascade > 0) {" + "    $_ = $proceed(com.torlenor.mod.client.graphics.SkloGraphics.sunShadowQueueSize, $2);" + "  } else { $_ = $proceed($$); }" + "}");
                }

            }
        });
        if (SkloGraphics.useSunShadowCascades) {
            // Replaces the whole method body. It culls the cell against the frustum of the first
            // argument, then draws casters only when the cell's distance is below
            // SunShadows.casterCellDistance for that argument. The second flag selects static
            // lists and the third selects mobile and animated lists. Structures are drawn only at
            // shadowLevel 3 or above. Static structure meshes go through renderSoftShadow without
            // the PointLightShadows.skipCaster filter that every CellRenderable list uses.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.Cell", "renderSoftShadows").setBody("{" + "  if (!this.volume.isVisible($1.getFrustum())) {" + "    return;" + "  }" + "  if (this.distance < com.torlenor.mod.client.graphics.shadow.SunShadows.casterCellDistance($1)) {" + "    if (this.shouldRenderCreaturesAndItems()) {" + "      if ($2) {" + "        for (int i = 0; i < this.staticRenderables.size(); ++i) {" + "          com.torrodex.client.renderer.cell.CellRenderable renderable =" + "               (com.torrodex.client.renderer.cell.CellRenderable) this.staticRenderables.get(i);" + "          if (!com.torlenor.mod.client.graphics.shadow.PointLightShadows.skipCaster($1, renderable)) renderable.renderShadow($1);" + "        }" + "      }" + "      if ($3) {" + "        for (int i = 0; i < this.mobileRenderables.size(); ++i) {" + "          com.torrodex.client.renderer.cell.CellRenderable renderable =" + "               (com.torrodex.client.renderer.cell.CellRenderable) this.mobileRenderables.get(i);" + "          if (!com.torlenor.mod.client.graphics.shadow.PointLightShadows.skipCaster($1, renderable)) renderable.renderShadow($1);" + "        }" + "        for (int i = 0; i < this.staticAnimatedRenderables.size(); ++i) {" + "          com.torrodex.client.renderer.cell.CellRenderable renderable =" + "               (com.torrodex.client.renderer.cell.CellRenderable) this.staticAnimatedRenderables.get(i);" + "          if (!com.torlenor.mod.client.graphics.shadow.PointLightShadows.skipCaster($1, renderable)) renderable.renderShadow($1);" + "        }" + "      }" + "    }" + "    if (com.torrodex.client.options.Options.shadowLevel.value() >= 3 && this.shouldRenderStructures()) {" + "      if ($2) {" + "        for (int i = 0; i < this.staticStructureMeshes.size(); ++i) {" + "          com.torrodex.client.renderer.mesh.Mesh mesh =" + "               (com.torrodex.client.renderer.mesh.Mesh) this.staticStructureMeshes.get(i);" + "          mesh.renderSoftShadow($1);" + "        }" + "      }" + "      if ($3) {" + "        for (int i = 0; i < this.mobileStructures.size(); ++i) {" + "          com.torrodex.client.renderer.cell.CellRenderable renderable =" + "               (com.torrodex.client.renderer.cell.CellRenderable) this.mobileStructures.get(i);" + "          if (!com.torlenor.mod.client.graphics.shadow.PointLightShadows.skipCaster($1, renderable)) renderable.renderShadow($1);" + "        }" + "      }" + "    }" + "  }" + "}");
        }

    }

    /**
     * Installs the per-frame cascade hooks in WorldRender, DeferredRenderer and
     * AdvancedWaterRenderer, plus the shader edits that blend the extra cascades into sun lighting
     * on land and water. The terrain and forest layers are nested inside this branch, so they are
     * never installed without cascades.
     */
    public static void sunCascades() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useSunShadowCascades) {
            SkloGraphics.logger.info("Enabling sun shadow cascades (near " + SkloGraphics.sunShadowNearExtent + "u, mid " + SkloGraphics.sunShadowMidExtent + "u, far " + SkloGraphics.sunShadowFarExtent + "u)");
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "prepareRender").instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    // Matching the declaring class as well as the method name leaves any other
                    // setCameraViewDirection call alone. The base call runs first. prepareFrame
                    // then receives the light direction, the camera position relative to the
                    // render origin (with origin X subtracted from camera X and origin Y from
                    // camera Z), and the view direction's x and z.
                    if (methodCall.getMethodName().equals("setCameraViewDirection") && methodCall.getClassName().equals("com.torrodex.client.renderer.shadow.VarianceShadowMap")) {
                        methodCall.replace("{" + "  $proceed($$);" + "  com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().prepareFrame(this, $0," + "    lightDir.x(), lightDir.y(), lightDir.z()," + "    this.getCameraX() - this.getRenderOriginX(), this.getCameraY(), this.getCameraZ() - this.getRenderOriginY()," + "    viewDir.x(), viewDir.z());" + "}");
                    }

                }
            });
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "render").instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    if (methodCall.getMethodName().equals("renderShadowMap") && methodCall.getClassName().equals("com.torrodex.client.renderer.shadow.VarianceShadowMap")) {
                        // The extra cascades render right after the base map, inside the same
                        // render step.
                        methodCall.replace("{ $proceed($$); com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().renderExtraCascades(); }");
                    }

                }
            });
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.WorldRender", "renderWorld").instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    if (methodCall.getMethodName().equals("blurShadowMap") && methodCall.getClassName().equals("com.torrodex.client.renderer.shadow.VarianceShadowMap")) {
                        // The order is fixed: the extra cascades are finalized before the base
                        // blur, then blurred after it, all around the single blurShadowMap call.
                        methodCall.replace("{" + "  com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().finalizeExtraCascades();" + "  $proceed($$);" + "  com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().blurExtraCascades();" + "}");
                    }

                }
            });
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass").instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    // Every queue call in performLightingPass gets the cascade uniforms bound
                    // first. The call passes the method's local p together with its program and
                    // bindings.
                    if (methodCall.getMethodName().equals("queue")) {
                        methodCall.replace(" { com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().bindUniforms(p, p.program, p.bindings); $proceed($$); }");
                    }

                }
            });
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.terrain.AdvancedWaterRenderer", "renderWater").instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    // The same binding is done in renderWater, so the ocean shader's injected
                    // cascade code sees the same uniforms as the lighting pass.
                    if (methodCall.getMethodName().equals("queue")) {
                        methodCall.replace(" { com.torlenor.mod.client.graphics.shadow.SunShadows.getInstance().bindUniforms(p, p.program, p.bindings); $proceed($$); }");
                    }

                }
            });
            // _gpCheb is the variance-shadow-map Chebyshev bound. For d 0.6 and moments (0.5,
            // 0.26), the variance is 0.01 and md is 0.1, giving 0.01 / 0.02 = 0.5. When
            // gpCascadeRange.w is below 0.5, only the base map is used. Otherwise the far, mid and
            // near results are layered, each weighted by its edge fade. With x 40 and z 0.2, the
            // near weight falls from 1 at distance 32 to 0 at distance 40.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment", "uniform mat4 skyProjView;", "uniform mat4 skyProjView;\nuniform sampler2D gpShadowMap1;\nuniform sampler2D gpShadowMap2;\nuniform mat4 gpShadowView1;\nuniform mat4 gpShadowProj1;\nuniform vec4 gpShadowParams1;\nuniform mat4 gpShadowView2;\nuniform mat4 gpShadowProj2;\nuniform vec4 gpShadowParams2;\nuniform vec4 gpCascadeRange = vec4(0.0, 0.0, 0.2, 0.0);\nuniform vec4 gpCascadeTune = vec4(0.0, 0.0, 0.0, 1.0);\nuniform vec2 cloudShadowFade = vec2(1.0, 0.0);\nfloat _gpCheb(float d, vec2 m)\n{\n    if (d <= m.x) return 1.0;\n    float variance = max(m.y - m.x * m.x, 0.00002);\n    float md = d - m.x;\n    return clamp(variance / (variance + md * md), 0.0, 1.0);\n}\nfloat _gpBleed(float p)\n{\n    if (gpCascadeTune.x <= 0.0) return p;\n    return smoothstep(gpCascadeTune.x, 1.0, p);\n}\nfloat _gpEdge(vec2 uv, float outer)\n{\n    vec2 e = min(uv, 1.0 - uv);\n    float c = smoothstep(0.015, 0.075, min(e.x, e.y));\n    if (outer > 0.5) c *= 1.0 - smoothstep(0.78, 0.96, length(uv - 0.5) * 2.0);\n    return c;\n}\nfloat _gpCascade(sampler2D map, mat4 v, mat4 pr, vec4 par, vec3 wp, float outer, out float inside)\n{\n    vec4 clip = pr * (v * vec4(wp, 1.0));\n    vec3 uv = (clip.xyz / clip.w) * 0.5 + 0.5;\n    inside = _gpEdge(uv.xy, outer);\n    float d = min(length(par.xyz - wp) * par.w, 1.0);\n    return _gpBleed(_gpCheb(d, texture2D(map, uv.xy).xy));\n}\nfloat _gpNearCascade(vec3 uv, float d, out float inside)\n{\n    inside = _gpEdge(uv.xy, 0.0);\n    float t = gpCascadeTune.y * gpCascadeTune.z;\n    float s = _gpCheb(d, texture2D(tex4, uv.xy).xy);\n    if (t > 0.0) {\n        s += _gpCheb(d, texture2D(tex4, uv.xy + vec2( t,  t)).xy);\n        s += _gpCheb(d, texture2D(tex4, uv.xy + vec2(-t,  t)).xy);\n        s += _gpCheb(d, texture2D(tex4, uv.xy + vec2( t, -t)).xy);\n        s += _gpCheb(d, texture2D(tex4, uv.xy + vec2(-t, -t)).xy);\n        s *= 0.2;\n    }\n    return _gpBleed(s);\n}\nfloat _gpSunShadow(vec3 wp, vec3 eye, vec3 nearUV, vec2 nearMoments, float nearDepth)\n{\n    if (gpCascadeRange.w < 0.5) return _gpBleed(_gpCheb(nearDepth, nearMoments));\n    float in0; float in1; float in2;\n    float s0 = _gpNearCascade(nearUV, nearDepth, in0);\n    float s1 = _gpCascade(gpShadowMap1, gpShadowView1, gpShadowProj1, gpShadowParams1, wp, 0.0, in1);\n    float s2 = _gpCascade(gpShadowMap2, gpShadowView2, gpShadowProj2, gpShadowParams2, wp, 1.0, in2);\n    float dist = length(wp.xz - eye.xz);\n    float b = gpCascadeRange.z;\n    float w0 = 1.0 - smoothstep(gpCascadeRange.x * (1.0 - b), gpCascadeRange.x, dist);\n    float w2 = smoothstep(gpCascadeRange.y * (1.0 - b), gpCascadeRange.y, dist);\n    float v = mix(1.0, s2, in2);\n    v = mix(v, s1, in1 * (1.0 - w2));\n    v = mix(v, s0, in0 * w0);\n    return mix(1.0, v, gpCascadeTune.w);\n}");
            // The sample point is raised by up to 1.5 units when the normalized sun height is
            // below 0.25, scaled up between 30 and 120 units from the player. At sun height 0.03
            // or less and 120 or more units away, the full 1.5 applies.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment", "float shadow = chebyshevUpperBound(shadowDepth, shadowColor );", "float _gpLift = 1.5 * (1.0 - smoothstep(0.03, 0.25, normalize(sunLight[0].xyz).y)) * smoothstep(30.0, 120.0, length(worldpos.xz - playerpos.xz));\n    float shadow = _gpSunShadow(worldpos + vec3(0.0, _gpLift, 0.0), playerpos.xyz, shadowUV, shadowColor.xy, shadowDepth);");
            // With cloudShadowFade.x at its default of 1.0 the shadow is unchanged. At 0.0 the
            // pixel is fully lit.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment", "shadow = clamp(shadow, 0.0, 1.0);", "shadow = clamp(shadow, 0.0, 1.0);\n    shadow = mix(1.0, shadow, cloudShadowFade.x);");
            // The ocean shader gets the same cascade uniforms. Its functions go in at a separate
            // anchor, the next edit, so they are declared before unpackNormal.
            SkloGraphics.addShaderEdit("shader.modOcean.fragment", "uniform mat4 reflProj;", "uniform mat4 reflProj;\nuniform sampler2D gpShadowMap1;\nuniform sampler2D gpShadowMap2;\nuniform mat4 gpShadowView1;\nuniform mat4 gpShadowProj1;\nuniform vec4 gpShadowParams1;\nuniform mat4 gpShadowView2;\nuniform mat4 gpShadowProj2;\nuniform vec4 gpShadowParams2;\nuniform vec4 gpCascadeRange = vec4(0.0, 0.0, 0.2, 0.0);\nuniform vec4 gpCascadeTune = vec4(0.0, 0.0, 0.0, 1.0);");
            // This is the same GLSL as the lighting shader, except that the near cascade samples
            // tex5 here where the lighting shader samples tex4.
            SkloGraphics.addShaderEdit("shader.modOcean.fragment", "vec3 unpackNormal(vec3 c)", "float _gpCheb(float d, vec2 m)\n{\n    if (d <= m.x) return 1.0;\n    float variance = max(m.y - m.x * m.x, 0.00002);\n    float md = d - m.x;\n    return clamp(variance / (variance + md * md), 0.0, 1.0);\n}\nfloat _gpBleed(float p)\n{\n    if (gpCascadeTune.x <= 0.0) return p;\n    return smoothstep(gpCascadeTune.x, 1.0, p);\n}\nfloat _gpEdge(vec2 uv, float outer)\n{\n    vec2 e = min(uv, 1.0 - uv);\n    float c = smoothstep(0.015, 0.075, min(e.x, e.y));\n    if (outer > 0.5) c *= 1.0 - smoothstep(0.78, 0.96, length(uv - 0.5) * 2.0);\n    return c;\n}\nfloat _gpCascade(sampler2D map, mat4 v, mat4 pr, vec4 par, vec3 wp, float outer, out float inside)\n{\n    vec4 clip = pr * (v * vec4(wp, 1.0));\n    vec3 uv = (clip.xyz / clip.w) * 0.5 + 0.5;\n    inside = _gpEdge(uv.xy, outer);\n    float d = min(length(par.xyz - wp) * par.w, 1.0);\n    return _gpBleed(_gpCheb(d, texture2D(map, uv.xy).xy));\n}\nfloat _gpNearCascade(vec3 uv, float d, out float inside)\n{\n    inside = _gpEdge(uv.xy, 0.0);\n    float t = gpCascadeTune.y * gpCascadeTune.z;\n    float s = _gpCheb(d, texture2D(tex5, uv.xy).xy);\n    if (t > 0.0) {\n        s += _gpCheb(d, texture2D(tex5, uv.xy + vec2( t,  t)).xy);\n        s += _gpCheb(d, texture2D(tex5, uv.xy + vec2(-t,  t)).xy);\n        s += _gpCheb(d, texture2D(tex5, uv.xy + vec2( t, -t)).xy);\n        s += _gpCheb(d, texture2D(tex5, uv.xy + vec2(-t, -t)).xy);\n        s *= 0.2;\n    }\n    return _gpBleed(s);\n}\nfloat _gpSunShadow(vec3 wp, vec3 eye, vec3 nearUV, vec2 nearMoments, float nearDepth)\n{\n    if (gpCascadeRange.w < 0.5) return _gpBleed(_gpCheb(nearDepth, nearMoments));\n    float in0; float in1; float in2;\n    float s0 = _gpNearCascade(nearUV, nearDepth, in0);\n    float s1 = _gpCascade(gpShadowMap1, gpShadowView1, gpShadowProj1, gpShadowParams1, wp, 0.0, in1);\n    float s2 = _gpCascade(gpShadowMap2, gpShadowView2, gpShadowProj2, gpShadowParams2, wp, 1.0, in2);\n    float dist = length(wp.xz - eye.xz);\n    float b = gpCascadeRange.z;\n    float w0 = 1.0 - smoothstep(gpCascadeRange.x * (1.0 - b), gpCascadeRange.x, dist);\n    float w2 = smoothstep(gpCascadeRange.y * (1.0 - b), gpCascadeRange.y, dist);\n    float v = mix(1.0, s2, in2);\n    v = mix(v, s1, in1 * (1.0 - w2));\n    v = mix(v, s0, in0 * w0);\n    return mix(1.0, v, gpCascadeTune.w);\n}\nvec3 unpackNormal(vec3 c)");
            // The replacement keeps the clamp to 0..1. Lines below search for this exact new text,
            // so it must stay character for character the same.
            SkloGraphics.addShaderEdit("shader.modOcean.fragment", "float shadow = clamp(chebyshevUpperBound(shadowDepth, moments), 0.0, 1.0);", "float shadow = clamp(_gpSunShadow(_worldpos.xyz, playerpos.xyz, shadowUV, moments.xy, shadowDepth), 0.0, 1.0);");
            if (SkloGraphics.useTerrainShadows) {
                SkloGraphics.logger.info("Enabling whole-map terrain sun shadows");
                // insertAfter runs the terrain preparation at the end of prepareRender. It uses
                // the world and the render origin, the same origin the camera offsets above are
                // taken against.
                SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "prepareRender").insertAfter("com.torlenor.mod.client.graphics.shadow.TerrainShadows.getInstance().prepareFrame(this.world, this.getRenderOriginX(), this.getRenderOriginY());");
                // Each level covers texel * gpTSTexel.w world units; with the defaults, level 0
                // spans 8 * 512 = 4096. The texture holds two halves side by side, picked by
                // halfSel. _gpTSLevel cross-fades the half at origin.zw with the other half at
                // origin.xy by gpTSParams.y, and at 1.0 only the first half is read. Coarser
                // levels are sampled only where the finer level's edge weight is below 1.
                String terrainShadowGlsl = "uniform sampler2D gpTerrainShadow0;\nuniform sampler2D gpTerrainShadow1;\nuniform sampler2D gpTerrainShadow2;\nuniform vec4 gpTSOrigin0;\nuniform vec4 gpTSOrigin1;\nuniform vec4 gpTSOrigin2;\nuniform vec4 gpTSTexel = vec4(8.0, 32.0, 64.0, 512.0);\nuniform vec4 gpTSParams = vec4(1.0, 1.0, 0.014, 0.0);\nuniform vec4 gpTSParams2 = vec4(0.0, 0.2, 0.35, 0.0);\nfloat _gpTSHalf(sampler2D m, vec2 origin, float halfSel, vec3 wp, float texel, out float w)\n{\n    vec2 uv = (wp.xz - origin) / (texel * gpTSTexel.w);\n    vec2 e = min(uv, 1.0 - uv);\n    w = clamp(min(e.x, e.y) * 16.0, 0.0, 1.0);\n    if (w <= 0.0) return 1.0;\n    vec4 t = textureLod(m, vec2((uv.x + halfSel) * 0.5, uv.y), 0.0);\n    float y = wp.y + clamp(t.b - wp.y, 0.0, t.a);\n    float soft = max(texel * gpTSParams2.z, t.g * gpTSParams.z);\n    return smoothstep(-soft, soft, y + texel * gpTSParams2.y - t.r);\n}\nfloat _gpTSLevel(sampler2D m, vec4 origin, vec3 wp, float texel, out float w)\n{\n    float v = _gpTSHalf(m, origin.zw, gpTSParams.x, wp, texel, w);\n    if (gpTSParams.y >= 1.0) return v;\n    float wOld;\n    float vOld = _gpTSHalf(m, origin.xy, 1.0 - gpTSParams.x, wp, texel, wOld);\n    float a = (1.0 - gpTSParams.y) * wOld;\n    float c = gpTSParams.y * w;\n    w = a + c;\n    return w > 0.0 ? (vOld * a + v * c) / w : 1.0;\n}\nfloat _gpTerrainShadow(vec3 wp, vec3 eye)\n{\n    if (gpTSParams.w <= 0.0) return 1.0;\n    float w0; float w1; float w2;\n    float v = _gpTSLevel(gpTerrainShadow0, gpTSOrigin0, wp, gpTSTexel.x, w0);\n    if (w0 < 1.0) {\n        float v1 = _gpTSLevel(gpTerrainShadow1, gpTSOrigin1, wp, gpTSTexel.y, w1);\n        if (w1 < 1.0) {\n            float v2 = _gpTSLevel(gpTerrainShadow2, gpTSOrigin2, wp, gpTSTexel.z, w2);\n            v1 = mix(mix(1.0, v2, w2), v1, w1);\n        }\n        v = mix(v1, v, w0);\n    }\n    return mix(1.0, v, gpTSParams.w);\n}\n";
                SkloGraphics.addShaderEdit("shader.dirlight.fragment", "uniform mat4 skyProjView;", "uniform mat4 skyProjView;\n" + terrainShadowGlsl);
                // gpTerrainVis walks the same three levels as _gpTerrainShadow but scales by
                // gpTSParams2.w instead of gpTSParams.w. gpTerrainActive reports gpTSParams.w.
                String terrainAirGlsl = terrainShadowGlsl + "float gpTerrainVis(vec3 p)\n{\n    if (gpTSParams.w <= 0.0) return 1.0;\n    float w0; float w1; float w2;\n    float v = _gpTSLevel(gpTerrainShadow0, gpTSOrigin0, p, gpTSTexel.x, w0);\n    if (w0 < 1.0) {\n        float v1 = _gpTSLevel(gpTerrainShadow1, gpTSOrigin1, p, gpTSTexel.y, w1);\n        if (w1 < 1.0) {\n            float v2 = _gpTSLevel(gpTerrainShadow2, gpTSOrigin2, p, gpTSTexel.z, w2);\n            v1 = mix(mix(1.0, v2, w2), v1, w1);\n        }\n        v = mix(v1, v, w0);\n    }\n    return mix(1.0, v, gpTSParams2.w);\n}\nfloat gpTerrainActive()\n{\n    return gpTSParams.w;\n}\n";
                // The anchor is a stub pair that returns fully visible and inactive (-1.0).
                // Replacing it swaps in the real lookups, so these shaders work whether or not
                // terrain shadows are installed.
                SkloGraphics.addShaderEdit("shader.modVolumetric.fragment", "float gpTerrainVis(vec3 p) { return 1.0; } float gpTerrainActive() { return -1.0; }", terrainAirGlsl);
                SkloGraphics.addShaderEdit("shader.modGodRays.fragment", "float gpTerrainVis(vec3 p) { return 1.0; } float gpTerrainActive() { return -1.0; }", terrainAirGlsl);
                // Pixels at depth 1.0, the far-plane value, are skipped. Taking the minimum means
                // the terrain can only darken what the cascades already computed.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment", "vec4 lightvec = sunLight[0];", "if (depth < 1.0) shadow = min(shadow, _gpTerrainShadow(worldpos, playerpos.xyz));\n    vec4 lightvec = sunLight[0];");
                SkloGraphics.addShaderEdit("shader.modOcean.fragment", "uniform mat4 reflProj;", "uniform mat4 reflProj;\n" + terrainShadowGlsl);
                // The anchor is the line inserted by the ocean edit above. This edit therefore
                // only matches when it is applied after that one.
                SkloGraphics.addShaderEdit("shader.modOcean.fragment", "float shadow = clamp(_gpSunShadow(_worldpos.xyz, playerpos.xyz, shadowUV, moments.xy, shadowDepth), 0.0, 1.0);", "float shadow = clamp(_gpSunShadow(_worldpos.xyz, playerpos.xyz, shadowUV, moments.xy, shadowDepth), 0.0, 1.0);\n    shadow = min(shadow, _gpTerrainShadow(_worldpos.xyz, playerpos.xyz));");
            }

            if (SkloGraphics.useForestShadows) {
                SkloGraphics.logger.info("Enabling billboard forest sun shadows (" + SkloGraphics.forestShadowDistance + " tiles)");
                // Like the terrain hook, this runs at the end of prepareRender with the world and
                // the render origin.
                SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.WorldRender", "prepareRender").insertAfter("com.torlenor.mod.client.graphics.shadow.ForestShadows.getInstance().prepareFrame(this.world, this.getRenderOriginX(), this.getRenderOriginY());");
                // _gpFSTap filters by hand over n = gpFSSun.w texels and clamps to 0..n-1. It
                // offsets x by n for the second half. For n 1024 and uv.x 0.5, f is 511.5, which
                // blends texels 511 and 512 equally. _gpFSTexel shades heights between the g and r
                // channels, softened by k. _gpFSHalf averages four taps 0.6 texel apart. Both
                // layers fade in and out over distance bands around gpFSBand.xy.
                String forestShadowGlsl = "uniform sampler2D gpForestShadow;\nuniform vec4 gpFSOrigin;\nuniform vec4 gpFSParams = vec4(1.0, 1.0, 0.0, 2.0);\nuniform vec4 gpFSParams2 = vec4(880.0, 1000.0, 0.9, 4.0);\nuniform vec4 gpFSSun = vec4(0.0, 0.0, 1.0, 1024.0);\nuniform vec4 gpFSBand = vec4(0.0, 0.0, 0.0, 1.0);\nuniform vec4 gpFSParams3 = vec4(0.0, 8.0, 0.0, 0.0);\nfloat _gpFSAOHalf(vec2 origin, float halfSel, vec3 wp, out float w)\n{\n    vec2 uv = (wp.xz - origin) / (gpFSParams.w * gpFSSun.w);\n    vec2 e = min(uv, 1.0 - uv);\n    w = clamp(min(e.x, e.y) * 32.0, 0.0, 1.0);\n    if (w <= 0.0) return 1.0;\n    vec2 t = textureLod(gpForestShadow, vec2((uv.x + halfSel) * 0.5, uv.y), 0.0).ba;\n    return 1.0 - t.x * clamp((t.y - wp.y) / gpFSParams3.y, 0.0, 1.0);\n}\nfloat _gpForestAO(vec3 wp)\n{\n    if (gpFSParams3.x <= 0.0) return 1.0;\n    float dist = length(wp.xz - gpFSBand.xy);\n    float wgt = smoothstep(gpFSBand.z, gpFSBand.w, dist) * (1.0 - smoothstep(gpFSParams2.x, gpFSParams2.y, dist));\n    if (wgt <= 0.0) return 1.0;\n    float w;\n    float v = _gpFSAOHalf(gpFSOrigin.zw, gpFSParams.x, wp, w);\n    if (gpFSParams.y < 1.0) {\n        float wOld;\n        float vOld = _gpFSAOHalf(gpFSOrigin.xy, 1.0 - gpFSParams.x, wp, wOld);\n        float a = (1.0 - gpFSParams.y) * wOld;\n        float c = gpFSParams.y * w;\n        w = a + c;\n        v = w > 0.0 ? (vOld * a + v * c) / w : 1.0;\n    }\n    return mix(1.0, v, w * wgt * gpFSParams3.x);\n}\nfloat _gpFSTexel(ivec2 c, float y, float k)\n{\n    vec2 t = texelFetch(gpForestShadow, c, 0).rg;\n    return 1.0 - smoothstep(t.g - k, t.g + k, y) * (1.0 - smoothstep(t.r - k, t.r + k, y));\n}\nfloat _gpFSTap(vec2 uv, float halfSel, float y, float k)\n{\n    float n = gpFSSun.w;\n    vec2 f = uv * n - 0.5;\n    vec2 b = floor(f);\n    vec2 fw = f - b;\n    int last = int(n) - 1;\n    ivec2 c0 = clamp(ivec2(b), ivec2(0), ivec2(last));\n    ivec2 c1 = clamp(ivec2(b) + 1, ivec2(0), ivec2(last));\n    int ox = halfSel > 0.5 ? int(n) : 0;\n    float v00 = _gpFSTexel(ivec2(c0.x + ox, c0.y), y, k);\n    float v10 = _gpFSTexel(ivec2(c1.x + ox, c0.y), y, k);\n    float v01 = _gpFSTexel(ivec2(c0.x + ox, c1.y), y, k);\n    float v11 = _gpFSTexel(ivec2(c1.x + ox, c1.y), y, k);\n    return mix(mix(v00, v10, fw.x), mix(v01, v11, fw.x), fw.y);\n}\nfloat _gpFSHalf(vec2 origin, float halfSel, vec3 wp, out float w)\n{\n    float span = gpFSParams.w * gpFSSun.w;\n    vec2 uv = (wp.xz - origin) / span;\n    vec2 e = min(uv, 1.0 - uv);\n    w = clamp(min(e.x, e.y) * 32.0, 0.0, 1.0);\n    if (w <= 0.0) return 1.0;\n    float k = gpFSParams2.z;\n    vec2 o = vec2(0.6 / gpFSSun.w, 0.0);\n    return 0.25 * (_gpFSTap(uv + o.xy, halfSel, wp.y, k) + _gpFSTap(uv - o.xy, halfSel, wp.y, k)\n                 + _gpFSTap(uv + o.yx, halfSel, wp.y, k) + _gpFSTap(uv - o.yx, halfSel, wp.y, k));\n}\nfloat _gpForestShadow(vec3 wp, float selfOffset)\n{\n    if (gpFSParams.z <= 0.0) return 1.0;\n    float dist = length(wp.xz - gpFSBand.xy);\n    float wgt = smoothstep(gpFSBand.z, gpFSBand.w, dist) * (1.0 - smoothstep(gpFSParams2.x, gpFSParams2.y, dist));\n    if (wgt <= 0.0) return 1.0;\n    vec3 p = wp + vec3(gpFSSun.x, gpFSSun.z, gpFSSun.y) * selfOffset;\n    float w;\n    float v = _gpFSHalf(gpFSOrigin.zw, gpFSParams.x, p, w);\n    if (gpFSParams.y < 1.0) {\n        float wOld;\n        float vOld = _gpFSHalf(gpFSOrigin.xy, 1.0 - gpFSParams.x, p, wOld);\n        float a = (1.0 - gpFSParams.y) * wOld;\n        float c = gpFSParams.y * w;\n        w = a + c;\n        v = w > 0.0 ? (vOld * a + v * c) / w : 1.0;\n    }\n    return mix(1.0, v, w * wgt * gpFSParams.z);\n}\n";
                SkloGraphics.addShaderEdit("shader.dirlight.fragment", "uniform mat4 skyProjView;", "uniform mat4 skyProjView;\n" + forestShadowGlsl);
                // Pixels whose sse.b falls in the narrow band get no self offset and no forest
                // ambient occlusion. Other values between -400 and -1.5 shift the lookup along the
                // sun direction by gpFSParams2.w.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment", "vec4 lightvec = sunLight[0];", "if (depth < 1.0) {\n        float _fsPlain = step(-1.546875, sse.b) * step(sse.b, -1.515625);\n        float _fsSelf = (sse.b < -1.5 && sse.b > -400.0 && _fsPlain < 0.5) ? gpFSParams2.w : 0.0;\n        shadow = min(shadow, _gpForestShadow(worldpos, _fsSelf));\n        if (_fsPlain < 0.5) ambientocclusion *= _gpForestAO(worldpos);\n    }\n    vec4 lightvec = sunLight[0];");
                SkloGraphics.addShaderEdit("shader.modOcean.fragment", "uniform mat4 reflProj;", "uniform mat4 reflProj;\n" + forestShadowGlsl);
                // Water uses a self offset of 0, so its lookup point is never moved along the sun
                // direction.
                SkloGraphics.addShaderEdit("shader.modOcean.fragment", "float shadow = clamp(_gpSunShadow(_worldpos.xyz, playerpos.xyz, shadowUV, moments.xy, shadowDepth), 0.0, 1.0);", "float shadow = clamp(_gpSunShadow(_worldpos.xyz, playerpos.xyz, shadowUV, moments.xy, shadowDepth), 0.0, 1.0);\n    shadow = min(shadow, _gpForestShadow(_worldpos.xyz, 0.0));");
            }
        }

    }

    /**
     * Adds cube-map shadows for a limited set of point lights. It edits the point-light shader,
     * binds uniforms before each point-light draw, encodes a shadow slot into each light's w, and
     * lets PointLightShadows drop trees from the shadow render. Because these shadows render
     * inside the sun pass, nothing is installed unless cascades are also on.
     */
    public static void pointLightShadows() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.usePointLightShadows) {
            if (!SkloGraphics.useSunShadowCascades) {
                SkloGraphics.logger.warning("Point-light shadows render inside the sun shadow pass and need useSunShadowCascades=true - staying off");
            } else {
                SkloGraphics.logger.info("Enabling point-light cube shadows: maxLights=" + SkloGraphics.pointShadowMaxLights + " distance=" + SkloGraphics.pointShadowDistance + "m resolution=" + SkloGraphics.pointShadowResolution + " facesPerFrame=" + SkloGraphics.pointShadowFacesPerFrame);
                // A w of -0.5 or below encodes slot s = int(-w - 0.5), so -2.5 gives slot 2, and
                // slots run 0 to 7. The face is picked by the dominant axis. Each slot/face pair
                // owns five vec4s: four matrix columns plus position and depth scale, so 8 * 6 * 5
                // = 240. A y of -1 in the result means nothing was evaluated. The dynamic atlas is
                // consulted only for faces set in the slot's mask.
                SkloGraphics.addShaderEdit("shader.pointlight.fragment", "uniform mat4 invProjView;", "uniform mat4 invProjView;\nuniform sampler2D gpPLSAtlas;\nuniform sampler2D gpPLSDynAtlas;\nuniform vec4 gpPLSGlobal;\nuniform vec4 gpPLSDebug;\nuniform vec4 gpPLSInfo[8];\nuniform vec4 gpPLSParam[8];\nuniform vec4 gpPLSFace[240];\nvec4 _gpPointShadowEval(vec4 lightPos, vec3 worldPos, vec3 normal, out vec2 momentsOut)\n{\n    momentsOut = vec2(1.0);\n    if (lightPos.w > -0.5) return vec4(1.0, -1.0, 0.0, 0.0);\n    int s = int(-lightPos.w - 0.5);\n    if (s < 0 || s >= 8) return vec4(1.0, -1.0, 0.0, 0.0);\n    float strength = gpPLSParam[s].x;\n    if (strength <= 0.001) return vec4(1.0, -1.0, 0.0, 0.0);\n    vec3 L = gpPLSInfo[s].xyz;\n    vec3 toP = worldPos - L;\n    float dist = length(toP);\n    if (dist * gpPLSInfo[s].w >= 1.0) return vec4(1.0, -1.0, 0.0, 0.0);\n    float texelWorld = dist * 2.0 / gpPLSGlobal.z;\n    vec3 n = normalize(normal);\n    vec3 p = worldPos + n * (texelWorld * 2.0 + 0.01) - (toP / max(dist, 1e-4)) * texelWorld;\n    vec3 d = p - L;\n    vec3 ad = abs(d);\n    int face;\n    if (ad.x >= ad.y && ad.x >= ad.z) face = d.x >= 0.0 ? 0 : 1;\n    else if (ad.y >= ad.z) face = d.y >= 0.0 ? 2 : 3;\n    else face = d.z >= 0.0 ? 4 : 5;\n    int b = (s * 6 + face) * 5;\n    mat4 m = mat4(gpPLSFace[b], gpPLSFace[b + 1], gpPLSFace[b + 2], gpPLSFace[b + 3]);\n    vec4 fp = gpPLSFace[b + 4];\n    if (fp.w <= 0.0) return vec4(1.0, float(face), 0.0, 0.0);\n    vec4 c = m * vec4(p, 1.0);\n    if (c.w <= 1e-5) return vec4(1.0, float(face), 0.0, 0.0);\n    float halfTexel = 0.5 / gpPLSGlobal.z;\n    vec2 tuv = clamp((c.xy / c.w) * 0.5 + 0.5, vec2(halfTexel), vec2(1.0 - halfTexel));\n    vec2 auv = (vec2(float(face), float(s)) + tuv) * gpPLSGlobal.z * gpPLSGlobal.xy;\n    vec2 moments = textureLod(gpPLSAtlas, auv, 0.0).xy;\n    momentsOut = moments;\n    float depth = length(p - fp.xyz) * fp.w;\n    float lit = 1.0;\n    if (depth > moments.x) {\n        float variance = max(moments.y - moments.x * moments.x, (0.02 * fp.w) * (0.02 * fp.w));\n        float md = depth - moments.x;\n        lit = smoothstep(gpPLSGlobal.w, 1.0, variance / (variance + md * md));\n    }\n    int dynMask = int(gpPLSParam[s].y + 0.5);\n    if (((dynMask >> face) & 1) != 0) {\n        vec2 dm = textureLod(gpPLSDynAtlas, auv, 0.0).xy;\n        if (depth > dm.x) {\n            float dv = max(dm.y - dm.x * dm.x, (0.02 * fp.w) * (0.02 * fp.w));\n            float dd = depth - dm.x;\n            lit = min(lit, smoothstep(gpPLSGlobal.w, 1.0, dv / (dv + dd * dd)));\n        }\n    }\n    return vec4(mix(1.0, lit, strength), float(face), depth, float(s));\n}\nfloat _gpPointShadow(vec4 lightPos, vec3 worldPos, vec3 normal)\n{\n    vec2 mo;\n    return _gpPointShadowEval(lightPos, worldPos, normal, mo).x;\n}\nvec3 _gpPointShadowDebug(vec4 lightPos, vec3 worldPos, vec3 normal)\n{\n    vec2 mo;\n    vec4 r = _gpPointShadowEval(lightPos, worldPos, normal, mo);\n    if (r.y < 0.0) return vec3(0.0);\n    if (gpPLSDebug.x < 1.5) return vec3(r.x);\n    if (gpPLSDebug.x < 2.5) {\n        int f = int(r.y + 0.5);\n        vec3 fc = f == 0 ? vec3(1.0, 0.2, 0.2) : f == 1 ? vec3(0.5, 0.0, 0.0) : f == 2 ? vec3(0.2, 1.0, 0.2)\n                : f == 3 ? vec3(0.0, 0.5, 0.0) : f == 4 ? vec3(0.3, 0.3, 1.0) : vec3(0.0, 0.0, 0.5);\n        return fc;\n    }\n    return vec3(r.z, mo.x, 0.0);\n}\n");
                // When gpPLSDebug.x is above 0.5, the shader returns the debug colour at this
                // point and skips the rest of the lighting.
                SkloGraphics.addShaderEdit("shader.pointlight.fragment", "float attenuation = smoothstep(lightColor.a, 0.0, d);", "float attenuation = smoothstep(lightColor.a, 0.0, d);\n    if (gpPLSDebug.x > 0.5) return lightPos.w < -0.5 && attenuation > 0.0 ? _gpPointShadowDebug(lightPos, worldPos, normal) : vec3(0.0);\n    if (attenuation > 0.0) attenuation *= _gpPointShadow(lightPos, worldPos, normal);");
                String[] methodNames = new String[]{"finalizePointLightInstancing", "finalizePointLightBatch", "renderPointLight", "renderPointLightFullscreen"};
                String[] names = methodNames;
                int count = methodNames.length;

                int i;
                String methodName;
                // Bind the point-light shadow uniforms before each point-light draw is queued
                for(i = 0; i < count; ++i) {
                    methodName = names[i];
                    // Every queue call in each listed method gets PointLightShadows.bind with the
                    // same first argument before the draw is queued.
                    SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", methodName).instrument(new ExprEditor() {
                        public void edit(MethodCall methodCall) throws CannotCompileException {
                            if (methodCall.getMethodName().equals("queue")) {
                                methodCall.replace("{ com.torlenor.mod.client.graphics.shadow.PointLightShadows.bind($1); $proceed($$); }");
                            }

                        }
                    });
                }

                // This is a second list. The finalize methods were only wrapped for binding, while
                // these render methods have their Vector4f.w reads rewritten.
                methodNames = new String[]{"renderPointLightInstanced", "renderPointLightBatched", "renderPointLight", "renderPointLightFullscreen"};
                names = methodNames;
                count = methodNames.length;

                // Encode the shadow slot into the light position's w component
                for(i = 0; i < count; ++i) {
                    methodName = names[i];
                    SkloGraphics.resolveMethod("com.torrodex.client.renderer.DeferredRenderer", methodName).instrument(new ExprEditor() {
                        public void edit(FieldAccess fieldAccess) throws CannotCompileException {
                            // Only reads of the w field of an lwjgl Vector4f are wrapped. encodeW
                            // receives the vector and the value read, and its result replaces that
                            // value wherever the method uses it.
                            if (fieldAccess.isReader() && fieldAccess.getFieldName().equals("w") && fieldAccess.getClassName().equals("org.lwjgl.util.vector.Vector4f")) {
                                fieldAccess.replace("$_ = com.torlenor.mod.client.graphics.shadow.PointLightShadows.encodeW($0, $proceed());");
                            }

                        }
                    });
                }

                // The check runs only in the shadow render mode. Normal drawing of the tree is
                // never skipped by this hook.
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty").insertBefore("if ($3 == com.torrodex.client.renderer.ModelRenderMode.RENDER_SHADOW && com.torlenor.mod.client.graphics.shadow.PointLightShadows.skipTree($1, this.x, this.y, this.h)) return;");
            }
        }
    }

    /**
     * Forces the shadow level the renderer sees and routes tree-shadow casting through a distance
     * test. It also hides or replaces launcher options, adding a generated notice control in their
     * place. Last, it adds the shadow-darkness term to the sun lighting shader.
     */
    public static void shadowSettings() throws NotFoundException, CannotCompileException {
        SkloGraphics.logger.info("useShadows: " + SkloGraphics.useShadows + ", useTreeShadows: " + SkloGraphics.useTreeShadows);
        CtClass worldRenderClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.WorldRender");
        worldRenderClass.getDeclaredConstructors()[0].instrument(new ExprEditor() {
            public void edit(MethodCall methodCall) throws CannotCompileException {
                if (methodCall.getMethodName().equals("value")) {
                    // In the WorldRender constructor, shadowLevel reads as 1 or 0 depending on
                    // useShadows. Other option reads pass through.
                    methodCall.replace("if ($0 == com.torrodex.client.options.Options.shadowLevel) {" + "  $_ = com.torlenor.mod.client.graphics.SkloGraphics.useShadows ? 1 : 0;" + "} else {" + "  $_ = $proceed($$);" + "}");
                }

            }
        });
        CtClass surfaceCellClass = SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.SurfaceCell");
        // The inserted call is named neither value nor shouldRenderTrees, so the instrument pass
        // that follows leaves it alone.
        surfaceCellClass.getDeclaredMethod("renderSoftShadows").insertBefore("com.torlenor.mod.client.graphics.shadow.SunShadows.enterShadowCell($1);");
        surfaceCellClass.getDeclaredMethod("renderSoftShadows").instrument(new ExprEditor() {
            public void edit(MethodCall methodCall) throws CannotCompileException {
                if (methodCall.getMethodName().equals("value")) {
                    // Inside this method shadowLevel reads as 4 when tree shadows are on and 0
                    // otherwise.
                    methodCall.replace("if ($0 == com.torrodex.client.options.Options.shadowLevel) {" + "  $_ = com.torlenor.mod.client.graphics.SkloGraphics.useTreeShadows ? 4 : 0;" + "} else {" + "  $_ = $proceed($$);" + "}");
                } else if (methodCall.getMethodName().equals("shouldRenderTrees")) {
                    // Trees cast sun shadow only from cells closer than
                    // SunShadows.currentCasterCellDistance(), whatever the game's own tree check
                    // returns.
                    methodCall.replace("$_ = this.distance < com.torlenor.mod.client.graphics.shadow.SunShadows.currentCasterCellDistance();");
                }

            }
        });
        // Settings control shown in place of options that the mod manages itself
        CtClass optionControlClass = SkloGraphics.classPool.get("com.torrodex.client.launcherfx.controls.OptionControl");
        CtClass noticeControlClass = SkloGraphics.classPool.makeClass("com.torlenor.mod.client.graphics.ModManagedNoticeControl", optionControlClass);
        CtConstructor noticeConstructor = new CtConstructor(new CtClass[0], noticeControlClass);
        // Modifier value 1 is public.
        noticeConstructor.setModifiers(1);
        // Passes a null first argument, a fixed label text and false to the OptionControl
        // constructor, then shows the label in red with wrapping.
        noticeConstructor.setBody("{super(null, \"Controlled by SkloGraphics\", false);getLabel().setTextFill(javafx.scene.paint.Color.RED);getLabel().setWrapText(true);}");
        noticeControlClass.addConstructor(noticeConstructor);
        noticeControlClass.addMethod(CtNewMethod.make("public javafx.scene.Node getControl() {  javafx.scene.control.Label l = new javafx.scene.control.Label(\"The graphics settings missing from this page are now set by SkloGraphics to their best values. Change them in mods/skloGraphics.properties (the game* entries).\");  l.setWrapText(true);  l.setTextFill(javafx.scene.paint.Color.RED);  return l;}", noticeControlClass));
        // These overrides do nothing and report no changes, so saving, resetting or enabling the
        // settings page never affects this control.
        noticeControlClass.addMethod(CtNewMethod.make("public void saveChanges() {}", noticeControlClass));
        noticeControlClass.addMethod(CtNewMethod.make("public void setToDefault() {}", noticeControlClass));
        noticeControlClass.addMethod(CtNewMethod.make("public boolean isChanged() { return false; }", noticeControlClass));
        noticeControlClass.addMethod(CtNewMethod.make("public void setEnabled(boolean enabled) {}", noticeControlClass));
        CtClass settingsClass = SkloGraphics.classPool.get("com.torrodex.client.launcherfx.WurmSettingsFX");
        CtConstructor settingsInitializer = settingsClass.getClassInitializer();
        // Javassist returns null when the class has no static initializer; in that case the option
        // registration is left unpatched.
        if (settingsInitializer != null) {
            settingsInitializer.instrument(new ExprEditor() {
                public void edit(MethodCall methodCall) throws CannotCompileException {
                    // Matching the signature restricts the edit to the two-argument addOption
                    // overload.
                    if (methodCall.getMethodName().equals("addOption") && methodCall.getSignature().equals("(Ljava/lang/String;Lcom/torrodex/client/launcherfx/controls/OptionControl;)V")) {
                        // A SHOW result adds the option unchanged. NOTICE first adds the notice
                        // control under the same name and then the option itself. Any other result
                        // adds nothing, which hides the option.
                        methodCall.replace("{int _a = com.torlenor.mod.client.graphics.core.SettingsCleanup.action($1, $2);if (_a == com.torlenor.mod.client.graphics.core.SettingsCleanup.SHOW) {  $proceed($$);} else if (_a == com.torlenor.mod.client.graphics.core.SettingsCleanup.NOTICE) {  $proceed($1, new com.torlenor.mod.client.graphics.ModManagedNoticeControl());  $proceed($$);}}");
                    } else if (methodCall.getMethodName().equals("addSpacer") && methodCall.getSignature().equals("(Ljava/lang/String;)V")) {
                        // Spacers are added only where SettingsCleanup.allowSpacer agrees, so
                        // spacers left over around hidden options can be dropped.
                        methodCall.replace("{ if (com.torlenor.mod.client.graphics.core.SettingsCleanup.allowSpacer($1)) $proceed($$); }");
                    }

                }
            });
        }

        // Running after checkSettingsVisibility lets SettingsCleanup.refresh apply its own
        // visibility rules after the game's visibility pass.
        settingsClass.getDeclaredMethod("checkSettingsVisibility").insertAfter("com.torlenor.mod.client.graphics.core.SettingsCleanup.refresh(this);");
        SkloGraphics.logger.info("Darkening sun shadows: shadowDarkness=" + SkloGraphics.shadowDarkness);
        // The search text must match the lighting line exactly as it reads with or without the
        // lighting-boost ambient factor.
        String ambientTerm = SkloGraphics.useLightingBoost ? "ambient * _ambientSurfaceBoost" : "ambient";
        // Ambient light is scaled from 1 - shadowDarkness where _gpAmbShadow is 0 up to 1 where it
        // is 1. With shadowDarkness 0.3, a fully shadowed pixel keeps 0.7 of its ambient light.
        SkloGraphics.addShaderEdit("shader.dirlight.fragment", "vec3 finalColor = (diffuse.xyz * lightcolor.xyz) * shadow + " + ambientTerm + ";", "vec3 finalColor = (diffuse.xyz * lightcolor.xyz) * shadow + " + ambientTerm + " * mix(" + (1.0F - SkloGraphics.shadowDarkness) + ", 1.0, _gpAmbShadow);");
    }
}

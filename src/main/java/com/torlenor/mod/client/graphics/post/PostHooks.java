/*
 * Registers edits to the game client's shaders and classes, one static method per feature, and
 * each method does nothing unless its SkloGraphics flag is set. Shader changes are
 * find-and-replace pairs handed to SkloGraphics.addShaderEdit, so each target string must appear
 * exactly in the named shader source. Java changes use Javassist on classes from
 * SkloGraphics.classPool: they instrument calls, insert code before or after bodies, replace whole
 * bodies, or add fields. The tree tagging path carries data from VegetationRenderer.execute
 * through two new fields set in Queue.queue into ProgramBindings.bind. From there it reaches
 * TreeSsaoMask and TreeCanopy, and the lighting shader then reads the resulting negative sse.b
 * values as tags.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;

/**
 * Javassist edits for the deferred lighting pass and post-processing: the lighting and
 * normal-map boost, deferred SSAO, tree primitive tagging, the custom post-process
 * pipeline, the HDR lighting buffers with the fog output (via {@link HdrTargets}),
 * and the blood-screen effect. Each hook is gated on its {@code SkloGraphics} flag.
 */
public final class PostHooks {

    /**
     * Only static hook methods live here, so the class is never instantiated.
     */
    private PostHooks() {}

    /**
     * Changes shader source only, with no bytecode edits: ambient and specular in the directional
     * light, bump strength in the static and terrain gbuffers, and point-light falloff.
     */
    public static void lightingBoost() throws javassist.NotFoundException, javassist.CannotCompileException {
        if (SkloGraphics.useLightingBoost) {
            SkloGraphics.logger.info("Boosting deferred lighting and normal-map strength");
            // Directional light:
            // - ambient scaled by surface orientation: upward-facing surfaces get more, steep ones are attenuated by _gpAmbShadow.
            // - specular gain raised from 0.5 to 1.8.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "vec3 finalColor = (diffuse.xyz * lightcolor.xyz) * shadow + ambient;",
                    "float _ambientSurfaceBoost = mix(mix(0.6, 1.0, 1.0 - _gpAmbShadow), 1.3, smoothstep(0.3, 0.85, normal.y));vec3 finalColor = (diffuse.xyz * lightcolor.xyz) * shadow + ambient * _ambientSurfaceBoost;");
            // Going from 0.5 to 1.8 multiplies the specular contribution by 3.6; the target must
            // match the shader text character for character, spacing included.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "finalColor.xyz += specular.xyz * lightcolor.xyz * shadow * 0.5;",
                    "finalColor.xyz += specular.xyz * lightcolor.xyz * shadow * 1.8;");
            // Steeper normal maps: the tilt angle is scaled by 4.2 and capped at 1.4835 rad (~85 deg).
            String bumpTarget = "map.z = sqrt( 1. - dot( map.xy, map.xy ) );";
            // Treats map.xy as the sine of the tilt, multiplies the angle and rebuilds a unit
            // normal. For length 0.1, asin gives about 0.1002 rad, times 4.2 is about 0.421, so xy
            // grows to about 0.408 and z becomes about 0.913. At length 0.35 the product is about
            // 1.502, so the cap holds it at 1.4835. The clamp keeps asin in its domain, and below
            // 0.0001 the direction is zeroed, leaving xy at 0 and z near 1.
            String bumpReplace =
                    "float _bumpMag = length(map.xy);"
                    + "float _bumpTheta = asin(clamp(_bumpMag, 0.0, 1.0));"
                    + "_bumpTheta = min(_bumpTheta * 4.2, 1.4835);"
                    + "vec2 _bumpDir = _bumpMag > 0.0001 ? map.xy / _bumpMag : vec2(0.0);"
                    + "map.xy = _bumpDir * sin(_bumpTheta);"
                    + "map.z = cos(_bumpTheta);";
            // Static geometry: the gain falls back to 1.0 for textures whose alpha coverage
            // (sampled at a low mip) is not fully opaque, and for the sse.b band [-1.546875, -1.515625].
            String bumpReplaceStatic =
                    "float _bumpMag = length(map.xy);"
                    + "float _bumpTheta = asin(clamp(_bumpMag, 0.0, 1.0));"
                    + "vec2 _bumpTs = vec2(textureSize(tex0, 0));"
                    + "float _bumpLvl = max(floor(log2(max(max(_bumpTs.x, _bumpTs.y), 1.0))) - 3.0, 0.0);"
                    // average alpha over a 4x4 grid of samples
                    + "float _bumpCov = 0.0;"
                    + "for (int _bj = 0; _bj < 4; _bj++) {"
                    + "    for (int _bi = 0; _bi < 4; _bi++) {"
                    + "        _bumpCov += textureLod(tex0, (vec2(float(_bi), float(_bj)) + 0.5) * 0.25, _bumpLvl).a;"
                    + "    }"
                    + "}"
                    // bumpGain: 1.0 for partial coverage -> 4.2 for opaque textures
                    + "float _bumpGain = mix(1.0, 4.2, smoothstep(0.97, 0.995, _bumpCov * 0.0625));"
                    // explicit exemption band
                    + "if (sse.b <= -1.515625 && sse.b >= -1.546875) _bumpGain = 1.0;"
                    + "_bumpTheta = min(_bumpTheta * _bumpGain, 1.4835);"
                    + "vec2 _bumpDir = _bumpMag > 0.0001 ? map.xy / _bumpMag : vec2(0.0);"
                    + "map.xy = _bumpDir * sin(_bumpTheta);"
                    + "map.z = cos(_bumpTheta);";
            // The static gbuffer uses the gated variant. The mip level is chosen so the grid reads
            // an 8x8 level: a 1024 texture gives log2 = 10, minus 3 is 7, and 1024 / 2^7 = 8.
            // Textures of 8 pixels or smaller read level 0. The 16 samples are averaged by
            // multiplying by 0.0625. An average of 0.995 or more gives the full 4.2 gain, and 0.97
            // or less keeps 1.0.
            SkloGraphics.addShaderEdit("shader.static_gbuffer.fragment", bumpTarget, bumpReplaceStatic);
            // Terrain: ungated boost.
            SkloGraphics.addShaderEdit("shader.terrain_gbuffer.fragment", bumpTarget, bumpReplace);
            // Point lights: sharper falloff by raising Lambert ndotl to the power 2.4.
            SkloGraphics.addShaderEdit("shader.pointlight.fragment",
                    "float diffuse = max( ndotl, 0.0 );",
                    "float diffuse = pow( max( ndotl, 0.0 ), 2.4 );");
        }
    }

    /**
     * Makes three Java edits to DeferredRenderer and one shader edit. performLightingPass is
     * instrumented twice in turn: first its getWhite calls are swapped, then its queue calls are
     * wrapped.
     */
    public static void ssao() throws javassist.NotFoundException, javassist.CannotCompileException {
        if (SkloGraphics.useSSAO) {
            SkloGraphics.logger.info("Enabling SSAO");
            // Edit 1: the lighting pass uses the SSAO result in place of the white texture
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .instrument(new javassist.expr.ExprEditor() {
                        @Override
                        public void edit(javassist.expr.MethodCall m) throws javassist.CannotCompileException {
                            // Matches by name only, so every getWhite call in performLightingPass
                            // becomes a call to renderSSAO, and the assignment to $_ makes that
                            // texture the call's result.
                            if (m.getMethodName().equals("getWhite")) {
                                m.replace("$_ = com.torlenor.mod.client.graphics.post.SSAO.getInstance().renderSSAO();");
                            }
                        }
                    });
            // Edit 1.5: on resize, recreate the SSAO render target to match
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "sizeChanged")
                    .insertAfter("com.torlenor.mod.client.graphics.post.SSAO.getInstance().createRenderTarget();");
            // Edit 2: bind the SSAO lighting inputs before each queued lighting primitive
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "performLightingPass")
                    .instrument(new javassist.expr.ExprEditor() {
                        @Override
                        public void edit(javassist.expr.MethodCall m) throws javassist.CannotCompileException {
                            // Also matches by name only. bindLighting runs first, then
                            // $proceed($$) makes the original queue call with unchanged arguments.
                            // The name p must resolve to a local variable in scope at each matched
                            // call, with program and bindings fields.
                            if (m.getMethodName().equals("queue")) {
                                m.replace("{ com.torlenor.mod.client.graphics.post.SSAO.bindLighting(p.program, p.bindings); $proceed($$); }");
                            }
                        }
                    });
            // Edit 3: AO tuning uniform; x is the AO strength on directly lit surfaces (default 0.75).
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "uniform mat4 skyProjView;",
                    "uniform mat4 skyProjView;\nuniform vec4 gpAoTune = vec4(0.75, 0.0, 0.0, 0.0);");
        }
    }

    // Tags tree primitives so the lighting shaders can exclude them from SSAO and treat
    // them separately; only installed when a feature that needs the tag is enabled.
    public static void treeTagging() throws javassist.NotFoundException, javassist.CannotCompileException {
        // Any of four features needs the tag, but the canopy block below also requires
        // use3DCanopyLighting, and both AO shader edits also require useSSAO.
        if (SkloGraphics.useSSAO || SkloGraphics.useTextureSmoothing || SkloGraphics.treeEdgeFix || SkloGraphics.use3DCanopyLighting) {
            SkloGraphics.logger.info("Tagging tree primitives (SSAO exclusion / texture smoothing)");
            // 1. New float field on Primitive holding the tree mask.
            javassist.CtClass primCls = SkloGraphics.classPool.get(
                "com.torrodex.client.renderer.backend.Primitive");
            javassist.CtField treeMaskField = new javassist.CtField(
                javassist.CtClass.floatType, "treeMask", primCls);
            treeMaskField.setModifiers(java.lang.reflect.Modifier.PUBLIC);
            // The initializer means a primitive built anywhere starts untagged until step 3 writes
            // the mask on each queue call.
            primCls.addField(treeMaskField, "0.0f");

            // 2a. New boolean field on Queue: marks the queue as the vegetation queue.
            javassist.CtClass queueCls = SkloGraphics.classPool.get(
                "com.torrodex.client.renderer.backend.Queue");
            javassist.CtField vegQueueField = new javassist.CtField(
                javassist.CtClass.booleanType, "vegetationQueue", queueCls);
            vegQueueField.setModifiers(java.lang.reflect.Modifier.PUBLIC);
            // Nothing shown clears this flag, so a Queue that has once been passed to execute
            // keeps counting as the vegetation queue.
            queueCls.addField(vegQueueField, "false");
            // 2b. Set it at the top of VegetationRenderer.execute.
            javassist.CtClass vegRendCls = SkloGraphics.classPool.get(
                "com.torrodex.client.renderer.cell.CellRenderer$VegetationRenderer");
            // insertBefore runs ahead of the original body, so the flag is already set when that
            // body queues its primitives; $1 is execute's first parameter cast to Queue.
            vegRendCls.getDeclaredMethod("execute")
                .insertBefore("((com.torrodex.client.renderer.backend.Queue)$1).vegetationQueue = true;");
            // 3. Compute treeMask at enqueue time; non-vegetation queues get 0.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.backend.Queue", "queue")
                .insertBefore("$1.treeMask = this.vegetationQueue" +
                    " ? com.torlenor.mod.client.graphics.tree.TreeSsaoMask.maskFor($1) : 0.0f;");
            // 4. Bracket TreePosition.renderPretty so the mask knows which tree is being drawn.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty")
                .insertBefore("com.torlenor.mod.client.graphics.tree.TreeSsaoMask.beginPretty(this);");
            // The true argument makes the insertion a finally block, so endPretty also runs when
            // renderPretty throws and beginPretty/endPretty stay paired.
            SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty")
                .insertAfter("com.torlenor.mod.client.graphics.tree.TreeSsaoMask.endPretty();", true);
            // 5. Pass the mask into ProgramBindings.bind and route the sse emissive component through TreeSsaoMask.
            javassist.CtMethod bindM = SkloGraphics.classPool.getMethod(
                "com.torrodex.client.renderer.shaders.ProgramBindings", "bind");
            // Collect the bytecode indices of the 4-float setUniformCache calls and of setSSE.
            java.util.List<Integer> cacheBcis = new java.util.ArrayList<Integer>();
            // A one-element array lets the anonymous editor write the value. -1 means not found:
            // if setSSE is never seen, no index is below -1, lastBci stays -1 and the exception
            // below fires. If setSSE occurs more than once, the last one visited wins.
            final int[] sseBci = new int[] { -1 };
            // This first pass only records bytecode indices and replaces nothing, so the indices
            // still point at the same calls during the second pass.
            bindM.instrument(new javassist.expr.ExprEditor() {
                @Override public void edit(javassist.expr.MethodCall m) {
                    if (m.getMethodName().equals("setUniformCache")
                            && m.getSignature().equals("(IFFFF)Z")) {
                        cacheBcis.add(m.indexOfBytecode());
                    } else if (m.getMethodName().equals("setSSE")) {
                        sseBci[0] = m.indexOfBytecode();
                    }
                }
            });
            // The sse upload is the last 4-float setUniformCache before setSSE.
            int lastBci = -1;
            // For example, with calls at indices 12, 40 and 75 and setSSE at 60, only 12 and 40
            // come before setSSE, so lastBci becomes 40.
            for (int b : cacheBcis) {
                if (b < sseBci[0] && b > lastBci) lastBci = b;
            }
            // Fails the whole patch rather than leaving the sse emissive unrouted.
            if (lastBci < 0) {
                throw new RuntimeException("ProgramBindings.bind: SSE uniform upload not found");
            }
            // A final copy so the second anonymous editor can read the chosen index.
            final int targetBci = lastBci;
            // Replace the emissive component of that upload and of setSSE; other call sites are unchanged.
            bindM.instrument(new javassist.expr.ExprEditor() {
                @Override public void edit(javassist.expr.MethodCall m) throws javassist.CannotCompileException {
                    // $4 is the third float argument, the component the shaders read as sse.b.
                    // Only that one upload is rewritten; every other 4-float setUniformCache call
                    // keeps its arguments.
                    if (m.getMethodName().equals("setUniformCache")
                            && m.getSignature().equals("(IFFFF)Z")
                            && m.indexOfBytecode() == targetBci) {
                        m.replace("$_ = $proceed($1, $2, $3, com.torlenor.mod.client.graphics.tree.TreeSsaoMask.sseEmissive($4), $5);");
                    } else if (m.getMethodName().equals("setSSE")) {
                        // Only the third argument of setSSE is routed through sseEmissive; the
                        // first two pass through unchanged.
                        m.replace("$proceed($1, $2, com.torlenor.mod.client.graphics.tree.TreeSsaoMask.sseEmissive($3));");
                    }
                }
            });
            // Inserted at the start of bind, so TreeSsaoMask receives the primitive and its mask
            // before the rewritten sse calls in the body run.
            bindM.insertBefore(
                "com.torlenor.mod.client.graphics.tree.TreeSsaoMask.bind($1, $1.treeMask);");

            // 6. 3D canopy lighting: per-primitive crown data set on vegetation queues and uploaded at bind.
            if (SkloGraphics.use3DCanopyLighting) {
                SkloGraphics.logger.info("Enabling 3D tree canopy lighting"
                        + (SkloGraphics.treeLeafFlutter ? " with leaf flutter" : ""));
                // Null by default; the queue hook below sets it on every queued primitive, null
                // for non-vegetation queues.
                primCls.addField(javassist.CtField.make(
                    "public float[] gpCrown = null;", primCls));
                // A second insertBefore on Queue.queue lands ahead of the earlier one, so crownFor
                // runs before maskFor for each queued primitive.
                SkloGraphics.classPool.getMethod(
                    "com.torrodex.client.renderer.backend.Queue", "queue")
                    .insertBefore(
                        "if (this.vegetationQueue) {"
                            + " $1.gpCrown ="
                            + " com.torlenor.mod.client.graphics.tree.TreeCanopy.crownFor(); }"
                            + " else { $1.gpCrown = null; }");
                // For the same reason TreeCanopy.beginPretty runs before TreeSsaoMask.beginPretty.
                // The finally insertions append in order, so TreeSsaoMask.endPretty runs before
                // TreeCanopy.endPretty.
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty")
                        .insertBefore("com.torlenor.mod.client.graphics.tree.TreeCanopy.beginPretty(this);");
                SkloGraphics.resolveMethod("com.torrodex.client.renderer.cell.TreePosition", "renderPretty")
                        .insertAfter("com.torlenor.mod.client.graphics.tree.TreeCanopy.endPretty();", true);
                // This also lands ahead of TreeSsaoMask.bind, so the canopy upload happens first
                // at each bind.
                bindM.insertBefore(
                    "com.torlenor.mod.client.graphics.tree.TreeCanopy.upload($1, $1.treeMask, $1.gpCrown);");

                // Canopy shader code for both the static and the mask gbuffer shaders.
                final boolean poleImpostor = SkloGraphics.canopyImpostorCode();
                // Both gbuffer shaders receive the same four edits, with the pole impostor choice
                // fixed once for both.
                for (String pairedShader : new String[] { "shader.static_gbuffer", "shader.mask_gbuffer" }) {
                    // Each anchor is replaced by the full string TreeCanopy returns, so whether
                    // the anchor text itself (the playerpos uniform, the sse uniform, the sseOut
                    // write) survives depends on those strings.
                    SkloGraphics.addShaderEdit(pairedShader + ".vertex",
                        "uniform vec4 playerpos;",
                        com.torlenor.mod.client.graphics.tree.TreeCanopy.vertexDeclarations());
                    SkloGraphics.addShaderEdit(pairedShader + ".vertex",
                        "_viewpos = normalize(playerpos.xyz - _worldpos.xyz);",
                        com.torlenor.mod.client.graphics.tree.TreeCanopy.vertexMain());
                    SkloGraphics.addShaderEdit(pairedShader + ".fragment",
                        "uniform vec4 sse;",
                        com.torlenor.mod.client.graphics.tree.TreeCanopy.fragmentDeclarations());
                    SkloGraphics.addShaderEdit(pairedShader + ".fragment",
                        "sseOut = sseResult;",
                        com.torlenor.mod.client.graphics.tree.TreeCanopy.fragmentMain(poleImpostor));
                }
            }

            // Negative sse.b values are tags, not emission: clamp emissive to zero.
            SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                "float emissive = sse.b;",
                "float emissive = sse.b;\n    emissive = max(emissive, 0.0);");
            // Tagged trees get no AO (or only a wide, softened AO when ssaoOnTrees is set);
            // the [-1.546875, -1.515625] band gets no AO either.
            if (SkloGraphics.useSSAO) {
                // A tree is any sse.b in [-1.75, -1.5]; the exemption band [-1.546875, -1.515625]
                // lies inside it. Without ssaoOnTrees trees get AO 1. With it, 8 iterations take
                // two taps each, 16 in total (hence 0.0625). The inner ring steps by pi/4 and the
                // outer ring is offset by pi/8. The texel step is scaled by height/1080, so at
                // 2160 rows the radii become 8 and 18 texels. max keeps the lighter value, and the
                // final line forces 1 in the exemption band either way. canopyImpostorCode is
                // called again here because poleImpostor exists only inside the canopy block.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "float ambientocclusion = texture2D(tex5, _texcoord).x;",
                    "float ambientocclusion = texture2D(tex5, _texcoord).x;\n"
                    + "    float _isTree = step(-1.75, sse.b) * step(sse.b, -1.5);\n"
                    // canopy impostor band [-259.5, -257.5] also counts as tree
                    + (SkloGraphics.canopyImpostorCode()
                        ? "    _isTree = max(_isTree, step(-259.5, sse.b) * step(sse.b, -257.5));\n"
                        : "")
                    + (SkloGraphics.ssaoOnTrees
                        // trees keep only a wide-radius AO average: 16 taps at 4 and 9 pixels (scaled to 1080p)
                        ? ("    if (_isTree > 0.5) {\n"
                            + "        vec2 _aoTs = vec2(textureSize(tex5, 0));\n"
                            + "        vec2 _aoPx = (_aoTs.y / 1080.0) / _aoTs;\n"
                            + "        float _aoWide = 0.0;\n"
                            + "        for (int _ai = 0; _ai < 8; _ai++) {\n"
                            + "            float _aa = float(_ai) * 0.7853982;\n"
                            + "            _aoWide += textureLod(tex5, _texcoord + vec2(cos(_aa), sin(_aa)) * 4.0 * _aoPx, 0.0).x;\n"
                            + "            _aoWide += textureLod(tex5, _texcoord + vec2(cos(_aa + 0.3926991), sin(_aa + 0.3926991)) * 9.0 * _aoPx, 0.0).x;\n"
                            + "        }\n"
                            + "        ambientocclusion = max(ambientocclusion, _aoWide * 0.0625);\n"
                            + "    }")
                        : "    ambientocclusion = mix(ambientocclusion, 1.0, _isTree);")
                    + "\n    ambientocclusion = mix(ambientocclusion, 1.0, step(-1.546875, sse.b) * step(sse.b, -1.515625));");
            }
            // AO applied to the final colour with an albedo-dependent bounce term; on directly
            // lit surfaces its strength is scaled by gpAoTune.x. The AO is then reset to 1.0 so
            // it is not applied again later.
            if (SkloGraphics.useSSAO) {
                // Example with albedo 0.5 and AO 0.5: A = 0.6878, B = -1.75585 and C = 2.0679 give
                // about 0.681, which beats 0.5. With direct luma 3 against ambient luma 1 the
                // share is 0.75. At the default tune of 0.75 the inner mix is about 0.761 and the
                // final factor about 0.741. The 1e-4 floor avoids dividing by zero in black
                // pixels, where the share becomes 0. Because the block follows the emissive add,
                // emission is darkened by AO too. The braces keep the _ao names local.
                SkloGraphics.addShaderEdit("shader.dirlight.fragment",
                    "finalColor.xyz += vec3(emissive) * tex.xyz;",
                    "finalColor.xyz += vec3(emissive) * tex.xyz;\n"
                    + "    {\n"
                    + "        float _aoRaw = clamp(ambientocclusion, 0.0, 1.0);\n"
                    // polynomial fit of multi-bounce AO by albedo
                    + "        vec3 _aoAlbedo = clamp(tex.xyz, 0.0, 1.0);\n"
                    + "        vec3 _aoA = 2.0404 * _aoAlbedo - 0.3324;\n"
                    + "        vec3 _aoB = -4.7951 * _aoAlbedo + 0.6417;\n"
                    + "        vec3 _aoC = 2.7552 * _aoAlbedo + 0.6903;\n"
                    + "        vec3 _aoBounce = max(vec3(_aoRaw), ((_aoA * _aoRaw + _aoB) * _aoRaw + _aoC) * _aoRaw);\n"
                    // share of direct light in the total luminance
                    + "        float _aoDirectLum = dot(diffuse.xyz * lightcolor.xyz * shadow, vec3(0.299, 0.587, 0.114));\n"
                    + "        float _aoAmbientLum = dot(ambient.xyz, vec3(0.299, 0.587, 0.114));\n"
                    + "        float _aoDirectShare = clamp(_aoDirectLum / max(_aoDirectLum + _aoAmbientLum, 1e-4), 0.0, 1.0);\n"
                    + "        finalColor.xyz *= mix(_aoBounce, mix(vec3(1.0), _aoBounce, clamp(gpAoTune.x, 0.0, 1.0)), _aoDirectShare);\n"
                    + "        ambientocclusion = 1.0;\n"
                    + "    }");
            }
            // Tree leaf edge fix.
            // Site 1: process loaded DDS textures.
            if (SkloGraphics.treeEdgeFix) {
                // Runs after loadDDSTexture returns: $_ is the loaded texture and $1 the first
                // parameter, and either being null skips processing.
                SkloGraphics.classPool.get("com.torrodex.client.resources.textures.ResourceTextureLoader")
                    .getDeclaredMethod("loadDDSTexture")
                    .insertAfter("if ($_ != null && $1 != null) "
                        + "com.torlenor.mod.client.graphics.tree.LeafTextureFix.process("
                        + "$1, $1.getFilePath(), $_.getRaster(), $_.getWidth(), $_.getHeight(),"
                        + " $_.getMipMapCount(), $_.getFOURCC());");
                // Site 2: apply pending texture reloads once per frame.
                SkloGraphics.classPool.getMethod(
                        "com.torrodex.client.WurmClientBase", "tickFrame")
                    .insertBefore(
                        "com.torlenor.mod.client.graphics.tree.LeafTextureFix.drainReloads();");
                // Site 3: blend the perturbed normal back toward the geometric normal where they
                // diverge strongly; in static_gbuffer only for textures not opaque at mip 4.
                String perturbT = "normal = perturb_normal(normal, _viewpos, _texcoord, nmap.xyz);";
                // Keeps the original perturb_normal call but stores its result in _pn, because the
                // target assignment is replaced entirely.
                String perturbPre = "vec3 _pn = perturb_normal(normal, _viewpos, _texcoord, nmap.xyz);\n";
                // The blend weight is _cut * (1 - smoothstep(0.35, 0.7, dot)). With _cut = 1, a
                // dot of 0.3 gives weight 1, which keeps the geometric normal, while 0.7 or more
                // gives weight 0, which keeps _pn. When _pn's squared length is 0.5 or less,
                // normal stays the unperturbed input.
                String perturbPost = "        if (dot(_pn, _pn) > 0.5) "
                    + "normal = mix(_pn, normal, _cut * (1.0 - smoothstep(0.35, 0.7, dot(_pn, normal))));";
                // Mask gbuffer fragments always allow the blend.
                SkloGraphics.addShaderEdit("shader.mask_gbuffer.fragment", perturbT,
                    perturbPre + "        float _cut = 1.0;\n" + perturbPost);
                // Sampled per pixel at _texcoord on mip 4: an alpha of 0.98 or less gives _cut 1,
                // and anything above gives 0, which leaves _pn unchanged.
                SkloGraphics.addShaderEdit("shader.static_gbuffer.fragment", perturbT,
                    perturbPre + "        float _cut = step(textureLod(tex0, _texcoord, 4.0).a, 0.98);\n"
                        + perturbPost);
            }
        }
    }

    /**
     * setBody discards the original finishPostprocess code entirely, forwarding only its first
     * parameter to PostProcess.render. In the resize hook the useSunFX and useSSR flags sit inside
     * the inserted source, so they are read on each resize rather than when patching. The order is
     * post targets, then SunFX, then SSR, then depth of field.
     */
    public static void postProcess() throws javassist.NotFoundException, javassist.CannotCompileException {
        if (SkloGraphics.usePostProcess) {
            SkloGraphics.logger.info("Enabling custom post-process pipeline");
            // 1. Replace the vanilla finishPostprocess body with our pipeline
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.FramePostProcessing", "finishPostprocess")
                    .setBody("com.torlenor.mod.client.graphics.post.PostProcess.getInstance().render($1);");
            // 2. On resize: recreate the render targets at the current resolution
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.FramePostProcessing", "sizeChanged")
                    .insertAfter("com.torlenor.mod.client.graphics.post.PostProcess.getInstance().createRenderTargets();"
                            + "if (com.torlenor.mod.client.graphics.SkloGraphics.useSunFX)"
                            + "    com.torlenor.mod.client.graphics.sky.SunFX.getInstance().createRenderTarget();"
                            + "if (com.torlenor.mod.client.graphics.SkloGraphics.useSSR)"
                            + "    com.torlenor.mod.client.graphics.post.SSR.getInstance().createRenderTarget();"
                            + "com.torlenor.mod.client.graphics.post.DepthOfField.onResize();");
        }
    }

    // High-precision lighting buffers: the FBO formats of DeferredRenderer are passed
    // through HdrTargets, and the fog pass output is replaced to match.
    public static void hdrLighting() throws javassist.NotFoundException, javassist.CannotCompileException {
        // The ExprEditor rewrites every FBO construction in createRenderTarget. It keeps the first
        // eight arguments and passes the ninth through HdrTargets.formats, so the matched
        // constructor must take at least nine.
        if (SkloGraphics.useHDRLighting) {
            SkloGraphics.logger.info("Enabling HDR lighting buffers");
            // 1. DeferredRenderer.createRenderTarget: FBO formats come from HdrTargets.formats.
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.DeferredRenderer", "createRenderTarget")
                .instrument(new javassist.expr.ExprEditor() {
                    @Override
                    public void edit(javassist.expr.NewExpr e) throws javassist.CannotCompileException {
                        if (e.getClassName().equals("com.torrodex.client.renderer.backend.FBO")) {
                            e.replace("$_ = $proceed($1, $2, $3, $4, $5, $6, $7, $8,"
                                + " com.torlenor.mod.client.graphics.post.HdrTargets.formats($9));");
                        }
                    }
                });
            // 2. Fog pass: GLSL 1.30 and the output from HdrTargets.
            SkloGraphics.addShaderEdit("shader.fog.fragment",
                "#version 110", "#version 130");
            // HdrTargets.fogOutput is called now, when the edit is registered, so its text is
            // fixed at patch time.
            SkloGraphics.addShaderEdit("shader.fog.fragment",
                "gl_FragColor = tex;",
                HdrTargets.fogOutput());
        }
    }

    // Replaces the renderDeadEffect body with the procedural blood-screen effect.
    public static void bloodScreen() throws javassist.NotFoundException, javassist.CannotCompileException {
        // setBody drops the original renderDeadEffect code; this.world and the first two
        // parameters go to BloodScreenEffect.render.
        if (SkloGraphics.useBloodScreenEffect) {
            SkloGraphics.logger.info("Replacing low-health/death screen effect with procedural blood splatter");
            SkloGraphics.classPool.getMethod("com.torrodex.client.renderer.PostProcessRenderer", "renderDeadEffect")
                .setBody("com.torlenor.mod.client.graphics.post.BloodScreenEffect.render(this.world, $1, $2);");
        }
    }
}

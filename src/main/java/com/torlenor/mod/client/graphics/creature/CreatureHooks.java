/*
 * Uses Javassist to patch game client classes so that creature rendering calls into
 * MountItemColors, CreatureTint and AnimationRig. Each public method installs its hooks only when
 * the matching SkloGraphics flag is set. The changes are made to CtClass objects and take effect
 * only for classes loaded after them. Injected calls are mostly wrapped in try/catch Throwable, so
 * an exception in the mod leaves the stock method running. The rig adds fields to game classes
 * (skloRig, skloMoveBlend) that carry its state between calls; each hook reads the old state and
 * stores the returned state back.
 */
package com.torlenor.mod.client.graphics.creature;

import com.torlenor.mod.client.graphics.SkloGraphics;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Bytecode installers for creature rendering (mount gear colours, creature
 * colours, the animation rig).
 */
public final class CreatureHooks {
    private CreatureHooks() {}

    /**
     * The two feature blocks are independent. Both patch MobileModelRenderable.render,
     * renderTriangleList and the login and reconnect methods, so with both flags set those methods
     * carry two sets of hooks.
     */
    public static void colors() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useMountItemColors) {
            // Dye colours on equipped mount gear, delivered by the server mod.
            SkloGraphics.logger.info("Enabling dye colours on equipped mount gear (needs the DistantTerrainRefinement server mod)");
            MountItemColors.registerChannel();

            CtClass mobileRenderable = SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.MobileModelRenderable");
            CtMethod mountRender = mobileRenderable.getDeclaredMethod("render");
            // insertAfter with true runs end() even when render throws, so every begin() is paired
            // with an end().
            mountRender.insertBefore("try { com.torlenor.mod.client.graphics.creature.MountItemColors.begin(this); } catch (Throwable _mcT) { }");
            mountRender.insertAfter("try { com.torlenor.mod.client.graphics.creature.MountItemColors.end(); } catch (Throwable _mcT) { }", true);

            CtMethod mountTriangleList = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.model.collada.ColladaModelRender", "renderTriangleList");
            // In Javassist, assigning $3 replaces the third argument before the body runs. If
            // meshColor throws, the catch leaves the stock value in place.
            mountTriangleList.insertBefore(
                    "try { $3 = com.torlenor.mod.client.graphics.creature.MountItemColors.meshColor($8, $9, $3, $11); } catch (Throwable _mcT) { }");

            // Reset per-connection state on login and reconnect.
            CtMethod mountLogin = SkloGraphics.resolveMethod(
                    "com.torrodex.client.comm.SimpleServerConnectionClass", "login");
            // Both login and sendReconn are hooked, so per-connection state is reset whether the
            // connection is fresh or restored.
            mountLogin.insertBefore(
                    "try { com.torlenor.mod.client.graphics.creature.MountItemColors.onConnecting(); } catch (Throwable _mcT) { }");

            CtMethod mountReconnect = SkloGraphics.resolveMethod(
                    "com.torrodex.client.comm.SimpleServerConnectionClass", "sendReconn");
            mountReconnect.insertBefore(
                    "try { com.torlenor.mod.client.graphics.creature.MountItemColors.onConnecting(); } catch (Throwable _mcT) { }");
        }

        if (SkloGraphics.useCreatureColors) {
            // Exact creature colours, delivered by the server mod.
            SkloGraphics.logger.info("Enabling exact server creature colours (needs the DistantTerrainRefinement server mod)");
            CreatureTint.registerChannel();

            // A colour from CreatureTint, when present, replaces the render colour.
            CtMethod renderColor = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.cell.MobileModelRenderable", "getRenderColor");
            // A non-null colour returns at once and skips the stock body. A null result or an
            // exception falls through to stock.
            renderColor.insertBefore("{ com.torrodex.client.renderer.Color _ctC = null; try { _ctC = com.torlenor.mod.client.graphics.creature.CreatureTint.renderColor(this); } catch (Throwable _ctT) { _ctC = null; } if (_ctC != null) return _ctC; }");

            // Stock mask texture overrides are switched off.
            CtMethod overrideMasks = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.cell.MobileModelRenderable", "overrideMaskTextures");
            // setBody replaces the whole method, so the stock override no longer runs at all.
            overrideMasks.setBody("{ }");

            CtMethod tintRender = SkloGraphics.classPool.get("com.torrodex.client.renderer.cell.MobileModelRenderable")
                    .getDeclaredMethod("render");
            // The instance's own isCreature field is passed along so CreatureTint can tell
            // creatures from other mobiles.
            tintRender.insertBefore("try { com.torlenor.mod.client.graphics.creature.CreatureTint.begin(this, this.isCreature); } catch (Throwable _ctT) { }");
            tintRender.insertAfter("try { com.torlenor.mod.client.graphics.creature.CreatureTint.end(); } catch (Throwable _ctT) { }", true);

            // Mesh mask textures are passed through CreatureTint.mask.
            ExprEditor maskSwap = new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // Calls match by method name and by any class name ending in TriangleMesh. The
                    // stock result from $proceed($$) goes through mask, and whatever mask returns
                    // becomes the texture used.
                    if (m.getMethodName().equals("getMaskTexture") && m.getClassName().endsWith("TriangleMesh")) {
                        m.replace("$_ = com.torlenor.mod.client.graphics.creature.CreatureTint.mask($proceed($$));");
                    }
                }
            };
            CtMethod creatureRenderTriangleList = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.model.collada.ColladaModelRender", "renderTriangleList");
            // The same editor covers both the plain and the GPU-skinned render paths, so masks are
            // swapped in either one.
            creatureRenderTriangleList.instrument(maskSwap);
            CtMethod creatureRenderSkinnedList = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.model.collada.ColladaModelRender", "renderGPUSkinningTriangleList");
            creatureRenderSkinnedList.instrument(maskSwap);

            CtMethod deleteCreature = SkloGraphics.resolveMethod(
                    "com.torrodex.client.comm.ServerConnectionListenerClass", "deleteCreature");
            // $1, the first argument of deleteCreature, is handed over so CreatureTint can drop
            // that creature's state.
            deleteCreature.insertBefore(
                    "try { com.torlenor.mod.client.graphics.creature.CreatureTint.onCreatureRemoved($1); } catch (Throwable _ctT) { }");

            // Reset per-connection state on login and reconnect.
            CtMethod tintLogin = SkloGraphics.resolveMethod(
                    "com.torrodex.client.comm.SimpleServerConnectionClass", "login");
            tintLogin.insertBefore(
                    "try { com.torlenor.mod.client.graphics.creature.CreatureTint.onConnecting(); } catch (Throwable _ctT) { }");

            CtMethod tintReconnect = SkloGraphics.resolveMethod(
                    "com.torrodex.client.comm.SimpleServerConnectionClass", "sendReconn");
            tintReconnect.insertBefore(
                    "try { com.torlenor.mod.client.graphics.creature.CreatureTint.onConnecting(); } catch (Throwable _ctT) { }");
        }
    }

    public static void animationRig() throws NotFoundException, CannotCompileException {
        if (SkloGraphics.useAnimationRig) {
            installAnimationRig();
        }
    }

    private static void installAnimationRig() throws NotFoundException, CannotCompileException {
        SkloGraphics.logger.info("Installing the procedural animation rig (leg steering, turn in place, head look, "
                + "foot IK, lean, hit reactions, eased crossfades" + (SkloGraphics.animThirdPersonBody ? ", third person clips for your own body" : "") + ")");
        String rigClass = "com.torlenor.mod.client.graphics.creature.AnimationRig";
        String flagField = "com.torlenor.mod.client.graphics.SkloGraphics.useAnimationRig";

        // The rig's per-model state hangs off ColladaModel.
        String colladaModelClass = "com.torrodex.client.renderer.model.collada.importer.ColladaModel";
        CtClass colladaModel = SkloGraphics.classPool.get(colladaModelClass);
        // The field is public Object and starts null. The rig calls below receive its current
        // value and return the next value, which is stored back.
        colladaModel.addField(CtField.make("public Object skloRig;", colladaModel));

        // ColladaAnimationJob.applyAnimations updates bone transformations in
        // two places; both are routed through the rig, which may take over.
        String animJobClass = "com.torrodex.client.renderer.model.collada.ColladaAnimationJob";

        // A one-element array lets the anonymous editor count matches, since a local it captures
        // cannot be reassigned.
        int[] rigHooks = {0};
        CtMethod apply = SkloGraphics.resolveMethod(animJobClass, "applyAnimations");
        apply.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("updateBoneTransformations")) {
                    // solve gets the model's rig state and $2. When it returns true the stock bone
                    // update is skipped; otherwise the original call runs with its own arguments.
                    m.replace("{ if (!" + rigClass + ".solve($1.skloRig, $2)) $proceed($$); }");
                    rigHooks[0]++;
                }
            }
        });
        // A count other than 2 only logs a warning; installation goes on with whatever was
        // patched.
        if (rigHooks[0] != 2) {
            SkloGraphics.logger.warning("Animation rig: expected 2 bone update calls in " +
                    "ColladaAnimationJob.applyAnimations, found " + rigHooks[0]);
        }

        // Transition easing: stock's blend fractions are kept and reshaped
        // through the rig's blend curve. Whether a blend is a movement blend is
        // decided before the method body runs.
        CtClass forwardKin = SkloGraphics.classPool.get("com.torrodex.client.renderer.model.collada.animation.ForwardKinematics");
        forwardKin.addField(CtField.make("public boolean skloMoveBlend;", forwardKin));
        CtMethod blendBetween = SkloGraphics.resolveMethod(
                "com.torrodex.client.renderer.model.collada.animation.ForwardKinematics", "blendBetweenAnimation");
        // insertBefore runs at method entry, so the flag is set from the first two arguments
        // before any instrumented call below reads it.
        blendBetween.insertBefore(
                "{ this.skloMoveBlend = " + rigClass + ".isMoveBlend($1, $2); }");
        blendBetween.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                String name = m.getMethodName();
                if (name.equals("setBodyBlendingFraction")) {
                    // $0 is the call's target. blendStep receives the target's current fraction,
                    // the requested one and the move flag, and its result goes to the stock setter
                    // in place of $1.
                    m.replace("$proceed(" + rigClass + ".blendStep($0.getBodyBlendingFraction(), $1, this.skloMoveBlend));");
                } else if (name.equals("setLegsBlendingFraction")) {
                    m.replace("$proceed(" + rigClass + ".blendStep($0.getLegsBlendingFraction(), $1, this.skloMoveBlend));");
                } else if (name.equals("blendAnimation")) {
                    // Only the fourth argument is reshaped; the other five pass through unchanged.
                    m.replace("$proceed($1, $2, $3, " + rigClass + ".easeBlend($4, this.skloMoveBlend), $5, $6);");
                }
            }
        });

        // Third person for your own body: camera animation is denied for the
        // local third-person model, so its clips play on the bones instead.
        CtMethod animCameraGate = SkloGraphics.resolveMethod(
                "com.torrodex.client.renderer.model.collada.animation.ColladaAnimation", "getAnimateCamera");
        // $_ is the stock return value. It is forced to false only when stock said true and the
        // model is the rig's local third-person model; the (Object) cast makes this a plain
        // reference comparison.
        animCameraGate.insertAfter(
                "{ if ($_ && " + rigClass + ".localThirdPersonModel != null"
                + " && " + rigClass + ".localThirdPersonModel == (Object) this.model)" +
                " $_ = false; }");

        // Per-creature pipeline: tick the rig after each creature's animation is
        // applied, then ease the render yaw and the walk-animation rate.
        CtMethod animTick = SkloGraphics.resolveMethod(
                "com.torrodex.client.renderer.cell.MobileModelRenderable", "animTick");
        // The flag is read from the static field on every call, so clearing useAnimationRig at run
        // time stops the ticking without removing the hook. tickCreature gets posTargets[3] and
        // hitched, and its result replaces skloRig.
        animTick.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("applyAnim")) {
                    m.replace("{ $proceed($$); " +
                            " if (" + flagField + " && this instanceof com.torrodex.client.renderer.cell.CreatureCellRenderable) {" +
                            "   com.torrodex.client.renderer.model.collada.importer.ColladaModel _m = " +
                            rigClass + ".modelOf(this);" +
                            "   if (_m != null) _m.skloRig = " + rigClass + ".tickCreature(" +
                            "(com.torrodex.client.renderer.cell.CreatureCellRenderable) this, _m, _m.skloRig, this.posTargets[3], this.hitched);" +
                            " }}");
                }
            }
        });

        CtMethod setRenderPos = SkloGraphics.resolveMethod(
                "com.torrodex.client.renderer.cell.CreatureCellRenderable", "setRenderPos");
        setRenderPos.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("setRot")) {
                    // The yaw passed to setRot is run through renderYaw. When the flag is off or
                    // no model is found, the stock value passes unchanged.
                    m.replace("{ float _y = $1; " +
                            " if (" + flagField + ") { " +
                            "   com.torrodex.client.renderer.model.collada.importer.ColladaModel _m = " +
                            rigClass + ".modelOf(this); " +
                            "   if (_m != null) _y = " + rigClass + ".renderYaw(_m.skloRig, _y); " +
                            " } " +
                            " $proceed(_y); }");
                }
            }
        });

        CtMethod calcWalkSpeed = SkloGraphics.resolveMethod(
                "com.torrodex.client.renderer.cell.CreatureCellRenderable", "calcWalkSpeed");
        calcWalkSpeed.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("setWalkSpeed")) {
                    // walkSpeed receives the stock speed together with the per-tick deltas of
                    // interTickPos[0] and [1] and the value of interTickPos[3]; its result
                    // replaces the stock speed.
                    m.replace("{ float _s = $1; " +
                            " if (" + flagField + ") { " +
                            "   com.torrodex.client.renderer.model.collada.importer.ColladaModel _m = " +
                            rigClass + ".modelOf(this); " +
                            "   if (_m != null) _s = " + rigClass + ".walkSpeed(_m.skloRig, _s, " +
                            "this.interTickPos[0].getDelta(), this.interTickPos[1].getDelta(), this.interTickPos[3].getValue()); " +
                            " } " +
                            " $proceed(_s); }");
                }
            }
        });

        // Hit reactions: a drop in health kicks the rig with the blow's severity.
        if (SkloGraphics.animHitReactions) {
            // The hook runs before the setter body, so this.percentHealth still holds the old
            // value. Only a drop ($1 lower) calls hit, with both old and new health.
            CtMethod setPercentHealth = SkloGraphics.resolveMethod(
                    "com.torrodex.client.renderer.cell.CreatureCellRenderable", "setPercentHealth");
            setPercentHealth.insertBefore(
                    "{ if (" + flagField + " && $1 < this.percentHealth) { " +
                    "com.torrodex.client.renderer.model.collada.importer.ColladaModel _m = " + rigClass + ".modelOf(this); " +
                    "if (_m != null) " + rigClass + ".hit(_m.skloRig, this.percentHealth, $1); } }");
        }

        // Adds skloSetAnimSuffix, which swaps the body's whole animation set
        // to the clips carrying the given suffix.
        CtClass playerBody = SkloGraphics.classPool.get("com.torrodex.client.renderer.PlayerBodyRenderable");
        // The method returns early for null, for the suffix already set, and for a missing,
        // unloaded or non-Collada model. Otherwise every lookup adds the suffix; for example "_x"
        // selects "walk_x" and "run_x", and slot i of the idle list array becomes "idle" + i +
        // "_x".
        playerBody.addMethod(CtNewMethod.make(
                "public void skloSetAnimSuffix(String s) { "
                + " if (s == null || s.equals(this.animSuffix) || this.playerModel == null "
                + " || !this.playerModel.isLoaded() || !this.playerModel.isCollada()) return; "
                + " this.animSuffix = s; "
                + " this.movementData.setWalkAnim(this.playerModel.getAnimation(\"walk\" + s)); "
                + " this.movementData.setRunAnim(this.playerModel.getAnimation(\"run\" + s)); "
                + " this.movementData.setRidingAnim(this.playerModel.getAnimation(\"ride\" + s)); "
                + " this.movementData.setSwimAnim(this.playerModel.getAnimation(\"swim\" + s)); "
                + " this.movementData.setSwimBackwardsAnim(this.playerModel.getAnimation(\"swimBackwards\" + s)); "
                + " this.movementData.setSwimRightAnim(this.playerModel.getAnimation(\"swimRight\" + s)); "
                + " this.movementData.setSwimLeftAnim(this.playerModel.getAnimation(\"swimLeft\" + s)); "
                + " this.setIdleAnimation(this.playerModel.getAnimation(\"idle\" + s)); "
                + " this.setIdleSwimAnimation(this.playerModel.getAnimation(\"idleSwim\" + s)); "
                + " this.readyAnim = this.playerModel.getAnimation(\"ready\" + s); "
                + " String[] _l = this.getIdleAnimationList(); "
                + " if (_l != null) { for (int _i = 0; _i < _l.length; _i++) { _l[_i] = \"idle\" + _i + s; } } "
                + "}", playerBody));

        // localSuffix is checked every tick. Because of the early return for an unchanged suffix,
        // the animation set is only rebuilt when the suffix changes.
        CtMethod localAnimTick = playerBody.getDeclaredMethod("animTick");
        localAnimTick.insertBefore(
                "{ String _s = " + rigClass + ".localSuffix(); " +
                "if (_s != null) this.skloSetAnimSuffix(_s); }");
        // Drive your own body through the rig.
        localAnimTick.insertAfter(
                "{ if (" + flagField + ") { " +
                "com.torrodex.client.renderer.model.collada.importer.ColladaModel _m = " +
                rigClass + ".modelOf(this); " +
                "if (_m != null) _m.skloRig = " + rigClass + ".tickLocal(this, _m, _m.skloRig); } }");

        // Ready animation names are mapped through the rig before lookup.
        CtMethod setReadyAnimation = playerBody.getDeclaredMethod("setReadyAnimation");
        // Every getAnimation call in setReadyAnimation has its first argument passed through
        // localAnimName before the lookup.
        setReadyAnimation.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("getAnimation")) {
                    m.replace("$_ = $proceed("
                            + rigClass + ".localAnimName($1));");
                }
            }
        });
    }
}

/*
 * Adds procedural layers on top of skeletal animation for skinned bodies: leg steering toward the
 * direction of travel, turn-in-place steps, lean, head look, hit recoil and two-bone foot IK. Each
 * frame, tickCreature or tickLocal fills the shared Inputs record for one body. sampleVelocity
 * then smooths its ground motion, and animate advances the springs, stages foot IK and calls
 * compose to turn the result into one 3x3 rotation per pose slot. solve later walks the joint tree
 * from the root, rebuilding world matrices with those rotations and running the leg IK. Per-model
 * state lives in a Rig, which is found again by model identity. Inputs and the scratch arrays are
 * static and reused by every call, so calls must not overlap. The blend and name helpers adjust
 * how animations crossfade and which clip names the local player uses.
 */
package com.torlenor.mod.client.graphics.creature;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.MovementData;
import com.torrodex.client.renderer.cell.PlayerCellRenderable;
import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.sound.MovementSound;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Procedural additions on top of the game's skeletal animation: leg steering, turn-in-place
 * steps, lean, head look, hit reactions and foot IK.
 *
 * <p>One entry point per body — {@link #tickCreature(CreatureCellRenderable, ColladaModel,
 * Object, float, boolean)} for creature cell renderables, {@link #tickLocal(PlayerBodyRenderable,
 * ColladaModel, Object)} for the local player — each run once per frame against the model it
 * is about to pose. {@link #solve(Object, Joint)} then rebuilds the joint matrices with the
 * extra rotations applied.
 */
public final class AnimationRig {
    private static final Logger logger = Logger.getLogger(AnimationRig.class.getName());

    /**
     * Kind for models without a head chain of at least three joints; such a rig never poses
     * anything, because rigged stays false and every slot rotation stays zero.
     */
    static final int KIND_NONE = 0;
    /** Chain starting at {@code Blend}: the human rig. */
    static final int KIND_HUMAN = 1;
    /** Any other head chain. */
    static final int KIND_QUADRUPED = 2;

    // --- leg steering constants ---

    /** Maximum leg angle off the facing while walking, in degrees. */
    private static final float LEG_MAX = 105f;
    /** Movement this far off the facing, in degrees, switches to walking backward. */
    private static final float BACKWARD_ON = 115f;
    /**
     * Backward walking ends once movement comes back within this many degrees of the facing; the
     * 20-degree gap to BACKWARD_ON stops the flag from flickering near the boundary.
     */
    private static final float BACKWARD_OFF = 95f;
    /** Leg twist beyond this is wrapped by a full turn. */
    private static final float TWIST_FLIP = 195f;
    /** Hard limit on the counter-rotation. */
    private static final float TWIST_HARD = 165f;

    // --- turning and twist ---

    private static final float TURN_THRESHOLD_COMBAT = 35f;
    /**
     * Twist between legs and facing, in degrees, that starts a turn-in-place step: 35 with a
     * combat target, 60 when only an action animation plays; idle bodies with neither never step.
     */
    private static final float TURN_THRESHOLD_ACTION = 60f;
    /** Share of the counter-twist taken by the spine. */
    private static final float SPINE_SHARE = 0.55f;
    /**
     * Cap on the spine's part of the counter-twist, in degrees; UPPER_MAX is what neck and head
     * may carry, and twist beyond it is pushed back onto the spine in compose.
     */
    private static final float SPINE_MAX = 70f;
    private static final float UPPER_MAX = 95f;

    /** Smoothed speed at which a body starts counting as moving. */
    private static final float MOVE_START = 0.45f;
    /**
     * Smoothed speed below which a moving body counts as standing again; it is lower than
     * MOVE_START, so speeds between 0.25 and 0.45 keep whichever state the body already had.
     */
    private static final float MOVE_STOP = 0.25f;

    private static final float MAX_GAP = 0.5f;

    /** Foot-IK drop and lift caps. */
    private static final float IK_MAX = 0.45f;

    /** The local player's model while its body is drawn in third person; null otherwise. */
    public static volatile Object localThirdPersonModel;

    /** Shared per-frame inputs, filled by the tick methods. */
    private static final Inputs in = new Inputs();
    /**
     * Scratch 3x3 matrices used only by slotRotation; they are shared statically, so that call
     * cannot be nested or run concurrently.
     */
    private static final float[] m3a = new float[9];
    private static final float[] m3b = new float[9];
    private static final float[] m3c = new float[9];
    /**
     * Set by the first failure, so only one warning is logged no matter how many models break.
     */
    private static boolean loggedFailure;

    private AnimationRig() {
    }

    /**
     * Returns the parsed COLLADA model behind a renderable, or null when the renderable is null,
     * its wrapper is missing or not loaded yet, or it holds another model format; only COLLADA
     * skeletons can be rigged.
     */
    public static ColladaModel modelOf(CellRenderable r) {
        if (r == null) {
            return null;
        }
        ModelResourceWrapper w = r.getModelWrapper();
        if (w == null || !w.isLoaded() || !w.isCollada()) {
            return null;
        }
        AbstractModelData d = w.getModelData();
        return (Object) d instanceof AbstractColladaModelData
                ? ((AbstractColladaModelData) (Object) d).getModel() : null;
    }

    /**
     * Description of one body for one tick, reused for every body; both tick methods write every
     * field before calling animate, and animate and its helpers only read it, so nothing carries
     * over from one body to the next.
     */
    private static final class Inputs {
        float x;
        float y;
        float h;
        float facing;
        float walkSpeed;
        /**
         * Scale factors that map model x, up and z to world units; lookAtLocal and prepareFootIk
         * multiply model-space offsets by them.
         */
        float scaleX;
        float scaleH;
        float scaleZ;
        /**
         * Layer 0 or above samples the surface terrain buffer, a negative layer samples the cave
         * floor.
         */
        int layer;
        boolean local;
        boolean remotePlayer;
        boolean hasTarget;
        boolean dead;
        boolean carried;
        boolean swimming;
        boolean action;
        boolean onBridge;
        /**
         * Whether this body should be posed at all; when false the rig weight fades to zero.
         */
        boolean wantRig;
        boolean lookAtLocal;
        /**
         * Camera pitch of the local player in degrees, zero for other bodies or when head look is
         * off.
         */
        float localPitch;
    }

    /**
     * Per-frame entry for a creature or remote player. It reuses prev when that was built for the
     * same model, fills Inputs from the renderable at the world's tick fraction, optionally steers
     * the render yaw toward targetYaw, then animates. The returned rig must be handed back as prev
     * next frame and passed to renderYaw, walkSpeed and solve; it is returned even when broken or
     * when no world exists yet.
     */
    public static Object tickCreature(CreatureCellRenderable c, ColladaModel m, Object prev, float targetYaw,
                                      boolean hitched) {
        Rig r = obtain(m, prev);
        // A broken rig stays broken for this model, and returning it unchanged keeps the caller on
        // the unmodified pose.
        if (r.broken) {
            return r;
        }
        try {
            World w = CellRenderable.getWorld();
            if (w == null) {
                return r;
            }
            float tf = w.getTickFraction();
            // Negative on the first call or after a gap of more than half a second; the trackers
            // are then reset to the current position and yaw so smoothed state does not sweep
            // across the jump.
            float dt = r.frameDt();
            boolean player = (Object) c instanceof PlayerCellRenderable;
            boolean carried = c.getCarrierCreature() != null;
            MovementData md = c.getMovementData();
            boolean floating = c.getCreatureData() != null && c.getCreatureData().isFloating();
            // Only bodies with walking footsteps that neither float nor are items get leg steering
            // or yaw control.
            boolean walker = md != null && md.getFootstepType() == MovementSound.MovementType.WALK && !floating
                    && !c.isItem();
            float vanillaYaw = c.getYawValue(tf);
            in.x = c.getXPosValue(tf);
            in.y = c.getYPosValue(tf);
            in.h = c.getHPosValue(tf);
            if (dt < 0f) {
                r.reset(in.x, in.y, vanillaYaw);
            }
            sampleVelocity(r, in.x, in.y, dt);
            r.isPlayer = player;
            r.locomotes = walker && !carried && !hitched && SkloGraphics.animLegSteering;
            // Controlled, carried or hitched bodies keep the game's yaw; players use the
            // turn-in-place setting, other creatures the facing setting.
            r.controlsYaw = walker && !carried && !hitched && !c.isControlled()
                    && (player ? SkloGraphics.animTurnInPlace : SkloGraphics.animCreatureFacing);
            if (r.controlsYaw) {
                float target = targetYaw;
                // Wandering creatures face where they walk
                if (!player && r.moveW > 0f && !c.hasTarget()) {
                    // Blends the target toward the walking heading by moveW: with target 0,
                    // heading 90 and moveW 0.5 the goal becomes 45, and at full speed it is the
                    // heading itself.
                    target = lerpAngle(target, r.heading, r.moveW);
                }
                // Seeds the spring from the game's yaw the first time control is taken, so the
                // body does not swing in from an old value.
                if (!r.effInit) {
                    r.effYaw.set(vanillaYaw);
                    r.effInit = true;
                }
                // Players follow within about 0.07 s with up to 900 degrees per second; creatures
                // use 0.14 s and a 220 degrees-per-second cap, so they turn visibly.
                r.effYaw.toAngle(target, player ? 0.07f : 0.14f, dt, player ? 900f : 220f);
                in.facing = r.effYaw.v;
            } else {
                // Clearing effInit makes renderYaw fall back to the game's yaw and forces a fresh
                // seed when control returns.
                r.effInit = false;
                in.facing = vanillaYaw;
            }
            in.walkSpeed = md == null ? 0f : md.getWalkSpeed();
            in.scaleX = c.getXScale();
            in.scaleH = c.getHScale();
            in.scaleZ = c.getYScale();
            in.layer = c.getLayer();
            in.local = false;
            in.remotePlayer = player;
            in.hasTarget = c.hasTarget();
            // A body that is dying or waiting to be removed after its death animation is treated
            // as dead, which switches the rig off.
            in.dead = c.getRemoveWhenDeadAnimIsDone() || c.hasDeathAnimationQueued();
            in.carried = carried || hitched;
            // A body at or below its swim height counts as swimming even when the renderable does
            // not report it.
            in.swimming = c.isSwimming() || in.h <= c.getSwimHeightModified();
            in.action = c.getCurrentAnimation() != null;
            // Being on a bridge only disables foot IK, in prepareFootIk.
            in.onBridge = c.getBridgeId() > 0L || c.isStillOnBridge();
            // Non-walking creatures fade out of the rig; players are always candidates.
            in.wantRig = walker || player;
            // Head look toward the local player only applies to non-player bodies.
            in.lookAtLocal = !player && SkloGraphics.animHeadLook;
            in.localPitch = 0f;
            animate(r, w, dt);
        } catch (Throwable t) {
            fail(r, t);
        }
        return r;
    }

    /**
     * Per-frame entry for the local player's own body. It works like tickCreature but reads
     * position, layer and camera pitch from the world. The rig never controls yaw here, and it
     * poses only while the third-person camera is on.
     */
    public static Object tickLocal(PlayerBodyRenderable b, ColladaModel m, Object prev) {
        Rig r = obtain(m, prev);
        if (r.broken) {
            return r;
        }
        try {
            World w = CellRenderable.getWorld();
            if (w == null || w.getPlayer() == null) {
                return r;
            }
            float dt = r.frameDt();
            boolean third = Options.thirdPersonCamera.value();
            // Published for localAnimName on every local tick: this model while third person and
            // the third-person body option are both on, otherwise null.
            localThirdPersonModel = third && SkloGraphics.animThirdPersonBody ? m : null;
            in.x = w.getPlayerPosX();
            in.y = w.getPlayerPosY();
            in.h = w.getPlayerPosH();
            in.facing = b.getRot();
            if (dt < 0f) {
                r.reset(in.x, in.y, in.facing);
            }
            sampleVelocity(r, in.x, in.y, dt);
            MovementData md = b.getMovementData();
            boolean carried = w.getPlayer().getCarrierCreature() != null;
            r.isPlayer = true;
            r.locomotes = SkloGraphics.animLegSteering && !carried;
            r.controlsYaw = false;
            r.effInit = false;
            in.walkSpeed = md == null ? 0f : md.getWalkSpeed();
            in.scaleX = 1f;
            in.scaleH = 1f;
            in.scaleZ = 1f;
            in.layer = w.getPlayerLayer();
            in.local = true;
            in.remotePlayer = false;
            in.hasTarget = b.hasTarget();
            in.dead = b.getRemoveWhenDeadAnimIsDone() || b.hasDeathAnimationQueued();
            // Flying counts as carried here, which switches the rig off.
            in.carried = carried || w.getPlayer().isFlying();
            in.swimming = in.h <= b.getSwimHeightModified();
            in.action = b.getCurrentAnimation() != null;
            in.onBridge = false;
            in.wantRig = third;
            in.lookAtLocal = false;
            // Camera pitch drives the local head look in animate, scaled by 0.75 and clamped.
            in.localPitch = SkloGraphics.animHeadLook ? w.getPlayerRotY() : 0f;
            animate(r, w, dt);
        } catch (Throwable t) {
            fail(r, t);
        }
        return r;
    }

    /**
     * Yaw the renderer should draw the body with: the rig's smoothed yaw when it controls yaw and
     * has seeded it and is not broken, otherwise the game's value. Any object that is not a Rig,
     * including null, passes the game's value through.
     */
    public static float renderYaw(Object rigObj, float vanillaYaw) {
        if (!(rigObj instanceof Rig)) {
            return vanillaYaw;
        }
        Rig r = (Rig) rigObj;
        return r.controlsYaw && r.effInit && !r.broken ? r.effYaw.v : vanillaYaw;
    }

    /**
     * Signed walk speed for the game's locomotion clip, taken from the step displacement dx, dy.
     * Creatures whose yaw the rig controls face their motion and so never walk backward. Otherwise
     * motion more than 115 degrees off the facing switches to backward (negative speed) until it
     * falls under 95: moving 120 off gives -sp, 100 off still gives -sp, and 90 off gives +sp
     * again.
     */
    public static float walkSpeed(Object rigObj, float vanilla, float dx, float dy, float yaw) {
        if (!(rigObj instanceof Rig)) {
            return vanilla;
        }
        Rig r = (Rig) rigObj;
        if (!r.locomotes || r.broken) {
            return vanilla;
        }
        float sp = (float) Math.sqrt(dx * dx + dy * dy);
        if (sp < 1e-6f) {
            return vanilla;
        }
        if (r.controlsYaw && !r.isPlayer) {
            r.backward = false;
            return sp;
        }
        float facing = r.controlsYaw && r.effInit ? r.effYaw.v : yaw;
        // atan2(dx, dy) measures the direction of motion with 0 along +y, the same convention as
        // heading and facing.
        float off = Math.abs(wrap(deg(Math.atan2(dx, dy)) - facing));
        if (r.backward) {
            if (off < BACKWARD_OFF) r.backward = false;
        } else if (off > BACKWARD_ON) {
            r.backward = true;
        }
        return r.backward ? -sp : sp;
    }

    /**
     * Kicks the hit spring when a tracked value falls from before to after; nothing happens when
     * before is not positive or the value did not fall. A fall of 15 or more gives full strength:
     * 30 to 24 gives drop 0.4 and reduces the velocity by 140 + 128 = 268. The twist side and
     * size, 0.25 to 0.6, are random.
     */
    public static void hit(Object rigObj, float before, float after) {
        if (!(rigObj instanceof Rig) || !SkloGraphics.animHitReactions) {
            return;
        }
        if (before <= 0f || after >= before) {
            return;
        }
        Rig r = (Rig) rigObj;
        float drop = Math.min(1f, (before - after) / 15f);
        r.hit.vel -= 140f + 320f * drop;
        r.hitTwist = (r.random.nextBoolean() ? 1f : -1f) * (0.25f + 0.35f * r.random.nextFloat());
    }

    /**
     * True when either side of a crossfade is a walk, run or swim clip, judged by the clip name's
     * prefix.
     */
    public static boolean isMoveBlend(Object from, Object to) {
        return isMoveClip(from) || isMoveClip(to);
    }

    private static boolean isMoveClip(Object anim) {
        if (!(anim instanceof ColladaAnimation)) {
            return false;
        }
        String n = ((ColladaAnimation) anim).getName();
        return n != null && (n.startsWith("walk") || n.startsWith("run") || n.startsWith("swim"));
    }

    /**
     * Eases a linear crossfade factor: move blends use f squared for a slow start, others use
     * smoothstep, so f = 0.5 gives 0.25 and 0.5 respectively. Values outside 0 to 1 are clamped,
     * and f passes through unchanged when the rig is off.
     */
    public static float easeBlend(float f, boolean move) {
        if (!SkloGraphics.useAnimationRig) {
            return f;
        }
        if (f <= 0f) {
            return 0f;
        }
        if (f >= 1f) {
            return 1f;
        }
        return move ? f * f : f * f * (3f - 2f * f);
    }

    /**
     * Moves the blend value from current toward next by the share 0.2 / time per call: with time
     * 0.5, current 1 and next 0, the result is 0.6. The time comes from the move or general blend
     * setting; at 0.01 or less the result is next itself.
     */
    public static float blendStep(float current, float next, boolean move) {
        if (!SkloGraphics.useAnimationRig) {
            return next;
        }
        float time = move ? SkloGraphics.animMoveBlendTime : SkloGraphics.animBlendTime;
        if (time <= 0.01f) {
            return next;
        }
        return current - (current - next) * (0.2f / time);
    }

    /** Strips the first-person ".p1" marker while the local body is drawn in third person. */
    public static String localAnimName(String name) {
        if (name == null || localThirdPersonModel == null) {
            return name;
        }
        // Only the first occurrence is removed, together with the three characters of the marker;
        // names without it are returned as they are.
        int i = name.indexOf(".p1");
        return i < 0 ? name : name.substring(0, i) + name.substring(i + 3);
    }

    /**
     * Suffix for local-player clip names: empty in third person, ".p1" in first person, and null
     * when the rig or the third-person body option is off, which leaves the choice to the caller.
     */
    public static String localSuffix() {
        if (SkloGraphics.useAnimationRig && SkloGraphics.animThirdPersonBody) {
            return Options.thirdPersonCamera.value() ? "" : ".p1";
        }
        return null;
    }

    /**
     * Matches by model identity; a new model instance gets a fresh rig, and all smoothed state
     * from the old one is dropped.
     */
    private static Rig obtain(ColladaModel m, Object prev) {
        if (prev instanceof Rig && ((Rig) prev).model == m) {
            return (Rig) prev;
        }
        return Rig.build(m);
    }

    /**
     * Switches off every output, so renderYaw, walkSpeed and solve all fall back to the game's
     * values for this model from now on.
     */
    private static void fail(Rig r, Throwable t) {
        r.broken = true;
        r.active = false;
        r.controlsYaw = false;
        r.locomotes = false;
        if (!loggedFailure) {
            loggedFailure = true;
            logger.log(Level.WARNING, "Animation rig disabled for one model after an error", t);
        }
    }

    /** Smoothed ground velocity, speed and heading from sampled positions. */
    private static void sampleVelocity(Rig r, float x, float y, float dt) {
        // A zero or tiny dt would divide by zero below; the sample is skipped and the stored
        // position is kept.
        if (dt <= 0.0001f) {
            return;
        }
        float jx = x - r.px;
        float jy = y - r.py;
        // A jump of more than six units is a teleport, not movement
        if (jx * jx + jy * jy > 36f) {
            r.px = x;
            r.py = y;
            r.moveW = 0f;
            r.speed = r.prevSpeed = 0f;
            r.vx = r.vy = 0f;
            return;
        }
        // Raw velocity in units per second; for example, a move of 0.05 over 1/60 s gives 3.
        float rx = (x - r.px) / dt;
        float ry = (y - r.py) / dt;
        r.px = x;
        r.py = y;
        // Exponential smoothing with a 0.1 s time constant, independent of frame rate: at dt =
        // 1/60 the blend factor is about 0.15.
        float a = 1f - (float) Math.exp(-dt / 0.1f);
        r.vx += (rx - r.vx) * a;
        r.vy += (ry - r.vy) * a;
        r.prevSpeed = r.speed;
        r.speed = (float) Math.sqrt(r.vx * r.vx + r.vy * r.vy);
        // Heading only updates above 0.05 units per second, so a standing body keeps its last
        // direction instead of following noise.
        if (r.speed > 0.05f) {
            r.heading = deg(Math.atan2(r.vx, r.vy));
        }
        // 0 below speed 0.3, 1 above 0.8 and smooth in between; a speed of 0.55 gives 0.5.
        r.moveW = smoothstep(0.3f, 0.8f, r.speed);
    }

    /**
     * Advances all smoothed state of one body by dt using the shared Inputs, then stages foot IK
     * and composes the slot rotations. It must run after sampleVelocity for the same frame,
     * because it reads speed, heading and moveW.
     */
    private static void animate(Rig r, World w, float dt) {
        if (dt <= 0f) {
            // The first frame or a long gap arrives with negative dt; one 60 Hz frame is assumed
            // so that the springs and rate divisions stay finite.
            dt = 0.016666668f;
        }
        float facing = in.facing;
        // The rig poses only bodies with a usable chain that want it and are neither dead nor
        // carried; otherwise everything fades out through the weight spring.
        boolean rigged = r.kind != KIND_NONE && in.wantRig && !in.dead && !in.carried;
        // Fades the whole rig in or out over about 0.2 s, so switching it on or off does not pop.
        r.weight.to(rigged ? 1f : 0f, 0.2f, dt);
        float bodyWeight = clamp(r.weight.v, 0f, 1f);
        float legYaw = 0f;
        // Step lifts are cleared every frame and set only while a turn-in-place step runs.
        r.stepLift[0] = r.stepLift[1] = 0f;
        if (r.kind == KIND_HUMAN && r.hasLegs && rigged && r.locomotes) {
            boolean back = in.walkSpeed < 0f;
            // Hysteresis between MOVE_START and MOVE_STOP keeps the moving flag from flickering at
            // low speed.
            r.moving = r.moving ? r.speed > MOVE_STOP : r.speed > MOVE_START;
            if (!r.legsInit) {
                r.legs.set(facing);
                r.faceU = facing;
                r.legsInit = true;
            }
            // Unwrapped facing, shifted back by whole turns before it grows large
            float fu = r.faceU + wrap(facing - r.faceU);
            // Beyond ten turns, both the facing and the leg yaw move back by the same whole turns:
            // 3700 becomes 100, and the twist between them is unchanged.
            if (fu > 3600f || fu < -3600f) {
                float shift = 360f * Math.round(fu / 360f);
                fu -= shift;
                r.legs.v -= shift;
            }
            r.faceU = fu;
            float twist = r.legs.v - fu;
            boolean flipped = false;
            // A twist past 195 degrees is taken the other way round by a full turn; flipped tells
            // the counter-rotation below to absorb the jump.
            if (twist > TWIST_FLIP || twist < -TWIST_FLIP) {
                float shift = 360f * Math.signum(twist);
                twist -= shift;
                r.legs.v -= shift;
                flipped = true;
            }
            if (r.moving) {
                r.stepping = false;
                // Legs aim at the travel direction relative to the facing, capped at 105 degrees.
                // When walking backward they aim opposite: facing 0 with heading 170 gives 170 -
                // 180 = -10.
                float rel = wrap(r.heading - facing);
                if (back) {
                    rel = wrap(rel - 180f);
                }
                rel = clamp(rel, -LEG_MAX, LEG_MAX);
                r.legs.to(fu + rel, 0.13f, dt, 560f);
            } else if (!SkloGraphics.animTurnInPlace) {
                r.stepping = false;
                r.legs.to(fu, 0.08f, dt);
            } else {
                boolean align = in.hasTarget || in.action;
                float trigger = in.hasTarget ? TURN_THRESHOLD_COMBAT : TURN_THRESHOLD_ACTION;
                // A step starts only when the body is aligning to a target or action and the twist
                // exceeds its threshold. For a twist of 90 the step lasts 0.32 + 0.34 * 0.64 =
                // about 0.54 s, uses three steps because the twist is 70 or more, leads with foot
                // 1 because the twist is positive, and lifts 0.075.
                if (!r.stepping && align && Math.abs(twist) > trigger) {
                    r.stepping = true;
                    r.stepT = 0f;
                    r.stepFrom = twist;
                    float a = Math.abs(twist);
                    r.stepDur = 0.32f + 0.34f * Math.min(1f, a / 140f);
                    r.stepCount = a < 70f ? 2 : 3;
                    r.stepLead = twist < 0f ? 0 : 1;
                    r.stepHeight = 0.075f * smoothstep(12f, 60f, a);
                }
                if (r.stepping) {
                    float before = r.legs.v;
                    r.stepT = Math.min(r.stepDur, r.stepT + dt);
                    float p = r.stepT / r.stepDur;
                    // Legs travel from the starting twist to zero along smootherstep; the velocity
                    // is written back so a later spring move continues without a jolt.
                    r.legs.v = fu + r.stepFrom * (1f - smootherstep(p));
                    r.legs.vel = (r.legs.v - before) / dt;
                    // Each step lifts one foot in a half-sine, alternating from the lead foot
                    float seg = p * r.stepCount;
                    // Index of the current step: at p = 0.5 with three steps, seg is 1.5, k is 1
                    // and the lift is the full height, on foot (lead + 1) & 1.
                    int k = Math.min(r.stepCount - 1, (int) seg);
                    float lift = r.stepHeight * (float) Math.sin(Math.PI * clamp(seg - k, 0f, 1f));
                    r.stepLift[(r.stepLead + k) & 1] = lift;
                    // At the end the legs are snapped exactly under the facing and stepping stops.
                    if (p >= 1f) {
                        r.stepping = false;
                        r.legs.set(fu);
                    }
                } else {
                    // When idle and not stepping, the legs hold their twist until a new step is
                    // triggered.
                    r.legs.vel = 0f;
                }
            }
            legYaw = r.legs.v - fu;
            // While swimming and moving, up to 75 percent of the counter-twist is let go in
            // compose.
            r.swimLoose.to(in.swimming && r.moving ? 0.75f : 0f, 0.3f, dt);
            float counterTarget = clamp(legYaw, -TWIST_HARD, TWIST_HARD);
            // On a flip, the offset is set so that counter + offset equals the old rendered value;
            // the offset then decays to zero over about 0.16 s.
            if (flipped) {
                r.counterOff.v = r.counter.v - counterTarget;
            }
            r.counterOff.to(0f, 0.16f, dt, 450f);
            r.counter.set(counterTarget + r.counterOff.v);
        } else {
            // Without leg steering the legs sit under the facing; legsInit stays true for the
            // human rig so that steering resumes from an aligned state.
            r.faceU = facing;
            r.counter.set(0f);
            r.counterOff.set(0f);
            r.swimLoose.set(0f);
            r.legs.set(facing);
            r.legsInit = r.kind == KIND_HUMAN;
            r.moving = false;
            r.stepping = false;
        }

        // The human rig measures turning from the legs, so lean follows the legs rather than the
        // upper body.
        float headingSrc = r.kind == KIND_HUMAN ? r.legs.v : facing;
        if (!r.turnInit) {
            r.prevTurnSrc = headingSrc;
            r.turnInit = true;
        }
        float rawRate = wrap(headingSrc - r.prevTurnSrc) / dt;
        r.prevTurnSrc = headingSrc;
        // Turn rate in degrees per second, capped at 720 either way and smoothed with a 0.1 s time
        // constant.
        r.turnRate += (clamp(rawRate, -720f, 720f) - r.turnRate) * (1f - (float) Math.exp(-dt / 0.1f));
        float leanTarget = 0f;
        if (SkloGraphics.animLean && rigged && !in.swimming) {
            // Bank angle of a turn at this speed
            float bank = deg(Math.atan(r.speed * Math.toRadians(r.turnRate) / 9.81)) * 0.8f;
            float limit = r.kind == KIND_HUMAN ? 12f : 7f;
            leanTarget = -clamp(bank, -limit, limit) * r.moveW;
        }
        r.lean.to(leanTarget, 0.12f, dt);

        float raw = (r.speed - r.prevSpeed) / dt;
        r.accel += (clamp(raw, -40f, 40f) - r.accel) * (1f - (float) Math.exp(-dt / 0.15f));
        // Cosine of the angle between travel and facing, so that speeding up while walking
        // backward pitches the other way; standing counts as fully forward.
        float along = r.moving ? (float) Math.cos(Math.toRadians(wrap(r.heading - facing))) : 1f;
        float accelTarget = SkloGraphics.animLean && rigged && !in.swimming && r.kind == KIND_HUMAN
                ? clamp(r.accel * 1.6f * along, -5f, 7f) : 0f;
        r.accelPitch.to(accelTarget, 0.15f, dt);

        float bendTarget = 0f;
        // A quadruped bends toward the turn: at 90 degrees per second the bend is 9.9, scaled from
        // 40 percent when standing to 100 percent at full speed.
        if (r.kind == KIND_QUADRUPED && rigged && SkloGraphics.animLean) {
            bendTarget = clamp(r.turnRate * 0.11f, -18f, 18f) * (0.4f + 0.6f * r.moveW);
        }
        r.bend.to(bendTarget, 0.12f, dt);

        // With no look source the targets keep the current yaw and pitch, so only the weight fades
        // and the head does not swing back first.
        float lookW = 0f;
        float lookYawT = r.lookYaw.v;
        float lookPitchT = r.lookPitch.v;
        if (rigged && in.local && SkloGraphics.animHeadLook) {
            lookW = 1f;
            lookYawT = 0f;
            // The local head pitches with the camera at 75 percent, between -32 and 40 degrees.
            lookPitchT = clamp(in.localPitch * 0.75f, -32f, 40f);
        } else if (rigged && in.lookAtLocal && r.chain.length > 0) {
            float[] look = lookAtLocal(r, w, facing, dt);
            if (look != null) {
                lookW = look[0];
                lookYawT = look[1];
                lookPitchT = look[2];
            }
        }
        r.lookW.to(lookW, 0.35f, dt);
        r.lookYaw.to(lookYawT, 0.18f, dt);
        r.lookPitch.to(lookPitchT, 0.18f, dt);

        // Hit reaction: damped oscillator, integrated in four substeps
        float sub = dt / 4f;
        // Stiffness 260 with damping 12 gives a recoil that rings and decays over a fraction of a
        // second; four substeps keep each integration step at a quarter of dt.
        for (int i = 0; i < 4; i++) {
            float acc = -260f * r.hit.v - 12f * r.hit.vel;
            r.hit.vel += acc * sub;
            r.hit.v += r.hit.vel * sub;
        }
        // Clamped to 22 degrees either way and zeroed while unrigged, so a hit on an unposed body
        // never shows up later.
        r.hit.v = clamp(r.hit.v, -22f, 22f);
        if (!rigged) {
            r.hit.v = 0f;
            r.hit.vel = 0f;
        }
        // Foot IK reads the foot positions the previous solve recorded, so it always works one
        // frame behind the pose.
        prepareFootIk(r, w, facing, dt, rigged, bodyWeight);
        compose(r, bodyWeight, legYaw);
    }

    /**
     * Shared result array, overwritten on every call; callers must read it before the next call.
     */
    private static float[] lookResult = new float[3];

    /** Head look toward the local player; returns weight, yaw and pitch. */
    private static float[] lookAtLocal(Rig r, World w, float facing, float dt) {
        // The default result has weight 0 and the current yaw and pitch, so early returns only
        // fade the look out.
        float[] out = lookResult;
        out[0] = 0f;
        out[1] = r.lookYaw.v;
        out[2] = r.lookPitch.v;
        // Bodies in combat, busy with an action, moving briskly or swimming do not look around.
        if (in.hasTarget || in.action || r.moveW > 0.6f || in.swimming) {
            return out;
        }
        // The head joint's bind matrix holds the total that the last solve wrote, so this is the
        // head position in model space from the previous frame.
        Joint head = r.chain[r.chain.length - 1];
        Matrix4f hm = head.getBindMatrix();
        float hx = hm.m03 * in.scaleX;
        float hy = hm.m13 * in.scaleH;
        float hz = hm.m23 * in.scaleZ;
        double fr = Math.toRadians(facing);
        float cos = (float) Math.cos(fr), sin = (float) Math.sin(fr);
        // Model x and z are scaled and rotated by the facing into world x and y; model up becomes
        // world height.
        float wx = in.x + cos * hx + sin * hz;
        float wy = in.y - sin * hx + cos * hz;
        float wh = in.h + hy;
        float tx = w.getPlayerPosX();
        float ty = w.getPlayerPosY();
        // The look aims 1.5 units above the local player's position.
        float th = w.getPlayerPosH() + 1.5f;
        float dx = tx - wx, dy = ty - wy, dh = th - wh;
        float horiz = (float) Math.sqrt(dx * dx + dy * dy);
        float dist = (float) Math.sqrt(horiz * horiz + dh * dh);
        float maxDist = SkloGraphics.animLookDistance;
        // Targets closer than 0.6 or more than one unit past the look distance end any interest at
        // once.
        if (dist < 0.6f || dist > maxDist + 1f) {
            r.interested = false;
            return out;
        }
        float rel = wrap(deg(Math.atan2(dx, dy)) - facing);
        // Positive pitch means looking down, because a target above gives a negative angle.
        float pitch = deg(Math.atan2(-dh, horiz));
        r.interestTimer -= dt;
        // Human rigs within 3 units always look; otherwise interest toggles on a timer, lasting 4
        // to 10 s when interested and 2 to 7 s when not.
        if (r.kind == KIND_HUMAN && dist < 3f) {
            r.interested = true;
        } else if (r.interestTimer <= 0f) {
            r.interested = !r.interested;
            r.interestTimer = r.interested ? 4f + 6f * r.random.nextFloat() : 2f + 5f * r.random.nextFloat();
        }
        if (!r.interested) {
            return out;
        }
        // With a look distance of 10, the weight is full up to 8.5 and zero past 11; it also fades
        // out for targets between 100 and 125 degrees behind the facing.
        float fade = 1f - smoothstep(maxDist - 1.5f, maxDist + 1f, dist);
        fade *= 1f - smoothstep(100f, 125f, Math.abs(rel));
        out[0] = fade;
        float yawMax = r.kind == KIND_HUMAN ? 70f : 60f;
        out[1] = clamp(rel, -yawMax, yawMax);
        out[2] = clamp(pitch, -30f, 35f);
        return out;
    }

    /**
     * Samples the ground under the body centre and both feet, then stages foot IK: a root drop, a
     * lift per foot and a ground-alignment rotation per foot, all in model space. It relies on the
     * foot positions the previous solve recorded, so nothing happens until a solve has set
     * footValid; reset clears that flag.
     */
    private static void prepareFootIk(Rig r, World w, float facing, float dt, boolean rigged, float bodyWeight) {
        boolean want = rigged && SkloGraphics.animFootIK && r.kind == KIND_HUMAN && r.hasLegs && r.footValid
                && !in.swimming && !in.onBridge && !in.carried;
        float g0 = 0f, g1 = 0f, gc = 0f;
        float[] n0 = r.normal0;
        float[] n1 = r.normal1;
        if (want) {
            double fr = Math.toRadians(facing);
            float cos = (float) Math.cos(fr), sin = (float) Math.sin(fr);
            // The centre must be on a valid part of the height buffer, and the body must be within
            // 0.2 of the ground, so jumping or falling bodies get no IK.
            if (!groundValid(w, in.x, in.y)) {
                want = false;
            }
            if (want) {
                gc = ground(w, in.x, in.y);
                if (Math.abs(in.h - gc) > 0.2f) {
                    want = false;
                }
            }
            if (want) {
                // Foot offsets are scaled and turned by the facing into world positions, the same
                // mapping as the head in lookAtLocal.
                float f0x = r.footModel[0] * in.scaleX;
                float f0z = r.footModel[2] * in.scaleZ;
                float f1x = r.footModel[3] * in.scaleX;
                float f1z = r.footModel[5] * in.scaleZ;
                float x0 = in.x + cos * f0x + sin * f0z;
                float y0 = in.y - sin * f0x + cos * f0z;
                float x1 = in.x + cos * f1x + sin * f1z;
                float y1 = in.y - sin * f1x + cos * f1z;
                if (groundValid(w, x0, y0) && groundValid(w, x1, y1)) {
                    // Ground heights are taken relative to the ground under the centre, so a flat
                    // slope under both feet gives zero.
                    g0 = ground(w, x0, y0) - gc;
                    g1 = ground(w, x1, y1) - gc;
                    normal(w, x0, y0, n0);
                    normal(w, x1, y1, n1);
                    toModel(n0, cos, sin);
                    toModel(n1, cos, sin);
                } else {
                    want = false;
                }
            }
        }
        // IK strength follows the body weight and drops by up to 45 percent at full movement,
        // where feet spend more time in the air.
        float ikTarget = want ? bodyWeight * (1f - 0.45f * r.moveW) : 0f;
        r.ikW.to(ikTarget, 0.15f, dt);
        float d0 = clamp(g0, -IK_MAX, IK_MAX);
        float d1 = clamp(g1, -IK_MAX, IK_MAX);
        // The body drops to the lower foot; the higher foot lifts
        float drop = Math.min(0f, Math.min(d0, d1));
        if (want) {
            r.ikDrop.to(drop, 0.07f, dt);
            r.ikLift[0].to(d0 - drop, 0.06f, dt);
            r.ikLift[1].to(d1 - drop, 0.06f, dt);
        } else {
            r.ikDrop.to(0f, 0.1f, dt);
            r.ikLift[0].to(0f, 0.1f, dt);
            r.ikLift[1].to(0f, 0.1f, dt);
        }
        float k = clamp(r.ikW.v, 0f, 1f);
        // Dividing by the height scale turns world offsets into model units; scales of 0.01 or
        // less are treated as 1 to avoid blowing up.
        float sh = in.scaleH > 0.01f ? in.scaleH : 1f;
        r.ikDropModel = r.ikDrop.v * k / sh;
        // Turn-in-place step lifts go through the same leg IK and are added on top of the ground
        // lift.
        float step0 = rigged && !in.swimming ? r.stepLift[0] * bodyWeight / sh : 0f;
        float step1 = rigged && !in.swimming ? r.stepLift[1] * bodyWeight / sh : 0f;
        r.ikLiftModel[0] = Math.max(0f, r.ikLift[0].v * k / sh) + step0;
        r.ikLiftModel[1] = Math.max(0f, r.ikLift[1].v * k / sh) + step1;
        // The && binds tighter than ||, so any foot lift alone also switches IK on.
        r.ikOn = r.hasLegs && (k > 0.001f && Math.abs(r.ikDropModel) > 0.0001f || r.ikLiftModel[0] > 0.0001f
                || r.ikLiftModel[1] > 0.0001f);
        for (int i = 0; i < 2; i++) {
            float[] n = i == 0 ? n0 : n1;
            // Feet tilt toward the ground normal by up to 60 percent of its slope, scaled by the
            // IK strength; without IK they get the identity rotation.
            float s = want ? 0.6f * k : 0f;
            alignUp(n, s, r.footAlign, i * 9);
        }
    }

    /**
     * Surface bodies test the near terrain buffer, cave bodies the cave buffer; a missing buffer
     * counts as invalid.
     */
    private static boolean groundValid(World w, float x, float y) {
        if (in.layer >= 0) {
            return w.getNearTerrainBuffer() != null && w.getNearTerrainBuffer().isValid(x, y);
        }
        return w.getCaveBuffer() != null && w.getCaveBuffer().isValid(x, y);
    }

    /**
     * Does no checks itself; callers first confirm the point with groundValid.
     */
    private static float ground(World w, float x, float y) {
        return in.layer >= 0 ? w.getNearTerrainBuffer().getInterpolatedHeight(x, y)
                : w.getCaveBuffer().getInterpolatedFloor(x, y);
    }

    /**
     * Fills out with the ground normal at the point in (x, z, up) order, which toModel expects.
     */
    private static void normal(World w, float x, float y, float[] out) {
        if (in.layer >= 0) {
            w.getNearTerrainBuffer().getRealNormal(x, y, out);
        } else {
            w.getCaveBuffer().getNormal(x, y, out);
        }
    }

    /** World normal (x, z, up) into model space; steep or degenerate normals become straight up. */
    private static void toModel(float[] n, float cos, float sin) {
        float rx = n[0];
        float rz = n[1];
        float ry = n[2];
        float len = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        // Normals whose up part is at most 0.2 of their length, a slope steeper than about 78
        // degrees, fall back to straight up.
        if (len < 1e-5f || ry <= 0.2f * len) {
            n[0] = 0f;
            n[1] = 1f;
            n[2] = 0f;
            return;
        }
        rx /= len;
        ry /= len;
        rz /= len;
        // Rotates by the facing into the model frame, the inverse of the model-to-world turn used
        // in lookAtLocal and prepareFootIk.
        n[0] = cos * rx - sin * rz;
        n[1] = ry;
        n[2] = sin * rx + cos * rz;
    }

    /** Rotation tilting up toward n by share s, at most 30 degrees. */
    private static void alignUp(float[] n, float s, float[] out, int o) {
        // The axis is up crossed with n, so rotating about it carries up toward n; flat ground
        // gives a zero axis and the identity. A 20-degree slope with s = 0.6 gives 12 degrees.
        float ax = n[2];
        float az = -n[0];
        float sl = (float) Math.sqrt(ax * ax + az * az);
        if (s <= 0f || sl < 1e-5f) {
            identity(out, o);
            return;
        }
        float angle = (float) Math.acos(clamp(n[1], -1f, 1f)) * s;
        angle = Math.min(angle, (float) Math.toRadians(30.0));
        axisAngle(ax / sl, 0f, az / sl, angle, out, o);
    }

    /** Turns the smoothed state into per-slot rotations. */
    static void compose(Rig r, float bodyWeight, float legYaw) {
        int n = r.chain.length;
        float[] yaw = r.yawA;
        float[] pitch = r.pitchA;
        float[] roll = r.rollA;
        // All slot angles start from zero each frame, so the rotations never accumulate across
        // frames.
        for (int i = 0; i < r.slotCount; i++) {
            yaw[i] = 0f;
            pitch[i] = 0f;
            roll[i] = 0f;
        }
        float lookW = clamp(r.lookW.v, 0f, 1f) * bodyWeight;
        float hit = r.hit.v * bodyWeight;
        float lean = r.lean.v * bodyWeight;
        if (r.kind == KIND_HUMAN) {
            // Swimming lets go of up to 75 percent of the counter-twist.
            float keep = 1f - clamp(r.swimLoose.v, 0f, 0.75f);
            // The root turns by the leg yaw, and the chain turns back by the counter-twist so the
            // upper body stays on the facing.
            yaw[0] += legYaw * bodyWeight;
            // The upper body counter-twists against the legs, spine first, then neck and head
            float twist = r.counter.v * bodyWeight * keep;
            float amount = Math.min(Math.abs(twist), TWIST_HARD);
            // For a twist of 100 the spine takes max(min(55, 70), 5) = 55 and neck and head 45;
            // for 160 the spine takes max(70, 65) = 70 and neck and head 90.
            float spine = r.spineCount == 0 ? 0f
                    : Math.max(Math.min(amount * SPINE_SHARE, SPINE_MAX), amount - UPPER_MAX);
            float upper = (amount - spine) * Math.signum(twist);
            spine *= Math.signum(twist);
            for (int i = 0; i < n; i++) {
                int s = i + 1;
                yaw[s] -= spine * r.spineW[i] + upper * r.upperW[i];
                yaw[s] += r.lookYaw.v * lookW * r.lookYawW[i];
                pitch[s] += r.lookPitch.v * lookW * r.lookPitchW[i];
                pitch[s] += r.accelPitch.v * bodyWeight * r.torsoW[i];
                roll[s] += lean * 0.55f * r.torsoW[i];
                // Torso joints take half their torso weight of the recoil; neck joints share 0.2
                // and the head takes 0.3.
                pitch[s] += hit
                        * (i < r.neck ? 0.5f * r.torsoW[i] : (i == n - 1 ? 0.3f : 0.2f / Math.max(1, n - 1 - r.neck)));
                yaw[s] += hit * r.hitTwist * 0.6f * r.torsoW[i];
            }
            // Lean roll is split between the root (45 percent) and the torso (55 percent).
            roll[0] += lean * 0.45f;
        } else if (r.kind == KIND_QUADRUPED) {
            float bend = r.bend.v * bodyWeight;
            for (int i = 0; i < n; i++) {
                int s = i + 1;
                yaw[s] += bend * r.bendW[i];
                yaw[s] += r.lookYaw.v * lookW * r.lookYawW[i];
                pitch[s] += r.lookPitch.v * lookW * r.lookPitchW[i];
                pitch[s] += hit * r.lookPitchW[i];
                yaw[s] += hit * r.hitTwist * 0.5f * r.lookYawW[i];
            }
            for (int i = 0; i < r.tail.length; i++) {
                // The tail bends against the body, 60 percent of the bend spread evenly over its
                // joints.
                yaw[n + 1 + i] -= bend * 0.6f / r.tail.length;
            }
            roll[0] += lean;
        }
        // Yaw accumulates down the chain; each slot gets its yaw relative to its parent
        boolean any = false;
        // Each slot stores its cumulative yaw c, and slotRotation takes the parent's cumulative
        // yaw back out, so pitch and roll act in the yawed frame rather than the animated one.
        float c0 = yaw[0];
        any |= slotRotation(r, 0, 0f, c0);
        float c = c0;
        for (int i = 0; i < n; i++) {
            float prev = c;
            c += yaw[i + 1];
            any |= slotRotation(r, i + 1, prev, c);
        }
        float ct = c0;
        for (int i = 0; i < r.tail.length; i++) {
            float prev = ct;
            ct += yaw[n + 1 + i];
            any |= slotRotation(r, n + 1 + i, prev, ct);
        }
        // With foot IK on, solve must still run to record foot positions even when no rotation
        // applies; otherwise footValid would never be set.
        boolean sampling = r.hasLegs && SkloGraphics.animFootIK;
        r.active = bodyWeight > 0.001f && (any || r.ikOn || sampling);
    }

    /**
     * Builds Ry(c) * Rx(p) * Rz(roll) * Ry(-cPrev) into the slot's part of rot; changes under 0.01
     * degrees are skipped and the slot is flagged off, so update leaves that joint as animated.
     */
    private static boolean slotRotation(Rig r, int s, float cPrev, float c) {
        float p = r.pitchA[s];
        float rl = r.rollA[s];
        boolean on = Math.abs(c - cPrev) > 0.01f || Math.abs(p) > 0.01f || Math.abs(rl) > 0.01f;
        r.rotOn[s] = on;
        if (!on) {
            return false;
        }
        rotY(c, m3a);
        rotX(p, m3b);
        mul(m3a, 0, m3b, 0, m3c, 0);
        rotZ(rl, m3b);
        mul(m3c, 0, m3b, 0, m3a, 0);
        rotY(-cPrev, m3b);
        mul(m3a, 0, m3b, 0, r.rot, s * 9);
        return true;
    }

    /**
     * Rebuilds every joint's world matrix from the root with the staged rotations and the leg IK.
     * It returns false whenever the caller should keep its own pose: not a rig, rig globally off,
     * inactive, broken, or a root other than the one the rig was built for. Knee and foot flags
     * are cleared first because solveLeg sets them in this same pass.
     */
    public static boolean solve(Object rigObj, Joint root) {
        if (!(rigObj instanceof Rig) || !SkloGraphics.useAnimationRig) {
            return false;
        }
        Rig r = (Rig) rigObj;
        if (!r.active || r.broken || root == null || root != r.root) {
            return false;
        }
        try {
            r.kneeOn[0] = r.kneeOn[1] = false;
            r.footOn[0] = r.footOn[1] = false;
            update(r, root, null);
            return true;
        } catch (Throwable t) {
            fail(r, t);
            return false;
        }
    }

    /**
     * Depth-first walk in which each joint's total is the parent total times its local matrix; leg
     * knees and feet are visited after their thigh in the same walk, so the rotations staged by
     * solveLeg are ready when those joints come up.
     */
    private static void update(Rig r, Joint j, Matrix4f parent) {
        Matrix4f local = j.getForwardKinematicsMatrix();
        Matrix4f total = j.getForwardKinematicsMatrixTotal();
        local.setIdentity();
        total.setIdentity();
        Matrix4f anim = j.getAnimationMatrix();
        if (parent == null) {
            // An animated root is remembered; when a frame leaves the root at identity, the last
            // remembered matrix is used, or the original bind matrix before any was seen.
            if (!anim.isIdentity()) {
                local.set(anim);
                total.set(anim);
                r.rootBase.set(anim);
                r.rootBaseValid = true;
            } else {
                total.set(r.rootBaseValid ? r.rootBase : j.getOriginalBindMatrix());
            }
            if (r.ikOn) {
                // The IK drop lowers the whole skeleton by shifting the root's up translation.
                total.m13 += r.ikDropModel;
            }
        } else if (!anim.isIdentity()) {
            local.set(anim);
            parent.mult(local, total);
        } else if (j.getBindmatrixOffset() != null) {
            local.set(j.getBindmatrixOffset());
            parent.mult(local, total);
        } else {
            total.set(parent);
        }
        // Only joints with a slot and a non-trivial rotation are turned; the rotation changes
        // orientation while keeping the joint's position, and children inherit it through the
        // parent total.
        Integer s = r.slots.get(j);
        if (s != null && r.rotOn[s.intValue()]) {
            applyRot(r.rot, s.intValue() * 9, total);
        }
        if (r.hasLegs) {
            if (j == r.legTop[0]) {
                solveLeg(r, 0, total);
            } else if (j == r.legTop[1]) {
                solveLeg(r, 1, total);
            } else if (j == r.legMid[0]) {
                if (r.kneeOn[0]) applyRot(r.kneeRot, 0, total);
            } else if (j == r.legMid[1]) {
                if (r.kneeOn[1]) applyRot(r.kneeRot, 9, total);
            } else if (j == r.legEnd[0]) {
                if (r.footOn[0]) applyRot(r.footRot, 0, total);
            } else if (j == r.legEnd[1] && r.footOn[1]) {
                applyRot(r.footRot, 9, total);
            }
        }
        // The result is written into the joint's bind matrix, which is also where lookAtLocal
        // reads the head position on the next frame.
        j.getBindMatrix().set(total);
        List<Joint> kids = j.getChildList();
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                Joint k = kids.get(i);
                if (k != null) {
                    update(r, k, total);
                }
            }
        }
    }

    /**
     * Same choice of local matrix as update: animation, then bind offset, then identity.
     */
    private static void localOf(Joint j, Matrix4f out) {
        Matrix4f anim = j.getAnimationMatrix();
        if (!anim.isIdentity()) {
            out.set(anim);
        } else if (j.getBindmatrixOffset() != null) {
            out.set(j.getBindmatrixOffset());
        } else {
            out.setIdentity();
        }
    }

    /** Two-bone IK raising the foot of leg i by its staged lift; also records the foot position. */
    private static void solveLeg(Rig r, int i, Matrix4f thigh) {
        // Carries the animated local matrices down from the thigh to get knee (tmpB) and foot
        // (tmpC) in model space before any IK is applied.
        localOf(r.legMid[i], r.tmpA);
        thigh.mult(r.tmpA, r.tmpB);
        localOf(r.legEnd[i], r.tmpA);
        r.tmpB.mult(r.tmpA, r.tmpC);
        float ax = thigh.m03, ay = thigh.m13, az = thigh.m23;
        float bx = r.tmpB.m03, by = r.tmpB.m13, bz = r.tmpB.m23;
        float cx = r.tmpC.m03, cy = r.tmpC.m13, cz = r.tmpC.m23;
        r.footModel[i * 3] = cx;
        // The drop is subtracted so prepareFootIk samples ground under the undropped foot.
        r.footModel[i * 3 + 1] = cy - (r.ikOn ? r.ikDropModel : 0f);
        r.footModel[i * 3 + 2] = cz;
        r.footValid = true;
        if (!r.ikOn) {
            return;
        }
        float lift = r.ikLiftModel[i];
        float[] w = r.ikWork;
        float tx = cx;
        float ty = cy + lift;
        float tz = cz;
        float lab = dist(ax, ay, az, bx, by, bz);
        float lcb = dist(bx, by, bz, cx, cy, cz);
        float lac = dist(ax, ay, az, cx, cy, cz);
        // A zero-length bone or a foot sitting on the hip cannot be solved; the leg stays as
        // animated.
        if (lab < 0.0001f || lcb < 0.0001f || lac < 0.0001f) {
            return;
        }
        float eps = 0.001f * (lab + lcb);
        // Reach is kept just inside the full leg length, so the cosines below stay defined and the
        // knee never locks straight.
        float lat = clamp(dist(ax, ay, az, tx, ty, tz), eps, lab + lcb - eps);
        float acx = cx - ax, acy = cy - ay, acz = cz - az;
        float abx = bx - ax, aby = by - ay, abz = bz - az;
        float atx = tx - ax, aty = ty - ay, atz = tz - az;
        float ac_ab_0 = angle(acx, acy, acz, abx, aby, abz);
        float ba_bc_0 = angle(-abx, -aby, -abz, cx - bx, cy - by, cz - bz);
        float ac_at_0 = angle(acx, acy, acz, atx, aty, atz);
        // Law of cosines for the new hip and knee angles
        float ac_ab_1 = (float) Math.acos(clamp((lcb * lcb - lab * lab - lat * lat) / (-2f * lab * lat), -1f, 1f));
        float ba_bc_1 = (float) Math.acos(clamp((lat * lat - lab * lab - lcb * lcb) / (-2f * lab * lcb), -1f, 1f));
        // The bend axis is the normal of the plane through hip, knee and foot.
        cross(acx, acy, acz, abx, aby, abz, w, 0);
        if (len(w, 0) < 0.001f * lab * lac) {
            // Straight leg: bend around the axis across the leg yaw
            double lr = Math.toRadians(r.yawA[0]);
            cross(acx, acy, acz, (float) Math.sin(lr), 0f, (float) Math.cos(lr), w, 0);
        }
        if (!normalize(w, 0)) {
            return;
        }
        float[] r0 = r.ikR0;
        float[] r1 = r.ikR1;
        float[] r2 = r.ikR2;
        float[] q = r.ikQ;
        float[] t = r.ikT;
        // r0 changes the hip angle and r1 the knee angle about the bend axis, and r2 swings the
        // leg from the current foot direction toward the target; q = r2 * r0 is the thigh's
        // rotation and t = q * r1 the shin's.
        axisAngle(w[0], w[1], w[2], ac_ab_1 - ac_ab_0, r0, 0);
        axisAngle(w[0], w[1], w[2], ba_bc_1 - ba_bc_0, r1, 0);
        cross(acx, acy, acz, atx, aty, atz, w, 3);
        if (normalize(w, 3)) {
            axisAngle(w[3], w[4], w[5], ac_at_0, r2, 0);
        } else {
            identity(r2, 0);
        }
        mul(r2, 0, r0, 0, q, 0);
        mul(q, 0, r1, 0, t, 0);
        float bdx = abx, bdy = aby, bdz = abz;
        float nbx = ax + q[0] * bdx + q[1] * bdy + q[2] * bdz;
        float nby = ay + q[3] * bdx + q[4] * bdy + q[5] * bdz;
        float nbz = az + q[6] * bdx + q[7] * bdy + q[8] * bdz;
        float cdx = cx - bx, cdy = cy - by, cdz = cz - bz;
        float ncx = nbx + t[0] * cdx + t[1] * cdy + t[2] * cdz;
        float ncy = nby + t[3] * cdx + t[4] * cdy + t[5] * cdz;
        float ncz = nbz + t[6] * cdx + t[7] * cdy + t[8] * cdz;
        // Keep the solve only if it brings the foot closer to the target
        float before = dist(cx, cy, cz, tx, ty, tz);
        float after = dist(ncx, ncy, ncz, tx, ty, tz);
        // The negated test also rejects NaN distances, which leaves the leg as animated.
        if (!(after <= before + 0.0001f)) {
            return;
        }
        // The thigh gets q. The knee joint already inherits q, so it gets q * r1 * transpose(q) to
        // end up at t in total. The foot gets footAlign * transpose(t), which cancels the leg
        // rotation it inherits and leaves only the ground tilt.
        applyRot(q, 0, thigh);
        transpose(q, 0, r.ikQt, 0);
        mul(q, 0, r1, 0, r.ikT2, 0);
        mul(r.ikT2, 0, r.ikQt, 0, r.kneeRot, i * 9);
        r.kneeOn[i] = true;
        transpose(t, 0, r.ikT2, 0);
        mul(r.footAlign, i * 9, r.ikT2, 0, r.footRot, i * 9);
        r.footOn[i] = true;
    }

    /** Pre-multiplies the rotation part of t by the 3x3 matrix q at offset o. */
    private static void applyRot(float[] q, int o, Matrix4f t) {
        float a00 = t.m00, a01 = t.m01, a02 = t.m02;
        float a10 = t.m10, a11 = t.m11, a12 = t.m12;
        float a20 = t.m20, a21 = t.m21, a22 = t.m22;
        t.m00 = q[o] * a00 + q[o + 1] * a10 + q[o + 2] * a20;
        t.m01 = q[o] * a01 + q[o + 1] * a11 + q[o + 2] * a21;
        t.m02 = q[o] * a02 + q[o + 1] * a12 + q[o + 2] * a22;
        t.m10 = q[o + 3] * a00 + q[o + 4] * a10 + q[o + 5] * a20;
        t.m11 = q[o + 3] * a01 + q[o + 4] * a11 + q[o + 5] * a21;
        t.m12 = q[o + 3] * a02 + q[o + 4] * a12 + q[o + 5] * a22;
        t.m20 = q[o + 6] * a00 + q[o + 7] * a10 + q[o + 8] * a20;
        t.m21 = q[o + 6] * a01 + q[o + 7] * a11 + q[o + 8] * a21;
        t.m22 = q[o + 6] * a02 + q[o + 7] * a12 + q[o + 8] * a22;
    }

    // --- per-model solver state ---

    static final class Rig {
        final ColladaModel model;
        final int kind;
        final Joint root;

        /** Joints from below the root up to the head; {@link #neck} indexes the first neck joint. */
        final Joint[] chain;
        /**
         * Index of the first neck joint; it stays at the head's index when no neck joint is found.
         */
        final int neck;
        /** Tail joints from the root's tail child down, at most eight; empty when there is none. */
        final Joint[] tail;

        /** Human rig only; set only when both legs were found. */
        final Joint[] legTop = new Joint[2];
        final Joint[] legMid = new Joint[2];
        final Joint[] legEnd = new Joint[2];
        final boolean hasLegs;

        // --- output staging ---

        /** Joint to pose slot: root at 0, then the chain, then the tail. */
        final IdentityHashMap<Joint, Integer> slots = new IdentityHashMap<Joint, Integer>();
        /**
         * One root slot, then one per chain joint, then one per tail joint.
         */
        final int slotCount;

        /**
         * Row-major 3x3 rotation per slot at offset slot * 9, filled by slotRotation; rotOn marks
         * the slots update should apply.
         */
        final float[] rot;
        final boolean[] rotOn;
        // degrees, per slot
        final float[] yawA, pitchA, rollA;
        // per-chain-joint weights, from weights()
        final float[] spineW, upperW, lookYawW, lookPitchW, torsoW, bendW;
        /** Number of torso joints sharing the counter-twist. */
        int spineCount;

        /**
         * Seeded per rig, so bodies sharing a model still pick different interest times and hit
         * twists.
         */
        final Random random;

        // --- per frame ---

        boolean isPlayer;
        /**
         * Set by compose; solve does nothing unless it is true.
         */
        boolean active;
        /** A solver exception latches the model to vanilla instead of repeating every frame. */
        boolean broken;
        /** The rig smooths this body's render yaw itself. */
        boolean controlsYaw;
        /** Legs steer toward the movement direction. */
        boolean locomotes;
        /** Walking backward, with hysteresis. */
        boolean backward;

        /** Last non-identity root animation matrix, used when a frame leaves the root unanimated. */
        final Matrix4f rootBase = new Matrix4f();
        boolean rootBaseValid;

        /** Scratch for leg solving. */
        final Matrix4f tmpA = new Matrix4f(), tmpB = new Matrix4f(), tmpC = new Matrix4f();
        /** Foot positions in model space, without the IK drop. */
        final float[] footModel = new float[6];
        /**
         * footValid is set by the first solveLeg call and cleared by reset; ikOn is set by
         * prepareFootIk and gates the root drop and leg solving.
         */
        boolean footValid;
        boolean ikOn;
        /** Root height offset, model units. */
        float ikDropModel;
        final float[] ikLiftModel = new float[2];
        /** Per-foot rotation aligning the foot to the ground normal. */
        final float[] footAlign = new float[18];
        /** Leg-limb rotations, filled by {@link AnimationRig#solveLeg}. */
        final float[] kneeRot = new float[18];
        final float[] footRot = new float[18];
        final boolean[] kneeOn = new boolean[2];
        final boolean[] footOn = new boolean[2];

        // analytic-IK scratch, fully overwritten per leg
        final float[] ikWork = new float[6];
        final float[] ikR0 = new float[9], ikR1 = new float[9], ikR2 = new float[9];
        final float[] ikQ = new float[9], ikQt = new float[9], ikT = new float[9], ikT2 = new float[9];

        /**
         * Zero means never ticked, which makes the first frameDt negative and triggers a reset.
         */
        long lastNanos;

        // render-rate trackers (see sampleVelocity)
        float px, py;
        /**
         * Smoothed velocity in world units per second, speed as its length, heading in degrees
         * with 0 along +y, and moveW from 0 (standing) to 1 (walking).
         */
        float vx, vy;
        float speed, prevSpeed, heading;
        float moveW;
        float accel;
        final Spring effYaw = new Spring();
        boolean effInit;
        final Spring legs = new Spring();
        boolean legsInit;
        boolean moving;
        boolean stepping;
        /** Unwrapped facing the legs follow. */
        float faceU;
        /** Turn-in-place step timing, starting twist and foot lift. */
        float stepT, stepDur, stepFrom, stepHeight;
        /** Number of steps and which leg leads, so feet alternate. */
        int stepCount, stepLead;
        /**
         * Counter-twist of the upper body in degrees, always the clamped leg yaw plus counterOff.
         */
        final Spring counter = new Spring();
        /** Offsets the counter-rotation on a flip so the rendered value never jumps. */
        final Spring counterOff = new Spring();
        /** How much the counter-rotation is let go while swimming. */
        final Spring swimLoose = new Spring();
        /** Per-foot lift of the current turn-in-place step. */
        final float[] stepLift = new float[2];
        /**
         * prevTurnSrc is the heading source from the previous frame; turnRate is in degrees per
         * second, and turnInit makes the first frame after a reset measure zero.
         */
        float prevTurnSrc, turnRate;
        boolean turnInit;
        final Spring lean = new Spring();
        final Spring accelPitch = new Spring();
        final Spring bend = new Spring();
        final Spring lookW = new Spring(), lookYaw = new Spring(), lookPitch = new Spring();
        /**
         * Whether a creature is currently looking at the local player, and the seconds left before
         * that choice flips.
         */
        boolean interested;
        float interestTimer;
        final Spring hit = new Spring();
        float hitTwist;
        /**
         * weight fades the whole rig, ikW fades foot IK, and ikDrop is the smoothed root drop in
         * world units.
         */
        final Spring weight = new Spring();
        final Spring ikW = new Spring();
        final Spring ikDrop = new Spring();
        /** Per-leg smoothed ground lift above the lower foot. */
        final Spring[] ikLift = { new Spring(), new Spring() };
        /**
         * Scratch for the ground normals of each foot, overwritten by prepareFootIk.
         */
        final float[] normal0 = new float[3];
        final float[] normal1 = new float[3];

        /**
         * Fills the slot map and sizes every per-slot and per-joint array from the chain and tail
         * lengths; chain weights are computed last because they depend on kind and neck.
         */
        private Rig(ColladaModel model, int kind, Joint root, Joint[] chain, int neck, Joint[] tail,
                    boolean hasLegs) {
            this.model = model;
            this.kind = kind;
            this.root = root;
            this.chain = chain;
            this.neck = neck;
            this.tail = tail;
            this.hasLegs = hasLegs;

            int n = chain.length;
            this.slotCount = 1 + n + tail.length;
            if (root != null) slots.put(root, 0);
            for (int i = 0; i < n; i++) slots.put(chain[i], 1 + i);
            for (int i = 0; i < tail.length; i++) slots.put(tail[i], 1 + n + i);

            this.rot = new float[slotCount * 9];
            this.rotOn = new boolean[slotCount];
            this.yawA = new float[slotCount];
            this.pitchA = new float[slotCount];
            this.rollA = new float[slotCount];
            this.spineW = new float[n];
            this.upperW = new float[n];
            this.lookYawW = new float[n];
            this.lookPitchW = new float[n];
            this.torsoW = new float[n];
            this.bendW = new float[n];

            this.random = new Random(System.identityHashCode(model) * 31L + System.nanoTime());
            // The first interest decision comes after 1 to 4 s, so nearby creatures do not all
            // turn at once.
            this.interestTimer = 1f + 3f * random.nextFloat();
            identity(footAlign, 0);
            identity(footAlign, 9);

            weights();
        }

        /** Splits twist, look and bend over the chain. */
        private void weights() {
            int n = chain.length;
            if (n == 0) {
                return;
            }
            int head = n - 1;
            // Every joint below the neck counts as torso; a chain with no neck joint has all of
            // its non-head joints as torso.
            int torsoCount = Math.max(0, Math.min(neck, head));
            int neckCount = Math.max(0, head - neck);
            float torso;
            float spineW;
            float ly;
            float lp;
            for (int i = 0; i < torsoCount; i++)
                this.torsoW[i] = 1f / torsoCount;

            if (kind == KIND_HUMAN) {
                // Torso takes the spine share of the twist; neck and head take the rest and most of the look
                spineCount = torsoCount;
                for (int i = 0; i < torsoCount; i++)
                    this.spineW[i] = 1f / torsoCount;
                spineW = neckCount == 0 ? 0f : 0.45f;
                for (int i = neck; i < head; i++)
                    this.upperW[i] = spineW / neckCount;
                this.upperW[head] = 1f - spineW;

                torso = torsoCount == 0 ? 0f : 0.15f;
                ly = neckCount == 0 ? 0f : 0.35f;
                if (torsoCount > 0) this.lookYawW[torsoCount - 1] = torso;
                for (int i = neck; i < head; i++)
                    this.lookYawW[i] = ly / neckCount;
                this.lookYawW[head] = 1f - torso - ly;
                lp = neckCount == 0 ? 0f : 0.40f;
                for (int i = neck; i < head; i++)
                    this.lookPitchW[i] = lp / neckCount;
                this.lookPitchW[head] = 1f - lp;
            } else if (kind == KIND_QUADRUPED) {
                // Bend grows toward the head; neck and head share the look
                float sum = 0f;
                // Bend grows linearly toward the head: with three joints before the head the
                // weights are 1/6, 2/6 and 3/6.
                for (int i = 0; i < head; i++)
                    sum += i + 1;
                for (int i = 0; i < head; i++)
                    this.bendW[i] = sum > 0f ? (i + 1) / sum : 0f;
                spineW = neckCount == 0 ? 0f : 0.55f;
                for (int i = neck; i < head; i++) {
                    this.lookYawW[i] = spineW / neckCount;
                    this.lookPitchW[i] = spineW / neckCount;
                }
                this.lookYawW[head] = 1f - spineW;
                this.lookPitchW[head] = 1f - spineW;
            }
        }

        /**
         * Finds the skeleton parts: the Head (or NullHelmet) joint, the parent path from it up to
         * the root as the chain, the rig kind, the neck index, and the tail and legs under the
         * root. A missing skeleton, head or root path gives a KIND_NONE rig that never poses.
         */
        static Rig build(ColladaModel m) {
            Joint root = null;
            Map<String, Joint> joints = null;
            try {
                joints = m.getJoints();
                String rn = m.getRootJointName();
                if (rn != null) root = m.getJoint(rn);
            } catch (Throwable t) {
                // an unreadable skeleton gets an empty rig
            }

            Joint[] none = new Joint[0];
            if (root == null || joints == null || joints.isEmpty()) {
                return new Rig(m, KIND_NONE, root, none, 0, none, false);
            }

            Joint head = named(joints, "Head");
            if (head == null) head = named(joints, "NullHelmet");
            List<Joint> path = new ArrayList<Joint>();
            if (head != null) {
                Joint j = head;
                int guard = 0;
                // The guard stops after 64 parents; a path that never reaches the root is
                // discarded.
                while (j != null && j != root && guard++ < 64) {
                    path.add(0, j);
                    j = j.getParent();
                }
                if (j != root) path.clear();
            }
            // Fewer than three joints from below the root to the head are not enough to split into
            // torso, neck and head.
            if (path.size() < 3) {
                return new Rig(m, KIND_NONE, root, none, 0, none, false);
            }
            Joint[] chain = path.toArray(new Joint[path.size()]);

            // A chain starting at "Blend" is the human rig
            boolean human = chain[0].getName() != null && chain[0].getName().equalsIgnoreCase("Blend");
            int kind = human ? KIND_HUMAN : KIND_QUADRUPED;

            int neck = chain.length - 1;
            for (int i = 0; i < chain.length - 1; i++) {
                String name = lower(chain[i]);
                // For non-human rigs a joint named blend also marks the start of the neck; the
                // head itself is never a candidate.
                if (name.contains("neck") || (!human && name.equals("blend"))) {
                    neck = i;
                    break;
                }
            }

            // Tail and legs hang off the root
            List<Joint> tailList = new ArrayList<Joint>();
            Joint[] legTop = new Joint[2];
            Joint[] legMid = new Joint[2];
            Joint[] legEnd = new Joint[2];
            List<Joint> kids = root.getChildList();
            if (kids != null) {
                for (int i = 0; i < kids.size(); i++) {
                    Joint k = kids.get(i);
                    if (k == null) continue;
                    String name = lower(k);
                    if (tailList.isEmpty() && (name.startsWith("tail") || name.startsWith("tale"))) {
                        // Only the first tail child is used, followed down through first children
                        // to at most eight joints.
                        for (Joint t = k; t != null && tailList.size() < 8; t = firstChild(t, null)) {
                            tailList.add(t);
                        }
                    }
                    if (!human) continue;
                    // Joints under Blend are never legs
                    if (k.isBlendOrChildOfBlend()) continue;
                    if (!name.contains("leg")) continue;
                    // The side is taken from the name; legs with neither left nor right are
                    // skipped, and the first match on each side wins.
                    int side = name.contains("left") ? 0 : (name.contains("right") ? 1 : -1);
                    if (side < 0 || legTop[side] != null) continue;
                    // The knee is a child whose name contains leg, otherwise the first child not
                    // starting with null; the foot prefers a foot child, then a leg child.
                    Joint mid = firstChild(k, "leg");
                    Joint end = mid == null ? null : firstChild(mid, "foot");
                    if (end == null && mid != null) end = firstChild(mid, "leg");
                    if (mid == null || end == null) continue;
                    legTop[side] = k;
                    legMid[side] = mid;
                    legEnd[side] = end;
                }
            }
            // Leg IK needs both legs; one found leg alone is not copied into the rig.
            boolean hasLegs = legTop[0] != null && legTop[1] != null;

            Rig r = new Rig(m, kind, root, chain, neck, tailList.toArray(new Joint[tailList.size()]),
                    hasLegs);
            if (hasLegs) {
                System.arraycopy(legTop, 0, r.legTop, 0, 2);
                System.arraycopy(legMid, 0, r.legMid, 0, 2);
                System.arraycopy(legEnd, 0, r.legEnd, 0, 2);
            }
            return r;
        }

        /** Seconds since the last frame, capped at 0.1; -1 on the first frame or after a long gap. */
        float frameDt() {
            long now = System.nanoTime();
            long last = lastNanos;
            lastNanos = now;
            // Each call stores the current time, so two calls in one frame give a near-zero dt on
            // the second.
            if (last == 0L) return -1f;
            float dt = (now - last) / 1.0e9f;
            if (dt > 0.5f || dt < 0f) return -1f;
            return Math.min(dt, 0.1f);
        }

        /**
         * Snaps the position, velocity, yaw, leg and lean trackers to the current state after a
         * first frame or a long gap; the weight, look, IK and interest state is kept and keeps
         * fading from where it was.
         */
        void reset(float x, float y, float facing) {
            px = x;
            py = y;
            moveW = 0f;
            accel = 0f;
            speed = prevSpeed = 0f;
            vx = vy = 0f;
            heading = facing;
            effYaw.set(facing);
            legs.set(facing);
            faceU = facing;
            counter.set(0f);
            counterOff.set(0f);
            swimLoose.set(0f);
            legsInit = true;
            stepping = moving = false;
            stepLift[0] = stepLift[1] = 0f;
            turnInit = false;
            turnRate = 0f;
            lean.set(0f);
            accelPitch.set(0f);
            bend.set(0f);
            hit.set(0f);
            footValid = false;
        }
    }

    // --- discovery helpers ---

    private static Joint named(Map<String, Joint> joints, String name) {
        // Tries an exact key first, then a case-insensitive scan, returning the first match in map
        // order.
        Joint j = joints.get(name);
        if (j != null) return j;
        for (Map.Entry<String, Joint> e : joints.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /**
     * With no preference, returns the first non-null child. Otherwise it returns the first child
     * whose lower-case name contains the preference, else the first child whose name does not
     * start with null, else null.
     */
    private static Joint firstChild(Joint j, String preferred) {
        List<Joint> kids = j.getChildList();
        if (kids == null) return null;
        Joint first = null;
        for (int i = 0; i < kids.size(); i++) {
            Joint k = kids.get(i);
            if (k == null) continue;
            if (preferred == null) return k;
            if (lower(k).contains(preferred)) return k;
            if (first == null && !lower(k).startsWith("null")) first = k;
        }
        return preferred == null ? null : first;
    }

    private static String lower(Joint j) {
        String n = j.getName();
        // Locale.ROOT keeps the lower-casing independent of the user's locale; unnamed joints
        // match as an empty name.
        return n == null ? "" : n.toLowerCase(Locale.ROOT);
    }

    // --- damped springs ---

    /** Critically damped approach that is frame-rate independent and cannot overshoot a target. */
    static final class Spring {
        float v;
        float vel;

        void set(float value) {
            v = value;
            vel = 0f;
        }

        float to(float target, float smoothTime, float dt) {
            return to(target, smoothTime, dt, Float.POSITIVE_INFINITY);
        }

        /**
         * Approximates critically damped smoothing in closed form, so the result does not depend
         * on frame rate. The distance still to cover is capped at maxSpeed * smoothTime before the
         * step, and a zero or negative dt leaves the value untouched.
         */
        float to(float target, float smoothTime, float dt, float maxSpeed) {
            if (dt <= 0f) {
                return v;
            }
            float st = Math.max(0.0001f, smoothTime);
            float omega = 2f / st;
            float x = omega * dt;
            // The polynomial approximates exp(-x) without calling the library.
            float exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
            float maxChange = maxSpeed * st;
            float change = clamp(v - target, -maxChange, maxChange);
            float original = target;
            target = v - change;
            float temp = (vel + omega * change) * dt;
            vel = (vel - omega * temp) * exp;
            float out = target + (change + temp) * exp;
            // If the step would pass the target, it lands on the target exactly and stops; NaN or
            // infinite results are also replaced by the target.
            if ((original - v > 0f) == (out > original)) {
                out = original;
                vel = 0f;
            }
            if (Float.isNaN(out) || Float.isInfinite(out)) {
                out = original;
                vel = 0f;
            }
            v = out;
            return v;
        }

        float toAngle(float target, float smoothTime, float dt) {
            return toAngle(target, smoothTime, dt, Float.POSITIVE_INFINITY);
        }

        /** Like {@link #to} but the short way round; keeps the value within a few turns. */
        float toAngle(float target, float smoothTime, float dt, float maxSpeed) {
            // Aims at the target copy nearest v: from 170 toward -170 the goal becomes 190, and
            // from 350 toward -10 the goal is 350, so nothing moves.
            to(v + wrap(target - v), smoothTime, dt, maxSpeed);
            if (v > 720f || v < -720f) {
                v = wrap(v);
            }
            return v;
        }
    }

    /** Wraps to [-180, 180); NaN and infinity become 0. */
    static float wrap(float a) {
        if (Float.isNaN(a) || Float.isInfinite(a)) return 0f;
        a %= 360f;
        if (a >= 180f) a -= 360f;
        else if (a < -180f) a += 360f;
        return a;
    }

    /** Moves from a toward b by t, the short way round. */
    static float lerpAngle(float a, float b, float t) {
        return a + wrap(b - a) * t;
    }

    static float deg(double rad) {
        return (float) Math.toDegrees(rad);
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Hermite ease between the edges; inputs below e0 give 0 and above e1 give 1.
     */
    static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fifth-order ease of x in 0 to 1 with zero slope and zero curvature at both ends.
     */
    static float smootherstep(float x) {
        float t = clamp(x, 0f, 1f);
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    // --- small vector / matrix maths ---

    private static float dist(float ax, float ay, float az, float bx, float by, float bz) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Angle between two vectors in radians; near-zero vectors give 0 instead of NaN.
     */
    private static float angle(float ax, float ay, float az, float bx, float by, float bz) {
        float la = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float lb = (float) Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1.0e-6f || lb < 1.0e-6f) return 0f;
        return (float) Math.acos(clamp((ax * bx + ay * by + az * bz) / (la * lb), -1f, 1f));
    }

    private static void cross(float ax, float ay, float az, float bx, float by, float bz,
                              float[] out, int o) {
        out[o] = ay * bz - az * by;
        out[o + 1] = az * bx - ax * bz;
        out[o + 2] = ax * by - ay * bx;
    }

    private static float len(float[] v, int o) {
        return (float) Math.sqrt(v[o] * v[o] + v[o + 1] * v[o + 1] + v[o + 2] * v[o + 2]);
    }

    /**
     * Returns false and leaves the vector unchanged when it is too short to normalize.
     */
    private static boolean normalize(float[] v, int o) {
        float l = len(v, o);
        if (l < 1.0e-6f) return false;
        v[o] /= l;
        v[o + 1] /= l;
        v[o + 2] /= l;
        return true;
    }

    static void identity(float[] m, int o) {
        m[o] = 1f;
        m[o + 1] = 0f;
        m[o + 2] = 0f;
        m[o + 3] = 0f;
        m[o + 4] = 1f;
        m[o + 5] = 0f;
        m[o + 6] = 0f;
        m[o + 7] = 0f;
        m[o + 8] = 1f;
    }

    /**
     * Row-major rotation by angle a in radians about the unit axis (x, y, z), written at offset o.
     */
    static void axisAngle(float x, float y, float z, float a, float[] m, int o) {
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t = 1f - c;
        m[o] = t * x * x + c;
        m[o + 1] = t * x * y - s * z;
        m[o + 2] = t * x * z + s * y;
        m[o + 3] = t * x * y + s * z;
        m[o + 4] = t * y * y + c;
        m[o + 5] = t * y * z - s * x;
        m[o + 6] = t * x * z - s * y;
        m[o + 7] = t * y * z + s * x;
        m[o + 8] = t * z * z + c;
    }

    /**
     * Row-major yaw in degrees; a positive angle carries +z toward +x, matching the heading
     * convention used in lookAtLocal.
     */
    static void rotY(float degrees, float[] m) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        m[0] = c;
        m[1] = 0f;
        m[2] = s;
        m[3] = 0f;
        m[4] = 1f;
        m[5] = 0f;
        m[6] = -s;
        m[7] = 0f;
        m[8] = c;
    }

    static void rotX(float degrees, float[] m) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        m[0] = 1f;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;
        m[4] = c;
        m[5] = -s;
        m[6] = 0f;
        m[7] = s;
        m[8] = c;
    }

    static void rotZ(float degrees, float[] m) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        m[0] = c;
        m[1] = -s;
        m[2] = 0f;
        m[3] = s;
        m[4] = c;
        m[5] = 0f;
        m[6] = 0f;
        m[7] = 0f;
        m[8] = 1f;
    }

    /**
     * out = a * b for row-major 3x3 matrices; all results are computed before writing, so out may
     * share storage with a or b.
     */
    static void mul(float[] a, int ao, float[] b, int bo, float[] out, int oo) {
        float r0 = a[ao] * b[bo] + a[ao + 1] * b[bo + 3] + a[ao + 2] * b[bo + 6];
        float r1 = a[ao] * b[bo + 1] + a[ao + 1] * b[bo + 4] + a[ao + 2] * b[bo + 7];
        float r2 = a[ao] * b[bo + 2] + a[ao + 1] * b[bo + 5] + a[ao + 2] * b[bo + 8];
        float r3 = a[ao + 3] * b[bo] + a[ao + 4] * b[bo + 3] + a[ao + 5] * b[bo + 6];
        float r4 = a[ao + 3] * b[bo + 1] + a[ao + 4] * b[bo + 4] + a[ao + 5] * b[bo + 7];
        float r5 = a[ao + 3] * b[bo + 2] + a[ao + 4] * b[bo + 5] + a[ao + 5] * b[bo + 8];
        float r6 = a[ao + 6] * b[bo] + a[ao + 7] * b[bo + 3] + a[ao + 8] * b[bo + 6];
        float r7 = a[ao + 6] * b[bo + 1] + a[ao + 7] * b[bo + 4] + a[ao + 8] * b[bo + 7];
        float r8 = a[ao + 6] * b[bo + 2] + a[ao + 7] * b[bo + 5] + a[ao + 8] * b[bo + 8];
        out[oo] = r0;
        out[oo + 1] = r1;
        out[oo + 2] = r2;
        out[oo + 3] = r3;
        out[oo + 4] = r4;
        out[oo + 5] = r5;
        out[oo + 6] = r6;
        out[oo + 7] = r7;
        out[oo + 8] = r8;
    }

    /**
     * The three upper-triangle values are saved first, so a and out may be the same array at the
     * same offset.
     */
    static void transpose(float[] a, int ao, float[] out, int oo) {
        float a1 = a[ao + 1], a2 = a[ao + 2], a5 = a[ao + 5];
        out[oo] = a[ao];
        out[oo + 4] = a[ao + 4];
        out[oo + 8] = a[ao + 8];
        out[oo + 1] = a[ao + 3];
        out[oo + 3] = a1;
        out[oo + 2] = a[ao + 6];
        out[oo + 6] = a2;
        out[oo + 5] = a[ao + 7];
        out[oo + 7] = a5;
    }
}

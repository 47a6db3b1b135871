/*
 * Draws a full-screen blood overlay whose strength follows the local player's health. render()
 * runs every frame while the option is on. It measures frame time, picks a target strength, eases
 * a static envelope toward it, and advances a heartbeat phase whose rate follows the envelope.
 * Only then, if the envelope is visible, does it lazily load the shader and queue one
 * alpha-blended quad. All state is static, so the envelope and beat carry over between calls and
 * are shared by every caller.
 */
package com.torlenor.mod.client.graphics.post;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.shaders.Program;
import com.torrodex.client.renderer.shaders.ProgramBindings;
import com.torrodex.client.renderer.shaders.Uniform;
import com.torrodex.client.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.logging.Logger;

/**
 * Full-screen blood effect that scales with how close the local player is to dying. Drives
 * {@code program.modBloodScreen} with an eased strength envelope derived from the player's health
 * (full on death) and a heartbeat pulse whose rate rises with the envelope.
 *
 * <p>A gap of more than {@code GAP_RESET_SECONDS} between frames (or a backwards clock step) resets
 * the envelope and the heartbeat state.
 */
public class BloodScreenEffect {

    static Logger logger = Logger.getLogger(BloodScreenEffect.class.getName());

    /**
     * Going from 0 to 1 takes about 2.2 s at 0.45 per second, while fading from 1 back to 0 takes
     * 1 s.
     */
    private static final float FADE_IN_PER_SECOND = 0.45f;          // envelope blend-in rate
    private static final float FADE_OUT_PER_SECOND = 1.0f;          // envelope blend-out rate
    private static final float GAP_RESET_SECONDS = 0.5f;            // reset state on a longer frame gap
    /**
     * Together with the gap reset, a dt up to 0.1 s passes unchanged, 0.1–0.5 s is clamped to 0.1,
     * and anything longer becomes 0.
     */
    private static final float MAX_STEP_SECONDS = 0.1f;             // defensive clamp vs a huge dt jumping the wave

    /**
     * Set before loading is attempted, so a failed load is never retried and program stays null.
     */
    private static boolean triedLoad = false;
    private static Program program;
    private static ProgramBindings bindings;
    /**
     * Two-float uniform buffers, bound once in ensureLoaded and refilled by render before each
     * draw.
     */
    private static final FloatBuffer resolution = BufferUtil.newFloatBuffer(2);
    private static final FloatBuffer strength = BufferUtil.newFloatBuffer(2);
    private static final FloatBuffer time = BufferUtil.newFloatBuffer(2);

    private static boolean hasLastFrame = false;
    private static long lastFrameNanos;

    // Eased strength envelope + the phase that paces the heartbeat. The phase accumulates a beat
    // rate that scales with the envelope (72 bpm → 130 bpm) and is wrapped modulo 1.0.
    private static float envelope = 0f;
    private static float beatPhase = 0f;
    // Fade multiplier on the heartbeat so the beat enters and leaves gradually; it fades toward 0
    // on death and toward 1 otherwise.
    private static float beatAmount = 1f;

    /**
     * Called only once the envelope is visible, so the shader is not loaded until the effect first
     * shows.
     */
    private static void ensureLoaded() {
        if (triedLoad) {
            return;
        }
        triedLoad = true;
        try {
            program = Program.load("program.modBloodScreen");
            if (program == null) {
                logger.warning("BloodScreenEffect: program.modBloodScreen failed to load");
                return;
            }
            bindings = new ProgramBindings();
            bindFloat("resolution", resolution);
            bindFloat("strength", strength);
            bindFloat("time", time);
            logger.info("BloodScreenEffect: shader loaded");
        } catch (Exception e) {
            logger.severe("BloodScreenEffect: construction failed: " + e);
            e.printStackTrace();
        }
    }

    private static void bindFloat(String name, FloatBuffer value) {
        Uniform u = program.getUniformByName(name);
        if (u != null) {
            bindings.bindUniformFloat(u, value);
        }
    }

    /**
     * Strength target 0..1 from the player's damage. It is 0 at the configured threshold health
     * and reaches 1 at 15% of the threshold, smoothstepped in between.
     */
    static float healthTarget(float damage) {
        // The threshold is clamped to at least 0.01 so the divisor below is never zero. With
        // threshold 0.5 and damage 0.8, health is 0.2 and t = 0.3 / 0.425 = 0.706, which smooths
        // to about 0.79.
        float thr = Math.max(0.01f, Math.min(1f, SkloGraphics.bloodScreenHealthThreshold));
        float health = 1f - Math.max(0f, Math.min(1f, damage));
        float t = (thr - health) / (thr * 0.85f);
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static float gauss(float x, float width) {
        return (float) Math.exp(-(x * x) / (2f * width * width));
    }

    /**
     * Double-gaussian heartbeat 0..1 for a phase in turns [0,1): 'lub' + 'dub', clamped to 1.
     */
    static float heartbeat(float phase) {
        // The copy at phase - 1 keeps the lub peak centred on 0 smooth as the phase wraps from
        // just under 1 back to 0.
        float lub = gauss(phase, 0.045f) + gauss(phase - 1f, 0.045f);
        float dub = gauss(phase - 0.2f, 0.05f);
        // At phase 0, lub is slightly above 1, so the min keeps the sum within 0..1.
        return Math.min(1f, lub + 0.6f * dub);
    }

    public static void render(World world, Queue queue, float rawStrength) {
        if (!SkloGraphics.useBloodScreenEffect) {
            return;
        }

        long now = System.nanoTime();
        float dt = 0f;
        // On the first call dt stays 0, so nothing fades or advances.
        if (hasLastFrame) {
            dt = (now - lastFrameNanos) / 1_000_000_000f;
            // A long gap or a backwards clock step resets all wave state.
            if (dt < 0f || dt > GAP_RESET_SECONDS) {
                envelope = 0f;
                beatPhase = 0f;
                beatAmount = 1f;
                dt = 0f; // the gap is a discontinuity, not something to fade across
            }
        }
        hasLastFrame = true;
        lastFrameNanos = now;
        dt = Math.min(dt, MAX_STEP_SECONDS);

        PlayerObj player = world.getPlayer();
        // A missing player counts as not dead, so the heartbeat stays on.
        boolean dead = player != null && player.isDead();
        float target;
        if (player == null) {
            // No player object: fall back to the raw strength passed in.
            target = Math.max(0f, Math.min(1f, rawStrength));
        } else if (dead) {
            // Death: full strength.
            target = 1f;
        } else {
            target = healthTarget(player.getDamage());
        }

        // Envelope: fade in toward a rising target, fade out toward a falling one.
        if (target > envelope) {
            // For example, envelope 0.3, target 0.8 and dt 0.016 give 0.3 + 0.0072 = 0.3072.
            envelope = Math.min(target, envelope + FADE_IN_PER_SECOND * dt);
        } else {
            envelope = Math.max(target, envelope - FADE_OUT_PER_SECOND * dt);
        }

        // Fade the heartbeat in/out at 1.0 per second; off when dead, on otherwise.
        float beatTarget = dead ? 0f : 1f;
        if (beatAmount < beatTarget) {
            // beatAmount moves by dt, so the beat fades in or out over 1 s.
            beatAmount = Math.min(beatTarget, beatAmount + dt);
        } else {
            beatAmount = Math.max(beatTarget, beatAmount - dt);
        }

        // Phase-accumulated heartbeat: the rate scales with the envelope.
        float bpm = 72f + 58f * envelope; // 72 bpm calm → 130 bpm at full strength
        // At envelope 0.5 the rate is 101 bpm, so a 0.1 s step advances the phase by 0.168 turns.
        beatPhase += dt * bpm / 60f;
        beatPhase -= (float) Math.floor(beatPhase); // wrap to [0,1)
        float pulse = heartbeat(beatPhase) * beatAmount;

        // All state is updated before this early return, so the envelope keeps decaying even on
        // frames that draw nothing.
        if (envelope <= 0.002f) {
            return;
        }

        ensureLoaded();
        if (program == null) {
            return;
        }

        WorldRender worldRender = world.getWorldRenderer();
        // Clamped to at least 1 so the shader never receives a zero resolution.
        int width = Math.max(1, worldRender.getScreenWidth());
        int height = Math.max(1, worldRender.getScreenHeight());
        resolution.clear();
        resolution.put(width);
        resolution.put(height);
        resolution.rewind();
        // x = strength envelope, y = effect intensity.
        strength.clear();
        strength.put(Math.min(1f, envelope));
        strength.put(Math.max(0f, SkloGraphics.bloodScreenIntensity));
        strength.rewind();
        // x = seconds played, y = heartbeat 0..1.
        time.clear();
        time.put(world.getSecondsPlayed());
        time.put(pulse);
        time.rewind();

        Primitive primitive = queue.reservePrimitive();
        // Alpha blending lets the overlay mix with the already rendered frame instead of replacing
        // it.
        primitive.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
        primitive.vertex = Primitive.staticVertexSquareVerticalFlip2D;
        primitive.type = Primitive.Type.TRIANGLESTRIP;
        primitive.num = 2;
        // No texture is bound for this quad.
        primitive.texture[0] = null;
        primitive.depthtest = Primitive.TestFunc.ALWAYS;
        primitive.depthwrite = false;
        primitive.blendmode = Primitive.BlendMode.ALPHABLEND;
        primitive.program = program;
        primitive.bindings = bindings;
        // The quad is only queued; the caller owns the queue and its flush.
        queue.queue(primitive, null);
    }

}

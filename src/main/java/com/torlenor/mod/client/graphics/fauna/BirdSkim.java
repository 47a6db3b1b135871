/*
 * Plans and flies one water skim for a gull. tryStart() filters on settings, cooldown, tick
 * stagger and flight state, then builds dive and climb height profiles sampled every 2 m and
 * rejects the plan unless planClear() and thingsClear() pass along the straight line of the
 * current heading. While a BirdSkim lives, the guided flight calls climb(), steer(),
 * holdAboveWater() and finished() each tick; phase moves from DESCEND through SKIM to CLIMB, and
 * abort() jumps straight to CLIMB. Wave heights are rebuilt from the water renderer's private sine
 * data, read by reflection, so the bird clears the water as it is drawn. Static state (active,
 * nextNanos, forcedUntil, counters) keeps at most one skim running across all gulls.
 */
package com.torlenor.mod.client.graphics.fauna;

import com.torlenor.mod.client.graphics.SkloGraphics;
import com.torlenor.mod.client.graphics.cave.FarCaveField;
import com.torlenor.mod.client.graphics.water.OceanShelter;
import com.torrodex.client.comm.ServerConnectionListenerClass;
import com.torrodex.client.game.NearTerrainDataBuffer;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.model.ModelDataBounds;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.shaders.StateUniformManager;
import com.torrodex.client.renderer.terrain.AdvancedWaterRenderer;
import com.torrodex.client.renderer.terrain.WaterRenderer;
import com.torrodex.client.renderer.terrain.weather.SkyOcclusion;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

/**
 * One gull skimming the water: a dive, one low pass just above the surface, and a climb back out. It drives the flight
 * through steer(), climb(), holdAboveWater(), speedFactor() and the render scalars.
 *
 * The whole straight path is checked before the skim starts: deep enough water to each side of the low part, enough
 * terrain clearance elsewhere, and no creatures, ground items or viewer near it. Terrain height is sampled at 2 m steps.
 * While flying, the path ahead is re-checked and the gull pulls up early when something gets in the way. Any error while
 * planning simply means no skim, and without the ground item list skims never start.
 */
final class BirdSkim {
	private static final Logger logger = Logger.getLogger(BirdSkim.class.getName());
	/**
	 * Shared by all skims for the clearance, skim length, wobble phase and cooldown jitter; it is
	 * not seeded, so runs differ.
	 */
	private static final Random random = new Random();

	// --- phases -----------------------------------------------------------------------------------------------------

	/** Dive from cruise down to the low pass. */
	static final int DESCEND = 0;
	/** The low pass, steering along the corridor, clearing the surface. */
	static final int SKIM = 1;
	/** Climb back out to normal flight height. */
	static final int CLIMB = 2;

	// --- corridor and clearances --------------------------------------------------------------------------------------

	/** Water must be at least this deep under the low part of the path. */
	private static final float MIN_DEPTH = 2.0F;
	/** Half-width checked to each side of the flight path. */
	private static final float CORRIDOR = 8.0F;
	/** Path check resolution, tiles are 4 m. */
	private static final float STEP = 2.0F;
	/** Minimum distance from other creatures when starting (live checks use less, see the constants below). */
	private static final float CREATURE_CLEAR = 30.0F;
	/** Mid-flight distance to other creatures. */
	private static final float CREATURE_CLEAR_LIVE = 16.0F;
	/** Distance to a ground item when starting. */
	private static final float ITEM_CLEAR = 12.0F;
	/** Distance to the player/camera when starting. */
	private static final float VIEWER_CLEAR = 18.0F;
	/** Mid-flight distance to the player/camera. */
	private static final float VIEWER_CLEAR_LIVE = 12.0F;
	/** How far ahead the live checks look for things on the water. */
	private static final float LOOK_AHEAD_LIVE = 80.0F;

	// --- heights and origin -------------------------------------------------------------------------------------------

	/** Skims start only from this range of cruise heights. */
	private static final float MIN_START_ALTITUDE = 7.0F;
	private static final float MAX_START_ALTITUDE = 50.0F;
	/** Below this height the path counts as its low part. */
	private static final float LOW_H = 8.0F;
	/** Terrain clearance outside the low part of the path. */
	private static final float HIGH_CLEARANCE = 4.0F;
	/** Dive descent rate limit (m/s), height gain and response per second. */
	private static final float MAX_SINK = 5.5F;
	private static final float DIVE_GAIN = 1.0F;
	private static final float DIVE_RESPONSE = 2.0F;
	/** Player distance from the render origin beyond which skims don't start, and break off while flying. */
	private static final float ORIGIN_MARGIN = 380F;
	/**
	 * Wider than ORIGIN_MARGIN (460 against 380), so small player movement does not break off a
	 * skim that started near the start limit.
	 */
	private static final float ORIGIN_MARGIN_LIVE = 460F;
	/** Fallback wave excursion when the render's sine data could not be resolved. */
	private static final float FALLBACK_TOP = 1.3F;
	/** Wave sampling over the coming frames: minimum window length, sample count and height margin. */
	private static final float MIN_WINDOW = 0.12F;
	/** Smoothed frame step of the wave clock. */
	private static float frameGap = 0.05F;
	/**
	 * Last wave time seen by waveTime(); frameGap is updated from the difference between
	 * successive readings.
	 */
	private static float lastTd;
	/**
	 * Samples per mesh point spread over the window in waterTop(); 6 samples leave 5 gaps, so dt
	 * is the window divided by 5.
	 */
	private static final int TIME_SAMPLES = 6;
	/**
	 * Added on top of every computed floor and target height.
	 */
	private static final float MARGIN = 0.03F;

	/** The one gull skimming right now. */
	private static BirdFlight active;
	/** Earliest time for the next skim. */
	private static long nextNanos = System.nanoTime() + 20000000000L;
	/** Until this time skims start without waiting for the cooldown or facing the viewer. */
	private static long forcedUntil;
	/**
	 * Set by resolveFields() when the ground item list can't be reached; tryStart() then always
	 * returns null, since thingsClear() could never pass.
	 */
	private static boolean disabled;

	/**
	 * Looked up once by resolveFields(); a null wave field makes waveData() or waveFade() return
	 * null, and heights fall back to FALLBACK_TOP.
	 */
	private static Field waveDataField, waveFadeField, groundItemsField;
	/**
	 * Set before the lookup, so a failed reflection is never retried.
	 */
	private static boolean fieldsTried;

	/**
	 * Read by status() and changed only in climb() and abort(); it only moves forward, DESCEND to
	 * SKIM to CLIMB.
	 */
	int phase = DESCEND;
	/**
	 * Start point and heading captured at start; dirX/dirY is the unit vector of the planned line,
	 * which steer() holds and lowTarget() and liveCheck() measure along.
	 */
	private final float ox, oy, dirX, dirY, heading;
	/**
	 * descentBudget is the dive distance allowed before abort, lowEnd the distance along the line
	 * where the climb-out leaves the low part, clearance the random gap above the water for this
	 * skim.
	 */
	private final float descentBudget, lowEnd, clearance;
	/**
	 * Meters of low pass left, counted down by the horizontal step each SKIM tick.
	 */
	private float skimLeft;
	/**
	 * Horizontal meters flown since the start, compared against descentBudget.
	 */
	private float travelled;
	/**
	 * Seconds since CLIMB began; abort() starts it at 0.3.
	 */
	private float climbTime;
	/**
	 * Phase for bankWobble() and the small height wobble; it advances 0.0875 rad per tick, 2.1 rad
	 * per second at 24 ticks.
	 */
	private float wobble;
	/**
	 * Once set, steer() keeps adding a turn toward fleeHeading during CLIMB.
	 */
	private boolean flee;
	private float fleeHeading;
	/**
	 * Tick counter that spaces liveCheck() to every fourth tick.
	 */
	private int checks;

	private BirdSkim(BirdFlight b, float descentBudget, float skimLength, float clearance, float lowEnd) {
		ox = b.x;
		oy = b.y;
		heading = b.heading;
		// Flight convention: heading 0 points along -y, and heading π/2 gives (-1, 0).
		dirX = -(float) Math.sin(b.heading);
		dirY = -(float) Math.cos(b.heading);
		this.descentBudget = descentBudget;
		this.lowEnd = lowEnd;
		skimLeft = skimLength;
		this.clearance = clearance;
		// Random start phase over a full turn (2π), so two skims don't wobble in step.
		wobble = random.nextFloat() * 6.2831855F;
	}

	/** Lets skims start right away for the next 15 seconds. */
	static void force() {
		// Also skips the cooldown and the facing test in tryStart(); the next successful start
		// resets it to 0.
		forcedUntil = System.nanoTime() + 15000000000L;
	}

	/** Reasons a gull did not start a skim, for the status line. */
	private static final String[] REASONS = { "height", "facing", "too far", "open water", "obstacle",
			"boat/creature/item/viewer" };
	/**
	 * Indices into REASONS and rejected; planClear() returns R_FAR, R_WATER or R_OBSTACLE directly
	 * as a reject index.
	 */
	private static final int R_HEIGHT = 0;
	private static final int R_FACING = 1;
	private static final int R_FAR = 2;
	private static final int R_WATER = 3;
	private static final int R_OBSTACLE = 4;
	private static final int R_THINGS = 5;
	/**
	 * Counts since the last status() call, which reads and zeroes them.
	 */
	private static final int[] rejected = new int[REASONS.length];
	private static int started;
	/** Depth at which the drawn waves reach full height. */
	private static final float SHELTER_FULL_DEPTH = 30.0F;
	/** Reach around a sample point for the depth lookup. */
	private static final float SHELTER_REACH = 1.7F;
	private static final float MESH = 2.0F;
	/** Distance slack toward and away from the camera for the wave fade. */
	private static final float CAMERA_SLACK = 1.5F;

	/**
	 * Builds the status line and resets the rejection and start counters, so each call reports
	 * only what happened since the previous one.
	 */
	static String status() {
		StringBuilder sb = new StringBuilder();
		BirdFlight b = active;
		if (b != null && b.alive && b.skim != null) {
			sb.append("a gull is skimming the water (").append(b.skim.phase == DESCEND ? "diving"
					: b.skim.phase == SKIM ? "low pass" : "climbing out").append(")");
		} else if (!SkloGraphics.useBirdWaterSkims) {
			return "water skims off";
		} else {
			// The countdown is floored to whole seconds and never negative; example: nextNanos
			// 12.7 s ahead shows "12 s".
			sb.append("next water skim possible in ").append(Math.max(0L, (nextNanos - System.nanoTime()) / 1000000000L)).append(" s");
		}
		sb.append(", skims started ").append(started).append(", gulls not skimming because of");
		for (int i = 0; i < REASONS.length; i++) {
			sb.append(i == 0 ? " " : ", ").append(REASONS[i]).append(' ').append(rejected[i]);
			rejected[i] = 0;
		}
		started = 0;
		return sb.toString();
	}

	/**
	 * Counts the reason and returns null, so callers can write return reject(...).
	 */
	private static BirdSkim reject(int reason) {
		rejected[reason]++;
		return null;
	}

	/** Called when a flight ends, so the global exclusivity can never stick. */
	static void release(BirdFlight b) {
		// Compares by identity, so only the gull holding the slot frees it.
		if (active == b) {
			active = null;
		}
	}

	/**
	 * Returns a new skim for this gull, or null. Checks run cheapest first, and only rejections
	 * after the stagger and timing gates are counted for status(). Any exception also yields null,
	 * leaving the gull in normal flight.
	 */
	static BirdSkim tryStart(BirdFlight b, CreatureEnv env) {
		try {
			// Only species index 1 skims.
			if (!SkloGraphics.useBirdWaterSkims || disabled || b.species != 1) {
				return null;
			}
			long now = System.nanoTime();
			boolean forced = now < forcedUntil;
			// only one bird at a time is skimming, a stale reference (lost, reset) is cleared
			BirdFlight current = active;
			if (current != null) {
				// A holder that is alive, still skimming and ticked within the last 3 s keeps the
				// slot; otherwise it is taken as stale and cleared.
				if (current.alive && current.skim != null && now - current.lastTickNanos < 3000000000L) {
					return null;
				}
				active = null;
			}
			if (!forced && now < nextNanos) {
				return null;
			}
			// each gull considers it once every 24 ticks, staggered by its seed
			if ((b.ageTicks + (int) (b.seed * 24F)) % 24 != 0) {
				return null;
			}
			// not right after the flight began
			if (b.ageTicks * 0.041666668F < (forced ? 1F : 5F)) {
				return null;
			}
			// not close to the end of the flight, nor while roosting
			if ((b.lifeTicks - b.ageTicks) * 0.041666668F < 30F || env.roosting()) {
				return null;
			}
			// not in the middle of a turn or a steep climb or dive
			if (Math.abs(b.turn) > 0.12F || Math.abs(b.climb) > (forced ? 5F : 2F)) {
				return null;
			}
			// only from a normal cruising height
			if (b.h < MIN_START_ALTITUDE || b.h > MAX_START_ALTITUDE) {
				return reject(R_HEIGHT);
			}
			World world = CellRenderable.world;
			if (world == null || world.getPlayerLayer() < 0) {
				return null;
			}
			// Resolved lazily on first use; it may set disabled, which is checked right after.
			if (!fieldsTried) {
				resolveFields();
			}
			if (disabled) {
				return null;
			}
			float px = world.getPlayerPosX(), py = world.getPlayerPosY();
			// not when the render origin is about to move
			if (Math.abs(px - world.getRenderOriginX()) > ORIGIN_MARGIN || Math.abs(py - world.getRenderOriginY()) > ORIGIN_MARGIN) {
				return null;
			}
			// small random gap above the water for this skim
			float clearance = 0.02F + 0.08F * random.nextFloat();
			// size enlargement for a gull right next to the camera, so the pre-checked corridor and the dive profile match what is drawn
			float enlarge = enlarge(world, b, b.x, b.y, b.h);
			// numeric path plan: height after every 2 m step for the dive, the low pass along a corridor and climb back out
			float lowH = -topBound(world) + extent(b, enlarge, 0F, 0F, 0F) + clearance + MARGIN;
			float cruise = BirdFlight.SPEED[b.species];
			// The plan uses two speeds. Dive heights use the slower one: at the same sink rate a
			// slower gull loses its height over fewer meters, so the deep-water section starts as
			// early as it possibly could. The budget and the climb use the faster one, which gives
			// the longest distances.
			float slow = Math.min(b.speed, cruise) * 0.85F;
			float fast = Math.max(b.speed, cruise) * 1.15F;
			float[] dive = diveProfile(b.h, b.climb, lowH, slow);
			// the dive budget allows for the fastest the gull may fly
			float descentBudget = (diveProfile(b.h, b.climb, lowH, fast).length - 1) * 2F * 1.2F + 10F;
			// Low pass length, 30 to 60 m.
			float skimLeft = 30F + 30F * random.nextFloat();
			// Same floor that climb() and finished() use, so the planned climb-out matches the
			// flown one.
			float outFloor = Math.max(3F, SkloGraphics.birdTerrainClearance * 0.5F);
			float[] rise = climbProfile(lowH, outFloor, fast);
			// Defaults for when the profiles never cross LOW_H: the low part starts at the end of
			// the dive samples and ends at the end of the climb samples.
			float lowStart = (dive.length - 1) * 2F, lowEnd = descentBudget + skimLeft + (rise.length - 1) * 2F;
			// The first dive sample below LOW_H marks where the deep-water corridor check begins.
			for (int i = 0; i < dive.length; i++) {
				if (dive[i] < LOW_H) {
					lowStart = i * 2F;
					break;
				}
			}
			// The first climb sample at or above LOW_H marks where that check ends; the low pass
			// itself starts at descentBudget and lasts skimLeft meters.
			for (int i = 0; i < rise.length; i++) {
				if (rise[i] >= LOW_H) {
					lowEnd = descentBudget + skimLeft + i * 2F;
					break;
				}
			}
			// The checked distance adds 10 m beyond the last climb sample.
			float length = descentBudget + skimLeft + (rise.length - 1) * 2F + 10F;
			float dirX = -(float) Math.sin(b.heading), dirY = -(float) Math.cos(b.heading);
			// cheap facing test first, the precise plan below is only worth running for a skim that could actually start
			float mid = (lowStart + descentBudget + skimLeft) * 0.5F;
			if (!forced && !facing(world, b.x + dirX * mid, b.y + dirY * mid)) {
				return reject(R_FACING);
			}
			int why = planClear(world, env, b.x, b.y, dirX, dirY, dive, lowStart, lowEnd, descentBudget + skimLeft, rise, length);
			if (why >= 0) {
				return reject(why);
			}
			// boats, creatures, ground items and the viewer along the whole path
			if (!thingsClear(world, b.x, b.y, b.x + dirX * length, b.y + dirY * length, CREATURE_CLEAR, ITEM_CLEAR, VIEWER_CLEAR)) {
				return reject(R_THINGS);
			}
			BirdSkim s = new BirdSkim(b, descentBudget, skimLeft, clearance, lowEnd);
			// Leaves its flock, so flock steering does not pull it off the line.
			if (b.flock != null) {
				b.flock.members.remove(b);
				b.flock = null;
			}
			active = b;
			++started;
			// One skim uses up a forced window.
			forcedUntil = 0L;
			float interval = Math.max(10F, SkloGraphics.birdWaterSkimInterval);
			// The cooldown is jittered between 0.6 and 1.4 times the interval, which is never
			// below 10 s; example: an interval of 60 s gives 36 to 84 s.
			nextNanos = now + (long) (interval * (0.6F + 0.8F * random.nextFloat()) * 1000000000F);
			logger.fine("BirdSkim: gull starts a water skim at " + (int) b.x + "," + (int) b.y + ", path " + (int) length + " m");
			return s;
		} catch (Throwable t) {
			return null; // birds fall back to their normal flight
		}
	}

	// --- called from the guided flight every tick ----------------------------------------------------------------------

	/** Holds the skim line while diving and skimming; after pulling up, adds a turn away from a threat. */
	float steer(BirdFlight b, float desired, float avoid) {
		// While diving or skimming, the line is held and the caller's turn is ignored. A non-zero
		// avoidance aborts the skim instead, and the code falls through to the CLIMB handling
		// below with phase already set to CLIMB.
		if (phase != CLIMB) {
			if (avoid == 0F) {
				// Right-hand unit vector of the line; cross is the signed sideways offset from it.
				float rightX = -(float) Math.cos(heading), rightY = (float) Math.sin(heading);
				float cross = (b.x - ox) * rightX + (b.y - oy) * rightY;
				// Heading error turns back toward the planned heading and the offset pulls back
				// onto the line. Example: on heading but 1 m to the side gives -0.12; the result
				// is capped at ±0.3.
				return BirdFlight.clamp(BirdFlight.angleDiff(heading, b.heading) * 1.6F - cross * 0.12F, -0.3F, 0.3F);
			}
			abort(b, "something ahead to avoid", true);
		}
		if (flee) {
			// Added to the caller's turn, limited to ±0.6.
			desired += BirdFlight.clamp(BirdFlight.angleDiff(fleeHeading, b.heading) * 1.5F, -0.6F, 0.6F);
		}
		return desired;
	}

	/** Flaps during the climb-out once past its first moments. */
	boolean flapping() {
		// abort() starts climbTime at 0.3, so an aborted climb begins flapping 0.3 s in rather
		// than 0.6 s.
		return phase == CLIMB && climbTime > 0.6F;
	}

	/** Faster in the dive, a touch slower on the low pass. */
	float speedFactor() {
		return phase == DESCEND ? 1.12F : phase == SKIM ? 0.97F : 1F;
	}

	/** Climb control, returns the new climb rate. Runs from the guided flight once per tick. */
	float climb(BirdFlight b, CreatureEnv env, World world, float climb) {
		// Horizontal distance this tick, at 24 ticks per second.
		float step = b.speed * 0.041666668F;
		travelled += step;
		wobble += 0.0875F;
		// (checks & 3) == 0 runs the checks on ticks 0, 4, 8 and so on, about six times a second.
		if (phase != CLIMB && (checks++ & 3) == 0) {
			liveCheck(b, env, world);
		}
		// keep the sky occlusion fresh while the gull is low over the water
		if (phase != CLIMB && OceanShelter.exact()) {
			SkyOcclusion.getInstance().setDirty(true);
		}
		// give up a dive that runs past its budget
		if (phase == DESCEND && travelled > descentBudget) {
			abort(b, "dive took too long", false);
		}
		if (phase != CLIMB) {
			float target = lowTarget(b, world);
			if (phase == DESCEND) {
				// The target rate follows the height error, sinking at most 5.5 m/s and rising at
				// most 1 m/s, and the rate moves a twelfth of the way toward it each tick.
				// diveProfile() repeats this step exactly; keep the two in step, or the plan no
				// longer matches the flight.
				float vT = BirdFlight.clamp((target - b.h) * DIVE_GAIN, -MAX_SINK, 1F);
				climb += (vT - climb) * Math.min(1F, DIVE_RESPONSE * 0.041666668F);
				// Within 0.6 m of the target the dive is over; diveProfile() stops on the same
				// test.
				if (b.h - target < 0.6F) {
					phase = SKIM; // low pass reached
				}
			} else {
				// Example: 0.2 m too high gives -0.7 m/s, and the rate moves a third of the way
				// there each tick.
				float vT = BirdFlight.clamp((target - b.h) * 3.5F, -1.6F, 4.5F); // stiffer height hold on the low pass
				climb += (vT - climb) * Math.min(1F, 0.33333334F);
				// The low pass counts horizontal meters, so a faster gull spends less time low.
				skimLeft -= step;
				if (skimLeft <= 0F) {
					phase = CLIMB;
				}
			}
			return climb;
		}
		// CLIMB mirrors climbProfile(): a fixed 2.5 m/s for the first 0.6 s, then half the
		// distance to a point 2 m above the floor, held between 2 and 4.5 m/s. Example: 6 m below
		// that point gives 3 m/s.
		climbTime += 0.041666668F;
		float normalFloor = env.birdGround(b.x, b.y) + Math.max(3F, SkloGraphics.birdTerrainClearance * 0.5F);
		float vT = climbTime < 0.6F ? 2.5F : BirdFlight.clamp((normalFloor + 2F - b.h) * 0.5F, 2F, 4.5F);
		climb += (vT - climb) * Math.min(1F, 0.083333336F);
		return climb;
	}

	/** CLIMB done: the bird is back above its normal flight floor, or has climbed long enough. */
	boolean finished(BirdFlight b, CreatureEnv env) {
		if (phase != CLIMB) {
			return false;
		}
		float normalFloor = env.birdGround(b.x, b.y) + Math.max(3F, SkloGraphics.birdTerrainClearance * 0.5F);
		// The 15 s limit ends the skim even where the floor keeps rising.
		return b.h > normalFloor + 1.0F || climbTime > 15F;
	}

	// --- render scalars -----------------------------------------------------------------------------------------------

	float pitchScale() {
		// Flattens the pitch during the low pass.
		return phase == SKIM ? 0.35F : 1.0F;
	}

	float bankWobble() {
		// Small roll oscillation of ±0.035 rad, only on the low pass.
		return phase == SKIM ? 0.035F * (float) Math.sin(wobble) : 0.0F;
	}

	/**
	 * Hard safety net: the skimming gull must stay above the drawn water for its drawn bounds, at its position now and
	 * after this tick's move. Raises the height step when needed; returns false when there is solid ground under the
	 * next position.
	 */
	boolean holdAboveWater(BirdFlight b, CreatureEnv env, World world, float prevBank, float prevPitch, float prevFlap) {
		// Position after this tick's move.
		float nx = b.x + b.dx, ny = b.y + b.dy;
		// Ground above zero height under the next step ends the skim; once climbing, it only
		// returns false.
		if (env.birdGround(nx, ny) > 0.001F) {
			if (phase != CLIMB) {
				abort(b, "solid ground under the path", true);
			}
			return false;
		}
		// drawn bounds: the larger of this and the previous roll, pitch and flap
		float bank = Math.max(Math.abs(b.bank), Math.abs(prevBank));
		float pitch = Math.max(Math.abs(b.pitch), Math.abs(prevPitch));
		float flap = Math.max(b.flapAmount, prevFlap);
		float enlarge = Math.max(enlarge(world, b, b.x, b.y, b.h), enlarge(world, b, nx, ny, b.h + b.dh));
		float reach = extent(b, enlarge, bank, pitch, flap);
		// The footprint radius covers half the drawn span plus half of this tick's horizontal
		// move.
		float radius = b.span * enlarge * 0.5F + 0.5F * (float) Math.sqrt(b.dx * b.dx + b.dy * b.dy);
		float td = waveTime();
		float[][] wd = waveData(world);
		float floorNow = waterTop(world, wd, td, b.x, b.y, radius) + reach + MARGIN;
		float floorNext = waterTop(world, wd, td, nx, ny, radius) + reach + MARGIN;
		// Height still needed to clear both positions. Raising dh lifts the bird this tick, and
		// climb is set so the following ticks keep rising at least that fast; example: a need of
		// 0.05 m gives a climb of at least 1.2 m/s.
		float need = Math.max(floorNow - b.h, floorNext - b.h);
		if (b.dh < need) {
			b.dh = need;
			b.climb = Math.max(b.climb, need / 0.041666668F);
		}
		return true;
	}

	// --- mid-flight checks ----------------------------------------------------------------------------------------------

	/** Re-checks the player's situation and the path ahead while diving and skimming. */
	private void liveCheck(BirdFlight b, CreatureEnv env, World world) {
		// Mid-flight checks abort rather than reject; threat is true only for causes on the path,
		// so only those can set a flee heading.
		if (world == null || world.getPlayerLayer() < 0) {
			abort(b, "player went underground", false);
			return;
		}
		// Uses the wider live margin.
		if (Math.abs(world.getPlayerPosX() - world.getRenderOriginX()) > ORIGIN_MARGIN_LIVE
				|| Math.abs(world.getPlayerPosY() - world.getRenderOriginY()) > ORIGIN_MARGIN_LIVE) {
			abort(b, "render origin about to move", false);
			return;
		}
		float fx = -(float) Math.sin(b.heading), fy = -(float) Math.cos(b.heading);
		// Distance flown along the planned line, so ahead is what remains of the low part, at most
		// 30 m.
		float along = (b.x - ox) * dirX + (b.y - oy) * dirY;
		float ahead = Math.min(30F, lowEnd - along);
		// Tested only below 10 m, along the current heading, with a 6 m half-width instead of the
		// 8 m used at the start.
		if (b.h < 10F && ahead > 0F && !corridorClear(world, env, b.x, b.y, fx, fy, 0F, ahead, CORRIDOR * 0.75F)) {
			abort(b, "water ahead no longer clear", true);
			return;
		}
		// Things are checked over a fixed 80 m ahead, with smaller live clearances.
		float ex = b.x + fx * LOOK_AHEAD_LIVE, ey = b.y + fy * LOOK_AHEAD_LIVE;
		if (!thingsClear(world, b.x, b.y, ex, ey, CREATURE_CLEAR_LIVE, ITEM_CLEAR * 0.75F, VIEWER_CLEAR_LIVE)) {
			abort(b, "something on the water ahead", true);
		}
	}

	/** Breaks the skim early, away from the nearest disturbance if there is one close enough to care. */
	private void abort(BirdFlight b, String why, boolean threat) {
		// Once climbing, further calls do nothing.
		if (phase == CLIMB) {
			return;
		}
		phase = CLIMB;
		climbTime = 0.3F; // start the climb-out partway, so flapping begins sooner
		World world = CellRenderable.world;
		// Only threats look for the nearest thing; beyond 60 m the gull climbs out without
		// turning.
		float[] near = threat && world != null ? nearestThing(world, b.x, b.y) : null;
		if (near != null && near[2] < 60F) {
			flee = true;
			// Headings point along (-sin h, -cos h), so atan2 of the offset to the thing gives a
			// heading that points away from it.
			fleeHeading = (float) Math.atan2(near[0] - b.x, near[1] - b.y);
		}
		logger.fine("BirdSkim: gull pulls up early (" + why + ")");
	}

	// --- spatial checks ---------------------------------------------------------------------------------------------------

	private static boolean corridorClear(World world, CreatureEnv env, float x, float y, float dx, float dy, float from, float to, float half) {
		// Same deep-water test as the low part of planClear(), from distance from to distance to
		// along (dx, dy), with half-width half. It also fails when any sample lies beyond
		// maxDistance() from the player.
		float rx = -dy, ry = dx;
		NearTerrainDataBuffer near = world.getNearTerrainBuffer();
		// Example: half 6 gives lateral 3 and samples at -6, -4, ... +6 m; half 8 gives 4 with the
		// same 2 m spacing.
		int lateral = (int) Math.ceil(half / STEP);
		float px = world.getPlayerPosX(), py = world.getPlayerPosY(), maxDist = maxDistance();
		for (float s = from; s <= to + 0.01F; s += STEP) {
			float cx = x + dx * s, cy = y + dy * s;
			if (BirdFlight.sq(cx - px) + BirdFlight.sq(cy - py) > maxDist * maxDist) {
				return false;
			}
			for (int k = -lateral; k <= lateral; k++) {
				float sx = cx + rx * half * k / lateral, sy = cy + ry * half * k / lateral;
				int tx = (int) Math.floor(sx / 4F), ty = (int) Math.floor(sy / 4F);
				// Tiles are 4 m; all four grid corners around a sample must lie more than 2 m
				// under the water (heights below -2).
				if (near.getHeight(tx, ty) > -MIN_DEPTH || near.getHeight(tx + 1, ty) > -MIN_DEPTH
						|| near.getHeight(tx, ty + 1) > -MIN_DEPTH || near.getHeight(tx + 1, ty + 1) > -MIN_DEPTH) {
					return false;
				}
				// Solid ground reported by the bird environment also blocks.
				if (env.birdGround(sx, sy) > 0.001F) {
					return false;
				}
			}
		}
		return true;
	}

	/** Nothing near the bird's path segment a-b: the player, the camera, creatures and ground items. */
	private static boolean thingsClear(World world, float ax, float ay, float bx, float by, float creatureClear, float itemClear, float viewerClear) {
		// Distances are measured to the segment, not to its endpoints; the camera is compared in
		// XY, with its Z used as the world Y.
		if (segDist(world.getPlayerPosX(), world.getPlayerPosY(), ax, ay, bx, by) < viewerClear) {
			return false;
		}
		WorldRender wr = world.getWorldRenderer();
		if (wr != null && segDist(wr.getCameraX(), wr.getCameraZ(), ax, ay, bx, by) < viewerClear) {
			return false;
		}
		ServerConnectionListenerClass listener = world.getClient() != null ? world.getClient().getConnectionListener() : null;
		// Without the connection listener nothing can be checked, so the path counts as blocked.
		if (listener == null) {
			return false;
		}
		Map<Long, CreatureCellRenderable> creatures = listener.getCreatures();
		if (creatures != null) {
			// Iterates over a copied array rather than the live map.
			for (Object o : creatures.values().toArray()) {
				CreatureCellRenderable c = (CreatureCellRenderable) o;
				// Only creatures with a layer of 0 or more count; the clearance grows with the
				// model's half size, at least 3 m.
				if (c != null && c.getLayer() >= 0 && segDist(c.getXPos(), c.getYPos(), ax, ay, bx, by) < creatureClear + halfSize(c, 3F)) {
					return false;
				}
			}
		}
		Map<Long, GroundItemCellRenderable> items = groundItems(listener);
		if (items == null) {
			return false; // never start blind, a ground list that cannot be read blocks the skim
		}
		for (Object o : items.values().toArray()) {
			GroundItemCellRenderable it = (GroundItemCellRenderable) o;
			// items sunk deep below the surface are ignored
			if (it != null && it.getLayer() >= 0 && !(it.getHPos() < -8F)
					&& segDist(it.getXPos(), it.getYPos(), ax, ay, bx, by) < itemClear + halfSize(it, 2F)) {
				return false;
			}
		}
		return true;
	}

	/** Nearest disturbance by XY distance: the player or a creature; x, y and distance. */
	private static float[] nearestThing(World world, float x, float y) {
		// The player starts as the best, by center distance; creatures are measured to their hull
		// and replace it only when nearer. Any error keeps the best found so far.
		float[] best = { world.getPlayerPosX(), world.getPlayerPosY(), 0F };
		best[2] = (float) Math.sqrt(BirdFlight.sq(best[0] - x) + BirdFlight.sq(best[1] - y));
		try {
			Map<Long, CreatureCellRenderable> creatures = world.getClient().getConnectionListener().getCreatures();
			for (Object o : creatures.values().toArray()) {
				CreatureCellRenderable c = (CreatureCellRenderable) o;
				if (c != null && c.getLayer() >= 0) {
					// measured from the hull, not the center
					float d = (float) Math.sqrt(BirdFlight.sq(c.getXPos() - x) + BirdFlight.sq(c.getYPos() - y)) - halfSize(c, 3F);
					if (d < best[2]) {
						best[0] = c.getXPos();
						best[1] = c.getYPos();
						best[2] = d;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return best;
	}

	/** Approximate half footprint of a renderable's model, for center to hull distances. A model that has not loaded
	 * yet, or any error, gives the fallback; an implausible size gives 20 m. */
	private static float halfSize(CellRenderable c, float fallback) {
		try {
			ModelResourceWrapper w = c.getModelWrapper();
			ModelDataBounds bounds = w != null && w.isLoaded() ? w.getBounds() : null;
			if (bounds == null) {
				return fallback;
			}
			// apply the renderable's own scale, limited to 1..5
			float scale = 1F;
			if (c instanceof MobileModelRenderable) {
				MobileModelRenderable m = (MobileModelRenderable) c;
				scale = Math.max(m.getXScale(), m.getYScale());
			}
			// Example: bounds of 6 by 4 with scale 2 give 12 by 8 and a half size of 6.
			scale = Math.max(1F, Math.min(5F, scale));
			float ex = (bounds.getX1() - bounds.getX0()) * scale, ez = (bounds.getY1() - bounds.getY0()) * scale;
			float half = Math.max(ex, ez) * 0.5F;
			// A half size that is not positive or reaches 40 gives 20; otherwise the result is at
			// least the fallback.
			return half > 0F && half < 40F ? Math.max(fallback, half) : 20F;
		} catch (Throwable t) {
			return fallback;
		}
	}

	/**
	 * Distance from point p to segment a-b. t is the projection clamped to 0..1, so points beyond
	 * either end measure to that end; example: (5, 5) against (0, 0)-(10, 0) gives t 0.5 and a
	 * distance of 5. A segment shorter than 0.001 counts as point a.
	 */
	private static float segDist(float px, float py, float ax, float ay, float bx, float by) {
		float vx = bx - ax, vy = by - ay;
		float len2 = vx * vx + vy * vy;
		float t = len2 > 0.000001F ? BirdFlight.clamp(((px - ax) * vx + (py - ay) * vy) / len2, 0F, 1F) : 0F;
		return (float) Math.sqrt(BirdFlight.sq(px - (ax + vx * t)) + BirdFlight.sq(py - (ay + vy * t)));
	}

	/** True when the point is at a sensible distance from the camera and in front of the player's view. */
	private static boolean facing(World world, float mx, float my) {
		// Falls back to the player's position when there is no world renderer.
		WorldRender wr = world.getWorldRenderer();
		float cx = wr != null ? wr.getCameraX() : world.getPlayerPosX();
		float cy = wr != null ? wr.getCameraZ() : world.getPlayerPosY();
		float vx = mx - cx, vy = my - cy;
		float d = (float) Math.sqrt(vx * vx + vy * vy);
		// Accepted only between 25 m and 65% of the view distance.
		if (!(d < 25F) && !(d > BirdFlight.viewDistance() * 0.65F)) {
			double yaw = Math.toRadians(world.getPlayerRotX());
			// Forward vector from the player's yaw; the dot product over d is the cosine of the
			// angle off the view direction.
			float fx = (float) Math.sin(yaw), fy = -(float) Math.cos(yaw);
			return (vx * fx + vy * fy) / d > 0.34F; // inside the ~140 degree view cone
		}
		return false; // too close to see or too far to bother
	}

	// --- size and height math -------------------------------------------------------------------------------------------

	/** Extent of the drawn model below its position for the given roll, pitch and wing flap. */
	static float extent(BirdFlight b, float enlarge, float bank, float pitch, float flap) {
		// The extent grows with the sine of roll and of pitch, each capped at 1.5 rad, and with
		// flap held to 0..1. Example: span 1 and enlarge 1, level and unflapped, give 0.075 m;
		// full flap adds 0.38 m.
		return b.span * enlarge * (0.075F + 0.5F * (float) Math.sin(Math.min(1.5F, Math.abs(bank)))
				+ 0.36F * (float) Math.sin(Math.min(1.5F, Math.abs(pitch)))
				+ 0.38F * BirdFlight.clamp(flap, 0F, 1F));
	}

	/** Scale factor (1..3) that keeps the bird at least birdMinPixels large on screen. */
	private static float enlarge(World world, BirdFlight b, float x, float y, float h) {
		// A birdMinPixels of 0 or less turns enlargement off.
		float minPx = Math.max(0F, SkloGraphics.birdMinPixels);
		if (minPx <= 0F) {
			return 1F;
		}
		// distance to the nearer of player and camera
		WorldRender wr = world.getWorldRenderer();
		// Full 3D distance; the camera's Y is its height and its Z the world Y.
		float d = (float) Math.sqrt(BirdFlight.sq(x - world.getPlayerPosX()) + BirdFlight.sq(y - world.getPlayerPosY())
				+ BirdFlight.sq(h - world.getPlayerPosH()));
		if (wr != null) {
			d = Math.min(d, (float) Math.sqrt(BirdFlight.sq(x - wr.getCameraX()) + BirdFlight.sq(y - wr.getCameraZ())
					+ BirdFlight.sq(h - wr.getCameraY())));
		}
		// same projection constant the creature models use (CreatureRender), so the size matches the models
		float px = b.span * CreatureRender.pixelsPerUnit() / Math.max(d, 0.5F);
		// Example: a bird drawn 4 px wide against an 8 px minimum gives 2; results are held to
		// 1..3.
		return BirdFlight.clamp(minPx / Math.max(px, 0.001F), 1F, 3F);
	}

	/** Highest water top along the next few meters of the path, then the matching safe flight height. */
	private float lowTarget(BirdFlight b, World world) {
		float enlarge = enlarge(world, b, b.x, b.y, b.h);
		// The radius adds 1.5 ticks of travel and 0.1 m to half the drawn span.
		float radius = b.span * enlarge * 0.5F + 1.5F * b.speed * 0.041666668F + 0.1F;
		float[][] wd = waveData(world);
		float td = waveTime();
		float speed = Math.max(b.speed, 1F), top = Float.NEGATIVE_INFINITY;
		// Samples 0 to 8 m ahead in 2 m steps and advances the wave time by distance over speed;
		// speed floored at 1 m/s keeps that time finite. The result then adds a slightly steeper
		// attitude, the clearance, a ±0.02 m wobble and fixed margins.
		for (int i = 0; i <= 4; i++) { // look ahead along the path, with the waves advanced to when the bird gets there
			float d = i * STEP;
			top = Math.max(top, waterTop(world, wd, td + d / speed, b.x + dirX * d, b.y + dirY * d, radius));
		}
		// cover a slightly steeper roll and pitch than now, the random clearance and the small height wobble
		return top + extent(b, enlarge, Math.abs(b.bank) + 0.02F, Math.abs(b.pitch) + 0.03F, 0F)
				+ clearance + 0.02F * (float) Math.sin(wobble * 0.6F)
				+ 0.02F + MARGIN;
	}

	/** Highest drawn water surface within radius of the point over the next few frames. */
	private static float waterTop(World world, float[][] wd, float td, float x, float y, float radius) {
		// Without wave data the fixed fallback height is used.
		if (wd == null) {
			return FALLBACK_TOP;
		}
		// a fade that ends before it starts leaves flat water
		float[] fade = waveFade(world);
		// A fade whose end is not past its start is treated as flat water at height 0.
		if (fade != null && fade[1] <= fade[0]) {
			return 0F;
		}
		// the render waves are in render-origin coordinates
		WorldRender wr = world.getWorldRenderer();
		float originX = world.getRenderOriginX(), originY = world.getRenderOriginY();
		float lx = x - originX, ly = y - originY;
		// The camera is also made origin-relative; its Y is the height.
		float camX = wr.getCameraX() - originX, camH = wr.getCameraY(), camY = wr.getCameraZ() - originY;
		// sample a window of coming frames, plus the most the waves can rise between two samples
		float slopeTime = 0F;
		for (int i = 0; i < 4; i++) {
			// The sum of amplitude times rate over all waves bounds how fast the surface can rise.
			slopeTime += Math.abs(wd[i][2] * wd[i][3]);
		}
		// The window is about 1.6 frame gaps plus one tick, held to 0.12..0.5 s and split into 5
		// gaps. Example: frameGap 0.05 gives 0.1217 s and a dt of about 0.024 s; rise then covers
		// what a crest can gain between two samples.
		float dt = BirdFlight.clamp(frameGap * 1.6F + 0.041666668F, MIN_WINDOW, 0.5F) / (TIME_SAMPLES - 1);
		float rise = slopeTime * dt * 0.5F;
		// 2 m mesh over the footprint
		int i0 = (int) Math.floor((lx - radius) / STEP), i1 = (int) Math.ceil((lx + radius) / STEP);
		int j0 = (int) Math.floor((ly - radius) / STEP), j1 = (int) Math.ceil((ly + radius) / STEP);
		// More than 16 mesh cells on an axis (about 32 m) is too wide, so the fallback height is
		// used.
		if (i1 - i0 > 16 || j1 - j0 > 16) {
			return FALLBACK_TOP;
		}
		boolean exact = OceanShelter.exact();
		int[] center = exact ? OceanShelter.mapCenter() : null;
		// The occlusion coverage tested in shelter() is capped at 32 tiles around the map center.
		int extent = Math.min(32, FarCaveField.skyOcclusionExtent());
		NearTerrainDataBuffer near = world.getNearTerrainBuffer();
		float[] shelter = new float[2];
		float top = Float.NEGATIVE_INFINITY;
		for (int i = i0; i <= i1; i++) {
			for (int j = j0; j <= j1; j++) {
				float vx = i * STEP, vy = j * STEP;
				float w = Float.NEGATIVE_INFINITY;
				for (int t = 0; t < TIME_SAMPLES; t++) {
					w = Math.max(w, wave(wd, td + dt * t, vx, vy));
				}
				w += rise;
				// Distance from the camera, including its height, for the render's distance fade.
				float d = (float) Math.sqrt(BirdFlight.sq(vx - camX) + camH * camH + BirdFlight.sq(vy - camY));
				shelter(near, exact, center, extent, vx + originX, vy + originY, shelter);
				// crests and troughs as drawn, after the distance fade and the depth scaling
				float drawn;
				if (w >= 0F) {
					// Each case takes the scaling that yields the higher surface. Crests use the
					// fade at a slightly nearer distance, which keeps more wave, and the
					// deep-corner scale. Troughs use a slightly farther distance and the
					// shallow-corner scale, which give a shallower trough. Without fade data,
					// troughs count as 0.
					drawn = (fade != null ? w * keep(fade, d - CAMERA_SLACK) : w) * shelter[1];
				} else {
					drawn = fade != null ? w * shelter[0] * keep(fade, d + CAMERA_SLACK) : 0F;
				}
				top = Math.max(top, drawn);
			}
		}
		return top;
	}

	/** Depth-based wave scales around a point: out[0] for troughs from the shallowest corner, out[1] for crests from the
	 * deepest corner, the latter only inside the area the occlusion map covers. */
	private static void shelter(NearTerrainDataBuffer near, boolean exact, int[] center, int extent, float wx, float wy, float[] out) {
		// Defaults when the exact map is off: troughs at 0.1 and crests at full height.
		out[0] = 0.1F;
		out[1] = 1F;
		if (!exact) {
			return;
		}
		int tx0 = (int) Math.floor((wx - SHELTER_REACH) / 4F), tx1 = (int) Math.floor((wx + SHELTER_REACH) / 4F);
		int ty0 = (int) Math.floor((wy - SHELTER_REACH) / 4F), ty1 = (int) Math.floor((wy + SHELTER_REACH) / 4F);
		float lo = Float.POSITIVE_INFINITY, hi = Float.NEGATIVE_INFINITY;
		// The loops run to tile + 1 so the far grid corners of the reach are read.
		for (int tx = tx0; tx <= tx1 + 1; tx++) {
			for (int ty = ty0; ty <= ty1 + 1; ty++) {
				float h = near.getHeight(tx, ty);
				lo = Math.min(lo, h);
				hi = Math.max(hi, h);
			}
		}
		// Example: a shallowest corner at -15 gives 15 / 30 - 0.003 = 0.497, held to 0.1..1.
		out[0] = BirdFlight.clamp(-hi / SHELTER_FULL_DEPTH - 0.003F, 0.1F, 1F);
		// Crests are scaled only when the whole tile range lies inside the occlusion map;
		// elsewhere they stay at 1.
		boolean covered = center != null && tx0 >= center[0] - extent && tx1 <= center[0] + extent - 1
				&& ty0 >= center[1] - extent && ty1 <= center[1] + extent - 1;
		if (covered) {
			out[1] = BirdFlight.clamp(-lo / SHELTER_FULL_DEPTH + 0.003F, 0.1F, 1F);
		}
	}

	/** Fraction of the wave left at distance d by the render's distance fade. */
	private static float keep(float[] fade, float d) {
		// Linear from 1 at fade[0] down to 0 at fade[1]; example: fade 100..200 at d 150 gives
		// 0.5.
		return 1F - BirdFlight.clamp((d - fade[0]) / (fade[1] - fade[0]), 0F, 1F);
	}

	/** Sum of the four sine waves as defined by the render's wave data. */
	private static float wave(float[][] wd, float td, float x, float y) {
		float r = 0F;
		for (int i = 0; i < 4; i++) {
			// As used here, each row holds two direction components that are multiplied again by
			// their own length, then an amplitude and a time rate.
			float len = (float) Math.sqrt(wd[i][0] * wd[i][0] + wd[i][1] * wd[i][1]);
			r += (float) Math.sin((wd[i][0] * x + wd[i][1] * y) * len + td * wd[i][3]) * wd[i][2];
		}
		return r;
	}

	private static float[] waveFade(World world) {
		try {
			WaterRenderer water = world.getWorldRenderer().getWaterRenderer();
			// Only the advanced water renderer has the fade; any other renderer, or any failure,
			// gives null.
			if (!((Object) water instanceof AdvancedWaterRenderer) || waveFadeField == null) {
				return null;
			}
			FloatBuffer fb = (FloatBuffer) waveFadeField.get(water);
			// The first two buffer entries are read as the fade start and end distances.
			return new float[] { fb.get(0), fb.get(1) };
		} catch (Throwable t) {
			return null;
		}
	}

	/** Highest possible crest: the summed amplitudes of the four waves. */
	private static float topBound(World world) {
		float[][] wd = waveData(world);
		if (wd == null) {
			return FALLBACK_TOP;
		}
		float sum = 0F;
		for (int i = 0; i < 4; i++) {
			// Absolute values, so negative amplitudes still raise the bound.
			sum += Math.abs(wd[i][2]);
		}
		return sum;
	}

	/** The render's wave time; also tracks the frame step of that clock. */
	private static float waveTime() {
		try {
			// The third component of the shader time uniform is used as the wave clock.
			float td = StateUniformManager.get().getTime().get(2);
			if (td > lastTd) {
				// A step larger than the smoothed gap takes over at once, capped at 0.3 s; smaller
				// steps let the gap shrink 2% per reading. Example: a gap of 0.05 and a step of
				// 0.02 give 0.049.
				frameGap = Math.max(Math.min(td - lastTd, 0.3F), frameGap * 0.98F);
				lastTd = td;
			} else if (td < lastTd) {
				lastTd = td; // clock went back, follow it
			}
			return td;
		} catch (Throwable t) {
			return 0F;
		}
	}

	/** The render's four sine waves, or null when they are not available. */
	private static float[][] waveData(World world) {
		try {
			WaterRenderer water = world.getWorldRenderer().getWaterRenderer();
			if (!((Object) water instanceof AdvancedWaterRenderer) || waveDataField == null) {
				return null;
			}
			float[][] wd = (float[][]) waveDataField.get(water);
			// Needs four rows of at least four values each, which is what wave() reads.
			if (wd == null || wd.length < 4) {
				return null;
			}
			for (int i = 0; i < 4; i++) {
				if (wd[i] == null || wd[i].length < 4) {
					return null;
				}
			}
			return wd;
		} catch (Throwable t) {
			return null;
		}
	}

	// --- reflection for things the game does not expose -----------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static Map<Long, GroundItemCellRenderable> groundItems(ServerConnectionListenerClass listener) {
		try {
			// If the field was never resolved, get() throws on the null field and the catch
			// returns null, which blocks every skim in thingsClear().
			return (Map<Long, GroundItemCellRenderable>) groundItemsField.get(listener);
		} catch (Throwable t) {
			return null;
		}
	}

	private static void resolveFields() {
		fieldsTried = true;
		// a missing ground-item list turns water skims off entirely (the skim can't check for items on the water),
		// while missing wave fields only mean keeping above the highest possible wave
		try {
			groundItemsField = ServerConnectionListenerClass.class.getDeclaredField("groundItems");
			groundItemsField.setAccessible(true);
		} catch (Throwable t) {
			disabled = true;
			logger.warning("BirdSkim: ground item list unavailable, birds won't skim the water: " + t);
		}
		try {
			// Both wave fields are set only after both lookups succeed; a failure leaves each
			// field at its previous value.
			Field fld = AdvancedWaterRenderer.class.getDeclaredField("waveData");
			fld.setAccessible(true);
			waveDataField = fld;
			Field fade = AdvancedWaterRenderer.class.getDeclaredField("waveFade");
			fade.setAccessible(true);
			waveFadeField = fade;
		} catch (Throwable t) {
			logger.info("BirdSkim: wave data unavailable, skimming birds keep above the highest possible wave: " + t);
		}
	}

	/** Farthest from the player a skim path may reach. */
	private static float maxDistance() {
		// Example: a view distance of 150 gives 142.5 m; the cap is 200 m.
		return Math.min(BirdFlight.viewDistance() * 0.95F, 200F);
	}

	/**
	 * Checks the whole planned path; returns the reject reason, or -1 when it is clear. The low part needs deep water
	 * across the corridor, the rest needs terrain clearance below the planned height.
	 */
	private static int planClear(World world, CreatureEnv env, float x, float y, float dx, float dy,
			float[] dive, float lowStart, float lowEnd, float climbStart, float[] rise, float length) {
		float rx = -dy, ry = dx; // unit vector sideways
		NearTerrainDataBuffer near = world.getNearTerrainBuffer();
		// CORRIDOR 8 over STEP 2 gives 4, i.e. nine samples 2 m apart across 16 m.
		int lateral = (int) Math.ceil(CORRIDOR / STEP);
		float px = world.getPlayerPosX(), py = world.getPlayerPosY(), maxDist = maxDistance();
		for (int i = 0; i * STEP <= length + 0.01F; i++) {
			float s = i * STEP;
			float cx = x + dx * s, cy = y + dy * s;
			if (BirdFlight.sq(cx - px) + BirdFlight.sq(cy - py) > maxDist * maxDist) {
				return R_FAR; // too far from the player
			}
			// The low part needs deep water across the whole corridor; elsewhere, the ground plus
			// 4 m must stay below the planned height.
			boolean low = s >= lowStart && s <= lowEnd;
			// Before lowStart, heights come from the dive, indexed by 2 m step and clamped to its
			// last sample. After that they come from the climb profile, offset by climbStart;
			// inside the skim the index clamps to 0, which is the low height.
			float h = s < lowStart ? dive[Math.min(i, dive.length - 1)]
					: rise[Math.min(Math.max(0, (int) Math.floor((s - climbStart) / STEP)), rise.length - 1)];
			for (int k = -lateral; k <= lateral; k++) {
				float sx = cx + rx * CORRIDOR * k / lateral, sy = cy + ry * CORRIDOR * k / lateral;
				if (low) {
					int tx = (int) Math.floor(sx / 4F), ty = (int) Math.floor(sy / 4F);
					if (near.getHeight(tx, ty) > -MIN_DEPTH || near.getHeight(tx + 1, ty) > -MIN_DEPTH
							|| near.getHeight(tx, ty + 1) > -MIN_DEPTH || near.getHeight(tx + 1, ty + 1) > -MIN_DEPTH) {
						return R_WATER;
					}
					if (env.birdGround(sx, sy) > 0.001F) {
						return R_OBSTACLE;
					}
				} else if (env.birdGround(sx, sy) + HIGH_CLEARANCE > h) {
					return R_OBSTACLE;
				}
			}
		}
		return -1;
	}

	/** Dive profile down to the low pass, the height after every 2 m of travel, mirroring the dive in climb(). */
	private static float[] diveProfile(float h, float climb, float target, float speed) {
		// Up to 512 samples (1022 m) and 720 ticks (30 s); the loop ends once within 0.6 m of the
		// target, the same test climb() uses.
		float[] out = new float[512];
		int n = 0;
		float dist = 0F;
		out[n++] = h;
		for (int i = 0; i < 720 && n < out.length && !(h - target < 0.6F); i++) {
			float vT = BirdFlight.clamp((target - h) * DIVE_GAIN, -MAX_SINK, 1F);
			climb += (vT - climb) * Math.min(1F, DIVE_RESPONSE * 0.041666668F);
			h += climb * 0.041666668F;
			dist += speed * 0.041666668F;
			// At high speed one tick can cross several 2 m marks; each of them gets the height at
			// the end of that tick.
			while (n < out.length && n * STEP <= dist) {
				out[n++] = h;
			}
		}
		return Arrays.copyOf(out, n);
	}

	/** Climb-out profile up to just above the given floor, same sampling. */
	private static float[] climbProfile(float h, float floor, float speed) {
		float[] out = new float[512];
		int n = 0;
		float climb = 0F, dist = 0F;
		out[n++] = h;
		// Mirrors CLIMB in climb() from a zero rate, for up to 360 ticks (15 s, the limit
		// finished() uses), and stops once 1 m above the floor.
		for (int i = 0; i < 360 && n < out.length && !(h > floor + 1.0F); i++) {
			float t = i * 0.041666668F;
			float vT = t < 0.6F ? 2.5F : BirdFlight.clamp((floor + 2F - h) * 0.5F, 2F, 4.5F);
			climb += (vT - climb) * Math.min(1F, 0.083333336F);
			h += climb * 0.041666668F;
			dist += speed * 0.041666668F;
			while (n < out.length && n * STEP <= dist) {
				out[n++] = h;
			}
		}
		return Arrays.copyOf(out, n);
	}
}

/*
 * Turns a luminance column sampled across a field texture into a furrow profile of 128 depth
 * samples and sorted crest positions. analyze box-averages the column, picks the strongest row
 * frequency, and finds valleys and crests on a blurred copy. It then builds a depth curve that is
 * 1 in each valley and falls to 0 at the neighbouring crests. The result goes through a static
 * volatile holder: set stores it, current reads it, and FieldFurrows.rowX snaps positions to its
 * crests whenever it is non-null.
 */
package com.torlenor.mod.client.graphics.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Furrow profile across one tile, derived from a luminance column of the
 * field texture.
 */
public final class FurrowProfile {

    /** Profile samples across one tile. */
    public static final int SAMPLES = 128;

    /** Minimum ratio of the strongest row amplitude to the mean luminance. */
    private static final double MIN_ROW_CONTRAST = 0.06D;
    /**
     * Volatile, so a profile stored by set on one thread is visible to readers on other threads.
     * Readers take it once into a local, as rowX does, because it can change between reads.
     */
    private static volatile FurrowProfile current;

    /**
     * Holds exactly SAMPLES values, each in [0,1], one per bin across the tile.
     */
    final float[] depth;
    /** Crest positions in [0,1), sorted. */
    public final float[] crests;
    /**
     * Counts the valleys, and so the crests, actually found; this can differ from the frequency
     * chosen by the Fourier search.
     */
    final int rows;

    private FurrowProfile(final float[] depth, final float[] crests, final int rows) {
        this.depth = depth;
        this.crests = crests;
        this.rows = rows;
    }

    /** The current profile, or {@code null} if none is set. */
    public static FurrowProfile current() {
        return current;
    }

    static void set(final FurrowProfile profile) {
        current = profile;
    }

    public int rows() {
        return rows;
    }

    /** Depth at a sample, 1 in a valley and 0 on a crest. */
    public float depthAt(final int sample) {
        // sample must be in 0..SAMPLES-1; no wrapping is applied.
        return depth[sample];
    }

    /** Nearest crest to u in [0,1), without wrap-around. */
    public float nearestCrest(final float u) {
        float best = crests[0];
        float bestDist = Float.MAX_VALUE;
        for (final float c : crests) {
            // Distance is plain |c - u|, and ties keep the first crest. With crests 0.3 and 0.9, u
            // = 0.02 picks 0.3, although 0.9 is only 0.12 away across the tile edge.
            final float d = Math.abs(c - u);
            if (d < bestDist) {
                bestDist = d;
                best = c;
            }
        }
        return best;
    }

    /**
     * Extracts the row profile from a tile-space luminance column of at least
     * {@link #SAMPLES} entries. The column is box-averaged to {@link #SAMPLES}
     * bins, the row count is the strongest Fourier mode between 4 and 24, and
     * crests are found between the valleys. Returns {@code null} when no clear
     * row pattern is found.
     */
    public static FurrowProfile analyze(final float[] columnLuminance) {
        final int w = columnLuminance.length;
        if (w < SAMPLES) {
            return null;
        }
        final double[] lum = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // Bin bounds use integer division. For example, w = 300 gives bin 0 = [0,2) and bin 1
            // = [2,4), so every entry lands in exactly one bin.
            final int a = i * w / SAMPLES;
            final int b = (i + 1) * w / SAMPLES;
            double s = 0D;
            for (int x = a; x < b; x++) {
                s += columnLuminance[x];
            }
            lum[i] = s / Math.max(1, b - a);
        }
        double mean = 0D;
        for (final double v : lum) {
            mean += v;
        }
        mean /= SAMPLES;
        // A black column would make the contrast ratio below divide by zero, so it returns null
        // here.
        if (mean <= 1e-6D) {
            return null;
        }

        int rows = 0;
        double bestAmp = 0D;
        for (int k = 4; k <= 24; k++) {
            double re = 0D;
            double im = 0D;
            for (int i = 0; i < SAMPLES; i++) {
                // Samples are taken at bin centres. amp is the amplitude of k cycles across the
                // tile, so a pure wave of amplitude 0.1 gives amp = 0.1.
                final double ph = 2D * Math.PI * k * (i + 0.5D) / SAMPLES;
                re += lum[i] * Math.cos(ph);
                im += lum[i] * Math.sin(ph);
            }
            final double amp = 2D * Math.hypot(re, im) / SAMPLES;
            if (amp > bestAmp) {
                bestAmp = amp;
                rows = k;
            }
        }
        // For example, a mean of 0.5 needs bestAmp of at least 0.03. rows stays 0 only if every
        // amplitude was 0.
        if (rows == 0 || bestAmp / mean < MIN_ROW_CONTRAST) {
            return null;
        }

        final double period = SAMPLES / (double) rows;
        // Smooth over a sixth of the period before searching for valleys.
        final double[] smooth = blur(lum, Math.max(1D, period / 6D));
        // A valley is the lowest sample within 0.35 of a period on either side.
        final int window = (int) Math.max(1L, Math.round(period * 0.35D));
        final List<Integer> valleys = new ArrayList<>();
        for (int i = 0; i < SAMPLES; i++) {
            boolean min = true;
            for (int d = -window; d <= window && min; d++) {
                if (d == 0) {
                    continue;
                }
                final double o = smooth[Math.floorMod(i + d, SAMPLES)];
                // Wrapping with floorMod treats the profile as repeating across tiles. An equal
                // neighbour on the left disqualifies i but one on the right does not, so a flat
                // run yields only its first sample as a valley.
                if (o < smooth[i] || o == smooth[i] && d < 0) {
                    min = false;
                }
            }
            if (min) {
                valleys.add(i);
            }
        }
        // Returning null for fewer than three valleys also ensures crests always has at least
        // three entries, which nearestCrest relies on for crests[0].
        if (valleys.size() < 3) {
            return null;
        }

        final int vc = valleys.size();
        // The crest between two valleys is the brightest smoothed sample between them.
        final double[] crestPos = new double[vc];
        for (int j = 0; j < vc; j++) {
            final int a = valleys.get(j);
            final int b = valleys.get((j + 1) % vc);
            final int span = Math.floorMod(b - a, SAMPLES);
            final int mid = span == 0 ? SAMPLES : span;
            int best = a;
            double bestV = -Double.MAX_VALUE;
            for (int d = 1; d < mid; d++) {
                final int i = (a + d) % SAMPLES;
                if (smooth[i] > bestV) {
                    bestV = smooth[i];
                    // best stays unwrapped and can exceed SAMPLES-1 for the last valley pair. For
                    // example, valleys 100 and 20 can give 130, which is wrapped only when
                    // converted to a fraction below.
                    best = a + d;
                }
            }
            crestPos[j] = best;
        }

        final double[] raw = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            final double u = i + 0.5D;
            double s = 0D;
            for (int j = 0; j < vc; j++) {
                final double v = valleys.get(j) + 0.5D;
                double cBefore = crestPos[(j + vc - 1) % vc] + 0.5D;
                double cAfter = crestPos[j] + 0.5D;
                // Each valley's slopes run from the crest before it to the crest after it.
                // Shifting by SAMPLES puts both crests on the correct side of v when they lie
                // across the tile wrap.
                if (cBefore > v) {
                    cBefore -= SAMPLES;
                }
                if (cAfter < v) {
                    cAfter += SAMPLES;
                }
                // u is also tested one tile to the left and right, so a slope that crosses the
                // tile edge still covers the samples beyond it.
                for (int wrap = -1; wrap <= 1; wrap++) {
                    final double uu = u + wrap * SAMPLES;
                    if (uu < cBefore || uu > cAfter) {
                        continue;
                    }
                    // t rises linearly from 0 at cBefore to 1 at the valley and falls back to 0 at
                    // cAfter. For example, cBefore 10.5, v 18.5 and u 14.5 give 0.5. Where slopes
                    // overlap, taking the maximum keeps the deepest value.
                    final double t = uu <= v
                        ? (uu - cBefore) / Math.max(v - cBefore, 1e-6D)
                        : (cAfter - uu) / Math.max(cAfter - v, 1e-6D);
                    s = Math.max(s, t);
                }
            }
            // smoothstep flattens both ends: s = 0.25 gives 0.15625 and s = 0.5 stays 0.5.
            raw[i] = smoothstep(0D, 1D, s);
        }
        // Soften the piecewise-linear profile.
        final double[] soft = blur(raw, 0.9D);

        final float[] depth = new float[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // Blurring values in [0,1] with normalised weights stays in range, so this clamp only
            // catches rounding.
            depth[i] = (float) Math.max(0D, Math.min(1D, soft[i]));
        }
        final float[] crests = new float[vc];
        for (int j = 0; j < vc; j++) {
            // Each crest becomes its bin centre as a fraction of the tile, wrapped by % 1. For
            // example, crestPos 130 gives 130.5/128 = 1.0195, which becomes 0.0195.
            crests[j] = (float) (((crestPos[j] + 0.5D) / SAMPLES) % 1D);
        }
        // The wrapped crest from the last valley pair can be the smallest value, so sorting
        // restores ascending order.
        Arrays.sort(crests);
        return new FurrowProfile(depth, crests, vc);
    }

    /** Circular Gaussian blur, wrapping around the ends. */
    private static double[] blur(final double[] v, final double sigma) {
        final int n = v.length;
        // The kernel spans three sigma on each side, so sigma 0.9 gives r = 3 and 7 taps. Dividing
        // by the weight sum leaves a constant input unchanged.
        final int r = (int) Math.ceil(sigma * 3D);
        final double[] k = new double[2 * r + 1];
        double sum = 0D;
        for (int i = -r; i <= r; i++) {
            k[i + r] = Math.exp(-0.5D * i * i / (sigma * sigma));
            sum += k[i + r];
        }
        final double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            double s = 0D;
            for (int j = -r; j <= r; j++) {
                s += v[Math.floorMod(i + j, n)] * k[j + r];
            }
            out[i] = s / sum;
        }
        return out;
    }

    private static double smoothstep(final double a, final double b, final double x) {
        // t is clamped to [0,1] before 3t² - 2t³ is applied. The only call passes a = 0 and b = 1,
        // so b - a is never zero.
        final double t = Math.max(0D, Math.min(1D, (x - a) / (b - a)));
        return t * t * (3D - 2D * t);
    }
}

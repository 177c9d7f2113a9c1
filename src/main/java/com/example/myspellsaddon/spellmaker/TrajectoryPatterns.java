package com.example.myspellsaddon.spellmaker;

import net.minecraft.world.phys.Vec3;

/**
 * Path-modifier offset patterns: STRAIGHT stays on the travel line, ZIGZAG/WAVE swing sideways,
 * SPIRAL circles the line.
 */
public final class TrajectoryPatterns {

    public static final String STRAIGHT = "straight";
    public static final String SPIRAL = "spiral";
    public static final String ZIGZAG = "zigzag";
    public static final String WAVE = "wave";
    public static final String[] ALL = {STRAIGHT, SPIRAL, ZIGZAG, WAVE};

    private TrajectoryPatterns() {
    }

    /**
     * Lateral offset (x = along {@code right}, y = along {@code up}) for animation {@code step}
     * at {@code amplitude} with radians-per-step {@code frequency}.
     * Unknown patterns fall back to STRAIGHT (offset zero).
     */
    public static double[] offset(String pattern, int step, double amplitude, double frequency) {
        // Phase grows linearly with step: step 10 at frequency 0.1 gives f = 1 radian.
        double f = step * frequency;
        return switch (pattern == null ? STRAIGHT : pattern) {
            // Radius stays at amplitude: step 0 is (amplitude, 0), a quarter turn later (0,
            // amplitude).
            case SPIRAL -> new double[]{Math.cos(f) * amplitude, Math.sin(f) * amplitude};
            // ZIGZAG and WAVE are the same sine curve, one along right and one along up, not a
            // sharp zigzag.
            case ZIGZAG -> new double[]{Math.sin(f) * amplitude, 0.0};
            case WAVE -> new double[]{0.0, Math.sin(f) * amplitude};
            default -> new double[]{0.0, 0.0};
        };
    }

    /** Maps a {@link #offset} result onto the local right/up axes: {@code off[0]*right + off[1]*up}. */
    public static Vec3 toWorld(double[] off, Vec3 right, Vec3 up) {
        // right and up are used as given; their length scales the offset, so they should be unit
        // vectors.
        return right.m_82490_(off[0]).m_82549_(up.m_82490_(off[1]));
    }
}

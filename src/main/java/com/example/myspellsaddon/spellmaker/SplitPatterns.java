package com.example.myspellsaddon.spellmaker;

/**
 * Spawn-offset patterns for split spawns: returns each clone's local
 * (right, forward) plane offset in blocks. {@link #ALL} lists the pattern ids.
 */
public final class SplitPatterns {
    private SplitPatterns() {}

    /** Pattern ids. */
    public static final String CONE = "cone";
    public static final String CIRCLE = "circle";
    public static final String CROSS = "cross";
    public static final String LINE = "line";
    public static final String V = "v";
    public static final String[] ALL = {CONE, CIRCLE, CROSS, LINE, V};

    /** {@code {rightOffset, forwardOffset}} per clone, in blocks. */
    public static double[][] offsets(String pattern, int count, double radius) {
        // A count of 0 or below still yields one offset, so the array is never empty.
        int n = Math.max(1, count);
        double[][] out = new double[n][2];
        // A null pattern is treated as cone; ids are matched exactly, so any other spelling also
        // falls through to the cone default.
        switch (pattern == null ? CONE : pattern) {
            case CIRCLE -> {
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI / n * i;
                    out[i][0] = Math.cos(a) * radius;
                    out[i][1] = Math.sin(a) * radius;
                }
            }
            case CROSS -> {
                // Arms cycle +right, -right, +forward, -forward; each full cycle steps one radius further out.
                for (int i = 0; i < n; i++) {
                    int arm = i % 4;
                    // Integer division steps the ring out every four clones: i=0..3 sit at one
                    // radius, i=4..7 at two radii.
                    double dy = radius * (1 + i / 4);
                    out[i][0] = arm == 0 ? dy : (arm == 1 ? -dy : 0);
                    out[i][1] = arm == 2 ? dy : (arm == 3 ? -dy : 0);
                }
            }
            case LINE -> {
                for (int i = 0; i < n; i++) {
                    // t runs from -0.5 to 0.5, spreading clones evenly over a width of 2*radius
                    // centred on zero; a single clone sits at the centre.
                    double t = n == 1 ? 0 : (i / (double) (n - 1)) - 0.5;
                    out[i][0] = t * radius * 2;
                    out[i][1] = 0;
                }
            }
            case V -> {
                for (int i = 0; i < n; i++) {
                    double t = n == 1 ? 0 : (i / (double) (n - 1)) - 0.5;
                    out[i][0] = t * radius * 2;
                    // Forward offset grows more negative towards both ends, so the centre clone
                    // leads and the outer ones trail behind.
                    out[i][1] = -Math.abs(t) * radius * 2;
                }
            }
            default -> { // CONE (and any unknown id): golden-angle spiral, even disc coverage
                // About 2.39 radians; rotating each clone by this angle never lines it up with an
                // earlier one.
                double golden = Math.PI * (3 - Math.sqrt(5));
                for (int i = 0; i < n; i++) {
                    // The square root keeps the area per clone constant; the +0.5 keeps clone 0
                    // off the exact centre.
                    double rr = radius * Math.sqrt((i + 0.5) / n);
                    double a = golden * i;
                    out[i][0] = Math.cos(a) * rr;
                    out[i][1] = Math.sin(a) * rr;
                }
            }
        }
        return out;
    }
}

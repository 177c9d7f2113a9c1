// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public class RandomSource {
    private final Random random;

    protected RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource m_216327_() {
        return new RandomSource(System.nanoTime());
    }

    public static RandomSource create() {
        return m_216327_();
    }

    /** A number around the mean, within the deviation either side, most often near the mean. */
    public double m_216328_(double mean, double deviation) {
        return mean + deviation * (m_188500_() - m_188500_());
    }

    public double m_188500_() {
        return random.nextDouble();
    }

    public float m_188501_() {
        return random.nextFloat();
    }

    public int m_188503_(int bound) {
        return random.nextInt(bound);
    }

    public boolean m_188499_() {
        return random.nextBoolean();
    }

    public double m_188583_() {
        return random.nextGaussian();
    }

    public long m_188505_() {
        return random.nextLong();
    }

    public double nextDouble() {
        return m_188500_();
    }

    public float nextFloat() {
        return m_188501_();
    }

    public int nextInt(int bound) {
        return m_188503_(bound);
    }

    public boolean nextBoolean() {
        return m_188499_();
    }

    public double nextGaussian() {
        return m_188583_();
    }
}

// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A numeric property of living entities with a default and a range. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() {
        return defaultValue;
    }

    /** The value brought into the attribute's range. */
    public double m_6740_(double value) {
        // Host's base Attribute returns value unchanged; RangedAttribute clamps.
        return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value));
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}

// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

/** How fast a living entity's limbs swing, and how far they have swung. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the swing speed toward the new speed by the factor and swings on by it. */
    public void m_267566_(float newSpeed, float factor) {
        speedOld = speed;
        speed += (newSpeed - speed) * factor;
        position += speed;
    }

    public float m_267731_() {
        return speed;
    }
}

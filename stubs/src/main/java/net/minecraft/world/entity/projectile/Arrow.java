// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    /**
     * Never saved here; the host saves them in the arrow's tag.
     */
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> effects = new java.util.ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, net.minecraft.world.entity.LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    /** An effect the arrow gives what it hits. */
    public void m_36870_(net.minecraft.world.effect.MobEffectInstance effect) {
        effects.add(effect);
    }

    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        super.m_5790_(result);
        if (result.m_82443_() instanceof net.minecraft.world.entity.LivingEntity living) {
            for (net.minecraft.world.effect.MobEffectInstance e : effects) {
                living.m_147207_(new net.minecraft.world.effect.MobEffectInstance(e), m_19749_());
            }
        }
    }
}

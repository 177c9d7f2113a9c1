/*
 * Makes a grenade that flies for 40 ticks, then freezes in place and detonates three times, 24
 * ticks apart. Damage and radius shrink each time: 60/4, then 35/3, then 20/2. It removes itself
 * after the last blast. echoIndex drives the phases: -1 while flying, then the index of the next
 * echo.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class EchoGrenadeProjectile extends ThrowableItemProjectile {

    private static final int FUSE_TICKS = 40;
    private static final int ECHO_DELAY_TICKS = 24;
    /**
     * Parallel arrays indexed by echoIndex; their shared length sets the number of echoes.
     */
    private static final float[] DAMAGES = {60.0f, 35.0f, 20.0f};
    private static final float[] RADII = {4.0f, 3.0f, 2.0f};

    private int ticksAlive = 0;
    private int echoIndex = -1;
    private int ticksSinceEcho = 0;
    /**
     * Set once when the fuse ends; every later tick moves the grenade back to it.
     */
    private Vec3 centerPos;

    public EchoGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public EchoGrenadeProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.ECHO_GRENADE.get(), shooter, level);
    }

    @Override
    protected Item m_7881_() {
        return ModItems.ECHO_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.05f;
    }

    @Override
    public void m_8119_() {
        if (echoIndex < 0) {
            super.m_8119_();
            ticksAlive++;

            if (ticksAlive >= FUSE_TICKS) {
                // Both sides freeze the grenade, but only where f_46443_ is false does the first
                // echo fire.
                centerPos = m_20182_();
                m_20256_(Vec3.f_82478_);
                this.f_19794_ = true;
                echoIndex = 0;

                if (!m_9236_().f_46443_) {
                    detonateEcho((ServerLevel) m_9236_());
                }
            }
            return;
        }

        // Runs on both sides each tick after the fuse, so the grenade stays pinned in place.
        m_6034_(centerPos.f_82479_, centerPos.f_82480_, centerPos.f_82481_);

        if (m_9236_().f_46443_) return;
        ServerLevel serverLevel = (ServerLevel) m_9236_();

        // No echo fires past the last one, even if a tick still arrives.
        if (echoIndex >= DAMAGES.length) return;

        ticksSinceEcho++;
        // Echo 0 fires on tick 40, echo 1 24 ticks later, and echo 2 another 24 ticks after that.
        if (ticksSinceEcho >= ECHO_DELAY_TICKS) {
            ticksSinceEcho = 0;
            detonateEcho(serverLevel);
        }
    }

    private void detonateEcho(ServerLevel level) {
        float damage = DAMAGES[echoIndex];
        float radius = RADII[echoIndex];
        double x = centerPos.f_82479_;
        double y = centerPos.f_82480_;
        double z = centerPos.f_82481_;

        level.m_255391_(this, x, y, z, 0.0f, false, Level.ExplosionInteraction.NONE);

        LivingEntity owner = m_19749_() instanceof LivingEntity lo ? lo : null;
        DamageSource source = m_269291_().m_269036_(this, owner);
        AABB area = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (LivingEntity hit : level.m_6443_(LivingEntity.class, area, e -> e != owner)) {
            hit.m_6469_(source, damage);
        }

        // Advances only after damage is dealt; reaching the array length removes the grenade.
        echoIndex++;
        if (echoIndex >= DAMAGES.length) {
            this.m_146870_();
        }
    }
}

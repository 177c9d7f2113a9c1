/*
 * Lobs a bouncing bomb that explodes when its fuse runs out. configure reads damage, radius, fuse
 * length, visual, particle and damage-over-time settings. Where f_46443_ is false, m_8119_ counts
 * ticks and triggers explode. explode sends a particle burst and damages every living entity in a
 * cube around the bomb except the shooter. Blocks and entities only deflect it; there is no
 * contact damage.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedBouncingProjectile extends ThrowableItemProjectile {

    private static final float BOUNCE_RESTITUTION = 0.55f;

    protected Item visualItem;
    protected float damage = 15f;
    protected float radius = 3f;
    protected int fuseTicks = 40;
    protected net.minecraft.core.particles.ParticleOptions particle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;

    private int ticksAlive = 0;
    /**
     * Guards explode so it runs at most once, even if m_8119_ is called again after m_146870_.
     */
    private boolean hasExploded = false;

    public CraftedBouncingProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBouncingProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOUNCING.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        damage = values.getFloat("damage", 15f);
        radius = values.getFloat("radius", 3f);
        // Clamped to at least 1, so the fuse check in m_8119_ can always be reached.
        fuseTicks = Math.max(1, values.getInt("fuseTicks", 40));

        visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));

        particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        school = values.getString("school", "irons_spellbooks:fire");
        damageOverTime = values.getBoolean("damageOverTime", false);
        dotDurationTicks = values.getInt("dotDurationTicks", 60);
        dotTickInterval = values.getInt("dotTickInterval", 10);
        // Kept so explode can pass the full parameter set to sendParticleBurst.
        this.particleValues = values;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected float m_7139_() {
        return 0.06f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ticksAlive++;

        if (m_9236_().f_46443_) return;

        if (ticksAlive >= fuseTicks && !hasExploded) {
            hasExploded = true;
            // The cast relies on the level being a ServerLevel whenever f_46443_ is false.
            explode((ServerLevel) m_9236_());
            m_146870_();
            return;
        }

        if (m_20096_()) {
            // While m_20096_ holds, horizontal motion loses 10% per tick and vertical motion is
            // untouched. After 10 such ticks, 0.9^10 leaves about 35% of the horizontal speed.
            m_20256_(m_20184_().m_82542_(0.9, 1.0, 0.9));
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        if (result instanceof BlockHitResult blockHit) {
            bounce(blockHit);
        } else if (result instanceof EntityHitResult) {
            // Uses its own unit motion as the normal, which fully reverses the motion. Speed 1
            // comes back as 0.55 the opposite way, and the 0.05 nudge moves it back along its
            // path.
            bounceOffSurface(m_20184_().m_82541_());
        }
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // No contact damage; entity hits only bounce, damage comes from the fuse explosion
    }

    private void bounce(BlockHitResult result) {
        Direction face = result.m_82434_();
        bounceOffSurface(Vec3.m_82528_(face.m_122436_()));
    }

    private void bounceOffSurface(Vec3 normal) {
        Vec3 motion = m_20184_();
        // Subtracts twice the motion's part along the normal, giving a mirror reflection. It keeps
        // BOUNCE_RESTITUTION of the result, then shifts the position 0.05 along the normal.
        Vec3 reflected = motion.m_82546_(normal.m_82490_(2.0 * motion.m_82526_(normal)));
        m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
        m_6034_(m_20185_() + normal.f_82479_ * 0.05,
                m_20186_() + normal.f_82480_ * 0.05,
                m_20189_() + normal.f_82481_ * 0.05);
    }

    private void explode(ServerLevel level) {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();

        // With particle null no particles are sent, but damage still follows.
        if (particle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, particle);
            } else {
                SpellParticles.sendFor(particleValues, level, particle, x, y, z, 14, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity shooter = m_19749_() instanceof LivingEntity living ? living : null;
        // The area is a cube, not a sphere. Radius 3 gives a 6-block box, so targets near its
        // corners up to about 5.2 away are hit.
        AABB aoe = new AABB(
                x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius);
        // The filter excludes only the shooter. With no living shooter, every living entity in the
        // box is damaged.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, aoe, e -> e != shooter)) {
            SpellMakerUtil.applyDamage(level, this, shooter, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}

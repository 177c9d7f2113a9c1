/*
 * Creates a stationary field. On its first tick the entity locks its current position, disables
 * gravity and physics, and is then re-pinned there every tick. On the server it counts ticks and
 * removes itself once lifetimeTicks is reached. Every fieldTickIntervalTicks ticks it applies the
 * field to a cube of half-width radius: falling living entities fall faster, rising ones rise
 * less, their fall distance is reset, and other projectiles in the cube are pushed downward.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CraftedGravityAnchor extends CraftedVisualProjectile {
    protected float radius = 6.0f;
    protected float gravityMultiplier = 3.0f;
    protected float jumpHeightMultiplier = 0.3f;
    protected boolean affectsCasterAndAllies = false;
    protected ParticleOptions fieldParticle;
    protected Item visualItem;
    protected boolean bendsProjectiles = true;
    protected float projectileBendStrength = 0.15f;
    protected int fieldTickIntervalTicks = 2;

    /**
     * Null until the first tick, then fixed. Because tick never calls the parent's tick, the
     * entity never travels, so this is the point where it was spawned.
     */
    private Vec3 anchoredPos;
    private int lifetimeTicks = 200; // configurable via setLifetime()
    private int ticksAlive = 0;

    public CraftedGravityAnchor(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedGravityAnchor(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_GRAVITY_ANCHOR.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("anchorVisual", "minecraft:anvil"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.fieldParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("fieldParticle", "minecraft:portal"));
        this.radius = values.getFloat("radius", 6.0f);
        this.gravityMultiplier = values.getFloat("gravityMultiplier", 3.0f);
        this.jumpHeightMultiplier = values.getFloat("jumpHeightMultiplier", 0.3f);
        this.affectsCasterAndAllies = values.getBoolean("affectsCasterAndAllies", false);
        this.bendsProjectiles = values.getBoolean("bendsProjectiles", true);
        this.projectileBendStrength = values.getFloat("projectileBendStrength", 0.15f);
        this.fieldTickIntervalTicks = Math.max(1, values.getInt("fieldTickIntervalTicks", 2));
    }

    public void setLifetime(int ticks) {
        // Floored at 1, so the entity lives for at least one server tick.
        this.lifetimeTicks = Math.max(1, ticks);
    }

    @Override
    protected float m_7139_() {
        // Zero gravity for the projectile itself.
        return 0.0f;
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        // This one-time setup runs on the first tick on each side, because the client check comes
        // later.
        if (anchoredPos == null) {
            anchoredPos = m_20182_();
            m_20242_(true);
            f_19794_ = true;
        }
        // Position is reset and velocity zeroed every tick, so pushes from anything else cannot
        // move the anchor.
        m_6034_(anchoredPos.f_82479_, anchoredPos.f_82480_, anchoredPos.f_82481_);
        m_20256_(Vec3.f_82478_);
        // The tick counter is advanced by hand because the parent tick, which would normally do
        // it, is skipped.
        f_19797_++;

        if (m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) m_9236_();
        ticksAlive++;

        // With lifetime 200 and interval 2, the field applies on ticks 2, 4, ... 198, which is 99
        // times. The removal check runs first, so tick 200 applies nothing.
        if (ticksAlive >= lifetimeTicks) {
            m_146870_();
            return;
        }

        // The interval is floored at 1 in configure, so this modulo never divides by zero. The
        // default of 2 still applies while configure has not been called.
        if (ticksAlive % fieldTickIntervalTicks == 0) {
            applyField(server);
        }
    }

    private void applyField(ServerLevel server) {
        LivingEntity owner = m_19749_() instanceof LivingEntity ? (LivingEntity) m_19749_() : null;
        AABB aabb = new AABB(
                anchoredPos.f_82479_ - radius, anchoredPos.f_82480_ - radius, anchoredPos.f_82481_ - radius,
                anchoredPos.f_82479_ + radius, anchoredPos.f_82480_ + radius, anchoredPos.f_82481_ + radius
        );

        List<LivingEntity> affected = server.m_6443_(LivingEntity.class, aabb,
                entity -> entity.m_6084_() && (affectsCasterAndAllies || entity != owner));
        for (LivingEntity entity : affected) {
            Vec3 v = entity.m_20184_();
            double newY;
            // Worked example with defaults: a falling vy of -0.2 becomes -0.6, and a jump vy of
            // 0.4 becomes 0.12. Because this runs every interval on the current velocity, the
            // effect compounds while an entity stays inside.
            if (v.f_82480_ < 0.0) {
                newY = v.f_82480_ * gravityMultiplier;
            } else if (v.f_82480_ > 0.0) {
                newY = v.f_82480_ * jumpHeightMultiplier;
            } else {
                newY = v.f_82480_;
            }
            entity.m_20334_(v.f_82479_, newY, v.f_82481_);
            // Resetting fall distance keeps the sped-up falls inside the field from building up
            // fall damage. The flag on the next line marks the entity so its changed velocity is
            // sent to clients.
            entity.f_19789_ = 0.0f;
            entity.f_19864_ = true;
        }

        if (bendsProjectiles) {
            // The anchor excludes itself. Each field tick subtracts a fixed projectileBendStrength
            // from vertical velocity; with defaults, that is 0.15 every 2 ticks regardless of the
            // projectile's speed.
            List<Projectile> projectiles = server.m_6443_(Projectile.class, aabb, projectile -> projectile != this);
            for (Projectile projectile : projectiles) {
                Vec3 v = projectile.m_20184_();
                projectile.m_20334_(v.f_82479_, v.f_82480_ - projectileBendStrength, v.f_82481_);
            }
        }

        if (fieldParticle != null) {
            // Ten particles spawn 0.3 above the anchor, spread by 40% of the radius horizontally.
            server.m_8767_(fieldParticle, anchoredPos.f_82479_, anchoredPos.f_82480_ + 0.3, anchoredPos.f_82481_, 10, radius * 0.4, 0.3, radius * 0.4, 0.02);
        }
    }
}

package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bolt projectile that renders as a block. Supports bouncing (multi-hit),
 * sticking, and action hooks set via setters so callers declare behavior as data.
 */
public class CraftedBlockBoltProjectile extends ThrowableItemProjectile {

    private static final EntityDataAccessor<BlockState> DATA_BLOCK_VISUAL =
            SynchedEntityData.m_135353_(CraftedBlockBoltProjectile.class,
                    EntityDataSerializers.f_135034_);
    private static final EntityDataAccessor<Float> DATA_BLOCK_VISUAL_SCALE =
            SynchedEntityData.m_135353_(CraftedBlockBoltProjectile.class,
                    EntityDataSerializers.f_135029_);
    /** The entity-model id to swap to when this bolt's BlockState is a registered
     *  prop skin (placed-block look). Empty = a plain item. */
    private static final EntityDataAccessor<String> DATA_SKIN_MODEL =
            SynchedEntityData.m_135353_(CraftedBlockBoltProjectile.class,
                                        EntityDataSerializers.f_135030_);

    protected float damage = 10f;
    protected float radius = 3f;
    protected ParticleOptions impactParticle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues particleValues;
    /** Usable bounces beyond the first hit; 0 = impact on first contact. */
    protected int maxBounces = 0;
    protected int bouncesUsed = 0;
    /** Velocity damping per bounce (0..1); 1 = perfectly elastic. */
    protected float bounceRestitution = 0.6f;
    protected Consumer<Vec3> onBounce;
    protected Consumer<Vec3> onImpactHook;
    /** Called on a direct entity hit, before the blast damage is applied. */
    protected java.util.function.BiConsumer<ServerLevel, LivingEntity> onDirectHit;
    /** Called on entity contact; if it returns true the bolt skips the default blast
     *  damage/removal. */
    protected java.util.function.BiPredicate<ServerLevel, LivingEntity> onEntityHit;
    /** Per-bolt gravity (NaN = inherit entity default). */
    protected float customGravity = Float.NaN;
    protected ParticleOptions trailParticle;
    protected int trailIntervalTicks = 1;
    /** Sticking: latch on block/entity contact then stay until detonated. */
    protected boolean sticky = false;
    protected boolean stuck = false;
    protected LivingEntity stuckToEntity;
    protected net.minecraft.world.phys.Vec3 stuckOffset = net.minecraft.world.phys.Vec3.f_82478_;

    /** Safety net: detonate if it somehow never detonates (sticky with no trigger,
     *  a bounce loop, etc.). */
    private static final int MAX_LIFETIME_TICKS = 600;

    public CraftedBlockBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBlockBoltProjectile(Level level, LivingEntity shooter) {
        this(ModEntities.CRAFTED_BLOCK_BOLT.get(), level);
        // A null shooter leaves the bolt ownerless, so onImpact then excludes no entity from the
        // blast.
        if (shooter != null) this.m_5602_(shooter);
    }

    public void setBlockVisual(BlockState state) {
        // A null state falls back to a default block so the synced value is never null.
        this.f_19804_.m_135381_(DATA_BLOCK_VISUAL, state == null ? Blocks.f_50069_.m_49966_() : state);
        // A registered prop skin swaps the synced item stack AND the entity-model id
        // so the bolt renders as a placed block. Other blocks keep the plain item.
        if (!this.m_9236_().f_46443_ && state != null) {
            var skin = com.example.myspellsaddon.spellmaker.PropSkins.forBlock(state);
            if (skin != null) {
                this.f_19804_.m_135381_(DATA_SKIN_MODEL, skin.modelId());
                // The item stack is copied before the skin writes to it, so the original stack is
                // not edited in place.
                net.minecraft.world.item.ItemStack stack = this.m_7846_().m_41777_();
                skin.transform().writeTo(stack);
                this.m_37446_(stack);
            }
        }
    }

    /** Model id of the prop skin, or "" for a plain item. */
    public String getSkinModel() {
        return this.f_19804_.m_135370_(DATA_SKIN_MODEL);
    }

    public BlockState getBlockVisual() {
        return this.f_19804_.m_135370_(DATA_BLOCK_VISUAL);
    }

    public void setBlockVisualScale(float scale) {
        // Scale is clamped to 0.1..10, e.g. 25 becomes 10.
        this.f_19804_.m_135381_(DATA_BLOCK_VISUAL_SCALE, Mth.m_14036_(scale, 0.1F, 10.0F));
    }

    public float getBlockVisualScale() {
        return this.f_19804_.m_135370_(DATA_BLOCK_VISUAL_SCALE);
    }

    /** Enable multi-hit bouncing off blocks. */
    public void setBounce(int maxBounces, float restitution) {
        this.maxBounces = Math.max(0, maxBounces);
        // Restitution is not clamped; values above 1 would gain speed on each bounce.
        this.bounceRestitution = restitution;
    }

    public void setOnBounce(Consumer<Vec3> onBounce) { this.onBounce = onBounce; }

    public void setOnImpact(Consumer<Vec3> onImpactHook) { this.onImpactHook = onImpactHook; }

    public void setOnDirectHit(java.util.function.BiConsumer<ServerLevel, LivingEntity> onDirectHit) {
        this.onDirectHit = onDirectHit;
    }

    public void setOnEntityHit(java.util.function.BiPredicate<ServerLevel, LivingEntity> onEntityHit) {
        this.onEntityHit = onEntityHit;
    }

    /** Per-bolt gravity override (0 = no drop; NaN = inherit). */
    public void setGravity(float gravity) { this.customGravity = gravity; }

    public void setSticky(boolean sticky) { this.sticky = sticky; }

    public void setTrailParticle(ParticleOptions particle, int intervalTicks) {
        this.trailParticle = particle;
        // The floor of 1 avoids a zero modulus in the trail check.
        this.trailIntervalTicks = Math.max(1, intervalTicks);
    }

    public void setTrailParticle(ParticleOptions particle) {
        // The interval is left as it was, 1 unless set before.
        this.trailParticle = particle;
    }

    @Override
    public void m_8119_() {
        // Safety net: sticky-with-no-trigger or a bounce loop must not linger forever.
        if (!m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME_TICKS) {
            detonateNow((ServerLevel) m_9236_());
            return;
        }
        // Stuck: stay latched (follow a stuck entity) until an explicit detonation.
        if (stuck) {
            // Stuck bolts skip the projectile tick entirely, so no gravity, drag or collision is
            // applied.
            m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            // If the stuck entity dies the bolt stays where it last was rather than following a
            // dead entity.
            if (stuckToEntity != null && stuckToEntity.m_6084_()) {
                m_6034_(stuckToEntity.m_20185_() + stuckOffset.f_82479_,
                        stuckToEntity.m_20186_() + stuckOffset.f_82480_,
                        stuckToEntity.m_20189_() + stuckOffset.f_82481_);
            }
            this.f_19797_++;
            return;
        }
        super.m_8119_();
        if (!m_9236_().f_46443_ && trailParticle != null
                && this.f_19797_ % trailIntervalTicks == 0) {
            ((ServerLevel) m_9236_()).m_8767_(trailParticle, m_20185_(), m_20186_(), m_20189_(),
                    2, 0.03, 0.03, 0.03, 0.01);
        }
    }

    public void setImpactStats(float damage, float radius, ParticleOptions impactParticle) {
        this.damage = damage;
        this.radius = radius;
        this.impactParticle = impactParticle;
    }

    @Override
    protected float m_7139_() {
        // NaN marks no override, since 0 is a real setting meaning no drop.
        return Float.isNaN(customGravity) ? super.m_7139_() : customGravity;
    }

    public void configure(ParamValues v, String blockKey, String defaultBlock) {
        this.damage = v.getFloat("damage", 10f);
        this.radius = v.getFloat("radius", 3f);
        Item block = SpellMakerUtil.resolveItem(v.getResourceLocation(blockKey, defaultBlock));
        Block b = Block.m_49814_(block);
        // Items with no block form resolve to air, which would render as nothing, so a visible
        // default is used.
        if (b == Blocks.f_50016_) b = Blocks.f_50069_;
        this.setBlockVisual(b.m_49966_());
        this.setBlockVisualScale(v.getFloat(blockKey + "Scale", 1f));
        this.impactParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"));
        this.school = v.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = v.getBoolean("damageOverTime", false);
        this.dotDurationTicks = v.getInt("dotDurationTicks", 60);
        this.dotTickInterval = v.getInt("dotTickInterval", 10);
        this.particleValues = v;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults must be registered here before any setter runs, or the synced data lookups
        // fail.
        this.f_19804_.m_135372_(DATA_BLOCK_VISUAL, Blocks.f_50069_.m_49966_());
        this.f_19804_.m_135372_(DATA_BLOCK_VISUAL_SCALE, 1.0f);
        this.f_19804_.m_135372_(DATA_SKIN_MODEL, "");
    }

    @Override
    protected net.minecraft.world.item.Item m_7881_() {
        return Items.f_41905_;
    }

    @Override
    protected void m_8060_(net.minecraft.world.phys.BlockHitResult result) {
        if (this.m_9236_().f_46443_) return;
        // With maxBounces 2 the third block contact is the real impact.
        if (bouncesUsed < maxBounces) {
            // Bounce: reflect velocity off the face, damp it, nudge off the block.
            Vec3 normal = Vec3.m_82528_(result.m_82434_().m_122436_());
            Vec3 vel = this.m_20184_();
            // Reflection is v - 2(v.n)n, then scaled; e.g. velocity (1,-1,0) on a floor with
            // normal (0,1,0) becomes (1,1,0), then (0.6,0.6,0) at 0.6.
            Vec3 reflected = vel.m_82546_(normal.m_82490_(2 * vel.m_82526_(normal)))
                                .m_82490_(bounceRestitution);
            this.m_20256_(reflected);
            // The 0.05 nudge along the normal keeps the bolt from registering the same face again
            // next tick.
            this.m_146884_(result.m_82450_().m_82549_(normal.m_82490_(0.05)));
            bouncesUsed++;
            if (onBounce != null) onBounce.accept(result.m_82450_());
            return;
        }
        if (sticky) {
            // Sticky: latch in place (no bounce impulse) and stay until detonated.
            stuck = true;
            m_20256_(Vec3.f_82478_);
            this.m_20242_(true); // noGravity so it hangs
            return;
        }
        // Impact happens at the bolt's current position, not the exact hit point.
        super.m_8060_(result);
        onImpact((ServerLevel) this.m_9236_());
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (this.m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) this.m_9236_();
        LivingEntity direct = result.m_82443_() instanceof LivingEntity le ? le : null;

        // Only living entities can be stuck to; other entities fall through to a normal impact.
        if (sticky && direct != null) {
            stuck = true;
            stuckToEntity = direct;
            // Offset is stored relative to the entity so the bolt keeps the same spot as the
            // entity moves.
            stuckOffset = m_20182_().m_82546_(direct.m_20182_());
            m_20256_(Vec3.f_82478_);
            this.m_20242_(true);
            return;
        }
        // onEntityHit takes precedence and skips the default impact and removal.
        if (direct != null && onEntityHit != null && onEntityHit.test(sl, direct)) return;

        // Otherwise fire the direct-hit hook before the blast burst.
        if (direct != null && onDirectHit != null) onDirectHit.accept(sl, direct);
        onImpact(sl);
        this.m_146870_();
    }

    /** Detonate on demand (sticky bombs). Does nothing once removed. */
    public void detonateNow(ServerLevel level) {
        // Removed bolts return early so a second trigger cannot deal the blast twice.
        if (this.m_213877_()) return;
        onImpact(level);
        this.m_146870_();
    }

    /**
     * Run the full blast + hooks WITHOUT removing the bolt.
     */
    public void triggerImpactBurst(ServerLevel level) {
        if (this.m_213877_()) return;
        // Can run several times on one bolt, each a full blast.
        onImpact(level);
    }

    protected void onImpact(ServerLevel sl) {
        double cx = this.m_20185_(), cy = this.m_20186_(), cz = this.m_20189_();
        if (impactParticle != null) {
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, particleValues, impactParticle);
            } else {
                SpellParticles.sendFor(particleValues, sl, impactParticle, cx, cy, cz, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }
        LivingEntity shooter = this.m_19749_() instanceof LivingEntity le ? le : null;
        AABB box = new AABB(cx - radius, cy - radius, cz - radius,
                            cx + radius, cy + radius, cz + radius);
        // The shooter is never hurt by its own blast; the box test is cubic, so corners reach
        // beyond the radius.
        for (LivingEntity target : sl.m_6443_(LivingEntity.class, box, e -> e != shooter)) {
            SpellMakerUtil.applyDamage(sl, this, shooter, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
        // The hook runs after damage, with the blast centre.
        if (onImpactHook != null) onImpactHook.accept(new Vec3(cx, cy, cz));
    }
}

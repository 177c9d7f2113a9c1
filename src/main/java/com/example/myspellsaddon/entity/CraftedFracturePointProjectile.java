/*
 * Spawns a chain of area bursts. When the projectile hits something on the server, it shows
 * particles and damages every living entity other than its owner inside a cube of half-width
 * radius around the hit point. If it was configured and is below the generation cap, it then
 * schedules a delayed wave of shard copies of itself that fly out in random directions. Each shard
 * receives the same ParamValues and the next generation number, so damage and radius shrink
 * geometrically until maxGenerations is reached. configure must run before the hit for any
 * splitting to happen.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedFracturePointProjectile extends CraftedVisualProjectile {
    protected Item visualItem;
    protected ParticleOptions particle;
    protected float damage;
    protected float radius;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    protected ParamValues values;
    /**
     * 1-based generation. Both constructors set 1, so a projectile that is never configured counts
     * as the first generation, and each shard wave adds 1.
     */
    protected int generation;

    public CraftedFracturePointProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.generation = 1;
    }

    public CraftedFracturePointProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_FRACTURE_POINT.get(), shooter, level);
        this.generation = 1;
    }

    /**
     * Reads every setting from values, falling back to the listed defaults, then derives this
     * generation's damage and radius. explode later reads the same values again for
     * maxGenerations, delay, shard count and speed.
     */
    public void configure(ParamValues values, int generation) {
        this.values = values;
        this.generation = generation;
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"), this.visualItem);
        this.school = values.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);

        float gen1Damage = values.getFloat("gen1Damage", 8.0f);
        float damageDecay = values.getFloat("damageDecayPerGeneration", 0.4f);
        float gen1Radius = values.getFloat("gen1Radius", 1.5f);
        float radiusDecay = values.getFloat("radiusDecayPerGeneration", 0.3f);
        // Worked example with defaults: generation 1 gets 8.0 damage and radius 1.5; generation 2
        // gets 4.8 and 1.05; generation 3 gets 8 * 0.6^2 = 2.88 and 1.5 * 0.7^2 = 0.735.
        this.damage = gen1Damage * (float) Math.pow(1.0 - damageDecay, generation - 1);
        this.radius = gen1Radius * (float) Math.pow(1.0 - radiusDecay, generation - 1);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult res) {
        super.m_6532_(res);
        // The parent's hit handling runs on both sides first; the burst, damage and splitting only
        // happen on the server.
        if (m_9236_().f_46443_) return;
        ServerLevel server = (ServerLevel) m_9236_();
        explode(server);
        // Called after explode, which has already scheduled the shard spawn. The scheduled task
        // still reads this object's values and random source, but not its position.
        m_146870_();
    }

    private void explode(ServerLevel server) {
        // The position is captured once here, and the delayed shard spawn launches from this same
        // point.
        Vec3 p = m_20182_();
        if (particle != null) {
            if (values != null) {
                SpellMakerUtil.sendParticleBurst(server, p.f_82479_, p.f_82480_, p.f_82481_, values, particle);
            } else {
                SpellParticles.sendFor(values, server, particle, p.f_82479_, p.f_82480_, p.f_82481_, 10, radius * 0.3, radius * 0.3, radius * 0.3, 0.02);
            }
        }

        LivingEntity owner = m_19749_() instanceof LivingEntity ? (LivingEntity) m_19749_() : null;
        // The area is an axis-aligned cube, not a sphere. With radius 1.5, targets near a corner
        // can be up to about 2.6 blocks from the center and still be hit.
        AABB aabb = new AABB(p.f_82479_ - radius, p.f_82480_ - radius, p.f_82481_ - radius, p.f_82479_ + radius, p.f_82480_ + radius, p.f_82481_ + radius);
        // Only the owner is excluded. When there is no living owner, owner is null, so the filter
        // passes every entity found.
        List<LivingEntity> targets = server.m_6443_(LivingEntity.class, aabb, e -> e != owner);
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(server, this, owner, target, damage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }

        // Unconfigured projectiles have no generation settings and never split
        if (values == null) {
            return;
        }

        // maxGenerations is floored at 1. With the default of 3, generations 1 and 2 split and
        // generation 3 does not. Without a living owner no shards spawn, because each shard is
        // built with the owner as shooter.
        int maxGen = Math.max(1, values.getInt("maxGenerations", 3));
        if (generation >= maxGen || owner == null) {
            return;
        }

        // The delay is floored at one tick, so the shard wave always appears after the burst,
        // never in the same tick.
        int delay = Math.max(1, values.getInt("delayBetweenGenerationsTicks", 8));
        int nextGen = generation + 1;
        DelayedTaskScheduler.schedule(() -> spawnShards(server, p, owner, nextGen), delay);
    }

    private void spawnShards(ServerLevel server, Vec3 origin, LivingEntity owner, int nextGen) {
        // At least one shard is spawned per split. Counts multiply per generation: with the
        // defaults (2 shards, 3 generations), one cast yields 1 + 2 + 4 = 7 projectiles.
        int count = Math.max(1, values.getInt("shardsPerGeneration", 2));
        float shardSpeed = values.getFloat("shardSpeed", 0.6f);
        for (int i = 0; i < count; ++i) {
            // A uniform horizontal angle in [0, 2π). dy = (r - 0.2) * 0.5 lies in [-0.1, 0.4), so
            // most shards tilt slightly upward.
            double angle = f_19796_.m_188500_() * Math.PI * 2.0;
            double dx = Math.cos(angle);
            double dz = Math.sin(angle);
            double dy = (f_19796_.m_188500_() - 0.2) * 0.5;

            CraftedFracturePointProjectile shard = new CraftedFracturePointProjectile(server, owner);
            // Configuring with nextGen is what shrinks the shard's damage and radius and moves it
            // one step closer to the cap.
            shard.configure(values, nextGen);
            // Copying the model id makes shards look like their parent.
            shard.setModelId(getModelId());
            shard.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Fired at shardSpeed with zero inaccuracy; the spread comes only from the random
            // direction computed above.
            shard.m_6686_(dx, dy, dz, shardSpeed, 0.0f);
            server.m_7967_(shard);
        }
    }
}

/*
 * Runs a frost axe in three stages, each rescheduling itself one tick at a time through
 * DelayedTaskScheduler. throwTick flies the axe forward, embed holds it in place while it pulses a
 * freezing aura, and returnTick flies it back to the caster. Each stage passes its end position to
 * the next. Every stage stops without further effect once the caster fails its m_6084_ check. All
 * three stages use freeze, and the return stage carries a set of struck entities so that nothing
 * is hit twice on the way back.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Throws a frost axe that embeds and auras frost, then flies back to the caster damaging and freezing everything it crosses or strikes. */
public class LeviathanAxeSpellTemplate implements SpellMakerTemplate {
    /**
     * Caps the return flight so that a caster the axe cannot reach does not keep the task alive;
     * the check allows ticks 0 through 200.
     */
    private static final int MAX_RETURN_TICKS = 200;

    @Override public String id() { return "leviathan_axe"; }
    @Override public TemplateCategory category() { return TemplateCategory.SIGNATURE; }
    @Override public String displayName() { return "Leviathan Axe"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:snowflake", "Axe Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("throwRange", 20.0F, "Throw Range"),
                ParamDef.floatParam("throwSpeed", 1.3F, "Throw Speed (blocks/tick)"),
                ParamDef.floatParam("throwDamage", 8.0F, "Throw Hit Damage"),
                ParamDef.intParam("stuckTicks", 40, "Ticks the Axe Stays Embedded"),
                ParamDef.floatParam("frostAuraRadius", 2.0F, "Frost Aura Radius While Embedded"),
                ParamDef.floatParam("returnSpeed", 1.6F, "Recall Speed (blocks/tick)"),
                ParamDef.floatParam("returnDamage", 6.0F, "Damage to Everything on the Return Path"),
                ParamDef.intParam("freezeTicks", 60, "Freeze Duration (ticks)")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.trident.throw", 1.0F, 0.7F);
        // The throw starts at m_146892_, heads along the normalized m_20154_ vector and begins
        // with zero distance covered.
        throwTick(level, caster, p, caster.m_146892_(), caster.m_20154_().m_82541_(), 0.0);
    }

    private void freeze(ParamValues p, LivingEntity target) {
        // Duration is floored at 1 tick, and the effect is applied at amplifier 3.
        int ticks = Math.max(1, p.getInt("freezeTicks", 60));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 3, false, true));
        // This only raises the m_146888_ value and never lowers it: freezeTicks 60 sets at least
        // 200, and a larger existing value is kept.
        target.m_146917_(Math.max(target.m_146888_(), ticks + 140));
    }

    private void throwTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 position, Vec3 direction, double traveled) {
        if (!caster.m_6084_()) return;
        // Speeds below 0.2 are raised to 0.2, so every tick makes progress toward the range limit.
        float speed = Math.max(0.2F, p.getFloat("throwSpeed", 1.3F));
        Vec3 next = position.m_82549_(direction.m_82490_(speed));
        HitResult hit = level.m_45547_(new ClipContext(position, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a block hit, the stop point is pulled back 0.3 along the heading, toward where the
        // axe came from.
        Vec3 stop = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_().m_82546_(direction.m_82490_(0.3)) : next;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) SpellParticles.send(level, particle, stop.f_82479_, stop.f_82480_, stop.f_82481_, 4, 0.15, 0.15, 0.15, 0.01);

        // Only the first listed entity takes throw damage and holds the axe; others on the same
        // segment are not touched by the throw.
        List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, position, stop, caster, 0.4);
        if (!struck.isEmpty()) {
            LivingEntity embed = struck.get(0);
            SpellMakerUtil.applyDamage(level, caster, caster, embed, p.getFloat("throwDamage", 8.0F),
                    p.getString("school", "irons_spellbooks:ice"), p);
            freeze(p, embed);
            SpellMakerUtil.playSoundId(level, stop, "minecraft:item.trident.hit", 1.0F, 0.8F);
            // The axe embeds at the entity's current mid-height and stays at that fixed point even
            // if the entity moves.
            embed(level, caster, p, embed.m_20182_().m_82520_(0.0, embed.m_20206_() * 0.5, 0.0), 0);
            return;
        }

        // Range is checked before moving and counts the step about to be taken: with range 20 and
        // speed 1.3, the axe embeds after 16 steps, about 20.8 blocks out.
        if (hit.m_6662_() != HitResult.Type.MISS || traveled + speed >= p.getFloat("throwRange", 20.0F)) {
            SpellMakerUtil.playSoundId(level, stop, "minecraft:item.trident.hit_ground", 1.0F, 0.7F);
            embed(level, caster, p, stop, 0);
            return;
        }
        // Continuing from next rather than stop is consistent, because this branch is reached only
        // on a miss, where the two are equal.
        DelayedTaskScheduler.schedule(() -> throwTick(level, caster, p, next, direction, traveled + speed), 1);
    }

    private void embed(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 stuckAt, int ticked) {
        if (!caster.m_6084_()) return;
        // stuckTicks is floored at 0, and at 0 the axe starts returning on the first call.
        if (ticked >= Math.max(0, p.getInt("stuckTicks", 40))) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.trident.return", 1.2F, 0.8F);
            // A fresh struck set means the entity hit by the throw can be hit again on the way
            // back.
            returnTick(level, caster, p, stuckAt, new HashSet<>(), 0);
            return;
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:snowflake"));
        // The aura pulses every 4 ticks, so the default 40 ticks give ten pulses, at ticks 0, 4
        // and so on through 36.
        if (ticked % 4 == 0) {
            float auraRadius = p.getFloat("frostAuraRadius", 2.0F);
            SpellMakerUtil.spawnParticleRing(level, particle, stuckAt.m_82520_(0.0, -0.4, 0.0), auraRadius, 10);
            for (LivingEntity nearby : SpellMakerUtil.gatherInRadius(level, stuckAt, auraRadius, caster)) freeze(p, nearby);
        }
        DelayedTaskScheduler.schedule(() -> embed(level, caster, p, stuckAt, ticked + 1), 1);
    }

    private void returnTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 anchor, Set<LivingEntity> struck, int ticked) {
        // The return also stops if the caster's m_9236_ is no longer this level.
        if (!caster.m_6084_() || ticked > MAX_RETURN_TICKS || caster.m_9236_() != level) return;
        Vec3 chest = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.6, 0.0);
        Vec3 toChest = chest.m_82546_(anchor);
        float flightSpeed = Math.max(0.2F, p.getFloat("returnSpeed", 1.6F));
        // Once the remaining gap is within one step, the axe snaps to the chest point: from 5
        // blocks at speed 1.6, with a still caster, it moves on ticks 0 to 2 and is caught on tick
        // 3 with 0.2 left.
        boolean caught = toChest.m_82553_() <= flightSpeed;
        // Each step re-aims at the caster's current chest point, so the axe follows a moving
        // caster.
        Vec3 next = caught ? chest : anchor.m_82549_(toChest.m_82541_().m_82490_(flightSpeed));

        String school = p.getString("school", "irons_spellbooks:ice");
        for (LivingEntity hitEnemy : SpellMakerUtil.gatherAlongLine(level, anchor, next, caster, 0.6)) {
            // When add returns false, the entity was already hit on this return and is skipped.
            if (!struck.add(hitEnemy)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, hitEnemy, p.getFloat("returnDamage", 6.0F), school, p);
            freeze(p, hitEnemy);
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) SpellParticles.send(level, particle, next.f_82479_, next.f_82480_, next.f_82481_, 4, 0.15, 0.15, 0.15, 0.01);

        // A catch ends the chain, and no further task is scheduled.
        if (caught) {
            if (particle != null) SpellMakerUtil.sendParticleBurst(level, chest.f_82479_, chest.f_82480_, chest.f_82481_, p, particle);
            SpellMakerUtil.playSoundId(level, chest, "minecraft:block.chain.place", 1.2F, 0.6F);
            return;
        }
        DelayedTaskScheduler.schedule(() -> returnTick(level, caster, p, next, struck, ticked + 1), 1);
    }
}

/*
 * Casting traces a block ray along the caster's aim up to the configured range. A snare is planted
 * where the ray hits, or at its far end on a miss. From there pull reschedules itself one step at
 * a time, dragging entities within the snare radius toward that point. When the step budget runs
 * out, release deals the burst damage. Every setting is read again from values on each step rather
 * than captured at cast time.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A snare at the aimed point that pulls nearby entities in each tick, then damages them on release. */
public class VoidDropSnareSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "void_drop_snare"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Void Drop Snare"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Snare Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0F, "Range"),
                ParamDef.floatParam("collisionThickness", 4.0F, "Snare Radius"),
                ParamDef.intParam("pullTicks", 30, "Ticks It Pulls Before Releasing"),
                ParamDef.floatParam("pullStrength", 0.18F, "Pull Strength Per Tick"),
                ParamDef.floatParam("releaseDamage", 10.0F, "Damage on Release"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 end = origin.m_82549_(caster.m_20154_().m_82490_(values.getFloat("range", 24.0F)));
        HitResult hit = level.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // pullTicks is raised to at least 1; with the default 30, the calls for ticks 0 to 29 pull
        // and the call for tick 30 releases.
        pull(level, caster, values, hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_(), 0, Math.max(1, values.getInt("pullTicks", 30)));
    }

    private void pull(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 snare, int tick, int totalTicks) {
        // A failed m_6084_ check on the caster ends the chain early. release repeats that check,
        // so an early end deals no damage, while a budget run-out releases normally.
        if (!caster.m_6084_() || tick >= totalTicks) { release(level, caster, values, snare); return; }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));
        // Bursts fire on ticks divisible by 3, so a 30-tick snare shows 10 of them before the
        // release burst.
        if (particle != null && tick % 3 == 0) SpellMakerUtil.sendParticleBurst(level, snare.f_82479_, snare.f_82480_, snare.f_82481_, values, particle);
        float radius = values.getFloat("collisionThickness", 4.0F);
        float strength = values.getFloat("pullStrength", 0.18F);
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, snare, radius, caster)) {
            Vec3 pullFrom = snare.m_82546_(target.m_20182_());
            // Targets whose offset measures 0.04 or less are not pulled, which also avoids scaling
            // a near-zero vector up to full strength.
            if (pullFrom.m_82556_() > 0.04) {
                // The pull has a fixed size of strength whatever the distance, and it is added to
                // the target's existing m_20184_ value, so successive steps accumulate.
                Vec3 pull = pullFrom.m_82541_().m_82490_(strength);
                target.m_20256_(target.m_20184_().m_82549_(pull));
                target.f_19864_ = true;
            }
        }
        // The next step gets a delay of 1 and the same snare point; only the checks at the top of
        // pull end the chain.
        DelayedTaskScheduler.schedule(() -> pull(level, caster, values, snare, tick + 1, totalTicks), 1);
    }

    private void release(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 snare) {
        if (!caster.m_6084_()) return;
        float radius = values.getFloat("collisionThickness", 4.0F);
        float damage = values.getFloat("releaseDamage", 10.0F);
        String school = values.getString("school", "irons_spellbooks:ender");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, snare.f_82479_, snare.f_82480_, snare.f_82481_, values, particle);
        // Release uses the pull radius and no hit set, so each entity gathered at that moment
        // takes the damage once, pulled or not.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, snare, radius, caster)) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
    }
}

/*
 * Finds the nearest living entity within range of the caster, draws a particle line to it and
 * optionally deals hook-in damage. It then pulls the target toward the caster one tick at a time:
 * harpoonTick sets the target's velocity and reschedules itself with one fewer tick left. The
 * chain stops when the ticks run out, when either entity dies, or when the target is within one
 * block of the caster.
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
import net.minecraft.world.phys.Vec3;

public class HarpoonSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "harpoon"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Harpoon"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 12f, "Max Range"),
                ParamDef.floatParam("pullStrength", 0.9f, "Pull Strength"),
                ParamDef.intParam("pullTicks", 15, "Pull Duration (ticks)"),
                ParamDef.floatParam("damage", 0f, "Damage On Hook-In (0 = none)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound spell override that reports true skips the rest of the cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float range = values.getFloat("maxRange", 12f);
        double pullStrength = values.getFloat("pullStrength", 0.9f);
        // Clamping pullTicks to at least 1 guarantees at least one pull.
        int pullTicks = Math.max(1, values.getInt("pullTicks", 15));
        float damage = values.getFloat("damage", 0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        // resolveParticle may return null, in which case no line is drawn.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), range, caster);
        // With no target in range, nothing is drawn, damaged or pulled.
        if (target == null) return;

        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, caster.m_20182_(), target.m_20182_(), 10);
        }
        // At the default damage of 0, the hook-in hit is skipped and only the pull happens.
        if (damage > 0f) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
        harpoonTick(level, caster, target, pullStrength, pullTicks);
    }

    /** Yanks the target toward the caster one tick at a time; stops once it reaches the caster. */
    private void harpoonTick(ServerLevel level, LivingEntity caster, LivingEntity target,
                             double pullStrength, int ticksLeft) {
        if (ticksLeft <= 0 || !target.m_6084_() || !caster.m_6084_()) return;
        Vec3 pull = caster.m_20182_().m_82546_(target.m_20182_());
        // At one block or less from the caster (squared distance ≤ 1), nothing more is scheduled,
        // even if ticks remain.
        if (pull.m_82556_() > 1.0) {
            // This replaces the velocity rather than adding to it: a unit vector toward the caster
            // scaled by pullStrength, so 0.9 blocks per tick by default.
            target.m_20256_(pull.m_82541_().m_82490_(pullStrength));
            // This flags the entity so its new velocity is sent to clients.
            target.f_19864_ = true;
            DelayedTaskScheduler.schedule(() -> harpoonTick(level, caster, target, pullStrength, ticksLeft - 1), 1);
        }
    }
}

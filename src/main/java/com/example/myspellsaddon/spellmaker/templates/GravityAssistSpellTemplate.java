/*
 * Pulls nearby enemies into an orbit around the caster and flings them out along the orbit's
 * tangent. cast picks enemies within radius that pass the maxHealth cap, records each one's
 * starting angle, and hands the map to tick, which reschedules itself every tick through
 * DelayedTaskScheduler. Each tick advances every angle, pins targets on the circle around the
 * caster's current position, and releases a target with velocity and damage when the orbit ends or
 * its tangent lines up with the caster's facing. Released and dead targets leave the map and the
 * loop stops once it is empty.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GravityAssistSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "gravity_assist"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override
    public String displayName() { return "Gravity Assist"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> ps = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:reverse_portal", "Orbit Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("radius", 7f, "Capture Radius"),
            ParamDef.floatParam("orbitRadius", 3f, "Orbit Radius"),
            ParamDef.intParam("orbitTicks", 24, "Orbit Time (ticks)"),
            ParamDef.floatParam("flingSpeed", 1.8f, "Fling Speed"),
            ParamDef.floatParam("releaseDamage", 6f, "Release Damage"),
            ParamDef.floatParam("maxHealth", 150f, "Can't Capture Enemies With More Max Health Than This")));
        ps.addAll(SpellMakerUtil.dotParams(false));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float maxHealth = p.getFloat("maxHealth", 150f);
        List<LivingEntity> targets = DrawnSpellUtil
            .enemiesNear(level, caster, caster.m_20182_(), p.getFloat("radius", 7f)).stream()
            .filter(e -> e.m_21233_() <= maxHealth).toList();
        // With no eligible target nothing is scheduled and no sound plays.
        if (targets.isEmpty()) return;

        Map<LivingEntity, Double> angles = new HashMap<>();
        for (LivingEntity t : targets) {
            // Uses the orbit's own convention (cos on x, sin on z), so each target starts at its
            // current bearing rather than jumping around the circle.
            angles.put(t, Math.atan2(t.m_20189_() - caster.m_20189_(), t.m_20185_() - caster.m_20185_()));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.power_select", 1.0f, 0.6f);
        tick(level, caster, p, angles, 0, Math.max(4, p.getInt("orbitTicks", 24)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Map<LivingEntity, Double> angles,
                      int elapsed, int orbitTicks) {
        float orbitRadius = p.getFloat("orbitRadius", 3f);
        Vec3 center = caster.m_20182_();
        ParticleOptions part = SpellFx.particle(p, "particle", "minecraft:reverse_portal", ParticleTypes.f_123789_);
        // The step grows so the orbit speeds up: with orbitTicks 24 it is about 0.131 radians at
        // elapsed 0 and about 0.393 at elapsed 24.
        double spin = (2.0 * Math.PI / orbitTicks) * (0.5 + elapsed / (double) orbitTicks);
        Vec3 fwd = SpellFx.flatForward(caster);

        for (Map.Entry<LivingEntity, Double> entry : angles.entrySet()) {
            LivingEntity t = entry.getKey();
            if (!t.m_6084_()) continue;
            double a = entry.getValue() + spin;
            entry.setValue(a);
            // Unit tangent to the circle at angle a, pointing the way the angle increases, which
            // is the way the target moves.
            Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
            // Released when the orbit ends, or in its second half once the tangent lines up with the caster's facing
            boolean release = elapsed >= orbitTicks ||
                (elapsed > orbitTicks / 2 && dir.m_82526_(fwd) > 0.92);
            if (release) {
                t.m_20334_(dir.f_82479_ * p.getFloat("flingSpeed", 1.8f), 0.35, dir.f_82481_ * p.getFloat("flingSpeed", 1.8f));
                t.f_19864_ = true;
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("releaseDamage", 6f),
                    p.getString("school", "irons_spellbooks:ender"), p);
                // NaN marks a released target so it is dropped after the loop instead of being
                // removed while iterating the entries.
                entry.setValue(Double.NaN);
            } else {
                Vec3 pos = center.m_82520_(Math.cos(a) * orbitRadius, 0.3, Math.sin(a) * orbitRadius);
                t.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                t.m_20256_(Vec3.f_82478_);
                t.f_19789_ = 0;
                SpellParticles.send(level, part, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 1, 0, 0, 0, 0);
            }
        }
        // At elapsed == orbitTicks every living target is released and dead ones are removed here,
        // so tick runs at most orbitTicks + 1 times.
        angles.values().removeIf(a -> a.isNaN());
        angles.keySet().removeIf(t -> !t.m_6084_());
        if (!angles.isEmpty()) {
            DelayedTaskScheduler.schedule(() -> tick(level, caster, p, angles, elapsed + 1, orbitTicks), 1);
        }
    }
}

/*
 * Spawns a ring of decoy entities around a ground point chosen by DrawnSpellUtil and has nearby
 * mobs target them. When time runs out, each decoy is removed and an explosion goes off where it
 * stood. cast places the decoys and starts tick at age 0. tick reschedules itself one tick later
 * with age + 1 until age reaches endTicks or the caster fails m_6084_. The decoy list built in
 * cast is the shared state, passed by reference through every scheduled call.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class DecoyHordeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "decoy_horde"; }
    @Override public String displayName() { return "Decoy Horde"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:villager", "Decoy Entity"),
                ParamDef.particleParam("particle", "minecraft:witch", "Decoy Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.intParam("count", 3, "Decoys"),
                ParamDef.floatParam("spread", 3f, "Spread"),
                ParamDef.floatParam("lureRadius", 16f, "Lure Radius"),
                ParamDef.intParam("durationTicks", 120, "Decoy Time (ticks)"),
                ParamDef.floatParam("damage", 10f, "Burst Damage"),
                ParamDef.floatParam("burstRadius", 3.5f, "Burst Radius")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 hit = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 20f));
        // The decoy count is clamped to 1..10. A negative spread is raised to 0, which stacks
        // every decoy on the hit point.
        int count = Math.max(1, Math.min(10, values.getInt("count", 3)));
        double spread = Math.max(0, values.getFloat("spread", 3f));

        List<LivingEntity> decoys = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Decoys sit at equal angles on a circle of radius spread. With count 3 the angles are
            // 0, 2π/3 and 4π/3, and each offset point is then ground-snapped.
            double angle = Math.PI * 2.0 * i / count;
            Vec3 spot = SpellMakerUtil.groundSnap(level, caster, hit.m_82520_(Math.cos(angle) * spread, 0, Math.sin(angle) * spread));
            // Each decoy comes from EntitySpellUtil.puppet using the entityType parameter. A
            // result that is not a LivingEntity is removed at once and never enters the list.
            Entity ghost = EntitySpellUtil.puppet(level, values.getResourceLocation("entityType", "minecraft:villager"),
                    spot, caster.m_20182_().m_82546_(spot));
            if (ghost instanceof LivingEntity living) decoys.add(living);
            else EntitySpellUtil.remove(ghost);
        }
        // If no decoy passed the type check, the spell ends before the sound and before the tick
        // loop.
        if (decoys.isEmpty()) return;

        SpellMakerUtil.playSoundId(level, hit, "minecraft:entity.evoker.prepare_summon", 1.2f, 1.2f);
        // Duration is raised to at least 20 ticks. age starts at 0 and counts the scheduled ticks.
        tick(level, caster, values, decoys, 0, Math.max(20, values.getInt("durationTicks", 120)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<LivingEntity> decoys, int age, int endTicks) {
        // The finish branch runs on timeout, or as soon as the caster fails m_6084_. It returns
        // without rescheduling, which ends the loop.
        if (age >= endTicks || !caster.m_6084_()) {
            String school = values.getString("school", "irons_spellbooks:eldritch");
            for (LivingEntity d : decoys) {
                // The explosion center is taken before removal, at half the decoy's m_20206_ above
                // its position. The burst radius has a floor of 0.5, and explode gets a fixed 0.4
                // as its last argument.
                Vec3 center = d.m_20182_().m_82520_(0, d.m_20206_() * 0.5, 0);
                EntitySpellUtil.remove(d);
                SpellFx.explode(level, caster, values, center,
                        Math.max(0.5f, values.getFloat("burstRadius", 3.5f)),
                        values.getFloat("damage", 10f), school, 0.4);
            }
            return;
        }

        // Particles and luring run only when age is divisible by 10, so every tenth tick starting
        // at age 0.
        if (age % 10 == 0) {
            ParticleOptions trail = SpellFx.particle(values, "particle", "minecraft:witch", ParticleTypes.f_123771_);
            float lureRadius = values.getFloat("lureRadius", 16f);
            for (LivingEntity d : decoys) {
                if (!d.m_6084_()) continue;
                SpellParticles.send(level, trail, d.m_20185_(), d.m_20186_() + d.m_20206_() + 0.2, d.m_20189_(), 2, 0.2, 0.1, 0.2, 0.01);
                for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, d.m_20182_(), lureRadius)) {
                    // Only Mob instances can be retargeted. Entities in the decoy list are
                    // skipped, so this loop never points one decoy at another.
                    if (!(e instanceof Mob mob) || decoys.contains(e)) continue;
                    // Pull the mob onto whichever decoy is closest to it.
                    mob.m_6710_(decoys.stream().filter(LivingEntity::m_6084_).min(Comparator.comparingDouble(x -> x.m_20280_(mob))).orElse(d));
                }
            }
        }

        // The loop is rescheduled on every tick, whatever the every-tenth-tick work above did.
        // decoys, values and the caster ride along in the lambda.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, decoys, age + 1, endTicks), 1);
    }
}

/*
 * Throws a visual javelin in an arc from the caster to the aimed ground point. When the arc
 * finishes, it plants a second javelin there, damages enemies within the impact radius, and
 * schedules the thorn waves. Each wave is a ring n spacings out with n times the base thorn count,
 * and hits enemies standing on that ring. Waves keep no hit record, so an entity can be hit by
 * more than one wave. Every step returns early once the caster check fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Thornfall Javelin — a javelin is lobbed onto the aimed spot and sticks in the ground, hitting
 * what it lands on. Then it sprays waves of thorns: each wave is a ring of spikes bursting up
 * further out than the last, hitting whatever stands on that ring.
 */
public class ThornfallJavelinSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "thornfall_javelin"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Thornfall Javelin"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:trident", "Javelin Visual"),
                ParamDef.particleParam("thornParticle", "minecraft:composter", "Thorn Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 24f, "Throw Range"),
                ParamDef.intParam("flightTicks", 14, "Flight Time (ticks)"),
                ParamDef.floatParam("arcHeight", 4f, "Arc Height"),
                ParamDef.floatParam("impactDamage", 8f, "Javelin Impact Damage"),
                ParamDef.floatParam("impactRadius", 1.2f, "Javelin Impact Radius"),
                ParamDef.intParam("waveCount", 3, "Thorn Waves"),
                ParamDef.intParam("waveIntervalTicks", 6, "Ticks Between Waves"),
                ParamDef.floatParam("waveSpacing", 2f, "Distance Between Wave Rings"),
                ParamDef.intParam("thornsPerRing", 12, "Thorns In the First Ring"),
                ParamDef.floatParam("thornHeight", 1.4f, "Thorn Height"),
                ParamDef.floatParam("thornDamage", 4f, "Thorn Damage"),
                ParamDef.floatParam("ringWidth", 1.0f, "Ring Hit Width")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The throw starts at the caster's cast origin, and the target ground point is fixed now,
        // before the flight.
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24f));
        int flight = Math.max(1, p.getInt("flightTicks", 14));
        // The thrown prop's lifetime is the flight plus 60 ticks; with the default 14-tick flight
        // that is 74.
        SpellVisualProp javelin = SpellVisualProp.spawn(level, from, p, "mainVisual", "minecraft:trident", flight + 60);
        SpellMakerUtil.playSoundId(level, from, "minecraft:item.trident.throw", 1.0f, 1.0f);
        // The arc ends 0.5 above the target with an arc height of at least 0. The callback ignores
        // its argument and lands on target, the point fixed at cast.
        SpellFx.arc(level, javelin, from, target.m_82520_(0, 0.5, 0), flight, Math.max(0f, p.getFloat("arcHeight", 4f)),
                null, landed -> land(level, caster, p, target));
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 at) {
        // If the caster check fails on landing, there is no planted javelin, no impact damage and
        // no waves.
        if (!caster.m_6084_()) return;
        // The javelin stays planted while its waves go out.
        int waves = Math.max(1, p.getInt("waveCount", 3));
        int interval = Math.max(1, p.getInt("waveIntervalTicks", 6));
        // The planted prop lasts waves × interval + 10 ticks: 3 × 6 + 10 = 28 with the defaults.
        // That is longer than the last wave's delay of 13, so the javelin is still standing when
        // the final ring bursts.
        SpellVisualProp planted = SpellVisualProp.spawn(level, at.m_82520_(0, 0.6, 0), p, "mainVisual", "minecraft:trident",
                waves * interval + 10);
        // The direction is almost straight down, so the javelin is posed stuck in the ground.
        planted.place(at.m_82520_(0, 0.6, 0), new Vec3(0, -1, 0.01));
        SpellMakerUtil.playSoundId(level, at, "minecraft:item.trident.hit_ground", 1.2f, 0.9f);
        String school = p.getString("school", "irons_spellbooks:nature");
        float impact = p.getFloat("impactDamage", 8f);
        // Impact radius is at least 0.2. Every enemy found takes the full impact damage once.
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, at, Math.max(0.2f, p.getFloat("impactRadius", 1.2f)))) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, impact, school, p);
        }
        for (int w = 1; w <= waves; w++) {
            final int wave = w;
            // Wave w waits (w - 1) × interval + 1 ticks. With the defaults the three waves fire at
            // 1, 7 and 13 ticks after landing.
            DelayedTaskScheduler.schedule(() -> wave(level, caster, p, at, wave), (w - 1) * interval + 1);
        }
    }

    /** Wave {@code n} stands n spacings out; its thorn count grows with its circumference. */
    private void wave(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, int n) {
        if (!caster.m_6084_()) return;
        // Radius grows linearly with n: spacing 2 gives rings at 2, 4 and 6.
        double radius = Math.max(0.5f, p.getFloat("waveSpacing", 2f)) * n;
        // The base count is clamped to 3 or more before scaling, so the default 12 gives 12, 24
        // and 36 thorns.
        int thorns = Math.max(3, p.getInt("thornsPerRing", 12)) * n;
        double height = Math.max(0.3f, p.getFloat("thornHeight", 1.4f));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("thornParticle", "minecraft:composter"));
        if (particle != null) {
            for (int i = 0; i < thorns; i++) {
                // Thorns are spread evenly around the ring: 36 thorns sit 10 degrees apart.
                double a = Math.PI * 2 * i / thorns;
                // Each thorn base is snapped to the ground on its own, so thorns follow uneven
                // terrain.
                Vec3 base = SpellMakerUtil.groundSnap(level, caster, center.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius));
                // Each thorn leans outward a little as it bursts up.
                Vec3 tip = base.m_82520_(Math.cos(a) * height * 0.3, height, Math.sin(a) * height * 0.3);
                SpellMakerUtil.spawnParticleLine(level, particle, base, tip, 3);
            }
        }
        // Pitch rises 0.1 per wave, giving 0.9, 1.0 and 1.1 with the defaults.
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.sweet_berry_bush.break", 1.0f, 0.8f + n * 0.1f);
        double width = Math.max(0.2f, p.getFloat("ringWidth", 1.0f));
        float damage = p.getFloat("thornDamage", 4f);
        String school = p.getString("school", "irons_spellbooks:nature");
        // The search radius is a coarse pre-filter; the ring test below makes the final choice.
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, radius + width + 1.0)) {
            double d = Math.hypot(e.m_20185_() - center.f_82479_, e.m_20189_() - center.f_82481_);
            // A hit needs d within width of the ring radius, so d from 3 to 5 for radius 4 and
            // width 1. It also needs a height difference of at most height + 0.5, which is 1.9 by
            // default. Rings that overlap can hit twice: d = 3 is within 1 of both radius 2 and
            // radius 4.
            if (Math.abs(d - radius) <= width && Math.abs(e.m_20186_() - center.f_82480_) <= height + 0.5) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            }
        }
    }
}

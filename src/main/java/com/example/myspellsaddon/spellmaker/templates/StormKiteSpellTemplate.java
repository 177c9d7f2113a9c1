/*
 * Spawns a kite prop above the caster and moves it toward a point ahead of where the caster looks.
 * A sagging particle string links the kite to the caster, and lightning is called down from the
 * kite at intervals. cast spawns the prop with a lifetime a little longer than the spell and
 * starts fly. fly runs once per tick: it moves the kite, draws the string and, at each strike
 * interval, calls strike. strike hits the nearest enemy under the kite and shocks what lies along
 * the string between kite and caster. The kite's position is carried from tick to tick as a
 * parameter.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StormKiteSpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "storm_kite";
    }

    public TemplateCategory category() {
        return TemplateCategory.DRAWN;
    }

    public String displayName() {
        return "Storm Kite";
    }

    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:paper", "Kite Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "String Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("kiteHeight", 9.0F, "Kite Height"),
                ParamDef.floatParam("reach", 14.0F, "How Far the Kite Drifts"),
                ParamDef.intParam("strikeInterval", 25, "Ticks Between Strikes"),
                ParamDef.floatParam("strikeRadius", 5.0F, "Strike Radius Under the Kite"),
                ParamDef.floatParam("strikeDamage", 8.0F, "Strike Damage"),
                ParamDef.floatParam("stringDamage", 4.0F, "String Shock Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;

        // At least 20 ticks, whatever is configured.
        int durationTicks = Math.max(20, values.getInt("durationTicks", 200));
        // The kite starts 2 blocks above the caster.
        Vec3 startPos = entity.m_20182_().m_82520_(0.0D, 2.0D, 0.0D);
        SpellVisualProp kite = SpellVisualProp.spawn(
                level,
                startPos,
                values,
                "mainVisual",
                "minecraft:paper",
                durationTicks + 10
        );
        SpellMakerUtil.playSoundId(level, startPos, "minecraft:entity.phantom.flap", 1.0F, 1.2F);
        fly(level, entity, values, kite, startPos, 0, durationTicks);
    }

    private void fly(
            ServerLevel level,
            LivingEntity entity,
            ParamValues values,
            SpellVisualProp kite,
            Vec3 current,
            int tick,
            int durationTicks
    ) {
        // Ends when the prop is gone, the caster dies or DrawnSpellUtil.finished reports done, and
        // discards the prop in each case so it does not linger.
        if (!kite.m_6084_() || !entity.m_6084_() || DrawnSpellUtil.finished(entity, tick, durationTicks)) {
            kite.m_146870_();
            return;
        }
        // Reach is at least 3, and the goal's height is taken from the caster's current height
        // plus at least 3.
        Vec3 ground = DrawnSpellUtil.groundLookPoint(
                level,
                entity,
                Math.max(3.0F, values.getFloat("reach", 14.0F))
        );
        Vec3 goal = new Vec3(
                ground.f_82479_,
                entity.m_20186_() + Math.max(3.0F, values.getFloat("kiteHeight", 9.0F)),
                ground.f_82481_
        );
        // Covers 6% of the remaining gap each tick, so the kite eases in: 10 blocks away it moves
        // 0.6, then 0.564. A small wobble follows, with a different frequency per axis: at most
        // 0.05 sideways and 0.04 vertically.
        current = current.m_165921_(goal, 0.06D);
        current = current.m_82520_(
                Math.sin(tick * 0.13D) * 0.05D,
                Math.sin(tick * 0.21D) * 0.04D,
                Math.cos(tick * 0.11D) * 0.05D
        );
        // The offset from caster to kite is passed along with the new position.
        kite.place(current, current.m_82546_(entity.m_20182_()));

        Vec3 castOrigin = SpellMakerUtil.castOrigin(entity);
        ParticleOptions particle = SpellFx.particle(
                values,
                "particle",
                "minecraft:electric_spark",
                ParticleTypes.f_175830_
        );

        // Every third tick, nine interior points at fractions 0.1 to 0.9 are drawn. Each is
        // lowered by sin(frac*pi)*0.8, which is 0.8 at the middle and about 0.25 near the ends, so
        // the string sags.
        if (tick % 3 == 0) {
            for (int i = 1; i < 10; i++) {
                double frac = i / 10.0D;
                Vec3 point = castOrigin.m_165921_(current, frac).m_82492_(
                        0.0D,
                        Math.sin(frac * Math.PI) * 0.8D,
                        0.0D
                );
                SpellParticles.send(
                        level,
                        ParticleTypes.f_123810_,
                        point.f_82479_,
                        point.f_82480_,
                        point.f_82481_,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D
                );
            }
        }

        // At least 5 ticks. Tick 0 is skipped, so with the default of 25 the first strike falls at
        // tick 25.
        int strikeInterval = Math.max(5, values.getInt("strikeInterval", 25));
        if (tick > 0 && tick % strikeInterval == 0) {
            strike(level, entity, values, current, castOrigin, particle);
        }

        // current is reassigned above, so an effectively final copy is needed for the lambda.
        Vec3 next = current;
        DelayedTaskScheduler.schedule(
                () -> fly(level, entity, values, kite, next, tick + 1, durationTicks),
                1
        );
    }

    private void strike(
            ServerLevel level,
            LivingEntity entity,
            ParamValues values,
            Vec3 kiteHead,
            Vec3 castOrigin,
            ParticleOptions particle
    ) {
        String school = values.getString("school", "irons_spellbooks:lightning");
        // A 16-point electric line falls from 12 blocks above the kite down to it.
        SpellMakerUtil.spawnParticleLine(
                level,
                ParticleTypes.f_175830_,
                kiteHead.m_82520_(0.0D, 12.0D, 0.0D),
                kiteHead,
                16
        );
        SpellMakerUtil.playSoundId(
                level,
                kiteHead,
                "minecraft:entity.lightning_bolt.thunder",
                0.8F,
                1.4F
        );

        // The search is centered at the caster's height under the kite, so the kite's altitude
        // does not affect target choice.
        Vec3 groundUnder = new Vec3(kiteHead.f_82479_, entity.m_20186_(), kiteHead.f_82481_);
        LivingEntity target = DrawnSpellUtil.enemiesNear(
                        level,
                        entity,
                        groundUnder,
                        values.getFloat("strikeRadius", 5.0F)
                )
                .stream()
                .min(
                        Comparator.comparingDouble(candidate -> candidate.m_20238_(groundUnder))
                )
                .orElse(null);

        if (target != null) {
            Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            SpellMakerUtil.spawnParticleLine(level, particle, kiteHead, center, 14);
            // Zeroing the hurt cooldown lets this hit land even if the target was damaged moments
            // ago.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(
                    level,
                    entity,
                    entity,
                    target,
                    values.getFloat("strikeDamage", 8.0F),
                    school,
                    values
            );
            SpellMakerUtil.sendParticleBurst(
                    level,
                    center.f_82479_,
                    center.f_82480_,
                    center.f_82481_,
                    values,
                    particle
            );
        }

        // Each entity returned for the kite-to-caster segment, with width 1.2, is shocked; a
        // strike target standing there can be hit twice, since its cooldown is reset again.
        for (LivingEntity shocked : SpellFx.line(
                level,
                entity,
                kiteHead,
                castOrigin,
                1.2D
        )) {
            shocked.f_19802_ = 0;
            SpellMakerUtil.applyDamage(
                    level,
                    entity,
                    entity,
                    shocked,
                    values.getFloat("stringDamage", 4.0F),
                    school,
                    values
            );
        }

        // The string flash is drawn after damage, from kite to caster, with more points than the
        // strike line.
        SpellMakerUtil.spawnParticleLine(level, particle, kiteHead, castOrigin, 20);
        SpellMakerUtil.playSoundId(
                level,
                castOrigin,
                "minecraft:block.copper.hit",
                1.0F,
                1.6F
        );
    }
}

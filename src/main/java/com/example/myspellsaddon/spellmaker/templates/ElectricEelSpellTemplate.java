/*
 * Finds enemies near an aim point whose m_20071_ is true, and for each schedules an arc from the
 * caster's cast origin that deals shockDamage to it. The same arc then chains chainDamage to other
 * enemies near the landing point that also pass m_20071_. The arcs are staggered through
 * DelayedTaskScheduler. Shock and chain run inside the last callback given to SpellFx.arc, so when
 * they land depends on that call. When no enemy qualifies, a player caster gets a message and
 * nothing is scheduled.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * ELECTRIC EEL — eels arc from the caster to every wet enemy around the aim point, one after another on a
 * stagger, shocking each and chaining to other wet enemies near it.
 *
 * "Wet" means in water or rain. Each hit lands when its arc, scheduled with {@link DelayedTaskScheduler},
 * reaches the target. Honors Bound Spell Override.
 */
public class ElectricEelSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "electric_eel"; }
    @Override public String displayName() { return "Electric Eel"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:kelp", "Eel Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 10f, "Hunting Radius"),
                ParamDef.floatParam("shockDamage", 10f, "Shock Damage"),
                ParamDef.floatParam("chainRange", 8f, "Chain Range Between Wet Enemies"),
                ParamDef.floatParam("chainDamage", 5f, "Chain Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24f));
        List<LivingEntity> wetEnemies = DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("radius", 10f))
                .stream().filter(Entity::m_20071_).toList();
        if (wetEnemies.isEmpty()) {
            if (caster instanceof Player p) {
                p.m_5661_(Component.m_237113_("No wet enemies for the eels."), true);
            }
            return;
        }

        String school = values.getString("school", "irons_spellbooks:lightning");
        // Each wet enemy gets its own eel, staggered by 3 ticks.
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        for (int i = 0; i < wetEnemies.size(); i++) {
            LivingEntity target = wetEnemies.get(i);
            // The delay is i * 3, so the first three wet enemies get delays of 0, 3 and 6.
            DelayedTaskScheduler.schedule(() -> {
                // A target whose m_6084_ is false by the time its task runs gets no eel at all.
                if (!target.m_6084_()) return;
                // Aimed at 0.4 of the target's m_20206_ above its position, read when the task
                // runs; a height of 1.8 gives 0.72.
                Vec3 targetPoint = target.m_20182_().m_82520_(0, target.m_20206_() * 0.4, 0);

                SpellFx.arc(level,
                        SpellVisualProp.spawn(level, origin, values, "mainVisual", "minecraft:kelp", 30),
                        origin, targetPoint, 8, 1.0,
                        (pos, i2) -> SpellParticles.send(level, ParticleTypes.f_123795_,
                                pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0),
                        pos -> {
                            // Shock the target itself, then chain to the wet enemies within chainRange of
                            // this target's position.
                            target.f_19802_ = 0;
                            // f_19802_ is zeroed before each applyDamage, so one enemy can be hit
                            // several times: three wet enemies all within chainRange of each other
                            // each take 10 shock plus 2 × 5 chain = 20 with the defaults.
                            SpellMakerUtil.applyDamage(level, caster, caster, target,
                                    values.getFloat("shockDamage", 10f), school, values);
                            SpellParticles.send(level, ParticleTypes.f_175830_, pos.f_82479_, pos.f_82480_,
                                    pos.f_82481_, 20, 0.4, 0.4, 0.4, 0.3);
                            SpellMakerUtil.playSoundId(level, pos, "minecraft:entity.guardian.attack", 1f, 1.6f);

                            double chainRange = values.getFloat("chainRange", 8f);
                            // The search centers on pos, the arc's end point, and is not limited
                            // to the original wetEnemies list, so any wet enemy there can be
                            // chained, even one outside the hunting radius.
                            for (LivingEntity candidate : DrawnSpellUtil.enemiesNear(level, caster, pos, chainRange)) {
                                if (candidate == target || !candidate.m_20071_()) continue;
                                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_175830_, pos,
                                        candidate.m_20182_().m_82520_(0, candidate.m_20206_() * 0.4, 0), 8);
                                candidate.f_19802_ = 0;
                                SpellMakerUtil.applyDamage(level, caster, caster, candidate,
                                        values.getFloat("chainDamage", 5f), school, values);
                            }
                        });
            }, i * 3);
        }
    }
}

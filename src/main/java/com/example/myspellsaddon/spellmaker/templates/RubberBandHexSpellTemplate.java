/*
 * Marks enemies near an aim point and records where each stood. After snapTicks it teleports each
 * marked enemy still in the map back to that spot and damages it by baseDamage plus damagePerBlock
 * times the distance it had moved. cast builds an entity-to-position map and starts a
 * once-per-tick chain that shares it. Each tick removes entries that fail the m_6084_ check and
 * draws band lines every fourth tick. On the snap tick it applies the pull and damage and ends the
 * chain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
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

/** Curse: remembers where the hexed stood, then snaps them back there after a delay, dealing damage that grows with the distance moved. */
public class RubberBandHexSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rubber_band_hex";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CURSES;
    }

    @Override
    public String displayName() {
        return "Rubber Band Hex";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:item_slime", "Band Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0f, "Range"),
                ParamDef.floatParam("radius", 6.0f, "Hex Radius"),
                ParamDef.intParam("snapTicks", 80, "Ticks Until the Snap"),
                ParamDef.floatParam("baseDamage", 2.0f, "Snap Damage"),
                ParamDef.floatParam("damagePerBlock", 1.5f, "Extra Snap Damage per Block Stretched")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)
        ) {
            return;
        }
        // Positions are recorded at cast time, and they are the spots victims are pulled back to.
        Vec3 target = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24.0f));
        Map<LivingEntity, Vec3> origins = new HashMap<>();
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, target, values.getFloat("radius", 6.0f))) {
            origins.put(e, e.m_20182_());
        }
        // With no enemy in the radius, there is no sound and no tick chain.
        if (origins.isEmpty()) {
            return;
        }

        SpellMakerUtil.playSoundId(level, target, "minecraft:entity.slime.squish", 1.2f, 0.8f);
        // snapTicks is clamped to at least 1, so the snap always waits at least one tick after the
        // cast.
        tick(level, caster, values, origins, 0, Math.max(1, values.getInt("snapTicks", 80)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Map<LivingEntity, Vec3> origins, int elapsed, int snapTicks) {
        // Entries are removed from the shared map itself, so a removed victim stays out for every
        // later tick; once the map is empty, the chain ends without a snap.
        origins.keySet().removeIf(e -> !e.m_6084_());
        if (origins.isEmpty()) {
            return;
        }

        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:item_slime", ParticleTypes.f_123753_);
        if (elapsed >= snapTicks) {
            String school = values.getString("school", "irons_spellbooks:ender");
            for (Map.Entry<LivingEntity, Vec3> entry : origins.entrySet()) {
                LivingEntity victim = entry.getKey();
                Vec3 origin = entry.getValue();
                // Example with defaults: a victim 6.7 blocks from its origin takes 2 + 6.7 × 1.5 ≈
                // 12.05 damage. The particle count is max(4, 6 × 2) = 12, because the cast to int
                // happens before the doubling.
                double stretched = victim.m_20182_().m_82554_(origin);
                // The line is drawn before the teleport, so it spans from where the victim is to
                // where it is sent.
                SpellMakerUtil.spawnParticleLine(level, particle, victim.m_20182_().m_82520_(0, 1, 0),
                        origin.m_82520_(0, 1, 0), Math.max(4, (int) stretched * 2));
                victim.m_6021_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
                // Motion is zeroed so the victim stays at the origin instead of carrying its
                // previous velocity.
                victim.m_20256_(Vec3.f_82478_);
                victim.f_19864_ = true;
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        (float) (values.getFloat("baseDamage", 2.0f) + stretched * values.getFloat("damagePerBlock", 1.5f)),
                        school, values);
                SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.slime.jump", 1.2f, 0.6f);
            }
            // The snap is final, so nothing is rescheduled after it.
            return;
        }

        // Every fourth tick, a band is drawn for victims more than half a block from their origin,
        // with at least 3 particles.
        if (elapsed % 4 == 0) {
            for (Map.Entry<LivingEntity, Vec3> entry : origins.entrySet()) {
                LivingEntity victim = entry.getKey();
                double stretched = victim.m_20182_().m_82554_(entry.getValue());
                if (stretched > 0.5) {
                    SpellMakerUtil.spawnParticleLine(level, particle, victim.m_20182_().m_82520_(0, 1, 0),
                            entry.getValue().m_82520_(0, 1, 0), Math.max(3, (int) stretched));
                }
            }
        }
        // Reschedules one tick later, passing the same map so removals carry over.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, origins, elapsed + 1, snapTicks), 1);
    }
}

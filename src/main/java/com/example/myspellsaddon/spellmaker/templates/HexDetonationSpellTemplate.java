/*
 * Builds a curse that turns the harmful effects on enemies around an aimed point into damage.
 * params() declares its own tunables plus the shared DoT, particle-slot and spell-only groups, and
 * cast() reads the same keys with matching defaults. For each enemy in the radius, cast() counts
 * every HARMFUL effect, sums its m_19557_() value divided by 20, and passes its type to m_21195_.
 * That count and sum set one direct hit plus a smaller splash on other enemies within 2.5 blocks
 * of that enemy. A single sound at the aim point then reports whether any enemy carried a harmful
 * effect.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HexDetonationSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "hex_detonation"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Hex Detonation"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 7f, "Radius"),
                ParamDef.floatParam("damagePerEffect", 5f, "Damage per Debuff Detonated"),
                ParamDef.floatParam("damagePerSecond", 0.5f, "Damage per Second of Debuff Left"),
                ParamDef.floatParam("splashPercent", 30f, "Splash to Enemies Near Each Detonation (%)")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from the bound-spell override means the cast was already handled, so
        // nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24f));
        String school = values.getString("school", "irons_spellbooks:eldritch");
        // Set by any enemy with at least one harmful effect; it only picks the id and pitch of the
        // closing sound.
        boolean detonated = false;

        for (LivingEntity entity : DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("radius", 7f))) {
            int debuffCount = 0;
            float totalDuration = 0f;
            // Loops over a fresh copy, so the m_21195_ calls inside can change the entity's effect
            // collection without disturbing this iteration.
            for (MobEffectInstance effect : new ArrayList<>(entity.m_21220_())) {
                if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                    debuffCount++;
                    totalDuration += effect.m_19557_() / 20f;
                    entity.m_21195_(effect.m_19544_());
                }
            }
            // Enemies without harmful effects take no damage, show no particles and do not count
            // as a detonation.
            if (debuffCount == 0) continue;
            detonated = true;

            // Example with defaults: two harmful effects whose values sum to 15 after the divide
            // by 20 give 2 * 5 + 15 * 0.5 = 17.5 damage.
            float damage = debuffCount * values.getFloat("damagePerEffect", 5f)
                    + totalDuration * values.getFloat("damagePerSecond", 0.5f);
            Vec3 burstPoint = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);
            entity.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, values);

            // Splash is a share of this enemy's own damage, so 17.5 at 30 percent gives 5.25. An
            // enemy near several detonating enemies takes one splash from each of them.
            float splash = damage * values.getFloat("splashPercent", 30f) / 100f;
            for (LivingEntity nearby : DrawnSpellUtil.enemiesNear(level, caster, burstPoint, 2.5)) {
                if (nearby == entity) continue;
                nearby.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, nearby, splash, school, values);
            }
            // The particle count grows with the number of debuffs counted, so two debuffs give 10
            // + 2 * 8 = 26.
            SpellParticles.send(level, ParticleTypes.f_123771_, burstPoint.f_82479_, burstPoint.f_82480_, burstPoint.f_82481_, 10 + debuffCount * 8, 0.4, 0.5, 0.4, 0.2);
            SpellParticles.send(level, ParticleTypes.f_123813_, burstPoint.f_82479_, burstPoint.f_82480_, burstPoint.f_82481_, 1, 0, 0, 0, 0);
        }
        SpellMakerUtil.playSoundId(level, aim, detonated ? "minecraft:entity.evoker.cast_spell" : "minecraft:block.fire.extinguish", 1.2f, detonated ? 0.6f : 1.4f);
    }
}

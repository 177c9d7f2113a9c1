/*
 * Chains an arc from the caster through nearby enemies, one target per hop, unless
 * SpellMakerUtil.tryBoundSpellOverride returns true first. Each hop picks, among enemies not yet
 * struck near the previous hit point, the one with the highest armor value. It draws a particle
 * line to that target, clears its hurt cooldown and deals base damage plus a per-armor bonus. The
 * end point of each hop becomes the start of the next, and the hit set keeps any target from being
 * struck twice.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Laser: the arc leaps from target to target, preferring and hurting heavily armored targets more. */
public class ConductiveArcSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "conductive_arc"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Conductive Arc"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Arc Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 16f, "First Jump Range"),
                ParamDef.floatParam("jumpRange", 10f, "Jump Range"),
                ParamDef.intParam("maxJumps", 5, "Max Jumps"),
                ParamDef.floatParam("baseDamage", 2f, "Base Damage"),
                ParamDef.floatParam("damagePerArmor", 1f, "Extra Damage per Armor Point")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        ParticleOptions arc = SpellFx.particle(v, "particle", "minecraft:electric_spark", ParticleTypes.f_175830_);
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        double range = v.getFloat("range", 16f);
        String school = v.getString("school", "irons_spellbooks:lightning");

        // The bound is inclusive, so up to maxJumps + 1 targets are struck, and a negative
        // maxJumps still allows the first hop.
        for (int jump = 0; jump <= Math.max(0, v.getInt("maxJumps", 5)); jump++) {
            final Vec3 jumpFrom = from;
            // Highest armor first, nearest breaks ties.
            LivingEntity next = DrawnSpellUtil.enemiesNear(level, caster, jumpFrom, jump == 0 ? range : v.getFloat("jumpRange", 10f))
                    .stream().filter(e -> !hit.contains(e))
                    .max(Comparator.comparingInt(LivingEntity::m_21230_)
                            .thenComparing(Comparator.comparingDouble((LivingEntity e) -> e.m_20238_(jumpFrom)).reversed()))
                    .orElse(null);
            // No unstruck enemy in reach ends the chain early.
            if (next == null) break;
            hit.add(next);

            // Aims at 0.6 of the target's height above its position, and this point is also where
            // the next hop starts.
            Vec3 to = next.m_20182_().m_82520_(0, next.m_20206_() * 0.6, 0);
            // Particle count is twice the truncated hop length, with a floor of 6: a 4.7-block hop
            // gives 4 * 2 = 8, and a 2-block hop gives 6.
            SpellMakerUtil.spawnParticleLine(level, arc, from, to, Math.max(6, (int) from.m_82554_(to) * 2));
            next.f_19802_ = 0; // chain lightning ignores per-target iframes
            // With default values and an armor value of 10, damage is 2 + 10 * 1 = 12.
            float dmg = v.getFloat("baseDamage", 2f) + next.m_21230_() * v.getFloat("damagePerArmor", 1f);
            SpellMakerUtil.applyDamage(level, caster, caster, next, dmg, school, v);
            // Pitch rises with armor: 20 armor gives 1.4 + 0.4 = 1.8.
            SpellMakerUtil.playSoundId(level, to, "minecraft:entity.lightning_bolt.impact", 0.5f, 1.4f + next.m_21230_() * 0.02f);
            from = to;
        }
    }
}

/*
 * Casts a support pulse: unless a bound-spell override handles the cast, it reads and clamps the
 * buff settings and sends one particle burst above the centre point. It then buffs the caster and
 * each Mob returned by gatherInRadius whose persistent data carries a summonOwner value equal to
 * the caster's m_20148_. params() lists the five template settings first and appends the shared
 * particle-slot and spell-only groups. buff is shared by caster and allies, so both get identical
 * effects.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Releases a pulse that buffs the caster and every nearby mob it summoned.
 */
public class RallyPulseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "rally_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Rally Pulse"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared parameter
        // groups are appended after the template's own entries.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:totem_of_undying", "Pulse Particle"),
                ParamDef.floatParam("collisionThickness", 8f, "Radius Allies Are Buffed Within"),
                ParamDef.intParam("buffDurationTicks", 100, "Buff Duration"),
                ParamDef.intParam("absorptionAmplifier", 0, "Absorption Amplifier"),
                ParamDef.intParam("resistanceAmplifier", 0, "Resistance Amplifier")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:totem_of_undying"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        // A true result means the cast was handled elsewhere, and none of the pulse runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;
        Vec3 center = entity.m_20182_();
        float radius = p.getFloat("collisionThickness", 8f);
        // Duration is floored at 1 tick and both amplifiers at 0, so a setting of -5 still yields
        // a valid effect: duration 1, amplifier 0.
        int duration = Math.max(1, p.getInt("buffDurationTicks", 100));
        int absorption = Math.max(0, p.getInt("absorptionAmplifier", 0));
        int resistance = Math.max(0, p.getInt("resistanceAmplifier", 0));

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:totem_of_undying"));
        // An unresolvable particle id only skips the burst; the buffs still apply.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, p, particle);
        }
        buff(entity, duration, absorption, resistance);
        for (LivingEntity living : SpellMakerUtil.gatherInRadius(level, center, radius, null)) {
            // The tag check runs before the comparison, so untagged mobs are skipped, as are mobs
            // owned by someone else.
            if (living instanceof Mob mob && mob.getPersistentData().m_128403_("myspellsaddon:summonOwner")
                    && entity.m_20148_().equals(mob.getPersistentData().m_128342_("myspellsaddon:summonOwner"))) {
                buff(mob, duration, absorption, resistance);
            }
        }
    }

    /**
     * Both effects share the same duration, with ambient false and visible true; the first takes
     * the absorption amplifier, the second the resistance amplifier.
     */
    private static void buff(LivingEntity entity, int duration, int absorption, int resistance) {
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19617_, duration, absorption, false, true));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, resistance, false, true));
    }
}

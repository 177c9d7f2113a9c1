/*
 * Charges the caster a clamped fraction of its current health, turns the amount paid into bonus
 * damage and fires a straight piercing bolt. cast works out the cost and damage once and starts
 * travel. Each travel call advances the bolt one segment, damages entities along it, and
 * reschedules itself with the new distance and the shared set of hit ids. As a result, each entity
 * is damaged at most once per bolt, all the way to full range.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cast spends a fraction of the caster's current HP as
 * payment, then fires a bolt. Damage scales with how much HP was paid.
 */
public class BloodPactBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "blood_pact_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Blood Pact Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:dust_color_transition", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 26f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.6f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("boltThickness", 0.45f, "Bolt Collision Thickness"),
                ParamDef.floatParam("baseDamage", 6f, "Base Damage Before the Pact"),
                ParamDef.floatParam("hpCostPercent", 0.25f, "Fraction of Current HP Spent (0-1)"),
                ParamDef.floatParam("damagePerHpSpent", 2.5f, "Bonus Damage Per HP Point Spent"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The cost fraction is clamped to 0–0.9, whatever the parameter holds.
        float costPct = Math.max(0f, Math.min(0.9f, v.getFloat("hpCostPercent", 0.25f)));
        float hp = caster.m_21223_();
        // Example: at 20 HP and 0.25, the caster pays 5 and keeps 15. At 1.2 HP and 0.9, the cap
        // limits the payment to 0.2. Below 1 HP, hp - 1 is negative, and the next line turns it
        // into zero.
        float paid = Math.min(hp - 1f, hp * costPct); // leave the caster at least 1 HP
        if (paid < 0f) paid = 0f;
        if (paid > 0f) caster.m_21153_(hp - paid);
        // Paying 5 HP with default settings gives 6 + 5 × 2.5 = 18.5 damage, and this value stays
        // fixed for the whole flight.
        float damage = v.getFloat("baseDamage", 6f) + paid * v.getFloat("damagePerHpSpent", 2.5f);
        // Origin and normalised direction are captured now, so the bolt flies straight even if the
        // caster turns later.
        travel(level, caster, v, SpellMakerUtil.castOrigin(caster), caster.m_20154_().m_82541_(),
                damage, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin, Vec3 dir,
                        float damage, double traveled, Set<UUID> hit) {
        // The bolt vanishes mid-flight once the caster fails the liveness check.
        if (!caster.m_6084_()) return;
        float range = v.getFloat("range", 26f);
        if (traveled >= range) return;
        // Speed is floored at 0.05, so the bolt always advances and the recursion ends at range.
        float speed = Math.max(0.05f, v.getFloat("speed", 1.6f));
        float thickness = v.getFloat("boltThickness", 0.45f);
        String school = v.getString("school", "irons_spellbooks:blood");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:dust_color_transition"));
        // The final segment is clipped to range: with range 26 and speed 1.6 the bolt takes 17
        // segments, and the last one covers 0.4 blocks.
        double next = Math.min(range, traveled + speed);
        Vec3 segFrom = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 segTo = origin.m_82549_(dir.m_82490_(next));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, segFrom, segTo, 4);
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, segFrom, segTo, caster, thickness)) {
            // Ids are recorded so a target overlapping consecutive segments is damaged only once.
            if (hit.add(t.m_20148_()))
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
        }
        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, v, origin, dir, damage, next, hit), 1);
    }
}

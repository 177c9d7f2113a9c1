/*
 * Chains a visual frog from the caster to the enemy nearest the aim point, then from each landing
 * to the nearest enemy it has not yet landed on. cast picks the first target and spawns one prop.
 * hop animates an arc to that target, and in the arc's impact callback it deals landing damage,
 * lashes and pulls one nearby enemy, then recurses with the next target. The hit set and the prop
 * are shared by every hop of one cast, and the prop is ended when the chain stops.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Leaps from enemy to enemy, damaging each one it lands on. On each landing a
 * tongue lashes the nearest other enemy within reach and pulls it in, then the
 * frog hops to the nearest enemy within hop range it hasn't hit yet.
 */
public class FrogLeapChainSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "frog_leap_chain"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public String displayName() { return "Frog Leap Chain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Frog Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("range", 24f, "First Leap Range"),
            ParamDef.floatParam("hopRange", 9f, "Hop Range"),
            ParamDef.intParam("maxHops", 6, "Max Hops"),
            ParamDef.intParam("hopTicks", 10, "Ticks per Hop"),
            ParamDef.floatParam("landDamage", 6f, "Landing Damage"),
            ParamDef.floatParam("tongueRange", 5f, "Tongue Reach"),
            ParamDef.floatParam("tongueDamage", 2f, "Tongue Damage")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 target = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24f));
        // The first target must lie within 6 of the aim point; if none does, the cast ends with
        // nothing spawned.
        LivingEntity first = DrawnSpellUtil.enemiesNear(level, caster, target, 6.0).stream()
            .min(Comparator.comparingDouble(e -> e.m_20238_(target)))
            .orElse(null);
        if (first == null) return;

        // The prop's lifetime leaves room for two hops beyond the maximum: with the defaults of 6
        // hops and 10 ticks it lasts (6 + 2) * 10 = 80. hop applies the same clamps of at least 1
        // hop and 4 ticks.
        SpellVisualProp prop = SpellVisualProp.spawn(level, caster.m_20182_(),
            params, "mainVisual", "minecraft:slime_ball",
            (Math.max(1, params.getInt("maxHops", 6)) + 2) * Math.max(4, params.getInt("hopTicks", 10)));
        // The first hop starts half a block above the caster's position, with index 0 and an empty
        // hit set.
        hop(level, caster, params, prop, caster.m_20182_().m_82520_(0.0, 0.5, 0.0), first, new HashSet<>(), 0,
            Math.max(1, params.getInt("maxHops", 6)));
    }

    private void hop(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp prop,
                     Vec3 from, LivingEntity to, Set<LivingEntity> hit, int index, int maxHops) {
        // A null target and index reaching maxHops both end the prop and the chain; with maxHops
        // 6, hops 0 to 5 land and the call with index 6 stops.
        if (to == null || index >= maxHops) {
            prop.m_146870_();
            return;
        }
        // The target joins hit before the arc starts, so the search after landing can never pick
        // it again.
        hit.add(to);
        // The landing point is fixed from the target's position when the hop begins, at the top of
        // its height, and does not follow it during the arc.
        Vec3 landing = to.m_20182_().m_82520_(0.0, to.m_20206_(), 0.0);
        SpellMakerUtil.playSoundId(level, from, "minecraft:entity.frog.long_jump", 1.0f, 1.0f);
        SpellFx.arc(level, null, from, landing, Math.max(4, params.getInt("hopTicks", 10)), 3.0,
            (pos, second) -> prop.place(pos, landing.m_82546_(from)),
            impact -> {
                String school = params.getString("school", "irons_spellbooks:nature");
                // Landing damage is skipped if the target died during the arc, but the tongue and
                // the next hop still run from the impact point.
                if (to.m_6084_()) {
                    to.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, to, params.getFloat("landDamage", 6f), school, params);
                }
                SpellParticles.send(level, ParticleTypes.f_123753_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 10,
                    0.3, 0.1, 0.3, 0.1);
                // Tongue strike to the nearest other enemy within tongue reach.
                LivingEntity tongueTarget = DrawnSpellUtil.enemiesNear(level, caster, impact, params.getFloat("tongueRange", 5f)).stream()
                    .filter(e -> e != to)
                    .min(Comparator.comparingDouble(e -> e.m_20238_(impact)))
                    .orElse(null);
                if (tongueTarget != null) {
                    SpellMakerUtil.spawnParticleLine(level,
                        new DustParticleOptions(new Vector3f(0.9f, 0.3f, 0.4f), 1.0f),
                        impact, tongueTarget.m_20182_().m_82520_(0.0, tongueTarget.m_20206_() * 0.5, 0.0), 8);
                    tongueTarget.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, tongueTarget, params.getFloat("tongueDamage", 2f), school, params);
                    // The pull points horizontally from the struck enemy toward the impact point,
                    // scaled to length 0.6, with a fixed upward 0.2, so height difference does not
                    // change its strength.
                    Vec3 pull = impact.m_82546_(tongueTarget.m_20182_());
                    Vec3 pullDir = new Vec3(pull.f_82479_, 0.0, pull.f_82481_).m_82541_().m_82490_(0.6);
                    tongueTarget.m_20334_(pullDir.f_82479_, 0.2, pullDir.f_82481_);
                    tongueTarget.f_19864_ = true;
                    SpellMakerUtil.playSoundId(level, impact, "minecraft:entity.frog.tongue", 1.0f, 1.0f);
                }
                // The next hop is measured from impact and skips every enemy in hit, so the chain
                // never lands on the same enemy twice.
                LivingEntity next = DrawnSpellUtil.enemiesNear(level, caster, impact, params.getFloat("hopRange", 9f))
                    .stream().filter(e -> !hit.contains(e))
                    .min(Comparator.comparingDouble(e -> e.m_20238_(impact)))
                    .orElse(null);
                hop(level, caster, params, prop, impact, next, hit, index + 1, maxHops);
            });
    }
}

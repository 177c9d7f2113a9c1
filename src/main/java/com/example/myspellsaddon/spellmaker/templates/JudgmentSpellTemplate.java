/*
 * Picks the nearest living entity within maxRange of the caster and marks it at once with a
 * vertical column of warning particles. It then places a strike carrier entity fallHeight blocks
 * above the target and deals the damage after windupTicks. The delayed task captures the target
 * and the resolved settings at cast time. It reads the target's position only when it fires, so
 * the impact lands where the target stands at the end of the windup.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedStrikeCarrierProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Targets the nearest living entity in range.
 * A strike projectile is placed above the target as a visual; after a windup the target is damaged.
 * A pillar particle warning marks the target immediately.
 */
public class JudgmentSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "judgment"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Judgment"; }

    @Override
    public List<ParamDef> params() {
        // These defaults match the fallbacks that cast reads, such as 20 blocks of range and 40
        // damage.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:end_crystal", "Visual"),
                ParamDef.floatParam("fallHeight", 15.0f, "Fall Height"),
                ParamDef.particleParam("warnParticle", "minecraft:end_rod", "Pillar Particle"),
                ParamDef.particleParam("particle", "minecraft:flash", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 20.0f, "Max Target Range"),
                ParamDef.floatParam("damage", 40.0f, "Damage"),
                ParamDef.intParam("windupTicks", 20, "Windup (ticks)"),
                ParamDef.intParam("pillarHeight", 20, "Pillar Height (blocks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flash"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 20f);
        // Windup and pillar height are floored at 1, so the damage comes at least one tick after
        // the cast and the pillar has at least one layer.
        int windup = Math.max(1, v.getInt("windupTicks", 20));
        int pillarH = Math.max(1, v.getInt("pillarHeight", 20));
        float damage = v.getFloat("damage", 40f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions warnPart = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("warnParticle", "minecraft:end_rod"));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:flash"));

        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        // With no entity in range the cast does nothing: there is no pillar, no carrier and no
        // damage.
        if (target == null) return;

        // Vertical particle warning pillar
        if (warnPart != null) {
            // One small particle burst is sent per block of height, from the target's feet upward.
            // pillarHeight 20 gives layers at y through y+19.
            for (int i = 0; i < pillarH; i++) {
                SpellParticles.send(level, warnPart,
                        target.m_20185_(), target.m_20186_() + i, target.m_20189_(),
                        2, 0.1, 0.1, 0.1, 0);
            }
        }

        float fallHeight = v.getFloat("fallHeight", 15f);
        Item visual = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:end_crystal"));
        // The carrier is spawned at the target's horizontal position, fallHeight above its feet.
        // Its scale comes from mainVisualScale, defaulting to 1.0.
        CraftedStrikeCarrierProjectile carrier = new CraftedStrikeCarrierProjectile(level, caster);
        SpellMakerUtil.applyVisual(carrier, visual, v.getFloat("mainVisualScale", 1.0f));
        carrier.setModelId(v.getString("mainVisualModel", ""));
        carrier.m_6034_(target.m_20185_(), target.m_20186_() + fallHeight, target.m_20189_());
        level.m_7967_(carrier);

        DelayedTaskScheduler.schedule(() -> {
            // A target that died during the windup takes no damage and gets no burst.
            if (!target.m_6084_()) return;
            Vec3 tp = target.m_20182_();
            if (particle != null) {
                // The burst is centered one block above the target's position as it stands when
                // the windup ends.
                SpellMakerUtil.sendParticleBurst(level, tp.f_82479_, tp.f_82480_ + 1, tp.f_82481_, v, particle);
            }
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }, windup);
    }
}

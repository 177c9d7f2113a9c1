/*
 * Casts a fan of jaw strikes in front of the caster. Each strike is a point placed along a
 * horizontal cone around the caster's facing, marked with up to two particle bursts. Every living
 * entity other than the caster inside a box around that point takes bite damage. params() and
 * cast() use the same keys with matching defaults, so a renamed key must change in both places.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TyrantJawVolleySpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on jawCount; each jaw runs its own entity query and damage pass, so this caps
     * the work done by one cast.
     */
    private static final int MAX_JAW_COUNT = 64;


    @Override
    public String id() {
        return "tyrant_jaw_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ADVANCED;
    }

    @Override
    public String displayName() {
        return "Tyrant Jaw Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("jawParticle", "minecraft:crit", "Jaw Snap Particle"),
                ParamDef.particleParam("boneParticle", "minecraft:bone_meal", "Bone Splinter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("jawCount", 9, "Jaw Count"),
                ParamDef.floatParam("coneAngleDegrees", 100f, "Spread Cone Angle"),
                ParamDef.floatParam("jawRange", 7f, "Jaw Range"),
                ParamDef.floatParam("biteDamage", 7f, "Per-Jaw Bite Damage"),
                ParamDef.floatParam("collisionRadius", 1.4f, "Collision Thickness")
        ));
        // The shared spell-only params are appended after this template's own entries, so the
        // template's settings come first in the list.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        ParticleOptions jawParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("jawParticle", "minecraft:crit"));
        ParticleOptions boneParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("boneParticle", "minecraft:bone_meal"));

        // Jaw tips are laid out around this base point, 1.3 above the caster's m_20182_ point, and
        // each tip is then lowered by 0.8, leaving it 0.5 above that point.
        Vec3 casterPos = caster.m_20182_().m_82520_(0, 1.3, 0);
        Vec3 facing = caster.m_20154_();
        // atan2(z, x) gives the angle whose cosine feeds x and whose sine feeds z below, so the
        // middle of the cone points along the horizontal part of the facing vector and its
        // vertical part is ignored.
        double baseYaw = Math.atan2(facing.f_82481_, facing.f_82479_);
        // Clamped to 1..64: a count of 0 or below gives one jaw, and 100 gives 64.
        int jawCount = Math.min(MAX_JAW_COUNT, Math.max(1, params.getInt("jawCount", 9)));
        double cone = Math.toRadians(params.getFloat("coneAngleDegrees", 100f));
        double range = params.getFloat("jawRange", 7f);

        // Jaws are spread evenly across a horizontal cone centred on the look direction
        for (int i = 0; i < jawCount; i++) {
            // t runs from 0 to 1 across the jaws. With 9 jaws and a 100-degree cone, the angles
            // step by 12.5 degrees from 50 degrees on one side of baseYaw to 50 degrees on the
            // other. A single jaw uses t = 0.5, so it aims straight ahead instead of dividing by
            // jawCount - 1 = 0.
            double t = jawCount == 1 ? 0.5 : (double) i / (jawCount - 1);
            double angle = baseYaw - cone / 2 + cone * t;
            // Each jaw reaches 0.7 plus 0.3 times a fresh random draw of the range. With jawRange
            // 7 and a draw in [0, 1), the tip lands from 4.9 to just under 7 blocks out.
            double spread = 0.7 + level.f_46441_.m_188500_() * 0.3;
            Vec3 jawTip = casterPos.m_82520_(Math.cos(angle) * range * spread, -0.8, Math.sin(angle) * range * spread);

            // Either particle may resolve to null; that burst is then skipped, but the bite still
            // lands.
            if (jawParticle != null) {
                SpellParticles.send(level, jawParticle, jawTip.f_82479_, jawTip.f_82480_, jawTip.f_82481_,
                        22, 0.35, 0.25, 0.35, 0.04);
            }

            if (boneParticle != null) {
                SpellParticles.send(level, boneParticle, jawTip.f_82479_, jawTip.f_82480_, jawTip.f_82481_,
                        8, 0.25, 0.15, 0.25, 0.02);
            }

            float th = params.getFloat("collisionRadius", 1.4f);
            // The hit box reaches collisionRadius below the tip and to each side, but a fixed 1.6
            // above it, so raising collisionRadius widens the box without raising its top.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    new AABB(
                            jawTip.f_82479_ - th, jawTip.f_82480_ - th, jawTip.f_82481_ - th,
                            jawTip.f_82479_ + th, jawTip.f_82480_ + 1.6, jawTip.f_82481_ + th),
                    target -> target != caster && target.m_6084_());

            // An entity standing where two jaw boxes overlap is returned by both queries and is
            // bitten once per jaw.
            for (LivingEntity target : targets) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        params.getFloat("biteDamage", 7f),
                        params.getString("school", "irons_spellbooks:nature"), false, 0, 0);
            }
        }
    }
}

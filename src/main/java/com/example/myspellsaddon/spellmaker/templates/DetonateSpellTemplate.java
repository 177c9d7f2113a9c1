/*
 * Defines a target-required spell that marks the nearest living entity in range, drops a carrier
 * projectile from above it, and after a fuse deals area damage around wherever that target then
 * stands. params() declares the editable settings with their defaults, and cast() reads the same
 * keys from ParamValues with matching fallbacks, so a missing value behaves like its default. cast
 * works in two phases: marking and spawning the carrier at once, then a task handed to
 * DelayedTaskScheduler that runs fuseTicks later using the captured target, caster and resolved
 * values.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DetonateSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "detonate"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }

    @Override
    public String displayName() { return "Detonate"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the shared particle-slot and
        // spell-only definitions are appended below.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Visual"),
                ParamDef.floatParam("fallHeight", 15.0f, "Fall Height"),
                ParamDef.particleParam("markParticle", "minecraft:witch", "Mark Particle"),
                ParamDef.particleParam("particle", "minecraft:flame", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 16.0f, "Max Target Range"),
                ParamDef.floatParam("damage", 25.0f, "Damage"),
                ParamDef.floatParam("radius", 4.0f, "Radius"),
                ParamDef.intParam("fuseTicks", 40, "Fuse (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Appends one shared particle slot definition with a flame default, built by
        // SpellMakerUtil.
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, none of the detonate logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        float maxRange = v.getFloat("maxRange", 16.0f);
        // Clamped to at least 1 so a zero or negative fuse still delays the blast by one tick,
        // e.g. a fuse of -5 becomes 1.
        int fuseTicks = Math.max(1, v.getInt("fuseTicks", 40));
        float damage = v.getFloat("damage", 25.0f);
        float radius = v.getFloat("radius", 4.0f);
        String school = v.getString("school", "irons_spellbooks:fire");
        // Either particle may resolve to null; each use below is skipped in that case instead of
        // failing the cast.
        ParticleOptions markParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("markParticle", "minecraft:witch"));
        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:flame"));

        // The search is centred on the caster's position with the caster passed along; with no
        // living entity within maxRange the cast ends here, with no mark and no carrier.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        if (target == null) {
            return;
        }

        if (markParticle != null) {
            // Fifteen mark particles at 0.3 above the sum of the target's vertical coordinate and
            // height, so just over its head.
            SpellParticles.send(level, markParticle, target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3, target.m_20189_(),
                    15, 0.3, 0.3, 0.3, 0.02);
        }

        float fallHeight = v.getFloat("fallHeight", 15.0f);
        Item visual = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:fire_charge"));
        // The carrier is placed straight above the target as it stood at cast time, fallHeight
        // blocks up (15 by default); the damage in this method comes from the scheduled task, not
        // from the carrier.
        CraftedStrikeCarrierProjectile carrier = new CraftedStrikeCarrierProjectile(level, caster);
        SpellMakerUtil.applyVisual(carrier, visual, v.getFloat("mainVisualScale", 1.0f));
        carrier.setModelId(v.getString("mainVisualModel", ""));
        carrier.m_6034_(target.m_20185_(), target.m_20186_() + fallHeight, target.m_20189_());
        level.m_7967_(carrier);

        DelayedTaskScheduler.schedule(() -> {
            // The target is checked again when the fuse ends; if it died meanwhile there is no
            // burst and no damage to anyone nearby.
            if (!target.m_6084_()) {
                return;
            }
            // Position is read at detonation time, so the blast follows a target that moved during
            // the fuse.
            Vec3 tp = target.m_20182_();
            if (impactParticle != null) {
                SpellMakerUtil.sendParticleBurst(level, tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_, v, impactParticle);
            }
            // A cube, not a sphere: with radius 4 it spans 8 blocks on each axis, so entities near
            // its corners, up to about 6.9 blocks from the centre, are included.
            AABB area = new AABB(tp.f_82479_ - radius, tp.f_82480_ - radius, tp.f_82481_ - radius,
                    tp.f_82479_ + radius, tp.f_82480_ + radius, tp.f_82481_ + radius);
            // Excludes the caster and entities no longer alive; the marked target lies inside the
            // box and is damaged too.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                    e -> e != caster && e.m_6084_());
            for (LivingEntity entity : targets) {
                // Every entity in the box takes the full damage value; nothing here scales it by
                // distance.
                SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, v);
            }
        }, fuseTicks);
    }
}

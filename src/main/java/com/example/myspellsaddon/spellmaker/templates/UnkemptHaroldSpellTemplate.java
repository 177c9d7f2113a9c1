/*
 * Fires one block-visual bolt from the caster's cast origin, and a direct hit deals mainDamage.
 * When the bolt's impact callback fires, it releases a flat ring of up to 16 bolts that spread out
 * from the impact point, each dealing ringDamage on a direct hit. Both kinds of bolt get zeroed
 * impact stats, so their damage is dealt in the direct-hit callbacks. Range is enforced by
 * watchers that reschedule themselves through DelayedTaskScheduler one tick at a time and remove a
 * bolt once it is range blocks from where it started.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class UnkemptHaroldSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on ringBulletCount; the parameter label in params() states the same limit, so change
     * both together.
     */
    private static final int MAX_RING_BULLETS = 16;

    @Override
    public String id() {
        return "unkempt_harold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Unkempt Harold";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:iron_block", "Main Bullet Block Visual"),
                ParamDef.itemParam("ringBlockVisual", "minecraft:gold_block", "Ring Sub-Bullet Block Visual"),
                ParamDef.particleParam("bulletParticle", "minecraft:crit", "Main Bullet Particle"),
                ParamDef.particleParam("ringParticle", "minecraft:end_rod", "Ring Sub-Bullet Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("mainRange", 30f, "Main Bullet Max Range"),
                ParamDef.floatParam("mainSpeed", 2.2f, "Main Bullet Speed (blocks/tick)"),
                ParamDef.floatParam("mainDamage", 10f, "Main Bullet Impact Damage"),
                ParamDef.intParam("ringBulletCount", 8, "Sub-Bullets in the Ring (capped at 16)"),
                ParamDef.floatParam("ringSpeed", 0.8f, "Ring Sub-Bullet Speed (blocks/tick)"),
                ParamDef.floatParam("ringRange", 8f, "Ring Sub-Bullet Max Range"),
                ParamDef.floatParam("ringDamage", 6f, "Ring Sub-Bullet Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 direction = caster.m_20154_();

        // Speed is floored at 0.05 so a zero or negative setting still launches the bolt; the
        // range is read as given.
        float mainSpeed = Math.max(0.05f, params.getFloat("mainSpeed", 2.2f));
        float mainRange = params.getFloat("mainRange", 30f);
        CraftedBlockBoltProjectile main = new CraftedBlockBoltProjectile(level, caster);
        main.configure(params, "mainBlockVisual", "minecraft:iron_block");
        main.setImpactStats(0f, 0f, null);
        main.m_20242_(true);
        main.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("bulletParticle", "minecraft:crit")));
        // Params are read inside the callback, at hit time, from the same ParamValues the cast
        // received.
        main.setOnDirectHit((bulletLevel, target) -> {
            String school = params.getString("school", "irons_spellbooks:evocation");
            SpellMakerUtil.applyDamage(bulletLevel, caster, caster, target, params.getFloat("mainDamage", 10f), school, params);
        });
        // The main bullet bursts into a horizontal ring of sub-bullets where it lands
        main.setOnImpact(impact -> releaseRing(level, caster, params, impact));
        // The bolt is positioned at the cast origin before it is aimed and added to the level.
        main.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        main.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, mainSpeed, 0f);
        level.m_7967_(main);

        // The watcher starts right after spawning and always measures from this fixed origin, not
        // from the bolt's previous position.
        watchMainRange(level, caster, main, origin, mainRange);
    }

    // Re-checks every tick and removes the bullet once it has travelled past its range
    private void watchMainRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile entity, Vec3 origin, float range) {
        // The watcher also stops when the caster's m_6084_ check fails or the bolt's m_213877_
        // check holds. In those cases it returns without calling m_146870_ on the bolt.
        if (!caster.m_6084_() || entity.m_213877_()) return;
        if (entity.m_20182_().m_82554_(origin) >= range) {
            entity.m_146870_();
            return;
        }
        // Checks run one tick apart, so a bolt moving 2.2 blocks per tick passes mainRange 30
        // after about 14 ticks (30 / 2.2 ≈ 13.6). It can overshoot by up to one tick of travel
        // before removal.
        DelayedTaskScheduler.schedule(() -> watchMainRange(level, caster, entity, origin, range), 1);
    }

    private void releaseRing(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 impact) {
        // Clamped to 1..16: a count of 0 gives one sub-bolt, and 40 gives 16.
        int count = Math.min(MAX_RING_BULLETS, Math.max(1, params.getInt("ringBulletCount", 8)));
        float ringSpeed = Math.max(0.05f, params.getFloat("ringSpeed", 0.8f));
        float ringRange = params.getFloat("ringRange", 8f);

        for (int i = 0; i < count; i++) {
            // Angles are spaced evenly around a full turn, so 8 bolts step 45 degrees apart (0,
            // π/4, ... 7π/4), and the zero y component keeps every direction horizontal.
            double angle = Math.PI * 2 * i / count;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));

            CraftedBlockBoltProjectile sub = new CraftedBlockBoltProjectile(level, caster);
            sub.configure(params, "ringBlockVisual", "minecraft:gold_block");
            sub.setImpactStats(0f, 0f, null);
            sub.m_20242_(true);
            sub.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("ringParticle", "minecraft:end_rod")));
            sub.setOnDirectHit((subLevel, target) -> {
                String school = params.getString("school", "irons_spellbooks:evocation");
                SpellMakerUtil.applyDamage(subLevel, caster, caster, target, params.getFloat("ringDamage", 6f), school, params);
            });
            // Each sub-bolt starts at the impact point, which is also the origin its range watcher
            // measures from.
            sub.m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
            sub.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, ringSpeed, 0f);
            level.m_7967_(sub);

            // Each sub-bolt gets its own watcher, so the ring bolts are removed independently as
            // each reaches ringRange.
            watchRingRange(level, caster, sub, impact, ringRange);
        }
    }

    /**
     * Uses the same stop, remove or reschedule steps as watchMainRange, measured from the impact
     * point and limited by ringRange.
     */
    private void watchRingRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile entity, Vec3 origin, float range) {
        if (!caster.m_6084_() || entity.m_213877_()) return;
        if (entity.m_20182_().m_82554_(origin) >= range) {
            entity.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchRingRange(level, caster, entity, origin, range), 1);
    }
}

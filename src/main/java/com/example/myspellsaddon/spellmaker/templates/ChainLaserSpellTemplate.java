/*
 * Casts a beam that starts at the caster, jumps to the nearest unhit living entity within
 * jumpRange, then jumps from there to the next, for up to jumpCount jumps. Each segment draws a
 * particle line and damages every entity it crosses. The hit set is shared between cast and
 * findNearest, so an entity that was already jumped to or crossed is never picked as a jump target
 * again. Damage shrinks by the falloff factor after each jump.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChainLaserSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "chain_laser";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Chain Laser";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("damage", 15.0F, "Damage"),
                ParamDef.intParam("jumpCount", 4, "Jump Count"),
                ParamDef.floatParam("jumpRange", 10.0F, "Jump Range"),
                ParamDef.floatParam("falloff", 0.75F, "Damage Falloff Per Jump"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        float damage = params.getFloat("damage", 15.0F);
        String school = params.getString("school", "irons_spellbooks:lightning");
        // At least one jump is attempted even if jumpCount is zero or negative.
        int jumpCount = Math.max(1, params.getInt("jumpCount", 4));
        double jumpRange = params.getFloat("jumpRange", 10.0F);
        float falloff = params.getFloat("falloff", 0.75F);
        boolean dotMode = params.getBoolean("damageOverTime", false);
        int dotDuration = params.getInt("dotDurationTicks", 60);
        int dotInterval = params.getInt("dotTickInterval", 10);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));

        // Exclusion set for target searches; it grows with both jump targets and every entity a
        // segment crosses.
        Set<LivingEntity> hit = new HashSet<>();
        Vec3 from = caster.m_146892_();
        // The first target is searched around the caster's m_146892_ point; a null result skips
        // the loop, so nothing is damaged.
        LivingEntity current = findNearest(level, from, caster, hit, jumpRange);

        float jumpDamage = damage;
        // The loop stops early when no eligible target remains in range, so fewer than jumpCount
        // jumps can happen.
        for (int i = 0; i < jumpCount && current != null; i++) {
            hit.add(current);
            // Each segment ends at the centre of the target's bounding box, and that point becomes
            // the next segment's start.
            Vec3 to = current.m_20191_().m_82399_();
            List<LivingEntity> onLine = SpellMakerUtil.gatherAlongLine(level, from, to, caster);
            for (LivingEntity e : onLine) {
                // Line hits are not filtered against hit, so an entity crossed by several segments
                // is damaged once per segment at that segment's damage.
                SpellMakerUtil.applyDamage(level, caster, caster, e, jumpDamage, school,
                        dotMode, dotDuration, dotInterval);
                hit.add(e);
            }
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 10);
            from = to;
            // Damage decays geometrically: with 15 and falloff 0.75 the jumps deal 15, 11.25,
            // 8.4375 and 6.328125.
            jumpDamage *= falloff;
            // The next search is centred on the point just reached, not on the caster.
            current = findNearest(level, from, caster, hit, jumpRange);
        }
    }

    /**
     * Returns the candidate whose bounding-box centre is closest to from, or null when none
     * qualifies. The search box is a cube reaching range on every axis, so entities in its
     * corners, up to range times the square root of three away, still count. The caster, entities
     * that fail m_6084_, and any entity in exclude are filtered out.
     */
    private LivingEntity findNearest(ServerLevel level, Vec3 from, LivingEntity caster,
                                     Set<LivingEntity> exclude, double range) {
        AABB box = new AABB(from.f_82479_ - range, from.f_82480_ - range, from.f_82481_ - range,
                from.f_82479_ + range, from.f_82480_ + range, from.f_82481_ + range);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box,
                e -> e != caster && e.m_6084_() && !exclude.contains(e));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : candidates) {
            double d = e.m_20191_().m_82399_().m_82557_(from);
            // The strict comparison keeps the first candidate found when two are equally close.
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }
}

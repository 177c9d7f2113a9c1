/*
 * Picks where a brand goes and spawns it there; its pulsing is left to the projectile. The landing
 * point is the first living entity gathered along the line from the cast origin out to maxRange.
 * If no entity is found, the first block the line meets is used, and if it meets nothing, the
 * line's far end. The projectile is then configured from the parameters, attached, positioned at
 * the landing point and only then added to the level.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBrandProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Places a brand on the first enemy along the caster's aim, or where the aim meets a block
 * or ends at max range. The pulsing itself is handled by {@link CraftedBrandProjectile}. */
public class BrandSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "brand"; }
    @Override public String displayName() { return "Brand"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:soul", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("maxRange", 16f, "Max Attach Range"),
            ParamDef.floatParam("damage", 5f, "Damage Per Pulse"),
            ParamDef.floatParam("radius", 2f, "Pulse Radius"),
            ParamDef.intParam("pulseIntervalTicks", 20, "Pulse Interval (ticks)"),
            ParamDef.intParam("maxPulses", 10, "Max Pulses"),
            ParamDef.intParam("durationTicks", 200, "Max Duration (ticks)"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, no brand is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        float maxRange = v.getFloat("maxRange", 16f);
        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        // The aim line runs maxRange blocks from the cast origin along the caster's facing.
        Vec3 aimEnd = eye.m_82549_(caster.m_20154_().m_82490_(maxRange));
        List<LivingEntity> foundTargets = SpellMakerUtil.gatherAlongLine(level, eye, aimEnd, caster);
        // Takes the first element in whatever order gatherAlongLine returns. An empty list means
        // the brand gets no target.
        LivingEntity target = foundTargets.isEmpty() ? null : foundTargets.get(0);
        Vec3 landing = target != null ? target.m_20182_() : null;
        // A null landing here means no target was found, so the block ray decides the landing
        // point instead.
        if (landing == null) {
            HitResult hit = level.m_45547_(new ClipContext(eye, aimEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // On a miss the brand sits at the full-range end of the aim line, so landing is never
            // null past this point.
            landing = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : aimEnd;
        }

        CraftedBrandProjectile brand = new CraftedBrandProjectile(level, caster);
        brand.configure(v);
        brand.setModelId(v.getString("mainVisualModel", ""));
        // Passes the possibly null target along with the landing point, which is always set.
        brand.attachTo(target, landing);
        // The position is set before adding the brand to the level, so it appears at the landing
        // point.
        brand.m_6034_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        level.m_7967_(brand);
    }
}

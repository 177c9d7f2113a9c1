/*
 * Implements a held spell that fires one shell per hold pulse, each landing farther ahead than the
 * last. The CONTINUOUS cast type makes cast run repeatedly while held, up to maxHoldTicks. Each
 * call asks HoldTracker for the current pulse number and turns it into a target distance. It then
 * picks a ground point ahead of the caster with random sideways scatter and launches a visual prop
 * along an arc. The arc's landing callback performs the explosion.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class CreepingBarrageSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "creeping_barrage"; }

    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }

    @Override public String displayName() { return "Creeping Barrage (Hold)"; }

    @Override public CastType castType() { return CastType.CONTINUOUS; }

    /**
     * Caps a single hold at 300 ticks, which also caps how many pulses, and so how far out, one
     * hold can reach.
     */
    @Override public int maxHoldTicks() { return 300; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Shell Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("startDistance", 5f, "First Shell Distance"),
                ParamDef.floatParam("stepDistance", 2.5f, "Distance Added per Pulse"),
                ParamDef.floatParam("maxDistance", 40f, "Max Distance"),
                ParamDef.floatParam("lateralSpread", 3f, "Sideways Scatter"),
                ParamDef.floatParam("blastRadius", 3f, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 8f, "Blast Damage")));
        l.addAll(SpellMakerUtil.dotParams(false));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // The pulse count comes from HoldTracker using the id and an interval of 15. The distance
        // formula below treats pulse 1 as the first shell.
        int pulse = HoldTracker.pulse(entity, id(), 15, null);
        // The distance grows linearly and is capped at maxDistance. With the defaults, pulse 1
        // lands at 5 blocks, pulse 3 at 10, and pulse 15 would be 40, equal to the cap.
        double dist = Math.min(values.getFloat("maxDistance", 40f),
                values.getFloat("startDistance", 5f) + (pulse - 1) * values.getFloat("stepDistance", 2.5f));
        Vec3 forward = SpellFx.flatForward(entity);
        // Each pulse lands farther out, scattered sideways at random so the
        // shells don't stack in one spot.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        // The random offset falls in [-lateralSpread, lateralSpread). With the default 3, each
        // shell shifts up to 3 blocks left or right.
        double lateral = (level.f_46441_.m_188500_() - 0.5) * 2.0 * values.getFloat("lateralSpread", 3f);
        // The target is raised 3 blocks before groundSnap, so ground slightly above the caster's
        // feet level can still be found.
        Vec3 boom = SpellMakerUtil.groundSnap(level, entity, entity.m_20182_()
                .m_82549_(forward.m_82490_(dist))
                .m_82549_(side.m_82490_(lateral))
                .m_82520_(0, 3, 0));
        // Shells launch from the cast origin plus half a block, not from the target, so each one
        // visibly flies out.
        Vec3 start = SpellMakerUtil.castOrigin(entity).m_82520_(0, 0.5, 0);
        SpellVisualProp shell = SpellVisualProp.spawn(level, start, values,
                "mainVisual", "minecraft:fire_charge", 60);
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.firework_rocket.launch", 0.8f, 0.6f);
        // The arc step count grows with distance but is at least 8, and the peak height is 4 + 0.2
        // × distance. At 10 blocks this gives 8 steps and a height of 6. At 40 blocks it gives 33
        // steps and a height of 12.
        SpellFx.arc(level, shell,
                start, boom, Math.max(8, (int) (dist / 1.2)), 4.0 + dist * 0.2,
                (pos, midAir) -> SpellParticles.send(level, ParticleTypes.f_123762_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0),
                pos -> SpellFx.explode(level, entity, values, pos,
                        values.getFloat("blastRadius", 3f), values.getFloat("blastDamage", 8f),
                        values.getString("school", "irons_spellbooks:fire"), 0.5));
    }
}

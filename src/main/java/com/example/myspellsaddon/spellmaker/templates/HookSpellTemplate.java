/*
 * Moves the caster toward an aimed point like a grappling hook. cast traces a block ray along the
 * caster's facing for maxRange and shortens it to the first entity that gatherAlongLine returns.
 * It draws an optional particle line and then starts pullTick. pullTick re-applies velocity toward
 * that fixed anchor once per tick through DelayedTaskScheduler.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class HookSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "hook";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Hook";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.floatParam("maxRange", 16f, "Max Range"),
                ParamDef.floatParam("pullStrength", 0.9f, "Pull Strength"),
                ParamDef.intParam("pullTicks", 15, "Pull Duration (ticks)")
        ));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float maxRange = values.getFloat("maxRange", 16f);
        double strength = values.getFloat("pullStrength", 0.9f);
        // pullTicks is floored at 1, so at least one pull tick runs. pullStrength is not clamped,
        // and a negative value pushes the caster away from the anchor.
        int pullTicks = Math.max(1, values.getInt("pullTicks", 15));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 endpoint = origin.m_82549_(caster.m_20154_().m_82490_(maxRange));
        // The ray checks block colliders only and ignores fluids. If it hits anything other than
        // MISS, the hook ends at the hit location; otherwise it ends at the full-range endpoint.
        HitResult blockHit = level.m_45547_(new ClipContext(origin, endpoint,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : endpoint;
        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, origin, end, caster);
        // When any entity lies along the shortened line, the first one in the returned list
        // replaces the block point as the anchor, taken at its position at cast time.
        if (!hits.isEmpty()) {
            end = hits.get(0).m_20182_();
        }
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 10);
        }
        pullTick(caster, end, strength, pullTicks);
    }

    /**
     * Runs once now and then reschedules itself one tick later with remaining reduced by one. It
     * stops when remaining reaches 0, when caster.m_6084_() is false, or when the offset's
     * m_82556_() drops to 1.0 or below. In that last case no further tick is scheduled, so the
     * pull can end before pullTicks runs out.
     */
    private void pullTick(LivingEntity caster, Vec3 anchor, double strength, int remaining) {
        if (remaining <= 0 || !caster.m_6084_()) {
            return;
        }
        Vec3 toAnchor = anchor.m_82546_(caster.m_20182_());
        if (toAnchor.m_82556_() > 1.0) {
            // The velocity is set, not added: it is the unit direction to the anchor scaled by
            // strength, so each tick moves at the same speed regardless of distance.
            caster.m_20256_(toAnchor.m_82541_().m_82490_(strength));
            caster.f_19864_ = true;
            DelayedTaskScheduler.schedule(() -> pullTick(caster, anchor, strength, remaining - 1), 1);
        }
    }
}

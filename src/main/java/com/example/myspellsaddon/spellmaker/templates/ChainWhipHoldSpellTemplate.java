/*
 * Defines a continuous hold-to-cast spell. Each call to cast traces a line from just in front of
 * the caster along the look direction. It damages only the first living entity found on that line
 * and adds velocity toward the caster. Settings are read from ParamValues with the same defaults
 * that params() lists, and a bound-spell override, when it applies, replaces the whole effect. No
 * state is kept between calls, so each pulse works out range, target and pull again from scratch.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Chain Whip (Hold to Cast): a chain that damages the first enemy along the look line and drags it in. */
public class ChainWhipHoldSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "chain_whip_hold"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Chain Whip (Hold to Cast)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    /**
     * Upper bound on a single hold, in ticks.
     */
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        // The template's own settings come first, followed by the shared spell-only entries;
        // wrapping in ArrayList makes the list mutable so addAll works.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("chainParticle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 10f, "Chain Range"),
                ParamDef.floatParam("thickness", 0.5f, "Chain Collision Thickness"),
                ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("pullStrength", 0.35f, "Pull-In Force Per Pulse")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell takes over, none of the chain logic runs for this pulse.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Starting half a block ahead keeps the line from beginning inside the caster; the end
        // point is range blocks further along the same direction, so a range of 10 gives a segment
        // about 10 blocks long.
        Vec3 from = SpellMakerUtil.castOrigin(caster).m_82549_(caster.m_20154_().m_82490_(0.5));
        float range = v.getFloat("range", 10f);
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(range));
        // Floored at 0.1 so a zero or negative setting still gives a usable collision width.
        float thickness = Math.max(0.1f, v.getFloat("thickness", 0.5f));
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("chainParticle", "minecraft:crit"));

        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        if (hits.isEmpty()) return; // Nothing to pull if the chain misses.

        // Only the first entry is used, in whatever order gatherAlongLine returns its hits.
        LivingEntity target = hits.get(0);
        if (particle != null) {
            // The visual runs from the chain start to the target's mid-height, using 8 particles.
            SpellMakerUtil.spawnParticleLine(level, particle, from, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 8);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damagePerPulse", 1.5f), school, v);

        // Drag target toward the caster each pulse.
        float pull = v.getFloat("pullStrength", 0.35f);
        // Vector from target to caster; when the two positions nearly coincide (squared length at
        // most 0.0001) it cannot be normalised, so no pull is applied.
        Vec3 toward = caster.m_20182_().m_82546_(target.m_20182_());
        if (toward.m_82556_() > 0.0001) {
            Vec3 n = toward.m_82541_().m_82490_(pull);
            // Horizontal pull has length pullStrength, while the vertical part is clamped to be
            // non-negative and scaled by 0.4, so a target is never pushed downward; for example
            // pull 0.35 straight up adds only 0.14.
            target.m_20256_(target.m_20184_().m_82520_(n.f_82479_, Math.max(n.f_82480_, 0) * 0.4, n.f_82481_));
            // Marks the entity so the changed motion also reaches clients.
            target.f_19864_ = true;
        }
    }
}

/*
 * Builds a blast centred on the caster whose radius and damage grow with a momentum value. The
 * value is the larger of the distance moved from the stored f_19854_/f_19855_/f_19856_ coordinates
 * and the length of m_20184_(), plus f_19789_ weighted by fallWeight. After the blast, f_19789_ is
 * zeroed.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Explosion around the caster whose radius and damage scale with momentum built up by moving and falling. */
public class MomentumBurstSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "momentum_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Momentum Burst"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:firework_star", "Burst Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("baseRadius", 2F, "Radius Standing Still"),
                ParamDef.floatParam("radiusPerSpeed", 12F, "Extra Radius per Block/Tick of Speed"),
                ParamDef.floatParam("baseDamage", 3F, "Damage Standing Still"),
                ParamDef.floatParam("damagePerSpeed", 25F, "Extra Damage per Block/Tick of Speed"),
                ParamDef.floatParam("fallWeight", 0.08F, "Speed Counted per Block Fallen"),
                ParamDef.floatParam("maxRadius", 10F, "Max Radius")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity wizard, ParamValues v) {
        // When the bound-spell override handles the cast, none of the momentum logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, wizard, v)) return;
        Vec3 pos = wizard.m_20182_();
        Vec3 moved = pos.m_82546_(new Vec3(wizard.f_19854_, wizard.f_19855_, wizard.f_19856_));
        // Taking the larger of the two lengths lets either source count without adding both.
        // Example: moved 0.2, velocity 0.1, f_19789_ 5 with fallWeight 0.08 gives 0.2 + 0.4 = 0.6.
        double momentum = Math.max(moved.m_82553_(), wizard.m_20184_().m_82553_())
                + wizard.f_19789_ * v.getFloat("fallWeight", 0.08F);
        // maxRadius caps only the radius; damage has no cap. Continuing the example, 2 + 0.6 × 12
        // = 9.2, which stays under 10.
        double radius = Math.min(v.getFloat("maxRadius", 10F),
                v.getFloat("baseRadius", 2F) + momentum * v.getFloat("radiusPerSpeed", 12F));
        // Continuing the example, 3 + 0.6 × 25 = 18 damage.
        float damage = (float) (v.getFloat("baseDamage", 3F) + momentum * v.getFloat("damagePerSpeed", 25F));

        SpellVisualProp.spawn(level, pos.m_82520_(0, 1, 0), v, "mainVisual", "minecraft:firework_star", 8);
        // The last argument also grows with momentum, starting at 0.4 when momentum is zero and
        // reaching 1.0 in the example.
        SpellFx.explode(level, wizard, v, pos, radius, damage,
                v.getString("school", "irons_spellbooks:evocation"), 0.4 + momentum);
        // The particle count scales with the final radius, so 9.2 gives 24 + 36 = 60 particles.
        SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123796_, pos, radius, 24 + (int) (radius * 4));
        // Resetting f_19789_ means a later cast gets no contribution from what was counted here.
        wizard.f_19789_ = 0F;
    }
}

/*
 * Strikes enemies below the caster inside a vertical column, with damage that grows the farther
 * beneath the caster each one stands. cast runs once and schedules nothing of its own. It asks
 * DrawnSpellUtil.enemiesNear for candidates around a point half the depth below the caster, keeps
 * those inside the column, and then damages, pushes and sends a visual from the caster to each
 * one. The sound plays at the end even when no enemy qualifies.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PlungeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "plunge"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Plunge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:pointed_dripstone", "Striking Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("radius", 6.0f, "Column Radius"),
            ParamDef.floatParam("depth", 24.0f, "Column Depth"),
            ParamDef.floatParam("baseDamage", 3.0f, "Base Damage"),
            ParamDef.floatParam("damagePerBlock", 1.2f, "Extra Damage per Block Above the Target"),
            ParamDef.floatParam("minHeight", 1.5f, "Must Be at Least This Much Higher")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float radius = p.getFloat("radius", 6.0f);
        float depth = p.getFloat("depth", 24.0f);
        double minHeight = p.getFloat("minHeight", 1.5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        // The query radius is the larger of the column radius and half the depth plus 1, so that
        // with defaults it is centered 12 blocks down with radius 13. The precise column test
        // follows in the loop.
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_().m_82492_(0.0, depth / 2.0, 0.0), Math.max(radius, depth / 2.0 + 1.0))) {
            double dx = target.m_20185_() - caster.m_20185_();
            double dz = target.m_20189_() - caster.m_20189_();
            double height = caster.m_20186_() - target.m_20186_();
            // The squared horizontal distance is compared to the squared radius. height is caster
            // y minus target y, so targets must be between minHeight and depth below the caster:
            // by default 1.5 to 24 blocks down and within 6 blocks sideways.
            if (dx * dx + dz * dz > radius * radius || height < minHeight || height > depth) continue;
            // Damage is baseDamage + height * damagePerBlock; a target 10 blocks below takes 3 +
            // 10 * 1.2 = 15.
            SpellMakerUtil.applyDamage(level, caster, caster, target, (float) (p.getFloat("baseDamage", 3.0f) + height * p.getFloat("damagePerBlock", 1.2f)), school, p);
            target.m_5997_(0.0, -0.5, 0.0);
            target.f_19864_ = true;
            Vec3 top = caster.m_20182_();
            // The visual travels for 4 ticks from the caster to the target's position raised by
            // m_20206_(), and the finish callback bursts 12 particles where it arrives. Damage was
            // already dealt, so the effect trails the hit.
            Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_(), 0.0);
            SpellFx.travel(level, SpellVisualProp.spawn(level, top, p, "mainVisual", "minecraft:pointed_dripstone", 10), top, to, 4, null,
                pos -> SpellParticles.send(level, ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, 0.3, 0.3, 0.3, 0.2));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.trident.thunder", 0.8f, 1.4f);
    }
}

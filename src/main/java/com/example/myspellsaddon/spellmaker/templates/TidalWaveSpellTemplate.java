/*
 * Launches a fan of tidal-wave projectiles from just in front of the caster's eyes. cast first
 * hands the cast to the entity-or-spell override with this template's damage, radius, school and
 * particle, and returns if the override took it. Otherwise it spreads count directions evenly
 * across spreadAngle and spawns one configured projectile per direction.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTidalWaveProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Tidal Wave — fires one slow tidal-wave projectile or a §ofan§r of them
 * (§oprojectileCount§r, spread over §ospreadAngle§r) from the caster's facing.
 * Entity/spell bindable.
 */
public class TidalWaveSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "tidal_wave"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Tidal Wave"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:water", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("projectileCount", 5, "Projectile Count"),
                ParamDef.floatParam("spreadAngle", 30.0f, "Spread Angle (degrees)"),
                ParamDef.floatParam("projectileSpeed", 0.5f, "Projectile Speed (slow)"),
                ParamDef.floatParam("amplitude", 0.4f, "Wave Amplitude"),
                ParamDef.floatParam("frequency", 0.3f, "Wave Frequency"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, v.getFloat("damage", 10f),
                v.getFloat("radius", 2.0f), v.getString("school", "irons_spellbooks:water"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) return;
        // The projectile count is clamped to 1..40, so zero or negative values still fire one
        // projectile and large values are capped.
        int count = Mth.m_14045_(v.getInt("projectileCount", 5), 1, 40);
        float spread = v.getFloat("spreadAngle", 30f);
        float spd = v.getFloat("projectileSpeed", 0.5f);

        // Launch the tidal waves as a fan from the caster's facing.
        Vec3 look = caster.m_20154_();
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        // side is the horizontal perpendicular of the look vector; the fan rotates within the
        // plane of look and side.
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_();
        for (int i = 0; i < count; i++) {
            // Fan from -spread/2 to +spread/2 around the facing direction (single shot = straight ahead).
            double t = count == 1 ? 0.5 : (double) i / (count - 1);
            double off = (t - 0.5) * spread;
            double rad = Math.toRadians(off);
            // Weighting look by cos and side by sin turns the facing by off degrees toward side;
            // the sum is normalized so every direction has unit length.
            Vec3 dir = look.m_82490_(Math.cos(rad)).m_82549_(side.m_82490_(Math.sin(rad))).m_82541_();
            CraftedTidalWaveProjectile proj = new CraftedTidalWaveProjectile(level, caster);
            // configure receives the whole ParamValues before the projectile is placed and
            // launched; the model id is read from mainVisualModel with an empty default.
            proj.configure(v);
            proj.setModelId(v.getString("mainVisualModel", ""));
            proj.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Each projectile flies along its own direction at projectileSpeed with zero
            // inaccuracy, so the fan keeps its exact spacing.
            proj.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, spd, 0.0f);
            level.m_7967_(proj);
        }
    }
}

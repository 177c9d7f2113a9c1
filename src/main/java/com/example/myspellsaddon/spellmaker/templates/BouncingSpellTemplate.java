/*
 * Launches bouncing projectiles, or a bouncing entity when useEntity is set, unless
 * tryBoundSpellOverride handles the cast. The entity branch passes its settings straight to
 * spawnBouncingEntity. The projectile branch hands launchMultiple a factory; each projectile it
 * builds reads its own settings from p through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBouncingModelProjectile;
import com.example.myspellsaddon.entity.CraftedBouncingProjectile;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BouncingSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "bouncing"; }
    @Override public String displayName() { return "Bouncing"; }

    @Override
    public List<ParamDef> params() {
        // Own settings come first, followed by one extra particle slot, the projectile count
        // settings and the shared entity and spell settings.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 15f, "Damage"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.intParam("fuseTicks", 40, "Fuse (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.projectileCountParams());
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // These values are read before the override check, and only the entity branch below uses
        // them directly.
        float damage = p.getFloat("damage", 15f);
        float radius = p.getFloat("radius", 3f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        if (p.getBoolean("useEntity", false)) {
            Vec3 look = caster.m_20154_();
            Vec3 spawn = caster.m_146892_().m_82549_(look.m_82490_(0.5));
            ResourceLocation visual = p.getResourceLocation("entityVisual", "minecraft:parrot");
            int variant = p.getInt("entityVariant", -1);
            // The entity branch uses its own entityFuseTicks, default 30 and at least 1, not the
            // fuseTicks parameter.
            int fuseTicks = Math.max(1, p.getInt("entityFuseTicks", 30));
            boolean dot = p.getBoolean("damageOverTime", false);
            int dotDur = p.getInt("dotDurationTicks", 60);
            int dotInt = p.getInt("dotTickInterval", 10);
            // Spawns 0.5 along the look direction from m_146892_; the launch vector comes from the
            // look vector with a 1.3 factor and a 0.25 y offset.
            SpellMakerUtil.spawnBouncingEntity(level, visual, spawn, look.m_82490_(1.3).m_82520_(0, 0.25, 0),
                    caster, damage, radius, school, particle, fuseTicks, dot, dotDur, dotInt, variant, p);
            return;
        }
        String mainModelId = p.getString("mainVisualModel", "");
        // Decided once, before launchMultiple, so every projectile the factory builds is the same
        // class.
        boolean useModel = ModelCatalog.isRenderableModel(mainModelId);
        SpellMakerUtil.launchMultiple(level, caster, p, () -> {
            CraftedBouncingProjectile proj = useModel
                    ? new CraftedBouncingModelProjectile(level, caster)
                    : new CraftedBouncingProjectile(level, caster);
            proj.configure(p);
            // The cast matches because useModel also chose the model subclass when proj was built.
            if (useModel) ((CraftedBouncingModelProjectile) proj).setModelId(mainModelId);
            return proj;
        });
    }
}

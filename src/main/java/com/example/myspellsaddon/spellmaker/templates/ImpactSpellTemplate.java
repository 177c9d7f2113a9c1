/*
 * Defines a projectile template whose cast picks one of three exclusive paths. A bound spell is
 * used when one is named and casts successfully, a thrown entity with a fuse when useEntity is
 * set, and one or more item projectiles otherwise. The entity path reads the damage, radius,
 * school, damage-over-time, variant and particle settings itself and passes them to the shared
 * fuse spawner, while the item path hands the whole parameter set to the projectile's configure
 * call. The template also allows 8 extra particle slots and provides a static helper that places
 * and launches an item projectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.phys.Vec3;

/**
 * Impact: hurls an item projectile (or, optionally, an entity with a fuse) that damages
 * whatever is within its radius. Supports a configurable radius, optional damage-over-time,
 * up to 8 extra particle slots, multiple projectiles and an optional bound-spell override.
 */
public class ImpactSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "impact"; }
    @Override public String displayName() { return "Impact"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 20f, "Damage"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.projectileCountParams());
        // The entity and bound-spell options are appended after the count group, so they follow
        // the particle and count settings in the list.
        p.addAll(List.of(
                ParamDef.boolParam("useEntity", false, "Use Entity Instead Of Item"),
                new ParamDef("entityVisual", ParamType.ENTITY, "minecraft:parrot", "Entity"),
                ParamDef.intParam("entityVariant", -1, "Entity Variant (-1 = random)"),
                ParamDef.intParam("entityFuseTicks", 30, "Entity Fuse (ticks)"),
                ParamDef.spellIdParam("spellId", "", "Bound Spell (optional, overrides projectile)"),
                ParamDef.intParam("spellLevel", 1, "Bound Spell Level")));
        return p;
    }

    @Override
    public int maxExtraParticleSlots() {
        // Overrides the interface value so this template accepts 8 extra particle slots.
        return 8;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        String spellId = v.getString("spellId", "");
        // A blank id skips the bound spell, and a named spell that fails to cast falls through to
        // the entity or item path instead of ending the cast. The spell level is floored at 1, so
        // 0 or a negative value becomes 1.
        if (!spellId.isBlank() && SpellMakerUtil.castBoundSpell(level, caster, spellId, Math.max(1, v.getInt("spellLevel", 1)))) return;
        // The entity path returns early so that no item projectile is launched alongside it.
        if (v.getBoolean("useEntity", false)) {
            castAsEntity(level, caster, v);
            return;
        }
        SpellMakerUtil.launchMultiple(level, caster, v, () -> {
            CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
            projectile.configure(v);
            projectile.setModelId(v.getString("mainVisualModel", ""));
            return projectile;
        });
    }

    private void castAsEntity(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 direction = caster.m_20154_();
        // The spawn point sits half a unit ahead of the cast origin along the caster's direction.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(0.5D));
        ResourceLocation entity =
                v.getResourceLocation("entityVisual", "minecraft:parrot");
        int variant = v.getInt("entityVariant", -1);
        // The fuse is floored at 1 tick, so a 0 or negative setting still gives the entity a fuse.
        int fuse = Math.max(1, v.getInt("entityFuseTicks", 30));
        float damage = v.getFloat("damage", 20f);
        float radius = v.getFloat("radius", 3f);
        String school = v.getString("school", "irons_spellbooks:fire");
        boolean dot = v.getBoolean("damageOverTime", false);
        int dotDuration = v.getInt("dotDurationTicks", 60);
        int dotInterval = v.getInt("dotTickInterval", 10);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"));
        // Throws the chosen entity forward and slightly upward with a fuse of the configured length.
        com.example.myspellsaddon.spellmaker.SpellMakerUtil.spawnFuseEntity(level, entity, spawn,
                direction.m_82490_(1.3D).m_82520_(0.0D, 0.25D, 0.0D), caster, damage, radius, school, particle,
                fuse, null, dot, dotDuration, dotInterval, variant);
    }

    /**
     * Takes an already built projectile and uses the caster's direction twice: once to place the
     * start half a unit ahead, and once as the launch direction with 1.4F and 1.0F as the final
     * launch arguments. Only then is the projectile added to the level.
     */
    static void launch(ServerLevel level, LivingEntity caster, ThrowableItemProjectile projectile) {
        Vec3 dir = caster.m_20154_();
        Vec3 start = caster.m_146892_().m_82549_(dir.m_82490_(0.5D));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4F, 1.0F);
        level.m_7967_(projectile);
    }
}

/*
 * Launches a bouncing projectile from 0.5 along the look vector ahead of m_146892_, and the
 * useEntity flag picks one of two paths. The entity path reads the fuse, DoT, variant, spin and
 * bounce settings itself and hands them all to SpellMakerUtil.spawnBouncingEntity. The default
 * path builds a CraftedCircleBouncePellet, passes it the whole ParamValues through configure, sets
 * its model, position and heading, and adds it to the level. A bound-spell override ends the cast
 * before either path runs.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedCircleBouncePellet;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Circle Bounce: fires a slow, spinning pellet that bounces off surfaces and explodes, or a
 *  bouncing entity instead when "useEntity" is set. */
public class CircleBounceSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "circle_bounce"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Circle Bounce"; }

    /**
     * The template's own keys are followed by the shared entity and spell group; the ArrayList
     * wrapper is needed because List.of is immutable.
     */
    @Override
    public List<ParamDef> params() {
        var ps = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Explosion Radius"),
                ParamDef.intParam("maxBounces", 4, "Max Bounces"),
                ParamDef.floatParam("spinDegreesPerTick", 15.0f, "Spin (degrees/tick)"),
                ParamDef.floatParam("projectileSpeed", 0.5f, "Projectile Speed (slow)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        ps.addAll(SpellMakerUtil.entityAndSpellParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // These four locals are read before the override check and are used only by the entity
        // branch; the pellet path gets its values through configure(p) instead.
        float damage = p.getFloat("damage", 12.0f);
        float radius = p.getFloat("radius", 3.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        if (p.getBoolean("useEntity", false)) {
            Vec3 look = caster.m_20154_();
            Vec3 pos = caster.m_146892_().m_82549_(look.m_82490_(0.5));
            ResourceLocation type = p.getResourceLocation("entityVisual", "minecraft:parrot");
            int variant = p.getInt("entityVariant", -1);
            // Fuse and bounce count are clamped to at least 1, so 0 or negative input still gives
            // a one-tick fuse and one bounce; the variant default of -1, spin and the DoT values
            // pass through unclamped.
            int fuseTicks = Math.max(1, p.getInt("entityFuseTicks", 30));
            boolean dot = p.getBoolean("damageOverTime", false);
            int dotDur = p.getInt("dotDurationTicks", 60), dotInterval = p.getInt("dotTickInterval", 10);
            int maxBounces = Math.max(1, p.getInt("maxBounces", 4));
            float spin = p.getFloat("spinDegreesPerTick", 15f);
            // Initial velocity is the look vector scaled by projectileSpeed, 0.5 per tick at the
            // default; 0.15 and 0.6f are fixed for this template, while spin and maxBounces come
            // from the parameters.
            SpellMakerUtil.spawnBouncingEntity(level, type, pos, look.m_82490_(p.getFloat("projectileSpeed", 0.5f)),
                    caster, damage, radius, school, particle, fuseTicks, dot, dotDur, dotInterval, variant, p,
                    0.15, 0.6f, spin, maxBounces);
            // Returning here keeps the pellet path from firing as well.
            return;
        }
        float speed = p.getFloat("projectileSpeed", 0.5f);
        Vec3 look = caster.m_20154_();
        Vec3 pos = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        var pellet = new CraftedCircleBouncePellet(level, caster);
        pellet.configure(p);
        pellet.setModelId(p.getString("mainVisualModel", ""));
        // The position is set before m_6686_ so the pellet starts at pos, and speed is handed to
        // m_6686_ with the raw look components and a final 0f.
        pellet.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        pellet.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0f);
        // The pellet is added only after configuration, model, position and heading are all set.
        level.m_7967_(pellet);
    }
}

/*
 * Spawns a configurable number of orbiting projectiles at the caster. Unless the bound-spell
 * override handles the cast, the orbiter count is bounded. Each orbiter is created at the caster's
 * position with its index and the total, which it uses to take its own slot in the ring.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedOrbitProjectile;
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

/**
 * Spellmaker template: {@code orbit}.
 *
 * <p>On cast, spawns {@code orbitCount} {@link CraftedOrbitProjectile}s at the caster's position; each one is
 * configured with its index and the total count so it can take its own slot around the ring.
 */
public class OrbitSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "orbit"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbit"; }

    @Override
    public List<ParamDef> params() {
        // Here "radius" is labelled as the orbit radius; the orbiter itself reads these values
        // through configureOrbit.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Hit"),
                ParamDef.floatParam("radius", 2.5f, "Orbit Radius"),
                ParamDef.floatParam("yOffset", 1.0f, "Height Above Caster"),
                ParamDef.floatParam("angularSpeed", 6.0f, "Angular Speed (degrees/tick)"),
                ParamDef.intParam("orbitCount", 3, "Orbiter Count (1-12)"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Target Hit Cooldown (ticks)"),
                // Damage Over Time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Only the spell-override params are appended, unlike templates that also offer an entity
        // override.
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A bound spell replaces the whole cast, so no orbiters spawn in that case.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The count is clamped to the 1 to 12 range named in its label; a request of 0 still
        // yields one orbiter.
        int count = Mth.m_14045_(p.getInt("orbitCount", 3), 1, 12);
        for (int i = 0; i < count; i++) {
            CraftedOrbitProjectile orbiter = new CraftedOrbitProjectile(level, caster);
            // Passing the same count to every orbiter lets each one work out its place from i out
            // of count.
            orbiter.configureOrbit(p, i, count);
            // All orbiters start at the same point, the caster's position.
            orbiter.m_6034_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
            level.m_7967_(orbiter);
        }
    }
}

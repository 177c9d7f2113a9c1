package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Grows a flat snowflake lattice at the aimed point over several generations.
 * Each generation extends the six primary spokes and adds a pair of side
 * branches off each spoke. Every drawn line damages and slows the entities it
 * touches, at most once per entity per generation. */
public class SnowflakeLatticeSpellTemplate implements SpellMakerTemplate {

    // `private static final int X = ...` — a constant (can't be reassigned after this
    // line) declared once for the whole class, not recreated per instance.
    private static final int MAX_GENERATIONS = 6;
    /**
     * This caps the spokes carried into the next generation. Branches are never carried, so only
     * the six spokes ever grow.
     */
    private static final int MAX_TIPS = 96;

    @Override public String id() { return "snowflake_lattice"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Snowflake Lattice"; }

    @Override
    // params() declares the configuration sliders/dropdowns the Spell Maker shows
    // for this template — each ParamDef key here is what cast() reads back out
    // of `values`.getInt(...)/getFloat(...)/etc below.
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:snowflake", "Lattice Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                // How far each tip extends per growth step.
                ParamDef.floatParam("armSegment", 1.6f, "Length Added Per Growth Step"),
                // Side-branch angle off the spoke, in degrees.
                ParamDef.floatParam("branchAngle", 60f, "Side-Branch Angle (degrees)"),
                ParamDef.floatParam("branchLength", 1.2f, "Side-Branch Length"),
                ParamDef.intParam("generations", 4, "Growth Generations (capped at " + MAX_GENERATIONS + ")"),
                // .intParam(key, defaultValue, displayName) — whole-number slider.
                ParamDef.intParam("growIntervalTicks", 6, "Ticks Between Generations"),
                // Collision band around each drawn segment (line collision needs a radius).
                ParamDef.floatParam("latticeThickness", 0.5f, "Lattice Line Collision Thickness"),
                ParamDef.floatParam("damage", 4f, "Damage as a Line Forms"),
                ParamDef.intParam("slowTicks", 40, "Slowness Applied on Contact"),
                // .boolParam(key, defaultValue, displayName) — on/off toggle.
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                // .intParam(key, defaultValue, displayName) — whole-number slider.
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Shared spell-only params.
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    // cast() runs on the server when the spell is cast. ParamValues
    // (the `values` object) gives typed access to the params you declared.
    public void cast(ServerLevel level, LivingEntity user, ParamValues values) {
        // .tryBoundSpellOverride — if a bound spell takes over this cast, the
        // `return` stops here so the template's own effect doesn't also run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, user, values)) return;
        // The lattice starts 0.12 above the aimed feet point so the flat particles don't sit
        // inside the ground.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, user, values.getFloat("aimRange", 16f))
                .m_82520_(0, 0.12, 0);
        List<Vec3[]> arms = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Six spokes, 60 degrees apart, in the horizontal plane; each array holds the start
            // point and a unit direction.
            double angle = i * Math.PI / 3.0;
            arms.add(new Vec3[]{ center, new Vec3(Math.cos(angle), 0, Math.sin(angle)) });
        }
        // Generations are clamped to 1..MAX_GENERATIONS; with the default of 4, grow runs four
        // times.
        grow(level, user, values, arms, 1, Math.min(MAX_GENERATIONS, Math.max(1, values.getInt("generations", 4))));
    }

    // One generation per call, then it schedules the next one after
    // growIntervalTicks until maxGenerations is reached.
    private void grow(ServerLevel level, LivingEntity user, ParamValues values, List<Vec3[]> arms, int generation, int maxGenerations) {
        // If the caster dies, growth stops at the next generation.
        if (!user.m_6084_()) return;
        float segment = values.getFloat("armSegment", 1.6f);
        double branchAngle = Math.toRadians(values.getFloat("branchAngle", 60f));
        float branchLength = values.getFloat("branchLength", 1.2f);
        float thickness = values.getFloat("latticeThickness", 0.5f);
        float damage = values.getFloat("damage", 4f);
        int slowTicks = Math.max(1, values.getInt("slowTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:snowflake"));

        List<Vec3[]> grown = new ArrayList<>();
        // One set per generation, so an entity touched by several lines takes one hit per
        // generation, and can be hit again the next.
        Set<LivingEntity> hit = new HashSet<>(); // dedupe across the generation's lines
        for (Vec3[] arm : arms) {
            Vec3 origin = arm[0], dir = arm[1];
            // Each generation draws only the new segment from the old tip, so the spoke keeps
            // getting longer.
            Vec3 tip = origin.m_82549_(dir.m_82490_(segment));
            drawLine(level, user, values, origin, tip, particle, thickness, damage, school, slowTicks, hit);
            grown.add(new Vec3[]{ tip, dir }); // main spoke lengthens

            // Side branches sprout 60% of the way along this segment, angled ±branchAngle.
            Vec3 branchOrigin = origin.m_82549_(dir.m_82490_(segment * 0.6));
            for (int sign = -1; sign <= 1; sign += 2) {
                // This guard sits inside the branch loop. It only stops drawing branches; the
                // spoke itself was already added to grown.
                if (grown.size() >= MAX_TIPS) break;
                double a = sign * branchAngle;
                // This rotates dir about the vertical axis by ±a, keeping y at 0 so branches stay
                // in the plane.
                Vec3 bDir = new Vec3(dir.f_82479_ * Math.cos(a) - dir.f_82481_ * Math.sin(a), 0,
                        dir.f_82479_ * Math.sin(a) + dir.f_82481_ * Math.cos(a)).m_82541_();
                Vec3 bTip = branchOrigin.m_82549_(bDir.m_82490_(branchLength));
                drawLine(level, user, values, branchOrigin, bTip, particle, thickness, damage, school, slowTicks, hit);
                // Don't recurse branches onto further branches — keeps the lattice
                // bounded and still reads as a flat 2D snowflake.
            }
        }

        // The last generation schedules nothing, which ends the growth.
        if (generation >= maxGenerations) return;
        int interval = Math.max(1, values.getInt("growIntervalTicks", 6));
        DelayedTaskScheduler.schedule(() -> grow(level, user, values, grown, generation + 1, maxGenerations), interval);
    }

    private void drawLine(ServerLevel level, LivingEntity user, ParamValues values, Vec3 from, Vec3 to,
                          ParticleOptions particle, float thickness, float damage, String school,
                          int slowTicks, Set<LivingEntity> hit) {
        // A null particle only skips the visuals; damage still applies.
        if (particle != null)
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(4, (int) (from.m_82554_(to) * 4)));
        for (LivingEntity enemy : SpellMakerUtil.gatherAlongLine(level, from, to, user, thickness)) {
            if (hit.add(enemy)) {
                SpellMakerUtil.applyDamage(level, user, user, enemy, damage, school, values);
                // Slowness level II; the false and true arguments are the ambient and visible
                // flags.
                enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, 1, false, true));
            }
        }
    }
}

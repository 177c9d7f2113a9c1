package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Skipping Stone &mdash; a trick shot: the bolt hugs the ground in hops,
 * the hop height shrinking on every skip, and any target it touches is hit
 * once per cast.
 */
public class SkippingStoneSpellTemplate implements SpellMakerTemplate {

    /** Hard cap so a bad speed value cannot run forever. */
    private static final int MAX_STEPS = 120;

    @Override public String id() { return "skipping_stone"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public String displayName() { return "Skipping Stone"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Stone Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("damage", 7f, "Damage Per Contact"),
                ParamDef.floatParam("range", 30f, "Total Skim Distance"),
                ParamDef.floatParam("speed", 1.1f, "Forward Speed (blocks/tick)"),
                ParamDef.floatParam("hopHeight", 1.4f, "Height of the First Hop"),
                ParamDef.intParam("maxSkips", 5, "Number of Hops Before It Stops"),
                ParamDef.floatParam("skimHeight", 0.3f, "How High Above the Ground It Skims"),
                ParamDef.floatParam("boltThickness", 0.4f, "Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        Vec3 heading = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();

        travel(level, caster, values, caster.m_146892_(), heading, 0, 0, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values,
                        Vec3 pos, Vec3 heading, double travelled, int skips, int tick,
                        Set<UUID> hit) {
        if (!caster.m_6084_() || tick >= MAX_STEPS) return;
        float range = values.getFloat("range", 30f);
        int maxSkips = Math.max(1, values.getInt("maxSkips", 5));
        if (travelled >= range || skips >= maxSkips) return;

        float speed = Math.max(0.05f, values.getFloat("speed", 1.1f));
        float hopHeight = values.getFloat("hopHeight", 1.4f);
        float skimHeight = values.getFloat("skimHeight", 0.3f);
        float thickness = values.getFloat("boltThickness", 0.4f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        float hopCeiling = hopHeight * (1f - (float) skips / maxSkips);
        Vec3 next = pos.m_82549_(heading.m_82490_(speed));

        // Ground snap under the landing column keeps the hop on terrain.
        HitResult hop = level.m_45547_(new ClipContext(
                next.m_82520_(0, 2, 0), next.m_82520_(0, -6, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        double groundY = hop.m_6662_() == HitResult.Type.MISS ? next.f_82480_ - 1 : hop.m_82450_().f_82480_;
        // Sine arc over 12 ticks: starts at the skim height, peaks at the hop
        // ceiling mid-hop; the last tick of each arc counts as a skip.
        double phase = (tick % 12) / 12.0 * Math.PI;
        Vec3 placed = new Vec3(next.f_82479_, groundY + skimHeight + Math.sin(phase) * hopCeiling, next.f_82481_);

        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, placed, 3);

        boolean landed = tick % 12 == 11;
        for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, pos, placed, caster, thickness)) {
            if (hit.add(victim.m_20148_())) { // once per cast
                SpellMakerUtil.applyDamage(level, caster, caster, victim, values.getFloat("damage", 7f), school, values);
            }
        }

        int nextSkips = landed ? skips + 1 : skips;
        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, values, placed, heading, travelled + speed, nextSkips, tick + 1, hit), 1);
    }
}

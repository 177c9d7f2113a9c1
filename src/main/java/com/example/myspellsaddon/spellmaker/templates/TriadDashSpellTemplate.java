/*
 * Dashes the caster forward while two afterimage props run along paths angled to either side, then
 * brings the afterimages back to the caster's end point for a closing burst. Each of the three
 * paths is moved by SpellFx.travel, and each path segment is passed to cut, which damages entities
 * along it. All three paths share one UUID set, so an entity takes path damage at most once per
 * cast. A task scheduled just after the afterimages' return trip removes them and triggers the
 * explosion.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps no per-cast state in fields; everything lives in locals captured by the travel callbacks.
 */
public class TriadDashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "triad_dash"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.COMBO; }

    @Override
    public String displayName() { return "Triad Dash"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList so the damage-over-time, particle-slot and shared spell
        // parameters can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:armor_stand", "Afterimage Visual"),
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("distance", 9F, "Dash Distance"),
                ParamDef.floatParam("spread", 35F, "Afterimage Angle (degrees)"),
                ParamDef.intParam("dashTicks", 8, "Dash Time (ticks)"),
                ParamDef.floatParam("pathDamage", 6F, "Path Damage"),
                ParamDef.floatParam("burstDamage", 5F, "Rejoin Burst Damage"),
                ParamDef.floatParam("burstRadius", 3F, "Rejoin Burst Radius")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_20182_();
        Vec3 forward = SpellFx.flatForward(caster);
        // Distance and dash time are floored at 2.
        double distance = Math.max(2, values.getFloat("distance", 9F));
        int dashTicks = Math.max(2, values.getInt("dashTicks", 8));
        double spread = Math.toRadians(values.getFloat("spread", 35F));
        var school = values.getString("school", "irons_spellbooks:evocation");
        // Keyed by UUID and shared by the caster's path and both afterimage paths.
        Set<UUID> pathHit = new HashSet<>();
        ParticleOptions pathParticle = SpellFx.particle(values, "particle", "minecraft:sweep_attack", ParticleTypes.f_123766_);

        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.illusioner.mirror_move", 1.2F, 1.0F);

        // The centre end point is also where the afterimages rejoin and where the burst goes off.
        Vec3 centerEnd = SpellMakerUtil.groundSnap(level, caster, origin.m_82549_(forward.m_82490_(distance)));
        // One-element array so the callback can update the previous position, since a lambda can't
        // reassign a captured local.
        Vec3[] centerFrom = {origin};
        // No prop moves on this path, because the caster itself is teleported, and arrival needs
        // no follow-up.
        SpellFx.travel(level, null, origin, centerEnd, dashTicks, (to, ticks) -> {
            // Teleport the caster along the path and reset its fall distance on every step; a step
            // whose swept box would run into a solid block leaves the caster where it is.
            if (level.m_45756_(caster, caster.m_20191_().m_82369_(to.m_82546_(caster.m_20182_())))) {
                caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            }
            caster.f_19789_ = 0F;
            cut(level, caster, values, centerFrom[0], to, pathHit, school, pathParticle);
            centerFrom[0] = to;
        }, arrived -> {});

        // Left and right afterimages dash along angled paths, cutting as they go, then travel
        // to the centre end point.
        List<SpellVisualProp> afterimages = new ArrayList<>();
        for (int side = -1; side <= 1; side += 2) {
            // side -1 and +1 give angles of -spread and +spread, e.g. 35 degrees either way by
            // default.
            double angle = spread * side;
            // Turns the flat forward vector by angle about the vertical axis.
            Vec3 lineDir = new Vec3(
                    forward.f_82479_ * Math.cos(angle) - forward.f_82481_ * Math.sin(angle), 0D,
                    forward.f_82479_ * Math.sin(angle) + forward.f_82481_ * Math.cos(angle));
            Vec3 to = SpellMakerUtil.groundSnap(level, caster, origin.m_82549_(lineDir.m_82490_(distance)));
            // Lifetime of dashTicks * 2 + 20, 36 ticks by default, which outlasts the scheduled
            // removal.
            SpellVisualProp prop = SpellVisualProp.spawn(level, origin, values, "mainVisual",
                    "minecraft:armor_stand", dashTicks * 2 + 20);
            afterimages.add(prop);
            Vec3[] lastPos = {origin};
            // Each afterimage faces along its own line while cutting; on arrival it travels to the
            // centre end in max(2, dashTicks / 2) ticks.
            SpellFx.travel(level, null, origin, to, dashTicks, (pos, ticks) -> {
                prop.place(pos, lineDir);
                cut(level, caster, values, lastPos[0], pos, pathHit, school, pathParticle);
                lastPos[0] = pos;
            }, arrived -> SpellFx.travel(level, prop, arrived, centerEnd, Math.max(2, dashTicks / 2), null, null));
        }

        // Once the afterimages have rejoined, remove them and detonate at the end point.
        DelayedTaskScheduler.schedule(() -> {
            // By default this runs 8 + 4 + 1 = 13 ticks after the cast: the outbound dash, the
            // return trip and one extra tick.
            afterimages.forEach(SpellVisualProp::m_146870_);
            // Burst radius is floored at 1.
            SpellFx.explode(level, caster, values, centerEnd,
                    Math.max(1F, values.getFloat("burstRadius", 3F)),
                    values.getFloat("burstDamage", 5F), school, 0.4D);
            SpellMakerUtil.sendParticleBurst(level, centerEnd.f_82479_, centerEnd.f_82480_ + 1D, centerEnd.f_82481_, values, pathParticle);
        }, dashTicks + Math.max(2, dashTicks / 2) + 1);
    }

    // Only one path-damage instance per entity, across all three bodies, for the whole cast.
    private static void cut(ServerLevel level, LivingEntity caster, ParamValues values,
                            Vec3 from, Vec3 to, Set<UUID> hit, String school, ParticleOptions particle) {
        // Sweeps one block up from each end, with a width of 1.
        for (LivingEntity target : SpellFx.line(level, caster,
                from.m_82520_(0D, 1D, 0D), to.m_82520_(0D, 1D, 0D), 1D)) {
            // add fails for a UUID already hit on any of the three paths, so no second damage or
            // particle is produced.
            if (hit.add(target.m_20148_())) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("pathDamage", 6F), school, values);
                SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + 1D, target.m_20189_(),
                        1, 0D, 0D, 0D, 0D);
            }
        }
    }
}

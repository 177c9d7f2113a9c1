/*
 * Throws a bomb prop in an arc to a ground point near an enemy, pulls nearby enemies toward that
 * point for a set number of ticks, then removes the prop and explodes. cast finds the landing
 * point and spawns the prop; SpellFx.arc moves the prop at each step and passes the final position
 * to suck. suck then reschedules itself one tick later through DelayedTaskScheduler until its step
 * counter reaches the clamped suction time. Every scheduled step captures the same caster, vars,
 * bomb and hub, and the radius, strength and blast values are read from vars again on each call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

/** Hurls a {@link SpellVisualProp bomb} that pulls enemies inward then detonates. */
public class VacuumBombSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "vacuum_bomb";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Vacuum Bomb";
    }

    @Override
    public List<ParamDef> params() {
        // List.of gives a fixed list, so it is copied into an ArrayList before the shared DoT,
        // particle-slot and spell-only groups are appended after the template's own parameters.
        List<ParamDef> defs = new ArrayList<ParamDef>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:crying_obsidian", "Bomb Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 22.0F, "Throw Range"),
                ParamDef.floatParam("pullRadius", 9.0F, "Suction Radius"),
                ParamDef.floatParam("pullStrength", 0.25F, "Suction Strength"),
                ParamDef.intParam("suctionTicks", 30, "Suction Time (ticks)"),
                ParamDef.floatParam("blastRadius", 3.5F, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 16.0F, "Blast Damage")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues vars) {
        // When a bound spell override handles the cast, none of the bomb logic below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, vars)) {
            return;
        }

        // The landing point is raised 0.5 above the ground point found within the throw range, so
        // the prop and the suction hub sit just above the surface.
        Vec3 land = DrawnSpellUtil.enemyGroundPoint(
                world, caster, vars.getFloat("range", 22.0F)).m_82520_(0.0, 0.5, 0.0);
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // Clamped to at least 1, so a zero or negative setting still gives one suction step: step
        // 0 pulls and reschedules, and step 1 explodes.
        int ticks = Math.max(1, vars.getInt("suctionTicks", 30));
        // The prop is spawned at the cast origin before the arc starts, so the per-step callback
        // always has a live prop to move.
        SpellVisualProp bomb = SpellVisualProp.spawn(world, from, vars, "mainVisual",
                "minecraft:crying_obsidian", 200);

        // The arc's step count is the throw distance divided by 1.2, truncated, with a floor of 6:
        // an 18-block throw gives 15 steps, and a 5-block throw gives 4, which is raised to 6.
        // Each step places the prop facing along the vector from the origin to the landing point.
        SpellFx.arc(world, null, from, land, Math.max(6, (int) (from.m_82554_(land) / 1.2)), 3.0,
                (pos, step) -> bomb.place(pos, land.m_82546_(from)),
                finalPos -> suck(world, caster, vars, bomb, finalPos, 0, ticks));
    }

    private void suck(ServerLevel world, LivingEntity caster, ParamValues vars,
                      SpellVisualProp bomb, Vec3 hub, int step, int max) {
        // This is the only exit from the chain. With the default 30 ticks, steps 0 to 29 pull and
        // step 30 removes the prop and detonates at the hub, using the school parameter for the
        // blast.
        if (step >= max) {
            bomb.m_146870_();
            SpellFx.explode(world, caster, vars, hub, vars.getFloat("blastRadius", 3.5F),
                    vars.getFloat("blastDamage", 16.0F),
                    vars.getString("school", "irons_spellbooks:ender"), 1.0);
            return;
        }
        float radius = vars.getFloat("pullRadius", 9.0F);
        float strength = vars.getFloat("pullStrength", 0.25F);
        // Enemies are queried again on every step, so an enemy that walks into the radius
        // mid-suction is pulled too.
        for (LivingEntity enemy : DrawnSpellUtil.enemiesNear(world, caster, hub, radius)) {
            Vec3 pullToward = hub.m_82546_(enemy.m_20182_());
            // Enemies already about at the hub are skipped, so a near-zero offset is never turned
            // into a direction.
            if (pullToward.m_82556_() > 0.5) {
                Vec3 push = pullToward.m_82541_().m_82490_(strength);
                // The enemy's current motion is damped to 60% before the push is added, so it
                // cannot keep building speed. The vertical push is cut to 30% plus a small 0.02
                // lift; for example, at strength 0.25 a level enemy gains 0.25 horizontally and
                // 0.02 upward per step.
                enemy.m_20256_(enemy.m_20184_().m_82490_(0.6)
                        .m_82520_(push.f_82479_, push.f_82480_ * 0.3 + 0.02, push.f_82481_));
                enemy.f_19864_ = true;
            }
        }
        // On even steps, six particles start at random angles on the rim of the pull radius, up to
        // 2 blocks above the hub. The offset arguments carry the vector from each start point to
        // the hub.
        if (step % 2 == 0) {
            for (int k = 0; k < 6; k++) {
                double angle = world.f_46441_.m_188500_() * Math.PI * 2.0;
                Vec3 from = hub.m_82520_(Math.cos(angle) * radius,
                        world.f_46441_.m_188500_() * 2.0, Math.sin(angle) * radius);
                SpellParticles.send(world, ParticleTypes.f_123789_,
                        from.f_82479_, from.f_82480_, from.f_82481_, 0,
                        hub.f_82479_ - from.f_82479_, hub.f_82480_ - from.f_82480_,
                        hub.f_82481_ - from.f_82481_, 0.12);
            }
        }
        // The sound plays on steps 0, 10, 20 and so on, so the default 30-tick suction hears it
        // three times.
        if (step % 10 == 0) {
            SpellMakerUtil.playSoundId(world, hub, "minecraft:block.portal.ambient", 0.8F, 1.8F);
        }
        // Each step schedules only the next one, so exactly one chain runs per cast, and the hub
        // and max never change after landing.
        DelayedTaskScheduler.schedule(
                () -> suck(world, caster, vars, bomb, hub, step + 1, max), 1);
    }
}

/*
 * Lays a straight belt along the caster's flat facing, with a grinder visual at its far end. The
 * belt carries the entities found near it toward the grinder and damages them there. cast
 * ground-snaps the belt start and grinder points, spawns the visual and starts tick. tick
 * re-schedules itself every tick and removes the visual after durationTicks. On each pass it moves
 * belt particles and pushes entities on the belt along it. Every tenth tick it also damages and
 * stops the entities in the grinder zone.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ConveyorGrinderSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() { return "conveyor_grinder"; }
    @Override
    public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override
    public String displayName() { return "Conveyor Grinder"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:stonecutter", "Grinder Visual"),
                ParamDef.particleParam("particle", "minecraft:wax_off", "Belt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("length", 12F, "Belt Length"), ParamDef.floatParam("width", 1.6F, "Belt Width"),
                ParamDef.floatParam("beltSpeed", 0.35F, "Belt Speed (blocks/tick)"),
                ParamDef.intParam("durationTicks", 300, "Duration (ticks)"), ParamDef.floatParam("grindDamage", 4F, "Grinder Damage (every half second)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:wax_off"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 forward = SpellFx.flatForward(caster);
        // The belt starts 1.5 blocks ahead and the grinder sits length blocks past it; both points
        // are raised before groundSnap.
        Vec3 belt = SpellMakerUtil.groundSnap(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(1.5)).m_82520_(0, 1, 0));
        Vec3 grinder = SpellMakerUtil.groundSnap(level, caster, belt.m_82549_(forward.m_82490_(params.getFloat("length", 12F))).m_82520_(0, 2, 0));
        int totalTicks = Math.max(1, params.getInt("durationTicks", 300));

        // The visual is given five ticks beyond the duration; tick removes it itself when the
        // duration ends.
        SpellVisualProp visual = SpellVisualProp.spawn(level, grinder.m_82520_(0, 0.3, 0), params, "mainVisual", "minecraft:stonecutter", totalTicks + 5);
        SpellMakerUtil.playSoundId(level, belt, "minecraft:block.piston.extend", 1F, 0.8F);
        tick(level, caster, params, visual, belt, grinder, forward, 0, totalTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp visual, Vec3 belt, Vec3 grinder, Vec3 forward, int elapsed, int totalTicks) {
        if (elapsed >= totalTicks) {
            visual.m_146870_();
            return;
        }
        // The grinder's x and z are taken at the belt's height, so the length is purely horizontal
        // and ignores height differences left by snapping.
        double length = belt.m_82554_(new Vec3(grinder.f_82479_, belt.f_82480_, grinder.f_82481_));
        double width = params.getFloat("width", 1.6F);
        double speed = params.getFloat("beltSpeed", 0.35F);
        visual.place(grinder.m_82520_(0, 0.3 + Math.abs(Math.sin(elapsed * 0.5)) * 0.1, 0), forward);

        ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:wax_off", ParticleTypes.f_175829_);
        if (elapsed % 3 == 0) {
            // Particle rows are 1.5 blocks apart and start at (elapsed × speed) mod 1.5, so they
            // shift down the belt. With speed 0.35, elapsed 9 puts the first row at 0.15. Rows are
            // drawn only on every third tick.
            for (double d = (elapsed * speed) % 1.5; d < length; d += 1.5) {
                Vec3 pos = SpellMakerUtil.groundSnap(level, caster, belt.m_82549_(forward.m_82490_(d)).m_82520_(0, 1, 0));
                SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_ + 0.1, pos.f_82481_, 2, width * 0.3, 0, width * 0.3, 0);
            }
        }

        String school = params.getString("school", "irons_spellbooks:evocation");
        // The search sphere is centred on the belt midpoint with radius half the length plus 2.
        // The projection below narrows it to the belt band.
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, belt.m_82549_(forward.m_82490_(length / 2)), length / 2 + 2)) {
            Vec3 offset = target.m_20182_().m_82546_(belt);
            // along and across are the target's horizontal offset projected onto forward and onto
            // its sideways perpendicular. width is allowed on each side of the centre line.
            double along = offset.f_82479_ * forward.f_82479_ + offset.f_82481_ * forward.f_82481_;
            double across = Math.abs(offset.f_82479_ * -forward.f_82481_ + offset.f_82481_ * forward.f_82479_);
            if (along < -0.5 || along > length + 1.5 || across > width) continue;
            // With length 12, entities from −0.5 to 11.5 along are carried, and those from 11.5 to
            // 13.5 are in the grinder zone.
            if (along < length - 0.5) {
                // Horizontal motion keeps 30 percent of its previous value plus the belt speed
                // along forward; vertical motion is unchanged.
                target.m_20334_(target.m_20184_().f_82479_ * 0.3 + forward.f_82479_ * speed, target.m_20184_().f_82480_, target.m_20184_().f_82481_ * 0.3 + forward.f_82481_ * speed);
                target.f_19864_ = true;
            } else if (elapsed % 10 == 0) {
                target.f_19802_ = 0; // Reset invulnerability so the damage isn't swallowed and repeat works.
                SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("grindDamage", 4F), school, params);
                // Zeroing motion after the hit cancels whatever the hit or the belt left, so the
                // target stays in the grinder zone for the next grind.
                target.m_20256_(Vec3.f_82478_);
                target.f_19864_ = true;
                SpellParticles.send(level, ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 8, 0.3, 0.3, 0.3, 0.2);
                SpellMakerUtil.playSoundId(level, belt, "minecraft:ui.stonecutter.take_result", 0.8F, 0.7F);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, visual, belt, grinder, forward, elapsed + 1, totalTicks), 1);
    }
}

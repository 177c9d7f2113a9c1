/*
 * Casts a ring of particle walls around the caster and keeps it up for a set number of ticks. cast
 * spaces wallCount corner points evenly on a circle of the given radius, starting at the caster's
 * facing angle, and pairs each point with the next to form one wall segment. boxTick then runs
 * once per tick through the scheduler, redrawing every unbroken wall and testing each one for an
 * entity along its midline. The walls list and the broken flags are shared by every scheduled
 * tick, so a wall marked broken stays gone for the rest of the box's life.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A ring of particle walls around the caster; each wall breaks on the first
 *  entity that touches it, damaging and slowing that entity. */
public class TheBoxSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper clamp for wallCount; cast applies a lower bound of 3, so a ring always has between 3
     * and 10 sides.
     */
    private static final int MAX_WALLS = 10;

    @Override
    public String id() { return "the_box"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SIGNATURE; }

    @Override
    public String displayName() { return "The Box"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first and the shared SpellMakerUtil groups follow; the
        // ArrayList copy is needed because a List.of result cannot take addAll.
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Wall Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
            ParamDef.intParam("wallCount", 5, "Walls (3-10)"),
            ParamDef.floatParam("radius", 5.0f, "Box Radius"),
            ParamDef.floatParam("wallHeight", 2.5f, "Wall Height"),
            ParamDef.intParam("durationTicks", 100, "Box Duration (ticks)"),
            ParamDef.floatParam("damage", 10.0f, "Damage When a Wall Breaks"),
            ParamDef.intParam("slowTicks", 40, "Slow Duration (ticks)"),
            ParamDef.intParam("slowAmplifier", 5, "Slow Amplifier")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell takes over the cast, no box is built.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Example: wallCount 2 becomes 3, 15 becomes 10, and 5 stays 5.
        int wallCount = Math.min(MAX_WALLS, Math.max(3, params.getInt("wallCount", 5)));
        float radius = params.getFloat("radius", 5.0f);

        Vec3 center = caster.m_20182_();
        // The ring starts at the caster's own rotation angle, given in degrees and converted to
        // radians, so the box turns with the caster instead of lining up with the world axes.
        double casterAngle = Math.toRadians(caster.m_146908_());

        List<Vec3[]> walls = new ArrayList<>();
        for (int i = 0; i < wallCount; i++) {
            // Corners are spaced evenly over a full turn. With 4 walls the corners sit 0, 90, 180
            // and 270 degrees past casterAngle. The last wall's a2 is a full turn past
            // casterAngle, so the ring closes onto the first corner.
            double a1 = casterAngle + (Math.PI * 2 * i / wallCount);
            double a2 = casterAngle + (Math.PI * 2 * (i + 1) / wallCount);
            Vec3 p1 = center.m_82520_(Math.cos(a1) * radius, 0, Math.sin(a1) * radius);
            Vec3 p2 = center.m_82520_(Math.cos(a2) * radius, 0, Math.sin(a2) * radius);
            walls.add(new Vec3[]{p1, p2});
        }
        // One flag per wall, passed by reference to every later boxTick call.
        boolean[] broken = new boolean[wallCount];

        SpellMakerUtil.playSoundId(level, center, "minecraft:block.respawn_anchor.set_spawn", 1.0f, 0.6f);
        // The duration is floored at 1, so even a zero or negative setting draws and tests the box
        // once on tick 0.
        boxTick(level, caster, params, walls, broken, 0, Math.max(1, params.getInt("durationTicks", 100)));
    }

    private void boxTick(ServerLevel level, LivingEntity caster, ParamValues params,
                         List<Vec3[]> walls, boolean[] broken, int tick, int totalTicks) {
        // Stops the self-scheduling chain, and the walls simply stop being drawn and tested.
        if (!caster.m_6084_() || tick >= totalTicks) return;

        // Height and particle are re-read from params on every tick rather than captured once in
        // cast.
        float height = params.getFloat("wallHeight", 2.5f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            params.getResourceLocation("particle", "minecraft:soul_fire_flame"));

        for (int i = 0; i < walls.size(); i++) {
            if (broken[i]) continue;
            Vec3 p1 = walls.get(i)[0], p2 = walls.get(i)[1];

            // Particle wall
            if (tick % 3 == 0 && particle != null) {
                // Walls are drawn only on every third tick, in rows from 0.2 upward in steps of
                // 0.8. A height of 2.5 gives rows at 0.2, 1.0 and 1.8; 2.6 is past the top.
                for (double h = 0.2; h < height; h += 0.8) {
                    SpellMakerUtil.spawnParticleLine(level, particle,
                        p1.m_82520_(0, h, 0), p2.m_82520_(0, h, 0), 6);
                }
            }

            // Collision test at wall midheight
            Vec3 mid1 = p1.m_82520_(0, height * 0.5, 0);
            Vec3 mid2 = p2.m_82520_(0, height * 0.5, 0);
            // Collision is tested only on the line at half the wall height, with a thickness of
            // 0.4.
            List<LivingEntity> hit = SpellMakerUtil.gatherAlongLine(level, mid1, mid2, caster, 0.4);
            if (!hit.isEmpty()) {
                // Only the first gathered entity is struck. The wall breaks at once, so any others
                // touching it on the same tick take nothing and later ticks skip it.
                LivingEntity struck = hit.get(0);
                broken[i] = true;
                SpellMakerUtil.applyDamage(level, caster, caster, struck,
                    params.getFloat("damage", 10.0f),
                    params.getString("school", "irons_spellbooks:eldritch"), params);
                // Duration is floored at 1 tick and the amplifier at 0, so negative settings still
                // give a usable effect.
                struck.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                    Math.max(1, params.getInt("slowTicks", 40)),
                    Math.max(0, params.getInt("slowAmplifier", 5)), false, true));
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, struck.m_20185_(), struck.m_20186_() + 1,
                        struck.m_20189_(), params, particle);
                }
                SpellMakerUtil.playSoundId(level, struck.m_20182_(), "minecraft:block.glass.break", 1.2f, 0.6f);
            }
        }
        // Each tick schedules the next one a tick later and passes on the same walls and broken
        // arrays.
        DelayedTaskScheduler.schedule(() -> boxTick(level, caster, params, walls, broken, tick + 1, totalTicks), 1);
    }
}

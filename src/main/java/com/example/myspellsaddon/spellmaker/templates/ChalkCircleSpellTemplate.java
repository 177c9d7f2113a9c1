/*
 * Implements a drawn spell in which a trail of ground points follows where the caster looks over
 * several ticks. If the trail ends near where it began, it is treated as a polygon, and enemies
 * whose horizontal position falls inside are damaged and rooted. cast places the first point and a
 * visual prop; drawTick then reschedules itself every tick through DelayedTaskScheduler, sharing
 * one growing points list, until DrawnSpellUtil reports the draw finished. finish tests closure,
 * gathers candidates around a bounding centre, filters them with the even-odd test in inside, and
 * hands the survivors to rootTick, which also reschedules itself each tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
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

/** Chalk Circle: the caster draws a line on the ground; closing a big enough loop seals it, damaging and rooting the enemies inside. See {@link DrawnSpellUtil} for the draw-and-crouch-to-finish mechanics. */
public class ChalkCircleSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "chalk_circle"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Chalk Circle"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:bone_meal", "Chalk Visual"),
                ParamDef.particleParam("particle", "minecraft:white_ash", "Chalk Line Particle"),
                ParamDef.particleParam("sealParticle", "minecraft:enchant", "Sealed Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 20f, "Max Draw Distance"),
                ParamDef.intParam("drawTicks", 80, "Drawing Time (ticks, crouch to finish early)"),
                ParamDef.floatParam("closeDistance", 2.5f, "How Close the End Must Be to the Start to Close"),
                ParamDef.floatParam("damage", 10f, "Damage to Everything Inside"),
                ParamDef.intParam("rootTicks", 60, "Root Duration (ticks)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:white_ash"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // At least 1, so even a zero or negative setting gives a one-tick draw.
        int drawTicks = Math.max(1, v.getInt("drawTicks", 80));
        Vec3 start = DrawnSpellUtil.groundLookPoint(level, caster, v.getFloat("range", 20f));
        // The prop outlives the planned draw by 20 ticks; drawTick discards it as soon as drawing
        // ends.
        SpellVisualProp prop = SpellVisualProp.spawn(level, start, v, "mainVisual", "minecraft:bone_meal", drawTicks + 20);
        List<Vec3> points = new ArrayList<>();
        points.add(start);
        // This list is shared by every later drawTick call and then by finish, so it must stay the
        // same instance.
        drawTick(level, caster, v, prop, points, 0, drawTicks);
    }

    private void drawTick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp prop, List<Vec3> points, int tick, int total) {
        // Checked before sampling, so the finishing tick adds no new point.
        if (DrawnSpellUtil.finished(caster, tick, total)) {
            prop.m_146870_();
            finish(level, caster, v, points);
            return;
        }
        Vec3 here = DrawnSpellUtil.groundLookPoint(level, caster, v.getFloat("range", 20f));
        Vec3 last = points.get(points.size() - 1);
        // The prop sits slightly above the current look point and is oriented along the offset
        // from the last stored point.
        prop.place(here.m_82520_(0, 0.2, 0), here.m_82546_(last));
        // A point is stored only after the look point has moved at least 0.6 blocks from the last
        // one, and the trail is capped at 200 points, which bounds both the particle loop and the
        // polygon test.
        if (here.m_82554_(last) >= 0.6 && points.size() < 200) points.add(here);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:white_ash"));
        // Every stored point is redrawn only on even ticks, halving particle traffic.
        if (particle != null && tick % 2 == 0) {
            for (Vec3 p : points) SpellParticles.send(level, particle, p.f_82479_, p.f_82480_ + 0.05, p.f_82481_, 1, 0, 0, 0, 0);
        }
        // Every fifth tick marks the start point so the caster can see where to close the loop.
        if (tick % 5 == 0) SpellParticles.send(level, ParticleTypes.f_123748_,
                points.get(0).f_82479_, points.get(0).f_82480_ + 0.3, points.get(0).f_82481_, 3, 0.2, 0.1, 0.2, 0);
        // Continues one tick later with the same list and prop and the tick counter advanced.
        DelayedTaskScheduler.schedule(() -> drawTick(level, caster, v, prop, points, tick + 1, total), 1);
    }

    private void finish(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3> points) {
        Vec3 start = points.get(0);
        Vec3 end = points.get(points.size() - 1);
        // Closing needs at least 6 points and an end within closeDistance of the start; with the
        // 0.6 spacing, six points mean at least 3 blocks of drawn path.
        boolean closed = points.size() >= 6 && start.m_82554_(end) <= v.getFloat("closeDistance", 2.5f);
        if (!closed) {
            SpellParticles.send(level, ParticleTypes.f_123762_, end.f_82479_, end.f_82480_ + 0.3, end.f_82481_, 12, 0.3, 0.2, 0.3, 0.01);
            SpellMakerUtil.playSoundId(level, end, "minecraft:block.fire.extinguish", 0.8f, 1.4f);
            return; // The loop was not closed -- nothing happens.
        }

        ParticleOptions seal = SpellMakerUtil.resolveParticle(v.getResourceLocation("sealParticle", "minecraft:enchant"));
        // Bounds and summed height are gathered in the same pass that draws the seal outline.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE, sumY = 0;
        for (int i = 0; i < points.size(); i++) {
            Vec3 p = points.get(i);
            minX = Math.min(minX, p.f_82479_); maxX = Math.max(maxX, p.f_82479_);
            minZ = Math.min(minZ, p.f_82481_); maxZ = Math.max(maxZ, p.f_82481_);
            sumY += p.f_82480_;
            // The modulo wraps the last point back to the first, so the outline is drawn closed
            // even though the ends were only near each other.
            SpellMakerUtil.spawnParticleLine(level, seal, p.m_82520_(0, 0.1, 0), points.get((i + 1) % points.size()).m_82520_(0, 0.1, 0), 3);
        }
        double y = sumY / points.size();
        // Centre of the x-z bounding box at the average point height; the radius is half the
        // larger box side plus 1, so a 6 by 4 box gives radius 4.
        Vec3 center = new Vec3((minX + maxX) / 2, y, (minZ + maxZ) / 2);
        double radius = Math.max(maxX - minX, maxZ - minZ) / 2 + 1; // A little padding so edge hits still count.

        String school = v.getString("school", "irons_spellbooks:holy");
        float damage = v.getFloat("damage", 10f);
        int rootTicks = Math.max(0, v.getInt("rootTicks", 60));
        List<LivingEntity> trapped = new ArrayList<>();
        // The search adds another 3 blocks of slack; the exact polygon test below decides who is
        // trapped.
        for (LivingEntity hit : DrawnSpellUtil.enemiesNear(level, caster, center, radius + 3)) {
            if (Math.abs(hit.m_20186_() - y) > 4) continue; // Ignore anything on a different floor.
            // Only x and z are tested, since the polygon lies on the ground plane.
            if (!inside(points, hit.m_20185_(), hit.m_20189_())) continue;
            trapped.add(hit);
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, v);
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.enchantment_table.use", 1.2f, 0.8f);
        // Starts rooting at once, even with an empty list; a rootTicks of 0 returns immediately.
        rootTick(level, trapped, 0, rootTicks);
    }

    private void rootTick(ServerLevel level, List<LivingEntity> trapped, int tick, int totalTicks) {
        // Runs totalTicks times in all, one call per tick; dead entities stay in the list but are
        // skipped.
        if (tick >= totalTicks) return;
        for (LivingEntity e : trapped) {
            if (!e.m_6084_()) continue;
            // Hard-root: cancel horizontal motion and any upward motion while trapped.
            e.m_20334_(0, Math.min(0, e.m_20184_().f_82480_), 0);
            e.f_19864_ = true;
            // Particles appear only every 10 ticks per entity.
            if (tick % 10 == 0) {
                SpellParticles.send(level, ParticleTypes.f_123809_, e.m_20185_(), e.m_20186_() + 0.2, e.m_20189_(), 6, 0.3, 0.1, 0.3, 0.2);
            }
        }
        DelayedTaskScheduler.schedule(() -> rootTick(level, trapped, tick + 1, totalTicks), 1);
    }

    /**
     * Even-odd ray casting in the x-z plane: each edge that straddles the z line toggles inside
     * when its crossing lies beyond x. The pair j, i walks every edge with j trailing i, starting
     * with the closing edge from the last point to the first. The straddle check means the two z
     * values differ, so the division never divides by zero.
     */
    private static boolean inside(List<Vec3> poly, double x, double z) {
        boolean inside = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            Vec3 a = poly.get(i), b = poly.get(j);
            if (((a.f_82481_ > z) != (b.f_82481_ > z)) && (x < (b.f_82479_ - a.f_82479_) * (z - a.f_82481_) / (b.f_82481_ - a.f_82481_) + a.f_82479_)) inside = !inside;
        }
        return inside;
    }
}

/*
 * Opens a level rift line from a point just in front of the caster. It runs as a chain of one-tick
 * callbacks through DelayedTaskScheduler. cast works out the heading, origin and phase lengths,
 * spawns the pull-tab prop and calls tick with index 0. Each tick recomputes the open span from
 * its index, moves the tab, draws particles, slows and damages enemies inside the span, ejects
 * enemies at the closing edge, and schedules the next index. The spat map is the only state kept
 * between ticks; it is keyed by the rift prop, so separate casts keep separate ejection records.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Rift Zipper: a line of rift zips out in the aimed direction (damage/slow over its length), stays open for a while, then unzips backward and spits out anyone inside, hurling them. */
public class RiftZipperSpellTemplate implements SpellMakerTemplate {
    // Enemies already spat out by each rift, so each one is ejected only once per closing.
    private final Map<SpellVisualProp, Set<LivingEntity>> spat = new WeakHashMap<>();

    @Override public String id() { return "rift_zipper"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Rift Zipper"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tripwire_hook", "Zipper Pull Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("length", 20.0f, "Rift Length"),
                ParamDef.floatParam("zipSpeed", 0.6f, "Unzip Speed (blocks/tick)"),
                ParamDef.floatParam("width", 1.2f, "Rift Width"),
                ParamDef.intParam("holdTicks", 40, "Open Time at Full Length (ticks)"),
                ParamDef.floatParam("tickDamage", 2.0f, "Damage in the Rift (every half second)"),
                ParamDef.floatParam("spitDamage", 8.0f, "Damage When Spat Out"),
                ParamDef.floatParam("spitLaunch", 1.2f, "Spit-Out Launch Strength")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A true result means a bound spell replaced this cast, so nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 dir = SpellFx.flatForward(caster);
        // rift forms in front of the caster, not at their feet
        Vec3 origin = SpellMakerUtil.groundSnap(level, caster,
                caster.m_20182_().m_82549_(dir.m_82490_(1.2)).m_82520_(0.0, 1.0, 0.0));
        float length = v.getFloat("length", 20.0f);
        // aim the rift at the enemy ground point; keeps the forward line if that point
        // is less than a block away horizontally
        Vec3 aim = com.example.myspellsaddon.spellmaker.DrawnSpellUtil.enemyGroundPoint(
                level, caster, length + 1.2f);
        // Only the first and third components of the difference are kept and the middle one is
        // zeroed, so the rift stays level even when the aim point is above or below the origin.
        Vec3 toAim = new Vec3(aim.f_82479_ - origin.f_82479_, 0, aim.f_82481_ - origin.f_82481_);
        if (toAim.m_82556_() >= 1.0) dir = toAim.m_82541_();
        // The zip phase length is truncated to whole ticks, and zipSpeed is floored at 0.1 before
        // the division. With the defaults, 20 / 0.6 gives 33 ticks.
        int zipTicks = (int) (length / Math.max(0.1, v.getFloat("zipSpeed", 0.6f)));
        int holdTicks = Math.max(0, v.getInt("holdTicks", 40));
        // Closing takes half as many ticks as opening, so the tab runs back at roughly twice
        // zipSpeed.
        int unzipTicks = zipTicks / 2;
        // With the defaults the prop lives 33 + 40 + 16 + 10 = 99 ticks, which is ten more than
        // the 89 ticks that tick runs for.
        int lifeTicks = zipTicks + holdTicks + unzipTicks + 10;

        SpellVisualProp rift = SpellVisualProp.spawn(level, origin, v, "mainVisual",
                "minecraft:tripwire_hook", lifeTicks);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.end_portal.spawn", 0.6f, 1.8f);
        tick(level, caster, v, rift, origin, dir, length, zipTicks, holdTicks, unzipTicks, 0);
    }

    /**
     * Gives the point d blocks along dir from origin, lifted 1.5 and passed through groundSnap, so
     * the tab, particles and spit point follow the terrain.
     */
    private static Vec3 along(ServerLevel level, LivingEntity caster, Vec3 origin, Vec3 dir, double d) {
        return SpellMakerUtil.groundSnap(level, caster,
                origin.m_82549_(dir.m_82490_(d)).m_82520_(0.0, 1.5, 0.0));
    }

    /**
     * Runs one step for index idx and receives every value again on each call, so only the spat
     * entry for this rift persists between steps.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp rift,
                      Vec3 origin, Vec3 dir, double length, int zipTicks, int holdTicks, int unzipTicks, int idx) {
        int total = zipTicks + holdTicks + unzipTicks;
        String school = v.getString("school", "irons_spellbooks:ender");
        // While opening, the front grows linearly with idx: at idx 10 of 33 it sits at 20 * 10 /
        // 33 ≈ 6.06 blocks. If zipTicks is 0 the first branch never applies and the front is the
        // full length at once, so the division by zipTicks is never reached.
        double front = (idx < zipTicks) ? length * idx / zipTicks : length;
        double back = 0.0;
        boolean closing = idx >= zipTicks + holdTicks;
        // This is the unzip progress, with unzipTicks floored at 1 for the division. With the
        // defaults closing starts at idx 73. At idx 81 progress is 20 * 8 / 16 = 10, so gapFront
        // is 10, and at idx 88 gapFront is 20 - 18.75 = 1.25.
        double closeProgress = closing
                ? length * (idx - zipTicks - holdTicks) / Math.max(1, unzipTicks) : 0.0;
        double gapFront = closing ? (length - closeProgress) : front; // the gap shrinks back toward the origin
        // The end check comes after the geometry but before any effect, so at idx == total no
        // particles, damage or spit happen. m_146870_ is called on the rift, its spat entry is
        // dropped and no further tick is scheduled, which ends the chain.
        if (idx >= total) { rift.m_146870_(); spat.remove(rift); return; }

        // pull-tab rides the open front edge while the gap opens/closes
        Vec3 tabPos = along(level, caster, origin, dir, closing ? gapFront : front);
        // The tab faces along dir while opening and turns the other way once closing.
        rift.place(tabPos.m_82520_(0.0, 0.2, 0.0), closing ? dir.m_82490_(-1) : dir);

        // crackle along the length of the opening
        double gapWidth = v.getFloat("width", 1.2f);
        // Particles appear on even ticks only, one every 0.6 blocks from back to gapFront; a
        // 20-block gap gives about 34 points.
        if (idx % 2 == 0) {
            for (double i = back; i <= gapFront; i += 0.6) {
                Vec3 edge = along(level, caster, origin, dir, i);
                SpellParticles.send(level, ParticleTypes.f_123789_,
                        edge.f_82479_, edge.f_82480_ + 0.1, edge.f_82481_,
                        1, gapWidth * 0.3, 0, gapWidth * 0.3, 0);
            }
        }
        // hazard: enemies inside the current gap span get slowed and damaged over time
        for (LivingEntity le : DrawnSpellUtil.enemiesNear(level, caster,
                origin.m_82549_(dir.m_82490_(length / 2.0)), length / 2.0 + 2.0)) {
            // The query circle is centred on the line's midpoint with a radius two blocks more
            // than half the length, so it covers the whole line. The strip test below then does
            // the exact filtering.
            Vec3 rel = le.m_20182_().m_82546_(origin);
            // along is the horizontal distance along dir and across is the unsigned sideways
            // distance from the line. The strip runs from back to gapFront and reaches gapWidth to
            // each side, and this test ignores height.
            double along = rel.f_82479_ * dir.f_82479_ + rel.f_82481_ * dir.f_82481_;
            double across = Math.abs(rel.f_82479_ * -dir.f_82481_ + rel.f_82481_ * dir.f_82479_);
            if (along < back || along > gapFront || across > gapWidth) continue;
            Vec3 slow = le.m_20184_();
            // Horizontal motion is cut to a fifth and vertical motion becomes at most -0.1, never
            // upward, so caught enemies are held down on every tick they stay inside.
            le.m_20334_(slow.f_82479_ * 0.2, Math.min(0, slow.f_82480_) - 0.1, slow.f_82481_ * 0.2);
            le.f_19864_ = true;
            // Damage lands only when idx is a multiple of 10, which is every half second at 20
            // ticks per second. f_19802_ is set to 0 just before each hit.
            if (idx % 10 == 0) {
                le.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, le,
                        v.getFloat("tickDamage", 2.0f), school, v);
            }
        }

        // spit: enemies just ahead of the closing front get ejected
        if (closing) {
            // The spit point sits half a block past gapFront, just ahead of the edge as it moves
            // back toward the origin.
            Vec3 spitPoint = along(level, caster, origin, dir, gapFront + 0.5);
            for (LivingEntity le : DrawnSpellUtil.enemiesNear(level, caster, spitPoint.m_82520_(0, 0.5, 0), gapWidth + 0.6)) {
                // add returns false for an enemy already in this rift's set. Each enemy is
                // therefore ejected at most once per rift, even though the spit zone passes over
                // it for several ticks.
                if (!spat.computeIfAbsent(rift, r -> new HashSet<>()).add(le)) continue;
                le.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, le, v.getFloat("spitDamage", 8.0f), school, v);
                // Horizontal motion is kept and vertical motion is replaced by spitLaunch, which
                // is 1.2 by default.
                le.m_20334_(le.m_20184_().f_82479_, v.getFloat("spitLaunch", 1.2f), le.m_20184_().f_82481_);
                le.f_19864_ = true;
                SpellParticles.send(level, ParticleTypes.f_123760_,
                        le.m_20185_(), le.m_20186_(), le.m_20189_(), 20, 0.3, 0.3, 0.3, 0.5);
            }
            // While closing, the chain sound plays every fourth tick at the higher pitch of 1.6.
            if (idx % 4 == 0)
                SpellMakerUtil.playSoundId(level, spitPoint, "minecraft:block.chain.step", 0.8f, 1.6f);
        } else if (idx % 4 == 0 && idx < zipTicks) {
            // The opening sound plays only while idx < zipTicks, so the hold phase is silent.
            SpellMakerUtil.playSoundId(level, tabPos, "minecraft:block.chain.step", 0.8f, 1.2f);
        }
        // Each tick schedules the next one a single tick later.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, rift, origin, dir,
                length, zipTicks, holdTicks, unzipTicks, idx + 1), 1);
    }
}

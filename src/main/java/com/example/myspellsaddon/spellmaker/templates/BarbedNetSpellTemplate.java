/*
 * Fires seven net props from the caster onto a ring of ground points around a spot near an enemy,
 * then pins every enemy caught under the net in place. cast lays out the landing points and
 * launches the props along arcs. It then schedules a single task for when the arcs land, which
 * takes a fixed snapshot of the trapped enemies and their positions. holdTick re-schedules itself
 * every tick, sharing that snapshot, the props and the knot list. It snaps each victim back to its
 * spot, deals barb damage once per second, and removes the props when the hold ends or the caster
 * dies.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Throws a net onto the ground near an enemy that entangles every enemy within it. Trapped targets
 * are held in place and take periodic barb damage that grows the longer they remain trapped. */
public class BarbedNetSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "barbed_net"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Barbed Net"; }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first, followed by the shared damage-over-time,
        // particle-slot and bound-spell parameter groups, in that order.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:cobweb", "Net Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Barb Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 22.0f, "Throw Range"),
                ParamDef.floatParam("radius", 3.5f, "Net Radius"),
                ParamDef.intParam("durationTicks", 100, "Hold Duration (ticks)"),
                ParamDef.floatParam("damage", 1.5f, "Barb Damage (first second)"),
                ParamDef.floatParam("damageGrowth", 1.0f, "Extra Barb Damage Each Second")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell is configured it replaces this whole cast, so none of the net logic
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        float range = v.getFloat("range", 22.0f);
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, range);
        // Clamped so the ring never collapses to less than one block, and the hold lasts at least
        // 20 ticks so at least one damage second can occur.
        double radius = Math.max(1.0f, v.getFloat("radius", 3.5f));
        int duration = Math.max(20, v.getInt("durationTicks", 100));
        Vec3 hKnots = SpellMakerUtil.castOrigin(caster);

        // A ring of knot points around the landing spot, plus the center itself.
        List<Vec3> knots = new ArrayList<>();
        // The center is always knots[0]; holdTick relies on this index when it draws strands from
        // the center to the six ring points.
        knots.add(target);
        for (int i = 0; i < 6; i++) {
            // Six evenly spaced angles, 60 degrees apart; with radius 3.5, i = 1 gives an offset
            // of about (1.75, 0, 3.03) before the ground snap.
            double a = 2 * Math.PI * i / 6.0;
            knots.add(SpellMakerUtil.groundSnap(level, caster,
                    target.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius)));
        }
        List<SpellVisualProp> props = new ArrayList<>();
        // One net prop per knot, arcing from the cast origin onto its knot.
        for (Vec3 knot : knots) {
            // Lifetime is duration + 30 ticks, longer than the 14-tick flight plus the hold of
            // duration + 1 ticks, so holdTick normally removes the props itself.
            SpellVisualProp prop = SpellVisualProp.spawn(level, hKnots, v, "mainVisual",
                    "minecraft:cobweb", duration + 30);
            props.add(prop);
            // The arc callbacks move this prop along the flight path and set it down at impact.
            SpellFx.arc(level, null, hKnots, knot.m_82520_(0, 0.2, 0), 14, 3.0,
                    (point, tick) -> prop.place(point, null), impact -> prop.place(impact, null));
        }
        SpellMakerUtil.playSoundId(level, hKnots, "minecraft:entity.fishing_bobber.throw", 1.2f, 0.6f);

        // After the net lands, snapshot everyone trapped under it and pin them down.
        int landTicks = 14;
        // Runs 14 ticks after the throw, the same tick count passed to the arcs, so trapping
        // starts when the props touch down.
        DelayedTaskScheduler.schedule(() -> {
            // Enemies are gathered only once, half a block above the center, so anyone who walks
            // in later is never trapped.
            List<LivingEntity> trapped = new ArrayList<>(
                    DrawnSpellUtil.enemiesNear(level, caster, target.m_82520_(0, 0.5, 0), radius));
            // Each victim's landing position is stored by UUID and is the anchor it is pulled back
            // to on every hold tick.
            Map<UUID, Vec3> lockedPos = new HashMap<>();
            for (LivingEntity e : trapped) lockedPos.put(e.m_20148_(), e.m_20182_());
            SpellMakerUtil.playSoundId(level, target, "minecraft:block.wool.place", 1.5f, 0.6f);
            // The hold starts at elapsed 0, which places and draws the net but deals no damage.
            holdTick(level, caster, v, trapped, lockedPos, props, target, knots, 0, duration);
        }, landTicks);
    }

    private void holdTick(ServerLevel level, LivingEntity caster, ParamValues v,
                          List<LivingEntity> trapped, Map<UUID, Vec3> lockedPos,
                          List<SpellVisualProp> props, Vec3 center, List<Vec3> knots,
                          int elapsed, int duration) {
        // The hold stops once elapsed passes duration, so it runs for duration + 1 ticks; with 100
        // that is elapsed 0 to 100, with hits at 20, 40, 60, 80 and 100. The props are removed on
        // the same path when the caster dies.
        if (elapsed > duration || !caster.m_6084_()) {
            props.forEach(SpellVisualProp::m_146870_);
            return;
        }
        ParticleOptions type = SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        String school = v.getString("school", "irons_spellbooks:nature");
        // Whole seconds since the net landed, used to grow the damage.
        int seconds = elapsed / 20;
        for (LivingEntity e : trapped) {
            if (!e.m_6084_()) continue;
            // Anchors exist for every entity in the snapshot, because both collections were built
            // from the same list.
            Vec3 anchor = lockedPos.get(e.m_20148_());
            // Snap the target back to its locked spot so it can't walk/fly off.
            e.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
            // Zero velocity is set and the entity is flagged so the client sees the teleport right
            // away.
            e.m_20256_(Vec3.f_82478_);
            e.f_19864_ = true;
            if (elapsed > 0 && elapsed % 20 == 0) {
                // The invulnerability timer is cleared so each barb hit lands even if the victim
                // was hurt recently.
                e.f_19802_ = 0;
                // Damage grows linearly: with the defaults 1.5 and 1.0, the hit at second 1 deals
                // 1.5, second 2 deals 2.5, and second 5 deals 5.5.
                float dmg = v.getFloat("damage", 1.5f) + v.getFloat("damageGrowth", 1.0f) * (seconds - 1);
                SpellMakerUtil.applyDamage(level, caster, caster, e, dmg, school, v);
                SpellMakerUtil.sendParticleBurst(level, e.m_20185_(), e.m_20186_() + 0.5, e.m_20189_(), v, type);
            }
        }
        // Redraw the net strands from the center to each knot.
        if (elapsed % 4 == 0) {
            // Starting at 1 skips the center, drawing six strands from knots[0] out to each ring
            // point, every 4 ticks.
            for (int i = 1; i < knots.size(); i++)
                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123790_,
                        knots.get(0).m_82520_(0, 0.3, 0), knots.get(i).m_82520_(0, 0.3, 0), 6);
        }
        if (elapsed > 0 && elapsed % 20 == 0)
            SpellMakerUtil.playSoundId(level, center, "minecraft:entity.player.hurt_sweet_berry_bush", 1.0f, 0.8f);
        // The next hold tick runs one tick later with elapsed + 1; all state travels through the
        // arguments rather than fields.
        DelayedTaskScheduler.schedule(() -> holdTick(level, caster, v, trapped, lockedPos,
                props, center, knots, elapsed + 1, duration), 1);
    }
}

/*
 * Lets the caster paint a trail of mines across the ground while aiming, then keeps the mines
 * armed and detonates them when enemies come near. cast places the first mine at the ground look
 * point and starts paintTick. paintTick reschedules itself every tick through DelayedTaskScheduler
 * and fills the gap between the last mine and the current look point with evenly spaced mines.
 * When painting ends, control passes once to armedTick, which also reschedules itself each tick
 * and checks each live mine for nearby enemies. All three steps share one mines list, and each
 * mine's spent flag is read and set by both armedTick and detonate, so a mine is removed and
 * exploded at most once.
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

/**
 * Painter's Mines — paint a line of mines along the ground where the caster looks.
 *
 * <p>Behaviour:
 * <ul>
 *   <li>Painting lasts up to {@code paintTicks}; crouching arms the mines early.</li>
 *   <li>Each tick, while the look point is at least {@code spacing} blocks away from
 *       the last placed mine, another mine is dropped {@code spacing} blocks further toward it.</li>
 *   <li>Hitting {@code maxMines} also stops painting.</li>
 *   <li>Once armed, each mine watches for enemies within {@code triggerRadius} for
 *       {@code armedTicks}. A triggered mine detonates; any mines inside its
 *       {@code chainRadius} also detonate in sequence.</li>
 * </ul>
 */
public class PaintersMinesSpellTemplate implements SpellMakerTemplate {

    /**
     * The one-element boolean array gives a mutable spent flag inside an otherwise immutable
     * record, and every scheduled callback holding this Mine sees the same flag.
     */
    private record Mine(SpellVisualProp prop, Vec3 pos, boolean[] spent) {}

    @Override public String id() { return "painters_mines"; }

    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }

    @Override public String displayName() { return "Painter's Mines"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:tnt", "Mine Visual"),
            ParamDef.particleParam("particle", "minecraft:smoke", "Armed Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("range", 20.0f, "Max Paint Distance"),
            ParamDef.intParam("paintTicks", 60, "Painting Time (ticks, crouch to arm early)"),
            ParamDef.floatParam("spacing", 2.5f, "Blocks Between Mines"),
            ParamDef.intParam("maxMines", 12, "Max Mines"),
            // Arming
            ParamDef.intParam("armedTicks", 400, "How Long Mines Stay Armed (ticks)"),
            ParamDef.floatParam("triggerRadius", 1.5f, "Trigger Radius"),
            // Detonation
            ParamDef.floatParam("blastRadius", 3.0f, "Blast Radius"),
            ParamDef.floatParam("blastDamage", 10.0f, "Blast Damage"),
            ParamDef.floatParam("chainRadius", 4.0f, "Chain Reaction Radius")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // Clamped to at least 1 so painting has a positive window; the same value is also passed
        // to placeMine as its now argument for every mine.
        final int paintTicks = Math.max(1, p.getInt("paintTicks", 60));
        final Vec3 start = DrawnSpellUtil.groundLookPoint(level, caster, p.getFloat("range", 20.0f));
        List<Mine> mines = new ArrayList<>();
        // The first mine goes at the starting look point, so the list is never empty when painting
        // begins and paintTick measures spacing from here.
        placeMine(level, p, mines, start, paintTicks);
        paintTick(level, caster, p, mines, start, 0, paintTicks);
    }

    private void placeMine(ServerLevel level, ParamValues p, List<Mine> mines, Vec3 pos, int now) {
        // Prop lifetime is now plus the armed window plus a 20-tick margin; with the defaults that
        // is 60 + 400 + 20 = 480 ticks, and because every caller passes paintTicks as now, every
        // mine gets the same lifetime.
        int ttl = now + Math.max(1, p.getInt("armedTicks", 400)) + 20;
        // The visual sits 0.2 blocks above the stored position, while the unraised pos is kept for
        // the trigger and chain distance checks.
        SpellVisualProp prop = SpellVisualProp.spawn(level, pos.m_82520_(0, 0.2, 0), p, "mainVisual", "minecraft:tnt", ttl);
        mines.add(new Mine(prop, pos, new boolean[]{false}));
        SpellMakerUtil.playSoundId(level, pos, "minecraft:block.wool.place", 0.8f, 1.2f);
    }

    private void paintTick(ServerLevel level, LivingEntity caster, ParamValues p, List<Mine> mines,
                           Vec3 lastPos, int elapsed, int paintTicks) {
        int maxMines = Math.max(1, p.getInt("maxMines", 12));
        // Painting stops when DrawnSpellUtil.finished reports true for this caster and elapsed
        // count, or when the mine cap is already reached.
        boolean cancelled = DrawnSpellUtil.finished(caster, elapsed, paintTicks) || mines.size() >= maxMines;
        if (cancelled) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.tnt.primed", 0.8f, 1.5f);
            // Arming starts at elapsed 0 in the same tick, with armedTicks clamped the same way
            // placeMine clamps it, so the armed window fits the prop lifetime budget.
            armedTick(level, caster, p, mines, 0, Math.max(1, p.getInt("armedTicks", 400)));
            return;
        }
        Vec3 cur = DrawnSpellUtil.groundLookPoint(level, caster, p.getFloat("range", 20.0f));
        // Clamped to at least 0.5 so every pass of the loop below advances the cursor and cannot
        // spin on a zero step.
        double spacing = Math.max(0.5, p.getFloat("spacing", 2.5f));
        Vec3 cursor = lastPos;
        // Steps from the last mine toward the look point in fixed spacing increments, so a fast
        // sweep can lay several mines in one tick. Example: with spacing 2.5 and the look point 6
        // blocks away, mines go at 2.5 and 5.0, and the remaining 1.0 carries into the next tick.
        // The cursor follows the unsnapped line while each mine is ground-snapped, so snapping
        // offsets never accumulate.
        while (mines.size() < maxMines && cursor.m_82554_(cur) >= spacing) {
            Vec3 next = cursor.m_82549_(cur.m_82546_(cursor).m_82541_().m_82490_(spacing));
            placeMine(level, p, mines, SpellMakerUtil.groundSnap(level, caster, next), paintTicks);
            cursor = next;
        }
        // A marker particle at the look point every fourth tick shows where the painting is aimed.
        if (elapsed % 4 == 0) {
            SpellParticles.send(level, ParticleTypes.f_175828_,
                cur.f_82479_, cur.f_82480_ + 0.2, cur.f_82481_, 2, 0.1, 0.1, 0.1, 0);
        }
        // Copied into an effectively final local so the lambda can capture it; if no mine was
        // placed this tick, the next tick measures from the same point again.
        Vec3 afterPos = cursor;
        DelayedTaskScheduler.schedule(() -> paintTick(level, caster, p, mines, afterPos, elapsed + 1, paintTicks), 1);
    }

    private void armedTick(ServerLevel level, LivingEntity caster, ParamValues p, List<Mine> mines,
                           int elapsed, int armedTicks) {
        // Records whether any mine was still unspent during this pass; once all are spent, the
        // method stops rescheduling itself.
        boolean anyAlive = false;
        float trigger = p.getFloat("triggerRadius", 1.5f);
        ParticleOptions glow = SpellMakerUtil.resolveParticle(
            p.getResourceLocation("particle", "minecraft:smoke"));
        for (Mine m : mines) {
            if (m.spent()[0]) continue;
            anyAlive = true;
            // When the armed window runs out, remaining mines are marked spent and their props
            // removed without exploding.
            if (elapsed >= armedTicks) {
                m.spent()[0] = true;
                m.prop().m_146870_();
                continue;
            }
            // Gentle pip of the glow particle so the player knows they're alive.
            if (glow != null && elapsed % 10 == 0) {
                SpellParticles.send(level, glow, m.pos().f_82479_, m.pos().f_82480_ + 0.4, m.pos().f_82481_,
                    1, 0.05, 0.05, 0.05, 0);
            }
            // Check trigger
            List<LivingEntity> close = DrawnSpellUtil.enemiesNear(level, caster, m.pos().m_82520_(0, 0.5, 0), trigger);
            // A mine with any enemy within triggerRadius of a point half a block above it
            // explodes; mines that detonate marks as spent are skipped later in this loop.
            if (!close.isEmpty()) {
                detonate(level, caster, p, mines, m);
            }
        }
        // Rescheduling uses strict less-than, so the last call is the one at elapsed ==
        // armedTicks, which expires the leftover mines and then stops.
        if (anyAlive && elapsed < armedTicks) {
            DelayedTaskScheduler.schedule(() -> armedTick(level, caster, p, mines, elapsed + 1, armedTicks), 1);
        }
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p,
                          List<Mine> mines, Mine start) {
        // This guard makes detonation happen once per mine: chained calls for a mine that already
        // exploded or expired do nothing.
        if (start.spent()[0]) return;
        start.spent()[0] = true;
        start.prop().m_146870_();
        Vec3 origin = start.pos();
        float blastR = p.getFloat("blastRadius", 3.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, origin, blastR)) {
            // Resetting the entity's invulnerability timer lets overlapping blasts from chained
            // mines each deal their damage.
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, p.getFloat("blastDamage", 10.0f), school, p);
            Vec3 knock = e.m_20182_().m_82546_(origin);
            // Knockback is horizontal only and is skipped when the entity stands almost exactly on
            // the mine (squared horizontal distance at most 1e-4), where normalizing gives no
            // usable direction. Otherwise the entity is pushed 0.6 outward and 0.4 up, and
            // hurtMarked is set so the velocity change reaches clients.
            if (knock.m_165925_() > 1.0e-4) {
                Vec3 dir = new Vec3(knock.f_82479_, 0, knock.f_82481_).m_82541_().m_82490_(0.6);
                e.m_5997_(dir.f_82479_, 0.4, dir.f_82481_);
                e.f_19864_ = true;
            }
        }
        SpellParticles.send(level, ParticleTypes.f_123813_,
            origin.f_82479_, origin.f_82480_ + 0.5, origin.f_82481_, 3, 0.6, 0.3, 0.6, 0);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.generic.explode", 0.9f, 1.2f);

        // Chain reaction — detonate any un-spent mines inside chainRadius after a short delay.
        double chainR = p.getFloat("chainRadius", 4.0f);
        // Each unspent mine within chainRadius gets its own detonation 4 ticks later, and those
        // detonations schedule their own neighbours, so a chain ripples outward in 4-tick steps. A
        // mine can be scheduled by several neighbours, but only the first call gets past the spent
        // guard.
        for (Mine m : mines) {
            if (m.spent()[0]) continue;
            if (m.pos().m_82554_(origin) > chainR) continue;
            DelayedTaskScheduler.schedule(() -> detonate(level, caster, p, mines, m), 4);
        }
    }
}

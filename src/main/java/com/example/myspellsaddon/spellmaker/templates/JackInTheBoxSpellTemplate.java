/*
 * Places a box prop on the ground near enemies and runs it as a loop that reschedules itself every
 * tick. cast spawns the box and calls tick with elapsed 0, and each tick schedules the next one
 * for one tick later until the lifetime runs out. Each pop interval, the box chimes and wobbles,
 * then punches the enemy nearest the box within reach. The punch is a fist prop that travels from
 * above the box to the target, and on arrival it damages the target and knocks it back and up.
 * Each scheduled closure captures the caster, values, box and spot, so they stay referenced until
 * the loop ends.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Jack-in-the-Box: a box periodically pops out a fist that punches the nearest enemy. */
public class JackInTheBoxSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "jack_in_the_box"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Jack-in-the-Box"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // parameter groups are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:jukebox", "Box Visual"),
                ParamDef.itemParam("fistVisual", "minecraft:piston", "Fist Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.intParam("lifetimeTicks", 400, "Lifetime (ticks)"),
                ParamDef.intParam("popIntervalTicks", 25, "Ticks Between Pops"),
                ParamDef.floatParam("reach", 5f, "Fist Reach"),
                ParamDef.floatParam("damage", 6f, "Punch Damage"),
                ParamDef.floatParam("launch", 0.9f, "Punch Launch Strength")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override reports that it handled the cast, nothing is spawned and no loop
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 spot = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 16f));
        // Clamping to at least 1 makes the first tick run past its stop check. With lifetime 1,
        // tick 0 runs and tick 1 ends the loop.
        int lifetime = Math.max(1, values.getInt("lifetimeTicks", 400));
        // The prop is given 5 ticks more than the loop, so the end of tick normally removes it
        // before its own lifetime expires.
        SpellVisualProp box = SpellVisualProp.spawn(level, spot.m_82520_(0, 0.4, 0), values, "mainVisual",
                "minecraft:jukebox", lifetime + 5);
        SpellMakerUtil.playSoundId(level, spot, "minecraft:block.wood.place", 1.0f, 1.0f);
        tick(level, caster, values, box, spot, 0, lifetime);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp box,
                      Vec3 spot, int elapsed, int lifetime) {
        // Both the timeout and the failed check call m_146870_ on the box before returning, so a
        // stopped loop never leaves the box behind.
        if (elapsed >= lifetime || !box.m_6084_()) { box.m_146870_(); return; }
        // The floor of 8 keeps pop - 8 from going negative. With the default 25, the chime plays
        // at cycle 17, the box wobbles through cycles 17 to 24, and the punch lands at cycle 0,
        // which is elapsed 25, 50 and so on.
        int pop = Math.max(8, values.getInt("popIntervalTicks", 25));
        int cycle = elapsed % pop;
        if (cycle == pop - 8) SpellMakerUtil.playSoundId(level, spot, "minecraft:block.note_block.chime", 0.8f, 1.6f);
        // wobble the box during the last 8 ticks before each pop
        if (cycle >= pop - 8) box.place(spot.m_82520_(0, 0.4, 0), new Vec3(Math.sin(elapsed * 1.5) * 0.3, 0, 1));
        // The elapsed > 0 test skips a punch on the tick the box appears. With the defaults of 400
        // and 25, punches land at 25 through 375, which is 15 in total. Elapsed 400 is cut off by
        // the stop check.
        if (cycle == 0 && elapsed > 0) {
            // The candidate with the smallest m_20238_ value against spot is picked. An empty
            // result gives null, and that cycle throws no fist.
            LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, spot, values.getFloat("reach", 5f)).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20238_(spot))).orElse(null);
            if (target != null) {
                Vec3 launch = spot.m_82520_(0, 0.9, 0);
                // The aim point sits 40% of the way up the target's m_20206_ value, above its
                // position.
                Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.4, 0);
                SpellVisualProp fist = SpellVisualProp.spawn(level, launch, values, "fistVisual", "minecraft:piston", 12);
                SpellMakerUtil.playSoundId(level, launch, "minecraft:block.piston.extend", 1.2f, 1.4f);
                // The fist covers launch to aim with 3 as its step argument. Each step redraws a
                // particle line from the launch point to the fist's current position.
                SpellFx.travel(level, fist, launch, aim, 3,
                        (pos, step) -> SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123797_, launch, pos, 4),
                        hit -> {
                            // The check on target is repeated at impact because the target can
                            // change while the fist is in flight.
                            if (target.m_6084_()) {
                                // clear invulnerability ticks so every punch lands
                                target.f_19802_ = 0;
                                SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 6f),
                                        values.getString("school", "irons_spellbooks:evocation"), values);
                                // Only the horizontal offset from the box to the target is kept,
                                // so the sideways push always points away from the box.
                                Vec3 from = new Vec3(target.m_20185_() - spot.f_82479_, 0, target.m_20189_() - spot.f_82481_);
                                // When the offset is within 1.0E-4 of zero, the direction is not
                                // normalized. This covers a target standing almost exactly over
                                // the spot.
                                Vec3 kb = from.m_82556_() > 1.0E-4 ? from.m_82541_().m_82490_(0.5) : Vec3.f_82478_;
                                // The launch value fills the vertical slot, so upward strength is
                                // set directly, while the horizontal part is 0.5 in the away
                                // direction.
                                target.m_20334_(kb.f_82479_, values.getFloat("launch", 0.9f), kb.f_82481_);
                                target.f_19864_ = true;
                            }
                            // The impact sound plays even when the target check above fails.
                            SpellMakerUtil.playSoundId(level, hit, "minecraft:entity.player.attack.knockback", 1.2f, 1.2f);
                        });
            }
        }
        // Each step of the loop goes through the scheduler rather than direct recursion, so the
        // call stack does not grow over the box's lifetime.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, box, spot, elapsed + 1, lifetime), 1);
    }
}

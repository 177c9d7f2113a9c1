/*
 * Picks a ground point near enemies and scatters a number of marked spots around it. The marks
 * flash for a fuse period, and then a prop drops onto each one from 16 blocks up. One randomly
 * chosen mark gets the jackpot visual and a large configurable explosion, and the rest get a small
 * fixed-radius explosion. cast does all the work up front by scheduling the flash tasks and then
 * one drop task at the fuse delay. These tasks share the spots list and the jackpot index, and
 * neither changes after scheduling.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Jackpot Strike: marked spots flash on the ground, then blocks drop on them; one is the jackpot. */
public class JackpotStrikeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "jackpot_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Jackpot Strike"; }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // parameter groups are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Consolation Drop Visual"),
                ParamDef.itemParam("jackpotVisual", "minecraft:gold_block", "Jackpot Drop Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.intParam("markCount", 6, "Marked Spots"),
                ParamDef.floatParam("spread", 6f, "Spread Radius"),
                ParamDef.intParam("fuseTicks", 30, "Flash Time Before the Drop (ticks)"),
                ParamDef.floatParam("smallDamage", 4f, "Consolation Damage"),
                ParamDef.floatParam("jackpotDamage", 30f, "Jackpot Damage"),
                ParamDef.floatParam("jackpotRadius", 4f, "Jackpot Radius")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:wax_off"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24f));
        // The mark count is clamped to 1 through 16, which also keeps the bound passed to
        // m_188503_ below positive.
        int marks = Math.max(1, Math.min(16, values.getInt("markCount", 6)));

        List<Vec3> spots = new ArrayList<>();
        for (int i = 0; i < marks; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            // The distance is the square root of a random draw times the spread. For example, a
            // draw of 0.25 with spread 6 gives 0.5 × 6 = 3 blocks from the center.
            double dist = Math.sqrt(level.f_46441_.m_188500_()) * values.getFloat("spread", 6f);
            // The candidate is raised by 1 before groundSnap places it on the ground.
            spots.add(SpellMakerUtil.groundSnap(level, caster, center.m_82520_(Math.cos(angle) * dist, 1, Math.sin(angle) * dist)));
        }
        // The jackpot is chosen by index into spots, so exactly one drop in the loop below has win
        // set.
        int jackpot = level.f_46441_.m_188503_(marks);

        // the tell: every mark flashes during the fuse
        int fuse = Math.max(1, values.getInt("fuseTicks", 30));
        // A flash fires every 5 ticks starting at 0. With fuse 30 that is ticks 0, 5, …, 25, six
        // flashes. With fuse 1 there is a single flash at 0, so the drop at fuse always comes
        // after the last flash.
        for (int t = 0; t < fuse; t += 5) {
            DelayedTaskScheduler.schedule(() -> {
                for (Vec3 spot : spots) SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_175829_, spot, 0.9, 8);
            }, t);
        }

        // The school is read once at cast time, and every drop's closure uses that value.
        String school = values.getString("school", "irons_spellbooks:evocation");
        DelayedTaskScheduler.schedule(() -> {
            for (int i = 0; i < spots.size(); i++) {
                Vec3 spot = spots.get(i);
                boolean win = i == jackpot;
                Vec3 sky = spot.m_82520_(0, 16, 0);
                SpellVisualProp prop = win
                        ? SpellVisualProp.spawn(level, sky, values, "jackpotVisual", "minecraft:gold_block", 20)
                        : SpellVisualProp.spawn(level, sky, values, "mainVisual", "minecraft:iron_block", 20);
                // No per-step callback is passed, so the fall draws nothing along the way, and the
                // explosion happens in the hit callback.
                SpellFx.travel(level, prop, sky, spot, 8, null, hit -> {
                    if (win) {
                        // The jackpot uses the configurable radius and damage with a final
                        // argument of 1.0. Consolation drops use a fixed radius of 1.5 and 0.2.
                        SpellFx.explode(level, caster, values, hit, values.getFloat("jackpotRadius", 4f),
                                values.getFloat("jackpotDamage", 30f), school, 1.0);
                        SpellMakerUtil.playSoundId(level, hit, "minecraft:entity.player.levelup", 1.5f, 0.8f);
                    } else {
                        SpellFx.explode(level, caster, values, hit, 1.5, values.getFloat("smallDamage", 4f), school, 0.2);
                    }
                });
            }
        }, fuse);
    }
}

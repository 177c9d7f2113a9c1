/*
 * Runs a control spell that traps enemies in a loop: it marks a ground ring near an enemy and a
 * matching ring higher up, and sends each trapped enemy from the ground ring up under the upper
 * ring so it falls back down. cast picks the ground center once, then starts a chain of tick calls
 * that reschedules itself one tick later until the duration runs out. A map made in cast is passed
 * to every tick of the chain and records the tick of each enemy's last loop. That map limits each
 * enemy to one loop per 5 ticks and charges damage only from its second loop on.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class FallLoopSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "fall_loop";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONTROL;
    }

    @Override
    public String displayName() {
        return "Fall Loop";
    }

    @Override
    public List<ParamDef> params() {
        // The list is wrapped in an ArrayList because List.of is immutable and the shared
        // parameter groups are appended below.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0F, "Range"),
                ParamDef.floatParam("radius", 2.5F, "Portal Radius"),
                ParamDef.floatParam("dropHeight", 10.0F, "Sky Portal Height"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.floatParam("loopDamage", 3.0F, "Damage per Loop"),
                ParamDef.floatParam("maxHealth", 200.0F, "Can't Trap Enemies With More Max Health Than This")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports that it handled the cast, the cast ends here and
        // no rings are made.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The center is resolved only once, so every tick of the chain uses this fixed point even
        // if enemies move away.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24.0F));
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.end_portal.spawn", 0.6F, 1.6F);

        // This map belongs to this one cast's chain and is never pruned, so an enemy stays in it
        // until the chain ends.
        Map<LivingEntity, Integer> lastLoopTick = new HashMap<>();
        // The duration is clamped to at least 1, so a value of 0 or less still runs one tick (0
        // becomes 1).
        tick(level, caster, values, center, lastLoopTick, 0, Math.max(1, values.getInt("durationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      Map<LivingEntity, Integer> lastLoopTick, int tickIndex, int maxTicks) {
        // tickIndex starts at 0, so the chain runs for tickIndex 0 through maxTicks - 1, which is
        // maxTicks calls in all.
        if (tickIndex >= maxTicks) return;

        double radius = values.getFloat("radius", 2.5F);
        // The upper point is straight above the center, so a center at y 64 with dropHeight 10
        // gives an upper point at y 74.
        Vec3 skyPoint = center.m_82520_(0.0, values.getFloat("dropHeight", 10.0F), 0.0);

        // Both rings are redrawn only on every third tick (0, 3, 6, …) rather than on every tick.
        if (tickIndex % 3 == 0) {
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123789_, center.m_82520_(0.0, 0.05, 0.0), radius, 24);
            SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123760_, skyPoint, radius, 24);
        }

        float maxHealth = values.getFloat("maxHealth", 200.0F);
        // The search uses a radius 0.5 wider than the ring, raised 0.5 above the center, and the
        // checks below then apply the exact horizontal circle.
        List<LivingEntity> enemies = DrawnSpellUtil.enemiesNear(level, caster, center.m_82520_(0.0, 0.5, 0.0), radius + 0.5);
        for (LivingEntity enemy : enemies) {
            double dx = enemy.m_20185_() - center.f_82479_;
            double dz = enemy.m_20189_() - center.f_82481_;
            if (dx * dx + dz * dz > radius * radius) continue;          // horizontal distance check
            if (enemy.m_20186_() > center.f_82480_ + 0.6) continue;     // ignore anyone floating high above
            if (enemy.m_21233_() > maxHealth) continue;                 // can't trap enemies with high max health

            Integer lastTick = lastLoopTick.get(enemy);
            // For example, an enemy looped at tick 10 is skipped on ticks 11–14 and can loop again
            // from tick 15.
            if (lastTick != null && tickIndex - lastTick < 5) continue; // at most one loop every 5 ticks per enemy

            lastLoopTick.put(enemy, tickIndex);

            Vec3 motion = enemy.m_20184_();
            // The new y is the upper point's y minus m_20206_() minus 0.2, so an upper y of 74 and
            // a value of 1.8 give y 72.0, with x and z unchanged.
            enemy.m_6021_(enemy.m_20185_(), skyPoint.f_82480_ - enemy.m_20206_() - 0.2, enemy.m_20189_());
            // Horizontal motion is cut to 30%, and vertical motion is forced to at least 0.5
            // downward: a vertical value of 0.2 becomes -0.5, while -1.0 stays -1.0.
            enemy.m_20334_(motion.f_82479_ * 0.3, Math.min(motion.f_82480_, -0.5), motion.f_82481_ * 0.3);
            enemy.f_19789_ = 0.0F;
            enemy.f_19864_ = true;

            // The first loop of an enemy only moves it; damage is applied only when an earlier
            // loop is already in the map.
            if (lastTick != null) {
                enemy.f_19802_ = 0; // reset invulnerability so repeated loop damage lands
                SpellMakerUtil.applyDamage(level, caster, caster, enemy,
                        values.getFloat("loopDamage", 3.0F),
                        values.getString("school", "irons_spellbooks:ender"), values);
            }
            SpellMakerUtil.playSoundId(level, skyPoint, "minecraft:entity.enderman.teleport", 0.6F, 1.6F);
        }

        // The chain reschedules itself every tick even when no enemy is inside, and it stops only
        // at the tickIndex limit.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, center, lastLoopTick, tickIndex + 1, maxTicks), 1);
    }
}

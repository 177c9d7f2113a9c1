/*
 * Curses every enemy found around an aimed ground point, then runs a per-tick loop that drops a
 * lingering damage patch each time a cursed enemy moves far enough from where its last patch fell.
 * cast gathers the cursed enemies with their starting positions and starts tick at age 0. Each
 * tick call receives the same position map, patch list and spawn-age map, adds patches while the
 * curse lasts, expires and pulses existing ones, and reschedules itself one tick later. The loop
 * outlives the curse until its last patch has expired.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blight curse:
 * - Cursed: all enemies within the curse radius of the target point
 * - They leave a trail of blight patches as they move; patches linger for patchTicks and pulse damage
 */
public class BlightTrailSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "blight_trail"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Blight Trail"; }

    /**
     * Template-specific parameters come first, then the shared damage-over-time set, one particle
     * slot and the common spell-only entries; cast and tick read these keys back with matching
     * defaults.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:brown_mushroom", "Blight Patch Visual"),
                ParamDef.particleParam("particle", "minecraft:mycelium", "Blight Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.floatParam("radius", 5f, "Curse Radius"),
                ParamDef.intParam("curseTicks", 240, "Curse Duration (ticks)"),
                ParamDef.floatParam("dropSpacing", 1.5f, "Blocks Moved Per Patch"),
                ParamDef.intParam("patchTicks", 80, "Patch Lifetime (ticks)"),
                ParamDef.floatParam("patchRadius", 1.2f, "Patch Radius"),
                ParamDef.floatParam("patchDamage", 1.5f, "Patch Damage (every half second)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:mycelium"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override applies, it replaces this template's behaviour entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("range", 24f));
        // Maps each cursed enemy to the point where its next patch will drop; the enemy must move
        // dropSpacing away from that point to drop one.
        Map<LivingEntity, Vec3> last = new HashMap<>();
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, origin, v.getFloat("radius", 5f)))
            last.put(e, e.m_20182_());
        // No enemies near the point means no sound and no loop.
        if (last.isEmpty()) return;

        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.fungus.place", 1.2f, 0.6f);
        // curseTicks is floored at 1, so even a setting of 0 runs one tick of patch dropping at
        // age 0.
        tick(level, caster, v, last, new ArrayList<>(), new java.util.HashMap<>(), 0,
                Math.max(1, v.getInt("curseTicks", 240)));
    }

    /**
     * Patch is also the key of the spawn-age map, and it remembers the enemy that dropped it so
     * that enemy's own patches skip it.
     */
    private record Patch(SpellVisualProp prop, Vec3 pos, LivingEntity carrier) {}

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      Map<LivingEntity, Vec3> last, List<Patch> patches, Map<Patch, Integer> spawnTick,
                      int age, int total) {
        // Enemies that fail the liveness check stop dropping patches, but patches they already
        // dropped stay until they expire.
        last.keySet().removeIf(e -> !e.m_6084_());
        int patchTicks = Math.max(1, v.getInt("patchTicks", 80));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:mycelium"));
        if (age < total) {
            // Spacing is floored at 0.5 blocks, so a zero or tiny setting cannot make a patch drop
            // on nearly every tick.
            double spacing = Math.max(0.5, v.getFloat("dropSpacing", 1.5f));
            for (Map.Entry<LivingEntity, Vec3> en : last.entrySet()) {
                LivingEntity t = en.getKey();
                // Example with spacing 1.5: an enemy 1.0 block from its stored point drops
                // nothing; at 1.6 blocks a patch drops at the stored (old) point, and the stored
                // point then moves to where the enemy now stands.
                if (t.m_20182_().m_82554_(en.getValue()) >= spacing) {
                    Vec3 dropAt = SpellMakerUtil.groundSnap(level, caster, en.getValue());
                    // The visual is given patchTicks plus 5 ticks of life, so it outlasts the
                    // moment the loop removes it explicitly.
                    Patch patch = new Patch(SpellVisualProp.spawn(level, dropAt.m_82520_(0, 0.1, 0), v, "mainVisual",
                                    "minecraft:brown_mushroom", patchTicks + 5),
                            dropAt, t);
                    patches.add(patch);
                    spawnTick.put(patch, age);
                    en.setValue(t.m_20182_());
                }
            }
        }

        float radius = v.getFloat("patchRadius", 1.2f);
        String school = v.getString("school", "irons_spellbooks:nature");
        // Iterates over a copy because expired patches are removed from the list inside the loop.
        for (Patch p : new ArrayList<>(patches)) {
            // With patchTicks 80, a patch dropped at age 10 is removed on the tick with age 90.
            if (age - spawnTick.get(p) >= patchTicks) {
                p.prop().m_146870_();
                patches.remove(p);
                spawnTick.remove(p);
                continue;
            }
            if (particle != null && age % 6 == 0) {
                SpellParticles.send(level, particle, p.pos().f_82479_, p.pos().f_82480_ + 0.1, p.pos().f_82481_,
                        2, 0.4, 0.05, 0.4, 0.0);
            }
            if (age % 10 == 0) {  // pulse damage twice a second
                // Enemies are searched around a point half a block above the patch's ground
                // position.
                for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster,
                        p.pos().m_82520_(0, 0.5, 0), radius)) {
                    // An enemy is never hurt by its own patches, but it is hurt by patches other
                    // cursed enemies dropped.
                    if (t == p.carrier()) continue;
                    // Clearing the hurt-immunity timer lets each pulse land even if the target was
                    // just hit, for example by an overlapping patch in the same tick.
                    t.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, t,
                            v.getFloat("patchDamage", 1.5f), school, v);
                }
            }
        }
        // The same collections pass into the next call. With curseTicks 240 and patchTicks 80, a
        // patch dropped at age 239 expires at age 319, so the loop can run for 320 ticks.
        if (age < total || !patches.isEmpty())
            DelayedTaskScheduler.schedule(() -> tick(level, caster, v, last, patches, spawnTick, age + 1, total), 1);
    }
}

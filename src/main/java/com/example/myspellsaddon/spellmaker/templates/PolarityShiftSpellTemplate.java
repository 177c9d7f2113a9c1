/*
 * Splits nearby entities into two alternating charge groups. For a set duration, opposite charges
 * pull toward each other and take damage for each opposite within arc range. cast gathers,
 * shuffles and assigns charges once. tick then runs every game tick through DelayedTaskScheduler,
 * reusing the same faction map and pruning entities that fail m_6084_ before anything else.
 * Pulling happens every tick, while damage, arc lines and the charge sound happen only on check
 * ticks. The loop ends when the caster fails m_6084_, the duration runs out or the map is empty.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class PolarityShiftSpellTemplate implements SpellMakerTemplate {
    /**
     * These dust colors mark the two charges above each entity's head: red for the true side and
     * blue for the false side.
     */
    private static final DustParticleOptions POSITIVE = new DustParticleOptions(new Vector3f(1.0f, 0.15f, 0.15f), 1.2f);
    private static final DustParticleOptions NEGATIVE = new DustParticleOptions(new Vector3f(0.2f, 0.4f, 1.0f), 1.2f);

    @Override public String id() { return "polarity_shift"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Polarity Shift"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:electric_spark", "Arc Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.floatParam("radius", 14.0f, "Radius Around the Caster to Charge Enemies"),
            ParamDef.intParam("durationTicks", 160, "Charge Duration (ticks)"),
            ParamDef.intParam("checkIntervalTicks", 10, "Ticks Between Arc Checks"),
            ParamDef.floatParam("arcRadius", 4.0f, "Arc Range Between Opposite Charges"),
            ParamDef.floatParam("arcDamage", 4.0f, "Damage Per Opposite Charge in Range"),
            ParamDef.boolParam("attractOpposites", true, "Pull Opposite Charges Together"),
            ParamDef.floatParam("attractStrength", 0.05f, "Pull Strength")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        List<LivingEntity> chosen = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), p.getFloat("radius", 14.0f), caster);
        // At least two entities are needed to form an opposite pair; with fewer, there is no sound
        // and no loop.
        if (chosen.size() < 2) return;
        // Shuffling with a seed from the level's random source stops the grouping from following
        // the gather order. Alternating by index then splits the group evenly, with any extra
        // going to the true side, so 5 entities give 3 true and 2 false.
        Collections.shuffle(chosen, new Random(level.f_46441_.m_188505_()));
        Map<LivingEntity, Boolean> faction = new HashMap<>();
        for (int i = 0; i < chosen.size(); i++) faction.put(chosen.get(i), i % 2 == 0);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.lightning_bolt.impact", 1.0f, 1.6f);
        // The duration is floored at 1, so the loop runs at least once.
        tick(level, caster, p, faction, 0, Math.max(1, p.getInt("durationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Map<LivingEntity, Boolean> faction, int tick, int maxTicks) {
        // Removal changes the shared map, so dropped entities never return, and new entities are
        // never added after cast.
        faction.keySet().removeIf(e -> !e.m_6084_());
        if (!caster.m_6084_() || tick >= maxTicks || faction.isEmpty()) return;
        // Charge markers are refreshed every 4 ticks.
        if (tick % 4 == 0) {
            for (Map.Entry<LivingEntity, Boolean> entry : faction.entrySet()) {
                LivingEntity e = entry.getKey();
                SpellParticles.send(level, entry.getValue() ? POSITIVE : NEGATIVE, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.4, e.m_20189_(), 3, 0.15, 0.1, 0.15, 0.0);
            }
        }
        float arcRadius = p.getFloat("arcRadius", 4.0f);
        boolean attract = p.getBoolean("attractOpposites", true);
        float pull = p.getFloat("attractStrength", 0.05f);
        // Check ticks fall where tick is a multiple of the interval. With interval 10 and duration
        // 160, that is 16 checks: ticks 0 to 150.
        boolean checkArcs = tick % Math.max(1, p.getInt("checkIntervalTicks", 10)) == 0;
        float arcDamage = p.getFloat("arcDamage", 4.0f);
        String school = p.getString("school", "irons_spellbooks:lightning");
        ParticleOptions arcParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:electric_spark"));

        // Iterating a copy of the keys keeps the loops independent of the map; the map is only
        // read during this pass.
        List<LivingEntity> alive = new ArrayList<>(faction.keySet());
        for (int i = 0; i < alive.size(); i++) {
            LivingEntity a = alive.get(i);
            int allies = 0;
            for (LivingEntity b : alive) {
                // Self and same-charge pairs are skipped, so each opposite pair is visited once
                // from each side. Each side moves only itself and counts the other.
                if (a == b || faction.get(a).equals(faction.get(b))) continue;
                double distance = a.m_20270_(b);
                // The pull applies only beyond 1 block and within three times arcRadius (12 by
                // default). It is a flat x/z unit vector scaled by pull, and pulls from several
                // opposites add together.
                if (attract && distance > 1.0 && distance < arcRadius * 3.0f) {
                    Vec3 toward = new Vec3(b.m_20185_() - a.m_20185_(), 0, b.m_20189_() - a.m_20189_()).m_82541_().m_82490_(pull);
                    a.m_20256_(a.m_20184_().m_82520_(toward.f_82479_, 0, toward.f_82481_));
                    a.f_19864_ = true;
                }
                // allies counts opposite charges within arcRadius. The arc line is drawn only from
                // the true side, so each pair is drawn once.
                if (checkArcs && distance <= arcRadius) {
                    allies++;
                    if (faction.get(a)) SpellMakerUtil.spawnParticleLine(level, arcParticle,
                        a.m_20182_().m_82520_(0, a.m_20206_() * 0.5, 0),
                        b.m_20182_().m_82520_(0, b.m_20206_() * 0.5, 0), 8);
                }
            }
            // Damage scales with the count: three opposites in range at the default 4.0 deal 12.
            if (allies > 0) {
                a.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, a, arcDamage * allies, school, p);
            }
        }
        // The charge sound plays at the caster on every check tick, whether or not any arc landed.
        if (checkArcs) SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.respawn_anchor.charge", 0.4f, 1.8f);
        // The same faction map is passed to the next tick, one tick later.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, faction, tick + 1, maxTicks), 1);
    }
}

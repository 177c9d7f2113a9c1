/*
 * Casting picks a centre one block above the aimed ground point, gives each shard its own tumble
 * rate and bob phase, and starts a tick that reschedules itself until the duration ends. Each tick
 * spaces the shards evenly around a horizontal orbit whose angle advances by orbitSpeed. It builds
 * each shard's tetrahedron through WireframeSpellUtil.place and draws its edges. Nearby living
 * entities are gathered once per tick, then each shard damages those whose body middle lies within
 * its hit radius. The per-shard arrays and one cooldown map per shard are made in cast and passed
 * through every rescheduled call.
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Vortex Shard Ring — small tetrahedral shards circle a point at the aimed spot, each tumbling on
 * its own and bobbing at its own height. Each shard is a hazard of its own: anything within its hit
 * radius takes damage, once per cooldown per entity.
 */
public class VortexShardRingSpellTemplate implements SpellMakerTemplate {

    /** A tetrahedron: one shard's shape. */
    private static final double[][] SHARD_VERTS = {
            {1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};
    /**
     * These index pairs join every pair of the four corners in SHARD_VERTS, and each edge is 2√2
     * long in unit space.
     */
    private static final int[][] SHARD_EDGES = {
            {0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}};
    /**
     * Caps shardCount, and with it the number of cooldown maps and hit checks per tick.
     */
    private static final int MAX_SHARDS = 24;

    @Override public String id() { return "vortex_shard_ring"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Vortex Shard Ring"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("shardParticle", "minecraft:crit", "Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.intParam("shardCount", 8, "Number of Shards (max " + MAX_SHARDS + ")"),
                ParamDef.floatParam("orbitRadius", 3.5f, "Orbit Radius"),
                ParamDef.floatParam("orbitSpeed", 6f, "Orbit Speed (deg/tick)"),
                ParamDef.floatParam("shardSize", 0.5f, "Shard Size"),
                ParamDef.floatParam("shardHitRadius", 1.0f, "Shard Hit Radius"),
                ParamDef.floatParam("shardDamage", 3f, "Damage Per Shard Hit"),
                ParamDef.intParam("durationTicks", 140, "Duration (ticks)"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 16f)).m_82520_(0, 1.0, 0);
        // Clamped to the range 1 to 24: 0 becomes 1, and 40 becomes 24.
        int count = Math.min(MAX_SHARDS, Math.max(1, p.getInt("shardCount", 8)));
        // Each shard gets its own tumble rate and bob phase so they do not move in lockstep.
        double[] tumble = new double[count];
        double[] bob = new double[count];
        for (int i = 0; i < count; i++) {
            // Used as degrees per tick; tick converts it with Math.toRadians.
            tumble[i] = 4 + level.f_46441_.m_188500_() * 10;
            // A phase offset in radians, added inside the sine that drives each shard's bob in
            // tick.
            bob[i] = level.f_46441_.m_188500_() * Math.PI * 2;
        }
        // One cooldown map per shard: two different shards may each hit the same target.
        List<Map<UUID, Integer>> hitTimes = new ArrayList<>();
        for (int i = 0; i < count; i++) hitTimes.add(new HashMap<>());
        // The duration floors at 1 tick.
        tick(level, caster, p, center, tumble, bob, hitTimes, 0, Math.max(1, p.getInt("durationTicks", 140)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, double[] tumble,
                      double[] bob, List<Map<UUID, Integer>> hitTimes, int elapsed, int duration) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        // The count comes from the array length, so shardCount is fixed at cast time even though
        // the other params are read again each tick.
        int count = tumble.length;
        double orbit = Math.max(0.5f, p.getFloat("orbitRadius", 3.5f));
        double size = Math.max(0.1f, p.getFloat("shardSize", 0.5f));
        double hitRadius = Math.max(0.1f, p.getFloat("shardHitRadius", 1.0f));
        // The orbit angle is linear in elapsed. At 6 degrees per tick the ring turns once every 60
        // ticks.
        double base = Math.toRadians(elapsed * p.getFloat("orbitSpeed", 6f));
        int cooldown = Math.max(0, p.getInt("hitCooldownTicks", 10));
        float damage = p.getFloat("shardDamage", 3f);
        String school = p.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("shardParticle", "minecraft:crit"));
        // One gather serves all shards. Orbit plus hit radius plus 2 covers any shard's reach,
        // including the 0.6 bob; the defaults give 3.5 + 1.0 + 2.0 = 6.5.
        List<LivingEntity> candidates = WireframeSpellUtil.near(level, caster, center, orbit + hitRadius + 2.0);
        for (int i = 0; i < count; i++) {
            // Shards are spaced evenly, so 8 shards sit 45 degrees apart.
            double a = base + Math.PI * 2 * i / count;
            // The height bobs up to 0.6 above or below the centre at 0.15 radians per tick, a
            // period of about 42 ticks, offset per shard.
            Vec3 pos = center.m_82520_(Math.cos(a) * orbit, Math.sin(elapsed * 0.15 + bob[i]) * 0.6, Math.sin(a) * orbit);
            double spin = Math.toRadians(elapsed * tumble[i]);
            // Pitch and roll follow the yaw at 0.7 and 0.3 of its angle. Size scales the unit
            // tetrahedron, whose corners sit √3 times size from pos.
            Vec3[] pts = WireframeSpellUtil.place(SHARD_VERTS, pos, size, spin, spin * 0.7, spin * 0.3);
            WireframeSpellUtil.drawEdges(level, particle, pts, SHARD_EDGES, 2);
            List<LivingEntity> touching = new ArrayList<>();
            for (LivingEntity e : candidates) {
                // Distance is measured from the body middle to the shard's centre, not to its
                // edges.
                if (WireframeSpellUtil.middle(e).m_82554_(pos) <= hitRadius) touching.add(e);
            }
            // Each shard has its own map, so one entity can be hit by two shards in the same tick.
            WireframeSpellUtil.hitAll(level, caster, p, touching, hitTimes.get(i), elapsed, cooldown, damage, school);
        }
        // The arrays and maps are carried forward unchanged, so tumble, bob and cooldowns persist
        // across ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, center, tumble, bob, hitTimes, elapsed + 1, duration), 1);
    }
}

package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Prism Ricochet — a bolt flies along the look direction; each time it strikes a block it reflects
 * off the surface and splits into several bolts fanned around the reflected direction. Splitting
 * stops after the set number of generations and the bolt count is capped; every bolt hits each
 * entity on its path once and fades after its range.
 */
public class PrismRicochetSpellTemplate implements SpellMakerTemplate {

    /** Hard limit on bolts alive at once across the whole cast. */
    private static final int MAX_BOLTS = 64;

    /**
     * Prism Ricochet: bolts are stepped once per tick, and alive counts the bolts in flight across
     * the whole cast.
     */
    @Override public String id() { return "prism_ricochet"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Prism Ricochet"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:end_rod", "Bolt Particle"),
                ParamDef.particleParam("splitParticle", "minecraft:firework", "Split Flash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("boltSpeed", 1.5f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("boltRange", 24f, "Range Per Bolt"),
                ParamDef.intParam("splitCount", 3, "Bolts Per Split"),
                ParamDef.floatParam("splitSpreadDegrees", 35f, "Split Fan Width (degrees)"),
                ParamDef.intParam("maxGenerations", 3, "Max Splits Deep"),
                ParamDef.floatParam("damage", 4f, "Damage Per Bolt Hit"),
                ParamDef.floatParam("hitRadius", 0.6f, "Bolt Hit Width")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.amethyst_block.hit", 1.0f, 1.4f);
        // A one-element array lets every scheduled bolt share and update the same count. It starts
        // at 1 for the first bolt.
        int[] alive = {1};
        fly(level, caster, p, SpellMakerUtil.castOrigin(caster), caster.m_20154_().m_82541_(), 0.0, 0, alive, new HashSet<>());
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 pos, Vec3 dir, double travelled,
                     int generation, int[] alive, Set<LivingEntity> hit) {
        double range = Math.max(1f, p.getFloat("boltRange", 24f));
        // Every way a bolt ends, here or by splitting, decrements alive exactly once.
        if (!caster.m_6084_() || travelled >= range) {
            alive[0]--;
            return;
        }
        double speed = Math.max(0.2f, p.getFloat("boltSpeed", 1.5f));
        Vec3 next = pos.m_82549_(dir.m_82490_(speed));
        HitResult block = level.m_45547_(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Only a block hit that carries a face counts as a strike; anything else lets the bolt fly
        // its full step.
        boolean struck = block.m_6662_() == HitResult.Type.BLOCK && block instanceof BlockHitResult;
        Vec3 end = struck ? block.m_82450_() : next;

        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:end_rod"));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, end, 3);
        float damage = p.getFloat("damage", 4f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, pos, end, caster, Math.max(0.1f, p.getFloat("hitRadius", 0.6f)))) {
            // Each bolt has its own hit set; split bolts start fresh, so one target can be hit by
            // several generations.
            if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
        }
        // Only the distance to the wall is counted. Children inherit this total, so boltRange caps
        // the whole chain of bounces, not each bolt.
        double moved = travelled + pos.m_82554_(end);
        if (struck) {
            Vec3 normal = Vec3.m_82528_(((BlockHitResult) block).m_82434_().m_122436_());
            // Reflect: d - 2(d.n)n, then step off the wall so the next clip does not start inside it.
            Vec3 reflected = dir.m_82546_(normal.m_82490_(2 * dir.m_82526_(normal))).m_82541_();
            Vec3 from = end.m_82549_(normal.m_82490_(0.05));
            split(level, caster, p, from, reflected, normal, moved, generation, alive);
            return;
        }
        // The unclipped step end is safe to continue from here, because this branch is only
        // reached when nothing was struck.
        DelayedTaskScheduler.schedule(() -> fly(level, caster, p, next, dir, moved, generation, alive, hit), 1);
    }

    private void split(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 reflected, Vec3 normal,
                       double moved, int generation, int[] alive) {
        int maxGen = Math.max(0, p.getInt("maxGenerations", 3));
        // Once maxGenerations is reached each bounce yields one bolt: it keeps reflecting without
        // splitting, and its generation stops increasing.
        int count = generation < maxGen ? Math.max(1, p.getInt("splitCount", 3)) : 1;
        // The bolt that hit is replaced by its children; past the cap the extras are dropped.
        alive[0]--;
        // This keeps alive at or below MAX_BOLTS while always leaving at least one child. Example:
        // with 62 alive after the decrement and splitCount 3, only 2 children are made.
        count = Math.max(1, Math.min(count, MAX_BOLTS - alive[0]));
        ParticleOptions flash = SpellMakerUtil.resolveParticle(p.getResourceLocation("splitParticle", "minecraft:firework"));
        if (flash != null && count > 1) SpellMakerUtil.spawnParticleRing(level, flash, from, 0.4, 8);
        if (count > 1) SpellMakerUtil.playSoundId(level, from, "minecraft:block.amethyst_block.break", 0.6f, 1.6f);
        double spread = Math.toRadians(p.getFloat("splitSpreadDegrees", 35f));
        int nextGen = count > 1 ? generation + 1 : generation;
        // The turning axis is the wall's normal less its part along the reflected direction, so
        // the fan is splitSpreadDegrees wide and runs along the wall however steep the hit; a bolt
        // coming straight back off the wall turns about an axis lying in the wall.
        Vec3 axis = normal.m_82546_(reflected.m_82490_(normal.m_82526_(reflected)));
        if (axis.m_82556_() < 1.0E-6) axis = Math.abs(normal.f_82480_) > 0.5 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        axis = axis.m_82541_();
        for (int i = 0; i < count; i++) {
            // Children fan around the reflected direction, turning about that axis.
            double offset = count == 1 ? 0 : -spread / 2 + spread * i / (count - 1);
            Vec3 dir = rotateAbout(reflected, axis, offset);
            // The count goes up when a child is scheduled, not when it first flies, so the cap in
            // a later split already sees it.
            alive[0]++;
            DelayedTaskScheduler.schedule(() -> fly(level, caster, p, from, dir, moved, nextGen, alive, new HashSet<>()), 1);
        }
    }

    /** Rodrigues rotation of {@code v} about the unit axis {@code k} by {@code angle} radians. */
    private static Vec3 rotateAbout(Vec3 v, Vec3 k, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        // v·cosθ + (k×v)·sinθ + k(k·v)(1 − cosθ). The result is renormalised, so repeated bounces
        // do not drift from unit length.
        return v.m_82490_(c).m_82549_(k.m_82537_(v).m_82490_(s)).m_82549_(k.m_82490_(k.m_82526_(v) * (1 - c))).m_82541_();
    }
}

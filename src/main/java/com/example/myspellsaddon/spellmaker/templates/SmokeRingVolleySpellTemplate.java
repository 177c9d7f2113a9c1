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
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A volley of smoke-bead rings (three by default) blows forward, each ring
 * expanding as it travels. Travels the full range no matter what it hits; each
 * ring damages and shoves targets within its band, and blinds them for 1.5s. */
public class SmokeRingVolleySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "smoke_ring_volley"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Smoke Ring Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                // .itemParam(key, default, label) — items stored as registry IDs.
                ParamDef.itemParam("mainVisual", "minecraft:gray_wool", "Ring Bead Visual"),
                // .particleParam(key, default, label) — drawn particle type.
                ParamDef.particleParam("particle", "minecraft:large_smoke", "Ring Particle"),
                // .schoolParam(key, default, label) — Irons school.
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                // .intParam(key, default, label) — whole numbers.
                ParamDef.intParam("rings", 3, "Rings"),
                ParamDef.intParam("ringInterval", 8, "Ticks Between Rings"),
                // .floatParam(key, default, label) — decimal numbers.
                ParamDef.floatParam("range", 22f, "Range"),
                ParamDef.floatParam("maxRadius", 4f, "Max Ring Radius"),
                ParamDef.floatParam("speed", 0.8f, "Ring Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 5f, "Damage"),
                ParamDef.floatParam("push", 0.9f, "Push")));
        // Shared tail params: DoT options, one extra particle slot, and the
        // spell-only options.
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:large_smoke"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    // cast() runs on the server when the spell is cast. ParamValues
    // (the `values` object) gives typed access to the params you declared.
    public void cast(ServerLevel level, LivingEntity user, ParamValues values) {
        // .tryBoundSpellOverride — if a bound spell takes over this cast, the
        // `return` stops here so the template's own effect doesn't also run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, user, values)) return;
        // Clamped to 1..8 rings so a zero or huge setting can't skip the spell or flood the
        // scheduler with flights.
        int rings = Math.max(1, Math.min(8, values.getInt("rings", 3)));
        // At least one tick apart, so ring i launches at interval * i; with the defaults the rings
        // leave at ticks 0, 8 and 16.
        int interval = Math.max(1, values.getInt("ringInterval", 8));
        for (int i = 0; i < rings; i++) {
            // The first ring runs right away instead of being scheduled with a zero delay.
            if (i == 0) blow(level, user, values);
            // .schedule(action, delayTicks) — runs `action` that many ticks later.
            else DelayedTaskScheduler.schedule(() -> blow(level, user, values), interval * i);
        }
    }

    // Launches one ring: spawns its beads, plays the launch sound and starts the flight.
    private void blow(ServerLevel level, LivingEntity user, ParamValues values) {
        // A ring that was scheduled after the caster died does nothing; rings already in flight
        // keep going.
        if (!user.m_6084_()) return;
        Vec3 origin = SpellMakerUtil.castOrigin(user);
        // The aim is read again for each ring, so later rings follow where the caster is facing
        // when they launch.
        Vec3 aim = user.m_20154_().m_82541_();
        Vec3 side = aim.m_82537_(new Vec3(0, 1, 0));
        // When looking straight up or down, the cross product with world up is near zero, so a
        // fixed sideways axis is used instead of normalising a zero vector.
        if (side.m_82556_() < 1.0e-4) side = new Vec3(1, 0, 0); else side = side.m_82541_();
        // side and up are unit vectors square to aim, so the ring lies flat across the direction
        // of travel.
        Vec3 up = side.m_82537_(aim).m_82541_();

        List<SpellVisualProp> beads = new ArrayList<>();
        // The number of flight steps is the range divided by the speed; with the defaults that is
        // ceil(22 / 0.8) = 28. Speed is floored at 0.2 so the count can't divide by zero or grow
        // without limit.
        int steps = (int) Math.ceil(values.getFloat("range", 22f) / Math.max(0.2, values.getFloat("speed", 0.8f)));
        // There are six beads; the flight spaces them evenly by list size, so changing this count
        // keeps the ring even.
        for (int i = 0; i < 6; i++)
            // .spawn(level, originPos, values, slotName, defaultItemId, maxAge) — see SpellVisualProp.
            beads.add(SpellVisualProp.spawn(level, origin, values, "mainVisual", "minecraft:gray_wool", steps + 5));
        // Launch sound: fire charge + fizzle.
        SpellMakerUtil.playSoundId(level, origin, "minecraft:item.firecharge.use", 1.0f, 0.8f);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.fire.extinguish", 0.6f, 1.4f);
        // Each ring gets its own fresh hit set, so a target can be struck once by every ring in
        // the volley.
        fly(level, user, values, origin, aim, side, up, beads, new HashSet<>(), 0, steps);
    }

    // The recursive flight: one step per tick. Note the schedule at the bottom —
    // the function passes itself as the action, and the base case above (step >
    // steps) is what finally discards the visuals and ends.
    private void fly(ServerLevel level, LivingEntity user, ParamValues values, Vec3 origin, Vec3 aim,
                     Vec3 side, Vec3 up, List<SpellVisualProp> beads, Set<UUID> ringHit, int step, int steps) {
        // The step runs 0..steps inclusive, so the beads live for steps + 1 ticks, inside the
        // steps + 5 maxAge set at spawn.
        if (step > steps) { beads.forEach(SpellVisualProp::m_146870_); return; }
        // The radius grows linearly from 0.5 to maxRadius. With the defaults at step 14 of 28,
        // that is 0.5 + 3.5 * 0.5 = 2.25. maxRadius is floored at 0.6 so the ring never shrinks.
        double radius = 0.5 + (Math.max(0.6f, values.getFloat("maxRadius", 4f)) - 0.5) * ((double) step / steps);
        // The centre uses the same 0.2 speed floor as the step count, so the last step lands at
        // the full range.
        Vec3 center = origin.m_82549_(aim.m_82490_(step * Math.max(0.2, values.getFloat("speed", 0.8f))));
        // The ring turns 0.3 radians per tick, so the beads appear to spin.
        double spin = step * 0.3;
        for (int i = 0; i < beads.size(); i++) {
            double a = spin + Math.PI * 2 * i / beads.size();
            beads.get(i).place(center.m_82549_(side.m_82490_(Math.cos(a) * radius))
                    .m_82549_(up.m_82490_(Math.sin(a) * radius)), aim);
        }
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:large_smoke", ParticleTypes.f_123755_);
        // Particles are drawn only on even steps, which halves the packet count.
        if (step % 2 == 0)
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * 2 * i / 12;
                Vec3 sp = center.m_82549_(side.m_82490_(Math.cos(a) * radius)).m_82549_(up.m_82490_(Math.sin(a) * radius));
                SpellParticles.send(level, particle, sp.f_82479_, sp.f_82480_, sp.f_82481_, 1, 0, 0, 0, 0);
            }
        String school = values.getString("school", "irons_spellbooks:evocation");
        // .enemiesNear(level, user, center, searchRadius) — enemies near a point.
        // We then filter to the ring's band ourselves.
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, user, center, radius + 1.2)) {
            // The target's mid-height is measured relative to the ring centre.
            Vec3 rel = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(center);
            // ahead is the distance along the travel axis; aim is unit length, so the dot product
            // is in blocks.
            double ahead = rel.m_82526_(aim);
            // ringDist is the distance from the travel axis to the target, found by removing the
            // along-axis part.
            double ringDist = rel.m_82546_(aim.m_82490_(ahead)).m_82553_();
            // Only targets within 1 block in front of or behind the ring plane, and within 1.2 of
            // the ring's circle, are hit. Targets inside the hollow middle are skipped.
            if (Math.abs(ahead) > 1.0 || Math.abs(ringDist - radius) > 1.2) continue;
            // Set.add is false for a UUID already hit by this ring, so each target is hit once per
            // ring.
            if (ringHit.add(target.m_20148_())) {
            // Per-target hit, once per ring:
            target.f_19802_ = 0;                                                 // 0. reset i-frames so this hit lands
            SpellMakerUtil.applyDamage(level, user, user, target,                // 1. calculated hit (school-aware)
                    values.getFloat("damage", 5f), school, values);
            Vec3 shove = aim.m_82490_(values.getFloat("push", 0.9f));            // 2. ...and shove along travel
            // The shove keeps a 0.2 upward lift and only 30% of the aim's vertical part. The
            // hurt-marked flag makes the velocity change reach the client.
            target.m_5997_(shove.f_82479_, 0.2 + shove.f_82480_ * 0.3, shove.f_82481_); target.f_19864_ = true;
            target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 30, 0), user); // 3. brief blindness
            }
        }
        // The next step happens 1 tick later by passing the next step + the same arguments.
        DelayedTaskScheduler.schedule(() -> fly(level, user, values, origin, aim, side, up, beads, ringHit, step + 1, steps), 1);
    }
}

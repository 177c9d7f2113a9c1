/*
 * Runs a capture-and-release spell: each server tick, scheduled one tick apart, it pulls
 * projectiles near the caster into a ring around their chest, hurts enemies that touch the ring,
 * and finally throws every held projectile at enemies. One list of captured projectiles and one
 * map of last-hit ticks are created in cast and shared by every scheduled tick until the fling.
 * The window ends when the tick counter reaches captureTicks or the caster is no longer alive;
 * fling then hands each projectile back to normal physics.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Captures nearby in-flight projectiles and orbits them around the caster (damaging
 * enemies that drift too close), then releases them as a volley aimed at the nearest
 * enemies, or along the caster's look direction if there are none.
 */
public class OrbitalCaptureSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "orbital_capture"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbital Capture"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lodestone", "Core Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("captureTicks", 120, "Capture Window (ticks)"),
                ParamDef.floatParam("radius", 6f, "Capture Radius"),
                ParamDef.floatParam("orbitRadius", 2.2f, "Orbit Radius"),
                ParamDef.intParam("maxCaptured", 12, "Max Captured Projectiles"),
                ParamDef.floatParam("contactDamage", 2f, "Damage From Orbiting Projectiles"),
                ParamDef.floatParam("flingSpeed", 2.0f, "Fling Speed"),
                ParamDef.floatParam("flingRange", 24f, "Fling Target Range")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The window is clamped to at least 1 tick, so the first tick always orbits and scans
        // before the fling can happen.
        int captureTicks = Math.max(1, params.getInt("captureTicks", 120));
        SpellVisualProp core = SpellVisualProp.spawn(level,
                caster.m_20182_().m_82520_(0, 2.6, 0), params, "mainVisual", "minecraft:lodestone", captureTicks + 5);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.activate", 1f, 1.5f);

        // Tick 0 runs right away with an empty list and map; later ticks reuse these same two
        // objects.
        tick(level, caster, params, core, new ArrayList<>(), new HashMap<>(), 0, captureTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp core,
                      List<Projectile> captured, Map<UUID, Integer> lastHit, int tick, int captureTicks) {
        // Dead projectiles are dropped first, which frees capture slots and keeps the orbit
        // spacing below correct.
        captured.removeIf(p -> !p.m_6084_());
        // Orbit every captured projectile around the caster's chest each server tick by
        // repositioning it, and grab any new projectile that comes within the capture radius.
        Vec3 center = caster.m_20182_().m_82520_(0, 1.2, 0);
        // The end check runs before any capture, so at tick == captureTicks the projectiles are
        // flung without one more orbit step; a caster who dies mid-window also triggers the fling.
        if (!caster.m_6084_() || tick >= captureTicks) {
            core.m_146870_();
            fling(level, caster, params, captured);
            return;
        }
        // The second vector is a horizontal unit vector that turns 0.2 rad per tick, so it
        // completes a full turn in about 31 ticks.
        core.place(caster.m_20182_().m_82520_(0, 2.6, 0), new Vec3(Math.cos(tick * 0.2), 0, Math.sin(tick * 0.2)));

        float radius = params.getFloat("radius", 6f);
        int maxCaptured = Math.max(1, params.getInt("maxCaptured", 12));
        // The area scan is skipped entirely while the list is full.
        if (captured.size() < maxCaptured) {
            AABB area = caster.m_20191_().m_82400_(radius);
            for (Projectile projectile : level.m_45976_(Projectile.class, area)) {
                // The cap is checked again inside the loop, because one scan can find more
                // projectiles than there are free slots.
                if (captured.size() >= maxCaptured) break;
                // The check skips projectiles already held, the caster's own shots, and the
                // spell's visual props.
                if (captured.contains(projectile) || projectile.m_19749_() == caster || (Object) projectile instanceof SpellVisualProp) continue;
                // Projectiles whose living owner is an ally of the caster are left alone.
                if (projectile.m_19749_() instanceof LivingEntity owner && DrawnSpellUtil.isAlly(caster, owner)) continue;
                captured.add(projectile);
                // Gravity is switched off so a held projectile does not sag between the per-tick
                // repositionings.
                projectile.m_20242_(true);
                SpellParticles.send(level, ParticleTypes.f_123789_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(), 10, 0.2, 0.2, 0.2, 0.1);
                SpellMakerUtil.playSoundId(level, projectile.m_20182_(), "minecraft:entity.enderman.teleport", 0.6f, 1.8f);
            }
        }

        double orbitRadius = params.getFloat("orbitRadius", 2.2f);
        for (int i = 0; i < captured.size(); i++) {
            Projectile projectile = captured.get(i);
            // The slots are spread evenly by the current count: with 4 held projectiles they sit
            // 90° apart, and the whole ring turns 0.25 rad per tick.
            double angle = tick * 0.25 + i * Math.PI * 2.0 / captured.size();
            // The height bobs within ±0.4 blocks, and the phase offset i keeps neighbouring
            // projectiles from bobbing in step.
            Vec3 orbitPos = center.m_82520_(Math.cos(angle) * orbitRadius, Math.sin(angle * 0.5 + i) * 0.4, Math.sin(angle) * orbitRadius);
            // Velocity and acceleration are zeroed so the projectile's own movement cannot carry
            // it off its slot before the next reposition.
            projectile.m_20256_(Vec3.f_82478_);
            if (projectile instanceof AbstractHurtingProjectile hurting) {
                hurting.f_36813_ = 0.0;
                hurting.f_36814_ = 0.0;
                hurting.f_36815_ = 0.0;
            }
            projectile.m_6034_(orbitPos.f_82479_, orbitPos.f_82480_, orbitPos.f_82481_);

            // Each orbit position hurts enemies within 1 block of it.
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, orbitPos, 1.0)) {
                Integer lastHitTick = lastHit.get(victim.m_20148_());
                // The cooldown is per victim across all projectiles: a victim hit at tick 20 is
                // skipped by every projectile until tick 30.
                if (lastHitTick != null && tick - lastHitTick < 10) continue;
                lastHit.put(victim.m_20148_(), tick);
                // The hurt cooldown is cleared so this hit is not swallowed by an earlier one.
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("contactDamage", 2f), params.getString("school", "irons_spellbooks:ender"), params);
            }
        }
        // The next tick is scheduled with the same list and map.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, core, captured, lastHit, tick + 1, captureTicks), 1);
    }

    /**
     * Releases held projectiles toward enemies, or along the caster's look direction when no enemy
     * is in range.
     */
    private void fling(ServerLevel level, LivingEntity caster, ParamValues params, List<Projectile> captured) {
        float flingSpeed = params.getFloat("flingSpeed", 2.0f);
        // The enemy list is sorted nearest first by squared distance from the caster.
        List<LivingEntity> enemies = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("flingRange", 24f)));
        enemies.sort(Comparator.comparingDouble(e -> e.m_20280_(caster)));

        for (int i = 0; i < captured.size(); i++) {
            Projectile projectile = captured.get(i);
            // Targets are handed out in a round-robin: with 5 projectiles and 2 enemies,
            // projectiles 0, 2 and 4 go to the nearest enemy and 1 and 3 to the next; each aims 1
            // block above the target's feet.
            Vec3 direction = enemies.isEmpty()
                    ? caster.m_20154_()
                    : enemies.get(i % enemies.size()).m_20182_().m_82520_(0, 1.0, 0).m_82546_(projectile.m_20182_()).m_82541_();
            // Ownership moves to the caster, and gravity comes back on.
            projectile.m_5602_(caster);
            projectile.m_20242_(false);
            // The direction is a unit vector, so flingSpeed is the launch speed in blocks per
            // tick.
            projectile.m_20256_(direction.m_82490_(flingSpeed));
            if (projectile instanceof AbstractHurtingProjectile hurting) {
                // Accelerating projectiles get a constant push of 0.1 per tick along the same
                // direction.
                hurting.f_36813_ = direction.f_82479_ * 0.1;
                hurting.f_36814_ = direction.f_82480_ * 0.1;
                hurting.f_36815_ = direction.f_82481_ * 0.1;
            }
            // The entity is marked so its new motion is sent to clients.
            projectile.f_19864_ = true;
        }
        // The launch sound plays only when at least one projectile was thrown.
        if (!captured.isEmpty()) {
            SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.firework_rocket.launch", 1.2f, 0.8f);
        }
    }
}

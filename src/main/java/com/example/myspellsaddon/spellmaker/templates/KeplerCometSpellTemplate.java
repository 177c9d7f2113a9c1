/*
 * Moves a visual prop along an elliptical orbit around the caster, one server tick at a time, with
 * a particle tail and speed-scaled hits. cast spawns the prop and starts tick. Each tick derives
 * the ellipse from the far and near distances and solves the comet's position for that tick. It
 * then places the prop, emits the tail, damages nearby enemies and reschedules itself one tick
 * later. The previous position and a per-entity last-hit map are passed from call to call, so
 * speed and hit cooldowns need no fields.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Kepler Comet (template) — a comet on an elliptical orbit around the
 * caster. Each tick its position is solved from Kepler's equation and
 * rotated to match the caster's flat forward, with a tail of particles
 * that grows with the comet's speed.
 *
 * <p>Damage scales with the comet's <em>current</em> orbital speed, so
 * hits near the closest pass land harder.</p>
 */
public class KeplerCometSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "kepler_comet"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Kepler Comet"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Comet Visual"),
                ParamDef.particleParam("particle", "minecraft:flame", "Tail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)"),
                ParamDef.floatParam("farDistance", 12f, "Far Point Distance (ahead)"),
                ParamDef.floatParam("nearDistance", 1.5f, "Near Point Distance (behind)"),
                ParamDef.intParam("periodTicks", 60, "Ticks per Orbit"),
                ParamDef.floatParam("damagePerSpeed", 8f, "Damage per Block/Tick of Speed"),
                ParamDef.floatParam("hitRadius", 1.3f, "Hit Radius")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to at least 1, so a zero or negative duration still runs one tick; the prop
        // lives 5 ticks past the duration as margin for the last scheduled tick.
        int duration = Math.max(1, values.getInt("durationTicks", 240));
        SpellVisualProp prop = SpellVisualProp.spawn(level, caster.m_20182_(), values,
                "mainVisual", "minecraft:fire_charge", duration + 5);
        // The first tick has no previous position, so its speed is 0 and the prop faces the
        // caster's forward.
        tick(level, caster, values, prop, null, 0.0, new HashMap<>(), 0, duration);
    }

    /** Newton-iterated eccentric anomaly solver (six iterations). */
    private static double eccentricAnomaly(double m, double e) {
        // Newton's method for M = E - e sin E, started at E = M; with e below 1 the divisor 1 - e
        // cos E stays positive.
        double E = m;
        for (int i = 0; i < 6; i++) {
            E -= (E - e * Math.sin(E) - m) / (1 - e * Math.cos(E));
        }
        return E;
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      SpellVisualProp prop, Vec3 prevPos, double speedHint,
                      Map<UUID, Integer> lastHit, int tickIndex, int duration) {
        // Checked before any work, so the prop is discarded on the tick after the caster dies or
        // once tickIndex reaches duration.
        if (!caster.m_6084_() || tickIndex >= duration) { prop.m_146870_(); return; }

        double far = values.getFloat("farDistance", 12f);
        double near = Math.max(0.5, values.getFloat("nearDistance", 1.5f));
        // Defaults 12 and 1.5 give a = 6.75, e = 10.5 / 13.5 ≈ 0.78 and b ≈ 4.24; flooring near at
        // 0.5 keeps e below 1 for a positive far distance.
        double a = (far + near) / 2.0;
        double e = (far - near) / (far + near);
        double b = a * Math.sqrt(1 - e * e);
        int period = Math.max(10, values.getInt("periodTicks", 60));
        // Offset by π so tick 0 starts at the far point: E = π gives lx = a(-1 - e) = -12 with
        // defaults, and the negated forward term puts the comet 12 blocks ahead; E = 0 gives lx =
        // 1.5, i.e. 1.5 blocks behind.
        double M = (Math.PI + 2 * Math.PI * tickIndex / period);
        double E = eccentricAnomaly(M, e);
        // Local-plane position (semi-major axis along X, perpendicular
        // along Z); rotated below into the caster's facing.
        double lx = a * (Math.cos(E) - e);
        double lz = b * Math.sin(E);

        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 perp = new Vec3(-forward.f_82481_, 0, forward.f_82479_); // horizontal perpendicular to forward
        // Centred 1.2 blocks above the caster's feet and recomputed every tick, so the orbit
        // follows the caster as it moves and turns.
        Vec3 base = caster.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 pos = base
                .m_82549_(forward.m_82490_(-lx))
                .m_82549_(perp.m_82490_(lz));

        // Distance covered since the last tick; with defaults it peaks near the close pass at
        // about 2 blocks per tick and drops to about 0.25 at the far point.
        double speed = prevPos == null ? 0.0 : pos.m_82554_(prevPos);
        Vec3 lookDir = prevPos == null ? forward : pos.m_82546_(prevPos);
        prop.place(pos, lookDir);
        net.minecraft.core.particles.ParticleOptions tail =
                SpellFx.particle(values, "particle", "minecraft:flame", ParticleTypes.f_123744_);
        // Tail density grows with speed: 0.9 blocks per tick gives 1 + 2 = 3 particles.
        int burst = 1 + (int) (speed * 3);
        SpellParticles.send(level, tail, pos.f_82479_, pos.f_82480_, pos.f_82481_, burst, 0.05, 0.05, 0.05, 0);

        for (LivingEntity hit : DrawnSpellUtil.enemiesNear(level, caster, pos,
                values.getFloat("hitRadius", 1.3f))) {
            // Per-entity cooldown: an enemy hit at tick 20 is skipped until tick 30.
            Integer last = lastHit.get(hit.m_20148_());
            if (last != null && tickIndex - last < 10) continue;
            lastHit.put(hit.m_20148_(), tickIndex);
            hit.f_19802_ = 0;
            // At least 1 damage; with the default 8 per unit of speed, a hit near the close pass
            // deals about 16 and one at the far point about 2.
            float dmg = (float) Math.max(1.0, speed * values.getFloat("damagePerSpeed", 8f));
            SpellMakerUtil.applyDamage(level, caster, caster, hit, dmg,
                    values.getString("school", "irons_spellbooks:fire"), values);
        }

        // The current position becomes the next call's previous position, and the same lastHit map
        // serves every tick of this cast.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, prop, pos, 0.0,
                lastHit, tickIndex + 1, duration), 1);
    }
}

/*
 * Casts a bolt from the caster's cast origin toward a look point, then repeats it as up to ten
 * delayed echoes along the same path. cast computes the origin, aim point and per-shot damage
 * once, fires the first shot immediately and schedules each echo through DelayedTaskScheduler. fly
 * spawns a visual prop and steps it along the segment with SpellFx.travel, damaging the living
 * entities the path sweeps. Origin and aim are captured at cast time, so the echoes retrace the
 * first shot's line even if the caster moves.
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
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PhantomVolleySpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "phantom_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Phantom Volley";
    }

    @Override
    public List<ParamDef> params() {
        ArrayList<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:spectral_arrow", "Bolt Visual"),
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 32.0f, "Range"),
                ParamDef.floatParam("speed", 1.6f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 7.0f, "Damage"),
                ParamDef.intParam("echoes", 3, "Phantom Echoes"),
                ParamDef.intParam("echoDelay", 20, "Ticks Between Echoes"),
                ParamDef.floatParam("echoMultiplier", 0.85f, "Echo Damage Multiplier")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override reports true it has handled the cast, and no bolts are made.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 base = SpellMakerUtil.castOrigin(caster);
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 32.0f));
        float damage = values.getFloat("damage", 7.0f);
        // The echo count is clamped to 0..10, so the loop fires between one and eleven shots; a
        // value of 15 gives 10 echoes plus the first shot.
        int echoes = Math.max(0, Math.min(10, values.getInt("echoes", 3)));
        // Echoes are at least one tick apart, and echo i runs echoDelay * i ticks after the cast;
        // with the defaults the echoes fire at 20, 40 and 60 ticks.
        int echoDelay = Math.max(1, values.getInt("echoDelay", 20));
        for (int i = 0; i <= echoes; i++) {
            // Damage falls geometrically with the shot index: with 7 damage and 0.85, shot 0 deals
            // 7, shot 1 about 5.95, shot 2 about 5.06 and shot 3 about 4.30.
            double scale = Math.pow(values.getFloat("echoMultiplier", 0.85f), i);
            float shotDamage = (float) (damage * scale);
            boolean spectral = i > 0;
            if (i == 0) {
                // The first shot runs immediately and uses the non-spectral sound and trail.
                fly(level, caster, values, base, aim, shotDamage, false);
            } else {
                // shotDamage and spectral are captured per iteration, so each scheduled echo keeps
                // its own scaled damage.
                DelayedTaskScheduler.schedule(() -> fly(level, caster, values, base, aim, shotDamage, spectral), echoDelay * i);
            }
        }
    }

    /**
     * Runs one shot. It returns early if the caster m_6084_ check fails; otherwise it moves a bolt
     * prop from base to aim over the computed ticks and damages the entities it sweeps. Each call
     * keeps its own struck set, so an entity is hit at most once per shot but can be hit again by
     * each echo.
     */
    private void fly(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 base, Vec3 aim, float damage, boolean spectral) {
        if (!caster.m_6084_()) {
            return;
        }
        // Speed is floored at 0.3 blocks per tick, which keeps the tick count bounded for short or
        // zero speeds.
        double speed = Math.max(0.3d, values.getFloat("speed", 1.6f));
        // Flight ticks are the distance divided by the speed, rounded up and at least 1; a
        // 32-block path at 1.6 takes 20 ticks.
        int ticks = Math.max(1, (int) Math.ceil(base.m_82554_(aim) / speed));
        // The prop lives five ticks longer than the flight.
        SpellVisualProp bolt = SpellVisualProp.spawn(level, base, values, "mainVisual", "minecraft:spectral_arrow", ticks + 5);

        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:soul_fire_flame", ParticleTypes.f_123745_);
        HashSet<UUID> struck = new HashSet<>();
        String school = values.getString("school", "irons_spellbooks:ender");
        // Echoes use a different sound at a higher pitch.
        SpellMakerUtil.playSoundId(level, base, spectral ? "minecraft:entity.illusioner.mirror_move" : "minecraft:entity.arrow.shoot", 1.0f, spectral ? 1.4f : 1.0f);

        // Previous bolt position, so each step sweeps the segment it just crossed
        Vec3[] prev = new Vec3[]{base};
        // prev is a one-element array because the lambda cannot reassign a captured local.
        SpellFx.travel(level, bolt, base, aim, ticks, (pos, tick) -> {
            List<LivingEntity> swept = SpellFx.line(level, caster, prev[0], pos, 0.7d);
            for (LivingEntity e : swept) {
                // add returns false for an entity already hit by this shot, so a slow bolt
                // lingering on a target damages it only once.
                if (struck.add(e.m_20148_())) {
                    // Clear hurt cooldown so every echo can land
                    e.f_19802_ = 0;

                    SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
                    SpellMakerUtil.sendParticleBurst(level, e.m_20185_(), e.m_20186_() + (e.m_20206_() * 0.5d), e.m_20189_(), values, particle);
                }
            }
            // This update must come after the sweep so the next step covers only the newly crossed
            // segment.
            prev[0] = pos;

            // Echoes leave a fixed vanilla trail particle instead of the configured one.
            SpellParticles.send(level, spectral ? ParticleTypes.f_123789_ : particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0d, 0.0d, 0.0d, 0.0d);
        }, null);
    }
}

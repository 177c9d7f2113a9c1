/*
 * Fires an instant hitscan shot along the caster's look direction and counts shots per caster, so
 * the last shot of each cycle is a critical that deals multiplied damage and pierces every target.
 * A static concurrent map keyed by caster UUID holds each caster's shot number and the game time
 * of its last shot; all casts of this template share it. Each cast updates the count, clips the
 * ray against blocks and gathers entities along it nearest first. It then damages either the first
 * entity or, on a crit, all of them, and finishes with the trail, sounds and the crit burst.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class WhisperFourthShotSpellTemplate implements SpellMakerTemplate
{
    /** position in the current shot cycle, plus the tick of the last shot */
    private record ShotCount(int shots, long lastShotTick) {}

    /**
     * Being static, the count survives between casts, and every instance of this template reads
     * and writes the same entries.
     */
    private static final Map<UUID, ShotCount> COUNTS = new ConcurrentHashMap<>();

    @Override
    public String id() { return "whisper_fourth_shot"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SIGNATURE; }

    @Override
    public String displayName() { return "Whisper: Fourth Shot"; }

    @Override
    public List<ParamDef> params() {
        var p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Shot Trail Particle"),
            ParamDef.particleParam("fourthShotParticle", "minecraft:flash", "Fourth Shot Burst Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 32.0f, "Shot Range"),
            ParamDef.floatParam("shotWidth", 0.4f, "Shot Width"),
            ParamDef.floatParam("damage", 6.0f, "Shot Damage"),
            ParamDef.intParam("shotsPerCycle", 4, "Shots Per Cycle (the last one crits)"),
            ParamDef.floatParam("fourthShotMultiplier", 3.0f, "Fourth Shot Damage Multiplier"),
            ParamDef.intParam("resetTicks", 200, "Count Resets After (ticks without shooting)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The clamp to at least two shots per cycle means a cycle can never be made up of crits
        // only.
        int perCycle = Math.max(2, values.getInt("shotsPerCycle", 4));
        long now = level.m_46467_();

        ShotCount prev = COUNTS.get(caster.m_20148_());
        // The count restarts when the caster has no entry, or when more than resetTicks (at least
        // 1) have passed since its last shot.
        boolean expired = prev == null || now - prev.lastShotTick() > Math.max(1, values.getInt("resetTicks", 200));
        int sinceReset = expired ? 0 : prev.shots();
        // With 4 shots per cycle, a stored 3 gives shot 4, the crit, and a stored 4 gives (4 % 4)
        // + 1 = 1, which starts a new cycle. The modulo also wraps a stored count that is larger
        // than a newly lowered shotsPerCycle.
        int shotNumber = (sinceReset % perCycle) + 1;
        // The count is stored before any damage is dealt, so a shot that hits nothing still
        // advances the cycle.
        COUNTS.put(caster.m_20148_(), new ShotCount(shotNumber, now));

        boolean isCrit = shotNumber == perCycle;

        // ray the whole line, pick everything along it, nearest first
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 end = origin.m_82549_(caster.m_20154_().m_82541_().m_82490_(values.getFloat("range", 32.0f)));
        HitResult block = level.m_45547_(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        // Cutting the ray at the first block it hits keeps entities behind walls from being
        // gathered.
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();

        List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level, origin, end, caster,
            values.getFloat("shotWidth", 0.4f));
        // The order matters because a normal shot damages only the first entry; squared distance
        // sorts the same way as true distance.
        targets.sort((a, b) -> Double.compare(a.m_20238_(origin), b.m_20238_(origin)));

        float damage = values.getFloat("damage", 6.0f) * (isCrit ? values.getFloat("fourthShotMultiplier", 3.0f) : 1.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        // a normal shot stops at the first target; the crit pierces everything in the line
        Vec3 trailEnd = end;
        for (LivingEntity t : targets) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, values);
            if (!isCrit) {
                // The trail of a normal shot stops at the middle of the first target's height
                // rather than running on to the ray's end.
                trailEnd = t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0);
                break;
            }
        }

        ParticleOptions trailParticle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:crit"));
        // The trail uses 2 particles per block for a normal shot and 4 for a crit, with a minimum
        // of 6. A 10-block shot gets 20 particles, or 40 when it crits.
        int trailDensity = Math.max(6, (int) (origin.m_82554_(trailEnd) * (isCrit ? 4 : 2)));
        SpellMakerUtil.spawnParticleLine(level, trailParticle, origin, trailEnd, trailDensity);

        if (isCrit) {
            ParticleOptions burst = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("fourthShotParticle", "minecraft:flash"));
            if (burst != null) SpellParticles.send(level, burst, trailEnd.f_82479_, trailEnd.f_82480_, trailEnd.f_82481_, 1, 0, 0, 0, 0);
            SpellParticles.send(level, ParticleTypes.f_123813_, trailEnd.f_82479_, trailEnd.f_82480_, trailEnd.f_82481_, 1, 0, 0, 0, 0);
            if (trailParticle != null) SpellMakerUtil.sendParticleBurst(level, trailEnd.f_82479_, trailEnd.f_82480_, trailEnd.f_82481_, values, trailParticle);
            SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.generic.explode", 0.8f, 1.6f);
            SpellMakerUtil.playSoundId(level, origin, "minecraft:block.note_block.bell", 1.2f, 0.5f);
        } else {
            // The pitch rises through the cycle: shots 1, 2 and 3 play at 0.95, 1.1 and 1.25.
            SpellMakerUtil.playSoundId(level, origin, "minecraft:item.crossbow.shoot", 1.0f, 0.8f + shotNumber * 0.15f);
        }
    }
}

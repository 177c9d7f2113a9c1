/*
 * Calls down a run of scattered lightning strikes around one aimed point, then one larger wave
 * blow at that point. cast finds the point and both particles once and passes them to strike.
 * strike damages one random spot, then reschedules itself through DelayedTaskScheduler with its
 * bolt counter raised by one. The same ParamValues, aim point and particles go through every step,
 * so every bolt scatters around where the enemy stood at cast time. After the last bolt, a
 * separate delayed task delivers the wave.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StormcallerWrathSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "stormcaller_wrath"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Stormcaller's Wrath"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Lightning Bolt Particle"),
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Rogue Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("boltCount", 6, "Lightning Bolt Count"),
                ParamDef.floatParam("strikeRadius", 9.0F, "Strike Scatter Radius"),
                ParamDef.floatParam("boltHeight", 16.0F, "Bolt Sky Height"),
                ParamDef.floatParam("boltDamage", 6.0F, "Per-Bolt Damage"),
                ParamDef.intParam("boltDelayTicks", 4, "Delay Between Bolts"),
                ParamDef.intParam("waveDelayTicks", 10, "Delay Before Wave"),
                ParamDef.floatParam("waveRadius", 8.0F, "Rogue Wave Radius"),
                ParamDef.floatParam("waveDamage", 28.0F, "Rogue Wave Damage"),
                ParamDef.floatParam("collisionRadius", 2.0F, "Bolt Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override applies, it replaces this template's behaviour entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 aim = DrawnSpellUtil.enemyFeetPoint(level, caster, 18.0F);
        ParticleOptions bolt = SpellMakerUtil.resolveParticle(v.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        ParticleOptions wave = SpellMakerUtil.resolveParticle(v.getResourceLocation("waveParticle", "minecraft:splash"));
        strike(level, caster, v, aim, bolt, wave, 0);
    }

    /**
     * bolts counts the strikes already made, starting from 0 in cast.
     */
    private void strike(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 aim, ParticleOptions bolt, ParticleOptions wave, int bolts) {
        // The chain stops here if the caster fails this check, so no further bolts and no wave
        // follow.
        if (!caster.m_6084_()) return;
        // Taking the square root of the random fraction spreads hits evenly over the disc's area
        // instead of bunching them at the centre; with radius 9, a draw of 0.25 lands 4.5 blocks
        // from aim.
        double dist = Math.sqrt(level.f_46441_.m_188500_()) * v.getFloat("strikeRadius", 9.0F);
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        Vec3 ground = aim.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        Vec3 sky = ground.m_82520_(0, v.getFloat("boltHeight", 16.0F), 0);
        // A null particle only skips the visuals; the strike below still deals damage.
        if (bolt != null) {
            BranchingParticleUtil.drawPath(level, bolt, t -> sky.m_165921_(ground, t), 24);
            SpellParticles.send(level, bolt, ground.f_82479_, ground.f_82480_ + 0.3, ground.f_82481_, 40, 0.4, 0.3, 0.4, 0.04);
        }
        BranchingParticleUtil.damageArea(level, caster, ground, v.getFloat("collisionRadius", 2.0F), v.getFloat("boltDamage", 6.0F), v.getString("school", "irons_spellbooks:lightning"));
        // With boltCount 6 the counter runs from 0 to 5, and at 5 the wave is queued instead of a
        // seventh bolt; a boltCount of 0 or below still gives one bolt.
        if (bolts >= Math.max(1, v.getInt("boltCount", 6)) - 1) {
            // The wave waits at least one tick, lands on aim rather than on a scattered spot, and
            // does not recheck the caster.
            DelayedTaskScheduler.schedule(() -> {
                if (wave != null) SpellParticles.send(level, wave, aim.f_82479_, aim.f_82480_ + 1.0, aim.f_82481_, 220, v.getFloat("waveRadius", 8.0F) * 0.5F, 2.0, v.getFloat("waveRadius", 8.0F) * 0.5F, 0.12);
                BranchingParticleUtil.damageArea(level, caster, aim, v.getFloat("waveRadius", 8.0F), v.getFloat("waveDamage", 28.0F), v.getString("school", "irons_spellbooks:lightning"));
            }, Math.max(1, v.getInt("waveDelayTicks", 10)));
            return;
        }
        // Each bolt waits at least one tick after the previous one.
        DelayedTaskScheduler.schedule(() -> strike(level, caster, v, aim, bolt, wave, bolts + 1), Math.max(1, v.getInt("boltDelayTicks", 4)));
    }
}

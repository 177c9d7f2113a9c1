package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/**
 * Siren's Call — the caster sings at the spot where it cast and pulses
 * damage rings around it; after the final verse, the song turns into a wave
 * that damages everything within the wave radius.
 */
public class SirensCallSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "sirens_call"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }

    @Override
    public String displayName() { return "Siren's Call"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("songParticle", "minecraft:note", "Song Ripple Particle"),
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.intParam("versePulses", 3, "Song Verse Pulses"),
                ParamDef.floatParam("pulseRadius", 7f, "Pulse Radius"),
                ParamDef.floatParam("pulseDamage", 2.5f, "Per-Pulse Damage"),
                ParamDef.intParam("pulseDelayTicks", 8, "Delay Between Verses"),
                ParamDef.floatParam("waveRadius", 6f, "Final Wave Radius"),
                ParamDef.floatParam("waveDamage", 24f, "Final Wave Damage")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        sing(level, caster, values, caster.m_20182_(),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("songParticle", "minecraft:note")),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("waveParticle", "minecraft:splash")), 0);
    }

    private void sing(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                      ParticleOptions songParticle, ParticleOptions waveParticle, int verse) {
        if (!caster.m_6084_()) return;
        double radius = values.getFloat("pulseRadius", 7f);
        // The ripple ring: notes placed evenly around the pulse radius.
        if (songParticle != null) {
            for (int p = 0; p < 30; p++) {
                double angle = p * Math.PI * 2 / 30.0;
                double px = Math.cos(angle) * radius;
                double pz = Math.sin(angle) * radius;
                SpellParticles.send(level, songParticle, center.f_82479_ + px,
                        center.f_82480_ + 1.2, center.f_82481_ + pz, 1, 0, 0.05, 0, 0);
            }
        }
        // Pulse damage around the song's center.
        BranchingParticleUtil.damageArea(level, caster, center, radius,
                values.getFloat("pulseDamage", 2.5f),
                values.getString("school", "irons_spellbooks:ice"));
        // After the last verse, schedule the final wave at the same spot.
        int maxVerses = Math.max(1, values.getInt("versePulses", 3));
        if (verse >= maxVerses - 1) {
            int delay = Math.max(1, values.getInt("pulseDelayTicks", 8));
            DelayedTaskScheduler.schedule(() -> {
                if (waveParticle != null) {
                    float waveRadius = values.getFloat("waveRadius", 6f);
                    SpellParticles.send(level, waveParticle, center.f_82479_, center.f_82480_ + 0.5,
                            center.f_82481_, 160, waveRadius * 0.5f, 1.5, waveRadius * 0.5f, 0.1);
                }
                BranchingParticleUtil.damageArea(level, caster, center,
                        values.getFloat("waveRadius", 6f), values.getFloat("waveDamage", 24f),
                        values.getString("school", "irons_spellbooks:ice"));
            }, delay);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> sing(level, caster, values, center, songParticle, waveParticle, verse + 1),
                Math.max(1, values.getInt("pulseDelayTicks", 8)));
    }
}

/*
 * Lays a straight line of kegs along the caster's horizontal facing and detonates them one after
 * another, finishing with a larger blast. cast fixes the origin, flattened direction and both
 * particles once, then calls ignite with index 0. Each ignite call damages and decorates one keg,
 * then uses DelayedTaskScheduler to run either the next ignite or the finale after fuseDelayTicks.
 * The chain's only state is the arguments captured by each scheduled lambda, so the line does not
 * follow the caster if it moves.
 */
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

/** EXPLOSIVES: a line of kegs that ignite in a delayed sequence, cascading into one final, larger blast. */
public class PowderKegChainReactionSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "powder_keg_chain_reaction";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Powder Keg Chain Reaction";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("fuseParticle", "minecraft:smoke", "Fuse Particle"),
                ParamDef.particleParam("blastParticle", "minecraft:flame", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("kegCount", 6, "Keg Count"),
                ParamDef.floatParam("kegSpacing", 2.8f, "Distance Between Kegs"),
                ParamDef.floatParam("kegDamage", 5.0f, "Per-Keg Damage"),
                ParamDef.floatParam("kegRadius", 1.8f, "Per-Keg Blast Radius"),
                ParamDef.intParam("fuseDelayTicks", 4, "Fuse Delay Per Keg"),
                ParamDef.floatParam("finaleRadius", 5.5f, "Finale Blast Radius"),
                ParamDef.floatParam("finaleDamage", 26.0f, "Finale Blast Damage")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = caster.m_20182_();
        Vec3 facing = caster.m_20154_();
        // The vertical component is zeroed so every keg sits at the height of the cast-time
        // origin.
        Vec3 dir = new Vec3(facing.f_82479_, 0, facing.f_82481_).m_82541_();
        // Both particles are resolved once and carried through the whole chain; a null value
        // disables that effect for every keg and the finale.
        ParticleOptions fuse = SpellMakerUtil.resolveParticle(values.getResourceLocation("fuseParticle", "minecraft:smoke"));
        ParticleOptions blast = SpellMakerUtil.resolveParticle(values.getResourceLocation("blastParticle", "minecraft:flame"));
        ignite(level, caster, values, origin, dir, fuse, blast, 0);
    }

    private void ignite(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 dir,
                        ParticleOptions fuse, ParticleOptions blast, int index) {
        // When the caster check fails, the chain ends here: no further kegs are placed and no
        // finale is scheduled.
        if (!caster.m_6084_()) return;
        // kegCount is re-read on every step and floored at 1.
        int count = Math.max(1, values.getInt("kegCount", 6));
        double spacing = values.getFloat("kegSpacing", 2.8f);
        // Using index + 1 puts the first keg one spacing ahead rather than at the origin: with
        // spacing 2.8, keg 0 lands at 2.8 and keg 5 at 16.8.
        Vec3 pos = origin.m_82520_(dir.f_82479_ * spacing * (index + 1), 0, dir.f_82481_ * spacing * (index + 1));
        // Each successive keg hits a bit harder, building to the finale.
        double growth = 1.0 + (double) index / count * 1.2;

        if (fuse != null) {
            SpellParticles.send(level, fuse, pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, 0.2, 0.2, 0.2, 0.01);
        }
        if (blast != null) {
            // The blast particle count scales with growth and is truncated: keg 1 of 6 has growth
            // 1.2, giving 21.6, so 21 particles.
            SpellParticles.send(level, blast, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, (int) (18 * growth), 0.3, 0.3, 0.3, 0.03);
        }
        // Radius and damage both scale by growth: with 6 kegs, keg 5 has growth 1 + 5/6 × 1.2 =
        // 2.0, so the default 1.8 radius becomes 3.6 and 5 damage becomes 10.
        BranchingParticleUtil.damageArea(level, caster, pos, values.getFloat("kegRadius", 1.8f) * (float) growth,
                values.getFloat("kegDamage", 5.0f) * (float) growth,
                values.getString("school", "irons_spellbooks:fire"));

        // The last keg is index count - 1; with a count of 1, the very first keg is also the last
        // and goes straight to the finale.
        if (index >= count - 1) {
            // Final keg: a bigger, delayed cascade blast after a beat of build-up.
            DelayedTaskScheduler.schedule(() -> {
                // The finale fires at the last keg's position one fuse delay later, using
                // finaleRadius and finaleDamage without any growth scaling.
                if (blast != null) {
                    SpellParticles.send(level, blast, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 200, 3.0, 2.0, 3.0, 0.15);
                }
                BranchingParticleUtil.damageArea(level, caster, pos, values.getFloat("finaleRadius", 5.5f),
                        values.getFloat("finaleDamage", 26.0f), values.getString("school", "irons_spellbooks:fire"));
            }, Math.max(1, values.getInt("fuseDelayTicks", 4)));
        } else {
            // Re-enters ignite with the same captured origin, direction and particles, so every
            // keg is measured from the original cast point.
            DelayedTaskScheduler.schedule(() -> ignite(level, caster, values, origin, dir, fuse, blast, index + 1),
                    Math.max(1, values.getInt("fuseDelayTicks", 4)));
        }
    }
}

/*
 * Casts a melee strike in which two floating item props start beside the caster at chest height
 * and sweep forward and inward until they meet at a snap point ahead. cast schedules one task per
 * step from tick 0 to tick snap. Each task moves both props using the same progress fraction and
 * tugs enemies in front of the caster toward that point. The last task also removes the props,
 * then damages and slows enemies near the point. params declares the values cast reads back
 * through ParamValues, and cast repeats each default as its own fallback.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Two scythe-arms snap together from the sides.
 */
public class MantisPincersSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "mantis_pincers";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Mantis Pincers";
    }

    @Override
    public List<ParamDef> params() {
        // These defaults are repeated as fallbacks in cast's getFloat and getInt calls, so
        // changing one means changing both.
        List<ParamDef> all = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:iron_hoe", "Scythe Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("reach", 5.0f, "Snap Point Distance"),
            ParamDef.floatParam("spread", 3.5f, "How Wide the Scythes Open"),
            ParamDef.intParam("snapTicks", 6, "Ticks to Snap Shut"),
            ParamDef.floatParam("damage", 14.0f, "Snap Damage"),
            ParamDef.intParam("holdTicks", 30, "Hold After the Snap (ticks)")
        ));
        all.addAll(SpellMakerUtil.dotParams(false));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound spell takes over, no props, sounds or tasks are created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        Vec3 forward = SpellFx.flatForward(caster);
        // A quarter turn of forward in the horizontal plane gives a flat sideways vector of the
        // same length, which pushes the left blade one way and the right blade the other.
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        Vec3 base = caster.position().add(0, 1.1, 0);
        double reach = p.getFloat("reach", 5.0f);
        double spread = p.getFloat("spread", 3.5f);
        // tip is where the blades meet, where pulled targets are aimed and where the final damage
        // lands.
        Vec3 tip = base.add(forward.scale(reach));

        // The floor of 2 keeps prog = st / snap from dividing by zero and guarantees at least one
        // step between the open and closed positions.
        int snap = Math.max(2, p.getInt("snapTicks", 6));

        // two scythes spawn offset to the sides
        SpellVisualProp left = SpellVisualProp.spawn(level, base.add(side.scale(1.2)), p, "mainVisual",
            "minecraft:iron_hoe", snap + 10);
        // The last argument, snap + 10, is larger than the delay of the final step at tick snap,
        // and that step discards both props itself.
        SpellVisualProp right = SpellVisualProp.spawn(level, base.subtract(side.scale(1.2)), p, "mainVisual",
            "minecraft:iron_hoe", snap + 10);
        SpellMakerUtil.playSoundId(level, base, "minecraft:entity.player.attack.sweep", 1.0f, 0.6f);

        // The inclusive bound schedules snap + 1 tasks at delays 0 through snap, and only the last
        // one performs the snap.
        for (int step = 0; step <= snap; step++) {
            final int st = step;
            DelayedTaskScheduler.schedule(() -> {
                // prog runs from 0 to 1; with snap 6, step 3 gives 0.5.
                double prog = (double) st / snap;
                // scythes arc inward and collide at the snap point
                double inward = reach * prog;
                // sin(pi * prog) is 0 at both ends and 1 halfway, so the blades swing out wide
                // mid-sweep. With spread 3.5 at prog 0.5, each blade sits 3.5 + 0.6 = 4.1 blocks
                // to the side and reach * 0.5 = 2.5 blocks forward.
                double bladeSpread = spread * Math.sin(Math.PI * prog);
                Vec3 center = base.add(forward.scale(inward));
                // The 1.2 * (1 - prog) term starts each blade at its 1.2 spawn offset and shrinks
                // to zero, so at prog 1 both positions equal tip.
                Vec3 lPos = center.add(side.scale(bladeSpread + 1.2 * (1 - prog)));
                Vec3 rPos = center.subtract(side.scale(bladeSpread + 1.2 * (1 - prog)));
                // The second argument is the vector from base out to the blade.
                left.place(lPos, lPos.subtract(base));
                right.place(rPos, rPos.subtract(base));
                SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                    lPos.x, lPos.y, lPos.z, 1, 0, 0, 0, 0);
                SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.SWEEP_ATTACK,
                    rPos.x, rPos.y, rPos.z, 1, 0, 0, 0, 0);

                // The search is centred 0.6 * reach ahead with radius reach, and the dot-product
                // test below narrows it to the swept area.
                for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, base.add(forward.scale(reach * 0.6)), reach)) {
                    Vec3 to = t.position().add(0, 1.0, 0).subtract(base);
                    // only snag targets roughly in front of the caster (not all around)
                    double d = to.x * forward.x + to.z * forward.z;
                    // d and sideways are the target offset's dot products with forward and side. A
                    // target is caught only if it is ahead, at most reach + 1 along forward, and
                    // inside the current blade opening plus 1.2. At the midpoint example above,
                    // that opening is 4.7.
                    double sideways = to.x * side.x + to.z * side.z;
                    if (d > 0 && d < reach + 1.0 && Math.abs(sideways) < bladeSpread + 1.2) {
                        // pull them INTO the snap point (toward the tip)
                        Vec3 pull = tip.subtract(t.position().add(0, 1.0, 0));
                        // Horizontal velocity is set to a quarter of the offset to tip and
                        // vertical velocity is kept. hurtMarked makes the server send the new
                        // motion to the client.
                        t.setDeltaMovement((pull.x * 0.25), t.getDeltaMovement().y,
                            (pull.z * 0.25));
                        t.hurtMarked = true;
                    }
                }

                // Only the final step snaps, so damage and slowness are applied once per cast.
                if (st == snap) {
                    left.discard();
                    right.discard();
                    SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.CRIT,
                        tip.x, tip.y, tip.z, 20, 0.4, 0.4, 0.4, 0.3);
                    SpellMakerUtil.playSoundId(level, tip, "minecraft:entity.player.attack.crit", 1.2f, 0.7f);
                    for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, tip, 1.8)) {
                        // Resetting invulnerableTime lets the snap damage land even on a target
                        // hit moments earlier.
                        t.invulnerableTime = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("damage", 14.0f),
                            p.getString("school", "irons_spellbooks:nature"), p);
                        // Slowness at amplifier 5 lasts holdTicks, floored at 1, which holds
                        // targets near the tip after the snap.
                        t.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN,
                            Math.max(1, p.getInt("holdTicks", 30)), 5, false, false));
                    }
                }
            }, step);
        }
    }
}

/*
 * Attaches a ticking bomb to an entity and detonates it when the fuse runs out, when the carrier
 * stops being m_6084_, or when another enemy comes within proximity after the arming delay. cast
 * picks the carrier from entities along the look line and spawns a visual prop. It then starts a
 * per-tick loop that moves the prop above the carrier's head and speeds up its beeping as the fuse
 * runs down. The prop, the carrier and the age are carried through each scheduled tick; the loop
 * ends with the explosion.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HotPotatoSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "hot_potato";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Hot Potato";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:baked_potato", "Bomb Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.intParam("fuseTicks", 160, "Fuse (ticks)"),
                ParamDef.intParam("armDelayTicks", 10, "Arming Delay (ticks)"),
                ParamDef.floatParam("proximity", 3f, "Detonates Within This Distance of Another Enemy"),
                ParamDef.floatParam("blastRadius", 4f, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 14f, "Blast Damage")
        ));
        all.addAll(SpellMakerUtil.dotParams(false));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 look = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 24f));
        // The carrier is the entity along the eye-to-look-point line (0.6 wide) with the smallest
        // m_20280_ to the caster. With no entity on the line, the cast does nothing.
        List<LivingEntity> line = SpellFx.line(level, caster, caster.m_146892_(), look, 0.6);
        LivingEntity target = line.stream()
                .min(Comparator.comparingDouble(candidate -> candidate.m_20280_(caster)))
                .orElse(null);
        if (target == null) {
            return;
        }
        int fuse = Math.max(1, values.getInt("fuseTicks", 160));
        // The prop is given fuse + 5 ticks, a few more than the fuse, so it is still present when
        // the fuse-based detonation removes it.
        SpellVisualProp prop = SpellVisualProp.spawn(level, target.m_20182_(), values,
                "mainVisual", "minecraft:baked_potato", fuse + 5);
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.tnt.primed", 1f, 1.4f);
        tick(level, caster, values, target, prop, 0, fuse);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      LivingEntity target, SpellVisualProp prop, int age, int fuse) {
        Vec3 carryPoint = target.m_20182_().m_82520_(0, target.m_20206_() + 0.3, 0);
        // Fuse expiry and loss of the carrier both force detonation before the proximity check
        // runs, so a bomb whose carrier is gone still explodes at its last position.
        boolean detonate = age >= fuse || !target.m_6084_();
        // armDelayTicks is re-read and not clamped, so 0 or a negative value arms the proximity
        // trigger from the first tick. Any entity from enemiesNear other than the carrier sets it
        // off.
        if (!detonate && age >= values.getInt("armDelayTicks", 10)) {
            float proximity = values.getFloat("proximity", 3f);
            for (LivingEntity enemy : DrawnSpellUtil.enemiesNear(level, caster, target.m_20182_(), proximity)) {
                if (enemy != target) {
                    detonate = true;
                    break;
                }
            }
        }
        if (detonate) {
            prop.m_146870_();
            // The blast is centered 0.5 above the carrier's feet and uses the blastRadius,
            // blastDamage and school parameters.
            SpellFx.explode(level, caster, values, target.m_20182_().m_82520_(0, 0.5, 0),
                    values.getFloat("blastRadius", 4f), values.getFloat("blastDamage", 14f),
                    values.getString("school", "irons_spellbooks:fire"), 0.8);
            return;
        }
        // The facing vector rotates 0.3 radians per tick, so the prop spins while it rides above
        // the carrier's head.
        prop.place(carryPoint, new Vec3(Math.cos(age * 0.3), 0, Math.sin(age * 0.3)));
        // The beep spacing shrinks as the fuse runs down: with fuse 160 it is 20 ticks at age 0,
        // 10 at age 80 and 2 from age 144 on. Age 0 always beeps.
        if (age % Math.max(2, (fuse - age) / 8) == 0) {
            SpellParticles.send(level, ParticleTypes.f_123744_,
                    carryPoint.f_82479_, carryPoint.f_82480_ + 0.2, carryPoint.f_82481_, 2, 0.05, 0.05, 0.05, 0.01);
            SpellMakerUtil.playSoundId(level, carryPoint, "minecraft:block.note_block.hat", 0.6f, 1.8f);
        }
        // Each surviving tick schedules the next one tick later with age + 1. Only a detonation
        // ends the chain.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, target, prop, age + 1, fuse), 1);
    }
}

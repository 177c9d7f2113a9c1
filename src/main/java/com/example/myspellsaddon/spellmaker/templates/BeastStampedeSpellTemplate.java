/*
 * Conjures a stampede of beast props that charge forward from behind the caster while the spell
 * channels. cast plays the roar and starts channelTick, which reschedules itself one tick at a
 * time and spawns a beast every spawnIntervalTicks. Each beast then runs its own runTick loop with
 * a fresh hit set. That loop moves the prop, tramples enemies near it and flings them, and
 * reschedules until the run length is used up.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Beast Stampede - template-library entry (channeling). Conjures the chosen
 * Beast Visual model as a stampede of charging beasts spawned behind the
 * caster across a lane. Each one runs forward on its own, tramples and flings
 * enemies as it passes through, then fades away. Each beast hits an enemy at
 * most once; channels 5s by default, crouch-cancel.
 */
public class BeastStampedeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "beast_stampede"; }
    @Override public String displayName() { return "Beast Stampede"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public List<ParamDef> params() {
        // These keys are read back in cast, channelTick and runTick with the same defaults
        // repeated inline, so a changed default here must also be changed at each getX call.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:leather", "Beast Visual (pick a mob model)"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("channelTicks", 100, "Channel Duration (ticks, crouch to stop)"),
                ParamDef.intParam("spawnIntervalTicks", 6, "Ticks Between Beasts"),
                ParamDef.floatParam("laneWidth", 5f, "Stampede Lane Width"),
                ParamDef.floatParam("runDistance", 20f, "Charge Distance"),
                ParamDef.floatParam("runSpeed", 0.9f, "Charge Speed (blocks/tick)"),
                ParamDef.floatParam("trampleDamage", 5f, "Trample Damage"),
                ParamDef.floatParam("trampleRadius", 1.2f, "Trample Radius"),
                ParamDef.floatParam("fling", 0.6f, "Fling Strength")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the override returns true the whole stampede is skipped, including the roar.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.ravager.roar", 1f, 1.2f);
        // The Math.max clamp turns a zero or negative channelTicks into 1.
        channelTick(level, caster, v, 0, Math.max(1, v.getInt("channelTicks", 100)));
    }

    private void channelTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int total) {
        if (DrawnSpellUtil.finished(caster, tick, total)) return;
        // The Math.max guard stops a zero interval from causing a modulo by zero. With interval 6,
        // beasts spawn on ticks 0, 6, 12 and so on, so the first one appears immediately.
        if (tick % Math.max(1, v.getInt("spawnIntervalTicks", 6)) == 0) {
            Vec3 fwd = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
            // The y-zeroed direction collapses near zero when the look is almost vertical, so +Z
            // is used as the fallback heading.
            fwd = fwd.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : fwd.m_82541_();
            // (-z, 0, x) is the horizontal perpendicular of fwd; for example fwd (0,0,1) gives
            // right (-1,0,0).
            Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            // The random draw is centred by subtracting 0.5 and scaled by laneWidth. A draw of 0.8
            // with the default width 5 gives (0.8-0.5)*5 = 1.5 blocks to the side.
            double offset = (level.f_46441_.m_188500_() - 0.5) * v.getFloat("laneWidth", 5f);
            // The spawn point is two blocks back along fwd, shifted sideways along right by the
            // offset.
            Vec3 spawn = caster.m_20182_().m_82546_(fwd.m_82490_(2.0)).m_82549_(right.m_82490_(offset));
            // With the defaults, 20/0.9 = 22.2 truncates to 22, plus 5 gives 27. The prop lifetime
            // is 27 ticks, but runTick receives 22, so the run ends before the prop's own lifetime
            // runs out.
            int ticks = (int) (v.getFloat("runDistance", 20f) / Math.max(0.1, v.getFloat("runSpeed", 0.9f))) + 5;
            // A new HashSet per beast means each beast hits an enemy once, although separate
            // beasts can each hit the same enemy.
            runTick(level, caster, v, SpellVisualProp.spawn(level, spawn, v, "mainVisual", "minecraft:leather", ticks),
                    spawn, fwd, new HashSet<>(), 0, ticks - 5);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, caster, v, tick + 1, total), 1);
    }

    private void runTick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp beast,
                         Vec3 pos, Vec3 dir, Set<LivingEntity> hit, int tick, int maxTicks) {
        if (tick >= maxTicks || !beast.m_6084_()) { beast.m_146870_(); return; }
        // The step is runSpeed clamped to at least 0.1, lifted 0.5 and then ground-snapped.
        // Because next becomes pos for the following tick, 22 steps of 0.9 cover about 19.8
        // blocks.
        Vec3 next = SpellMakerUtil.groundSnap(level, caster,
                pos.m_82549_(dir.m_82490_(Math.max(0.1, v.getFloat("runSpeed", 0.9f)))).m_82520_(0, 0.5, 0));
        beast.place(next, dir);
        if (tick % 3 == 0)
            SpellParticles.send(level, ParticleTypes.f_123796_, next.f_82479_, next.f_82480_ + 0.1, next.f_82481_,
                    1, 0.2, 0, 0.2, 0.01);
        String school = v.getString("school", "irons_spellbooks:nature");
        float radius = v.getFloat("trampleRadius", 1.2f);
        float fling = v.getFloat("fling", 0.6f);
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, next.m_82520_(0, 0.6, 0), radius)) {
            // add returns false for an enemy this beast already hit, so repeat contacts are
            // ignored.
            if (hit.add(e)) {
                e.f_19802_ = 0; // clear i-frames so the trample lands
                SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("trampleDamage", 5f), school, v);
                // The fling is horizontal along the charge direction scaled by fling, plus a fixed
                // 0.35 upward.
                e.m_5997_(dir.f_82479_ * fling, 0.35, dir.f_82481_ * fling);
                e.f_19864_ = true;
            }
        }
        // The gallop sound plays on every eighth tick, and dust particles appear on every third.
        if (tick % 8 == 0) SpellMakerUtil.playSoundId(level, next, "minecraft:entity.horse.gallop", 0.5f, 0.8f);
        DelayedTaskScheduler.schedule(() -> runTick(level, caster, v, beast, next, dir, hit, tick + 1, maxTicks), 1);
    }
}

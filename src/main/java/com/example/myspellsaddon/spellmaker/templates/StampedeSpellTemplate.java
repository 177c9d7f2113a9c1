/*
 * Spawns a herd of puppet entities in lanes behind the caster and drives them forward along the
 * caster's flat facing. run reschedules itself every tick. It carries the herd, each beast's lane
 * offset, the fixed base point and a struck set of victim UUIDs through its arguments, rather than
 * through fields. Each tick, every beast is placed at its lane position advanced by tick × speed,
 * snapped to the ground, and tramples nearby enemies. Each enemy is damaged and thrown only once
 * per cast. The herd is removed when the travelled distance passes the run length or the caster is
 * no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stampede (Attack). A herd of the chosen creature spawns in a scattered line behind the
 * caster, then is driven forward along the charge line, each beast snapped to the terrain
 * beneath it every tick, with dust churning at their hooves. Anything a beast tramples takes
 * the trample damage once and is thrown up along the charge line; the herd is removed after
 * the run or when the caster dies.
 */
public class StampedeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "stampede"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Stampede"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:cow", "Herd Entity"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("count", 6, "Herd Size"),
                ParamDef.floatParam("width", 5.0f, "Herd Width"),
                ParamDef.floatParam("length", 24.0f, "Charge Length"),
                ParamDef.floatParam("speed", 0.7f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 7.0f, "Trample Damage"),
                ParamDef.floatParam("throwPower", 1.0f, "Throw Power")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 forward = SpellFx.flatForward(caster);
        // The forward vector rotated a quarter turn in the horizontal plane, used to spread the
        // lanes sideways.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        // Herd size is clamped to 1..20 and width to at least 1.
        int count = Math.max(1, Math.min(20, v.getInt("count", 6)));
        double width = Math.max(1.0f, v.getFloat("width", 5.0f));

        // spawn the herd in a line behind the caster; each beast keeps its lane offset for the run
        List<Entity> herd = new ArrayList<>();
        List<Vec3> lanes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Lanes run evenly from −width/2 to +width/2. With 6 beasts and width 5, i=0 gets
            // −2.5, i=2 gets −0.5 and i=5 gets +2.5. A single beast takes the centre, which avoids
            // dividing by zero.
            double lateral = count == 1 ? 0.0 : (i / (double) (count - 1) - 0.5) * width;
            double back = level.f_46441_.m_188500_() * 2.5;
            // The spawn point is 3 to 5.5 blocks behind the caster, shifted sideways by the lane.
            Vec3 spawn = caster.m_20182_().m_82546_(forward.m_82490_(3.0 + back)).m_82549_(side.m_82490_(lateral));
            Entity beast = EntitySpellUtil.puppet(
                    level, v.getResourceLocation("entityType", "minecraft:cow"), spawn, forward);
            // Lanes are added only for beasts that spawned, so herd and lanes stay index-aligned.
            // The lane's z holds −back, so a beast that started further back stays that far back
            // for the whole run.
            if (beast != null) { herd.add(beast); lanes.add(new Vec3(lateral, 0, -back)); }
        }
        // If no beast spawned, there is no roar and no run.
        if (herd.isEmpty()) return;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.ravager.roar", 1.2f, 1.3f);

        // The base is 3 blocks behind the caster. With the lane offsets, tick 0 places each beast
        // exactly at its spawn point. The struck set is created once here and shared by every
        // tick.
        run(level, caster, v, herd, lanes, caster.m_20182_().m_82546_(forward.m_82490_(3.0)),
                forward, side, new HashSet<>(), 0);
    }

    private void run(ServerLevel level, LivingEntity caster, ParamValues v, List<Entity> herd,
                     List<Vec3> lanes, Vec3 base, Vec3 forward, Vec3 side, Set<UUID> struck, int tick) {
        // Speed is raised to at least 0.1 and length to at least 4.
        double speed = Math.max(0.1f, v.getFloat("speed", 0.7f));
        float run = Math.max(4.0f, v.getFloat("length", 24.0f));
        // The run ends once tick × speed exceeds length + 6. At speed 0.7 and length 24 that is
        // tick 43, when 30.1 > 30.
        if (tick * speed > run + 3.0f + 3.0 || !caster.m_6084_()) {
            herd.forEach(EntitySpellUtil::remove);
            return;
        }
        ParticleOptions dust = SpellFx.particle(v, "particle",
                "minecraft:campfire_cosy_smoke", ParticleTypes.f_123777_);
        String school = v.getString("school", "irons_spellbooks:nature");

        for (int i = 0; i < herd.size(); i++) {
            Entity beast = herd.get(i);
            Vec3 lane = lanes.get(i);
            // The target position is base + forward × (tick × speed + lane z) + side × lane x, so
            // every beast moves the same distance per tick and keeps its own lane.
            Vec3 want = base.m_82549_(forward.m_82490_(tick * speed + lane.f_82481_)).m_82549_(side.m_82490_(lane.f_82479_));
            // GROUND FEATURE: resample the terrain under every hoofprint, every tick
            Vec3 ground = SpellMakerUtil.groundSnap(level, caster, want);
            // Each beast is placed on the snapped ground point every tick and faces along the
            // charge line.
            EntitySpellUtil.place(beast, ground, forward);

            // Beast i puffs dust only on ticks where tick % 3 equals i % 3, so each beast puffs
            // every third tick and neighbours take turns.
            if (tick % 3 == i % 3) SpellParticles.send(level, dust,
                    ground.f_82479_, ground.f_82480_ + 0.1, ground.f_82481_, 2, 0.3, 0.05, 0.3, 0.01);

            // trample: each enemy near a beast is hit once per charge
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster,
                    ground.m_82520_(0, beast.m_20206_() * 0.5, 0), beast.m_20205_() * 0.5 + 0.9)) {
                // Keyed by UUID and shared across all ticks, so a victim met again by another
                // beast or on a later tick is skipped.
                if (!struck.add(victim.m_20148_())) continue;
                victim.f_19802_ = 0; // ignore invulnerability frames
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        v.getFloat("damage", 7.0f), school, v);
                float power = v.getFloat("throwPower", 1.0f);
                // Sets the victim's motion outright instead of adding to it. At power 1 that is 1
                // block/tick along the charge line and 0.45 upward.
                victim.m_20334_(forward.f_82479_ * power, 0.45 * power, forward.f_82481_ * power);
                victim.f_19864_ = true;
            }
        }
        // herd is never empty here, because cast returns when no beast spawned and the list is
        // never shrunk.
        if (tick % 6 == 0) SpellMakerUtil.playSoundId(level, herd.get(0).m_20182_(),
                "minecraft:entity.horse.gallop", 1.2f, 0.7f);

        // Each step passes the same herd, lanes and struck set forward and advances tick by one.
        DelayedTaskScheduler.schedule(
                () -> run(level, caster, v, herd, lanes, base, forward, side, struck, tick + 1), 1);
    }
}

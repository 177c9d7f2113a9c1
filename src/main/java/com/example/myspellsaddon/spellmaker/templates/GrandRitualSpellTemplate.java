/*
 * Runs a channelled ritual that detonates after enough progress. cast spawns a ring of pylon props
 * at the caster's position and starts tick, which reschedules itself one tick later through
 * DelayedTaskScheduler, carrying progress, elapsed ticks and the caster's health from the previous
 * tick. Each tick adds one point of progress, or sets progress back if the caster's health fell,
 * and moves the pylons around and up the ring. It ends in detonate once progress reaches
 * ritualTicks, or cancels when either caster check fails or twice ritualTicks have elapsed.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GrandRitualSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "grand_ritual"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override
    public String displayName() { return "Grand Ritual"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> ps = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:amethyst_cluster", "Pylon Visual"),
            ParamDef.particleParam("particle", "minecraft:witch", "Ritual Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
            ParamDef.intParam("ritualTicks", 100, "Ritual Length (ticks of progress)"),
            ParamDef.intParam("setbackTicks", 20, "Progress Lost Per Hit Taken (ticks)"),
            ParamDef.intParam("pylonCount", 4, "Pylons"),
            ParamDef.floatParam("pylonRadius", 3f, "Pylon Ring Radius"),
            ParamDef.floatParam("blastRadius", 9f, "Detonation Radius"),
            ParamDef.floatParam("blastDamage", 30f, "Detonation Damage")));
        ps.addAll(SpellMakerUtil.dotParams(false));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // ritualTicks is at least 1 so the progress fraction never divides by zero, and pylonCount
        // is held to 1..12.
        int ritualTicks = Math.max(1, p.getInt("ritualTicks", 100));
        int pylonCount = Math.max(1, Math.min(12, p.getInt("pylonCount", 4)));

        Vec3 center = caster.m_20182_();
        List<SpellVisualProp> pylons = new ArrayList<>();
        for (int i = 0; i < pylonCount; i++) {
            // The last argument, 2 * ritualTicks + 20, is 20 more than the elapsed cap at which
            // tick cancels the ritual.
            pylons.add(SpellVisualProp.spawn(level, center, p, "mainVisual", "minecraft:amethyst_cluster", ritualTicks * 2 + 20));
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.power_select", 1.0f, 0.6f);
        // The caster's current health seeds lastHealth, so only later drops count as hits.
        tick(level, caster, p, pylons, center, caster.m_21223_(), 0, 0, ritualTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<SpellVisualProp> pylons, Vec3 center,
                      float lastHealth, int progress, int elapsed, int total) {
        // The second check applies only after six elapsed ticks; the elapsed >= total * 2 cap ends
        // a ritual that hits keep setting back, at 200 ticks with the default 100.
        if (!caster.m_6084_() || (elapsed > 6 && caster.m_6144_()) || elapsed >= total * 2) {
            for (SpellVisualProp prop : pylons) prop.m_146870_();
            SpellParticles.send(level, ParticleTypes.f_123762_, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
                30, 1.5, 0.5, 1.5, 0.02);
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.deactivate", 1.0f, 0.8f);
            return;
        }

        int nextProgress = progress + 1;
        float health = caster.m_21223_();
        // A drop of more than 0.01 since the previous tick replaces the normal +1 with a setback
        // floored at 0: progress 50 with setbackTicks 20 becomes 30. Each tick passes its own
        // health forward, so healing never counts.
        if (health < lastHealth - 0.01f) {
            nextProgress = Math.max(0, progress - Math.max(0, p.getInt("setbackTicks", 20)));
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.amethyst_block.break", 1.0f, 0.6f);
        }

        // With no hits, progress reaches total at elapsed total - 1, so the default ritual
        // detonates on its hundredth tick.
        if (nextProgress >= total) {
            for (SpellVisualProp prop : pylons) prop.m_146870_();
            detonate(level, caster, p, center);
            return;
        }

        // Clears horizontal motion and keeps only a downward vertical component, holding the
        // caster in place without stopping a fall.
        caster.m_20334_(0, Math.min(0, caster.m_20184_().f_82480_), 0);
        caster.f_19864_ = true;

        double pct = nextProgress / (double) total;
        float pill = p.getFloat("pylonRadius", 3f);
        for (int i = 0; i < pylons.size(); i++) {
            // Pylons are spaced evenly and the ring turns 0.02 radians per elapsed tick; each
            // rises with pct to 3 blocks at completion and faces the centre.
            double a = (2.0 * Math.PI * i) / pylons.size() + elapsed * 0.02;
            Vec3 pillPos = center.m_82520_(Math.cos(a) * pill, pct * 3.0, Math.sin(a) * pill);
            pylons.get(i).place(pillPos, center.m_82546_(pillPos));
        }

        ParticleOptions part = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:witch"));
        // Every fourth tick the ring gets 16 particles at the start, rising to 40 as pct reaches
        // 1; the sound's pitch likewise climbs from 0.6 to 1.6.
        if (elapsed % 4 == 0) {
            SpellMakerUtil.spawnParticleRing(level, part, center, pill, 16 + (int) (pct * 24));
        }
        if (elapsed % 20 == 0) {
            SpellMakerUtil.playSoundId(level, center, "minecraft:block.respawn_anchor.charge", 0.8f, 0.6f + (float) pct);
        }

        // The lambda needs an effectively final copy because nextProgress may be reassigned above.
        int np = nextProgress;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, pylons, center, health, np, elapsed + 1, total), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center) {
        float radius = p.getFloat("blastRadius", 9f);
        String school = p.getString("school", "irons_spellbooks:eldritch");
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, p.getFloat("blastDamage", 30f), school, p);
            Vec3 dir = e.m_20182_().m_82546_(center);
            // Each target is pushed horizontally straight away from the centre with a fixed 0.8
            // upward component; a target almost on the centre gets no horizontal push rather than
            // a normalised near-zero vector.
            Vec3 push = dir.m_165925_() > 1.0E-4 ? new Vec3(dir.f_82479_, 0, dir.f_82481_).m_82541_() : Vec3.f_82478_;
            e.m_5997_(push.f_82479_, 0.8, push.f_82481_);
            e.f_19864_ = true;
        }
        SpellParticles.send(level, ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 1, 0, 0, 0, 0);
        SpellParticles.send(level, ParticleTypes.f_123771_, center.f_82479_, center.f_82480_ + 1, center.f_82481_,
            80, radius * 0.5, 1.5, radius * 0.5, 0.2);
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.wither.break_block", 1.4f, 0.7f);
    }
}

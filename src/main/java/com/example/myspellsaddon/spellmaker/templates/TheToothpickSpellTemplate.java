/*
 * Fires two rows of bobbing missiles forward from the caster, each missile stepped by its own
 * chain of tasks scheduled one tick apart. cast derives a flat forward axis and a perpendicular
 * strafe axis, offsets the two row start points along the strafe axis, and schedules one launch
 * per row for each slot. Each launch spawns a bolt and starts missileTravel, which passes the
 * distance travelled to the next tick through the scheduled closure. When that distance reaches
 * missileRange the bolt is removed and detonate damages everything in the radius. The left row
 * uses bob phase 0 and the right row uses π, so they bob in opposite directions.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

/**
 * Fires two rows of missiles, one on each side of the caster separated by
 * {@code rowSeparation}. Each missile flies forward along the caster's flat
 * facing direction, bobbing up and down (the two rows in opposite phase),
 * and explodes once it reaches its maximum range.
 */
public class TheToothpickSpellTemplate implements SpellMakerTemplate {

    /** Upper bound on missiles per row. */
    private static final int MAX_MISSILES_PER_ROW = 12;

    @Override
    public String id() {
        return "the_toothpick";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "The Toothpick";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("missileBlockVisual", "minecraft:redstone_block", "Missile Block Visual"),
                ParamDef.particleParam("missileParticle", "minecraft:smoke", "Missile Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Missile Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("rowSeparation", 1.2f, "Horizontal Distance Between the Two Rows"),
                ParamDef.intParam("missilesPerRow", 5, "Missiles Fired Per Row (capped at 12)"),
                ParamDef.intParam("missileLaunchIntervalTicks", 3, "Ticks Between Each Missile's Launch Within a Row"),
                ParamDef.floatParam("missileRange", 20f, "Missile Max Range"),
                ParamDef.floatParam("missileSpeed", 1.3f, "Missile Forward Speed (blocks/tick)"),
                ParamDef.floatParam("bobAmplitude", 0.6f, "Vertical Bob Amplitude"),
                ParamDef.floatParam("bobPeriodTicks", 10f, "Ticks Per Full Bob Cycle"),
                ParamDef.floatParam("missileDamage", 6.0f, "Damage Per Missile"),
                ParamDef.floatParam("explosionRadius", 1.8f, "Missile Explosion AoE Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the bound-spell override reports that it handled the cast, no missiles are
        // scheduled.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 castOrigin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-zero flat vector, as when looking straight up or down, has no usable heading, so
        // +Z is used instead.
        if (forward.m_82556_() < 1.0e-4) forward = new Vec3(0, 0, 1);
        forward = forward.m_82541_();
        // Strafe axis, perpendicular to the facing direction on the flat plane.
        Vec3 strafe = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        float rowSeparation = p.getFloat("rowSeparation", 1.2f);
        // Left row starts half a separation to the left of the caster, right row half to the right.
        Vec3 leftRowStart = castOrigin.m_82546_(strafe.m_82490_(rowSeparation * 0.5));
        // With the default separation of 1.2, each row starts 0.6 blocks from the cast origin.
        Vec3 rightRowStart = castOrigin.m_82549_(strafe.m_82490_(rowSeparation * 0.5));
        // Clamped to 1..12, so 0 gives 1 missile and 20 gives 12.
        int missiles = Math.min(MAX_MISSILES_PER_ROW, Math.max(1, p.getInt("missilesPerRow", 5)));
        int interval = Math.max(1, p.getInt("missileLaunchIntervalTicks", 3));
        // forward is reassigned above, so the lambdas below need this effectively final copy.
        Vec3 travelDir = forward;

        for (int i = 0; i < missiles; i++) {
            // Defaults of 5 missiles and interval 3 launch pairs at delays 0, 3, 6, 9 and 12
            // ticks.
            int launchAt = i * interval;
            DelayedTaskScheduler.schedule(() -> launchMissile(level, caster, p, leftRowStart, travelDir, 0.0), launchAt);
            DelayedTaskScheduler.schedule(() -> launchMissile(level, caster, p, rightRowStart, travelDir, Math.PI), launchAt);
        }
    }

    private void launchMissile(ServerLevel level, LivingEntity caster, ParamValues p,
                               Vec3 launchPos, Vec3 travelDir, double bobPhaseOffset) {
        // If this check on the caster fails when the delay expires, this missile is skipped.
        if (!caster.m_6084_()) return;
        float damage = p.getFloat("missileDamage", 6.0f);
        String school = p.getString("school", "irons_spellbooks:fire");

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(p, "missileBlockVisual", "minecraft:redstone_block");
        // Impact, direct hit and detonation each deal half of missileDamage.
        bolt.setImpactStats(damage * 0.5f, p.getFloat("explosionRadius", 1.8f),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("explosionParticle", "minecraft:explosion")));
        bolt.m_20242_(true);
        bolt.setOnDirectHit((lvl, hit) -> SpellMakerUtil.applyDamage(lvl, caster, caster, hit, damage * 0.5f, school, p));
        bolt.m_6034_(launchPos.f_82479_, launchPos.f_82480_, launchPos.f_82481_);
        level.m_7967_(bolt);

        // traveled starts at 0, so the first path step is measured from launchPos.
        missileTravel(level, caster, p, bolt, launchPos, travelDir, 0.0, bobPhaseOffset);
    }

    private void missileTravel(ServerLevel level, LivingEntity caster, ParamValues p, CraftedBlockBoltProjectile bolt,
                               Vec3 launchPos, Vec3 travelDir, double traveled, double bobPhaseOffset) {
        // The loop stops here without detonating if the caster check fails or the bolt check
        // reports it gone.
        if (!caster.m_6084_() || bolt.m_213877_()) return;

        float missileRange = p.getFloat("missileRange", 20f);
        // The speed floor of 0.05 ensures range is reached, for example within 400 ticks at range
        // 20, and the period floor of 1 keeps the sine divisor non-zero.
        float missileSpeed = Math.max(0.05f, p.getFloat("missileSpeed", 1.3f));
        float bobAmplitude = p.getFloat("bobAmplitude", 0.6f);
        float bobPeriod = Math.max(1f, p.getFloat("bobPeriodTicks", 10f));
        ParticleOptions missileParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("missileParticle", "minecraft:smoke"));

        // Defaults of 20 and 1.3 give 15 steering ticks, reaching 19.5, then detonation on the
        // 16th call, when 20.8 is clamped to 20.
        double nextTraveled = Math.min(missileRange, traveled + missileSpeed);
        if (nextTraveled >= missileRange) {
            // The explosion happens wherever the bolt actually is, not at the exact range point.
            Vec3 impactPos = bolt.m_20182_();
            bolt.m_146870_();
            detonate(level, caster, p, impactPos);
            return;
        }

        // The bob phase comes from distance travelled divided by bobPeriod. For example, traveled
        // 2.5 and period 10 give sin(π/2), so +0.6 for the left row and sin(3π/2), so −0.6 for the
        // right row.
        double bobCurrent = bobAmplitude * Math.sin(2 * Math.PI * traveled / bobPeriod + bobPhaseOffset);
        double bobNext = bobAmplitude * Math.sin(2 * Math.PI * nextTraveled / bobPeriod + bobPhaseOffset);
        Vec3 basePos = launchPos.m_82549_(travelDir.m_82490_(traveled));
        Vec3 nextBase = launchPos.m_82549_(travelDir.m_82490_(nextTraveled));
        // The bobbed point for this distance is subtracted from the bobbed point for the next
        // distance, so delta holds both the forward step and the vertical bob change.
        Vec3 delta = nextBase.m_82520_(0, bobNext, 0).m_82546_(basePos.m_82520_(0, bobCurrent, 0));
        bolt.m_20256_(delta);

        if (missileParticle != null) {
            Vec3 bp = bolt.m_20182_();
            SpellParticles.send(level, missileParticle, bp.f_82479_, bp.f_82480_, bp.f_82481_, 2, 0.03, 0.03, 0.03, 0.01);
        }

        // Carries nextTraveled forward so the following tick continues the same path.
        DelayedTaskScheduler.schedule(() -> missileTravel(level, caster, p, bolt, launchPos, travelDir, nextTraveled, bobPhaseOffset), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 impactPos) {
        ParticleOptions explosionParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("explosionParticle", "minecraft:explosion"));
        if (explosionParticle != null) {
            SpellParticles.send(level, explosionParticle, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // This fixed particle burst of 10 is always sent, whether or not the configurable
        // explosion particle resolved.
        SpellParticles.send(level, ParticleTypes.f_123759_, impactPos.f_82479_, impactPos.f_82480_, impactPos.f_82481_, 10, 0.2, 0.2, 0.2, 0.02);

        float explosionRadius = p.getFloat("explosionRadius", 1.8f);
        float damage = p.getFloat("missileDamage", 6.0f);
        String school = p.getString("school", "irons_spellbooks:fire");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impactPos, explosionRadius, caster)) {
            // Each entity returned for the radius takes half of missileDamage once.
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage * 0.5f, school, p);
        }
    }
}

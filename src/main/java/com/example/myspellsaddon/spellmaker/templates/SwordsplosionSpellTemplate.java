/*
 * Casts a two-stage attack. One large block projectile is launched from the caster along dir. When
 * it hits something or passes bigRange, it explodes and splits into a ring of smaller projectiles
 * tilted around that same dir. Range is enforced by polling: watchBigRange and watchSmallRange
 * reschedule themselves every tick through DelayedTaskScheduler and call detonate directly when a
 * projectile reaches its limit. Every stage reads its numbers from the same ParamValues, so each
 * key's default appears both in params() and at each read site, and both must change together.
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

/** Swordsplosion!! — two-stage block-as-projectile sword combo. */
public class SwordsplosionSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for smallSwordCount. The lower bound of 1 is applied where the count is read, so
     * a value of 0 still spawns one sword and a value of 20 spawns 8.
     */
    private static final int MAX_SMALL_SWORDS = 8;

    @Override public String id() { return "swordsplosion"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "Swordsplosion!!"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("swordBlockVisual", "minecraft:diamond_block", "Sword Block Visual"),
                ParamDef.particleParam("swordParticle", "minecraft:crit", "Sword Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion_emitter", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                // Big sword
                ParamDef.floatParam("bigRange", 25.0f, "Big Sword Max Range"),
                ParamDef.floatParam("bigSpeed", 1.5f, "Big Sword Travel Speed (blocks/tick)"),
                ParamDef.floatParam("bigExplosionRadius", 3.5f, "Big Sword Explosion AoE Radius"),
                ParamDef.floatParam("bigExplosionDamage", 16.0f, "Big Sword Explosion Damage"),
                // Small swords
                ParamDef.intParam("smallSwordCount", 3, "Number of Small Swords Spawned on Impact (capped at 8)"),
                ParamDef.floatParam("smallSpreadDegrees", 45.0f, "Cone Spread of Small Swords"),
                ParamDef.floatParam("smallRange", 10.0f, "Small Sword Max Range"),
                ParamDef.floatParam("smallSpeed", 1.3f, "Small Sword Travel Speed (blocks/tick)"),
                ParamDef.floatParam("smallExplosionRadius", 2.0f, "Small Sword Explosion AoE Radius"),
                ParamDef.floatParam("smallExplosionDamage", 8.0f, "Small Sword Explosion Damage"),
                // Shared DoT
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        // Speed is floored at 0.05 so a zero or negative setting still launches the projectile;
        // bigRange is used as given.
        float bigSpeed = Math.max(0.05f, v.getFloat("bigSpeed", 1.5f));
        float bigRange = v.getFloat("bigRange", 25.0f);

        CraftedBlockBoltProjectile big = new CraftedBlockBoltProjectile(level, caster);
        big.configure(v, "swordBlockVisual", "minecraft:diamond_block");
        big.setImpactStats(v.getFloat("bigExplosionDamage", 16.0f), v.getFloat("bigExplosionRadius", 3.5f),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("explosionParticle",
                        "minecraft:explosion_emitter")));
        big.m_20242_(true);
        ParticleOptions trail = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("swordParticle", "minecraft:crit"));
        big.setTrailParticle(trail);
        // The impact callback reuses dir captured at cast time, so the small-sword cone is centred
        // on the original aim rather than on wherever the projectile is heading when it hits.
        big.setOnImpact(hit -> splitIntoSmallSwords(level, caster, v, hit, dir));
        big.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        big.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, bigSpeed, 0);
        level.m_7967_(big);

        // Watch over range — detonate + split if exceeded without any collision.
        watchBigRange(level, caster, v, big, origin, dir, bigRange);
    }

    /**
     * Polls once per tick and stops silently when either the caster guard or the big guard trips.
     * Otherwise it checks big against maxRange, measured from the launch origin. On reaching it,
     * the method removes big, runs detonate with the big-sword stats and splits at that point,
     * doing by hand what the impact callback otherwise triggers. If neither happens, it schedules
     * itself again one tick later.
     */
    private void watchBigRange(ServerLevel level, LivingEntity caster, ParamValues v,
                               CraftedBlockBoltProjectile big, Vec3 origin, Vec3 dir,
                               float maxRange) {
        if (!caster.m_6084_() || big.m_213877_()) return;
        if (big.m_20182_().m_82554_(origin) >= maxRange) {
            // The position is captured before big.m_146870_() is called, so the explosion and the
            // split both use big's last position.
            Vec3 at = big.m_20182_();
            big.m_146870_();
            detonate(level, caster, v, at, v.getFloat("bigExplosionRadius", 3.5f),
                    v.getFloat("bigExplosionDamage", 16.0f));
            splitIntoSmallSwords(level, caster, v, at, dir);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watchBigRange(level, caster, v, big, origin, dir, maxRange), 1);
    }

    /** Spawn the cone of small swords from the big sword's impact point. */
    private void splitIntoSmallSwords(ServerLevel level, LivingEntity caster, ParamValues v,
                                      Vec3 impactAt, Vec3 originalDir) {
        // Count is clamped to 1..MAX_SMALL_SWORDS, and speed gets the same 0.05 floor as the big
        // sword.
        int count = Math.min(MAX_SMALL_SWORDS, Math.max(1, v.getInt("smallSwordCount", 3)));
        float spreadDeg = v.getFloat("smallSpreadDegrees", 45.0f);
        float smallSpeed = Math.max(0.05f, v.getFloat("smallSpeed", 1.3f));
        float smallRange = v.getFloat("smallRange", 10.0f);

        // left and up are both built from originalDir. The helper axis switches from (0, 1, 0) to
        // (1, 0, 0) once the magnitude of originalDir.f_82480_ reaches 0.99.
        Vec3 left = originalDir.m_82537_(Math.abs(originalDir.f_82480_) < 0.99
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = originalDir.m_82537_(left).m_82541_();

        for (int i = 0; i < count; i++) {
            // Swords are spaced evenly around the cone: with count 3, theta is 0, 2π/3 and 4π/3
            // (0°, 120°, 240°). sz is the same for every sword, so all of them sit at the same
            // tilt from originalDir.
            double theta = i * Math.PI * 2.0 / count;
            double sz = Math.toRadians(spreadDeg);
            // Build a tilted ray within the cone.
            Vec3 lateral = left.m_82490_(Math.cos(theta)).m_82549_(up.m_82490_(Math.sin(theta)));
            // smallDir weights originalDir by cos(sz) and the lateral offset by sin(sz). At the
            // default 45° both weights are about 0.707; at 0° every sword follows originalDir
            // exactly.
            Vec3 smallDir = originalDir.m_82490_(Math.cos(sz))
                    .m_82549_(lateral.m_82490_(Math.sin(sz))).m_82541_();

            CraftedBlockBoltProjectile small = new CraftedBlockBoltProjectile(level, caster);
            small.configure(v, "swordBlockVisual", "minecraft:diamond_block");
            small.setImpactStats(v.getFloat("smallExplosionDamage", 8.0f),
                    v.getFloat("smallExplosionRadius", 2.0f),
                    SpellMakerUtil.resolveParticle(v.getResourceLocation("explosionParticle",
                            "minecraft:explosion_emitter")));
            small.m_20242_(true);
            small.setTrailParticle(SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("swordParticle", "minecraft:crit")));
            // No splitting from small swords (clean recursion guard).
            small.m_6034_(impactAt.f_82479_, impactAt.f_82480_, impactAt.f_82481_);
            small.m_6686_(smallDir.f_82479_, smallDir.f_82480_, smallDir.f_82481_, smallSpeed, 0);
            level.m_7967_(small);
            // Each small sword gets its own watcher whose origin is the split point, so smallRange
            // is counted from there and not from the caster.
            watchSmallRange(level, caster, v, small, impactAt, smallRange);
        }
    }

    /**
     * Uses the same per-tick polling as watchBigRange, but a range hit ends in a detonation only
     * and never splits.
     */
    private void watchSmallRange(ServerLevel level, LivingEntity caster, ParamValues v,
                                 CraftedBlockBoltProjectile small, Vec3 origin, float maxRange) {
        if (!caster.m_6084_() || small.m_213877_()) return;
        if (small.m_20182_().m_82554_(origin) >= maxRange) {
            Vec3 at = small.m_20182_();
            small.m_146870_();
            detonate(level, caster, v, at, v.getFloat("smallExplosionRadius", 2.0f),
                    v.getFloat("smallExplosionDamage", 8.0f));
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watchSmallRange(level, caster, v, small, origin, maxRange), 1);
    }

    /**
     * Sends the configured burst particle only when it resolves to non-null, then always sends a
     * second fixed particle. It then damages each entity that gatherInRadius returns. caster is
     * passed as the gather argument and also as the first two applyDamage arguments.
     */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 at,
                          float radius, float damage) {
        ParticleOptions burst = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("explosionParticle", "minecraft:explosion_emitter"));
        if (burst != null) {
            SpellParticles.send(level, burst, at.f_82479_, at.f_82480_, at.f_82481_,
                    1, 0, 0, 0, 0);
        }
        SpellParticles.send(level, ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_,
                1, 0, 0, 0, 0);

        String school = v.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
        }
    }
}

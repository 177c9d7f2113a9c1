/*
 * Spawns a volley of configurable bolt projectiles each time cast runs, as a continuous cast with
 * a 200-tick hold limit. cast fires boltCount bolts, and fireBolt builds each one from the params.
 * Each bolt is placed slightly ahead of the cast origin and launched along a direction that
 * jitterDirection tilts randomly away from the caster's look.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sprays a fan of crafted bolts while the cast is held, re-rolling each
 * bolt's direction individually within the spread cone.
 */
public class RicochetSprayHoldSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "ricochet_spray_hold";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Ricochet Spray (Hold to Cast)";
    }

    @Override
    public CastType castType() {
        // How often cast runs during the hold is left to the caller; each run fires a full volley.
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 200;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("boltVisual", "minecraft:iron_nugget", "Bolt Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Bolt Trail Particle"),
                ParamDef.particleParam("impactParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("boltCount", 3, "Bolts Per Pulse (fired roughly every 10 ticks while held)"),
                ParamDef.floatParam("spreadDegrees", 15.0f, "Spray Spread (degrees)"),
                ParamDef.floatParam("boltSpeed", 2.0f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("range", 20.0f, "Bolt Max Range"),
                ParamDef.floatParam("spawnOffset", 0.6f, "Blocks Ahead of the Caster's Eyes Each Bolt Spawns"),
                ParamDef.floatParam("damagePerBolt", 2.0f, "Damage Per Bolt"),
                ParamDef.floatParam("impactRadius", 0.8f, "Per-Bolt Impact Radius")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // At least one bolt per call, so a boltCount of 0 or less still fires one.
        int bolts = Math.max(1, p.getInt("boltCount", 3));
        for (int i = 0; i < bolts; i++) {
            fireBolt(level, caster, p);
        }
    }

    /**
     * Reads its params afresh and rolls its own direction for every bolt, which is what spreads
     * the bolts of one volley apart.
     */
    private void fireBolt(ServerLevel level, LivingEntity caster, ParamValues p) {
        Vec3 look = caster.m_20154_();
        float spawnOffset = p.getFloat("spawnOffset", 0.6f);
        // Spawn is spawnOffset blocks along the look from castOrigin; with defaults, 0.6 blocks
        // ahead.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(spawnOffset));
        Vec3 velocity = jitterDirection(look, p.getFloat("spreadDegrees", 15.0f), level.f_46441_);
        // Floored at 0.05, so a zero or negative boltSpeed is never passed to the projectile.
        float speed = Math.max(0.05f, p.getFloat("boltSpeed", 2.0f));

        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(p, "boltVisual", "minecraft:iron_nugget");
        bolt.setImpactStats(p.getFloat("damagePerBolt", 2.0f), p.getFloat("impactRadius", 0.8f),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("impactParticle", "minecraft:crit")));
        bolt.m_20242_(true);
        bolt.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("trailParticle", "minecraft:crit")));
        bolt.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // The jittered direction sets the aim and speed sets the magnitude, so spread comes only
        // from jitterDirection.
        bolt.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, speed, 0.0f);
        level.m_7967_(bolt);
    }

    /**
     * Tilts base by a random angle of up to spreadDegrees, around a random azimuth, and returns
     * the result from m_82541_. With the default 15 degrees, a random float of 0.4 tilts by 6
     * degrees. A spread of 0 or less returns base itself, unjittered.
     */
    private Vec3 jitterDirection(Vec3 base, float spreadDegrees, RandomSource random) {
        if (spreadDegrees <= 0.0f) return base;
        double angle = Math.toRadians(random.m_188501_() * spreadDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;
        // The helper axis switches from the y axis to the x axis when base is nearly vertical, so
        // it is never close to parallel with base.
        Vec3 arbitrary = Math.abs(base.f_82480_) < 0.99
                ? base.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_()
                : base.m_82537_(new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 ringUp = base.m_82537_(arbitrary).m_82541_();
        Vec3 ringOut = arbitrary.m_82490_(Math.cos(azimuth)).m_82549_(ringUp.m_82490_(Math.sin(azimuth)));
        return base.m_82490_(Math.cos(angle)).m_82549_(ringOut.m_82490_(Math.sin(angle))).m_82541_();
    }
}

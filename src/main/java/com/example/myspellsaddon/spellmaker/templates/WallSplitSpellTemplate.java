/*
 * Fires a bouncing projectile that releases a fan of smaller projectiles on each bounce. cast
 * builds a CraftedBlockBoltProjectile with the main visual, impact stats, trail and bounce
 * settings, and registers an on-bounce callback. It then positions and launches the bolt and adds
 * it to the level. The callback passes the bounce position and the main bolt's current m_20184_ to
 * spawnSplitFan, which turns that direction through evenly spaced yaw offsets using rotateAroundY
 * and launches one child per offset.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A crafted visible bolt that ricochets off walls for several bounces. On every
 * bounce it fans out a volley of smaller child bolts around its current direction,
 * each with its own damage, visual and impact radius.
 */
public class WallSplitSpellTemplate implements SpellMakerTemplate {

    /**
     * These are hard caps applied on top of the user's maxBounces and splitCount, and both also
     * appear in the parameter labels.
     */
    private static final int MAX_BOUNCES = 6;
    private static final int MAX_SPLIT_COUNT = 6;

    @Override public String id() { return "wall_split"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Wall Split"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:iron_block", "Main Bolt Block Visual"),
                ParamDef.itemParam("splitBlockVisual", "minecraft:iron_nugget", "Split Bolt Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("speed", 1.8f, "Bolt Speed (blocks/tick)"),
                ParamDef.intParam("maxBounces", 3, "Max Wall Bounces (capped at " + MAX_BOUNCES + ")"),
                ParamDef.floatParam("bounceRestitution", 0.75f, "Bounce Speed Retention (1.0 = no loss)"),
                ParamDef.floatParam("mainDamage", 6f, "Main Bolt's Own Final Impact Damage"),
                ParamDef.floatParam("mainRadius", 1.5f, "Main Bolt's Own Final Impact Radius"),
                ParamDef.intParam("splitCount", 3, "Child Bolts Fanned Out on Every Bounce (capped at " + MAX_SPLIT_COUNT + ")"),
                ParamDef.floatParam("splitSpreadDegrees", 35f, "Fan Spread Around the Reflected Direction"),
                ParamDef.floatParam("splitSpeed", 1.4f, "Child Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("splitDamage", 3f, "Damage Per Child Bolt"),
                ParamDef.floatParam("splitRadius", 1.0f, "Per-Child Impact Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 look = caster.m_20154_();
        // The bolt spawns half a block ahead of castOrigin along the look vector. Its speed is
        // floored at 0.05 blocks per tick.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        float speed = Math.max(0.05f, params.getFloat("speed", 1.8f));
        // maxBounces is clamped to 0..6, so 10 becomes 6 and -1 becomes 0. Restitution is passed
        // through unclamped.
        int maxBounces = Math.min(MAX_BOUNCES, Math.max(0, params.getInt("maxBounces", 3)));
        float restitution = params.getFloat("bounceRestitution", 0.75f);

        CraftedBlockBoltProjectile main = new CraftedBlockBoltProjectile(level, caster);
        main.configure(params, "mainBlockVisual", "minecraft:iron_block");
        main.setImpactStats(
                params.getFloat("mainDamage", 6f),
                params.getFloat("mainRadius", 1.5f),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit"))
        );
        main.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:crit")));
        main.setBounce(maxBounces, restitution);
        // The callback reads main.m_20184_() at the moment it runs, so the fan is centred on
        // whatever motion the bolt holds when it reports the bounce. No fan spawns once
        // caster.m_6084_() is false.
        main.setOnBounce(bouncePos -> {
            if (!caster.m_6084_()) return;
            spawnSplitFan(level, caster, params, bouncePos, main.m_20184_());
        });
        // The position is set first, then m_6686_ applies direction and speed, and the entity is
        // added to the level last.
        main.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        main.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0f);
        level.m_7967_(main);
    }

    private void spawnSplitFan(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 hitPos, Vec3 incomingDirection) {
        // splitCount is clamped to 1..6 and splitSpeed is floored at 0.05. The spread in degrees
        // is unclamped.
        int splitCount = Math.min(MAX_SPLIT_COUNT, Math.max(1, params.getInt("splitCount", 3)));
        float spreadDegrees = params.getFloat("splitSpreadDegrees", 35f);
        float splitSpeed = Math.max(0.05f, params.getFloat("splitSpeed", 1.4f));
        // An incoming vector whose squared length is below 1.0e-4 has no usable direction to
        // normalise, so the fan falls back to +Z.
        Vec3 base = incomingDirection.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : incomingDirection.m_82541_();
        String school = params.getString("school", "irons_spellbooks:fire");

        for (int i = 0; i < splitCount; i++) {
            // Spread children evenly from -spread to +spread around the base direction
            double offsetFraction = splitCount == 1 ? 0.0 : (-1.0 + 2.0 * i / (splitCount - 1));
            // With 3 children and 35 degrees, the fractions are -1, 0 and 1, giving -35, 0 and +35
            // degrees. With 4 children they are about -35, -11.7, 11.7 and 35. A single child
            // flies straight along base.
            Vec3 direction = rotateAroundY(base, Math.toRadians(offsetFraction * spreadDegrees));

            CraftedBlockBoltProjectile splitBolt = new CraftedBlockBoltProjectile(level, caster);
            splitBolt.configure(params, "splitBlockVisual", "minecraft:iron_nugget");
            splitBolt.setImpactStats(
                    params.getFloat("splitDamage", 3f),
                    params.getFloat("splitRadius", 1.0f),
                    SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit"))
            );
            // A child's trail is set, with the extra argument 2, only when the particle resolves,
            // whereas the main bolt receives the resolved value even if it is null. Children get
            // no setBounce call.
            ParticleOptions trailParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:crit"));
            if (trailParticle != null) splitBolt.setTrailParticle(trailParticle, 2);
            splitBolt.m_6034_(hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_);
            splitBolt.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, splitSpeed, 0f);
            level.m_7967_(splitBolt);
        }
    }

    /**
     * Rotates the vector about the vertical axis and keeps y unchanged. For (0, 0, 1) at 90
     * degrees, x = 0·0 + 1·1 = 1 and z = -0·1 + 1·0 = 0, giving (1, 0, 0). Length is preserved, so
     * a unit base stays unit length.
     */
    private static Vec3 rotateAroundY(Vec3 v, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}

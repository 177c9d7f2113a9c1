/*
 * Fires volleys of straight pounces fanned out horizontally from the caster. cast resolves both
 * particles once and starts volley 0. Each volley re-reads the caster's position and facing, then
 * for each raptor draws the path, puffs dust at the landing point and damages living entities in a
 * box around it. Volleys chain through DelayedTaskScheduler until volleyCount is reached, and the
 * cone narrows with each volley index. A null particle only drops its visual; damage still
 * applies.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sends volleys of raptor pounces fanned out in a cone ahead of the caster, each volley narrower than the last,
 * clawing everything near the landing spots.
 */
public class RaptorPackPounceSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on raptorCount for one volley.
     */
    private static final int MAX_RAPTOR_COUNT = 48;

    @Override public String id() { return "raptor_pack_pounce"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Raptor Pack Pounce"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("clawParticle", "minecraft:sweep_attack", "Claw Slash Particle"),
                ParamDef.particleParam("dustParticle", "minecraft:poof", "Landing Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("raptorCount", 7, "Raptors Per Volley"),
                ParamDef.floatParam("coneAngleDegrees", 70f, "Spread Cone Angle"),
                ParamDef.floatParam("pounceDistance", 9f, "Pounce Distance"),
                ParamDef.floatParam("clawDamage", 5f, "Claw Slash Damage"),
                ParamDef.intParam("volleyCount", 2, "Volley Count"),
                ParamDef.intParam("volleyDelayTicks", 8, "Delay Between Volleys"),
                ParamDef.floatParam("collisionRadius", 1.3f, "Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, p)) return;
        // Resolved once and carried through the chain, so every volley uses the same particles;
        // either may be null.
        volley(level, entity, p,
                SpellMakerUtil.resolveParticle(p.getResourceLocation("clawParticle", "minecraft:sweep_attack")),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("dustParticle", "minecraft:poof")), 0);
    }

    private void volley(ServerLevel level, LivingEntity entity, ParamValues p, ParticleOptions claw, ParticleOptions dust, int index) {
        // Stops the chain when the caster fails m_6084_; no later volleys are scheduled.
        if (!entity.m_6084_()) return;
        // start is lifted 1.2 blocks, and each landing subtracts the same 1.2, so landings sit at
        // the caster's base height.
        Vec3 start = entity.m_20182_().m_82520_(0.0, 1.2, 0.0);
        Vec3 look = entity.m_20154_();
        // atan2(z, x) gives a heading that matches the cos-for-x and sin-for-z used for the
        // landings below.
        double facing = Math.atan2(look.f_82481_, look.f_82479_);
        int count = Math.min(MAX_RAPTOR_COUNT, Math.max(1, p.getInt("raptorCount", 7)));
        // The cone shrinks by a quarter of its base per volley: 70 degrees gives 70, then 52.5,
        // then 35, then 17.5, and zero width at volley 4.
        double cone = Math.toRadians(p.getFloat("coneAngleDegrees", 70f)) * (1.0 - index * 0.25);
        double distance = p.getFloat("pounceDistance", 9f);

        for (int i = 0; i < count; i++) {
            // Spreads the raptors evenly from one cone edge to the other: 7 raptors over 70
            // degrees step by about 11.67 degrees, from facing-35 to facing+35. A single raptor
            // goes straight along the facing.
            double angle = facing - cone / 2.0 + cone * (count == 1 ? 0.5 : (double) i / (count - 1));
            // The random draw minus 0.5 is scaled by 15% of the distance, so each pounce length
            // varies a little around pounceDistance.
            double wobble = (level.f_46441_.m_188500_() - 0.5) * distance * 0.15;
            Vec3 landing = start.m_82520_(Math.cos(angle) * (distance + wobble), -1.2, Math.sin(angle) * (distance + wobble));
            if (claw != null) {
                BranchingParticleUtil.drawPath(level, claw,
                        f -> start.m_165921_(landing, f), 14);
            }
            if (dust != null) {
                SpellParticles.send(level, dust, landing.f_82479_, landing.f_82480_, landing.f_82481_, 12, 0.3, 0.1, 0.3, 0.02);
            }
            // The box spans radius horizontally and runs from 1.5 below to 2.0 above the landing,
            // catching targets on slightly uneven ground.
            float radius = p.getFloat("collisionRadius", 1.3f);
            // The caster and entities failing m_6084_ are filtered out. An entity inside several
            // overlapping landing boxes is hit once per box.
            List<LivingEntity> hits = level.m_6443_(LivingEntity.class,
                    new AABB(landing.f_82479_ - radius, landing.f_82480_ - 1.5, landing.f_82481_ - radius,
                            landing.f_82479_ + radius, landing.f_82480_ + 2.0, landing.f_82481_ + radius),
                    e -> e != entity && e.m_6084_());
            for (LivingEntity hit : hits) {
                // Passes false, 0, 0 as the trailing arguments instead of the ParamValues, unlike
                // the other templates' damage calls.
                SpellMakerUtil.applyDamage(level, entity, entity, hit, p.getFloat("clawDamage", 5f),
                        p.getString("school", "irons_spellbooks:nature"), false, 0, 0);
            }
        }
        // Index is zero-based and volleyCount is floored at 1, so the default 2 runs volleys 0 and
        // 1 and then stops.
        if (index >= Math.max(1, p.getInt("volleyCount", 2)) - 1) return;
        DelayedTaskScheduler.schedule(() -> volley(level, entity, p, claw, dust, index + 1),
                Math.max(1, p.getInt("volleyDelayTicks", 8)));
    }
}

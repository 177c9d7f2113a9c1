/*
 * Raises an aisle of particle pillars ahead of the caster and damages what the aisle touches. The
 * caster's horizontal facing sets a forward axis and a side axis. Two rows of ground-snapped
 * pillar bases are laid out along the forward axis, one row offset to each side, and each pillar
 * is drawn as a stack of wireframe cubes. Damage is then applied around each pillar base, along
 * optional rungs across the aisle, and along optional rails down each row. One struck set is
 * shared across all of these, so an entity is hurt once per cast no matter how many parts reach
 * it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RadiantPillarSpellTemplate implements SpellMakerTemplate
{
    /**
     * Upper bounds for the per-row pillar count and the per-pillar cube count; the parameter
     * labels quote them too.
     */
    private static final int MAX_PILLARS_PER_ROW = 6;
    private static final int MAX_CUBES_PER_PILLAR = 8;


    @Override
    public String id()
    {
        return "radiant_pillar";
    }

    @Override
    public String displayName()
    {
        return "Radiant Pillar";
    }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> aisleSpecificParams = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Pillar Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("startDistance", 2.0f, "Distance Ahead the Aisle Starts"),
                ParamDef.intParam("pillarsPerRow", 4, "Pillars Per Row (capped at " + MAX_PILLARS_PER_ROW + ")"),
                ParamDef.floatParam("pillarSpacing", 3.0f, "Distance Between Pillars Down the Aisle"),
                ParamDef.floatParam("aisleWidth", 2.5f, "Half-Width From Center to Each Row"),
                ParamDef.floatParam("pillarHeight", 4.0f, "Pillar Height"),
                ParamDef.intParam("cubesPerPillar", 4, "Stacked Cubes Per Pillar (capped at " + MAX_CUBES_PER_PILLAR + ")"),
                ParamDef.floatParam("cubeSize", 0.5f, "Size of Each Stacked Cube"),
                ParamDef.boolParam("connectRungs", true, "Connect Each Pillar to Its Opposite Partner"),
                ParamDef.boolParam("connectRails", true, "Connect Each Pillar to the Next One Down Its Row"),
                ParamDef.floatParam("collisionThickness", 1.3f, "Aisle Contact Thickness"),
                ParamDef.floatParam("damage", 8.0f, "Damage to Anything Caught in the Aisle"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        aisleSpecificParams.addAll(SpellMakerUtil.spellOnlyParams());
        return aisleSpecificParams;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 lookDir = caster.m_20154_();
        Vec3 horizontalForward = new Vec3(lookDir.f_82479_, 0.0, lookDir.f_82481_);
        // When the look direction is nearly vertical, its horizontal part is close to zero, so a
        // fixed forward of (0, 0, 1) is used instead of normalizing a near-zero vector.
        Vec3 forward = horizontalForward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0)
                : horizontalForward.m_82541_();
        // Forward is rotated a quarter turn in the horizontal plane: a forward of (0, 0, 1) gives
        // a side axis of (-1, 0, 0).
        Vec3 sideAxis = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);

        Vec3 aisleStart = groundSnap(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(params.getFloat("startDistance", 2.0f))));
        // Pillar and cube counts are clamped to at least 1 and at most their caps, so an input of
        // 10 pillars gives 6.
        int pillarsPerRow = Math.min(MAX_PILLARS_PER_ROW, Math.max(1, params.getInt("pillarsPerRow", 4)));
        double pillarSpacing = params.getFloat("pillarSpacing", 3.0f);
        double aisleWidth = params.getFloat("aisleWidth", 2.5f);
        float pillarHeight = params.getFloat("pillarHeight", 4.0f);
        int cubesPerPillar = Math.min(MAX_CUBES_PER_PILLAR, Math.max(1, params.getInt("cubesPerPillar", 4)));
        float cubeSize = params.getFloat("cubeSize", 0.5f);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:end_rod"));
        List<Vec3> leftRow = new ArrayList<>();
        List<Vec3> rightRow = new ArrayList<>();
        // Pillar i sits i × pillarSpacing past the aisle start, offset by aisleWidth to each side.
        // With a spacing of 3 and a width of 2.5, pillar 2 is 6 ahead and the two rows are 5
        // apart, each base snapped to the ground on its own.
        for (int i = 0; i < pillarsPerRow; i++)
        {
            Vec3 rowCenter = aisleStart.m_82549_(forward.m_82490_(i * pillarSpacing));
            leftRow.add(groundSnap(level, caster, rowCenter.m_82546_(sideAxis.m_82490_(aisleWidth))));
            rightRow.add(groundSnap(level, caster, rowCenter.m_82549_(sideAxis.m_82490_(aisleWidth))));
        }

        for (Vec3 pillarBase : leftRow) drawPillar(level, particle, pillarBase, pillarHeight, cubesPerPillar, cubeSize);
        for (Vec3 pillarBase : rightRow) drawPillar(level, particle, pillarBase, pillarHeight, cubesPerPillar, cubeSize);

        // Contact thickness is floored at 0.1, so the gather queries never run with a zero or
        // negative reach.
        float thickness = Math.max(0.1f, params.getFloat("collisionThickness", 1.3f));
        float damage = params.getFloat("damage", 8.0f);
        String school = params.getString("school", "irons_spellbooks:holy");
        // Each entity is damaged at most once per cast
        Set<LivingEntity> struck = new HashSet<>();

        for (int i = 0; i < pillarsPerRow; i++)
        {
            // Rungs and rails attach at 60% of pillar height, so a height of 4 gives 2.4 above
            // each base.
            Vec3 leftTop = leftRow.get(i).m_82520_(0, pillarHeight * 0.6, 0);
            Vec3 rightTop = rightRow.get(i).m_82520_(0, pillarHeight * 0.6, 0);
            strike(level, caster, params, leftRow.get(i), thickness, damage, school, struck);
            strike(level, caster, params, rightRow.get(i), thickness, damage, school, struck);
            if (params.getBoolean("connectRungs", true))
                connect(level, caster, params, particle, leftTop, rightTop, thickness, damage, school, struck);
            // Rails link each pillar only to the next one in its row, so the last pillar in each
            // row starts no rail.
            if (params.getBoolean("connectRails", true) && i + 1 < pillarsPerRow)
            {
                Vec3 nextLeftTop = leftRow.get(i + 1).m_82520_(0, pillarHeight * 0.6, 0);
                Vec3 nextRightTop = rightRow.get(i + 1).m_82520_(0, pillarHeight * 0.6, 0);
                connect(level, caster, params, particle, leftTop, nextLeftTop, thickness, damage, school, struck);
                connect(level, caster, params, particle, rightTop, nextRightTop, thickness, damage, school, struck);
            }
        }
    }

    /**
     * Splits the height into equal slots and centres one cube in each: a height of 4 with 4 cubes
     * gives centres at 0.5, 1.5, 2.5 and 3.5. Nothing is drawn when the particle is null.
     */
    private void drawPillar(ServerLevel level, ParticleOptions particle, Vec3 base, float height, int cubeCount, float cubeSize)
    {
        if (particle == null) return;
        double step = height / cubeCount;
        for (int i = 0; i < cubeCount; i++)
        {
            drawCube(level, particle, base.m_82520_(0, step * i + step * 0.5, 0), cubeSize);
        }
    }

    private void drawCube(ServerLevel level, ParticleOptions particle, Vec3 center, float size)
    {
        double h = size * 0.5;
        // Vertices 0-3 form the bottom face and 4-7 the top face, both in the same winding. The
        // edge list is therefore the bottom ring, the top ring and four verticals, 12 edges in
        // all.
        Vec3[] v = {
                center.m_82520_(-h, -h, -h), center.m_82520_(h, -h, -h), center.m_82520_(h, -h, h), center.m_82520_(-h, -h, h),
                center.m_82520_(-h, h, -h), center.m_82520_(h, h, -h), center.m_82520_(h, h, h), center.m_82520_(-h, h, h)
        };
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] e : edges)
        {
            SpellMakerUtil.spawnParticleLine(level, particle, v[e[0]], v[e[1]], 2);
        }
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues params,
                        Vec3 point, float thickness, float damage, String school, Set<LivingEntity> struck)
    {
        // The gather centre is half a block above the pillar base. struck.add is false for an
        // entity already hit by any earlier strike or connect, so repeats are skipped.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point.m_82520_(0, 0.5, 0), thickness, caster))
        {
            if (struck.add(target))
            {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }
    }

    private void connect(ServerLevel level, LivingEntity caster, ParamValues params, ParticleOptions particle,
                         Vec3 from, Vec3 to, float thickness, float damage, String school, Set<LivingEntity> struck)
    {
        // The beam is drawn only when the particle resolved, but the contact damage along the
        // segment applies either way.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 8);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness))
        {
            if (struck.add(target))
            {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }
    }

    /**
     * Casts a ray from 2 above to 8 below the point against block colliders, ignoring fluids. On a
     * hit the point moves to the hit location; on a miss the point comes back unchanged, for
     * example over a drop deeper than 8.
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point)
    {
        HitResult hit = level.m_45547_(new ClipContext(
                point.m_82520_(0, 2.0, 0), point.m_82520_(0, -8.0, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : point;
    }
}

/*
 * Casts a spell that launches at least two CraftedTetherNode entities from the caster's cast
 * origin, each moving along its own random direction inside a cone around the caster's facing.
 * cast draws each direction from randomConeDirection using the level's random source. It passes
 * the whole ParamValues to each node through configure, then sets the node's model id, position
 * and motion before adding it to the level. Parameters such as linkRange and the hub settings are
 * not read here; they reach each node only through configure.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTetherNode;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Scatter Tethers - spawns a cluster of {@link CraftedTetherNode} entities that drift outward
 * in a randomized cone around the caster's look direction. Key parameters: nodeCount,
 * scatterSpeed, linkRange, maxLinksPerNode, school. Each node is configured from the cast's
 * parameters; this class only seeds and launches a fresh batch per cast.
 */
public class ScatterTethersSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "scatter_tethers"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Scatter Tethers"; }

    @Override
    public List<ParamDef> params() {
        // Copied into a mutable list so the shared spell-only parameters can be appended.
        List<ParamDef> shared = new ArrayList<>(List.of(
            ParamDef.itemParam("nodeVisual", "minecraft:end_crystal", "Node Visual"),
            ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.intParam("nodeCount", 6, "Number of Tethers Scattered Per Cast"),
            ParamDef.floatParam("scatterSpeed", 0.4f, "Outward Scatter Speed"),
            ParamDef.floatParam("scatterSpreadDegrees", 60.0f, "Scatter Cone Angle"),
            ParamDef.intParam("nodeLifetimeTicks", 300, "How Long a Planted Node Lasts"),
            ParamDef.floatParam("linkRange", 6.0f, "Max Distance to Auto-Link to Another Node"),
            ParamDef.intParam("linkCheckIntervalTicks", 10, "How Often Nodes Scan for New Links"),
            ParamDef.intParam("maxLinksPerNode", 4, "Max Simultaneous Beams Per Node"),
            ParamDef.floatParam("beamHitboxWidth", 0.3f, "Beam Line Hitbox Width"),
            ParamDef.floatParam("beamTickDamage", 2.0f, "Damage Per Beam Contact"),
            ParamDef.intParam("beamHitCooldownTicks", 15, "Per-Entity Hit Cooldown"),
            ParamDef.boolParam("hubBonusEnabled", true, "Nodes With 3+ Links Become Hubs"),
            ParamDef.intParam("hubLinkThreshold", 3, "Links Needed to Become a Hub"),
            ParamDef.floatParam("hubPulseDamage", 4.0f, "Bonus AoE Pulse Damage From Hub Nodes"),
            ParamDef.floatParam("hubPulseRadius", 2.0f, "Hub Pulse Radius"),
            ParamDef.intParam("hubPulseIntervalTicks", 40, "Hub Pulse Frequency")
        ));
        shared.addAll(SpellMakerUtil.spellOnlyParams());
        return shared;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // An override ends the cast before any node is spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // At least two nodes per cast, so a configured 0 or 1 becomes 2.
        int count = Math.max(2, values.getInt("nodeCount", 6));
        float speed = values.getFloat("scatterSpeed", 0.4f);
        // Used as the cone half-angle, not its full width: 60 allows directions up to 60 degrees
        // off the facing vector.
        float spreadDeg = values.getFloat("scatterSpreadDegrees", 60.0f);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 facing = caster.m_20154_();

        for (int i = 0; i < count; i++) {
            Vec3 dir = randomConeDirection(facing, spreadDeg, level.f_46441_);
            // Each node is configured before it is positioned, given motion and added to the level
            // with m_7967_.
            CraftedTetherNode node = new CraftedTetherNode(level, caster);
            node.configure(values);
            node.setModelId(values.getString("nodeVisualModel", ""));
            node.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Motion is the unit cone direction scaled by scatterSpeed, so every node starts at
            // the same speed in a different direction.
            node.m_20256_(dir.m_82490_(speed));
            level.m_7967_(node);
        }
    }

    /** Returns a unit vector inside a cone centered on {@code axis} with the given half-angle (degrees). */
    private Vec3 randomConeDirection(Vec3 axis, float halfAngleDeg, RandomSource random) {
        // random.m_188501_() scales halfAngleDeg for the tilt off the axis and 2π for the azimuth
        // around it.
        double angle = Math.toRadians(random.m_188501_() * halfAngleDeg);
        double azimuth = random.m_188501_() * Math.PI * 2;
        // ortho and ortho2 are built from axis and a helper vector; the helper switches from
        // (0,1,0) to (1,0,0) when |axis.y| is 0.99 or more, so it is never nearly parallel to a
        // nearly vertical axis.
        Vec3 ortho = axis.m_82537_(Math.abs(axis.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 ortho2 = axis.m_82537_(ortho).m_82541_();
        Vec3 lateral = ortho.m_82490_(Math.cos(azimuth)).m_82549_(ortho2.m_82490_(Math.sin(azimuth)));
        // Mixes cos(angle) of the axis with sin(angle) of the lateral offset, then normalizes;
        // with angle 0 the result is the normalized axis itself.
        return axis.m_82490_(Math.cos(angle)).m_82549_(lateral.m_82490_(Math.sin(angle))).m_82541_();
    }
}

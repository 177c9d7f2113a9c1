/*
 * Builds a box of 12 damaging particle lines around the caster's mid-height. Two rectangles, the
 * sheets, lie on either side of the look direction, and cast links each sheet's corners in a ring
 * and then joins matching corners across the sheets. Every edge goes through drawDamageLine, which
 * draws particles and damages entities near the segment. A single hit set is shared by all 12
 * edges, so an entity touched by several edges is damaged once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hypercube Slash — a wireframe box of damaging lines laid along the
 * caster's look direction, sized by {@code length} and {@code width}.
 * Each entity is hit at most once per cast.
 */
public class HypercubeSlashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "hypercube_slash"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MELEE; }

    @Override
    public String displayName() { return "Hypercube Slash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("length", 5, "Slash Length"),
                ParamDef.floatParam("width", 2, "4D Width"),
                ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 12, "Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        Vec3 look = caster.m_20154_().m_82541_();
        float length = p.getFloat("length", 5);
        float width = p.getFloat("width", 2);
        float slashThickness = p.getFloat("slashThickness", 0.5f);
        float damage = p.getFloat("damage", 12);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:portal"));

        // Despite its name, look crossed with world-up is a sideways, horizontal vector. When look
        // is close to vertical, that product is near zero, so the world X axis is used instead.
        Vec3 up = look.m_82537_(new Vec3(0, 1, 0));
        if (up.m_82556_() < 0.01) up = look.m_82537_(new Vec3(1, 0, 0));
        up = up.m_82541_();
        // right is at right angles to both up and look, which completes the frame.
        Vec3 right = up.m_82537_(look).m_82541_();

        // Two "sheets" of the hypercube: one at depth +width/2 and one at -width/2
        Vec3[] sheetA = new Vec3[4];
        Vec3[] sheetB = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            // The corners come out as (-1,-1), (+1,-1), (+1,+1), (-1,+1), so neighbouring indices
            // go round the rectangle; the (i+1)%4 edge loop below relies on this order.
            double dx = (i == 0 || i == 3) ? -1 : 1;
            double dz = (i < 2) ? -1 : 1;
            // Each sheet spans plus or minus length along look, centred on the caster and reaching
            // behind them, and plus or minus width along up. The two sheets sit width/2 apart in
            // each direction along right; with the defaults that is 10 by 4 blocks, with the
            // sheets 2 apart.
            sheetA[i] = origin.m_82549_(look.m_82490_(length * dx)).m_82549_(up.m_82490_(width * dz)).m_82549_(right.m_82490_(width * 0.5));
            sheetB[i] = origin.m_82549_(look.m_82490_(length * dx)).m_82549_(up.m_82490_(width * dz)).m_82546_(right.m_82490_(width * 0.5));
        }

        // Shared by every edge in this cast so that overlapping edges do not damage an entity
        // twice.
        Set<LivingEntity> hit = new HashSet<>();
        // Connect A sheet and B sheet rectangles + face links
        for (int i = 0; i < 4; i++) {
            // The first loop draws 8 edges (4 per sheet); the second adds the 4 that join the
            // sheets.
            int j = (i + 1) % 4;
            drawDamageLine(level, caster, p, sheetA[i], sheetA[j], damage, school, slashThickness, particle, hit);
            drawDamageLine(level, caster, p, sheetB[i], sheetB[j], damage, school, slashThickness, particle, hit);
        }
        for (int i = 0; i < 4; i++) {
            drawDamageLine(level, caster, p, sheetA[i], sheetB[i], damage, school, slashThickness, particle, hit);
        }
    }

    private void drawDamageLine(ServerLevel level, LivingEntity caster, ParamValues p,
                                Vec3 a, Vec3 b, float damage, String school,
                                float thickness, ParticleOptions particle,
                                Set<LivingEntity> hit) {
        // Particles are skipped when none could be resolved. The count is five per block with a
        // minimum of 3, so a 10-block edge gets 50.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(3, (int) (a.m_82554_(b) * 5)));
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // add returns false for an entity that is already in the set, so each target is
            // damaged only by the first edge that reaches it.
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
            }
        }
    }
}

package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cross Volley. Fires several {@link
 * com.example.myspellsaddon.entity.CraftedImpactProjectile}s in a plus
 * (or, when {@code diagonal}, an x) pattern around an optional centre shot,
 * spreading the impacts across a wider footprint than a single shot.
 *
 * <p>Every arm launches in the same direction (parallel shots) — see
 * {@link #fire} — so the shots do not converge on one point; only a target
 * near the centre line is hit by several of them at once.
 */
public class CrossVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * arms is clamped to [2, MAX_ARMS] at cast time.
     */
    private static final int MAX_ARMS = 12;

    @Override
    public String id() { return "cross_volley"; }

    @Override
    public String displayName() { return "Cross Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 7F, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2F, "Explosion Radius"),
                ParamDef.intParam("arms", 4, "Cross Arms (capped at 12)"),
                ParamDef.floatParam("armOffset", 1F, "Distance of Each Arm From Centre"),
                ParamDef.boolParam("includeCentre", true, "Also Fire One Down the Centre"),
                ParamDef.boolParam("diagonal", false, "Rotate the Cross 45 Degrees (x Instead of +)"),
                // DoT — see SpellMakerUtil.dotParams.
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        base.addAll(SpellMakerUtil.entityAndSpellParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 7F),
                p.getFloat("radius", 2F),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        // Values below 2 become 2 and values above 12 become 12. Shots fire evenly spaced around
        // the circle, so 4 arms gives a plus shape.
        int arms = Math.min(MAX_ARMS, Math.max(2, p.getInt("arms", 4)));
        float armOffset = p.getFloat("armOffset", 1F);
        boolean includeCentre = p.getBoolean("includeCentre", true);
        double angleOffset = p.getBoolean("diagonal", false) ? Math.PI / 4.0 : 0.0;

        // a plane perpendicular to the caster's facing, so the cross always
        // lies flat in front of them no matter which way they're looking
        Vec3 facing = caster.m_20154_().m_82541_();
        Vec3 worldUp = new Vec3(0, 1, 0);
        Vec3 right = facing.m_82537_(worldUp);
        // Looking nearly straight up or down makes facing x worldUp near zero, so world X is used
        // as the reference axis instead.
        if (right.m_82556_() < 1.0E-4) {
            right = facing.m_82537_(new Vec3(1, 0, 0));
        }
        right = right.m_82541_();
        // up is perpendicular to both right and facing, so the arm offsets below stay in the plane
        // facing the caster.
        Vec3 up = right.m_82537_(facing).m_82541_();

        // Shots start half a block ahead of the eyes, along the look direction.
        Vec3 origin = caster.m_146892_().m_82549_(facing.m_82490_(0.5));

        if (includeCentre) {
            fire(level, caster, p, origin, facing);
        }

        for (int i = 0; i < arms; i++) {
            // diagonal shifts every arm by 45 degrees. With 4 arms the shots sit at 45, 135, 225
            // and 315 degrees, forming an x.
            double angle = angleOffset + (i * Math.PI * 2.0 / arms);
            fire(level, caster, p, origin.m_82549_(right.m_82490_(Math.cos(angle) * armOffset))
                    .m_82549_(up.m_82490_(Math.sin(angle) * armOffset)), facing);
        }
    }

    // every arm fires along the SAME direction (the caster's look angle),
    // just starting from a different point in the cross pattern
    private void fire(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 spawnPos, Vec3 dir) {
        CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
        proj.configure(p);
        proj.setModelId(p.getString("mainVisualModel", ""));
        proj.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        // Speed 1.4 with zero inaccuracy, so all shots travel exactly parallel.
        proj.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4F, 0.0F);
        level.m_7967_(proj);
    }
}

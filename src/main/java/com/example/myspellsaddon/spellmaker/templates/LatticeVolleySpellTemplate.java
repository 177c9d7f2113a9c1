/*
 * Launches a rectangular grid of impact projectiles in a single cast, every one travelling along
 * the caster's look direction. cast first offers the whole volley to the entity/spell override,
 * passing the damage, radius, school and particle. If the override does not take it, cast builds a
 * perpendicular frame of look, right and up vectors and places the grid centre half a block ahead
 * of the eye, shifted vertically by heightOffset minus m_20192_. It then spawns one configured
 * projectile per cell. All shots share one direction and speed, so the lattice keeps its shape in
 * flight.
 */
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
 * Fires a grid of {@link CraftedImpactProjectile}s instead of a single orb.
 *
 * <p>{@code columns} × {@code rows} projectiles (each capped at 7) are
 * launched all at once from a grid centred just in front of the caster,
 * {@code spacing} apart and perpendicular to the look direction. The
 * entity/spell override via {@link SpellMakerUtil#tryEntityOrSpellOverride}
 * replaces the whole volley.
 */
public class LatticeVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Cap for both columns and rows, which limits a volley to 7 × 7 = 49 projectiles.
     */
    private static final int MAX_DIM = 7;

    @Override
    public String id() {
        return "lattice_volley";
    }

    @Override
    public String displayName() {
        return "Lattice Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.6f, "Explosion Radius"),
                ParamDef.intParam("columns", 4, "Grid Columns (capped at 7)"),
                ParamDef.intParam("rows", 3, "Grid Rows (capped at 7)"),
                ParamDef.floatParam("spacing", 0.7f, "Distance Between Adjacent Shots"),
                ParamDef.floatParam("heightOffset", 1.2f, "Grid Centre Height Above Caster Feet"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override fires it takes the place of the entire grid.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 5f), p.getFloat("radius", 1.6f),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) return;

        // Both dimensions are clamped to the range 1 to 7. For example, columns 10 becomes 7 and 0
        // becomes 1.
        int columns = Math.min(MAX_DIM, Math.max(1, p.getInt("columns", 4)));
        int rows = Math.min(MAX_DIM, Math.max(1, p.getInt("rows", 3)));
        // spacing is not clamped: 0 stacks every shot at the centre, and a negative value mirrors
        // the grid.
        float spacing = p.getFloat("spacing", 0.7f);

        Vec3 look = caster.m_20154_().m_82541_();
        // right is look crossed with world up, which is horizontal and perpendicular to the look
        // direction.
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down: fall back to another axis for the grid plane
        if (right.m_82556_() < 1.0E-4) right = look.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // up is right crossed with look, which completes the frame. Both axes are normalised so
        // that spacing is measured in blocks.
        Vec3 up = right.m_82537_(look).m_82541_();
        Vec3 centre = caster.m_146892_().m_82549_(look.m_82490_(0.5))
                .m_82520_(0.0, p.getFloat("heightOffset", 1.2f) - caster.m_20192_(), 0.0);

        // The half spans centre the grid on centre. With the defaults (4 columns, 0.7 spacing),
        // halfSpanX is 1.05 and the column offsets are -1.05, -0.35, 0.35 and 1.05. The 3 rows
        // give halfSpanY 0.7 and row offsets -0.7, 0 and 0.7.
        double halfSpanX = (columns - 1) * spacing / 2.0;
        double halfSpanY = (rows - 1) * spacing / 2.0;

        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                Vec3 start = centre
                        .m_82549_(right.m_82490_(col * spacing - halfSpanX))
                        .m_82549_(up.m_82490_(row * spacing - halfSpanY));
                // Every shot is configured from the same params, and mainVisualModel defaults to
                // an empty string.
                CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
                shot.configure(p);
                shot.setModelId(p.getString("mainVisualModel", ""));
                shot.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                // Speed 1.4 and inaccuracy 0 for every shot, so the flight paths stay parallel.
                shot.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.4f, 0f);
                level.m_7967_(shot);
            }
        }
    }
}

/*
 * Fires a fan of returning blades from just in front of the caster, unless
 * tryEntityOrSpellOverride handles the cast instead. params() declares the editable settings;
 * cast() reads only damage, fanCount and fanSpreadDegrees itself, and each
 * CraftedBoomerangProjectile takes the rest of p through configure. Blade directions are spaced
 * evenly between the two edges of the fan. Each direction mixes the view vector with a sideways
 * axis derived from it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBoomerangProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Boomerang Volley — a fan of returning blades.
 *
 * Blades fan across {@code fanSpreadDegrees} centered on the view direction and fly under the
 * {@link CraftedBoomerangProjectile} dynamics, configured via
 * {@link CraftedBoomerangProjectile#configure(ParamValues)}.
 */
public class BoomerangVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on blades per cast, used both in the fanCount clamp and in that parameter's
     * label so the two stay in step.
     */
    private static final int MAX_FAN = 12;

    @Override
    public String id() { return "boomerang_volley"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override
    public String displayName() { return "Boomerang Volley"; }

    @Override
    public List<ParamDef> params() {
        // Of these, only damage, fanCount and fanSpreadDegrees are read in this class, and cast
        // repeats their defaults as fallbacks, so a changed default must be changed in both
        // places.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6f, "Damage Per Blade"),
                ParamDef.floatParam("turnStrength", 0.16f,
                        "Return Curve Strength (0-1)"),
                ParamDef.intParam("maxLifetimeTicks", 60,
                        "Max Lifetime (ticks)"),
                ParamDef.floatParam("arrivalRadius", 1.2f,
                        "Arrival Radius"),
                ParamDef.intParam("fanCount", 5, "Number of Blades (capped at " + MAX_FAN + ")"),
                ParamDef.floatParam("fanSpreadDegrees", 70f, "Total Fan Width (degrees)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // Shared entity and spell parameters are appended after this template's own, so they come
        // last in the list.
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        float damage = p.getFloat("damage", 6f);
        // When the override helper returns true it has handled the cast and no blades are spawned;
        // damage is read first because it is passed into that helper.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p, damage, 2f,
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        // Clamps the blade count to 1..MAX_FAN: fanCount 0 gives 1 blade and 20 gives 12.
        int count = Math.min(MAX_FAN, Math.max(1, p.getInt("fanCount", 5)));
        // Full fan width in radians; each side of the view direction gets half of it below.
        double totalSpread = Math.toRadians(p.getFloat("fanSpreadDegrees", 70f));

        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        // If the vector built against the (0,1,0) axis has m_82556_ below 1.0E-4, the (1,0,0) axis
        // is tried instead so the sideways axis is not near zero.
        if (right.m_82556_() < 1.0E-4) right = forward.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();

        // One origin, 0.5 along forward from castOrigin, is shared by every blade.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));
        for (int i = 0; i < count; i++) {
            // Spaces blades evenly from -1 to 1: with 5 blades, i = 0..4 gives -1, -0.5, 0, 0.5,
            // 1; a single blade gets 0 and avoids dividing by zero.
            double frac = count == 1 ? 0.0 : (i / (double) (count - 1)) * 2.0 - 1.0; // -1..1
            double yawOffset = frac * totalSpread / 2.0;
            // Mixes forward and right by the cosine and sine of the offset: at frac -1 with 70
            // degrees the offset is -35 degrees, giving about 0.819 forward and -0.574 right.
            Vec3 dir = forward.m_82490_(Math.cos(yawOffset))
                    .m_82549_(right.m_82490_(Math.sin(yawOffset)))
                    .m_82541_();
            // Each blade is its own projectile configured from the same ParamValues, so blades
            // share all settings and differ only in direction.
            CraftedBoomerangProjectile blade = new CraftedBoomerangProjectile(level, caster);
            blade.configure(p);
            blade.setModelId(p.getString("mainVisualModel", ""));
            blade.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Every blade gets the same 1.4f and 0.0f arguments.
            blade.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0.0f);
            level.m_7967_(blade);
        }
    }
}

/*
 * Places a CraftedGravityAnchor entity where the caster is looking, at most placeRange away, and
 * runs no loop of its own. cast finds the point with a block ray trace, then builds the anchor and
 * hands it the full ParamValues, a model id, the position and the lifetime. Only after all of that
 * is the anchor passed to level.m_7967_, so it is fully set up before that call.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedGravityAnchor;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * GRAVITY: places a Gravity Anchor entity that projects a gravity field for its lifetime. The
 * field's tunables are passed to the anchor via {@link CraftedGravityAnchor#configure}; the anchor
 * itself drives the field once it is in the world.
 */
public class GravityWellAnchorSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gravity_well_anchor"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Gravity Well Anchor"; }

    /**
     * cast reads only placeRange and anchorLifetimeTicks from this list; the remaining tunables
     * reach the anchor through configure.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> d = new ArrayList<>(List.of(
                ParamDef.itemParam("anchorVisual", "minecraft:anvil", "Anchor Visual"),
                ParamDef.particleParam("fieldParticle", "minecraft:portal", "Field Particle"),
                ParamDef.floatParam("placeRange", 20f, "Max Placement Distance From Caster"),
                ParamDef.intParam("anchorLifetimeTicks", 200, "Anchor Duration (ticks)"),
                ParamDef.floatParam("radius", 6f, "Field Radius"),
                ParamDef.floatParam("gravityMultiplier", 3f, "Downward Gravity Multiplier on Entities"),
                ParamDef.floatParam("jumpHeightMultiplier", 0.3f, "Jump Height Multiplier on Entities"),
                ParamDef.boolParam("affectsCasterAndAllies", false, "Also Affects Caster/Allies (not just enemies)"),
                ParamDef.boolParam("bendsProjectiles", true, "Bends In-Flight Projectiles Through Field"),
                ParamDef.floatParam("projectileBendStrength", 0.15f, "Downward Arc Strength Applied to Projectiles"),
                ParamDef.intParam("fieldTickIntervalTicks", 2, "How Often the Field Applies Its Effect")));
        d.addAll(SpellMakerUtil.spellOnlyParams());
        return d;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        float placeRange = values.getFloat("placeRange", 20f);
        // Clamped to at least 1, so a zero or negative setting still passes 1 to setLifetime.
        int lifetime = Math.max(1, values.getInt("anchorLifetimeTicks", 200));

        Vec3 placement = resolvePlacementPoint(level, caster, placeRange);
        CraftedGravityAnchor anchor = new CraftedGravityAnchor(level, caster);
        // configure gets the whole values object; the model id, position and lifetime are set
        // afterward, and all of it happens before m_7967_.
        anchor.configure(values);
        anchor.setModelId(values.getString("anchorVisualModel", ""));
        anchor.m_6034_(placement.f_82479_, placement.f_82480_, placement.f_82481_);
        anchor.setLifetime(lifetime);
        level.m_7967_(anchor);
    }

    /** Place at the targeted block's surface if there is one within range, else at full range along the caster's look. */
    private Vec3 resolvePlacementPoint(ServerLevel level, LivingEntity caster, float placeRange) {
        // The ray starts at castOrigin and runs along the look scaled to placeRange. With the
        // default 20 and a wall 12 blocks off, the hit point on the wall is used.
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 end = origin.m_82549_(caster.m_20154_().m_82490_(placeRange));
        HitResult hit = level.m_45547_(new ClipContext(
                origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // On a miss the ray's end point is returned even when it lies in mid-air.
        return hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
    }
}

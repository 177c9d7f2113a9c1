/*
 * Flies a bomber prop in a straight line above the caster's height, from six blocks behind it to
 * runLength blocks ahead along SpellFx.flatForward, using SpellFx.travel with one step per
 * flySpeed blocks. The step callback drops a bomb each time the distance from the start has grown
 * by dropSpacing, and skips the first six blocks. Each bomb arcs from the bomber down to a ground
 * point and calls SpellFx.explode where it lands. The last drop distance lives in a one-element
 * array so the lambda can update it between steps.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A bomber flies at altitude along the caster's facing direction and drops
 * bombs at fixed intervals, laying a carpet of explosions along its run.
 */
public class CarpetBomberSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "carpet_bomber"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Carpet Bomber"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:elytra", "Bomber Visual"),
                ParamDef.itemParam("bombVisual", "minecraft:tnt", "Bomb Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("runLength", 30f, "Bombing Run Length"),
                ParamDef.floatParam("altitude", 10f, "Flight Altitude"),
                ParamDef.floatParam("flySpeed", 1.0f, "Flight Speed (blocks/tick)"),
                ParamDef.floatParam("dropSpacing", 3f, "Blocks Between Bombs"),
                ParamDef.floatParam("blastRadius", 2.5f, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 8f, "Blast Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 forward = SpellFx.flatForward(caster);
        double altitude = values.getFloat("altitude", 10f);
        float runLength = values.getFloat("runLength", 30f);
        // Start is 6 blocks behind and end runLength ahead, both raised by altitude; with defaults
        // the run is 36 blocks.
        Vec3 start = caster.m_20182_().m_82549_(forward.m_82490_(-6.0)).m_82520_(0.0, altitude, 0.0);
        Vec3 end = caster.m_20182_().m_82549_(forward.m_82490_(runLength)).m_82520_(0.0, altitude, 0.0);

        double speed = Math.max(0.2, values.getFloat("flySpeed", 1.0f));
        // Steps are the run length divided by speed, truncated, so 36 blocks at 1.0 gives 36
        // steps. The 0.2 floor on speed keeps the count finite, and the bomber prop lives 5 ticks
        // longer than the run.
        int steps = (int) (start.m_82554_(end) / speed);
        SpellVisualProp bomber = SpellVisualProp.spawn(level, start, values, "mainVisual", "minecraft:elytra", steps + 5);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.phantom.swoop", 1.5f, 0.6f);

        double spacing = Math.max(1.0, values.getFloat("dropSpacing", 3f));
        // The -999 start lets the first point past six blocks drop immediately.
        double[] traveledAtLastDrop = {-999.0};
        String school = values.getString("school", "irons_spellbooks:fire");
        SpellFx.travel(level, bomber, start, end, steps, (pos, i) -> {
            double traveled = pos.m_82554_(start);
            // The first six blocks are the approach from behind the caster. After that, one bomb
            // per spacing: with spacing 3 and 1-block steps, drops land at roughly 6, 9, 12 and so
            // on.
            if (traveled < 6.0 || traveled - traveledAtLastDrop[0] < spacing) return;
            traveledAtLastDrop[0] = traveled;
            // groundSnap receives the bomber's x and z at 2 above the caster's m_20186_.
            Vec3 drop = SpellMakerUtil.groundSnap(level, caster,
                    new Vec3(pos.f_82479_, caster.m_20186_() + 2.0, pos.f_82481_));
            // If the snapped point would lie above the bomber, the target falls back to altitude
            // blocks straight below it.
            if (drop.f_82480_ > pos.f_82480_) {
                drop = new Vec3(pos.f_82479_, pos.f_82480_ - altitude, pos.f_82481_);
            }
            SpellVisualProp bomb = SpellVisualProp.spawn(level, pos, values, "bombVisual", "minecraft:tnt", 40);
            // Arc steps are the square root of four times the drop height, at least 4: a 10-block
            // drop gives (int)√40 = 6 steps.
            SpellFx.arc(level, bomb, pos, drop, Math.max(4, (int) Math.sqrt(Math.max(1.0, pos.f_82480_ - drop.f_82480_) * 4.0)),
                    0.0, null, impact -> SpellFx.explode(level, caster, values, impact,
                            values.getFloat("blastRadius", 2.5f), values.getFloat("blastDamage", 8f), school, 0.4));
        }, null);
    }
}

/*
 * Throws two dice props in arcs toward a ground point near an enemy, rolls a face for each on
 * landing, and deals a blast once both are down. Each arc's landing callback writes its face into
 * a shared two-slot array and increments a shared counter. The callback that brings the counter to
 * 2 calls resolve with both faces, so resolve runs once per cast and never runs if a die does not
 * land. resolve reports the roll to a player caster and deals (a+b) times damagePerPip as a blast.
 * On doubles it schedules a second, wider blast.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Two dice are thrown in arcs to a ground point near an enemy. Each die rolls
 * a random face when it lands; once both have landed, the sum of the faces
 * times the damage per pip is dealt as a blast.
 *
 * <p>Rolling doubles adds a delayed second blast with 1.3 times the radius.
 */
public class LoadedDiceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "loaded_dice"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Loaded Dice"; }

    @Override
    public List<ParamDef> params() {
        // Mutable list so the DoT, particle-slot and spell-only params can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:bone_block", "Die Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Throw Range"),
                ParamDef.floatParam("radius", 3.5f, "Blast Radius"),
                ParamDef.floatParam("damagePerPip", 1.5f, "Damage per Pip"),
                ParamDef.intParam("minimumRoll", 1, "Lowest Face a Die Can Show (1-6)")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 spot = DrawnSpellUtil.enemyGroundPoint(
                level, caster, p.getFloat("range", 20f));
        // Sideways offset of 0.6 from the flat forward, so the dice land 1.2 apart on either side
        // of spot; forward (0, 0, 1) gives perp (-0.6, 0, 0).
        Vec3 perp = new Vec3(
                -SpellFx.flatForward(caster).f_82481_, 0, SpellFx.flatForward(caster).f_82479_)
                .m_82490_(0.6);
        Vec3 launchPos = SpellMakerUtil.castOrigin(caster);

        // Single-slot and two-slot arrays let both landing lambdas share and change state, which
        // plain local ints would not allow.
        int[] roll = new int[2];
        int[] rolled = {0};
        for (int i = 0; i < 2; i++) {
            // A copy of i, because the lambda needs an effectively final index.
            final int idx = i;
            Vec3 landAt = spot.m_82549_(perp.m_82490_(i == 0 ? 1.0 : -1.0)).m_82520_(0, 0.3, 0);
            SpellVisualProp die = SpellVisualProp.spawn(
                    level, launchPos, p, "mainVisual", "minecraft:bone_block", 30);
            SpellFx.arc(level, die, launchPos, landAt, 14, 2.5,
                    null, landed -> {
                        // The lowest face is clamped to 1..6.
                        int minimum = Math.max(1, Math.min(6, p.getInt("minimumRoll", 1)));
                        // Face from minimum to 6 inclusive: with minimum 4 the random part is
                        // 0..2, giving 4..6, and minimum 6 always rolls 6.
                        roll[idx] = minimum
                                + level.f_46441_.m_188503_(7 - minimum);
                        // The particle count equals the rolled face.
                        SpellParticles.send(level, ParticleTypes.f_123748_, landed.f_82479_,
                                landed.f_82480_ + 0.5,
                                landed.f_82481_, roll[idx], 0.2, 0.2, 0.2, 0);
                        SpellMakerUtil.playSoundId(level, landed,
                                "minecraft:block.bone_block.place", 1f, 1.4f);
                        if (++rolled[0] == 2) resolve(level, caster, p, spot,
                                roll[0], roll[1]);
                    });
        }
    }

    private void resolve(ServerLevel level, LivingEntity caster, ParamValues p,
                         Vec3 spot, int a, int b) {
        boolean doubles = a == b;
        if (caster instanceof Player player)
            player.m_5661_(Component.m_237113_("Rolled " + a + " + " + b + " = "
                    + (a + b) + (doubles ? "  DOUBLES!" : "")), true);
        // Faces 3 and 5 at 1.5 per pip deal 8 * 1.5 = 12.
        float each = (a + b) * p.getFloat("damagePerPip", 1.5f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        float radius = p.getFloat("radius", 3.5f);
        SpellFx.explode(level, caster, p, spot, radius, each, school, 0.4);
        // Doubles add a second blast 12 ticks later with the same damage and 1.3 times the radius;
        // 3.5 becomes 4.55.
        if (doubles)
            DelayedTaskScheduler.schedule(
                    () -> SpellFx.explode(level, caster, p, spot, radius * 1.3,
                            each, school, 0.8), 12);
    }
}

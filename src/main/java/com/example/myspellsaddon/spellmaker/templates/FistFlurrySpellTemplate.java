/*
 * A held spell that throws a short volley of spectral fist props each time cast runs. cast records
 * a hold pulse with HoldTracker and schedules five jabs. Each jab jitters the caster's look
 * direction, sends a prop out to reach, and on impact damages and pushes every enemy near the
 * impact point. Jabs run after cast has returned, so each one rechecks the caster first.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A burst of spectral fists pound out of the caster; anything struck takes hits and is shoved back. CONTINUOUS — keep it held. */
public class FistFlurrySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "fist_flurry"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Fist Flurry (Hold)"; }

    /**
     * CONTINUOUS makes the cast repeat while held, up to the 200 ticks returned by maxHoldTicks.
     */
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        // Same list pattern as the other templates: the specific definitions come first, then the
        // shared DoT, one crit particle slot and the spell-only groups.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Fist Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("reach", 4.5f, "Jab Reach"),
                ParamDef.floatParam("spread", 0.35f, "Jab Spread"),
                ParamDef.floatParam("damage", 1.5f, "Damage per Jab"),
                ParamDef.floatParam("hitRadius", 1.0f, "Jab Hit Radius"),
                ParamDef.floatParam("shove", 0.15f, "Shove per Jab")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        HoldTracker.pulse(caster, id(), 15, null);

        // Stagger five jabs across ~10 ticks.
        for (int wave = 0; wave < 10; wave += 2) {
            DelayedTaskScheduler.schedule(() -> jab(level, caster, v), wave);
        }
    }

    /** Fires one spectral fist toward a slightly randomized look direction. */
    private void jab(ServerLevel level, LivingEntity caster, ParamValues v) {
        // A jab can fire up to 8 ticks after cast, so the remaining jabs do nothing once the
        // caster's m_6084_ check fails.
        if (!caster.m_6084_()) return;
        double spread = v.getFloat("spread", 0.35f);
        Vec3 look = caster.m_20154_();
        // For a random value r, x and z get (r - 0.5) * 0.7 at the default spread while y gets (r
        // - 0.5) * 0.35, so sideways scatter is twice the vertical; the sum is passed through
        // m_82541_ to give dir.
        Vec3 dir = look.m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * spread * 2.0,
                (level.f_46441_.m_188500_() - 0.5) * spread,
                (level.f_46441_.m_188500_() - 0.5) * spread * 2.0).m_82541_();
        // The start uses the unjittered look, so every jab in a volley leaves from the same spot
        // and only the end point varies.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82492_(0.0, 0.3, 0.0).m_82549_(look.m_82490_(0.5));
        Vec3 end = start.m_82549_(dir.m_82490_(v.getFloat("reach", 4.5f)));
        SpellVisualProp ent = SpellVisualProp.spawn(level, start, v, "mainVisual", "minecraft:iron_block", 8);
        float shove = v.getFloat("shove", 0.15f);
        // A null per-point callback means the fist leaves no trail; only the impact callback acts.
        SpellFx.travel(level, ent, start, end, 3, null, impact -> {
            SpellParticles.send(level, ParticleTypes.f_123797_, impact.f_82479_, impact.f_82480_, impact.f_82481_, 4, 0.1, 0.1, 0.1, 0.2);
            for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, impact, v.getFloat("hitRadius", 1.0f))) {
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("damage", 1.5f),
                        v.getString("school", "irons_spellbooks:evocation"), v);
                // The push follows the jittered dir rather than the plain look: dir (1,0,0) with
                // shove 0.15 gives (0.15, 0.02, 0). The 0.02 vertical part is fixed.
                t.m_5997_(dir.f_82479_ * shove, 0.02, dir.f_82481_ * shove);
                t.f_19864_ = true;
            }
            SpellMakerUtil.playSoundId(level, impact, "minecraft:entity.player.attack.strong", 0.5f, 1.4f);
        });
    }
}

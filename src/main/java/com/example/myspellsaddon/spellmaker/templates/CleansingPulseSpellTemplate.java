/*
 * Attempts to remove each of the seven effects listed in CURED_EFFECTS from every Player in a cube
 * around the caster that passes m_6084_, then heals each of them by healAmount when it is
 * positive. Only Player entities are searched, and the effect set is fixed in the array rather
 * than chosen by category. The caster is inside the box and is included when it is a Player.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Cleansing Pulse: an AoE that strips a fixed set of bad effects from players around the caster
 *  (and heals them a bit). */
public class CleansingPulseSpellTemplate implements SpellMakerTemplate {

    /**
     * Fixed list of seven effects; removal of each is attempted on every player found, whether or
     * not the player currently has it.
     */
    private static final MobEffect[] CURED_EFFECTS = {
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19613_,
            MobEffects.f_19597_, MobEffects.f_19610_, MobEffects.f_19604_, MobEffects.f_19599_ };

    @Override public String id() { return "cleansing_pulse"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Cleansing Pulse"; }

    @Override
    public List<ParamDef> params() {
        // The list ends after the particle-slot group; no spell-only group is appended here.
        var ps = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.floatParam("radius", 6.0f, "Radius"),
                ParamDef.floatParam("healAmount", 4.0f, "Heal Amount Alongside the Cleanse")));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        float radius = p.getFloat("radius", 6.0f);
        float healAmount = p.getFloat("healAmount", 4.0f);
        double cx = caster.m_20185_(), cy = caster.m_20186_(), cz = caster.m_20189_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:end_rod"));
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, cx, cy + 1.0, cz, p, particle);

        // A cube of side 2 × radius around the caster, so at the default 6 the corners reach about
        // 10.4 blocks.
        AABB box = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        for (Player player : level.m_6443_(Player.class, box, LivingEntity::m_6084_)) {
            for (MobEffect eff : CURED_EFFECTS) player.m_21195_(eff);
            // Zero or a negative healAmount skips healing, so setting 0 gives a pure cleanse.
            if (healAmount > 0) player.m_5634_(healAmount);
        }
    }
}

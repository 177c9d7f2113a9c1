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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blink — teleports the caster along the look direction, stopping just short of the first wall.
 */
public class BlinkSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "blink";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Blink";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Blink Particle"),
                ParamDef.floatParam("distance", 8f, "Blink Distance"),
                ParamDef.floatParam("wallMargin", 0.6f, "Distance Kept From a Wall"),
                ParamDef.soundParam("sound", "minecraft:entity.enderman.teleport", "Blink Sound")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Negative settings are clamped to zero, so a zero distance keeps the caster in place.
        double distance = Math.max(0.0, v.getFloat("distance", 8f));
        double margin = Math.max(0.0, v.getFloat("wallMargin", 0.6f));
        Vec3 look = caster.m_20154_();
        // The blink stops the margin short of a wall or floor at the feet or the eyes, or stands the
        // caster on the ground that it meets.
        Vec3 from = caster.m_20182_();
        // The offset is the look direction scaled by the distance: 8 blocks at the default.
        Vec3 to = SpellMakerUtil.clearLanding(level, caster, look.m_82490_(distance), margin);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) {
            // The burst is sent before the move so it marks the departure spot, one block up. An
            // unknown particle skips both bursts but not the teleport.
            SpellMakerUtil.sendParticleBurst(level, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, v, particle);
        }
        caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        // A blink ends any fall in progress, so no fall damage is carried to the new spot.
        caster.f_19789_ = 0f;
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, v, particle);
        }
        // The sound plays at the landing spot. It is taken as a plain id string, unlike the
        // particle.
        SpellMakerUtil.playSoundId(level, to, v.getString("sound", "minecraft:entity.enderman.teleport"), 1.0f, 1.0f);
    }
}

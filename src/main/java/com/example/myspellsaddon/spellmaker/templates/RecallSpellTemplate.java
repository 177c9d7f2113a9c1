/*
 * Works as a two-step teleport. A cast with no usable anchor stores the caster's dimension,
 * position and game tick in a static map keyed by their UUID. The next cast in the same dimension
 * within the expiry window teleports the caster back and removes the anchor. Otherwise the new
 * cast overwrites the old anchor with the current spot.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RecallSpellTemplate implements SpellMakerTemplate {
    /**
     * Shared by all casters and casts. An entry is removed only by a successful recall; an expired
     * or other-dimension anchor stays until that caster's next cast replaces it.
     */
    private static final Map<UUID, RecallSpellTemplate.Anchor> ANCHORS = new ConcurrentHashMap<>();

    public String id() {
        return "recall";
    }

    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    public String displayName() {
        return "Recall";
    }

    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
            ParamDef.intParam("anchorExpiryTicks", 1200, "How Long an Anchor Stays Usable (ticks)")
        ));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        ResourceLocation dimension = level.m_46472_().m_135782_();
        long now = level.m_46467_();
        // Expiry is at least 1 tick.
        int expiry = Math.max(1, values.getInt("anchorExpiryTicks", 1200));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:portal"));
        RecallSpellTemplate.Anchor anchor = ANCHORS.get(caster.m_20148_());
        // Recall needs a matching dimension and an age within expiry, counted inclusively. E.g. an
        // anchor set at tick 1000 with expiry 1200 works through tick 2200; at 2201 the cast sets
        // a fresh anchor instead.
        boolean recall = anchor != null && anchor.dimension().equals(dimension)
            && now - anchor.setAtTick() <= (long)expiry;
        if (recall) {
            // Each burst is skipped when the particle resolves to null; the teleport still
            // happens.
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(),
                    caster.m_20186_() + 1.0, caster.m_20189_(), values, particle);
            }
            caster.m_6021_(anchor.pos().f_82479_, anchor.pos().f_82480_, anchor.pos().f_82481_);
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, anchor.pos().f_82479_,
                    anchor.pos().f_82480_ + 1.0, anchor.pos().f_82481_, values, particle);
            }
            // Anchors are single-use, so the next cast sets a new one.
            ANCHORS.remove(caster.m_20148_());
        } else {
            ANCHORS.put(caster.m_20148_(),
                new RecallSpellTemplate.Anchor(dimension, caster.m_20182_(), now));
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(),
                    caster.m_20186_() + 0.2, caster.m_20189_(), values, particle);
            }
        }
    }

    private static record Anchor(ResourceLocation dimension, Vec3 pos, long setAtTick) {
    }
}

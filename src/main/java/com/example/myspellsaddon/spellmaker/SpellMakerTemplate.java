package com.example.myspellsaddon.spellmaker;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public interface SpellMakerTemplate {

    /** Stable id of the template. */
    String id();

    /** Display name of the template. */
    String displayName();

    /** Short summary of the template. Defaults to whatever the
     *  {@link TemplateDescriptions} registry has for this id. */
    default String description() {
        // Unregistered ids describe as an empty string.
        return TemplateDescriptions.TEXT.getOrDefault(id(), "");
    }

    /** Additional searchable tags for this template; none by default. */
    default List<String> extraTags() {
        return List.of();
    }

    /** Coarse category; ATTACK by default. */
    default TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    List<ParamDef> params();

    /** True when the template declares a "mainVisual" or "useEntity" param. */
    default boolean usesVisualOrEntity() {
        for (ParamDef p : params()) {
            // Matched by key name only, regardless of the param's type or value.
            if ("mainVisual".equals(p.key()) || "useEntity".equals(p.key())) return true;
        }
        return false;
    }

    /** How many extra particle slots this template renders; none by default. */
    default int maxExtraParticleSlots() {
        return 0;
    }

    /**
     * Called on the server for each cast with the resolved param values.
     */
    void cast(ServerLevel level, LivingEntity caster, ParamValues v);

    /** Cast type; INSTANT by default (see {@link CastType}). */
    default CastType castType() {
        return CastType.INSTANT;
    }

    /** Max channel length in ticks. */
    default int maxHoldTicks() {
        // 200 ticks is ten seconds at the normal 20 ticks per second.
        return 200;
    }
}

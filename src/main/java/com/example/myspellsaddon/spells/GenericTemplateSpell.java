/*
 * Adapts a spell-maker template into a registrable spell, with one instance per combination of
 * template, school, variant and hold-to-cast flag, each with its own id. On the server, onCast
 * resolves the caster's parameters, falling back to the template defaults, and passes them to
 * template.cast. On the client, getCastStartAnimation resolves the same parameters for the local
 * player, returns the stack's first animation and schedules the remaining entries, stop points and
 * a progress bar. Display names prefer ClientSpellNameCache over the template's own name.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.client.CastProgressTracker;
import com.example.myspellsaddon.client.ClientDelayedTaskScheduler;
import com.example.myspellsaddon.client.ClientSetup;
import com.example.myspellsaddon.spellmaker.CastAnimationStack;
import com.example.myspellsaddon.spellmaker.ClientSpellNameCache;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellAnimationIds;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import io.redspace.ironsspellbooks.render.animation.AnimationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Adapts a {@link SpellMakerTemplate} into an {@link AbstractSpell}.
 *
 * <p>The cast-time parameters are looked up for the caster through
 * {@link SpellMakerTemplates#findCastingParams}; when none are found the template's
 * defaults are used.</p>
 */
@AutoSpellConfig
public class GenericTemplateSpell extends AbstractSpell {

    private final SpellMakerTemplate template;
    private final ResourceLocation spellId;
    private final DefaultConfig defaultConfig;
    /**
     * When true, the cast type is forced to CONTINUOUS and castTime becomes 200 ticks, whatever
     * the template's own cast type is.
     */
    private final boolean forceContinuous;


    public GenericTemplateSpell(SpellMakerTemplate template) {
        // Gives the plain id <templateId>_template in the NATURE school, since school is null and
        // variant 0 adds no suffix.
        this(template, null, 0);
    }

    public GenericTemplateSpell(SpellMakerTemplate template, String school) {
        this(template, school, 0);
    }

    public GenericTemplateSpell(SpellMakerTemplate template, String school, int variant) {
        this(template, school, variant, false);
    }

    /**
     * @param school     school resource id, or {@code null} for the default NATURE school.
     * @param variant    0 = base spell; a positive value adds a {@code _v<variant>} suffix.
     * @param holdToCast true = continuous cast with a cast time of
     *                   {@link #HOLD_TO_CAST_MAX_TICKS}; false = the template's own cast type.
     */
    public GenericTemplateSpell(SpellMakerTemplate template, String school, int variant, boolean holdToCast) {
        this.template = template;
        this.forceContinuous = holdToCast;
        // Example: template id bolt, school s, variant 2, hold on gives the path
        // bolt_template_hold_ + SchoolIds.suffix(s) + _v2.
        String schoolSuffix = school == null ? "" : "_" + SchoolIds.suffix(school);
        // Zero and negative variants both add no suffix, so they produce the same spell id.
        String variantSuffix = variant <= 0 ? "" : "_v" + variant;
        String holdSuffix = holdToCast ? "_hold" : "";
        // Path is templateId_template[_hold][_<school>][_v<variant>]
        this.spellId = new ResourceLocation("myspellsaddon",
                template.id() + "_template" + holdSuffix + schoolSuffix + variantSuffix);
        // A null school, or a null result from m_135820_, makes the config below fall back to
        // NATURE_RESOURCE.
        ResourceLocation schoolResource = school == null ? null : ResourceLocation.m_135820_(school);
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(schoolResource != null ? schoolResource : SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(0)
                .build();
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        // Only hold-to-cast instances get a cast time; every other instance uses 0 even if the
        // template's cast type is not instant.
        this.castTime = holdToCast ? HOLD_TO_CAST_MAX_TICKS : 0;
        this.baseManaCost = 0;
    }

    /**
     * Uses the name cached in {@link ClientSpellNameCache} for this spell id when present,
     * otherwise the template's display name.
     */
    @Override
    public MutableComponent getDisplayName(Player player) {
        // The cache is keyed by the full spell id string, so each school, variant and hold
        // instance can carry its own name; blank entries count as absent.
        String override = ClientSpellNameCache.get(spellId.toString());
        if (override != null && !override.isBlank()) return Component.m_237113_(override);
        return Component.m_237113_(template.displayName());
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // The id line in dark gray tells apart instances that share the same template display
        // name.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.spellmaker_template", template.displayName()),
                Component.m_237113_(spellId.toString()).m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public boolean allowLooting() {
        return false;
    }

    @Override
    public CastType getCastType() {
        // Hold-to-cast forces a continuous cast type; otherwise use the template's cast type.
        return forceContinuous ? CastType.CONTINUOUS : template.castType();
    }

    /**
     * On the client, plays the first animation of the caster's animation stack as the
     * cast-start animation and schedules the rest; otherwise falls back to the default.
     */
    @Override
    public AnimationHolder getCastStartAnimation() {
        // The distribution check keeps the local-player lookup and client scheduling from running
        // outside a client.
        if (FMLEnvironment.dist.isClient()) {
            AnimationHolder fromTemplate = resolveClientCastAnimation();
            if (fromTemplate != null) return fromTemplate;
        }
        return super.getCastStartAnimation();
    }

    /**
     * Returns null when there is no local player or no casting params, so the caller falls back to
     * the default animation; finding params also schedules the rest of the stack as a side effect.
     */
    private AnimationHolder resolveClientCastAnimation() {
        Player player = ClientSetup.localPlayer();
        if (player == null) return null;
        return SpellMakerTemplates.findCastingParams(player, template, spellId)
                .map(params -> {
                    scheduleAnimationStackPlayback(player, params);
                    return SpellAnimationIds.holder(CastAnimationStack.firstAnimationId(params));
                })
                .orElse(null);
    }

    /**
     * Shared by all instances and keyed by player UUID, it holds the game time of the last
     * scheduling so that repeated lookups within 2 ticks do not schedule the stack twice; entries
     * are only ever added or overwritten, never removed.
     */
    private static final Map<UUID, Long> LAST_ANIMATION_STACK_SCHEDULE = new HashMap<>();

    private void scheduleAnimationStackPlayback(Player player, ParamValues params) {
        long gameTime = player.m_9236_().m_46467_();
        Long last = LAST_ANIMATION_STACK_SCHEDULE.get(player.m_20148_());
        // Example: last scheduling at time 100; a call at 101 gives 1 < 2 and returns early,
        // skipping the progress bar too, while a call at 102 proceeds and stores 102.
        if (last != null && gameTime - last < 2) return;
        LAST_ANIMATION_STACK_SCHEDULE.put(player.m_20148_(), gameTime);

        List<CastAnimationStack.Entry> entries = CastAnimationStack.entries(params);
        // The progress length is the largest delay or stop tick over all entries; e.g. entries
        // (delay 0, stop 10) and (delay 15, stop 0) give maxTicks 15.
        int maxTicks = 0;
        for (CastAnimationStack.Entry entry : entries) {
            maxTicks = Math.max(maxTicks, Math.max(entry.delayTicks(), entry.stopAtTick()));
        }
        // No progress bar starts when every entry has delay and stop at zero or below.
        if (maxTicks > 0) {
            String name = ClientSpellNameCache.get(spellId.toString());
            if (name == null || name.isBlank()) name = template.displayName();
            CastProgressTracker.start(name, maxTicks);
        }

        // The first entry is already played by the caller as the cast-start animation, so only its
        // stop point is scheduled here.
        if (!entries.isEmpty()) {
            CastAnimationStack.Entry first = entries.get(0);
            if (first.stopAtTick() > 0) {
                ClientDelayedTaskScheduler.schedule(
                        () -> AnimationHelper.cancelPlayerAnimation(player),
                        Math.max(1, first.stopAtTick()));
            }
        }

        // Later entries start at index 1; an entry whose id is "stop" cancels the running
        // animation at its delay instead of playing anything.
        for (int i = 1; i < entries.size(); i++) {
            CastAnimationStack.Entry entry = entries.get(i);
            if ("stop".equals(entry.animationId())) {
                ClientDelayedTaskScheduler.schedule(
                        () -> AnimationHelper.cancelPlayerAnimation(player),
                        Math.max(1, entry.delayTicks()));
                continue;
            }
            // An animation that getForPlayer cannot resolve is skipped quietly, but its stopAtTick
            // cancel below is still scheduled.
            SpellAnimationIds.holder(entry.animationId()).getForPlayer().ifPresent(animation ->
                    ClientDelayedTaskScheduler.schedule(
                            () -> ClientSpellCastHelper.animatePlayerStart(player, animation),
                            Math.max(1, entry.delayTicks())));
            // Stop ticks, like delays, count from this scheduling call rather than from the
            // entry's own start.
            if (entry.stopAtTick() > 0) {
                ClientDelayedTaskScheduler.schedule(
                        () -> AnimationHelper.cancelPlayerAnimation(player),
                        Math.max(1, entry.stopAtTick()));
            }
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // Resolves params the same way as the client animation path, but falls back to the
            // template defaults instead of returning nothing, so the template is cast even without
            // stored params.
            ParamValues params = SpellMakerTemplates.findCastingParams(caster, template, spellId)
                    .orElseGet(() -> ParamValues.defaultsFor(template));
            template.cast(serverLevel, caster, params);
        }
        // Runs for every level type, after the template cast on the server.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }


    /** Continuous-cast upper bound for hold-to-cast — 10 s of nominal duration. */
    public static final int HOLD_TO_CAST_MAX_TICKS = 200;
}

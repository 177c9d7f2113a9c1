// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.util.List;

/**
 * A spell of the library. Subclasses give its id, config and cast type and do their effect in
 * onCast; casting (checks, pre-cast event, on-cast event, mana, cooldown) happens here.
 */
public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    /** The path of the spell's id, e.g. "fireball"; the registry name under its mod. */
    public String getSpellName() {
        return getSpellResource().m_135815_();
    }

    /** The full id, e.g. "irons_spellbooks:fireball". */
    public String getSpellId() {
        return getSpellResource().toString();
    }

    public MutableComponent getDisplayName(Player player) {
        ResourceLocation id = getSpellResource();
        return Component.m_237115_("spell." + id.m_135827_() + "." + id.m_135815_());
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        return List.of();
    }

    public boolean allowLooting() {
        return true;
    }

    public int getManaCost(int spellLevel) {
        return baseManaCost + manaCostPerLevel * (spellLevel - 1);
    }

    /** Ticks of charge (LONG) or of holding (CONTINUOUS); INSTANT spells cast at once. */
    public int getCastTime(int spellLevel) {
        return castTime;
    }

    /** The cooldown in ticks. */
    public int getSpellCooldown() {
        return (int) Math.round(getDefaultConfig().cooldownInSeconds * 20);
    }

    public AnimationHolder getCastStartAnimation() {
        return switch (getCastType()) {
            case INSTANT -> SpellAnimations.ANIMATION_INSTANT_CAST;
            case CONTINUOUS -> SpellAnimations.ANIMATION_CONTINUOUS_CAST;
            case LONG -> SpellAnimations.ANIMATION_LONG_CAST;
            case NONE -> AnimationHolder.none();
        };
    }

    /** The spell's effect. The library's own part does nothing more. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
    }

    /** Whether the player may start this cast now: level, casting state, cooldown and mana. */
    public CastResult canBeCastedBy(int spellLevel, CastSource castSource, MagicData magicData, Player player) {
        if (spellLevel < 1) return CastResult.failure("Spell level must be at least 1");
        if (magicData.isCasting()) return CastResult.failure("Already casting " + magicData.getCastingSpellId());
        if (castSource.respectsCooldown() && magicData.isOnCooldown(getSpellId())) {
            return CastResult.failure(getSpellId() + " is on cooldown for " + magicData.getCooldownRemaining(getSpellId()) + " ticks");
        }
        if (castSource.consumesMana() && magicData.getMana() < getManaCost(spellLevel)) {
            return CastResult.failure("Not enough mana: " + getManaCost(spellLevel) + " needed, " + magicData.getMana() + " held");
        }
        return CastResult.success();
    }

    /**
     * Starts a cast: checks, then the cancelable pre-cast event. An INSTANT spell is cast at once;
     * LONG and CONTINUOUS spells start casting and go on as the player ticks (see {@link MagicData#tick}).
     */
    public CastResult attemptInitiateCast(Level level, int spellLevel, Player player, CastSource castSource, boolean triggerCooldown) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        CastResult check = canBeCastedBy(spellLevel, castSource, magicData, player);
        if (!check.isSuccess()) return check;
        if (MinecraftForge.EVENT_BUS.post(new SpellPreCastEvent(player, getSpellId(), spellLevel, castSource))) {
            return CastResult.failure("The cast of " + getSpellId() + " was canceled");
        }
        // The host tells the clients a cast started; the one in-process client hears it at once.
        if (FMLEnvironment.dist.isClient()) {
            ClientSpellCastHelper.handleClientboundOnCastStarted(player.m_20148_(), getSpellId(), spellLevel);
        }
        if (getCastType() == CastType.INSTANT) {
            castSpell(level, spellLevel, player, castSource, triggerCooldown);
            return CastResult.success();
        }
        magicData.initiateCast(this, spellLevel, getCastTime(spellLevel), castSource, triggerCooldown);
        return CastResult.success();
    }

    /** One cast of the effect: the on-cast event (which may change the mana cost), mana, cooldown, onCast. */
    public void castSpell(Level level, int spellLevel, Player player, CastSource castSource, boolean triggerCooldown) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        SpellOnCastEvent event = new SpellOnCastEvent(player, getSpellId(), spellLevel, getManaCost(spellLevel), castSource);
        MinecraftForge.EVENT_BUS.post(event);
        if (castSource.consumesMana()) {
            magicData.setMana(Math.max(0, magicData.getMana() - event.getManaCost()));
        }
        if (triggerCooldown && castSource.respectsCooldown()) {
            magicData.addCooldown(getSpellId(), getSpellCooldown());
        }
        onCast(level, spellLevel, player, castSource, magicData);
    }
}

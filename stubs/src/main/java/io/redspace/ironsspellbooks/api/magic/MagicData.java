// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** An entity's magic: mana, spell cooldowns and the cast in progress. */
public class MagicData {
    public static final float DEFAULT_MAX_MANA = 100;
    /** A continuous spell runs its effect every this many ticks while it is cast. */
    public static final int CONTINUOUS_CAST_TICK_INTERVAL = 10;
    /** Mana comes back every this many ticks, by a hundredth of the maximum. */
    public static final int MANA_REGEN_TICKS = 10;

    private static final Map<LivingEntity, MagicData> BY_ENTITY = Collections.synchronizedMap(new WeakHashMap<>());

    private float mana = DEFAULT_MAX_MANA;
    private final Map<String, Integer> cooldowns = new HashMap<>();
    private String castingSpellId;
    private int castingSpellLevel;
    private int castDurationRemaining;
    private CastSource castSource = CastSource.NONE;
    private boolean cooldownOnComplete;
    private int ticks;

    /** The entity's own magic data, made on first use. */
    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, e -> new MagicData());
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        this.mana = Math.max(0, Math.min(DEFAULT_MAX_MANA, mana));
    }

    public void addMana(float amount) {
        setMana(mana + amount);
    }

    public boolean isOnCooldown(String spellId) {
        return cooldowns.getOrDefault(spellId, 0) > 0;
    }

    public int getCooldownRemaining(String spellId) {
        return cooldowns.getOrDefault(spellId, 0);
    }

    public void addCooldown(String spellId, int ticks) {
        if (ticks > 0) cooldowns.put(spellId, ticks);
    }

    public boolean isCasting() {
        return castingSpellId != null;
    }

    public String getCastingSpellId() {
        return castingSpellId;
    }

    public int getCastDurationRemaining() {
        return castDurationRemaining;
    }

    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource castSource,
                             boolean cooldownOnComplete) {
        this.castingSpellId = spell.getSpellId();
        this.castingSpellLevel = spellLevel;
        this.castDurationRemaining = castDuration;
        this.castSource = castSource;
        this.cooldownOnComplete = cooldownOnComplete;
    }

    public void resetCastingState() {
        castingSpellId = null;
        castingSpellLevel = 0;
        castDurationRemaining = 0;
        castSource = CastSource.NONE;
    }

    /**
     * One tick of the player's magic: mana comes back, cooldowns run down, and a cast in progress goes on. A LONG
     * spell is cast when its charge time is over; a CONTINUOUS one every
     * {@link #CONTINUOUS_CAST_TICK_INTERVAL} ticks until its time is over or its next pulse could
     * not be paid, the last pulse also starting the cooldown.
     */
    public void tick(Player player) {
        if (++ticks % MANA_REGEN_TICKS == 0) addMana(DEFAULT_MAX_MANA * 0.01f);
        cooldowns.replaceAll((id, ticks) -> ticks - 1);
        cooldowns.values().removeIf(ticks -> ticks <= 0);
        if (!isCasting()) return;
        AbstractSpell spell = SpellRegistry.getSpell(castingSpellId);
        if (spell == null) {
            resetCastingState();
            return;
        }
        castDurationRemaining--;
        int level = castingSpellLevel;
        CastSource source = castSource;
        if (spell.getCastType() == CastType.CONTINUOUS) {
            if ((castDurationRemaining + 1) % CONTINUOUS_CAST_TICK_INTERVAL == 0) {
                boolean last = castDurationRemaining < CONTINUOUS_CAST_TICK_INTERVAL
                        || (source.consumesMana() && mana - spell.getManaCost(level) * 2 < 0);
                if (last) resetCastingState();
                spell.castSpell(player.m_9236_(), level, player, source, last && cooldownOnComplete);
            }
        } else if (castDurationRemaining <= 0) {
            resetCastingState();
            spell.castSpell(player.m_9236_(), level, player, source, cooldownOnComplete);
        }
    }
}

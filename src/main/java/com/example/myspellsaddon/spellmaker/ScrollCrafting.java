package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SyncSpellIconsPacket;
import com.example.myspellsaddon.network.SyncSpellNamesPacket;
import com.example.myspellsaddon.registry.ModSpells;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

/**
 * Server-only: turns a finished set of field values into a claimed pool spell and an ironsspellbooks
 * scroll item carrying it, persisted per-player and per-world, and broadcast so every
 * connected client can resolve the new spell's display name and icon.
 */
public final class ScrollCrafting {
    private ScrollCrafting() {}

    /**
     * Crafts and hands the player a scroll carrying a spell crafted from this template,
     * with no custom icon item override. Returns the new spell's ID, or null if crafting fails.
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> values, String scrollName, int scrollTier) {
        return craftAndGive(player, templateId, values, scrollName, scrollTier, "");
    }

    /**
     * Crafts and hands the player a scroll carrying a spell crafted from this template.
     * Returns the new spell's ID, or null if crafting fails.
     *
     * @param iconItemId optional item registry id (e.g. "minecraft:diamond_sword"), applied to the
     *     scroll via {@link SpellIconUtil}. May be blank.
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> values, String scrollName, int scrollTier,
            String iconItemId) {
        return craftAndGive(player, templateId, values, scrollName, scrollTier, iconItemId, "", false);
    }

    /**
     * Crafts and hands the player a scroll carrying a spell crafted from this template.
     * Returns the new spell's ID, or null if the template id doesn't resolve, no pool slot is
     * available, or the scroll item is missing. If the inventory is full, the scroll is dropped.
     *
     * @param iconItemId optional item registry id (e.g. "minecraft:diamond_sword"), applied to the
     *     scroll via {@link SpellIconUtil}. May be blank.
     * @param spellIcon icon value stored in the global spell registry and broadcast to clients.
     * @param creativeOverride when true, the crafted scroll is marked via
     *     {@link LockedSpellUtil#markCreativeOverride}.
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> values, String scrollName, int scrollTier,
            String iconItemId, String spellIcon, boolean creativeOverride) {
        Optional<SpellMakerTemplate> maybeTemplate = SpellMakerTemplates.get(templateId);
        if (maybeTemplate.isEmpty()) return null;

        // The pool slot is claimed before the scroll is built, so a failed scroll build still
        // leaves the slot claimed.
        AbstractSpell spell = claimPoolSlot(player, maybeTemplate.get(), values);
        if (spell == null) return null;

        ItemStack stack = bindScroll(player, templateId, spell, values, scrollName, scrollTier, iconItemId, spellIcon, creativeOverride);
        if (stack == null) return null;
        // When the inventory cannot take the stack, it is dropped at the player instead of being
        // lost.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);

        return spell.getSpellId();
    }

    /**
     * Builds the scroll item itself (tier clamped to 1..5, icon, creative-override mark, spell
     * container) and performs the persistence and broadcast side effects. Returns null if the
     * scroll item is unavailable.
     *
     * <p>Does not place the item in the player's inventory; that stays with the caller.
     */
    public static ItemStack bindScroll(ServerPlayer player, String templateId, AbstractSpell spell,
            Map<String, String> values, String scrollName, int scrollTier,
            String iconItemId, String spellIcon, boolean creativeOverride) {
        String spellId = spell.getSpellId();

        Item scrollItem = SpellMakerTemplates.scrollItem();
        if (scrollItem == null) return null;

        ItemStack stack = new ItemStack(scrollItem);
        // Zero or negative tiers become 1 and anything above 5 becomes 5; e.g. 7 gives 5.
        int level = Math.max(1, Math.min(5, scrollTier <= 0 ? 1 : scrollTier));
        ISpellContainer.createScrollContainer(spell, level, stack);
        SpellIconUtil.setIconItem(stack, iconItemId);
        if (creativeOverride) {
            LockedSpellUtil.markCreativeOverride(stack);
        }

        // Per-item persistence.
        ParamValues armValues = new ParamValues(values);
        CraftedSpellData.write(stack, templateId, armValues);
        // Player-keyed persistence.
        CraftedSpellStore.save(player, spellId, templateId, armValues);
        // World-keyed persistence.
        GlobalSpellRegistry.save(player.m_284548_(), spellId, templateId, armValues, scrollName, spellIcon);

        // Display name mapping is broadcast to every client so tooltips can resolve the spell anywhere.
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), SyncSpellNamesPacket.single(spellId, scrollName));
        // Same broadcast for the spell's icon.
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), SyncSpellIconsPacket.single(spellId, spellIcon));

        // Only a non-blank scroll name becomes the item's custom hover name.
        if (scrollName != null && !scrollName.isBlank()) {
            stack.m_41714_(Component.m_237113_(scrollName));
        }

        return stack;
    }

    public static AbstractSpell spellById(String id) {
        // Linear scan over the pool spells; returns null for an unknown id.
        return ModSpells.SPELL_MAKER_TEMPLATE_SPELLS.stream()
                .map(RegistryObject::get)
                .filter(s -> s.getSpellId().equals(id))
                .findFirst().orElse(null);
    }

    /** Which pool family this selection's spell belongs to. */
    public static String basePoolKey(SpellMakerTemplate template, Map<String, String> values) {
        // Hybrid keys its pool on its "school" value and whether it is hold-to-cast, not on a SCHOOL param.
        String schoolKey = template.id().equals("hybrid") ? null
                : template.params().stream().filter(p -> p.type() == ParamType.SCHOOL).map(ParamDef::key).findFirst().orElse(null);
        // For a hybrid, a held component changes the key, e.g.
        // "myspellsaddon:hybrid_template_hold_" followed by the school suffix.
        if (template.id().equals("hybrid")) {
            return "myspellsaddon:" + template.id() + "_template" + (isHoldToCast(values) ? "_hold" : "")
                + "_" + SchoolIds.suffix(values.getOrDefault("school", HybridSpellTemplate.DEFAULT_SCHOOL));
        }
        if (schoolKey != null) {
            // Templates with a SCHOOL param fall back to the fire school when the value is unset.
            return "myspellsaddon:" + template.id() + "_template_"
                + SchoolIds.suffix(values.getOrDefault(schoolKey, "irons_spellbooks:fire"));
        }
        return "myspellsaddon:" + template.id() + "_template";
    }

    /**
     * Picks the pool spell for this selection: the base key for index 0, otherwise the base key
     * with a "_v" index suffix, as chosen by {@link CraftedSpellStore#nextPoolIndex}.
     */
    public static AbstractSpell claimPoolSlot(ServerPlayer player, SpellMakerTemplate template, Map<String, String> values) {
        String base = basePoolKey(template, values);
        // Index search is capped at 50; index 0 maps to the bare base key.
        int attempt = CraftedSpellStore.nextPoolIndex(player, base, 50);
        // Index 3 on base "myspellsaddon:bolt_template" gives "myspellsaddon:bolt_template_v3".
        String key = base + (attempt <= 0 ? "" : "_v" + attempt);
        // Null when no registered pool spell has that key, which stops crafting.
        return ModSpells.SPELL_MAKER_TEMPLATE_SPELLS.stream()
            .map(RegistryObject::get)
            .filter(s -> s.getSpellId().equals(key))
            .findFirst().orElse(null);
    }

    /** Whether a crafted spell ID belongs to one of the *_template_hold pool spells. */
    public static boolean isHoldSpellId(String spellId) {
        // Substring test, so it also matches "_template_hold" followed by any school or variant
        // suffix.
        return spellId != null && spellId.contains("_template_hold");
    }

    /** Whether any active hybrid component's template is cast continuously (held). */
    public static boolean isHoldToCast(Map<String, String> values) {
        // One continuous component is enough to make the whole hybrid hold-to-cast; unknown
        // template ids count as not held.
        for (String id : HybridSpellTemplate.activeComponentIds(new ParamValues(values))) {
            boolean hold = SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(id))
                .map(t -> t.castType() == CastType.CONTINUOUS).orElse(false);
            if (hold) return true;
        }
        return false;
    }
}

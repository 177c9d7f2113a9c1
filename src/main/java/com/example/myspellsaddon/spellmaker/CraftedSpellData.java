/*
 * Writes and reads a crafted spell's template id and parameter values as one compound stored under
 * NBT_KEY on an item stack. write replaces any earlier compound. When the stack holds none, both
 * readers fall back to the first registered template, so the id and the values they return stay
 * paired.
 */
package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * NBT codec for a crafted spell stored on an item stack:
 * the template id and the user's chosen values.
 */
public final class CraftedSpellData {
    public static final String NBT_KEY = "SpellMakerData";
    private static final String TEMPLATE_KEY = "template";
    private static final String PARAMS_KEY = "params";

    private CraftedSpellData() {
    }

    public static void write(ItemStack stack, String templateId, ParamValues values) {
        CompoundTag root = new CompoundTag();
        root.m_128359_(TEMPLATE_KEY, templateId);
        root.m_128365_(PARAMS_KEY, values.write());
        stack.m_41784_().m_128365_(NBT_KEY, root);
    }

    public static boolean hasData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NBT_KEY);
    }

    public static String readTemplateId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(NBT_KEY)) {
            return SpellMakerTemplates.first().id();
        }
        return tag.m_128469_(NBT_KEY).m_128461_(TEMPLATE_KEY);
    }

    /**
     * Stored values are topped up with the defaults of their saved template, so a param missing
     * from the stored set gets its template default. If the stored template id is unknown, the
     * values are returned exactly as read.
     */
    public static ParamValues readValues(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(NBT_KEY)) {
            return ParamValues.defaultsFor(SpellMakerTemplates.first());
        }
        CompoundTag root = tag.m_128469_(NBT_KEY);
        ParamValues values = ParamValues.read(root.m_128469_(PARAMS_KEY));
        SpellMakerTemplates.get(root.m_128461_(TEMPLATE_KEY))
                .ifPresent(found -> values.fillMissingDefaults(found.params()));
        return values;
    }
}

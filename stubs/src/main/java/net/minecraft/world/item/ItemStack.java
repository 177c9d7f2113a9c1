// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    /** The empty stack: air, count 0. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item m_41720_() {
        return item == null ? Items.f_41852_ : item;
    }

    /** Empty when it holds air or nothing, or its count is 0 or less. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** The named compound inside the tag, made when missing. */
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag());
        return root.m_128469_(key);
    }

    /** Stores a custom name under display.Name as component JSON. */
    public ItemStack m_41714_(net.minecraft.network.chat.Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", net.minecraft.network.chat.Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }

    /** Drops the custom name (and the display tag when nothing else is left in it). */
    public void m_41787_() {
        if (tag == null || !tag.m_128425_("display", 10)) return;
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Name");
        if (display.m_128456_()) tag.m_128473_("display");
        if (tag.m_128456_()) tag = null;
    }

    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** The custom name if set, else the item's name. */
    public net.minecraft.network.chat.Component m_41786_() {
        if (m_41788_()) {
            net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.Serializer
                    .m_130701_(tag.m_128469_("display").m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }

    public boolean hasCustomHoverName() {
        return m_41788_();
    }

    public net.minecraft.network.chat.Component getHoverName() {
        return m_41786_();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    /** The stack's tag, or null when it has none. */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** The stack's tag, made empty first when it has none. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /**
     * An empty tag, or an empty stack, still counts here; the host's check says no for both.
     */
    public boolean m_41782_() {
        return tag != null;
    }
}

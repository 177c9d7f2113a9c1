// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;

    private final Inventory inventory = new Inventory(this);
    private final com.mojang.authlib.GameProfile profile;
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();

    protected Player(Level level, String name) {
        super(null, level);
        this.name = name;
        // An offline account's id comes from its name.
        java.util.UUID id = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        m_20084_(id);
        this.profile = new com.mojang.authlib.GameProfile(id, name);
    }

    private final Abilities abilities = new Abilities();

    public Abilities m_150110_() {
        return abilities;
    }

    /** Creative mode: the player builds instantly. */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    /** Tells the client the player's abilities changed; the in-process client reads them at once. */
    public void m_6885_() {
    }

    /** A standing player is 0.6 wide and 1.8 tall. */
    @Override
    public net.minecraft.world.entity.EntityDimensions m_6972_(net.minecraft.world.entity.Pose pose) {
        // The pose is ignored; Minecraft's crouching, swimming and sleeping players are smaller.
        return net.minecraft.world.entity.EntityDimensions.m_20395_(0.6F, 1.8F);
    }

    /** A standing player's eyes are at 1.62. */
    @Override
    protected float m_6380_(net.minecraft.world.entity.Pose pose, net.minecraft.world.entity.EntityDimensions dimensions) {
        // Pose ignored; Minecraft gives 1.27 when crouching, 0.4 when swimming.
        return 1.62F;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public com.mojang.authlib.GameProfile m_36316_() {
        return profile;
    }

    public net.minecraft.world.food.FoodData m_36324_() {
        return foodData;
    }

    /** A player's equipment is its inventory: the selected hotbar slot, the offhand and the armor slots. */
    @Override
    public net.minecraft.world.item.ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        if (stack == null) stack = net.minecraft.world.item.ItemStack.f_41583_;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - 2, stack);
        }
    }

    /** Whether the player has at least this operator level; only a server's player can. */
    public boolean m_20310_(int level) {
        return false;
    }

    /**
     * Throws the stack out in front of the player as an item entity; null when the stack is empty.
     * The flag says whether it is thrown around at random (on death) instead of ahead.
     */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack stack, boolean randomly) {
        if (stack.m_41619_()) return null;
        net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(
                m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack.m_41777_());
        // The caller's stack is emptied; Minecraft gives that same stack to the entity.
        stack.m_41764_(0);
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel server) server.m_7967_(drop);
        return drop;
    }

    /** A message to the player's chat. */
    public void m_213846_(net.minecraft.network.chat.Component message) {
    }

    /** A message to the player's chat, or above the hotbar when the flag is set. */
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        m_213846_(message);
    }

    /** The player's account name. */
    public String playerName() {
        return name;
    }
}

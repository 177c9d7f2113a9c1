/*
 * Sends Class Core settings from a client to the server: per-slot resource ordinals, amounts,
 * cooldowns, pool settings, item ids and amounts, an icon index and optional pool bar colours.
 * encode writes each array as a 4-byte length followed by its elements. decode reads the same
 * fields back in exactly the same order and checks each length against the bytes still unread. On
 * the server, handle applies the data to the ItemStack in the hand named by the packet, but only
 * when the sender passes m_20310_(2) and that stack holds a ClassCoreItem.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.item.ClassCoreItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class SetClassCoreConfigPacket {
    private final InteractionHand hand;
    private final int slotCount;
    private final int[] slotResourceOrdinals;
    private final float[] slotAmounts;
    private final float[] slotCooldownSeconds;
    private final String[] slotPoolNames;
    private final float[] slotPoolMax;
    private final float[] slotPoolCost;
    private final float[] slotPoolRegenPerSecond;
    private final float[] slotPoolRegenDelaySeconds;
    private final float[] slotPoolDepletePerSecond;
    private final int[] slotPoolShareWith;
    private final String[] slotItemIds;
    private final int[] slotItemAmounts;
    private final int iconIndex;
    /**
     * The two colour arrays are not constructor arguments. They default to empty and are set only
     * through withPoolColors, so a packet built without that call sends two zero-length arrays.
     */
    private int[] slotPoolColors = new int[0];
    private int[] slotPoolBgColors = new int[0];

    /** Chainable: attaches optional pool bar colours (null becomes empty). */
    public SetClassCoreConfigPacket withPoolColors(int[] colors, int[] bgColors) {
        // Null is replaced by an empty array because encode reads .length on both fields and
        // handle treats length zero as no colours.
        this.slotPoolColors = colors == null ? new int[0] : colors;
        this.slotPoolBgColors = bgColors == null ? new int[0] : bgColors;
        return this;
    }

    public SetClassCoreConfigPacket(InteractionHand hand, int slotCount, int[] slotResourceOrdinals, float[] slotAmounts, float[] slotCooldownSeconds, String[] slotPoolNames, float[] slotPoolMax, float[] slotPoolCost, float[] slotPoolRegenPerSecond, float[] slotPoolRegenDelaySeconds, float[] slotPoolDepletePerSecond, int[] slotPoolShareWith, String[] slotItemIds, int[] slotItemAmounts, int iconIndex) {
        this.hand = hand;
        this.slotCount = slotCount;
        this.slotResourceOrdinals = slotResourceOrdinals;
        this.slotAmounts = slotAmounts;
        this.slotCooldownSeconds = slotCooldownSeconds;
        this.slotPoolNames = slotPoolNames;
        this.slotPoolMax = slotPoolMax;
        this.slotPoolCost = slotPoolCost;
        this.slotPoolRegenPerSecond = slotPoolRegenPerSecond;
        this.slotPoolRegenDelaySeconds = slotPoolRegenDelaySeconds;
        this.slotPoolDepletePerSecond = slotPoolDepletePerSecond;
        this.slotPoolShareWith = slotPoolShareWith;
        this.slotItemIds = slotItemIds;
        this.slotItemAmounts = slotItemAmounts;
        this.iconIndex = iconIndex;
    }

    /**
     * The wire order is hand, icon index, slot count, then the arrays, and decode must read in
     * this order. The icon index travels second even though the constructor takes it last.
     */
    public static void encode(SetClassCoreConfigPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.writeInt(msg.iconIndex);
        buf.writeInt(msg.slotCount);
        buf.writeInt(msg.slotResourceOrdinals.length);
        for (int s : msg.slotResourceOrdinals) buf.writeInt(s);
        buf.writeInt(msg.slotAmounts.length);
        for (float a : msg.slotAmounts) buf.writeFloat(a);
        buf.writeInt(msg.slotCooldownSeconds.length);
        for (float v : msg.slotCooldownSeconds) buf.writeFloat(v);
        buf.writeInt(msg.slotPoolNames.length);
        // A null pool name is written as an empty string, so it arrives on the server as an empty
        // string rather than null.
        for (String v : msg.slotPoolNames) buf.m_130072_(v == null ? "" : v, 64);
        writeFloatArray(buf, msg.slotPoolMax);
        writeFloatArray(buf, msg.slotPoolCost);
        writeFloatArray(buf, msg.slotPoolRegenPerSecond);
        writeFloatArray(buf, msg.slotPoolRegenDelaySeconds);
        writeFloatArray(buf, msg.slotPoolDepletePerSecond);
        writeIntArray(buf, msg.slotPoolShareWith);
        buf.writeInt(msg.slotItemIds.length);
        for (String v : msg.slotItemIds) buf.m_130072_(v == null ? "" : v, 128);
        writeIntArray(buf, msg.slotItemAmounts);
        writeIntArray(buf, msg.slotPoolColors);
        writeIntArray(buf, msg.slotPoolBgColors);
    }

    private static void writeIntArray(FriendlyByteBuf buf, int[] values) {
        buf.writeInt(values.length);
        for (int v : values) buf.writeInt(v);
    }

    /** Reads an element count and checks it against the bytes left in the buffer. */
    private static int readLength(FriendlyByteBuf buf, int minBytesPerElement) {
        int length = buf.readInt();
        // The length int has already been consumed, so the bound uses only the bytes after it. For
        // example, with 40 bytes left an int array may claim at most 40 / 4 = 10 elements, and a
        // claim of 11 or any negative value throws before an array is allocated.
        if (length < 0 || length > buf.readableBytes() / minBytesPerElement)
            throw new IllegalArgumentException("Bad array length: " + length);
        return length;
    }

    private static int[] readIntArray(FriendlyByteBuf buf) {
        int length = readLength(buf, Integer.BYTES);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = buf.readInt();
        return values;
    }

    private static void writeFloatArray(FriendlyByteBuf buf, float[] values) {
        buf.writeInt(values.length);
        for (float v : values) buf.writeFloat(v);
    }

    private static float[] readFloatArray(FriendlyByteBuf buf) {
        int length = readLength(buf, Float.BYTES);
        float[] values = new float[length];
        for (int i = 0; i < length; i++) values[i] = buf.readFloat();
        return values;
    }

    public static SetClassCoreConfigPacket decode(FriendlyByteBuf buf) {
        // Read order mirrors encode exactly, and a single shifted field would misalign every later
        // read.
        InteractionHand hand = buf.m_130066_(InteractionHand.class);
        int iconIndex = buf.readInt();
        int slotCount = buf.readInt();

        int resLen = readLength(buf, Integer.BYTES);
        int[] slotResourceOrdinals = new int[resLen];
        for (int i = 0; i < resLen; i++) {
            slotResourceOrdinals[i] = buf.readInt();
        }

        int amtLen = readLength(buf, Float.BYTES);
        float[] slotAmounts = new float[amtLen];
        for (int i = 0; i < amtLen; i++) {
            slotAmounts[i] = buf.readFloat();
        }

        int cdLen = readLength(buf, Float.BYTES);
        float[] slotCooldownSeconds = new float[cdLen];
        for (int i = 0; i < cdLen; i++) {
            slotCooldownSeconds[i] = buf.readFloat();
        }

        // String arrays use a minimum of 1 byte per element, a looser bound than for ints and
        // floats. Each name is then read with the same 64 limit that encode used.
        int poolNamesLen = readLength(buf, 1);
        String[] slotPoolNames = new String[poolNamesLen];
        for (int i = 0; i < poolNamesLen; i++) slotPoolNames[i] = buf.m_130136_(64);

        float[] slotPoolMax = readFloatArray(buf);
        float[] slotPoolCost = readFloatArray(buf);
        float[] slotPoolRegenPerSecond = readFloatArray(buf);
        float[] slotPoolRegenDelaySeconds = readFloatArray(buf);
        float[] slotPoolDepletePerSecond = readFloatArray(buf);
        int[] slotPoolShareWith = readIntArray(buf);

        // Item ids use the same 1-byte bound and the 128 limit from encode.
        int itemIdsLen = readLength(buf, 1);
        String[] slotItemIds = new String[itemIdsLen];
        for (int i = 0; i < itemIdsLen; i++) slotItemIds[i] = buf.m_130136_(128);
        int[] slotItemAmounts = readIntArray(buf);
        int[] slotPoolColors = readIntArray(buf);
        int[] slotPoolBgColors = readIntArray(buf);
        // Colours are attached through withPoolColors after construction, mirroring how encode
        // picks them up from the separate fields.
        return new SetClassCoreConfigPacket(hand, slotCount, slotResourceOrdinals, slotAmounts, slotCooldownSeconds, slotPoolNames, slotPoolMax, slotPoolCost, slotPoolRegenPerSecond, slotPoolRegenDelaySeconds, slotPoolDepletePerSecond, slotPoolShareWith, slotItemIds, slotItemAmounts, iconIndex)
                .withPoolColors(slotPoolColors, slotPoolBgColors);
    }

    public static void handle(SetClassCoreConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            // The sender is looked up inside the queued task, and a null sender ends the task with
            // nothing applied.
            ServerPlayer sender = c.getSender();
            if (sender == null) return;
            // Only operators may edit Class Cores
            if (!sender.m_20310_(2)) return;
            // The stack comes from the hand the client named. An item that is not a ClassCoreItem
            // ends the task before any change.
            ItemStack stack = sender.m_21120_(msg.hand);
            if (!(stack.m_41720_() instanceof ClassCoreItem)) return;
            // The slot config is written first, then the optional colours, then the icon, all in
            // one queued task on the same stack.
            ClassCoreItem.applyConfig(stack, msg.slotCount, msg.slotResourceOrdinals, msg.slotAmounts, msg.slotCooldownSeconds, msg.slotPoolNames, msg.slotPoolMax, msg.slotPoolCost, msg.slotPoolRegenPerSecond, msg.slotPoolRegenDelaySeconds, msg.slotPoolDepletePerSecond, msg.slotPoolShareWith, msg.slotItemIds, msg.slotItemAmounts);
            // Pool colours are only applied when any were sent.
            if (msg.slotPoolColors.length > 0 || msg.slotPoolBgColors.length > 0)
                ClassCoreItem.applyPoolColors(stack, msg.slotPoolColors, msg.slotPoolBgColors);
            // The icon index is set on every accepted packet, whether or not colours were sent.
            ClassCoreItem.setIconIndex(stack, msg.iconIndex);
        });
        c.setPacketHandled(true);
    }
}

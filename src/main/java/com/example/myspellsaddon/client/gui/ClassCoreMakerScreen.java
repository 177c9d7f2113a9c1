package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.client.ClassCoreImagePack;
import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.network.CreateClassCoreItemPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Lets the player pick one of the icons from the class-core image pack and request a class-core
 * item carrying it. Icons render on buttons in a grid.
 */
public class ClassCoreMakerScreen extends Screen {

    private static final int ICON_BUTTON_SIZE = 36;
    private static final int ICON_BUTTON_GAP = 6;
    private static final int ICONS_PER_ROW = 6;

    /**
     * Holds an icon id from the pack, not a grid position; 0 is selected at first.
     */
    private int selectedIcon = 0;

    public ClassCoreMakerScreen() {
        super(Component.m_237115_("gui.myspellsaddon.class_core_maker.title"));
    }

    @Override
    protected void m_7856_() {
        rebuild();
    }

    /**
     * Clears all widgets and (re)builds the grid + create button. Called again when the selection
     * changes to move the highlight.
     */
    private void rebuild() {
        // Every widget is cleared first, so rebuilding on each click doesn't stack duplicate
        // buttons.
        this.m_169413_();

        java.util.List<Integer> ids = ClassCoreImagePack.allIconIds();
        int count = ids.size();

        // Wrap by available width, with at least ICONS_PER_ROW columns.
        int columns = Math.max(ICONS_PER_ROW, Math.min(count, (this.f_96543_ - 40) / (ICON_BUTTON_SIZE + ICON_BUTTON_GAP)));
        // Ceiling division: 13 icons in 6 columns gives 3 rows.
        int rows = (count + columns - 1) / columns;
        // When there are fewer icons than columns, only the used width is centred; the gap after
        // the last button isn't counted. For example, 6 columns give 6*42-6 = 246.
        int rowWidth = Math.min(count, columns) * (ICON_BUTTON_SIZE + ICON_BUTTON_GAP) - ICON_BUTTON_GAP;
        int startX = (this.f_96543_ - rowWidth) / 2;
        int startY = 50;

        for (int i = 0; i < count; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (ICON_BUTTON_SIZE + ICON_BUTTON_GAP);
            int y = startY + row * (ICON_BUTTON_SIZE + ICON_BUTTON_GAP);
            int icon = ids.get(i);
            String label = ClassCoreImagePack.label(icon);
            // Labels are cut to six characters so they fit inside the 36-pixel button.
            if (label.length() > 6) label = label.substring(0, 6);
            boolean selected = icon == selectedIcon;
            this.m_142416_(new IconButton(
                    x, y, ICON_BUTTON_SIZE,
                    selected ? "[" + label + "]" : label,
                    previewStack(icon),
                    b -> {
                        selectedIcon = icon;
                        // A full rebuild moves the bracket highlight onto the newly chosen icon.
                        rebuild();
                    }));
        }

        int belowGridY = startY + rows * (ICON_BUTTON_SIZE + ICON_BUTTON_GAP) + 20;
        this.m_142416_(
                Button.m_253074_(Component.m_237115_("gui.myspellsaddon.class_core_maker.create"), b -> create())
                        .m_252987_(this.f_96543_ / 2 - 60, belowGridY, 120, 20)
                        .m_253136_());
    }

    /** Preview stack carrying the given icon index so the icon renders on the button. */
    private ItemStack previewStack(int icon) {
        ItemStack stack = new ItemStack(ModItems.CLASS_CORE.get());
        ClassCoreItem.setIconIndex(stack, icon);
        return stack;
    }

    private void create() {
        // Only the icon id is sent; the item is made on the server side.
        ModNetwork.CHANNEL.sendToServer(new CreateClassCoreItemPacket(selectedIcon));
        // Nothing to save on the client, so just close once the request is sent.
        this.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /** Icon button: draws the icon stack (a class-core item carrying the icon) and its label. */
    private static class IconButton extends Button {

        private final ItemStack previewStack;
        private final String label;

        IconButton(int x, int y, int size, String label, ItemStack previewStack, OnPress onPress) {
            // Width and height are both set to size, so the button is square.
            super(x, y, size, size, Component.m_237113_(label), onPress, Button.f_252438_);
            this.previewStack = previewStack;
            this.label = label;
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Suppress the default text render by using an empty message; we draw our own label/icon.
            Component original = this.m_6035_();
            // The empty message is swapped in just for the parent draw, so the default centred
            // text doesn't overlap the icon. The real message is put back afterwards, so it stays
            // available outside drawing.
            this.m_93666_(Component.m_237119_());
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            this.m_93666_(original);

            // Centres a 16-pixel item sprite horizontally: (36-16)/2 = 10.
            int iconX = this.m_252754_() + (this.f_93618_ - 16) / 2;
            int iconY = this.m_252907_() + 4;
            graphics.m_280480_(previewStack, iconX, iconY);

            // The label goes 10 pixels above the bottom edge, below the icon.
            int textY = this.m_252907_() + this.f_93619_ - 10;
            graphics.m_280137_(Minecraft.m_91087_().f_91062_, label,
                    this.m_252754_() + this.f_93618_ / 2, textY, 0xFFFFFF);
        }
    }
}

package com.example.myspellsaddon.client;

import com.example.myspellsaddon.item.ClassCoreItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * The icons a class core can show: the built-in variants 0..{@code ICON_VARIANT_COUNT - 1}, then
 * one custom icon per .png image in {@code config/cc class core icons/} (its id comes from the file
 * name, see {@link ClassCoreItem#customIconId}). The folder is read each time, so added images
 * show up without a restart.
 */
public final class ClassCoreImagePack {
    private ClassCoreImagePack() {}

    /** The image pack folder, created if needed. */
    public static File folder() {
        File dir = new File(Minecraft.m_91087_().f_91069_, "config/cc class core icons");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Custom icon ids by their image name (file name without .png), in name order. */
    private static Map<Integer, String> customIcons() {
        Map<Integer, String> out = new LinkedHashMap<>();
        // The .png match ignores case, so "a.PNG" counts as well.
        File[] files = folder().listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".png"));
        // If the folder cannot be listed there are no custom icons.
        if (files == null) return out;
        // Sorted by path, so when two names give the same id, the one that sorts first keeps it
        // and the other gets no entry.
        Arrays.sort(files);
        for (File f : files) {
            String key = f.getName().substring(0, f.getName().length() - ".png".length());
            out.putIfAbsent(ClassCoreItem.customIconId(key), key);
        }
        return out;
    }

    /** Every icon id: built-in variants first, then the image pack's. */
    public static List<Integer> allIconIds() {
        List<Integer> ids = new ArrayList<>();
        // The built-in ids come first, 0 up to ICON_VARIANT_COUNT - 1.
        for (int i = 0; i < ClassCoreItem.ICON_VARIANT_COUNT; i++) ids.add(i);
        ids.addAll(customIcons().keySet());
        return ids;
    }

    /** "Default" for variant 0, "Icon n" for the other built-ins, the image name for a custom icon. */
    public static String label(int id) {
        if (ClassCoreItem.isCustomIcon(id)) {
            String name = customIcons().get(id);
            // A custom id whose image is no longer in the folder is labelled "Custom <id>".
            return name == null ? "Custom " + id : name;
        }
        return id == 0 ? "Default" : "Icon " + id;
    }
}

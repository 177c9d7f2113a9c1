// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;

/** A text: literal or translatable contents, a style and appended siblings. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatable(String key, Object... args) {
        return m_237110_(key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    static MutableComponent empty() {
        return m_237119_();
    }

    Style getStyle();

    List<Component> getSiblings();

    /**
     * The plain text, siblings included; a translatable text shows the language's text for its key
     * with the arguments filled in, or its key and arguments when the language has none.
     */
    String getString();

    /**
     * Components as JSON text: "text" or "translate" (arguments as text in "with"), the colour as
     * "#rrggbb" and the formats as flags, siblings in "extra".
     */
    final class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        /** The component the JSON describes, or null for JSON null or a blank string. */
        public static MutableComponent m_130701_(String json) {
            if (json == null || json.isBlank()) return null;
            com.google.gson.JsonElement el = com.google.gson.JsonParser.parseString(json);
            return el.isJsonNull() ? null : fromJson(el);
        }

        private static com.google.gson.JsonObject toJson(Component c) {
            com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
            if (c instanceof MutableComponent m && m.getKey() != null) {
                obj.addProperty("translate", m.getKey());
                com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                // Component arguments are flattened to their plain text here and written as
                // strings, so their style is lost; the host writes each component argument as a
                // full component object inside "with".
                for (Object a : m.getArgs()) with.add(a instanceof Component ac ? ac.getString() : String.valueOf(a));
                if (with.size() > 0) obj.add("with", with);
            } else {
                String all = c.getString();
                StringBuilder own = new StringBuilder(all);
                for (Component sib : c.getSiblings()) own.setLength(Math.max(0, own.length() - sib.getString().length()));
                obj.addProperty("text", own.toString());
            }
            // Only the colour and the five format flags are written here, and the colour is always
            // "#rrggbb". The host also writes click and hover events, and writes a named colour by
            // its name.
            Style style = c.getStyle();
            if (style.getColor() != null) obj.addProperty("color", String.format("#%06x", style.getColor().getValue()));
            for (net.minecraft.ChatFormatting f : FLAGS) if (style.has(f)) obj.addProperty(flag(f), true);
            if (!c.getSiblings().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (Component sib : c.getSiblings()) extra.add(toJson(sib));
                obj.add("extra", extra);
            }
            return obj;
        }

        private static MutableComponent fromJson(com.google.gson.JsonElement el) {
            if (el.isJsonPrimitive()) return Component.m_237113_(el.getAsString());
            com.google.gson.JsonObject obj = el.getAsJsonObject();
            MutableComponent c;
            if (obj.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (obj.has("with")) for (com.google.gson.JsonElement a : obj.getAsJsonArray("with")) args.add(a.getAsString());
                c = Component.m_237110_(obj.get("translate").getAsString(), args.toArray());
            } else {
                c = Component.m_237113_(obj.has("text") ? obj.get("text").getAsString() : "");
            }
            if (obj.has("color")) {
                // Only a "#rrggbb" colour is read here, where the host also accepts colour names
                // such as red.
                int rgb = Integer.parseInt(obj.get("color").getAsString().substring(1), 16);
                c.m_130938_(s -> s.withColor(rgb));
            }
            for (net.minecraft.ChatFormatting f : FLAGS) {
                if (obj.has(flag(f)) && obj.get(flag(f)).getAsBoolean()) c.m_130940_(f);
            }
            if (obj.has("extra")) for (com.google.gson.JsonElement e : obj.getAsJsonArray("extra")) c.m_7220_(fromJson(e));
            return c;
        }

        private static final net.minecraft.ChatFormatting[] FLAGS = {net.minecraft.ChatFormatting.BOLD,
                net.minecraft.ChatFormatting.ITALIC, net.minecraft.ChatFormatting.UNDERLINE,
                net.minecraft.ChatFormatting.STRIKETHROUGH, net.minecraft.ChatFormatting.OBFUSCATED};

        private static String flag(net.minecraft.ChatFormatting f) {
            return f == net.minecraft.ChatFormatting.UNDERLINE ? "underlined" : f.name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}

package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Finds the GeckoLib models shipped in any namespace (assets/&lt;ns&gt;/geo/&lt;name&gt;.geo.json on
 * the class path) and adds each to the {@link ModelCatalog}, with the texture and animation file
 * of the same name. Runs once per session, the first time a model picker opens.
 */
public final class ModelDiscovery {
    /**
     * Group 1 is the namespace and group 2 the model path under geo/, which may include
     * sub-folders. Paths with upper-case letters or other characters are not matched.
     */
    private static final Pattern GEO = Pattern.compile("assets/([a-z0-9_.-]+)/geo/([a-z0-9_./-]+)\\.geo\\.json");
    private static boolean scanned;

    private ModelDiscovery() {}

    public static synchronized void ensureScanned() {
        if (scanned) return;
        // Set before the scan, so a scan that throws partway is not tried again in this session.
        scanned = true;
        // The set drops a path found in more than one class-path entry and registers the models in
        // sorted order.
        for (String file : new TreeSet<>(geoFiles())) {
            Matcher m = GEO.matcher(file);
            if (!m.matches()) continue;
            String ns = m.group(1);
            String name = m.group(2);
            // The texture and animation are named after the model: geo/x.geo.json pairs with
            // textures/entity/x.png and animations/x.animation.json. Only the animation file is
            // read here.
            String animationFile = "animations/" + name + ".animation.json";
            ModelCatalog.registerIfAbsent(ns + ":" + name, displayName(name),
                    new ResourceLocation(ns, "geo/" + name + ".geo.json"),
                    new ResourceLocation(ns, "textures/entity/" + name + ".png"),
                    new ResourceLocation(ns, animationFile),
                    firstAnimation("assets/" + ns + "/" + animationFile));
        }
    }

    /** "spectral_hammer" shows as "Spectral Hammer". */
    private static String displayName(String name) {
        // Only the last path segment is shown. Empty words from doubled or edge underscores are
        // skipped, so "tools/__big_hammer" shows as "Big Hammer".
        String base = name.substring(name.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        for (String word : base.split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return sb.toString();
    }

    /** The first animation the animation file names; "idle" when the file is missing or unreadable. */
    private static String firstAnimation(String resource) {
        try (InputStream in = ModelDiscovery.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) return "idle";
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject animations = root.getAsJsonObject("animations");
            // Gson keeps object members in the order they were read, so this is the first
            // animation in the file.
            return animations == null || animations.keySet().isEmpty() ? "idle" : animations.keySet().iterator().next();
        } catch (IOException | RuntimeException e) {
            return "idle";
        }
    }

    /** Every resource path on the class path that looks like a GeckoLib model. */
    private static List<String> geoFiles() {
        List<String> out = new ArrayList<>();
        // Only the JVM class-path property is scanned. An unset property splits into one empty
        // entry, which is skipped.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            // A folder entry counts only when it holds an assets folder. Paths are made relative
            // to the entry and given '/' separators, so the same pattern fits folders and jars.
            if (Files.isDirectory(path.resolve("assets"))) {
                try (Stream<Path> walk = Files.walk(path.resolve("assets"))) {
                    walk.map(p -> path.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(p -> GEO.matcher(p).matches()).forEach(out::add);
                } catch (IOException ignored) {
                    // an unreadable folder adds nothing
                }
            } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    // Jar entry names already use '/' and start at the jar root.
                    jar.stream().map(e -> e.getName()).filter(n -> GEO.matcher(n).matches()).forEach(out::add);
                } catch (IOException ignored) {
                    // an unreadable jar adds nothing
                }
            }
        }
        return out;
    }
}

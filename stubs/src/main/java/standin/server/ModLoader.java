// Part of the stand-in server: loads the mod as the host's mod loader does.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Finds the mods by the META-INF/mods.toml files on the class path, constructs each @Mod class whose
 * id a mods.toml names, registers the @Mod.EventBusSubscriber classes of those mod files on their
 * buses, fires registration for every registry and then the setup events; on the client it loads
 * the mod files' en_us language.
 */
public final class ModLoader {
    private static final Pattern TABLE = Pattern.compile("^\\s*\\[+\\s*([^\\]\\s]+)\\s*]");
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    /** The loaded mods by the id their mods.toml gives. */
    private final Map<String, Object> mods = new LinkedHashMap<>();
    private final List<Class<?>> subscribers = new ArrayList<>();

    public Map<String, Object> mods() {
        return mods;
    }

    public List<Class<?>> subscribers() {
        return subscribers;
    }

    public void load() throws ReflectiveOperationException {
        Map<Path, List<String>> modFiles = modFiles();
        Set<String> modIds = new LinkedHashSet<>();
        modFiles.values().forEach(modIds::addAll);
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : scanClassNames(modFiles.keySet())) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, loader());
                // the host refuses an @Mod class whose id no mods.toml names
                if (cls.isAnnotationPresent(Mod.class) && modIds.contains(cls.getAnnotation(Mod.class).value())) {
                    modClasses.add(cls);
                }
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                // Only the dist is checked here, so a subscriber class is registered whatever
                // modid its annotation names, unlike Forge, which registers a subscriber only for
                // the mod whose id matches that modid.
                if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) subscribers.add(cls);
            } catch (LinkageError | ClassNotFoundException e) {
                // a class that cannot be loaded takes no part
            }
        }
        if (modClasses.isEmpty()) throw new IllegalStateException("No @Mod class named by a META-INF/mods.toml on the class path");
        // Every mod shares this one mod event bus, whereas Forge gives each mod container its own
        // bus.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> cls : modClasses) mods.put(cls.getAnnotation(Mod.class).value(), cls.getDeclaredConstructor().newInstance());
        for (Class<?> cls : subscribers) {
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }
        for (IForgeRegistry<?> registry : registries()) modBus.post(new RegisterEvent(registry));
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent());
        // This stub posts each setup event once, on this thread, to the shared bus, whereas Forge
        // dispatches its setup events to each mod's own bus as parallel work.
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterParticleProvidersEvent());
            modBus.post(new net.minecraftforge.client.event.RegisterKeyMappingsEvent());
            Language.inject(new Language(languageTexts(modFiles.keySet())));
        }
    }

    /** Every registry, in the order registration is fired for them. */
    public static List<IForgeRegistry<?>> registries() {
        List<IForgeRegistry<?>> all = new ArrayList<>(ForgeRegistries.all());
        all.add(Registries.f_279569_);
        all.add(SpellRegistry.SPELL_REGISTRY_KEY);
        return all;
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : ModLoader.class.getClassLoader();
    }

    /** Each mod file (a folder or jar holding META-INF/mods.toml) on the class path, with the mod ids it names. */
    private static Map<Path, List<String>> modFiles() {
        Map<Path, List<String>> files = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader().getResources("META-INF/mods.toml"))) {
                files.computeIfAbsent(modFileRoot(url), root -> new ArrayList<>()).addAll(modIds(url));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return files;
    }

    private static Path modFileRoot(URL modsToml) {
        try {
            if (modsToml.getProtocol().equals("jar")) {
                String path = modsToml.getPath();
                return Paths.get(new URI(path.substring(0, path.indexOf("!/"))));
            }
            return Paths.get(modsToml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Mod file not on the local disk: " + modsToml, e);
        }
    }

    /** The modId of each [[mods]] table of a mods.toml (the keys the loader needs, read line by line). */
    private static List<String> modIds(URL modsToml) {
        List<String> ids = new ArrayList<>();
        String table = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8))) {
            for (String line : in.lines().toList()) {
                Matcher header = TABLE.matcher(line);
                Matcher id = MOD_ID.matcher(line);
                if (header.find()) table = header.group(1);
                else if (table.equals("mods") && id.find()) ids.add(id.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    /** The names of a mod file's entries ("com/example/Foo.class"), from a folder or a jar. */
    private static List<String> entries(Path root) {
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                return walk.filter(Files::isRegularFile)
                        .map(p -> root.relativize(p).toString().replace(java.io.File.separatorChar, '/')).toList();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        try (JarFile jar = new JarFile(root.toFile())) {
            return jar.stream().map(java.util.jar.JarEntry::getName).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String read(Path root, String entry) throws IOException {
        if (Files.isDirectory(root)) return Files.readString(root.resolve(entry), StandardCharsets.UTF_8);
        try (JarFile jar = new JarFile(root.toFile())) {
            return new String(jar.getInputStream(jar.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> scanClassNames(Set<Path> modFiles) {
        List<String> names = new ArrayList<>();
        for (Path root : modFiles) {
            for (String file : entries(root)) {
                // Every nested class (a name holding $) is skipped, so an @Mod.EventBusSubscriber
                // on a nested class is never registered here, whereas Forge's scan also reads
                // annotations on nested classes, such as the static inner subscriber classes many
                // mods declare.
                if (!file.endsWith(".class") || file.contains("$")) continue;
                names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
            }
        }
        return names;
    }

    /** The texts of every assets/<namespace>/lang/en_us.json of the mod files, as the client's language manager loads them. */
    private static Map<String, String> languageTexts(Set<Path> modFiles) {
        Map<String, String> texts = new HashMap<>();
        for (Path root : modFiles) {
            for (String file : entries(root)) {
                if (!LANG_FILE.matcher(file).matches()) continue;
                try {
                    JsonObject json = JsonParser.parseString(read(root, file)).getAsJsonObject();
                    json.entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return texts;
    }
}

// Part of the stand-in server: loads the mod as the host's mod loader does.
package standin.server;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import net.minecraft.core.registries.Registries;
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

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds the mod's classes on the class path, constructs its @Mod class, registers its
 * @Mod.EventBusSubscriber classes on their buses, fires registration for every registry and then
 * the setup events.
 */
public final class ModLoader {
    /** Packages of the stand-in host and of served libraries: never scanned for mod classes. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft", "com/mojang", "io/redspace/",
            "software/bernie/", "top/theillusivec4/", "standin/", "org/", "com/google/", "io/netty/", "META-INF/");

    private final List<Object> mods = new ArrayList<>();
    private final List<Class<?>> subscribers = new ArrayList<>();

    public List<Object> mods() {
        return mods;
    }

    public List<Class<?>> subscribers() {
        return subscribers;
    }

    public void load() throws ReflectiveOperationException {
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : scanClassNames()) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, loader());
                if (cls.isAnnotationPresent(Mod.class)) modClasses.add(cls);
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub != null && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) subscribers.add(cls);
            } catch (LinkageError | ClassNotFoundException e) {
                // a class that cannot be loaded takes no part
            }
        }
        if (modClasses.isEmpty()) throw new IllegalStateException("No @Mod class on the class path");
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (Class<?> cls : modClasses) mods.add(cls.getDeclaredConstructor().newInstance());
        for (Class<?> cls : subscribers) {
            Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
        }
        for (IForgeRegistry<?> registry : registries()) modBus.post(new RegisterEvent(registry));
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterParticleProvidersEvent());
            modBus.post(new net.minecraftforge.client.event.RegisterKeyMappingsEvent());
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

    /** The class path's entries, with those of a launcher's own class loader (as a test runner has). */
    private static Set<Path> classPathEntries() {
        Set<Path> entries = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            entries.add(Paths.get(entry).toAbsolutePath());
        }
        for (ClassLoader cl = loader(); cl != null; cl = cl.getParent()) {
            if (!(cl instanceof URLClassLoader ucl)) continue;
            for (URL url : ucl.getURLs()) {
                try {
                    entries.add(Paths.get(url.toURI()));
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a local file
                }
            }
        }
        return entries;
    }

    private static List<String> scanClassNames() {
        List<String> names = new ArrayList<>();
        for (Path path : classPathEntries()) {
            String entry = path.toString();
            if (Files.isDirectory(path)) {
                try (Stream<Path> walk = Files.walk(path)) {
                    walk.filter(p -> p.toString().endsWith(".class"))
                            .map(p -> path.relativize(p).toString().replace(java.io.File.separatorChar, '/'))
                            .forEach(n -> addIfModClass(n, names));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else if (entry.endsWith(".jar") && path.getFileName().toString().startsWith("myspellsaddon")) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    jar.stream().forEach(e -> addIfModClass(e.getName(), names));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return names;
    }

    private static void addIfModClass(String file, List<String> names) {
        if (!file.endsWith(".class") || file.contains("$")) return;
        for (String host : HOST_PACKAGES) if (file.startsWith(host)) return;
        names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
    }
}

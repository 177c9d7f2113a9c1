// Part of the stand-in server: the start. Loads the mod, makes one flat level, logs one player in
// and runs console lines (the mod's commands and the host's) from standard input.
package standin.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public final class StandInServer extends MinecraftServer {
    public static final String PLAYER_NAME = "Dev";

    private static StandInServer instance;

    private final ModLoader loader = new ModLoader();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final PlayerList playerList = new PlayerList(ServerPlayer::playerName);
    private ServerLevel level;
    private ServerPlayer player;
    private long ticks;

    private StandInServer() {
    }

    /** Starts the server once per process, with its run folder (config/ lies under it). */
    public static synchronized StandInServer start(Path runDir) throws Exception {
        if (instance != null) return instance;
        Files.createDirectories(runDir.resolve("config"));
        FMLPaths.setGameDir(runDir);
        StandInServer server = new StandInServer();
        instance = server;
        try {
            server.boot();
        } catch (Exception | Error e) {
            instance = null;
            throw e;
        }
        return server;
    }

    public static StandInServer get() {
        return instance;
    }

    private void boot() throws Exception {
        registerHostCommands();
        HostBootstrap.run();
        loader.load();
        level = new ServerLevel(this, ResourceKey.create(new ResourceLocation("minecraft", "overworld")));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        login(new ServerPlayer(level, PLAYER_NAME));
    }

    /** As the host places a joining player: its client joins, then it enters the level (and tracks what is near). */
    private void login(ServerPlayer joining) {
        player = joining;
        playerList.add(player);
        Link.connect(player);
        Client.join(player, level);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** As a reconnect: the player logs out and leaves, then logs in again with its data (inventory and all). */
    private void relog() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        level.removePlayer(player);
        // The same ServerPlayer object logs back in, so any state held only on that object
        // survives; the host instead makes a new ServerPlayer on each login and loads the player's
        // saved data into it.
        login(player);
    }

    public ModLoader loader() {
        return loader;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    public CommandDispatcher<CommandSourceStack> commands() {
        return dispatcher;
    }

    public long ticks() {
        return ticks;
    }

    @Override
    public PlayerList m_6846_() {
        return playerList;
    }

    @Override
    public ServerLevel m_129783_() {
        return level;
    }

    /** One game tick: the server tick event around the level's tick, with the player's tick events. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
        // Both player tick events wrap the level tick here, whereas in the host a server player's
        // tick events fire while its connection is ticked, after the levels have ticked.
        level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        ticks++;
        Client.tick();
    }

    /** The console's source: the server itself, operator level 4, output to the console. */
    public CommandSourceStack consoleSource() {
        return new CommandSourceStack(this, null, 4, c -> Output.println(c.getString()));
    }

    /** Runs one console line and returns everything it printed. */
    public String run(String line) {
        Output.drain();
        String trimmed = line.strip();
        if (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        if (trimmed.isEmpty()) return "";
        List<String> words = Arrays.asList(trimmed.split("\\s+"));
        HostCommands.Handler host = HostCommands.find(words.get(0));
        try {
            if (host != null) {
                String result = host.run(this, words.subList(1, words.size()));
                if (result != null && !result.isEmpty()) Output.println(result);
            } else if (dispatcher.hasRoot(words.get(0))) {
                dispatcher.execute(trimmed, consoleSource());
            } else {
                Output.println("Unknown command: " + words.get(0) + " (try: help)");
            }
        } catch (CommandSyntaxException e) {
            Output.println(e.getMessage());
        } catch (Exception | LinkageError e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            Output.println("Error: " + e + "\n" + trace);
        }
        return Output.drain();
    }

    private void registerHostCommands() {
        HostCommands.register("help", "", (s, a) -> HostCommands.help());
        HostCommands.register("tick", "[n]", (s, a) -> {
            int n = a.isEmpty() ? 1 : Integer.parseInt(a.get(0));
            for (int i = 0; i < n; i++) s.tick();
            return "Ticked " + n + " (game time " + s.ticks + ")";
        });
        HostCommands.register("relog", "", (s, a) -> {
            s.relog();
            return s.player.playerName() + " logged out and in again";
        });
        WorldCommands.register();
        SpellCommands.register();
        ItemCommands.register();
        ClientCommands.register();
    }

    /** Prints a chat message to the console. */
    public static void chat(Component message) {
        Output.println(message.getString());
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        StandInServer server = start(runDir);
        System.out.println("Loaded " + server.loader.mods().size() + " mod(s), " + server.loader.subscribers().size()
                + " event subscribers; player " + PLAYER_NAME + " logged in. Type help for the commands.");
        System.out.print(Output.drain());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        try {
            while ((line = in.readLine()) != null) {
                System.out.println("> " + line);
                System.out.print(server.run(line));
                System.out.flush();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // End of input stops the server, which saves the world's data and unloads the level.
        server.level().m_8895_().save();
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(server.level()));
    }
}

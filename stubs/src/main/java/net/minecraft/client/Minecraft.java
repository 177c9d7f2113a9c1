// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.File;

/**
 * The client: its player, its level and the open screen. The stand-in has one client in the
 * server's process (like single-player); the fields the mod reads under two names are kept equal.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer f_91074_;
    public LocalPlayer player;
    public ClientLevel f_91073_;
    public ClientLevel level;
    public Screen f_91080_;
    public Screen screen;
    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;
    public final ParticleEngine f_91061_ = new ParticleEngine();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private User user = new User("Dev");

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** The game folder (the run folder); set when the client joins, as the run folder is set at start. */
    public File f_91069_;
    public File gameDirectory;

    /** Joins a level as the given player (null, null: leaves it); the level left is unloaded. */
    public void setLevel(ClientLevel level, LocalPlayer player, String userName) {
        if (this.f_91073_ != null && this.f_91073_ != level) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(this.f_91073_));
        }
        this.f_91073_ = level;
        this.level = level;
        this.f_91074_ = player;
        this.player = player;
        if (userName != null) this.user = new User(userName);
        this.f_91069_ = FMLPaths.GAMEDIR.get().toFile();
        this.gameDirectory = f_91069_;
    }

    /** Replaces the open screen (null closes it); the new one is sized to the GUI and built. */
    public void m_91152_(Screen next) {
        Screen old = f_91080_;
        if (old != null && old != next) old.m_7861_();
        f_91080_ = next;
        screen = next;
        GuiGraphics gui = new GuiGraphics();
        // Sizes the screen at a fixed 960 by 540; the real client uses the window's scaled size,
        // and opens the title screen when null is set with no level.
        if (next != null) next.m_6575_(this, gui.m_280182_(), gui.m_280206_());
    }

    public void setScreen(Screen next) {
        m_91152_(next);
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public User m_91094_() {
        return user;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }
}

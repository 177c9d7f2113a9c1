// Part of the stand-in server: console commands for the in-process client's open screen and frames.
package standin.server;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import java.util.List;

public final class ClientCommands {
    private ClientCommands() {
    }

    public static void register() {
        HostCommands.register("screen", "", (s, a) -> describe());
        HostCommands.register("type", "<n> <text>", (s, a) -> type(a));
        HostCommands.register("press", "<label|n>", (s, a) -> press(String.join(" ", a)));
        HostCommands.register("scroll", "<notches>", (s, a) -> scroll(a));
        HostCommands.register("sneak", "[on|off]", (s, a) -> sneak(s, a));
        HostCommands.register("swap", "", (s, a) -> swap(s));
        HostCommands.register("frame", "", (s, a) -> frame());
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    /** The open screen's title and widgets, numbered from 1, with their labels and values. */
    public static String describe() {
        Screen screen = screen();
        if (screen == null) return "No screen open";
        StringBuilder sb = new StringBuilder("Screen: " + screen.m_96636_().getString()
                + " (" + screen.getClass().getSimpleName() + ")");
        List<AbstractWidget> widgets = screen.m_6702_();
        for (int i = 0; i < widgets.size(); i++) sb.append('\n').append(String.format("%3d ", i + 1)).append(line(widgets.get(i)));
        // The screen's own texts (its labels and notes): what a frame draws beside the widgets.
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, -1, -1, 1.0f);
        List<String> texts = new java.util.ArrayList<>(g.texts());
        texts.removeIf(String::isBlank);
        for (AbstractWidget w : widgets) {
            if (w.m_6035_() != null) texts.remove(w.m_6035_().getString());
            if (w instanceof EditBox box) texts.remove(box.m_94155_());
        }
        if (!texts.isEmpty()) sb.append("\n  Text: ").append(String.join(" | ", texts));
        return sb.toString();
    }

    private static String line(AbstractWidget w) {
        String label = w.m_6035_() == null ? "" : w.m_6035_().getString();
        String state = (w.f_93623_ ? "" : " (inactive)") + (w.f_93624_ ? "" : " (hidden)");
        if (w instanceof EditBox box) return "[text] " + label + " = \"" + box.m_94155_() + "\"" + state;
        if (w instanceof Button) return "[button] " + label + state;
        return "[" + w.getClass().getSimpleName() + "] " + label + state;
    }

    private static AbstractWidget widget(Screen screen, int n) {
        List<AbstractWidget> widgets = screen.m_6702_();
        if (n < 1 || n > widgets.size()) throw new IllegalArgumentException("No widget " + n + " (1.." + widgets.size() + ")");
        return widgets.get(n - 1);
    }

    /** Clicks text field n, replaces its text by typing (Ctrl+A, Backspace, then each character). */
    private static String type(List<String> args) {
        Screen screen = screen();
        if (screen == null) return "No screen open";
        if (args.isEmpty()) return "Usage: type <n> <text>";
        AbstractWidget w = widget(screen, Integer.parseInt(args.get(0)));
        if (!(w instanceof EditBox box)) return "Widget " + args.get(0) + " is not a text field: " + line(w);
        String text = String.join(" ", args.subList(1, args.size()));
        click(screen, box);
        screen.m_7933_(65, 0, 2);
        screen.m_7933_(259, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        return "Typed into " + args.get(0) + ": " + line(box);
    }

    /** Presses the first shown button with the label (any case), or widget n. */
    private static String press(String label) {
        Screen screen = screen();
        if (screen == null) return "No screen open";
        AbstractWidget target = null;
        for (AbstractWidget w : screen.m_6702_()) {
            if (w.f_93624_ && w.m_6035_() != null && w.m_6035_().getString().strip().equalsIgnoreCase(label.strip())) {
                target = w;
                break;
            }
        }
        if (target == null && label.matches("\\d+")) target = widget(screen, Integer.parseInt(label));
        if (target == null) return "No button labelled \"" + label + "\" on " + screen.getClass().getSimpleName();
        String name = target.m_6035_().getString();
        if (!click(screen, target)) return "\"" + name + "\" did not take the click" + (target.f_93623_ ? "" : " (inactive)");
        Screen now = screen();
        return "Pressed \"" + name + "\"; " + (now == null ? "screen closed" : now == screen ? "screen stays open"
                : "screen now " + now.getClass().getSimpleName());
    }

    /**
     * Holds or lets go of the sneak key: the client's player and, as the client tells the server,
     * its server-side player sneak (crouching) or stand.
     */
    private static String sneak(StandInServer server, List<String> args) {
        boolean on = args.isEmpty() || !args.get(0).equalsIgnoreCase("off");
        for (net.minecraft.world.entity.player.Player p : new net.minecraft.world.entity.player.Player[]{
                server.player(), Minecraft.m_91087_().f_91074_}) {
            if (p == null) continue;
            p.m_20260_(on);
            p.m_20124_(on ? net.minecraft.world.entity.Pose.CROUCHING : net.minecraft.world.entity.Pose.STANDING);
        }
        return on ? "Sneaking" : "Standing";
    }

    /** The swap-hands key: the server swaps the player's main-hand and offhand stacks. */
    private static String swap(StandInServer server) {
        net.minecraft.world.entity.player.Player p = server.player();
        net.minecraft.world.item.ItemStack main = p.m_21120_(net.minecraft.world.InteractionHand.MAIN_HAND);
        p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, p.m_21120_(net.minecraft.world.InteractionHand.OFF_HAND));
        p.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, main);
        return "Swapped hands";
    }

    /** Turns the mouse wheel over the middle of the screen: positive notches scroll up, negative down. */
    private static String scroll(List<String> args) {
        Screen screen = screen();
        if (screen == null) return "No screen open";
        if (args.isEmpty()) return "Usage: scroll <notches>";
        int notches = Integer.parseInt(args.get(0));
        for (int i = 0; i < Math.abs(notches); i++) screen.m_6050_(screen.f_96543_ / 2.0, screen.f_96544_ / 2.0, Math.signum(notches));
        return describe();
    }

    /** A left click (press and release) at the middle of the widget. */
    private static boolean click(Screen screen, AbstractWidget w) {
        double x = w.m_252754_() + w.m_5711_() / 2.0;
        double y = w.m_252907_() + w.m_93694_() / 2.0;
        boolean taken = screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
        return taken;
    }

    /** Draws a frame and sums it up: vertices per render type, live particles by sprite, then the GUI's texts. */
    private static String frame() {
        Client.Frame frame = Client.renderFrame(1.0f);
        StringBuilder sb = new StringBuilder("Frame:");
        frame.vertices().forEach((type, v) -> sb.append("\n  ").append(type).append(": ").append(v.size()).append(" vertices"));
        java.util.Map<String, Integer> particles = new java.util.TreeMap<>();
        for (net.minecraft.client.particle.Particle p : Minecraft.m_91087_().f_91061_.particles()) {
            String kind = p instanceof net.minecraft.client.particle.TextureSheetParticle t && t.sprite() != null
                    ? t.sprite().toString() : p.getClass().getSimpleName();
            particles.merge(kind, 1, Integer::sum);
        }
        particles.forEach((kind, n) -> sb.append("\n  particle ").append(kind).append(": ").append(n));
        GuiGraphics gui = frame.gui();
        sb.append("\n  GUI: ").append(gui.draws().size()).append(" draw calls");
        for (GuiGraphics.Draw d : gui.draws()) {
            if (d.text() != null || d.x2() - d.x() >= gui.m_280182_()) {
                sb.append("\n    ").append(d);
            }
        }
        return sb.toString();
    }
}

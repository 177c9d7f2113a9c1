package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.BeamPacket;
import com.example.myspellsaddon.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shared beam renderer for the spell workshop. Any spell whose drawing can be expressed as
 * connected points can use it: the path is sent to nearby clients and rendered as one beam
 * (smooth beam, lightning, light pillar or an item texture) instead of walked particles.
 *
 * <p>Prepend {@code params()} to a spell's parameter pool to add the shared {@code beamStyle}
 * dropdown and its color/width tunables, then call {@code BeamFx.path(level, points)} (or
 * {@code line} for two points) and skip the normal particles when it returns true.
 *
 * <p>The {@code beamStyle} value is matched against the dropdown names here: Particles / Smooth Beam /
 * Lightning / Light Pillar / Item Texture; unknown values fall back to Particles.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeamFx {

    public static final String STYLE_KEY = "beamStyle";

    /** Style names, in dropdown order. Index = the codes in the name constants below. */
    public static final String[] STYLES = {
            "Particles", "Smooth Beam", "Lightning", "Light Pillar", "Item Texture"
    };
    /**
     * These codes are indexes into STYLES and are sent inside the packet, so the order of both
     * must stay in step.
     */
    public static final int PARTICLES = 0, SMOOTH = 1, LIGHTNING = 2, PILLAR = 3, TEXTURE = 4;

    /** Max beam packets sent per server tick — a safety valve against broadcast floods. */
    private static final int BUDGET_PER_TICK = 160;
    /** Max points shipped per beam; longer paths are resampled to this many. */
    private static final int MAX_POINTS = 96;

    /**
     * Plain statics with no locking, so this class assumes all calls come from the server thread.
     */
    private static int sentThisTick;
    /**
     * Nesting depth of withoutBeams; any value above zero turns every path call into a no-op that
     * returns false.
     */
    private static int suppressed;

    private BeamFx() {}

    /** The shared beamStyle/color/width/branches params — prepend to your pool. */
    public static List<ParamDef> params(String defaultStyle, String defaultGlowHex) {
        return List.of(
                new ParamDef(STYLE_KEY, ParamType.BEAM_STYLE, defaultStyle, "Beam Style"),
                new ParamDef("beamColor", ParamType.COLOR, defaultGlowHex, "Beam Glow Color"),
                new ParamDef("beamCoreColor", ParamType.COLOR, "#FFFFFF", "Beam Core Color"),
                ParamDef.floatParam("beamWidth", 0.15F, "Beam Width"),
                ParamDef.floatParam("beamGlow", 3.0F, "Beam Glow Size (x width)"),
                ParamDef.floatParam("beamJitter", 0.35F, "Lightning Jaggedness"),
                ParamDef.intParam("beamBranches", 2, "Lightning Branches"),
                ParamDef.intParam("beamTicks", 5, "Beam Linger (ticks)"),
                ParamDef.itemParam("beamTexture", "minecraft:blaze_rod", "Beam Texture (Item Texture style)"),
                ParamDef.boolParam("beamKeepParticles", false, "Keep Particles Too"));
    }

    public static List<ParamDef> params() {
        return params("Particles", "#66CCFF");
    }

    /** Index for a beamStyle string (case-insensitive name match); unknown/blank -> Particles. */
    public static int styleIndex(String name) {
        if (name == null) return PARTICLES;
        String needle = name.trim();
        for (int i = 0; i < STYLES.length; i++) {
            if (STYLES[i].equalsIgnoreCase(needle)) return i;
        }
        return PARTICLES;
    }

    /** Parse "#RRGGBB"/"RRGGBB"/"0xRRGGBB"/"#RGB" into 0xRRGGBB, else the fallback. */
    public static int parseColor(String text, int fallback) {
        if (text == null) return fallback;
        String s = text.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("#")) s = s.substring(1);
        else if (s.startsWith("0x")) s = s.substring(2);
        // Three-digit shorthand doubles each digit, so "#4af" becomes "44aaff".
        if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        try {
            // Any length other than 6 after stripping, including an empty string, returns the
            // fallback.
            return s.length() == 6 ? Integer.parseInt(s, 16) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Connect two points with the chosen beam. */
    public static boolean line(ServerLevel level, Vec3 from, Vec3 to) {
        return path(level, List.of(from, to));
    }

    public static boolean path(ServerLevel level, List<Vec3> points) {
        return pathWith(SpellCastContext.current(), level, points, PARTICLES);
    }

    /**
     * Render the path using {@code values}' beamStyle/color/width params. A Particles style falls back
     * to {@code defaultStyle}; if that is Particles too, nothing is sent and false is returned. Returns
     * true when the caller should SUPPRESS its normal particles: when a beam was requested and
     * Keep Particles is off. Inside {@link #withoutBeams} nothing is sent and false is returned.
     */
    public static boolean pathWith(ParamValues values, ServerLevel level, List<Vec3> points, int defaultStyle) {
        if (suppressed > 0) return false;
        if (values == null || level == null || points == null || points.size() < 2) return false;

        // The stored string is matched by name, so renaming an entry in STYLES turns saved spells
        // that used the old name into Particles.
        int style = styleIndex(values.getString(STYLE_KEY, STYLES[PARTICLES]));
        // A Particles choice defers to the caller's default, so a spell can draw a beam even with
        // the dropdown left at Particles; path passes PARTICLES here, so it never does.
        if (style == PARTICLES) style = defaultStyle;
        if (style == PARTICLES) return false; // plain particle drawing owns this path

        boolean suppress = !values.getBoolean("beamKeepParticles", false);
        // Over budget the caller still gets the suppress answer, so it skips particles and that
        // path draws nothing this tick rather than falling back to particles.
        if (sentThisTick >= BUDGET_PER_TICK) return suppress; // broadcast budget spent: send nothing

        List<Vec3> resampled = points;
        // Picks MAX_POINTS evenly spaced source indices that always include the first and last
        // point. With 191 points, index i maps to round(i * 190 / 95) = 2i, so every second point
        // is kept.
        if (resampled.size() > MAX_POINTS) {
            resampled = new ArrayList<>(MAX_POINTS);
            for (int i = 0; i < MAX_POINTS; i++) {
                resampled.add(points.get(Math.round(i * (points.size() - 1) / (float) (MAX_POINTS - 1))));
            }
        }
        // Counted before sending, so every packet built here uses up budget until the next tick
        // start resets it.
        sentThisTick++;
        BeamPacket packet = new BeamPacket(style, resampled,
                parseColor(values.getString("beamColor", "#66CCFF"), 0x66CCFF),
                parseColor(values.getString("beamCoreColor", "#FFFFFF"), 0xFFFFFF),
                Math.max(0.01F, Math.min(4.0F, values.getFloat("beamWidth", 0.15F))),
                Math.max(1.0F, Math.min(12.0F, values.getFloat("beamGlow", 3.0F))),
                Math.max(0.0F, Math.min(4.0F, values.getFloat("beamJitter", 0.35F))),
                Math.max(0, Math.min(8, values.getInt("beamBranches", 2))),
                Math.max(1, Math.min(200, values.getInt("beamTicks", 5))),
                style == TEXTURE ? values.getString("beamTexture", "minecraft:blaze_rod") : "",
                level.f_46441_.m_188505_());

        // Send to players within 96 blocks plus half the path's end-to-end length of its midpoint.
        Vec3 first = resampled.get(0);
        Vec3 last = resampled.get(resampled.size() - 1);
        Vec3 midpoint = first.m_82549_(last).m_82490_(0.5);
        // Players farther than the path's half-length plus 96 from its midpoint get no packet. A
        // 40-block line gives a reach of 96 + 20 = 116.
        double reach = 96.0 + first.m_82554_(last) * 0.5;
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(PacketDistributor.TargetPoint.p(
                        midpoint.f_82479_, midpoint.f_82480_, midpoint.f_82481_, reach, level.m_46472_())),
                packet);
        return suppress;
    }

    /**
     * Run logic with beam rendering disabled (re-entrantly): path calls made inside send no beam
     * and return false, so their callers draw plain particles.
     */
    public static void withoutBeams(Runnable logic) {
        // A counter rather than a flag, so nested calls work; the finally block restores it even
        // if logic throws.
        suppressed++;
        try {
            logic.run();
        } finally {
            suppressed--;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The reset happens only at tick start, so the budget covers everything sent during one
        // whole server tick.
        if (event.phase == TickEvent.Phase.START) sentThisTick = 0;
    }
}

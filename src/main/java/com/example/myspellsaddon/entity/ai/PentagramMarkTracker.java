/*
 * Places spreading marks that detonate after a fuse. mark adds an entry for an unmarked entity, up
 * to a global cap of MAX_TOTAL_MARKS. Once per server tick, onServerTick draws a pentagram over
 * each mark, tries to spread it to nearby entities on a cooldown, and counts its fuse down. When
 * the fuse ends, detonate applies damage in a box around the mark. Marks made by spreading copy
 * their parent's settings with depth raised by one, so maxSpreadDepth limits how many generations
 * a chain can have.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracker pieczęci pentagramu. Mark rozprzestrzeniający się z cooldownem.
 *
 * Parametry:
 * - spreadRadius: promień w którym cel może się zarazić (metry)
 * - spreadInterval: ticki między próbami rozprzestrzenienia
 * - maxSpreadDepth: maksymalna liczba kręgów infekcji
 * - fuseTicks: ile ticków mark trwa zanim samoistnie detonuje
 * - detonateRadius: promień eksplozji końcowej
 * - damageOverTime: obrażenia eksplozji zadawane w trybie DOT
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PentagramMarkTracker {

    /**
     * Caps the number of live marks across all owners, which bounds how far a spreading chain can
     * grow in total.
     */
    private static final int MAX_TOTAL_MARKS = 40;

    private PentagramMarkTracker() {}

    /**
     * Every setting except depth is passed unchanged to the marks this one spreads to; depth
     * counts the generations from the first mark.
     */
    private static final class MarkEntry {
        final LivingEntity marked;
        final LivingEntity owner;
        final float damage;
        final float detonateRadius;
        final String school;
        final ParticleOptions particle;
        final float spreadRadius;
        final int maxSpreadDepth;
        final int depth;
        final boolean damageOverTime;
        final int dotDurationTicks;
        final int dotTickInterval;
        final int originalFuseTicks;
        final int originalSpreadIntervalTicks;
        final int[] fuseRemaining;
        final int[] spreadCooldown;
        /**
         * Counter for the drawing cadence; it is only ever incremented.
         */
        int visualTick;

        MarkEntry(LivingEntity marked, LivingEntity owner, float damage, float detonateRadius,
                  String school, ParticleOptions particle, int fuseTicks,
                  float spreadRadius, int spreadInterval, int maxSpreadDepth, int depth,
                  boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
            this.marked = marked;
            this.owner = owner;
            this.damage = damage;
            this.detonateRadius = detonateRadius;
            this.school = school;
            this.particle = particle;
            this.spreadRadius = spreadRadius;
            this.maxSpreadDepth = maxSpreadDepth;
            this.depth = depth;
            this.damageOverTime = damageOverTime;
            this.dotDurationTicks = dotDurationTicks;
            this.dotTickInterval = dotTickInterval;
            // Fuse and spread interval below 1 become 1; the floored values are kept so spread
            // marks and cooldown resets reuse them.
            this.originalFuseTicks = Math.max(1, fuseTicks);
            this.originalSpreadIntervalTicks = Math.max(1, spreadInterval);
            this.fuseRemaining = new int[]{ this.originalFuseTicks };
            this.spreadCooldown = new int[]{ this.originalSpreadIntervalTicks };
        }
    }

    private static final List<MarkEntry> ACTIVE = new ArrayList<>();

    /** Czy entity jest już oznaczona (aby nie dublować markerów). */
    public static boolean isMarked(LivingEntity entity) {
        // Entities are compared by identity in a linear scan over all marks.
        for (MarkEntry e : ACTIVE) if (e.marked == entity) return true;
        return false;
    }

    /** Nakłada nowy mark na entity. Jeśli już jest oznaczony — ignoruje. */
    public static void mark(LivingEntity entity, LivingEntity owner, float damage, float detonateRadius,
                            String school, ParticleOptions particle, int fuseTicks,
                            float spreadRadius, int spreadInterval, int maxSpreadDepth, int depth,
                            boolean damageOverTime, int dotDurationTicks, int dotTickInterval) {
        // The cap is checked before the duplicate check, so a full list silently ignores new
        // marks.
        if (ACTIVE.size() >= MAX_TOTAL_MARKS) return;
        if (isMarked(entity)) return;
        ACTIVE.add(new MarkEntry(entity, owner, damage, detonateRadius, school, particle,
                fuseTicks, spreadRadius, spreadInterval, maxSpreadDepth, depth,
                damageOverTime, dotDurationTicks, dotTickInterval));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;

        // The loop goes backwards so removal by index is safe. trySpread appends new marks above
        // index i, so those marks are first ticked on the next server tick.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            MarkEntry entry = ACTIVE.get(i);

            if (!entry.marked.m_6084_() || entry.marked.m_213877_()) {
                ACTIVE.remove(i);
                continue;
            }

            Level level = entry.marked.m_9236_();
            // A mark whose entity is not in a ServerLevel is kept, but its cooldown and fuse do
            // not count down.
            if (!(level instanceof ServerLevel sl)) continue;

            // Wizualizacja: cykliczny pentagram nad markiem
            entry.visualTick++;
            // The rune is drawn on every fourth tick that the mark spends in a server level.
            if (entry.visualTick % 4 == 0) {
                drawRune(sl, entry.particle, entry.marked.m_20182_(), 0.9);
            }

            // Rozprzestrzenienie
            entry.spreadCooldown[0]--;
            if (entry.spreadCooldown[0] <= 0) {
                // The cooldown is reset before spreading, so an attempt that finds no targets
                // still waits a full interval before the next one.
                entry.spreadCooldown[0] = entry.originalSpreadIntervalTicks;
                trySpread(sl, entry);
            }

            // Detonacja
            entry.fuseRemaining[0]--;
            if (entry.fuseRemaining[0] <= 0) {
                // The entry is removed before the blast, so it is no longer counted as marked or
                // toward the cap while the blast runs.
                ACTIVE.remove(i);
                detonate(sl, entry);
            }
        }
    }

    /** Próbuje zarazić niezarażone entity w promieniu. */
    private static void trySpread(ServerLevel sl, MarkEntry entry) {
        // Example: with maxSpreadDepth 2, a first mark at depth 0 spreads to depth 1, depth-1
        // marks spread to depth 2, and depth-2 marks never spread.
        if (entry.depth >= entry.maxSpreadDepth) return;
        if (ACTIVE.size() >= MAX_TOTAL_MARKS) return;

        Vec3 center = entry.marked.m_20182_();
        AABB area = new AABB(
                center.f_82479_ - entry.spreadRadius, center.f_82480_ - entry.spreadRadius, center.f_82481_ - entry.spreadRadius,
                center.f_82479_ + entry.spreadRadius, center.f_82480_ + entry.spreadRadius, center.f_82481_ + entry.spreadRadius
        );

        List<LivingEntity> nearby = sl.m_6443_(LivingEntity.class, area,
                e -> e != entry.owner && e != entry.marked && e.m_6084_() && !isMarked(e));

        for (LivingEntity target : nearby) {
            // The cap is rechecked for each target, because each successful mark grows the list.
            if (ACTIVE.size() >= MAX_TOTAL_MARKS) break;
            // Each new mark gets the full original fuse rather than the parent's remaining time,
            // so a chain can last longer than one fuse.
            mark(target, entry.owner, entry.damage, entry.detonateRadius, entry.school,
                    entry.particle, entry.originalFuseTicks, entry.spreadRadius,
                    entry.originalSpreadIntervalTicks, entry.maxSpreadDepth, entry.depth + 1,
                    entry.damageOverTime, entry.dotDurationTicks, entry.dotTickInterval);
        }
    }

    /** Eksplozja obszarowa wokół oznaczonego celu. */
    private static void detonate(ServerLevel sl, MarkEntry entry) {
        Vec3 center = entry.marked.m_20182_();

        if (entry.particle != null) {
            sl.m_8767_(entry.particle, center.f_82479_, center.f_82480_ + 0.6, center.f_82481_,
                    24, 0.5, 0.4, 0.5, 0.04);
        }

        AABB area = new AABB(
                center.f_82479_ - entry.detonateRadius, center.f_82480_ - entry.detonateRadius, center.f_82481_ - entry.detonateRadius,
                center.f_82479_ + entry.detonateRadius, center.f_82480_ + entry.detonateRadius, center.f_82481_ + entry.detonateRadius
        );
        List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, area,
                e -> e != entry.owner && e.m_6084_());
        for (LivingEntity target : targets) {
            // The marked entity is passed as the direct source and the owner as the attacker; the
            // DoT settings pass through unchanged.
            SpellMakerUtil.applyDamage(sl, entry.marked, entry.owner, target, entry.damage,
                    entry.school, entry.damageOverTime, entry.dotDurationTicks, entry.dotTickInterval);
        }
    }

    /** Pentagram rysowany między wierzchołkami co 2. wierzchołek. */
    private static void drawRune(ServerLevel sl, ParticleOptions particle, Vec3 center, double radius) {
        if (particle == null) return;
        Vec3 base = center.m_82520_(0, 0.05, 0);
        Vec3[] pts = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            // The five vertices are 72 degrees apart, starting at minus 90 degrees, so with sine
            // on z vertex 0 sits at z minus radius from the centre.
            double angle = i * (2 * Math.PI / 5) - Math.PI / 2;
            pts[i] = base.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }
        // Linie: 0→2, 2→4, 4→1, 1→3, 3→0 (pentagram)
        int[] order = {0, 2, 4, 1, 3, 0};
        for (int i = 0; i < order.length - 1; i++) {
            // Six order entries give five segments; each one jumps two vertices ahead, and the
            // last closes back at vertex 0, which draws the star instead of a pentagon.
            SpellMakerUtil.spawnParticleLine(sl, particle, pts[order[i]], pts[order[i + 1]], 5);
        }
    }
}

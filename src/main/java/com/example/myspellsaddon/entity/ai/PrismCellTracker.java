/*
 * Turns registered axis-aligned boxes into temporary cells whose walls push projectiles back
 * inward. register adds a cell with its own level, corners and tick countdown. On each server
 * tick, expired cells are removed first; then each remaining cell finds the projectiles in its box
 * grown by MARGIN and flips any velocity component that would carry a projectile into a wall.
 * Cells are never merged, so overlapping cells can each act on the same projectile in one tick.
 */
package com.example.myspellsaddon.entity.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracker komórki geometrycznej. Każda klatka = sześcioboczne
 * pudełko ograniczające AABB. Pociski zbliżające się do granicy odbijają się.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PrismCellTracker {

    private PrismCellTracker() {}

    /**
     * Each cell keeps its own ServerLevel so the projectile search runs in the right level; the
     * countdown is a one-element array so it can be decremented inside the record.
     */
    private record Cell(ServerLevel level, Vec3 min, Vec3 max, int[] ticksRemaining) {}

    private static final List<Cell> ACTIVE = new ArrayList<>();
    /**
     * The same margin widens the search box outward and moves each bounce threshold inward from
     * the walls.
     */
    private static final double MARGIN = 0.6;

    public static void register(ServerLevel level, Vec3 min, Vec3 max, int durationTicks) {
        ACTIVE.add(new Cell(level, min, max, new int[]{ Math.max(1, durationTicks) }));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;

        // Expiry runs before the bounce pass, so a cell registered for 1 tick is removed at the
        // first tick end and never bounces anything.
        ACTIVE.removeIf(c -> --c.ticksRemaining()[0] <= 0);
        if (ACTIVE.isEmpty()) return;

        for (Cell cell : ACTIVE) {
            AABB area = new AABB(
                    cell.min().f_82479_ - MARGIN, cell.min().f_82480_ - MARGIN, cell.min().f_82481_ - MARGIN,
                    cell.max().f_82479_ + MARGIN, cell.max().f_82480_ + MARGIN, cell.max().f_82481_ + MARGIN
            );
            List<Projectile> projectiles = cell.level().m_6443_(
                    Projectile.class, area, p -> true);
            for (Projectile proj : projectiles) {
                bounceIfNeeded(proj, cell.min(), cell.max());
            }
        }
    }

    private static void bounceIfNeeded(Projectile proj, Vec3 min, Vec3 max) {
        Vec3 mot = proj.m_20184_();
        double nx = mot.f_82479_;
        double ny = mot.f_82480_;
        double nz = mot.f_82481_;
        boolean bounced = false;

        // The test uses the position one velocity step ahead. Example: max x 10, x 9.0, velocity x
        // 0.5: 9.5 ≥ 9.4, so velocity x becomes -0.5. On each axis only one wall can trigger,
        // because the sign of the velocity chooses which wall is checked.
        if (nx > 0 && proj.m_20185_() + nx >= max.f_82479_ - MARGIN) {
            nx = -Math.abs(nx); bounced = true;
        } else if (nx < 0 && proj.m_20185_() + nx <= min.f_82479_ + MARGIN) {
            nx = Math.abs(nx); bounced = true;
        }
        if (ny > 0 && proj.m_20186_() + ny >= max.f_82480_ - MARGIN) {
            ny = -Math.abs(ny); bounced = true;
        } else if (ny < 0 && proj.m_20186_() + ny <= min.f_82480_ + MARGIN) {
            ny = Math.abs(ny); bounced = true;
        }
        if (nz > 0 && proj.m_20189_() + nz >= max.f_82481_ - MARGIN) {
            nz = -Math.abs(nz); bounced = true;
        } else if (nz < 0 && proj.m_20189_() + nz <= min.f_82481_ + MARGIN) {
            nz = Math.abs(nz); bounced = true;
        }

        if (bounced) {
            // Velocity is written only when at least one component was flipped; otherwise the
            // projectile is left untouched.
            proj.m_20334_(nx, ny, nz);
        }
    }
}

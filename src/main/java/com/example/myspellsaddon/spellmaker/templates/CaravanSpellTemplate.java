/*
 * Seats up to a capped number of creatures found around the caster, then once per tick places each
 * seat at an older point of a shared list of the caster's recent positions, so the seats follow in
 * a line. cast builds the Car list and the path list and hands both to tick. tick changes them in
 * place and reschedules itself one tick later through DelayedTaskScheduler until the ride ends.
 * Riders that no longer count as seated are released and dropped at the start of each tick, and
 * the exit branch releases every seat still in the list.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellSeats;
import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

/**
 * Loads nearby creatures (optionally including hostiles) onto seats that
 * trail behind the caster as a chained caravan, retracing the caster's path
 * for the configured duration.
 */
public class CaravanSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on cars: cast clamps the maxCars parameter into 1..MAX_CARS, so a value of 20
     * gives 8 and 0 gives 1.
     */
    private static final int MAX_CARS = 8;

    @Override public String id() { return "caravan"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Caravan"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(SpellSeats.seatParams("minecraft:minecart", "Car Visual"));
        list.addAll(List.of(
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Caravan Particle"),
                ParamDef.floatParam("gatherRadius", 8f, "Radius to Gather Allies"),
                ParamDef.intParam("maxCars", 4, "Max Passengers (capped at " + MAX_CARS + ")"),
                ParamDef.intParam("carSpacingTicks", 6, "Gap Between Cars (ticks of path)"),
                ParamDef.intParam("durationTicks", 400, "Caravan Duration (ticks)"),
                ParamDef.boolParam("includeHostiles", false, "Also Load Hostile Mobs (a prisoner train)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    /**
     * Pairs a gathered creature with the seat prop it rides, so tick can check and release them
     * together.
     */
    private record Car(LivingEntity rider, SpellVisualProp seat) {}

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        boolean includeHostiles = values.getBoolean("includeHostiles", false);
        int durationTicks = Math.max(1, values.getInt("durationTicks", 400));
        // Example: maxCars 4 stays 4, -3 becomes 1, 12 becomes 8.
        int maxCars = Math.min(MAX_CARS, Math.max(1, values.getInt("maxCars", 4)));

        List<Car> cars = new ArrayList<>();
        // The loop stops only once maxCars seats exist; skipped Enemy targets and seats that come
        // back null do not count, so more than maxCars targets may be examined.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                values.getFloat("gatherRadius", 8f), caster)) {
            if (cars.size() >= maxCars) break;
            if (!includeHostiles && target instanceof Enemy) continue;
            // Seat lifetime is ten ticks past the ride duration, and tick releases seats
            // explicitly when it finishes.
            SpellVisualProp car = SpellSeats.seat(level, target, values, "minecraft:minecart", durationTicks + 10);
            if (car != null) {
                cars.add(new Car(target, car));
            }
        }
        // With no seated riders nothing is scheduled and no sound plays.
        if (cars.isEmpty()) return;

        // Path history the caster has walked - each car retraces it at a delay.
        List<Vec3> path = new ArrayList<>();
        // Seeds the path with the starting point, so the first tick already has two entries to
        // read.
        path.add(caster.m_20182_());
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.minecart.riding", 0.8f, 1.2f);
        tick(level, caster, values, cars, path, 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<Car> cars,
                      List<Vec3> path, int elapsed, int durationTicks) {
        // Running this before the end check lets cars.isEmpty() below end the ride once everyone
        // has got off.
        cars.removeIf(car -> {
            if (!SpellSeats.isSeated(car.seat(), car.rider())) {
                SpellSeats.release(car.seat());
                return true;
            }
            return false;
        });
        // Ends when the caster's m_6084_ is false, its m_9236_ is not this level, the duration has
        // run out, or no cars remain; no further tick is scheduled after this.
        if (!caster.m_6084_() || caster.m_9236_() != level || elapsed >= durationTicks || cars.isEmpty()) {
            cars.forEach(car -> SpellSeats.release(car.seat()));
            return;
        }

        // Record where the caster is standing this tick; each car looks back
        // by a growing offset to place itself along that recorded trail.
        path.add(caster.m_20182_());
        // Spacing is counted in path entries, one entry per tick, with a floor of 2.
        int spacing = Math.max(2, values.getInt("carSpacingTicks", 6));
        // Keeps just enough history for the last car's look-back plus slack: spacing 6 with 3 cars
        // keeps 6*4+2 = 26 entries, and the oldest are removed from the front.
        int maxHistory = spacing * (cars.size() + 1) + 2;
        while (path.size() > maxHistory) {
            path.remove(0);
        }

        for (int i = 0; i < cars.size(); i++) {
            // Car i reads (i+1)*spacing entries back from the newest point: with 26 entries and
            // spacing 6, car 0 reads index 19 and car 1 reads index 13. Early on the list is
            // short, the index clamps to 0, and the cars bunch at the start point.
            int lookIndex = Math.max(0, path.size() - 1 - (i + 1) * spacing);
            Vec3 from = path.get(lookIndex);
            // The following entry supplies the heading, passed to place as to minus from.
            Vec3 to = path.get(Math.min(path.size() - 1, lookIndex + 1));
            SpellSeats.place(cars.get(i).seat(), cars.get(i).rider(), from, to.m_82546_(from));
        }

        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:happy_villager"));
        // Particles appear on ticks 0, 10, 20 and so on, and only when the id resolves to a
        // particle.
        if (particle != null && elapsed % 10 == 0) {
            for (Car car : cars) {
                SpellParticles.send(level, particle,
                        car.rider().m_20185_(), car.rider().m_20186_() + 0.2, car.rider().m_20189_(), 1, 0.2, 0.0, 0.2, 0.0);
            }
        }

        // The same mutable lists are passed on with elapsed one higher, so the durationTicks check
        // bounds the loop.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, cars, path, elapsed + 1, durationTicks), 1);
    }
}

/*
 * Stores damage taken by a warded caster and later releases it as a burst against every living
 * entity around the caster. apply registers one ward per caster, and onLivingDamage adds each
 * damage amount the caster takes to that ward. The ward is released either when its tick countdown
 * ends in onServerTick or earlier, in onLivingDeath, when the caster is the direct killer of
 * something. release shows particles, scales the stored damage into a nova and applies it through
 * SpellMakerUtil. Wards whose caster drops out are discarded with no release.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracker {@code mage_ward}: agreguje otrzymane obrażenia i po zakończeniu
 * czasu trwania zwalnia eksplozję, której natężenie jest przeliczeniem tych
 * obrażeń. Eksplozja następuje wcześniej, gdy rzucający bezpośrednio kogoś zabije.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NovaWardTracker {

    private NovaWardTracker() {}

    /**
     * The caster is held by reference and matched by identity, not by UUID; the stored damage and
     * countdown are one-element arrays so the final fields can still be changed.
     */
    private static final class WardEntry {
        final LivingEntity caster;
        final float[] storedDamage = {0f};
        final int[] ticksRemaining;
        final float radius;
        final String school;
        final float damageMultiplier;
        final float minNovaDamage;
        final ParticleOptions particle;
        final ParamValues particleValues;

        WardEntry(LivingEntity caster, int durationTicks, float radius, String school,
                  float damageMultiplier, float minNovaDamage,
                  ParticleOptions particle, ParamValues particleValues) {
            this.caster = caster;
            // A durationTicks below 1 becomes 1, so a ward lasts at least one tick.
            this.ticksRemaining = new int[]{ Math.max(1, durationTicks) };
            this.radius = radius;
            this.school = school;
            this.damageMultiplier = damageMultiplier;
            this.minNovaDamage = minNovaDamage;
            this.particle = particle;
            this.particleValues = particleValues;
        }
    }

    /**
     * Holds at most one entry per caster, because apply removes the old one first.
     */
    private static final List<WardEntry> ACTIVE = new ArrayList<>();

    public static void apply(LivingEntity caster, int durationTicks, float radius, String school,
                             float damageMultiplier, float minNovaDamage,
                             ParticleOptions particle, ParamValues particleValues) {
        // Recasting replaces the old ward, so its stored damage is discarded and the countdown
        // restarts.
        ACTIVE.removeIf(e -> e.caster == caster);
        ACTIVE.add(new WardEntry(caster, durationTicks, radius, school,
                damageMultiplier, minNovaDamage, particle, particleValues));
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0f) return;
        if (ACTIVE.isEmpty()) return;

        for (WardEntry entry : ACTIVE) {
            // After the first matching ward the method returns; apply guarantees there is no
            // second one for the same caster.
            if (entry.caster == event.getEntity()) {
                entry.storedDamage[0] += event.getAmount();
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (ACTIVE.isEmpty()) return;
        DamageSource src = event.getSource();
        if (!(src.m_7639_() instanceof LivingEntity killer)) return;
        // Early release happens only when the source's m_7640_ is the same entity as its m_7639_,
        // so kills where those two entities differ do not trigger it.
        if (src.m_7640_() != killer) return;

        // The ward is removed by index before release and the method returns at once, so no later
        // index is read after the list has shifted.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            WardEntry entry = ACTIVE.get(i);
            if (entry.caster == killer) {
                ACTIVE.remove(i);
                if (killer.m_9236_() instanceof ServerLevel sl) release(sl, entry);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE.isEmpty()) return;

        List<WardEntry> toRelease = null;
        // Walking backwards lets entries be removed by index without skipping the next one.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            WardEntry entry = ACTIVE.get(i);

            // A caster whose m_6084_ is false or whose m_213877_ is true loses the ward with no
            // nova.
            if (!entry.caster.m_6084_() || entry.caster.m_213877_()) {
                ACTIVE.remove(i);
                continue;
            }

            entry.ticksRemaining[0]--;
            if (entry.ticksRemaining[0] <= 0) {
                ACTIVE.remove(i);
                // Expired wards are collected and released only after the loop. If the nova's
                // damage leads back into this tracker's handlers, ACTIVE is then not changed while
                // the index loop is still walking it.
                if (toRelease == null) toRelease = new ArrayList<>();
                toRelease.add(entry);
            }
        }

        if (toRelease == null) return;
        for (WardEntry entry : toRelease) {
            if (entry.caster.m_9236_() instanceof ServerLevel sl) release(sl, entry);
        }
    }

    private static void release(ServerLevel sl, WardEntry entry) {
        LivingEntity caster = entry.caster;
        double cx = caster.m_20185_();
        // The nova centre sits half of m_20206_ above the caster's base.
        double cy = caster.m_20186_() + caster.m_20206_() * 0.5;
        double cz = caster.m_20189_();

        // Particles are shown even when the nova turns out to deal no damage. Configured
        // particleValues take precedence; otherwise 24 particles spread 0.3 × radius on each axis
        // are sent.
        if (entry.particle != null) {
            if (entry.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(sl, cx, cy, cz, entry.particleValues, entry.particle);
            } else {
                sl.m_8767_(entry.particle, cx, cy, cz, 24,
                        entry.radius * 0.3, entry.radius * 0.3, entry.radius * 0.3, 0.05);
            }
        }

        // Example: stored 12 with multiplier 1.5 and minimum 4 gives 18; with nothing stored the
        // minimum 4 is used; if both come out at 0 or less, no one is hit.
        float nova = Math.max(entry.minNovaDamage, entry.storedDamage[0] * entry.damageMultiplier);
        if (nova <= 0f) return;

        // The area is a cube with sides of 2 × radius, so corners farther than radius from the
        // centre are still hit.
        AABB area = new AABB(cx - entry.radius, cy - entry.radius, cz - entry.radius,
                cx + entry.radius, cy + entry.radius, cz + entry.radius);
        List<LivingEntity> targets = sl.m_6443_(
                LivingEntity.class, area, e -> e != caster);
        for (LivingEntity target : targets) {
            // The caster is passed as both direct source and attacker, with the DoT flag false and
            // zero timings, so the nova is applied as a single hit.
            SpellMakerUtil.applyDamage(sl, caster, caster, target, nova, entry.school, false, 0, 0);
        }
    }
}

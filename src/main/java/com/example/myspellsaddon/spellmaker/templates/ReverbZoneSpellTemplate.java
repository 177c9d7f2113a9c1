/*
 * Places a timed field that repeats part of any damage taken inside it as a delayed echo. cast
 * picks a ground point, spawns a visual prop, adds a Zone record to a static list and starts hum.
 * hum runs again every tick to animate the prop and draw the boundary, and once the zone's end
 * tick has passed it removes the zone and the prop. Separately, the Forge handler onHurt checks
 * each hurt entity against the list and, for the first matching zone, schedules an echo hit worth
 * echoPercent of that damage after echoDelay ticks. The static echoing flag is set while the
 * echo's own damage is applied, so the hurt event it causes is not echoed again.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reverb Zone — plant a resonant field. Any damage dealt to a non-allied entity inside it
 * triggers, a moment later, an echo at a percentage of the hit. Expires after a set duration;
 * never echoes on the caster or allies.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ReverbZoneSpellTemplate implements SpellMakerTemplate {
    /**
     * Each zone carries everything a later echo needs. until is the absolute game tick after which
     * the zone stops counting.
     */
    private record Zone(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center,
                        double radius, long until) {}
    /**
     * The list is shared by every cast, caster and level. Entries are removed only by hum.
     */
    private static final List<Zone> ZONES = new ArrayList<>();
    /**
     * This flag is true only while an echo's damage is being applied, which blocks an echo from
     * triggering another echo.
     */
    private static boolean echoing;

    @Override public String id() { return "reverb_zone"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Reverb Zone"; }

    @Override
    public List<ParamDef> params() {
        var params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:amethyst_cluster", "Crystal Visual"),
                ParamDef.particleParam("particle", "minecraft:note", "Echo Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.floatParam("radius", 7f, "Zone Radius"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)"),
                ParamDef.intParam("echoDelay", 20, "Echo Delay (ticks)"),
                ParamDef.floatParam("echoPercent", 60f, "Echo Damage (%)")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:note"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24f));
        // The duration is at least 20 ticks and the radius at least 1.
        int duration = Math.max(20, values.getInt("durationTicks", 160));
        double radius = Math.max(1f, values.getFloat("radius", 7f));
        // The prop's own lifetime is five ticks longer than the zone's, but hum also removes it as
        // soon as the zone expires.
        SpellVisualProp prop = SpellVisualProp.spawn(level, center.m_82520_(0, 0.5, 0), values, "mainVisual",
                "minecraft:amethyst_cluster", duration + 5);
        // The end tick is the current game time plus the duration: a cast at tick 1000 with 160
        // stays active through tick 1160, because the checks use a strict >.
        Zone zone = new Zone(level, caster, values, center, radius, level.m_46467_() + duration);
        ZONES.add(zone);
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.amethyst_block.resonate", 1.5f, 0.8f);
        hum(level, zone, prop, 0);
    }

    /** Bobs and spins the crystal each tick and draws a ring so the zone's boundary is readable. */
    private void hum(ServerLevel level, Zone zone, SpellVisualProp prop, int tick) {
        // The zone is removed on the first hum tick after until. onHurt also skips expired zones,
        // in case an entry is still in the list.
        if (level.m_46467_() > zone.until()) {
            ZONES.remove(zone);
            prop.m_146870_();
            return;
        }
        // The crystal bobs 0.15 around 0.5 up, with a cycle of about 63 ticks (2π / 0.1). Its
        // facing turns fully in about 126 ticks.
        prop.place(zone.center().m_82520_(0, 0.5 + Math.sin(tick * 0.1) * 0.15, 0),
                new Vec3(Math.cos(tick * 0.05), 0, Math.sin(tick * 0.05)));
        // Every tenth tick a 24-point ring is drawn at the zone radius, 0.2 above the centre.
        if (tick % 10 == 0) {
            SpellMakerUtil.spawnParticleRing(level, SpellFx.particle(zone.values(), "particle", "minecraft:note",
                    ParticleTypes.f_123758_), zone.center().m_82520_(0, 0.2, 0), zone.radius(), 24);
        }
        // The one-tick reschedule keeps the animation and the expiry check running until the
        // expiry branch stops them.
        DelayedTaskScheduler.schedule(() -> hum(level, zone, prop, tick + 1), 1);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // The handler ignores hurts that come from an echo, hurts on a level that is not a
        // ServerLevel, and hurts when no zones exist.
        if (echoing || !(victim.m_9236_() instanceof ServerLevel level) || ZONES.isEmpty()) return;
        // The loop runs over a copy, so zones added or removed while it runs do not disturb it.
        for (Zone zone : new ArrayList<>(ZONES)) {
            if (zone.level() != level || level.m_46467_() > zone.until()) continue;
            if (victim == zone.caster() || DrawnSpellUtil.isAlly(zone.caster(), victim)) continue;
            // The distance to the centre is measured in three dimensions from the victim's
            // position, and the edge counts as inside.
            if (victim.m_20182_().m_82554_(zone.center()) > zone.radius()) continue;
            // The echo is a share of the incoming hit: 10 damage at 60% gives 6.
            float echo = event.getAmount() * zone.values().getFloat("echoPercent", 60f) / 100f;
            // Below 0.5 the handler returns, so no other zone is tried either. For example, 0.8 at
            // 60% gives 0.48 and produces no echo.
            if (echo < 0.5f) return;
            DelayedTaskScheduler.schedule(() -> {
                // If victim.m_6084_() is false when the delay ends, the echo is dropped entirely,
                // including its particles and sound.
                if (!victim.m_6084_()) return;
                // The flag is set before the damage and cleared in finally, so it is reset even if
                // applyDamage throws.
                echoing = true;
                try {
                    // Clear invulnerability frames so the echo always lands.
                    victim.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, zone.caster(), zone.caster(), victim, echo,
                            zone.values().getString("school", "irons_spellbooks:evocation"), zone.values());
                } finally {
                    echoing = false;
                }
                // The effects appear at 0.6 of the victim's height above its position, after the
                // damage has been applied.
                Vec3 at = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0);
                SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, zone.values(),
                        SpellFx.particle(zone.values(), "particle", "minecraft:note",
                                ParticleTypes.f_123758_));
                SpellMakerUtil.playSoundId(level, at, "minecraft:block.amethyst_block.chime", 1.2f, 0.7f);
            }, Math.max(1, zone.values().getInt("echoDelay", 20)));
            // Only the first matching zone echoes, so overlapping zones still give one echo per
            // hit.
            return;
        }
    }
}

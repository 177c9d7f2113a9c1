/*
 * Marks every mob among the enemies near the aim point as frenzied, then drives a per-step loop
 * that keeps each one attacking the nearest non-allied mob until the duration runs out. The static
 * FRENZIED map is the state shared between the loop and the hurt handler. cast writes an entry per
 * mob, onHurt reads it to scale mob-on-mob damage, and the loop's last step removes entries that
 * have expired. The loop reschedules itself through DelayedTaskScheduler, so cast returns long
 * before the frenzy ends.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Frenzies the mobs in the hexed area: for the duration they keep attacking the
 * nearest non-allied mob and deal a bonus percentage of damage to other mobs.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FrenzyHexSpellTemplate implements SpellMakerTemplate {

    /**
     * untilTick is an absolute level time rather than a remaining count, so expiry checks compare
     * it directly with the level's current time.
     */
    private record Frenzy(LivingEntity caster, float frenzyBonusPercent, long untilTick) {}
    /**
     * This map is static, so it is shared across all casts. A mob hexed again is overwritten by
     * the newer caster, bonus and expiry. Entries are removed only when a cast that hexed the mob
     * finishes its tick loop and the entry has expired.
     */
    private static final Map<UUID, Frenzy> FRENZIED = new HashMap<>();

    @Override
    public String id() { return "frenzy_hex"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CURSES; }

    @Override
    public String displayName() { return "Frenzy Hex"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:red_dye", "Frenzy Marker Visual"),
            ParamDef.particleParam("particle", "minecraft:angry_villager", "Frenzy Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
            ParamDef.floatParam("range", 28f, "Cast Range"),
            ParamDef.floatParam("radius", 8f, "Hex Radius"),
            ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
            ParamDef.floatParam("frenzyBonus", 50f, "Extra Damage Frenzied Mobs Deal to Mobs (%)"),
            ParamDef.floatParam("seekRange", 12f, "How Far a Frenzied Mob Looks for Victims")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:angry_villager"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 target = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 28f));
        // Durations below 20 are raised to 20, so a configured 0 still frenzies for 20 ticks, and
        // until is that many ticks past the current level time.
        int duration = Math.max(20, params.getInt("durationTicks", 200));
        long until = level.m_46467_() + duration;

        List<Mob> victims = new ArrayList<>();
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, target, params.getFloat("radius", 8f))) {
            if (e instanceof Mob mob) {
                victims.add(mob);
                // Entries are written only for mobs that are also added to victims, so the early
                // return on an empty list leaves nothing behind in the map.
                FRENZIED.put(mob.m_20148_(), new Frenzy(caster,
                    params.getFloat("frenzyBonus", 50f), until));
            }
        }
        if (victims.isEmpty()) return;

        List<SpellVisualProp> props = new ArrayList<>();
        for (Mob mob : victims) {
            // Props are spawned in the same order as victims, and tick relies on that to pair
            // props.get(i) with victims.get(i); each prop is given five ticks beyond the duration.
            props.add(SpellVisualProp.spawn(level, mob.m_20182_().m_82520_(0.0, mob.m_20206_() + 0.6, 0.0),
                params, "mainVisual", "minecraft:red_dye", duration + 5));
        }
        SpellMakerUtil.playSoundId(level, target, "minecraft:entity.ravager.roar", 1.0f, 1.4f);
        tick(level, caster, params, victims, props, 0, duration);
    }

    /**
     * Despite its name, second counts loop steps: it starts at 0 and each step schedules the next
     * with delay 1, so with the default 200 the body runs for steps 0 to 200 and the cleanup
     * branch fires on step 201.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, List<Mob> victims,
                      List<SpellVisualProp> props, int second, int totalSeconds) {
        if (second > totalSeconds) {
            // An entry is dropped only if its expiry is not after the current time, so a mob
            // re-hexed by a later cast keeps its newer frenzy. Any living mob whose target is not
            // the caster then has its target cleared, ending the forced fight.
            props.forEach(prop -> prop.m_146870_());
            for (Mob mob : victims) {
                FRENZIED.computeIfPresent(mob.m_20148_(),
                    (id, frenzy) -> frenzy.untilTick() > level.m_46467_() ? frenzy : null);
                if (mob.m_6084_() && mob.m_5448_() != null && mob.m_5448_() != caster) mob.m_6710_(null);
            }
            return;
        }
        ParticleOptions particle = SpellFx.particle(params, "particle", "minecraft:angry_villager", ParticleTypes.f_123792_);
        for (int i = 0; i < victims.size(); i++) {
            Mob mob = victims.get(i);
            SpellVisualProp prop = props.get(i);
            // A dead mob's prop is ended, but both stay in their lists so the index pairing holds
            // for later steps.
            if (!mob.m_6084_()) {
                prop.m_146870_();
                continue;
            }
            // The facing vector turns 0.2 radians per step, so the marker spins once about every
            // 31 steps.
            prop.place(mob.m_20182_().m_82520_(0.0, mob.m_20206_() + 0.6, 0.0), new Vec3(Math.cos(second * 0.2), 0.0, Math.sin(second * 0.2)));
            // A mob without a living, non-allied target other than the caster (and every
            // mob every 20 ticks) is pointed at the nearest non-allied mob in seek range.
            boolean occupied = (mob.m_5448_() != null
                && mob.m_5448_().m_6084_() && mob.m_5448_() != caster && !DrawnSpellUtil.isAlly(caster, mob.m_5448_()));
            if (!occupied || second % 20 == 0) {
                // The closest mob by m_20280_ that is not an ally of the caster becomes the new
                // target; when none is within seek range the result is null, which clears the
                // mob's target.
                LivingEntity victim = SpellMakerUtil.gatherInRadius(level, mob.m_20182_(),
                    params.getFloat("seekRange", 12f), mob).stream()
                    .filter(e -> e instanceof Mob && !DrawnSpellUtil.isAlly(caster, e))
                    .min(Comparator.comparingDouble(e -> e.m_20280_(mob)))
                    .orElse(null);
                mob.m_6710_(victim);
            }
            if (second % 10 == 0) {
                SpellParticles.send(level, particle, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() + 0.3, mob.m_20189_(),
                    1, 0.2, 0.1, 0.2, 0.0);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, victims, props, second + 1, totalSeconds), 1);
    }

    /** Scales up the damage a frenzied mob deals to other mobs while its frenzy lasts. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only damage from a mob to another mob is scaled, and the ally filter used when picking
        // targets is not applied here, so any mob a frenzied mob hurts takes the bonus.
        if (!(event.getSource().m_7639_() instanceof Mob attacker) || !(event.getEntity() instanceof Mob)) return;
        Frenzy frenzy = FRENZIED.get(attacker.m_20148_());
        if (frenzy == null || attacker.m_9236_().m_46467_() > frenzy.untilTick()) return;
        // The bonus is a percentage, checked as still active at exactly untilTick: the default 50
        // multiplies by 1.5, turning an 8-point hit into 12.
        event.setAmount(event.getAmount() * (1f + frenzy.frenzyBonusPercent() / 100f));
    }

}

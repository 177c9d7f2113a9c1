/*
 * Gives the caster a timed bristling state that answers each incoming hit with an outward fan of
 * quills. cast records the caster's UUID with its parameters and expiry in a static map and starts
 * a self-rescheduling aura loop that steps once per tick. The Forge event handler looks up that
 * map on each LivingHurtEvent and launches a volley when the hit falls inside the expiry and the
 * cooldown allows it. The aura loop removes the entry once the expiry has passed.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bristle: while active, whenever the caster is struck, they fire a fan of quills. */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PorcupineQuillsSpellTemplate implements SpellMakerTemplate {

    /**
     * One bristling state: the cast's parameters, the game time it expires, and the earliest game
     * time at which the next volley may fire.
     */
    private static final class Bristle {
        final ParamValues values;
        final long until;
        /**
         * Starts at 0, so the first hit after casting is never held back by the cooldown.
         */
        long nextVolley;

        Bristle(ParamValues values, long until) {
            this.values = values;
            this.until = until;
        }
    }

    /**
     * Keyed by entity UUID; a recast replaces the entry, which extends the expiry and resets the
     * cooldown.
     */
    private static final Map<UUID, Bristle> BRISTLING = new HashMap<>();

    @Override public String id() { return "porcupine_quills"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Porcupine Quills"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:arrow", "Quill Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Quill Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.intParam("quills", 12, "Quills per Volley"),
            ParamDef.floatParam("quillRange", 10f, "Quill Range"),
            ParamDef.floatParam("damage", 4f, "Damage per Quill"),
            ParamDef.intParam("volleyCooldown", 10, "Volley Cooldown (ticks)"),
            ParamDef.intParam("durationTicks", 300, "Duration (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Floored at 20 ticks; the expiry and the aura loop length both come from this one value.
        int duration = Math.max(20, v.getInt("durationTicks", 300));
        BRISTLING.put(caster.m_20148_(), new Bristle(v, level.m_46467_() + duration));
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.puffer_fish.blow_up", 1.2f, 0.8f);
        aura(level, caster, v, 0, duration);
    }

    private void aura(ServerLevel level, LivingEntity caster, ParamValues v, int i, int duration) {
        // The loop ends after duration steps or when the caster dies. The entry is removed only
        // once game time has reached its expiry, so an older loop that ends before a recast's
        // later expiry leaves the new entry alone; after an early death the entry stays and onHurt
        // rejects it by time.
        if (i >= duration || !caster.m_6084_()) {
            Bristle b = BRISTLING.get(caster.m_20148_());
            if (b != null && level.m_46467_() >= b.until) {
                BRISTLING.remove(caster.m_20148_());
                SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.puffer_fish.blow_out", 1f, 0.8f);
            }
            return;
        }
        // Particles on every 10th step, 4 per burst, spread by the caster's size around mid-body.
        if (i % 10 == 0) {
            SpellParticles.send(level, SpellFx.particle(v, "particle", "minecraft:crit",
                ParticleTypes.f_123797_),
                caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.5, caster.m_20189_(),
                4, caster.m_20205_() * 0.6, caster.m_20206_() * 0.4, caster.m_20205_() * 0.6, 0.0);
        }
        DelayedTaskScheduler.schedule(() -> aura(level, caster, v, i + 1, duration), 1);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity hurt = event.getEntity();
        // Quick exit when nobody is bristling, since this handler runs for every hurt event.
        if (BRISTLING.isEmpty()) return;
        if (!(hurt.m_9236_() instanceof ServerLevel level)) return;
        Bristle bristle = BRISTLING.get(hurt.m_20148_());
        if (bristle == null) return;
        long now = level.m_46467_();
        // Outside the active window or still cooling down: a volley at tick 100 with cooldown 10
        // blocks further volleys until tick 110.
        if (now > bristle.until || now < bristle.nextVolley) return;
        if (!hurt.m_6084_()) return;

        ParamValues v = bristle.values;
        // The cooldown is stamped before the quills launch and floored at 1 tick.
        bristle.nextVolley = now + Math.max(1, v.getInt("volleyCooldown", 10));
        // Quill count is clamped to 1..32 and range floored at 2 blocks.
        int quills = Math.max(1, Math.min(32, v.getInt("quills", 12)));
        double range = Math.max(2, v.getFloat("quillRange", 10f));
        Vec3 origin = hurt.m_20182_().m_82520_(0, hurt.m_20206_() * 0.55, 0);
        String school = v.getString("school", "irons_spellbooks:nature");
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.arrow.shoot", 1.2f, 1.4f);
        double base = level.f_46441_.m_188500_() * Math.PI; // fan slightly rotated each volley
        for (int i = 0; i < quills; i++) {
            // Quills are spaced evenly around a full turn, so 12 quills are 30 degrees apart.
            double angle = base + i * Math.PI * 2.0 / quills;
            // The vertical component cycles -0.25, 0, 0.25 by index before normalising, so the fan
            // tilts down, level and up in turn.
            double pitch = ((i % 3) - 1) * 0.25;
            Vec3 dir = new Vec3(Math.cos(angle), pitch, Math.sin(angle)).m_82541_();
            Vec3 end = origin.m_82549_(dir.m_82490_(range));
            // Takes the living entity nearest the origin among those SpellFx.line reports along
            // the quill's path at width 0.8; with none, the quill flies to the full-range end.
            LivingEntity target = SpellFx.line(level, hurt, origin, end, 0.8).stream()
                .min(Comparator.comparingDouble(t -> t.m_20238_(origin)))
                .orElse(null);
            Vec3 dest = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0) : end;
            SpellVisualProp quill =
                SpellVisualProp.spawn(level, origin, v, "mainVisual", "minecraft:arrow", 20);
            // Flight time is about one tick per 1.5 blocks, at least 2; a 10-block flight takes 6
            // ticks.
            int flight = Math.max(2, (int) (origin.m_82554_(dest) / 1.5));
            SpellFx.travel(level, quill, origin, dest, flight,
                (pos, step) -> quill.place(pos, dir), impact -> {
                // Only the target chosen at launch can be hurt, and only if it is still alive on
                // impact; a quill with no target just lands.
                if (target != null && target.m_6084_()) {
                    // Clears the target's hurt-immunity timer so several quills from one volley
                    // can each deal damage.
                    target.f_19802_ = 0;
                    float dmg = v.getFloat("damage", 4f);
                    SpellMakerUtil.applyDamage(level, hurt, hurt, target, dmg, school, v);
                }
            });
        }
    }
}

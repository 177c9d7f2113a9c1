package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Crescendo — a combo spell. Each cast within windowTicks of the previous
 * one adds a stack (up to a cap). The blast at the target point gets BIGGER
 * and HARDER-HITTING as the stack builds. The window refreshes on every
 * cast, so rhythmically spamming it stays strong; a gap longer than
 * windowTicks resets the stack back to zero.
 * Stack state is server-side, keyed by caster UUID, in an in-memory map —
 * nothing is persisted.
 */
public class CrescendoSpellTemplate implements SpellMakerTemplate {

    /** [0] = current stack
     *  [1] = last-cast game tick */
    private static final Map<UUID, long[]> STACKS = new HashMap<>();

    /**
     * Stack state lives in STACKS; a fresh entry starts at -1 so the first increment yields zero
     * stacks, and the last-cast tick of 0 only matters for the lapse check below.
     */
    @Override
    public String id() { return "crescendo"; }
    @Override
    public TemplateCategory category() { return TemplateCategory.COMBO; }

    @Override
    public String displayName() { return "Crescendo"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                // ── Main Stats ──
                ParamDef.itemParam("mainVisual", "minecraft:note_block", "Wave Marker Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 24.0F, "Range"),

                // ── Targeting & Combo ──
                ParamDef.intParam("windowTicks", 60, "Max Ticks Between Casts to Keep the Stack"),
                ParamDef.intParam("maxStacks", 8, "Max Stacks"),

                // ── Scaling ──
                ParamDef.floatParam("baseRadius", 2.0F, "Radius at No Stacks"),
                ParamDef.floatParam("radiusPerStack", 0.6F, "Extra Radius per Stack"),
                ParamDef.floatParam("baseDamage", 3.0F, "Damage at No Stacks"),
                ParamDef.floatParam("damagePerStack", 2.0F, "Extra Damage per Stack")
        ));
        base.addAll(SpellMakerUtil.dotParams(false));
        base.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:note"));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        long now = level.m_46467_();
        // The entry is created once per caster UUID and never removed here, so a caster's stack
        // survives death or logout for as long as the map lives.
        long[] state = STACKS.computeIfAbsent(caster.m_20148_(), u -> new long[]{-1, 0});

        // Clamped to at least 1 so a zero or negative window can't make every cast reset the
        // stack.
        int windowTicks = Math.max(1, p.getInt("windowTicks", 60));
        // With the default window of 60, casts at ticks 100 and 160 keep the stack, but a cast at
        // tick 161 resets it.
        if (now - state[1] > windowTicks) {
            // the window lapsed — the increment below starts a fresh stack at zero
            state[0] = -1;
        }

        // A negative cap is raised to 0, so the stack can never go below zero.
        int maxStacks = Math.max(0, p.getInt("maxStacks", 8));
        // After a lapse this gives -1 + 1 = 0; otherwise it counts up and holds at maxStacks, so
        // with a cap of 8 it reads 0, 1, ..., 8, 8.
        state[0] = Math.min(maxStacks, state[0] + 1);
        state[1] = now;

        int stacks = (int) state[0];

        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24.0F));
        // With the defaults at 3 stacks: radius 2.0 + 3 * 0.6 = 3.8 and damage 3.0 + 3 * 2.0 =
        // 9.0.
        double radius = p.getFloat("baseRadius", 2.0F) + stacks * p.getFloat("radiusPerStack", 0.6F);
        float damage = p.getFloat("baseDamage", 3.0F) + stacks * p.getFloat("damagePerStack", 2.0F);

        SpellVisualProp.spawn(level, center.m_82520_(0, 0.5, 0), p, "mainVisual", "minecraft:note_block", 10);
        SpellFx.explode(level, caster, p, center, radius, damage,
                p.getString("school", "irons_spellbooks:evocation"), 0.3 + stacks * 0.08);

        // The ring grows with the stack: 12 particles at zero stacks and 12 + 8 * 4 = 44 at the
        // default cap of 8.
        SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123758_, center.m_82520_(0, 0.5, 0), radius, 12 + stacks * 4);
        // The pitch climbs 0.18 per stack, from 0.5 at zero stacks to 0.5 + 8 * 0.18 = 1.94 at a
        // cap of 8, so the sound rises with the combo.
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.note_block.harp", 1.5F, 0.5F + stacks * 0.18F);
        if (caster instanceof Player player) {
            player.m_5661_(Component.m_237113_("Crescendo x" + stacks), true);
        }
    }
}

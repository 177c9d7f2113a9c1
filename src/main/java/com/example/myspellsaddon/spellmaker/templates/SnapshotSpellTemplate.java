package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Entities in a cone in front of you are flashed blind and captured as
 * floating photo props; after a delay each photo shatters in a particle burst
 * that deals AoE damage where its target stood when captured. */
public class SnapshotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "snapshot"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Snapshot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                // .schoolParam(key, default, label) — Irons school.
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                // .floatParam(key, default, label) — decimal numbers.
                ParamDef.floatParam("range", 16f, "Frame Range"),
                ParamDef.floatParam("frameAngle", 40f, "Frame Half-Angle"),
                // .intParam(key, default, label) — whole numbers.
                ParamDef.intParam("developTicks", 40, "Ticks Before the Photos Shatter"),
                ParamDef.floatParam("shatterRadius", 2.5f, "Shatter Radius"),
                ParamDef.floatParam("shatterDamage", 12f, "Shatter Damage"),
                ParamDef.intParam("blindTicks", 30, "Flash Blindness (ticks)")));
        // Shared tail params: DoT options, one extra particle slot, and the
        // spell-only options.
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flash"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    // cast() runs on the server when the spell is cast. ParamValues
    // (the `values` object) gives typed access to the params you declared.
    public void cast(ServerLevel level, LivingEntity user, ParamValues values) {
        // .tryBoundSpellOverride — if a bound spell takes over this cast, the
        // `return` stops here so the template's own effect doesn't also run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, user, values)) return;
        // The flash sits one block ahead of the cast origin, along the look vector.
        Vec3 frameCenter = SpellMakerUtil.castOrigin(user).m_82549_(user.m_20154_());
        SpellParticles.send(level, ParticleTypes.f_123747_,
                frameCenter.f_82479_, frameCenter.f_82480_, frameCenter.f_82481_, 1, 0, 0, 0, 0);
        // Camera-click sound.
        SpellMakerUtil.playSoundId(level, frameCenter, "minecraft:ui.cartography_table.take_result", 1.5f, 1.2f);
        // Floored at 1 tick; the photo props live 5 ticks past this so they last until the
        // shatter.
        int develop = Math.max(1, values.getInt("developTicks", 40));

        // Capture phase: every entity in the cone goes blind and gets a
        // floating photo oriented with the target's facing.
        List<Vec3> shatterCenters = new ArrayList<>();
        // The cone is taken from eye position and look direction, and frameAngle is a half-angle.
        // If it catches nothing, the delayed task still runs but does nothing.
        List<LivingEntity> caught = SpellFx.cone(level, user, user.m_146892_(), user.m_20154_(),
                values.getFloat("range", 16f), values.getFloat("frameAngle", 40f));
        for (LivingEntity target : caught) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                    Math.max(1, values.getInt("blindTicks", 30)), 0));
            // This can be null for an unregistered type; the photo then keeps its default item
            // visual.
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            // .spawn(level, originPos, values, slotName, defaultItemId, maxAge) — see SpellVisualProp.
            SpellVisualProp photo = SpellVisualProp.spawn(level, target.m_20182_(), values,
                    "photoVisual", "minecraft:paper", develop + 5);
            if (typeId != null) photo.setModelId(ModelCatalog.entityModelId(typeId));
            // The photo is turned to the target's yaw only, with pitch 0, so it stands level.
            photo.place(target.m_20182_(), Vec3.m_82498_(0, target.m_146908_()));
            // The centre is fixed at capture time; the shatter hits there even if the target has
            // moved away.
            shatterCenters.add(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0));
            SpellParticles.send(level, ParticleTypes.f_123810_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
        }

        String school = values.getString("school", "irons_spellbooks:holy");
        // .schedule(action, delayTicks) — runs `action` that many ticks later.
        DelayedTaskScheduler.schedule(() -> {
            for (Vec3 at : shatterCenters) {
                SpellParticles.send(level, ParticleTypes.f_123754_, at.f_82479_, at.f_82480_, at.f_82481_, 25, 0.4, 0.5, 0.4, 0.15);
                // .explode(...) — AoE damage around each captured position.
                SpellFx.explode(level, user, values, at, values.getFloat("shatterRadius", 2.5f),
                        values.getFloat("shatterDamage", 12f), school, 0.3);
            }
        }, develop);
    }
}

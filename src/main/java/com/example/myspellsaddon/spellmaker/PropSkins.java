package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.PropSkinPacket;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Which entity model (if any) stands in for a spell-made block, and which entities carry one,
 * so tracking players can be told about it.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PropSkins {

    /** Everything the client needs to render the model. */
    public record Skin(String modelId, float scale, VisualTransform transform) {}

    /**
     * Weak keys let unloaded or removed entities drop out without explicit cleanup; the wrapper
     * makes access from several threads safe to interleave.
     */
    private static final Map<Entity, Skin> SKINS = Collections.synchronizedMap(new WeakHashMap<>());

    private PropSkins() {}

    /**
     * Skin for a block placed under the current component's cast context: the model of the Item
     * param whose block matches the given state, otherwise the first model-carrying Item param.
     * Null when no component context is current or no Item param carries an entity model.
     */
    public static Skin forBlock(BlockState block) {
        // Only a component-scoped view carries an instance key, so a plain values map or no
        // running cast gives no skin.
        if (!(SpellCastContext.current() instanceof PrefixedParamValues prefixed)) return null;
        SpellMakerTemplate t = SpellMakerTemplates.get(HybridSpellTemplate.templateIdOf(prefixed.instanceKey())).orElse(null);
        if (t == null) return null;
        Skin fallback = null;
        for (ParamDef def : t.params()) {
            if (def.type() != ParamType.ITEM) continue;
            String model = prefixed.getString(def.key() + "Model", "");
            if (!ModelCatalog.isEntityModel(model)) continue;
            // Scale is clamped to 0.1..10 so a stray value cannot make the model vanish or fill
            // the screen.
            Skin skin = new Skin(model, Mth.m_14036_(prefixed.getFloat(def.key() + "Scale", 1.0f), 0.1f, 10.0f),
                    VisualTransform.read(prefixed, def.key()));
            Item blockItem = SpellMakerUtil.resolveItem(prefixed.getResourceLocation(def.key(), def.defaultValue()));
            Block itemBlock = blockItem instanceof BlockItem bi ? bi.m_40614_() : null;
            // An exact block match wins immediately; otherwise the first model-carrying param is
            // kept as the fallback.
            if (itemBlock != null && itemBlock == block.m_60734_()) return skin;
            if (fallback == null) fallback = skin;
        }
        return fallback;
    }

    /**
     * Register the skin an entity renders with and send it to the players already tracking it
     * (tracking starts as the entity is added, before it can be attached); a null skin is ignored.
     */
    public static void attach(Entity entity, Skin skin) {
        if (skin == null) return;
        SKINS.put(entity, skin);
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity),
                new PropSkinPacket(entity.m_19879_(), skin));
    }

    /** A player who starts tracking a skinned entity is sent its skin. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only entities attached earlier have a skin; others are ignored, and only server players
        // receive the packet.
        Skin skin = SKINS.get(event.getTarget());
        if (skin != null && event.getEntity() instanceof ServerPlayer player) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PropSkinPacket(event.getTarget().m_19879_(), skin));
        }
    }
}

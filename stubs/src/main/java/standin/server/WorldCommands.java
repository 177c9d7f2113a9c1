// Part of the stand-in server: the world's console commands, `summon <entity id> <x> <y> <z>` and
// `entities` (each entity with its id, type, position, health and effects).
package standin.server;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WorldCommands {
    private WorldCommands() {
    }

    /** Called once before the mod loads: the host's own entries are registered first, as at start-up. */
    public static void register() {
        // Reading a field of each class loads it, which registers its entries under minecraft: ids.
        List.of(Blocks.f_50016_, Items.f_41852_, MobEffects.f_19597_, EntityType.f_20501_);
        HostCommands.register("summon", "<entity id> <x> <y> <z>", (server, args) -> {
            if (args.size() != 4) return "Usage: summon <entity id> <x> <y> <z>";
            double x, y, z;
            try {
                x = Double.parseDouble(args.get(1));
                y = Double.parseDouble(args.get(2));
                z = Double.parseDouble(args.get(3));
            } catch (NumberFormatException e) {
                return "Not a position: " + String.join(" ", args.subList(1, 4));
            }
            return summon(server.level(), args.get(0), x, y, z);
        });
        HostCommands.register("entities", "", (server, args) -> list(server.level()));
    }

    /** Makes an entity of the type (a full id, or a path unique among all ids) at a position. */
    static String summon(ServerLevel level, String id, double x, double y, double z) {
        EntityType<?> type = findType(id);
        if (type == null) return "Unknown entity type: " + id;
        Entity entity = type.m_20615_(level);
        if (entity == null) return "Cannot summon " + EntityType.m_20613_(type);
        entity.m_7678_(x, y, z, 0.0F, 0.0F);
        if (!level.m_7967_(entity)) return "Could not add " + EntityType.m_20613_(type);
        return "Summoned " + describe(entity);
    }

    private static EntityType<?> findType(String id) {
        // A bare name matches in any namespace if it is unique, unlike the game's summon, which
        // reads a bare name as minecraft:.
        if (id.contains(":")) return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id));
        List<ResourceLocation> matches = new ArrayList<>();
        for (ResourceLocation key : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            if (key.m_135815_().equals(id)) matches.add(key);
        }
        return matches.size() == 1 ? ForgeRegistries.ENTITY_TYPES.getValue(matches.get(0)) : null;
    }

    static String list(ServerLevel level) {
        List<Entity> all = level.entities();
        if (all.isEmpty()) return "No entities";
        StringBuilder out = new StringBuilder();
        for (Entity e : all) {
            if (out.length() > 0) out.append('\n');
            out.append(describe(e));
        }
        return out.toString();
    }

    /** "#id type at (x, y, z)", with health and effects for a living entity. */
    static String describe(Entity e) {
        EntityType<?> type = e.m_6095_();
        ResourceLocation id = type == null ? null : EntityType.m_20613_(type);
        String name = id != null ? id.toString()
                : e instanceof net.minecraft.world.entity.player.Player p ? "player " + p.playerName()
                : e.getClass().getSimpleName();
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "#%d %s at (%.2f, %.2f, %.2f)", e.m_19879_(), name,
                e.m_20185_(), e.m_20186_(), e.m_20189_()));
        if (e instanceof LivingEntity le) {
            sb.append(String.format(Locale.ROOT, " health %.1f/%.1f", le.m_21223_(), le.m_21233_()));
            if (!le.m_21220_().isEmpty()) {
                List<String> effects = new ArrayList<>();
                for (MobEffectInstance inst : le.m_21220_()) {
                    effects.add(inst.m_19544_() + " " + (inst.m_19564_() + 1) + " (" + inst.m_19557_() + " ticks)");
                }
                sb.append(" effects ").append(String.join(", ", effects));
            }
        }
        return sb.toString();
    }
}

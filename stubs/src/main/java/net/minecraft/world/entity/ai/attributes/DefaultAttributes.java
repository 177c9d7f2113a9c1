// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.HashMap;
import java.util.Map;

/** The attribute suppliers of living entity types: the host's own, then those from the attribute creation event. */
public class DefaultAttributes {
    /**
     * Only a few living types are here, in a mutable map; the host keeps every living type in an
     * immutable map and has no put.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** The host's own living types, with the host's max health, movement speed and attack damage. */
    static {
        SUPPLIERS.put(EntityType.f_20529_, LivingEntity.m_21183_().m_22265_());
        SUPPLIERS.put(EntityType.f_20501_, Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22281_, 3.0).m_22265_());
        vanilla("pig", Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.25));
        vanilla("cow", Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0).m_22268_(Attributes.f_22279_, 0.2));
        vanilla("wolf", Mob.m_21552_().m_22268_(Attributes.f_22276_, 8.0).m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 2.0));
        vanilla("parrot", Mob.m_21552_().m_22268_(Attributes.f_22276_, 6.0).m_22268_(Attributes.f_22279_, 0.2));
        vanilla("horse", Mob.m_21552_().m_22268_(Attributes.f_22276_, 53.0).m_22268_(Attributes.f_22279_, 0.225));
        vanilla("bat", Mob.m_21552_().m_22268_(Attributes.f_22276_, 6.0));
        vanilla("villager", Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.5));
        // The host's iron golem also has knockback resistance 1.0, which this entry does not set.
        vanilla("iron_golem", Mob.m_21552_().m_22268_(Attributes.f_22276_, 100.0).m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22281_, 15.0));
        vanilla("evoker", Mob.m_21552_().m_22268_(Attributes.f_22276_, 24.0).m_22268_(Attributes.f_22279_, 0.5));
        vanilla("vex", Mob.m_21552_().m_22268_(Attributes.f_22276_, 14.0).m_22268_(Attributes.f_22281_, 4.0));
    }

    private static void vanilla(String id, AttributeSupplier.Builder builder) {
        SUPPLIERS.put(ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", id)), builder.m_22265_());
    }

    public static AttributeSupplier m_22297_(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }

    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}

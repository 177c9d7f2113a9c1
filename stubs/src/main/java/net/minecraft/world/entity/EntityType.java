// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.LlamaSpit;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of entity: how to make one, its size and category. */
public class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> f_268573_ =
            vanilla("block_display", Display.BlockDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<net.minecraft.world.entity.decoration.ArmorStand> f_20529_ =
            vanilla("armor_stand", net.minecraft.world.entity.decoration.ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<FallingBlockEntity> f_20450_ =
            vanilla("falling_block", FallingBlockEntity::new, MobCategory.MISC, 0.98F, 0.98F);
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ =
            vanilla("item", net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<AreaEffectCloud> f_20476_ =
            vanilla("area_effect_cloud", AreaEffectCloud::new, MobCategory.MISC, 6.0F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ =
            vanilla("arrow", net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.DragonFireball> f_20561_ =
            vanilla("dragon_fireball", net.minecraft.world.entity.projectile.DragonFireball::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final EntityType<net.minecraft.world.entity.projectile.EvokerFangs> f_20569_ =
            vanilla("evoker_fangs", net.minecraft.world.entity.projectile.EvokerFangs::new, MobCategory.MISC, 0.5F, 0.8F);
    public static final EntityType<net.minecraft.world.entity.projectile.LargeFireball> f_20463_ =
            vanilla("fireball", net.minecraft.world.entity.projectile.LargeFireball::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final EntityType<net.minecraft.world.entity.projectile.ThrownPotion> f_20486_ =
            vanilla("potion", net.minecraft.world.entity.projectile.ThrownPotion::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.projectile.ShulkerBullet> f_20522_ =
            vanilla("shulker_bullet", net.minecraft.world.entity.projectile.ShulkerBullet::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<net.minecraft.world.entity.projectile.SmallFireball> f_20527_ =
            vanilla("small_fireball", net.minecraft.world.entity.projectile.SmallFireball::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<net.minecraft.world.entity.projectile.Snowball> f_20477_ =
            vanilla("snowball", net.minecraft.world.entity.projectile.Snowball::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<net.minecraft.world.entity.projectile.WitherSkull> f_20498_ =
            vanilla("wither_skull", net.minecraft.world.entity.projectile.WitherSkull::new, MobCategory.MISC, 0.3125F, 0.3125F);
    public static final EntityType<LightningBolt> f_20465_ =
            vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LlamaSpit> f_20467_ =
            vanilla("llama_spit", LlamaSpit::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Zombie> f_20501_ =
            vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);

    /** Host entities the mod names only by id. */
    static {
        vanilla("pig", net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);
        vanilla("cow", net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
        vanilla("wolf", net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE, 0.6F, 0.85F);
        vanilla("parrot", net.minecraft.world.entity.animal.Parrot::new, MobCategory.CREATURE, 0.5F, 0.9F);
        vanilla("horse", net.minecraft.world.entity.animal.horse.Horse::new, MobCategory.CREATURE, 1.3964844F, 1.6F);
        vanilla("bat", net.minecraft.world.entity.ambient.Bat::new, MobCategory.AMBIENT, 0.5F, 0.9F);
        vanilla("villager", net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC, 0.6F, 1.95F);
        vanilla("iron_golem", net.minecraft.world.entity.animal.IronGolem::new, MobCategory.MISC, 1.4F, 2.7F);
        vanilla("evoker", net.minecraft.world.entity.monster.Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F);
        vanilla("enderman", net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F);
        vanilla("vex", net.minecraft.world.entity.monster.Vex::new, MobCategory.MONSTER, 0.4F, 0.8F);
        vanilla("tnt", net.minecraft.world.entity.item.PrimedTnt::new, MobCategory.MISC, 0.98F, 0.98F);
        vanilla("trident", net.minecraft.world.entity.projectile.ThrownTrident::new, MobCategory.MISC, 0.5F, 0.5F);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.name = name;
    }

    /** A host entity type, registered under minecraft:<id> as the host does at start-up. */
    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category,
                                                           float width, float height) {
        EntityType<T> type = new EntityType<>(factory, category, EntityDimensions.m_20395_(width, height), false, id);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }

    /** A new entity of this type in a level (not yet added to it), or null if the type makes none. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public T create(Level level) {
        return m_20615_(level);
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    /** The registry id, or null before registration. */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    @Override
    public String toString() {
        ResourceLocation id = m_20613_(this);
        return id == null ? name : id.toString();
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        /**
         * This builder has no setter for fireImmune, so every type it builds is not fire-immune;
         * the host's builder can mark a type fire-immune.
         */
        private boolean fireImmune;
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return m_20704_(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20702_(int range) {
            this.trackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            // The tracking range and update interval set through m_20702_ and m_20717_ are dropped
            // here, where the host's built type keeps both.
            return new EntityType<>(factory, category, dimensions, fireImmune, name);
        }
    }
}

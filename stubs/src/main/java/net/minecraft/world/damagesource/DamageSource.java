// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One hit's damage: its type, the entity that dealt it directly and the one that caused it. */
public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Vec3 position;

    public DamageSource(ResourceKey<DamageType> key, DamageType type, Entity directEntity, Entity causingEntity,
                        Vec3 position) {
        this.key = key;
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    /** The entity the damage is credited to (a projectile's owner, say). */
    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity getEntity() {
        return m_7639_();
    }

    /** The entity that touched the victim (the projectile itself, say). */
    public Entity m_7640_() {
        return directEntity;
    }

    public String m_19385_() {
        return type.f_268677_();
    }

    public boolean m_276093_(ResourceKey<DamageType> other) {
        return key.equals(other);
    }

    public boolean is(ResourceKey<DamageType> other) {
        return m_276093_(other);
    }

    /** Whether the damage's type is in a tag (tags here list their members' message ids). */
    public boolean m_269533_(net.minecraft.tags.TagKey<String> tag) {
        return tag.contains(type.f_268677_());
    }

    public ResourceKey<DamageType> key() {
        return key;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.f_268677_() + ")";
    }
}

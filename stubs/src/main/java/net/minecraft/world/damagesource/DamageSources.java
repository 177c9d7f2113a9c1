// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of each kind. */
public class DamageSources {
    private static DamageSource source(String id, Entity direct, Entity causing) {
        ResourceKey<DamageType> key = ResourceKey.create(new ResourceLocation("minecraft", id));
        // Every type made here gets exhaustion 0.1 and its registry path as message id; in the
        // game types come from the registry, where several differ (magic's exhaustion is 0,
        // mob_attack's message id is mob).
        return new DamageSource(key, new DamageType(id, 0.1F), direct, causing, null);
    }

    public DamageSource m_269264_() {
        return source("generic", null, null);
    }

    public DamageSource m_269425_() {
        return source("magic", null, null);
    }

    public DamageSource m_269549_() {
        return source("on_fire", null, null);
    }

    public DamageSource m_269109_() {
        return source("freeze", null, null);
    }

    public DamageSource lightningBolt(Entity bolt, Entity cause) {
        return source("lightning_bolt", bolt, cause);
    }

    public DamageSource drown() {
        return source("drown", null, null);
    }

    public DamageSource wither() {
        return source("wither", null, null);
    }

    public DamageSource m_269418_(Entity arrow, Entity shooter) {
        return source("arrow", arrow, shooter);
    }

    public DamageSource m_269104_(Entity direct, Entity causing) {
        return source("indirect_magic", direct, causing);
    }

    /** An explosion's damage; with a player as cause it is the player's. */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? "player_explosion" : "explosion", direct, causing);
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return source("mob_attack", attacker, attacker);
    }

    public DamageSource m_269075_(Player attacker) {
        return source("player_attack", attacker, attacker);
    }

    public DamageSource m_269285_(Entity attacker) {
        return source("sonic_boom", attacker, attacker);
    }
}

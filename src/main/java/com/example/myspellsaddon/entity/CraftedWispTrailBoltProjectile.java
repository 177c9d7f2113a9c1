/*
 * A bolt that drops trail nodes behind it as it flies and joins each node to the next with a
 * damaging particle link. nodePos and nodeAge are parallel lists that must stay index-aligned:
 * each drop appends to both, each call ages every node, and expired nodes are removed from both at
 * the same index. Flight ends on the first hit (m_6532_) or when ticksAlive reaches
 * boltLifetimeTicks. After that no new nodes are added, and the entity is removed once every
 * remaining node has aged out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedWispTrailBoltProjectile extends CraftedVisualProjectile {

    private Item visualItem;
    private ParticleOptions particle;

    private int dropIntervalTicks = 4;
    private int nodeLifetimeTicks = 60;
    private int boltLifetimeTicks = 60;
    private float linkThickness = 0.4f;
    private int damageIntervalTicks = 6;
    private float linkDamage = 3f;
    private int hitCooldownTicks = 10;
    private String school = "irons_spellbooks:evocation";
    private boolean dot;
    private int dotDuration = 60;
    private int dotInterval = 10;

    private int ticksAlive = 0;
    private boolean stopped = false;

    private final List<Vec3> nodePos = new ArrayList<>();
    private final List<Integer> nodeAge = new ArrayList<>();
    /**
     * Maps a target's UUID to the ticksAlive value at which any link last damaged it, so one
     * cooldown covers the whole trail.
     */
    private final Map<UUID, Integer> lastHit = new HashMap<>();

    private ParamValues beamValues;

    public CraftedWispTrailBoltProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedWispTrailBoltProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_WISP_TRAIL_BOLT.get(), shooter, level);
    }

    /** Apply the spell's params. */
    public void configure(ParamValues v) {
        beamValues = v;
        dropIntervalTicks      = Math.max(1, v.getInt("dropIntervalTicks", 4));
        // These floors keep both modulo divisors nonzero and make both lifetimes at least 2 calls.
        nodeLifetimeTicks      = Math.max(2, v.getInt("nodeLifetimeTicks", 60));
        boltLifetimeTicks      = Math.max(2, v.getInt("boltLifetimeTicks", 60));
        linkThickness          = v.getFloat("linkThickness", 0.4f);
        damageIntervalTicks    = Math.max(1, v.getInt("damageIntervalTicks", 6));
        linkDamage             = v.getFloat("linkDamage", 3f);
        hitCooldownTicks       = Math.max(0, v.getInt("hitCooldownTicks", 10));
        school                 = v.getString("school", "irons_spellbooks:evocation");
        dot                    = v.getBoolean("damageOverTime", false);
        dotDuration            = v.getInt("dotDurationTicks", 60);
        dotInterval            = v.getInt("dotTickInterval", 10);
        visualItem = SpellMakerUtil.resolveItem(v.getResourceLocation("mainVisual", "minecraft:glowstone_dust"));
        SpellMakerUtil.applyVisual(this, visualItem, v.getFloat("mainVisualScale", 1f));
        particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"), visualItem);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42525_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (m_9236_().f_46443_ || stopped) return;
        stopped = true;
        m_20256_(Vec3.f_82478_);
        f_19794_ = true;
        m_20242_(true);
    }

    @Override
    public void m_8119_() {
        // Once stopped, the parent m_8119_ is skipped, so f_19797_ is bumped by hand instead.
        if (!stopped) super.m_8119_(); else f_19797_++;
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        ticksAlive++;
        LivingEntity owner = m_19749_() instanceof LivingEntity le ? le : null;

        // Nodes are dropped only while the bolt is flying, at multiples of dropIntervalTicks, and
        // each one takes the bolt's current position.
        if (!stopped && ticksAlive % dropIntervalTicks == 0) {
            nodePos.add(m_20182_());
            nodeAge.add(0);
        }
        // This check comes after the drop, so with the defaults one last node is still placed at
        // ticksAlive 60 before the bolt stops.
        if (!stopped && ticksAlive >= boltLifetimeTicks) {
            stopped = true; m_20256_(Vec3.f_82478_); m_20242_(true);
        }

        boolean hitTick = (ticksAlive % damageIntervalTicks == 0);

        for (int i = 0; i < nodePos.size(); i++) {
            // A node is aged in the same call that adds it, so it leaves age 0 at once and is
            // removed after nodeLifetimeTicks calls: a node dropped at 60 reaches age 60 at 119,
            // and with it gone the bolt is discarded.
            nodeAge.set(i, nodeAge.get(i) + 1);
            Vec3 pos = nodePos.get(i);

            if (particle != null && ticksAlive % 3 == 0)
                sl.m_8767_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.03, 0.03, 0.03, 0.005);

            // Only nodes i and i+1 together form a link, so a lone node draws particles but deals
            // no damage.
            if (i + 1 < nodePos.size()) {
                Vec3 a = pos; Vec3 b = nodePos.get(i + 1);
                if (particle != null) SpellMakerUtil.spawnParticleLineFor(beamValues, sl, particle, a, b, 5);
                if (hitTick) {
                    for (LivingEntity t : SpellMakerUtil.gatherAlongLine(sl, a, b, owner, linkThickness)) {
                        Integer last = lastHit.get(t.m_20148_());
                        // A target touching two links in the same damage call is hit only once
                        // with the defaults, because its lastHit is then 0 calls old. With
                        // hitCooldownTicks at 0, every link hits it.
                        if (last == null || ticksAlive - last >= hitCooldownTicks) {
                            SpellMakerUtil.applyDamage(sl, this, owner, t, linkDamage, school, dot, dotDuration, dotInterval);
                            lastHit.put(t.m_20148_(), ticksAlive);
                        }
                    }
                }
            }
        }
        // The loop walks backward, so removing index i does not shift entries that are still to be
        // checked.
        for (int i = nodePos.size() - 1; i >= 0; i--) {
            if (nodeAge.get(i) >= nodeLifetimeTicks) { nodePos.remove(i); nodeAge.remove(i); }
        }
        // If the bolt stops before any node is dropped, the list is already empty and the bolt is
        // removed on this call.
        if (stopped && nodePos.isEmpty()) m_146870_();
    }
}

/*
 * Makes thrown nodes that anchor where they land and link to other landed nodes nearby, damaging
 * living entities along the line between linked pairs. Each landed node keeps a symmetric list of
 * peers: a link is added to both nodes at once and removed from both when either expires. Per
 * server tick, a node rescans for links every linkCheckIntervalTicks while it has spare slots. It
 * then runs the beam for each link where it has the lower entity id, so each pair's beam is
 * processed once per tick. A node with at least hubLinkThreshold links also pulses area damage on
 * its own interval.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CraftedTetherNode extends CraftedVisualProjectile {
    protected Item visualItem;
    protected ParticleOptions beamParticle;
    protected String school = "irons_spellbooks:lightning";
    protected int nodeLifetimeTicks = 300;
    protected float linkRange = 6.0F;
    protected int linkCheckIntervalTicks = 10;
    protected int maxLinksPerNode = 4;
    protected float beamHitboxWidth = 0.3F;
    protected float beamTickDamage = 2.0F;
    protected int beamHitCooldownTicks = 15;
    protected boolean hubBonusEnabled = true;
    protected int hubLinkThreshold = 3;
    protected float hubPulseDamage = 4.0F;
    protected float hubPulseRadius = 2.0F;
    protected int hubPulseIntervalTicks = 40;
    private boolean landed = false;
    private Vec3 pos;
    private int ticksSinceLanded = 0;
    /**
     * Shared between nodes: peers mutate each other's lists directly, so adds and removes must
     * stay paired to keep links symmetric.
     */
    private final List<CraftedTetherNode> linkedNodes = new ArrayList();
    /**
     * Maps a target's entity id to the ticksSinceLanded value of its last beam hit from this node.
     * The cooldown is tracked per node, not per link.
     */
    private final Map<Integer, Integer> lastHitTick = new HashMap();

    public CraftedTetherNode(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedTetherNode(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_TETHER_NODE.get(), shooter, level);
    }

    public void configure(ParamValues values) {
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("nodeVisual", "minecraft:end_crystal"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1.0F));
        this.beamParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("beamParticle", "minecraft:electric_spark"));
        this.school = values.getString("school", "irons_spellbooks:lightning");
        // Interval and count values are clamped to at least 1 because they serve as modulo
        // divisors or capacity limits.
        this.nodeLifetimeTicks = Math.max(1, values.getInt("nodeLifetimeTicks", 300));
        this.linkRange = values.getFloat("linkRange", 6.0F);
        this.linkCheckIntervalTicks = Math.max(1, values.getInt("linkCheckIntervalTicks", 10));
        this.maxLinksPerNode = Math.max(1, values.getInt("maxLinksPerNode", 4));
        this.beamHitboxWidth = values.getFloat("beamHitboxWidth", 0.3F);
        this.beamTickDamage = values.getFloat("beamTickDamage", 2.0F);
        this.beamHitCooldownTicks = Math.max(1, values.getInt("beamHitCooldownTicks", 15));
        this.hubBonusEnabled = values.getBoolean("hubBonusEnabled", true);
        this.hubLinkThreshold = Math.max(1, values.getInt("hubLinkThreshold", 3));
        this.hubPulseDamage = values.getFloat("hubPulseDamage", 4.0F);
        this.hubPulseRadius = values.getFloat("hubPulseRadius", 2.0F);
        this.hubPulseIntervalTicks = Math.max(1, values.getInt("hubPulseIntervalTicks", 40));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_ || this.landed) {
            return;
        }
        this.landed = true;
        this.pos = this.m_20182_();
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Before landing it flies as a normal projectile. After landing the parent tick is skipped and
     * the node is held at pos.
     */
    @Override
    public void m_8119_() {
        if (!this.landed) {
            super.m_8119_();
            return;
        }

        this.m_6034_(this.pos.f_82479_, this.pos.f_82480_, this.pos.f_82481_);
        this.f_19797_++;
        if (this.m_9236_().f_46443_) {
            return;
        }

        ServerLevel level = (ServerLevel) this.m_9236_();
        this.ticksSinceLanded++;
        // On expiry it first detaches from every peer, iterating over a copy because the peers'
        // lists are being edited. Without this, peers would keep beaming to a removed node.
        if (this.ticksSinceLanded >= this.nodeLifetimeTicks) {
            for (CraftedTetherNode other : new ArrayList<>(this.linkedNodes)) {
                other.linkedNodes.remove(this);
            }

            this.m_146870_();
        } else {
            // Skips the scan when already full, which keeps a full node from taking on links past
            // maxLinksPerNode.
            if (this.ticksSinceLanded % this.linkCheckIntervalTicks == 0 && this.linkedNodes.size() < this.maxLinksPerNode) {
                this.scanForLinks(level);
            }

            for (CraftedTetherNode peer : this.linkedNodes) {
                // Id ordering picks one owner per pair, so the beam damage and particles between
                // two nodes are not doubled.
                if (this.m_19879_() < peer.m_19879_()) {
                    this.tickBeam(level, peer);
                }
            }

            // Example with threshold 3 and interval 40: a node holding 3+ links pulses at
            // ticksSinceLanded 40, 80, 120 and so on, but only if it still has enough links on
            // that exact tick.
            if (this.hubBonusEnabled && this.linkedNodes.size() >= this.hubLinkThreshold && this.ticksSinceLanded % this.hubPulseIntervalTicks == 0) {
                this.hubPulse(level);
            }

        }
    }

    private void scanForLinks(ServerLevel level) {
        AABB box = new AABB(this.pos.f_82479_ - this.linkRange, this.pos.f_82480_ - this.linkRange, this.pos.f_82481_ - this.linkRange, this.pos.f_82479_ + this.linkRange, this.pos.f_82480_ + this.linkRange, this.pos.f_82481_ + this.linkRange);
        // The search is an axis-aligned cube of half-size linkRange. The exact distance test below
        // trims its corners, and nodes still in flight are excluded.
        List<CraftedTetherNode> others = level.m_6443_(CraftedTetherNode.class, box, (e) -> e != this && ((CraftedTetherNode)e).landed && e.m_6084_());
        Iterator<CraftedTetherNode> iterator = others.iterator();

        while (iterator.hasNext()) {
            CraftedTetherNode other = iterator.next();
            // Re-checked each iteration because every accepted link consumes one of this node's
            // slots.
            if (this.linkedNodes.size() >= this.maxLinksPerNode) {
                break;
            }

            // A link needs free capacity on both sides, no existing link, and a center distance of
            // at most linkRange.
            if (other.linkedNodes.size() < other.maxLinksPerNode && !this.linkedNodes.contains(other) && !(this.pos.m_82554_(other.pos) > this.linkRange)) {
                this.linkedNodes.add(other);
                other.linkedNodes.add(this);
            }
        }

    }

    private void tickBeam(ServerLevel level, CraftedTetherNode peer) {
        Vec3 a = this.pos;
        Vec3 b = peer.pos;
        // Samples about two points per block of beam length, with a minimum of 2. Example: nodes 5
        // blocks apart give 10 steps and 11 sample points, including both ends.
        int steps = Math.max(2, (int)(a.m_82554_(b) * (double)2.0F));
        LivingEntity owner = this.m_19749_() instanceof LivingEntity l ? l : null;

        // An entity can overlap several sample boxes in one tick; the cooldown in applyBeamDamage
        // keeps that to one hit.
        for (int i = 0; i <= steps; ++i) {
            double t = (double) i / (double) steps;
            Vec3 point = a.m_165921_(b, t);
            AABB hitbox = new AABB(point.f_82479_ - this.beamHitboxWidth, point.f_82480_ - this.beamHitboxWidth, point.f_82481_ - this.beamHitboxWidth, point.f_82479_ + this.beamHitboxWidth, point.f_82480_ + this.beamHitboxWidth, point.f_82481_ + this.beamHitboxWidth);
            List<LivingEntity> entities = level.m_6443_(LivingEntity.class, hitbox, (e) -> e != owner && e.m_6084_());
            Iterator<LivingEntity> iterator = entities.iterator();

            while (iterator.hasNext()) {
                LivingEntity entity = iterator.next();
                this.applyBeamDamage(level, owner, entity);
            }
        }

        this.drawBeamParticles(level, a, b);
    }

    /**
     * The default of -9999 makes a first contact always pass the cooldown check.
     */
    private void applyBeamDamage(ServerLevel level, LivingEntity owner, LivingEntity target) {
        int last = this.lastHitTick.getOrDefault(target.m_19879_(), -9999);
        // Example with cooldown 15: a hit at tick 20 blocks further hits until tick 35.
        if (this.ticksSinceLanded - last >= this.beamHitCooldownTicks) {
            SpellMakerUtil.applyDamage(level, this, owner, target, this.beamTickDamage, this.school, false, 0, 0);
            this.lastHitTick.put(target.m_19879_(), this.ticksSinceLanded);
        }
    }

    private void hubPulse(ServerLevel level) {
        LivingEntity owner = this.m_19749_() instanceof LivingEntity l ? l : null;
        level.m_8767_(ParticleTypes.f_123797_, this.pos.f_82479_, this.pos.f_82480_, this.pos.f_82481_, 16, this.hubPulseRadius * 0.3, this.hubPulseRadius * 0.3, this.hubPulseRadius * 0.3, 0.1);
        AABB aoe = new AABB(this.pos.f_82479_ - this.hubPulseRadius, this.pos.f_82480_ - this.hubPulseRadius, this.pos.f_82481_ - this.hubPulseRadius, this.pos.f_82479_ + this.hubPulseRadius, this.pos.f_82480_ + this.hubPulseRadius, this.pos.f_82481_ + this.hubPulseRadius);
        // The pulse area is a cube of half-size hubPulseRadius and excludes only the owner. Pulse
        // damage has no per-target cooldown.
        List<LivingEntity> entities = level.m_6443_(LivingEntity.class, aoe, (e) -> e != owner);

        for (LivingEntity entity : entities) {
            SpellMakerUtil.applyDamage(level, this, owner, entity, this.hubPulseDamage, this.school, false, 0, 0);
        }

    }

    /**
     * Always 11 evenly spaced particles whatever the beam length, unlike the damage sampling,
     * which scales with distance.
     */
    private void drawBeamParticles(ServerLevel level, Vec3 a, Vec3 b) {
        if (this.beamParticle != null) {
            int steps = 10;

            for (int i = 0; i <= steps; ++i) {
                double t = (double) i / (double) steps;
                Vec3 p = a.m_165921_(b, t);
                level.m_8767_(this.beamParticle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
            }

        }
    }
}

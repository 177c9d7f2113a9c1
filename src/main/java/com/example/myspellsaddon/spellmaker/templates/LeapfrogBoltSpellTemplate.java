/*
 * Defines a bouncing bolt that flies from the cast origin toward the look point and, if an entity
 * lies along that line, lands on the one with the lowest m_20238_ to the start. It then chains
 * through land, which damages the struck entity and hops to the closest unstruck enemy inside a
 * cone around the original horizontal aim. Damage grows linearly with each hop, and one set of
 * struck UUIDs is shared across the chain so no entity is hit twice. The chain stops at the hop
 * limit or when no candidate remains, and in the latter case the bolt arcs a short way forward.
 */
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class LeapfrogBoltSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "leapfrog_bolt"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Leapfrog Bolt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Bolt Visual"),
                ParamDef.particleParam("particle", "minecraft:item_slime", "Landing Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 28.0f, "Range"),
                ParamDef.floatParam("damage", 5.0f, "First Hit Damage"),
                ParamDef.floatParam("damageGrowth", 1.5f, "Extra Damage per Hop"),
                ParamDef.intParam("hops", 5, "Max Hops"),
                ParamDef.floatParam("hopRange", 10.0f, "Hop Range"),
                ParamDef.floatParam("hopCone", 60.0f, "Hop Cone (degrees)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 wanted = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 28.0f));
        // The horizontal aim direction stays fixed for every hop.
        Vec3 flat = new Vec3(wanted.f_82479_ - start.f_82479_, 0, wanted.f_82481_ - start.f_82481_);
        // When the look point is almost straight above or below, the caster's flat forward is used
        // so that a near-zero vector is never normalised.
        Vec3 hopDir = flat.m_82556_() < 1.0E-4 ? SpellFx.flatForward(caster) : flat.m_82541_();

        // Entities within 0.8 of the flight line are candidates; the one with the lowest m_20238_
        // to the start becomes the first target.
        LivingEntity first = SpellFx.line(level, caster, start, wanted, 0.8).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(start))).orElse(null);
        // Aims at mid-height of the first target, or at the look point when the line is empty.
        Vec3 landWanted = first != null ? first.m_20182_().m_82520_(0, first.m_20206_() * 0.5, 0) : wanted;
        SpellVisualProp bolt = SpellVisualProp.spawn(level, start, v, "mainVisual", "minecraft:slime_ball", 400);
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.slime.jump", 1f, 1.4f);
        // Travel uses one step per 1.4 blocks, at least 2, so 14 blocks gives 10 steps. On arrival
        // with no target, the bolt is removed and nothing chains.
        SpellFx.travel(level, bolt, start, landWanted, Math.max(2, (int) (start.m_82554_(landWanted) / 1.4)), null, pos -> {
            if (first == null) {
                bolt.m_146870_();
                return;
            }
            // The chain starts at hit index 0 with a fresh struck set.
            land(level, caster, v, bolt, first, hopDir, 0, new HashSet<>());
        });
    }

    private void land(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp bolt,
                      LivingEntity struck, Vec3 hopDir, int hit, Set<UUID> struckIds) {
        // The UUID is recorded before the m_6084_ check, so an entity that died in flight still
        // cannot be picked again.
        struckIds.add(struck.m_20148_());
        Vec3 at = struck.m_20182_().m_82520_(0, struck.m_20206_() * 0.5, 0);
        if (struck.m_6084_()) {
            struck.f_19802_ = 0;
            // Damage is damage + damageGrowth × hit, which with defaults gives 5, 6.5, 8, 9.5 and
            // 11 over five hits.
            SpellMakerUtil.applyDamage(level, caster, caster, struck,
                    v.getFloat("damage", 5.0f) + v.getFloat("damageGrowth", 1.5f) * hit,
                    v.getString("school", "irons_spellbooks:nature"), v);
        }
        SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, v,
                SpellFx.particle(v, "particle", "minecraft:item_slime", ParticleTypes.f_123753_));
        // Pitch rises by 0.1 per hop.
        SpellMakerUtil.playSoundId(level, at, "minecraft:entity.slime.squish", 1f, 1.0f + hit * 0.1f);

        // hops counts every hit including the first and is floored at one; with the default 5, the
        // bolt is removed after the hit with index 4.
        if (hit + 1 >= Math.max(1, v.getInt("hops", 5))) {
            bolt.m_146870_();
            return;
        }
        // Only hop to enemies within the cone around the original travel direction
        double minDot = Math.cos(Math.toRadians(Math.max(5.0f, v.getFloat("hopCone", 60.0f))));
        LivingEntity next = DrawnSpellUtil.enemiesNear(level, caster, at, v.getFloat("hopRange", 10.0f)).stream()
                .filter(e -> !struckIds.contains(e.m_20148_()))
                .filter(e -> {
                    Vec3 to = new Vec3(e.m_20185_() - at.f_82479_, 0, e.m_20189_() - at.f_82481_);
                    // Candidates within half a block horizontally are skipped, which also keeps a
                    // zero vector from being normalised.
                    return to.m_82556_() > 0.25 && to.m_82541_().m_82526_(hopDir) >= minDot;
                })
                .min(Comparator.comparingDouble(e -> e.m_20238_(at))).orElse(null);
        if (next == null) {
            // With no next target, the bolt arcs three blocks further along hopDir to a
            // ground-snapped point with no completion callback, so the chain ends here.
            Vec3 end = SpellMakerUtil.groundSnap(level, caster, at.m_82549_(hopDir.m_82490_(3.0)));
            SpellFx.arc(level, bolt, at, end, 8, 2.0, null, null);
            return;
        }
        Vec3 nextAt = next.m_20182_().m_82520_(0, next.m_20206_() * 0.5, 0);
        // The arc height grows with the struck entity's height, so an entity 1.8 tall gives 3.3.
        double arc = 1.5 + struck.m_20206_();
        // Arc steps are 1.5 per block of distance, at least 6. The completion callback recurses
        // into land with the next hit index and the same struck set.
        SpellFx.arc(level, bolt, at, nextAt, Math.max(6, (int) (at.m_82554_(nextAt) * 1.5)), arc, null,
                pos -> land(level, caster, v, bolt, next, hopDir, hit + 1, struckIds));
    }
}

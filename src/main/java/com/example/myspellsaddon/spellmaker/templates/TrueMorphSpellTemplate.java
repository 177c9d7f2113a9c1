/*
 * Turns a server player into a chosen mob type through MorphManager, and while the player stays
 * morphed, turns each recast into one of ten signature moves. cast picks the branch. When the
 * player is not morphed, it starts a morph from the morphEntity parameter. When the player is
 * morphed, it either ends the morph, or it builds a probe entity of the current type, classifies
 * it with moveFor and runs signatureMove. Every move shares one damage figure, the school
 * parameter and moveRange. Projectile moves put their hit logic in SpellFx.travel callbacks, while
 * DIVE and POUNCE spread their hit checks over later ticks through DelayedTaskScheduler.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * TRUE MORPH — transform the casting player into the chosen mob. Recasting while
 * morphed performs a signature move picked by the mob's family:
 *   creepers explode · wardens sonic boom · endermen/shulkers/endermites teleport ·
 *   blazes/ghasts/withers shoot fire · snow golems throw snowballs · other ranged
 *   mobs shoot · golems/ravagers/hoglins/zoglins slam · spiders spit webbing ·
 *   flyers dive · everything else pounces.
 * Crouch + recast turns back.
 */
public class TrueMorphSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "true_morph"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "True Morph"; }

    /**
     * The six template-specific parameters come first, followed by the shared damage-over-time
     * parameters from dotParams(false) and then the shared spell-only parameters, so the returned
     * list keeps that order.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                new ParamDef("morphEntity", ParamType.ENTITY, "minecraft:wolf", "Transform Into"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School (for recast moves)"),
                ParamDef.intParam("durationTicks", 1200, "Duration (ticks)"),
                ParamDef.floatParam("statScale", 1.0f, "How Much of the Mob's Health/Speed/Damage to Take (0 = none)"),
                ParamDef.floatParam("moveDamage", 8, "Signature Move Base Damage"),
                ParamDef.floatParam("moveRange", 24, "Signature Move Range")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Each constant has exactly one label in moveName and one branch in signatureMove; a new
     * constant needs both, because the switch expression in moveName must be exhaustive.
     */
    private enum Move { EXPLODE, SHOOT_FIRE, SHOOT_ARROW, SHOOT_SNOW, TELEPORT, SONIC, SLAM, WEB, DIVE, POUNCE }

    /**
     * The checks run top to bottom and the first match wins, so their order decides every overlap;
     * a null probe fails every instanceof test and falls through to POUNCE.
     */
    private static Move moveFor(net.minecraft.world.entity.Entity e) {
        if (e instanceof net.minecraft.world.entity.monster.Creeper) return Move.EXPLODE;
        if (e instanceof net.minecraft.world.entity.monster.warden.Warden) return Move.SONIC;
        if (e instanceof net.minecraft.world.entity.monster.EnderMan
                || e instanceof net.minecraft.world.entity.monster.Shulker
                || e instanceof net.minecraft.world.entity.monster.Endermite) return Move.TELEPORT;
        if (e instanceof net.minecraft.world.entity.monster.Blaze
                || e instanceof net.minecraft.world.entity.monster.Ghast
                || e instanceof net.minecraft.world.entity.boss.wither.WitherBoss) return Move.SHOOT_FIRE;
        // SnowGolem is tested before the general RangedAttackMob check, so a snow golem that also
        // matches that interface still throws snowballs rather than arrows.
        if (e instanceof net.minecraft.world.entity.animal.SnowGolem) return Move.SHOOT_SNOW;
        if (e instanceof net.minecraft.world.entity.monster.RangedAttackMob) return Move.SHOOT_ARROW;
        if (e instanceof net.minecraft.world.entity.animal.IronGolem
                || e instanceof net.minecraft.world.entity.monster.Ravager
                || e instanceof net.minecraft.world.entity.monster.hoglin.Hoglin
                || e instanceof net.minecraft.world.entity.monster.Zoglin) return Move.SLAM;
        if (e instanceof net.minecraft.world.entity.monster.Spider) return Move.WEB;
        if (e instanceof net.minecraft.world.entity.animal.FlyingAnimal
                || e instanceof net.minecraft.world.entity.FlyingMob
                || e instanceof net.minecraft.world.entity.ambient.Bat
                || e instanceof net.minecraft.world.entity.monster.Vex) return Move.DIVE;
        // Every type not matched above, including the wolf default, ends up here.
        return Move.POUNCE;
    }

    /**
     * Supplies only the verb shown in the transform message, so it has no effect on what a recast
     * does.
     */
    private static String moveName(Move move) {
        return switch (move) {
            case EXPLODE -> "explode";
            case SHOOT_FIRE -> "shoot fireballs";
            case SHOOT_ARROW -> "shoot";
            case SHOOT_SNOW -> "throw snowballs";
            case TELEPORT -> "teleport";
            case SONIC -> "sonic boom";
            case SLAM -> "ground slam";
            case WEB -> "spit webbing";
            case DIVE -> "dive";
            case POUNCE -> "pounce";
        };
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound-spell override takes precedence over everything else; when it reports that it
        // handled the cast, the morph logic is skipped entirely.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Only a ServerPlayer can morph, so any other caster silently does nothing.
        if (!(caster instanceof ServerPlayer player)) return;
        net.minecraft.resources.ResourceLocation id = com.example.myspellsaddon.morph.MorphManager.morphOf(player);
        // A non-null id means a morph is already active, so this recast either reverts the player
        // or performs the morphed mob's move instead of starting a new morph.
        if (id != null) {
            // When the m_6144_ check passes, the morph ends with a particle burst and sound, and
            // the method returns, so no move fires on the same cast.
            if (player.m_6144_()) {
                com.example.myspellsaddon.morph.MorphManager.end(player);
                com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123759_,
                        player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 25, 0.4, 0.6, 0.4, 0.02);
                SpellMakerUtil.playSoundId(level, player.m_20182_(), "minecraft:entity.illusioner.mirror_move", 1.0f, 1.0f);
                return;
            }
            // If the stored id no longer resolves to a type, probe stays null and moveFor falls
            // back to POUNCE.
            net.minecraft.world.entity.EntityType<?> type = com.example.myspellsaddon.morph.MorphManager.typeOf(id);
            net.minecraft.world.entity.Entity probe = type == null ? null
                    : com.example.myspellsaddon.morph.MorphTraits.probe(level, type);
            signatureMove(level, player, values, moveFor(probe));
            return;
        }
        // The morph target comes from the parameters only when no morph is active, and it defaults
        // to the wolf id.
        id = values.getResourceLocation("morphEntity", "minecraft:wolf");
        net.minecraft.world.entity.EntityType<?> type = com.example.myspellsaddon.morph.MorphManager.typeOf(id);
        // Duration is clamped to at least 20 ticks, so a value of 5 becomes 20. If typeOf returns
        // null or start returns false, the method returns silently with no effects or message.
        if (type != null && com.example.myspellsaddon.morph.MorphManager.start(player, id,
                Math.max(20, values.getInt("durationTicks", 1200)), values.getFloat("statScale", 1.0f))) {
            com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123759_,
                    player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 30, 0.5, 0.7, 0.5, 0.03);
            com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123771_,
                    player.m_20185_(), player.m_20186_() + 0.8, player.m_20189_(), 20, 0.5, 0.7, 0.5, 0.1);
            SpellMakerUtil.playSoundId(level, player.m_20182_(), "minecraft:entity.evoker.prepare_wololo", 1.0f, 1.2f);
            // A fresh probe of the new type is classified here only to name the upcoming recast
            // move in the action-bar message; for a creeper it reads "Recast to explode".
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Transformed! Recast to " + moveName(moveFor(
                    com.example.myspellsaddon.morph.MorphTraits.probe(level, type))) + "  |  Crouch + recast to turn back"), true);
        }
    }

    /**
     * Reads the shared numbers once and dispatches on move; look and origin are used by the
     * branches that aim or spawn a projectile.
     */
    private void signatureMove(ServerLevel level, ServerPlayer player, ParamValues values, Move move) {
        String school = values.getString("school", "irons_spellbooks:nature");
        float baseAttack = (float) player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        // Base damage is moveDamage plus an attribute value read from the player. For example, 8 +
        // 3 = 11, which EXPLODE doubles to 22, SONIC scales to 16.5 and WEB scales to 6.6.
        float damage = values.getFloat("moveDamage", 8) + baseAttack;
        float range = values.getFloat("moveRange", 24);
        net.minecraft.world.phys.Vec3 look = player.m_20154_();
        net.minecraft.world.phys.Vec3 origin = SpellMakerUtil.castOrigin(player);
        switch (move) {
            // The blast uses twice the base damage, and the morph is ended right after, so
            // exploding is a one-shot move that reverts the player.
            case EXPLODE -> {
                com.example.myspellsaddon.spellmaker.SpellFx.explode(level, player, values, player.m_20182_(), 4.5, damage * 2f, school, 1.2);
                com.example.myspellsaddon.morph.MorphManager.end(player);
            }
            // All three shot moves share one flight path and differ only in visual item, hit
            // radius (2 for fire, 1.2 otherwise), extra effect, particles and sound.
            case SHOOT_FIRE, SHOOT_ARROW, SHOOT_SNOW -> {
                String item = move == Move.SHOOT_FIRE ? "minecraft:fire_charge"
                        : move == Move.SHOOT_SNOW ? "minecraft:snowball" : "minecraft:arrow";
                net.minecraft.world.phys.Vec3 end = com.example.myspellsaddon.spellmaker.DrawnSpellUtil.lookPoint(level, player, range);
                com.example.myspellsaddon.entity.SpellVisualProp shot = com.example.myspellsaddon.entity.SpellVisualProp.spawn(
                        level, origin, values, "morphShot", item, 60);
                // Step count is the flight distance divided by 1.6, floored, with a minimum of 3:
                // 24 blocks gives 15 steps, while 3 blocks gives 1, which is raised to 3.
                com.example.myspellsaddon.spellmaker.SpellFx.travel(level, shot, origin, end,
                        Math.max(3, (int) (origin.m_82554_(end) / 1.6)), null, impact -> {
                    for (LivingEntity target : com.example.myspellsaddon.spellmaker.DrawnSpellUtil.enemiesNear(level, player, impact,
                            move == Move.SHOOT_FIRE ? 2 : 1.2)) {
                        target.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, player, player, target, damage, school, values);
                        if (move == Move.SHOOT_FIRE) target.m_20254_(4);
                        // Taking the max means a snowball never lowers a larger value the target
                        // already has; it only raises it to 160.
                        if (move == Move.SHOOT_SNOW) target.m_146917_(Math.max(target.m_146888_(), 160));
                    }
                    com.example.myspellsaddon.spellmaker.SpellParticles.send(level, move == Move.SHOOT_FIRE
                            ? net.minecraft.core.particles.ParticleTypes.f_123744_ : net.minecraft.core.particles.ParticleTypes.f_123797_,
                            impact.f_82479_, impact.f_82480_, impact.f_82481_, 10, 0.3, 0.3, 0.3, 0.05);
                });
                SpellMakerUtil.playSoundId(level, origin, move == Move.SHOOT_FIRE ? "minecraft:entity.blaze.shoot"
                        : move == Move.SHOOT_SNOW ? "minecraft:entity.snow_golem.shoot"
                        : "minecraft:entity.skeleton.shoot", 1.0f, 1.0f);
            }
            // The player is moved to the point groundLookPoint finds within range, with matching
            // particles at the departure and arrival spots.
            case TELEPORT -> {
                net.minecraft.world.phys.Vec3 dest = com.example.myspellsaddon.spellmaker.DrawnSpellUtil.groundLookPoint(level, player, range);
                com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123760_,
                        player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 30, 0.4, 0.8, 0.4, 0.3);
                player.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                player.f_19789_ = 0;
                com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123760_,
                        dest.f_82479_, dest.f_82480_ + 1, dest.f_82481_, 30, 0.4, 0.8, 0.4, 0.3);
                SpellMakerUtil.playSoundId(level, dest, "minecraft:entity.enderman.teleport", 1.0f, 1.0f);
            }
            case SONIC -> {
                net.minecraft.world.phys.Vec3 start = player.m_146892_();
                // The beam length is capped at 20 regardless of moveRange, so a range of 24 still
                // gives a 20-block line.
                net.minecraft.world.phys.Vec3 end = start.m_82549_(look.m_82490_(Math.min(range, 20)));
                // Sixteen particles are spaced evenly from 1/16 to 16/16 of the line; over 20
                // blocks that is one particle every 1.25 blocks, ending exactly at the far point.
                for (int i = 1; i <= 16; i++) {
                    net.minecraft.world.phys.Vec3 p = start.m_165921_(end, i / 16.0);
                    com.example.myspellsaddon.spellmaker.SpellParticles.send(level,
                            net.minecraft.core.particles.ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                }
                // Every entity SpellFx.line returns within 1.2 of the beam takes 1.5 times the
                // damage and is pushed along the look direction's horizontal components with a
                // fixed upward 0.5.
                for (LivingEntity target : com.example.myspellsaddon.spellmaker.SpellFx.line(level, player, start, end, 1.2)) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, player, player, target, damage * 1.5f, school, values);
                    target.m_5997_(look.f_82479_ * 1.5, 0.5, look.f_82481_ * 1.5);
                    target.f_19864_ = true;
                }
                SpellMakerUtil.playSoundId(level, start, "minecraft:entity.warden.sonic_boom", 2.0f, 1.0f);
            }
            // The slam reuses SpellFx.explode around the player with radius 4.0 and plain damage,
            // then launches each entity it returns straight up by 0.9.
            case SLAM -> {
                for (LivingEntity target : com.example.myspellsaddon.spellmaker.SpellFx.explode(level, player, values,
                        player.m_20182_(), 4.0, damage, school, 0.3)) {
                    target.m_5997_(0, 0.9, 0);
                    target.f_19864_ = true;
                }
                SpellMakerUtil.playSoundId(level, player.m_20182_(), "minecraft:entity.iron_golem.attack", 1.2f, 0.7f);
            }
            case WEB -> {
                net.minecraft.world.phys.Vec3 end = com.example.myspellsaddon.spellmaker.DrawnSpellUtil.lookPoint(level, player, range);
                com.example.myspellsaddon.entity.SpellVisualProp wad = com.example.myspellsaddon.entity.SpellVisualProp.spawn(
                        level, origin, values, "morphShot", "minecraft:cobweb", 60);
                // Like the shots, but steps are the distance divided by 1.4: a 24-block throw
                // gives 17 steps.
                com.example.myspellsaddon.spellmaker.SpellFx.travel(level, wad, origin, end,
                        Math.max(3, (int) (origin.m_82554_(end) / 1.4)), null, impact -> {
                    for (LivingEntity target : com.example.myspellsaddon.spellmaker.DrawnSpellUtil.enemiesNear(level, player, impact, 2.5)) {
                        target.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, player, player, target, damage * 0.6f, school, values);
                        // Each hit target takes 60% damage plus two mob effects, one lasting 100
                        // ticks at amplifier 4 and the other lasting 80 ticks at amplifier 0.
                        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_19597_, 100, 4));
                        target.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_19614_, 80, 0));
                    }
                    com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123754_,
                            impact.f_82479_, impact.f_82480_, impact.f_82481_, 20, 0.8, 0.4, 0.8, 0.0);
                });
                SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.spider.ambient", 1.0f, 1.4f);
            }
            // The dive sets the player's motion to twice the look vector, then checks for hits
            // over the following ticks as the player moves.
            case DIVE -> {
                player.m_20256_(look.m_82490_(2.0));
                player.f_19864_ = true;
                // The struck set is shared by all ten scheduled checks, so each target is damaged
                // at most once per dive even if it stays in range for several ticks.
                java.util.Set<LivingEntity> struck = new java.util.HashSet<>();
                // Scheduling with delays 1 through 10 runs one check per tick, each searching
                // within 1.8 of a point 0.5 above wherever the player is at that moment.
                for (int i = 1; i <= 10; i++) {
                    com.example.myspellsaddon.entity.ai.DelayedTaskScheduler.schedule(() -> {
                        for (LivingEntity target : com.example.myspellsaddon.spellmaker.DrawnSpellUtil.enemiesNear(
                                level, player, player.m_20182_().m_82520_(0, 0.5, 0), 1.8)) {
                            if (struck.add(target)) {
                                target.f_19802_ = 0;
                                SpellMakerUtil.applyDamage(level, player, player, target, damage, school, values);
                            }
                        }
                        player.f_19789_ = 0;
                    }, i);
                }
                SpellMakerUtil.playSoundId(level, player.m_20182_(), "minecraft:entity.phantom.swoop", 1.0f, 1.2f);
            }
            case POUNCE -> {
                net.minecraft.world.phys.Vec3 flat = com.example.myspellsaddon.spellmaker.SpellFx.flatForward(player);
                // The launch is horizontal forward at 1.3 times the flattened facing with a fixed
                // 0.6 upward, so aiming up or down does not change the pounce arc.
                player.m_20334_(flat.f_82479_ * 1.3, 0.6, flat.f_82481_ * 1.3);
                player.f_19864_ = true;
                // Poll for landing (up to 40 ticks, ignoring the first few ticks after launch)
                pounceLanding(level, player, values, damage, school, 0);
                SpellMakerUtil.playSoundId(level, player.m_20182_(), "minecraft:entity.wolf.growl", 1.0f, 1.2f);
            }
        }
    }

    /**
     * Reschedules itself one tick later with ticks + 1 until a landing is seen or the limit is
     * reached; values, damage and school are carried unchanged through each call.
     */
    private void pounceLanding(ServerLevel level, ServerPlayer player, ParamValues values,
                               float damage, String school, int ticks) {
        // The chain stops without any hit if the m_6084_ check fails or after the call with ticks
        // equal to 40, so at most 41 calls do any work.
        if (!player.m_6084_() || ticks > 40) return;
        // Ticks 0 through 3 are skipped because the player may still be on the ground straight
        // after launch; the first landing detected after that deals damage within 2.5 and ends the
        // chain.
        if (ticks > 3 && player.m_20096_()) {
            player.f_19789_ = 0;
            for (LivingEntity target : com.example.myspellsaddon.spellmaker.DrawnSpellUtil.enemiesNear(level, player, player.m_20182_(), 2.5)) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, player, player, target, damage, school, values);
            }
            com.example.myspellsaddon.spellmaker.SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123797_,
                    player.m_20185_(), player.m_20186_() + 0.3, player.m_20189_(), 15, 0.8, 0.2, 0.8, 0.2);
            return;
        }
        // While airborne, f_19789_ is reset on every polled tick, just as it is on landing and in
        // the dive and teleport branches.
        player.f_19789_ = 0;
        com.example.myspellsaddon.entity.ai.DelayedTaskScheduler.schedule(
                () -> pounceLanding(level, player, values, damage, school, ticks + 1), 1);
    }
}

// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A creature with goals, a target, and look, move and navigation controls, run each server tick. */
public abstract class Mob extends LivingEntity {
    /**
     * A mob's AI parts: two goal selectors, look, move and navigation controls and a target. While
     * the AI is on and the mob is alive on the server, each m_8107_ runs them before the parent's
     * movement.
     */
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    /** The attributes every mob has. */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new PathNavigation(this);
    }

    public LookControl m_21563_() {
        return f_21365_;
    }

    public MoveControl m_21566_() {
        return f_21342_;
    }

    public PathNavigation m_21573_() {
        return f_21344_;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void setTarget(LivingEntity target) {
        m_6710_(target);
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    public boolean m_21525_() {
        return noAi;
    }

    public void m_21530_() {
        this.persistenceRequired = true;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** Turns the body to face an entity. */
    public void m_21391_(Entity target, float maxYaw, float maxPitch) {
        // The yaw and pitch limits are ignored here; the host turns the view gradually, by at most
        // those amounts per call.
        m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.m_146892_());
    }

    @Override
    public void m_8107_() {
        if (!noAi && !m_21224_() && m_9236_() != null && !m_9236_().f_46443_) m_6140_();
        super.m_8107_();
    }

    /** The server's AI step: targets, goals, navigation, movement, look. */
    protected void m_6140_() {
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        f_21342_.m_8126_();
        // The host also ticks sensing and the jump control in this step; this stub has neither.
        f_21365_.m_8128_();
    }

    public void setNoAi(boolean noAi) {
        m_21557_(noAi);
    }

    /**
     * Sets a newly spawned mob up: as in the host, its follow range gets a random bonus of up to
     * about 11%. The group data is handed back unchanged.
     */
    public SpawnGroupData m_6518_(net.minecraft.world.level.Level level, net.minecraft.world.DifficultyInstance difficulty,
                                  MobSpawnType reason, SpawnGroupData groupData, net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance follow = m_21051_(Attributes.f_22277_);
        if (follow != null) {
            double bonus = (level.f_46441_.m_188500_() - level.f_46441_.m_188500_()) * 0.11;
            follow.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier("Random spawn bonus",
                    bonus, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // The host also makes some new mobs left-handed at random; this stub does not.
        return groupData;
    }

    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.Level level, net.minecraft.world.DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData groupData, net.minecraft.nbt.CompoundTag tag) {
        return m_6518_(level, difficulty, reason, groupData, tag);
    }
}

// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A creature: health, hurt and heal (posting the Forge living events), death, mob effects that
 * tick down, attributes with modifiers, the items in its hands. Each tick it falls and slides
 * by its motion.
 */
public abstract class LivingEntity extends Entity {
    /** Ticks a creature cannot be hurt again by the same or less damage after a hit, counted from 20 down to 10. */
    private static final int INVULNERABLE_TICKS = 20;

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private float absorption;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    public int f_20916_;
    public int f_20919_;
    public float f_20883_;
    public float f_20885_;
    public float f_20884_;
    public float f_20886_;
    public boolean f_20911_;
    public int f_20913_;
    public int f_20917_;
    public float f_20920_;
    public float f_20921_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.m_22297_(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : m_21183_().m_22265_());
        this.health = m_21233_();
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    // ---- attributes ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public int m_21230_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        return armor == null ? 0 : (int) Math.floor(armor.m_22115_());
    }

    public MobType m_6336_() {
        return MobType.f_21640_;
    }

    /** Undead need no air. */
    public boolean m_6040_() {
        return m_6336_() == MobType.f_21641_;
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public float m_6103_() {
        return absorption;
    }

    @Override
    public boolean m_142038_() {
        return super.m_142038_() || m_21023_(net.minecraft.world.effect.MobEffects.f_19619_);
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    /** Heals by an amount (after the heal event, which may change or cancel it). */
    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        float heal = event.getAmount();
        if (heal > 0 && health > 0) m_21153_(health + heal);
    }

    public void heal(float amount) {
        m_5634_(amount);
    }

    /**
     * Hurts the entity: the attack event (cancel = no hit), a short time of immunity after a hit
     * (only more damage gets through, and only the difference), the hurt event (may change the
     * amount), armor, the damage event, then health drops and at 0 the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_() == null || m_9236_().f_46443_ || dead || health <= 0.0F) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean fullHit = true;
        float dealt = amount;
        // Callers clear the hurt cooldown under either of its two names; the lower one stands.
        f_19802_ = invulnerableTime = Math.min(f_19802_, invulnerableTime);
        if (f_19802_ > INVULNERABLE_TICKS / 2) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            f_19802_ = invulnerableTime = INVULNERABLE_TICKS;
            f_20916_ = 10;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        dealt = hurt.getAmount();
        if (dealt <= 0) return false;
        int armor = m_21230_();
        // The host skips armor by a damage-type tag, not by the message id.
        if (armor > 0 && !source.m_19385_().contains("magic") && !source.m_19385_().equals("wither")
                && !source.m_19385_().equals("on_fire")) {
            // Armor toughness counts as 0 and Resistance and protection enchantments are not
            // applied, unlike the host. Example: 4 armor against 10 damage gives max(0.8, -1) =
            // 0.8, so 10 × (1 - 0.8/25) = 9.68.
            dealt = dealt * (1.0F - Math.min(20.0F, Math.max(armor / 5.0F, armor - dealt / 2.0F)) / 25.0F);
        }
        LivingDamageEvent damage = new LivingDamageEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        dealt = damage.getAmount();
        float absorbed = Math.min(absorption, dealt);
        absorption -= absorbed;
        dealt -= absorbed;
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
        }
        if (fullHit) f_19864_ = true;
        if (dealt > 0) m_21153_(health - dealt);
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** Death: the death event (cancel = stays alive), then the entity is removed after a moment. */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            // The host leaves health as it is when death is cancelled, so the listener must heal;
            // here health at 0 is raised to 1, or to the max if that is lower.
            if (health <= 0.0F) health = Math.min(1.0F, m_21233_());
            return;
        }
        dead = true;
    }

    public void die(DamageSource source) {
        m_6667_(source);
    }

    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    public LivingEntity m_21214_() {
        return lastHurtMob;
    }

    public int m_21215_() {
        return lastHurtMobTimestamp;
    }

    // ---- mob effects ----

    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return m_7292_(effect);
    }

    /** Adds an effect, or merges it into the one already on (see MobEffectInstance.m_19558_). */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance existing = activeEffects.get(effect.m_19544_());
        if (existing == null) {
            MobEffectInstance copy = new MobEffectInstance(effect);
            activeEffects.put(effect.m_19544_(), copy);
            copy.m_19544_().m_6386_(this, attributes, copy.m_19564_());
            return true;
        }
        int oldAmplifier = existing.m_19564_();
        if (!existing.m_19558_(effect)) return false;
        if (existing.m_19564_() != oldAmplifier) {
            existing.m_19544_().m_6385_(this, attributes, oldAmplifier);
            existing.m_19544_().m_6386_(this, attributes, existing.m_19564_());
        }
        return true;
    }

    public boolean m_7301_(MobEffectInstance effect) {
        // Always true here; the host refuses poison and regeneration to undead and posts a Forge
        // event that may refuse any effect.
        return true;
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.m_6385_(this, attributes, removed.m_19564_());
        return true;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    /** Each effect acts on its ticks and counts down; one whose time has run out is removed. */
    protected void m_21217_() {
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            MobEffectInstance inst = activeEffects.get(effect);
            if (inst == null) continue;
            if (!inst.m_19552_(this, () -> { })) {
                if (activeEffects.get(effect) == inst) m_21195_(effect);
            }
        }
    }

    // ---- items in hands and slots ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return m_21205_();
    }

    public ItemStack getOffhandItem() {
        return m_21206_();
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        // Body, head and swing of the tick before, for drawing between ticks.
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        super.m_8119_();
        if (m_213877_()) return;
        m_8107_();
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (f_19802_ > 0) f_19802_--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) {
            m_6153_();
            return;
        }
        m_21217_();
    }

    /** After death the body stays 20 ticks, then is removed. */
    protected void m_6153_() {
        // Health set to 0 without a hit still posts the death event here; the host counts the
        // death ticks without calling it.
        if (!dead) m_6667_(lastDamageSource != null ? lastDamageSource : m_269291_().m_269264_());
        if (!dead) return;
        f_20919_++;
        if (f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    /** Movement each tick: gravity, then the move with block collision, then drag. */
    public void m_8107_() {
        if (m_21224_()) return;
        Vec3 v = m_20184_();
        if (!m_20068_()) v = v.m_82520_(0, -0.08, 0);
        m_20256_(v);
        m_6478_(MoverType.SELF, v);
        float friction = m_20096_() ? 0.546F : 0.91F;
        Vec3 after = m_20184_();
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
    }

    public float m_6113_() {
        return (float) m_21133_(Attributes.f_22279_);
    }

    public boolean m_21525_() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + " health " + health;
    }

    /** Sideways and forward input of the one steering it (-1..1). */
    public float f_20900_;
    public float f_20902_;

    public net.minecraft.util.RandomSource m_217043_() {
        return f_19796_;
    }

    /** On a ladder or vine; there are none here. */
    public boolean m_6147_() {
        return false;
    }

    /** Whether no solid block stands between this one's eyes and the other's. */
    public boolean m_142582_(Entity other) {
        // The host also reports no sight beyond 128 blocks; here any distance counts.
        if (other.m_9236_() != m_9236_()) return false;
        net.minecraft.world.phys.Vec3 from = m_146892_();
        net.minecraft.world.phys.Vec3 to = other.m_146892_();
        return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE,
                this)).m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
}

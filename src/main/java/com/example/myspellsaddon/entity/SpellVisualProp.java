package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.VisualTransform;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A prop that renders a crafted spell item chosen through a spellmaker param.
 * Unlike a flying {@link CraftedVisualProjectile}, it does not move on its own:
 * {@link #place(Vec3, Vec3)} sets its position and yaw/pitch directly. It is
 * discarded after a maximum age.
 */
public class SpellVisualProp extends CraftedVisualProjectile {

    /** Safety lifetime — despawn if nothing releases it. */
    private int maxAge = 200;

    public SpellVisualProp(EntityType<? extends SpellVisualProp> type, Level level) {
        super(type, level);
        this.m_20242_(true); // no gravity
        this.f_19794_ = true; // no block collision
    }

    /**
     * Spawns a prop stamped with the item, scale, transform and model read from the
     * params under {@code itemParam}.
     *
     * @param itemParam   the params key of the item to render
     * @param defaultItem the item used when the param is not set
     * @param maxAge      lifetime in ticks, at least 1
     */
    public static SpellVisualProp spawn(ServerLevel level, Vec3 pos, ParamValues values,
                                        String itemParam, String defaultItem, int maxAge) {
        SpellVisualProp prop = new SpellVisualProp(ModEntities.SPELL_VISUAL_PROP.get(), level);
        SpellMakerUtil.applyVisual(prop,
                SpellMakerUtil.resolveItem(values.getResourceLocation(itemParam, defaultItem)),
                values.getFloat(itemParam + "Scale", 1f),
                VisualTransform.read(values, itemParam));
        prop.setModelId(values.getString(itemParam + "Model", ""));
        // Clamped to at least 1, so zero or negative lifetimes still give the prop a tick before
        // it goes.
        prop.maxAge = Math.max(1, maxAge);
        prop.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        level.m_7967_(prop);
        return prop;
    }

    /**
     * Sets the prop's position and, when {@code facing} is non-zero, its yaw and
     * pitch from that direction.
     */
    public void place(Vec3 pos, Vec3 facing) {
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        // Near-zero vectors are skipped because atan2 of a zero vector would snap the prop to yaw
        // 0.
        if (facing != null && facing.m_82556_() > 1.0E-6) {
            double horiz = Math.sqrt(facing.f_82479_ * facing.f_82479_ + facing.f_82481_ * facing.f_82481_);
            // Uses atan2(x, z) rather than (z, x), which is the argument order this yaw convention
            // expects.
            float yaw = (float) Math.toDegrees(Math.atan2(facing.f_82479_, facing.f_82481_));
            float pitch = (float) Math.toDegrees(Math.atan2(facing.f_82480_, horiz));
            this.m_146922_(yaw);
            this.m_146926_(pitch);
        }
    }

    /**
     * Runs only the base entity tick, so the prop never moves by itself, and
     * discards it on the server once it is older than {@code maxAge}.
     */
    @Override
    public void m_8119_() {
        // The projectile tick is skipped entirely, which leaves out movement, gravity and hit
        // detection; only the base entity tick runs.
        m_6075_();
        // Strictly greater, so the prop lives maxAge+1 ticks.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > this.maxAge) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Ignores hits — never detonates or despawns on contact.
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    /**
     * Returning false means the prop is not saved with the chunk, so it does not survive an
     * unload.
     */
    @Override
    public boolean m_142391_() { return false; }
}

package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Blink — teleports the caster along the look direction, stopping just short of the first wall.
 */
public class BlinkSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "blink";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Blink";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Blink Particle"),
                ParamDef.floatParam("distance", 8f, "Blink Distance"),
                ParamDef.floatParam("wallMargin", 0.6f, "Distance Kept From a Wall"),
                ParamDef.soundParam("sound", "minecraft:entity.enderman.teleport", "Blink Sound")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        double distance = Math.max(0.0, v.getFloat("distance", 8f));
        double margin = Math.max(0.0, v.getFloat("wallMargin", 0.6f));
        Vec3 look = caster.m_20154_();
        Vec3 eye = caster.m_146892_();
        // Rays run from the eyes and from half a block above the feet down to the end of the blink,
        // so a wall or floor at either height stops the blink. The end is never higher than the start
        // or the path at that point, so the head keeps the room it had, nor lower than a block top
        // that feet ray met.
        Vec3 from = caster.m_20182_();
        Vec3 path = look.m_82490_(distance);
        Vec3 feet = from.m_82520_(0, 0.5, 0);
        Vec3 drop = path.m_82520_(0, -0.5, 0);
        double travel = drop.m_82553_();
        double ground = -Double.MAX_VALUE;
        for (Vec3 start : new Vec3[]{feet, eye}) {
            BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82549_(start == feet ? drop : path),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Stop the margin short of the wall; a wall closer than the margin means no move. The
                // feet ray meeting the top of a block stands the caster on it.
                boolean top = start == feet && hit.m_82434_() == Direction.UP;
                if (top) ground = hit.m_82450_().f_82480_;
                travel = Math.min(travel, Math.max(0.0, start.m_82554_(hit.m_82450_()) - (top ? 0.0 : margin)));
            }
        }
        double part = travel / drop.m_82553_();
        Vec3 to = feet.m_82549_(drop.m_82490_(part));
        to = new Vec3(to.f_82479_, Math.max(ground, Math.min(to.f_82480_,
                from.f_82480_ + Math.max(0.0, path.f_82480_ * part))), to.f_82481_);

        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, v, particle);
        }
        caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        // A blink ends any fall in progress, so no fall damage is carried to the new spot.
        caster.f_19789_ = 0f;
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, v, particle);
        }
        SpellMakerUtil.playSoundId(level, to, v.getString("sound", "minecraft:entity.enderman.teleport"), 1.0f, 1.0f);
    }
}

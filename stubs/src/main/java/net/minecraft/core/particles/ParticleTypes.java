// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.particles;

/** The host's particle types that the mod sends. */
public class ParticleTypes {
    public static final SimpleParticleType f_123744_ = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("soul", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("flash", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType f_123749_ = register("composter", new SimpleParticleType(false));
    public static final SimpleParticleType f_123750_ = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType f_123753_ = register("item_slime", new SimpleParticleType(false));
    /**
     * In the host every particle type is registered under its id. This field, and each other field
     * here made without register, has no id in this stub.
     */
    public static final SimpleParticleType f_123754_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123757_ = register("mycelium", new SimpleParticleType(false));
    public static final SimpleParticleType f_123758_ = register("note", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("portal", new SimpleParticleType(false));
    public static final SimpleParticleType f_123761_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123763_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123765_ = register("squid_ink", new SimpleParticleType(false));
    public static final SimpleParticleType f_123766_ = register("sweep_attack", new SimpleParticleType(true));
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123770_ = register("ambient_entity_effect", new SimpleParticleType(false));
    public static final SimpleParticleType f_123771_ = register("witch", new SimpleParticleType(false));
    public static final SimpleParticleType f_123772_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123777_ = register("campfire_cosy_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType f_123783_ = register("ash", new SimpleParticleType(false));
    public static final SimpleParticleType f_123784_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123789_ = register("reverse_portal", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("white_ash", new SimpleParticleType(false));
    public static final SimpleParticleType f_123792_ = register("angry_villager", new SimpleParticleType(false));
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false) {
    });
    public static final SimpleParticleType f_123795_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123796_ = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("damage_indicator", new SimpleParticleType(false));
    public static final SimpleParticleType f_123799_ = register("dragon_breath", new SimpleParticleType(false));
    public static final SimpleParticleType f_123808_ = register("enchanted_hit", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123810_ = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType f_123811_ = register("entity_effect", new SimpleParticleType(false));
    /**
     * The host creates explosion_emitter, explosion and sonic_boom with overrideLimiter true, so
     * they show even when the client limits particles. This stub passes false for all three.
     */
    public static final SimpleParticleType f_123812_ = register("explosion_emitter", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("explosion", new SimpleParticleType(false));
    public static final SimpleParticleType f_123815_ = register("firework", new SimpleParticleType(false));
    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175827_ = register("glow", new SimpleParticleType(false));
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175829_ = register("wax_off", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("electric_spark", new SimpleParticleType(false));
    public static final SimpleParticleType f_175833_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175834_ = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = register("sculk_soul", new SimpleParticleType(false));
    public static final SimpleParticleType f_235900_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_235902_ = register("sonic_boom", new SimpleParticleType(false));

    /** The same particles under the names some callers use. */
    public static final SimpleParticleType CRIT = f_123797_;
    public static final SimpleParticleType SWEEP_ATTACK = f_123766_;

    /** Host particles the mod names only by id. */
    static {
        register("bubble", new SimpleParticleType(false));
        register("bubble_column_up", new SimpleParticleType(false));
        register("bubble_pop", new SimpleParticleType(false));
        register("cherry_leaves", new SimpleParticleType(false));
        register("crimson_spore", new SimpleParticleType(false));
        register("dripping_honey", new SimpleParticleType(false));
        // In the host, dust_color_transition carries colour-transition options rather than
        // nothing. Registering it as a simple type here matches the host only in its id.
        register("dust_color_transition", new SimpleParticleType(false));
        register("enchant", new SimpleParticleType(false));
        register("falling_honey", new SimpleParticleType(false));
        register("item_snowball", new SimpleParticleType(false));
        register("lava", new SimpleParticleType(false));
        register("sculk_charge_pop", new SimpleParticleType(false));
        register("snowflake", new SimpleParticleType(false));
        register("spore_blossom_air", new SimpleParticleType(false));
        register("splash", new SimpleParticleType(false));
        register("totem_of_undying", new SimpleParticleType(false));
        register("wax_on", new SimpleParticleType(false));
    }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        net.minecraftforge.registries.ForgeRegistries.PARTICLE_TYPES.register(
                new net.minecraft.resources.ResourceLocation("minecraft", id), type);
        return type;
    }
}

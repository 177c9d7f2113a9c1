// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.sounds;

/** The host's sounds that the mod plays. */
public class SoundEvents {
    public static final SoundEvent f_11687_ = new SoundEvent(null);
    public static final SoundEvent f_11837_ = new SoundEvent(null);
    public static final SoundEvent f_11852_ = new SoundEvent(null);
    public static final SoundEvent f_11862_ = new SoundEvent(null);
    public static final SoundEvent f_11896_ = new SoundEvent(null);
    public static final SoundEvent f_11913_ = new SoundEvent(null);
    public static final SoundEvent f_11983_ = new SoundEvent(null);
    public static final SoundEvent f_12001_ = new SoundEvent(null);
    public static final SoundEvent f_12019_ = new SoundEvent(null);
    public static final SoundEvent f_12057_ = new SoundEvent(null);
    public static final SoundEvent f_12098_ = new SoundEvent(null);
    public static final SoundEvent f_12230_ = new SoundEvent(null);
    public static final SoundEvent f_12291_ = new SoundEvent(null);
    public static final SoundEvent f_12314_ = new SoundEvent(null);
    public static final SoundEvent f_12316_ = new SoundEvent(null);
    public static final SoundEvent f_12317_ = new SoundEvent(null);
    public static final SoundEvent f_12363_ = new SoundEvent(null);
    public static final SoundEvent f_12382_ = new SoundEvent(null);
    public static final SoundEvent f_12387_ = new SoundEvent(null);
    public static final SoundEvent f_12417_ = new SoundEvent(null);
    public static final SoundEvent f_12432_ = new SoundEvent(null);
    public static final SoundEvent f_12435_ = new SoundEvent(null);
    public static final SoundEvent f_12479_ = new SoundEvent(null);
    public static final SoundEvent f_12553_ = new SoundEvent(null);
    public static final SoundEvent f_12557_ = new SoundEvent(null);
    public static final SoundEvent f_144243_ = new SoundEvent(null);
    public static final SoundEvent f_215697_ = new SoundEvent(null);
    public static final SoundEvent f_215771_ = new SoundEvent(null);
    public static final SoundEvent f_276532_ = new SoundEvent(null);
}

package com.example.myspellsaddon.morph;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Behaviour aptitudes derived from a morph target: how it fights, how it
 * reacts, how it moves underwater.
 *
 * <p>Everything here is classified from the entity type's id and its goal
 * names by pattern rules. The first matching rule wins; if none matches the
 * result is null. Keyword strings are cached per {@link EntityType}.</p>
 */
public final class MorphProfiles {

    private MorphProfiles() {}

    /** Active move the morphed player can perform. */
    public enum Move {
        FIREBALLS,    // hellhound / dragon type
        FROST_SHARDS, // frost-elemental type
        SPIT,         // spitting mob
        WEB,          // spider
        ZAP,          // electric jellyfish
        STINK_CLOUD,  // skunk / gas / puffer
        INK_CLOUD,    // squid / octopus
        BLINK,        // enderman
        BURROW,       // mole / worm
        RAM,          // bull / rhino class
        SLAM,         // gorilla / golem class
        LEAP,         // frog / kangaroo / grasshopper / rabbit
        SURGE,        // swimmer bursts through the water
        ROAR,         // big predator
        SPRINT,       // cheetah / racer
        SWOOP,        // falcon dive / wasp sting
        PINCH         // komodo dragon / scorpion / python
    }

    /** Things that happen to attackers while the player is morphed. */
    public enum Passive {
        POISON, // bee / scorpion / snake / jellyfish
        FIRE,   // fire-elemental type
        FREEZE, // frost-elemental type
        WITHER, // soul / wither type
        BLIND,  // octopus / squid
        KNOCK_UP // big heavy type
    }

    /**
     * A rule pairs a regex that is searched anywhere in the keyword string with the result
     * returned when it matches.
     */
    private record Rule<T>(Pattern pattern, T result) {
        static <T> Rule<T> of(String regex, T result) {
            return new Rule<>(Pattern.compile(regex), result);
        }
    }

    /**
     * FIRE and FROST are shared by MOVES and PASSIVES, so editing them changes both lookups.
     */
    private static final String FIRE =
            "fire|flame|lava|lavi|magma|blaze|inferno|ember|hellhound|dragon|drake|wyvern|salamander|pyro|scorch";
    private static final String FROST =
            "frost|ice|snow|frozen|yeti|glacier|polar|penguin|cryo";
    private static final String WATER =
            "orca|shark|dolphin|whale|(?<![a-z])seal|croc|gator|alligator|(?<!silver)fish|(?<![a-z])eel"
            + "|(?<![a-z])ray|piranha|barracuda|swim|sea_"
            + "|lobster|crab|squid|octopus|cuttlefish|turtle|otter|narwhal|manatee|jelly|axolotl"
            + "|mudskipper|triops|hammerhead|frilled|anglerfish|kraken";

    /**
     * The order is significant: first() returns the earliest match. For example "dragon" hits
     * FIREBALLS before the later patterns; "komodo_dragon" hits PINCH first; "wasp" becomes SWOOP
     * before any later rule.
     */
    private static final Rule<?>[] MOVES = {
            Rule.of("komodo|caiman|crocodile|alligator|snake|anaconda|python|viper|centipede"
                    + "|mantis|scorpion|pinch|claw|devil", Move.PINCH),
            Rule.of("tarantula_hawk|wasp|hornet", Move.SWOOP),
            Rule.of("mosquito|mosco|spit|cobra|llama|alpaca|camel|archerfish|spitter", Move.SPIT),
            Rule.of(FIRE, Move.FIREBALLS),
            Rule.of(FROST, Move.FROST_SHARDS),
            Rule.of("spider|tarantula|widow|web", Move.WEB),
            Rule.of("octopus|squid|cuttlefish|ink", Move.INK_CLOUD),
            Rule.of("electric|jelly|storm|thunder|spark|volt|tesla", Move.ZAP),
            Rule.of("skunk|stink|gas|toxic|spore|puffer|fungus|mushroom", Move.STINK_CLOUD),
            Rule.of("frog|toad|kangaroo|rabbit|jerboa|grasshopper|flea|cricket|jump|hop|leap", Move.LEAP),
            Rule.of("ender|void|teleport|blink|phase", Move.BLINK),
            Rule.of("mole|worm|burrow|dig|serpent|sandworm|tusklin|underminer", Move.BURROW),
            Rule.of("rhino|bison|moose|elephant|boar|tusk|charg|ramming|\\bram\\b|bull|buffalo"
                    + "|triceratops|mammoth|warthog|roller|armadillo|pangolin", Move.RAM),
            Rule.of("gorilla|bear|grizzly|golem|troll|ogre|ape|titan|colossus|giant", Move.SLAM),
            Rule.of(WATER, Move.SURGE),
            Rule.of("lion|tiger|roar|howl|wolf|jaguar|leopard|cougar|hyena|dingo|coyote"
                    + "|gust|wind|tornado", Move.ROAR),
            Rule.of("cheetah|roadrunner|ostrich|emu|gazelle|sprint|runner|dash|raccoon", Move.SPRINT),
            Rule.of("crow|raven|hawk|eagle|owl|bird|gull|vulture|condor|falcon"
                    + "|bat|toucan|blue_jay|pigeon|dragonfly|potoo|cosmaw|flutter", Move.SWOOP),
    };

    private static final Rule<?>[] PASSIVES = {
            Rule.of("bee|wasp|hornet|scorpion|snake|cobra|viper|rattle|spider|tarantula"
                    + "|jelly|platypus|stonefish|centipede|komodo|anaconda|poison|venom|toxic"
                    + "|dart_frog|blue_ringed", Passive.POISON),
            Rule.of(FIRE, Passive.FIRE),
            Rule.of(FROST, Passive.FREEZE),
            Rule.of("wither|soul|shade|necro", Passive.WITHER),
            Rule.of("octopus|squid|cuttlefish|ink", Passive.BLIND),
            Rule.of("gorilla|golem|elephant|rhino|troll|titan|mammoth", Passive.KNOCK_UP),
    };

    private static final Map<EntityType<?>, String> KEYWORDS = new ConcurrentHashMap<>();

    /** Lower-cased id + simple goal names — the haystack every rule searches. */
    public static String keywords(Entity probe, EntityType<?> type) {
        // The cache is keyed only by type, so the first probe seen decides the goal names used for
        // every later call; a null probe caches the id alone.
        return KEYWORDS.computeIfAbsent(type, t -> {
            StringBuilder sb = new StringBuilder();
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(t);
            if (id != null) sb.append(id.m_135815_());
            if (probe instanceof Mob mob) {
                try {
                    // Goals are read by reflection from a private field; any failure falls back to
                    // classifying by id only.
                    GoalSelector sel = ObfuscationReflectionHelper.getPrivateValue(Mob.class, mob, "f_21345_");
                    if (sel != null) {
                        for (WrappedGoal g : sel.m_148105_()) {
                            sb.append(' ').append(g.m_26015_().getClass().getSimpleName());
                        }
                    }
                } catch (Throwable ignored) {
                    // mapping miss in some environment → id alone still classifies
                }
            }
            // Lower-casing with Locale.ROOT keeps matching the same under any default locale.
            return sb.toString().toLowerCase(Locale.ROOT);
        });
    }

    /** This target's move, or null if no rule matches. */
    public static Move move(Entity probe, EntityType<?> type) {
        return (Move) first(MOVES, keywords(probe, type));
    }

    /** This target's passive effect, or null if no rule matches. */
    public static Passive passive(Entity probe, EntityType<?> type) {
        return (Passive) first(PASSIVES, keywords(probe, type));
    }

    /** True if the target uses water navigation or its id names a water creature. */
    public static boolean isAquatic(Entity probe, EntityType<?> type) {
        // a water-navigation mob is aquatic by construction, whatever its name
        if (probe instanceof Mob mob) {
            try {
                if (mob.m_21573_() instanceof WaterBoundPathNavigation) {
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // The pattern is compiled on every call and matched against the id path only, not goal
        // names.
        return id != null && Pattern.compile(WATER).matcher(id.m_135815_()).find();
    }

    /** True if the target's id or goal names mention leaping or pouncing. */
    public static boolean leaps(Entity probe, EntityType<?> type) {
        String s = keywords(probe, type);
        return s.contains("leap") || s.contains("pounce");
    }

    /**
     * Returns null when the rule array is empty or no rule matches; callers cast the result to
     * their own enum type.
     */
    private static Object first(Rule<?>[] rules, String keywords) {
        for (Rule<?> r : rules) {
            if (r.pattern().matcher(keywords).find()) return r.result();
        }
        return null;
    }
}

package com.example.myspellsaddon.library;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The server-side Spell Library store — {@code <config>/cc spells library/{pending,approved}/*.json}.
 * A submission lands in {@code pending/} until it's approved, at which point it's moved to
 * {@code approved/}.
 *
 * <p>Submission is rate-limited (per-author, per cooldown) and the pending queue is capped per
 * author, so a spammer can't balloon the folder.</p>
 */
public final class SpellLibrary {

    /**
     * Only the first 300 files by filename are read, so entries past that are never listed,
     * counted or suggested.
     */
    public static final int MAX_LISTED = 300;
    /** Max spells one player can have waiting in the pending queue at a time. */
    public static final int MAX_PENDING_PER_PLAYER = 5;
    /** Min ms between two submissions from the same player. */
    public static final long SUBMIT_COOLDOWN_MS = 30_000L;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Cooldowns live only in memory; they reset on restart and are never pruned.
     */
    private static final Map<UUID, Long> LAST_SUBMIT = new ConcurrentHashMap<>();

    private SpellLibrary() {
    }

    // ---- Folders ------------------------------------------------------------

    public static Path root() {
        return FMLPaths.CONFIGDIR.get().resolve("cc spells library");
    }

    public static Path approvedDir() {
        return ensure(root().resolve("approved"));
    }

    public static Path pendingDir() {
        return ensure(root().resolve("pending"));
    }

    private static Path ensure(Path p) {
        try {
            // Creation failure is ignored; a later list or write on the missing folder then fails
            // and gets handled there.
            Files.createDirectories(p);
        } catch (IOException ignored) {
        }
        return p;
    }

    /** Filesystem-safe form of a name/id (lowercase · underscores · only a-z0-9_- kept). */
    public static String safeId(String name) {
        // Example: "Fire Ball!!" becomes "fire_ball". Runs of underscores collapse, and leading or
        // trailing ones are trimmed.
        String s = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_")
                .replaceAll("_+", "_").replaceAll("^_|_$", "");
        if (s.length() > 48) s = s.substring(0, 48);
        // An input with no allowed characters, or null, maps to "spell", so a filename is never
        // empty.
        return s.isBlank() ? "spell" : s;
    }

    // ---- Reading ------------------------------------------------------------

    public static List<LibraryEntry> listApproved() {
        return list(approvedDir());
    }

    public static List<LibraryEntry> listPending() {
        return list(pendingDir());
    }

    private static List<LibraryEntry> list(Path dir) {
        List<LibraryEntry> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .limit(MAX_LISTED)
                    .forEach(p -> {
                        LibraryEntry e = read(p);
                        if (e != null) out.add(e);
                    });
        } catch (IOException ignored) {
        }
        // Files are read in filename order but shown sorted by display name, ignoring case.
        out.sort(Comparator.comparing(e -> e.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    /** Reads one {@code .json} file into an entry, or null if corrupt. The filename is the id. */
    public static LibraryEntry read(Path file) {
        String fileName = file.getFileName().toString();
        // This relies on list() handing over only names ending in ".json", case-insensitive, so
        // the suffix strip is the right length.
        String id = fileName.substring(0, fileName.length() - ".json".length());
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return LibraryEntry.fromJson(id, JsonParser.parseReader(r));
        } catch (Exception e) {
            return null;
        }
    }

    public static Path fileIn(Path dir, String id) {
        // Ids go through safeId, so a typed id with other characters or different case resolves to
        // the normalized filename.
        return dir.resolve(safeId(id) + ".json");
    }

    // ---- Validation ---------------------------------------------------------

    /**
     * Whether a spell can be imported/approved on this server: known base template and every hybrid
     * component's base effect registered. Returns null when OK, else a short reason.
     */
    public static String validate(String templateId, Map<String, String> params) {
        if (SpellMakerTemplates.get(templateId).isEmpty()) {
            return "Unknown spell template '" + templateId + "'.";
        }
        // Checked here as well as on the wire, since entries read from disk are not limited by the
        // packet cap.
        if (params.size() > LibraryEntry.MAX_PARAMS) return "That spell is too large.";
        if ("hybrid".equals(templateId)) {
            java.util.List<String> comps = HybridSpellTemplate.activeComponentIds(new ParamValues(params));
            if (comps.isEmpty()) return "That spell has no effects in it.";
            for (String cid : comps) {
                // Every component's base template must exist here, or a hybrid would reference an
                // effect this server lacks.
                String tid = HybridSpellTemplate.templateIdOf(cid);
                if (SpellMakerTemplates.get(tid).isEmpty()) {
                    return "Uses an effect this server doesn't have: " + tid;
                }
            }
        }
        return null;
    }

    // ---- Submission ---------------------------------------------------------

    /** Outcome of a submission attempt — error is null on success; id is the pending file id. */
    public record SubmitResult(String error, String id) {
    }

    public static SubmitResult submit(UUID authorUuid, String authorName, String name, String description,
                                      String templateId, Map<String, String> params) {
        long now = System.currentTimeMillis();
        Long last = LAST_SUBMIT.get(authorUuid);
        // The cooldown is checked before any file work, and the timestamp is only recorded after a
        // save succeeds.
        if (last != null && now - last < SUBMIT_COOLDOWN_MS) {
            return new SubmitResult("Please wait a bit before submitting another spell.", null);
        }
        String problem = validate(templateId, params);
        if (problem != null) return new SubmitResult(problem, null);
        // Counted by author name, ignoring case, not by UUID, and only among the listed, readable
        // pending files.
        long queued = listPending().stream().filter(e -> e.author().equalsIgnoreCase(authorName)).count();
        if (queued >= MAX_PENDING_PER_PLAYER) {
            return new SubmitResult("You already have " + queued + " spells waiting for approval.", null);
        }

        String safeName = LibraryEntry.clip(name == null || name.isBlank() ? "Unnamed Spell" : name.trim(),
                LibraryEntry.MAX_NAME);
        // An id collision with either folder gets a numeric suffix, for example "bob_fire", then
        // "bob_fire_2", then "bob_fire_3".
        String id = uniqueId(safeId(authorName + "_" + safeName));
        LibraryEntry entry = new LibraryEntry(id, safeName, LibraryEntry.clip(authorName, LibraryEntry.MAX_AUTHOR),
                LibraryEntry.clip(description == null ? "" : description.trim(), LibraryEntry.MAX_DESCRIPTION),
                templateId, params);
        try (Writer w = Files.newBufferedWriter(fileIn(pendingDir(), id), StandardCharsets.UTF_8)) {
            GSON.toJson(entry.toJson(), w);
        } catch (IOException e) {
            return new SubmitResult("The server couldn't save your submission.", null);
        }
        LAST_SUBMIT.put(authorUuid, now);
        return new SubmitResult(null, id);
    }

    private static String uniqueId(String base) {
        String id = base;
        int n = 2;
        // Checking existence and then writing is not atomic, so two submissions at the same moment
        // can choose the same id.
        while (Files.exists(fileIn(pendingDir(), id)) || Files.exists(fileIn(approvedDir(), id))) {
            String suffix = "_" + n++;
            id = safeId(base.substring(0, Math.min(base.length(), 48 - suffix.length())) + suffix);
        }
        return id;
    }

    // ---- Moderation ---------------------------------------------------------

    /** Moves a pending entry to approved. Returns false if it doesn't exist or couldn't be moved. */
    public static boolean approve(String id) {
        Path src = fileIn(pendingDir(), id);
        if (!Files.exists(src)) return false;
        try {
            // The approved file can get a different id from the pending one if that name is
            // already taken in approved.
            Path dst = fileIn(approvedDir(), uniqueApprovedId(safeId(id)));
            // An atomic move is tried first, then a plain move if the filesystem refuses it.
            Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException ignored) {
        }
        try {
            Files.move(src, fileIn(approvedDir(), uniqueApprovedId(safeId(id))));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String uniqueApprovedId(String base) {
        String id = base;
        int n = 2;
        while (Files.exists(fileIn(approvedDir(), id))) {
            String suffix = "_" + n++;
            id = safeId(base.substring(0, Math.min(base.length(), 48 - suffix.length())) + suffix);
        }
        return id;
    }

    /** Deletes a pending entry (rejects it). Returns true if something was removed. */
    public static boolean reject(String id) {
        return delete(fileIn(pendingDir(), id));
    }

    /** Deletes an approved entry (removes it from the library). */
    public static boolean remove(String id) {
        return delete(fileIn(approvedDir(), id));
    }

    private static boolean delete(Path p) {
        try {
            return Files.deleteIfExists(p);
        } catch (IOException e) {
            return false;
        }
    }

    // ---- Description --------------------------------------------------------

    /**
     * A short "what this spell does" line — the named effects a hybrid combines, or the single base
     * effect for a plain spell.
     */
    public static String describeEffects(LibraryEntry entry) {
        if (!"hybrid".equals(entry.templateId())) {
            return SpellMakerTemplates.get(entry.templateId()).map(t -> t.displayName()).orElse(entry.templateId());
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String cid : HybridSpellTemplate.activeComponentIds(new ParamValues(entry.params()))) {
            String tid = HybridSpellTemplate.templateIdOf(cid);
            // Missing templates are still listed, marked "(missing)", so moderators can see what
            // won't load.
            String name = SpellMakerTemplates.get(tid).map(t -> t.displayName()).orElse(tid + " (missing)");
            counts.merge(name, 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        // Repeated effects collapse into one item, for example two Fireballs give "Fireball x2",
        // in first-seen order.
        counts.forEach((n, c) -> parts.add(c > 1 ? n + " x" + c : n));
        return parts.isEmpty() ? "(no effects)" : String.join(", ", parts);
    }
}

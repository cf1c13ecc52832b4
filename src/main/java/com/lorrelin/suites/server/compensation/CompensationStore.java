package com.lorrelin.suites.server.compensation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Persistencia de compensaciones (ítems pendientes por jugador).
 *
 * <p>Cada destinatario se identifica por UUID o, si no se conoce, por nick.
 * Archivos en {@code <dataFolder>/compensations/<key>.yml}.
 *
 * <p>Seguridad:
 * <ol>
 *   <li>Lista de mundos bloqueados ({@link #isWorldAllowed}).</li>
 *   <li>Key canónica: UUID para jugadores conocidos; nombre saneado para
 *       el resto. {@link #keyForUuid} y {@link #keyForNick} generan las keys.</li>
 *   <li>Migración nick → UUID ({@link #migrateNickToUuid}).</li>
 *   <li>Escritura atómica (tmp + move).</li>
 *   <li>Audit log append-only — cada ADD, CLAIM, CLEAR, MIGRATE y CHEST queda registrado.</li>
 * </ol>
 */
public final class CompensationStore {

    /** Mundos en los que no se pueden guardar ni despachar compensaciones. */
    private static final Set<String> BLOCKED_WORLD_TOKENS =
            Set.of("laboratorio", "lab", "lobby", "hub", "oneblock", "skyblock", "creative", "acid", "bskyblock");

    private final Path compensationsDir;
    private final Path auditLogFile;

    public CompensationStore(@Nonnull Path dataFolder) {
        this.compensationsDir = dataFolder.resolve("compensations");
        this.auditLogFile = dataFolder.resolve("compensations-audit.log");
    }

    // ================================================================ API de mundos

    /**
     * Devuelve {@code true} si el nombre del mundo no está vacío y no coincide
     * con ningún token bloqueado (en minúsculas).
     */
    public static boolean isWorldAllowed(@Nullable String worldName) {
        // Null or blank world names are always rejected.
        if (worldName == null || worldName.isBlank()) return false;
        String lower = worldName.toLowerCase(Locale.ROOT);
        for (String blocked : BLOCKED_WORLD_TOKENS) {
            // Bloquear si el nombre del mundo es exactamente el token,
            // empieza con el token seguido de separador, o contiene el token
            // después de un separador. Un token sin separador delante
            // (p. ej. "lab" dentro de "label") no bloquea.
            if (lower.equals(blocked)
                    || lower.startsWith(blocked + "_")
                    || lower.contains("_" + blocked)) {
                // For example, "lobby_2" and "world_lab" are blocked, while "laboratory" is
                // allowed.
                return false;
            }
        }
        return true;
    }

    // ================================================================ Key canónica

    /**
     * Key canónica por UUID: UUID en minúsculas con guiones.
     * Estable aunque el jugador cambie de nick.
     */
    @Nonnull
    public static String keyForUuid(@Nonnull UUID uuid) {
        // A UUID string has only hex digits and dashes, so it can never start with "nick_". Both
        // kinds of key can therefore share one directory.
        return uuid.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Key canónica por nick.
     * Nombre saneado a [a-z0-9_], prefijo {@code nick_} para distinguir de UUIDs.
     *
     * @throws IllegalArgumentException si el nombre queda vacío tras el saneo.
     */
    @Nonnull
    public static String keyForNick(@Nonnull String nick) {
        // Different nicks can collapse to the same key. For example, "Foo.Bar" and "foobar" both
        // become "nick_foobar".
        String safe = nick.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (safe.isEmpty()) throw new IllegalArgumentException("Nombre de jugador inválido.");
        return "nick_" + safe;
    }

    // ================================================================ API de compensaciones

    /**
     * Añade stacks a la compensación de {@code key}, agrega una nota y registra el acto en
     * el audit log.
     */
    public synchronized void addItems(
            @Nonnull String key,
            @Nonnull String targetDisplay,
            @Nonnull String actor,
            @Nonnull String reason,
            @Nonnull List<ItemStack> itemsToAdd)
            throws IOException {
        // An empty input writes no file and adds no audit line.
        if (itemsToAdd.isEmpty()) return;

        // This load, modify and save sequence is serialized only by this instance's lock.
        List<ItemStack> current = new ArrayList<>(loadItems(key));
        int added = 0;
        for (ItemStack item : itemsToAdd) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                current.add(item.clone());
                added++;
            }
        }

        List<String> notes = new ArrayList<>(loadNotes(key));
        notes.add("[" + Instant.now() + "] " + actor + " (+" + added + " stacks): " + reason);

        // The file is saved before the audit line is written. If appending the audit line throws,
        // the items are already stored.
        saveAll(key, targetDisplay, current, notes);
        appendAudit("ADD", actor, targetDisplay + " (" + key + ")", "stacks=" + added, reason);
    }

    /**
     * Carga todos los ítems guardados para {@code key}.
     * Devuelve lista vacía si no existe ninguno.
     */
    @Nonnull
    public synchronized List<ItemStack> loadItems(@Nonnull String key) {
        Path file = fileForKey(key);
        // Returns an immutable empty list, so callers copy it before adding.
        if (!Files.exists(file)) return Collections.emptyList();

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        List<?> raw = yaml.getList("items");
        if (raw == null || raw.isEmpty()) return Collections.emptyList();

        List<ItemStack> items = new ArrayList<>();
        for (Object obj : raw) {
            // Entries that are not ItemStacks, are air or have an amount of 0 or less are dropped
            // without notice.
            if (obj instanceof ItemStack stack && !stack.getType().isAir() && stack.getAmount() > 0) {
                items.add(stack.clone());
            }
        }
        return items;
    }

    /**
     * Carga las notas de auditoría de {@code key}.
     */
    @Nonnull
    public synchronized List<String> loadNotes(@Nonnull String key) {
        Path file = fileForKey(key);
        if (!Files.exists(file)) return Collections.emptyList();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file.toFile());
        return new ArrayList<>(yaml.getStringList("notes"));
    }

    /**
     * Reemplaza el inventario completo de ítems para {@code key} (usado al reclamar).
     * Si {@code remainingItems} está vacío se elimina el archivo.
     */
    public synchronized void replaceItems(
            @Nonnull String key,
            @Nonnull String targetDisplay,
            @Nonnull String actor,
            @Nonnull List<ItemStack> remainingItems,
            int claimedStacks)
            throws IOException {
        List<ItemStack> clean = new ArrayList<>();
        for (ItemStack item : remainingItems) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                clean.add(item.clone());
            }
        }

        if (clean.isEmpty()) {
            // Deleting the file also discards the notes it held.
            Files.deleteIfExists(fileForKey(key));
        } else {
            saveAll(key, targetDisplay, clean, loadNotes(key));
        }

        // No audit line is written when nothing was claimed.
        if (claimedStacks > 0) {
            appendAudit(
                    "CLAIM",
                    actor,
                    targetDisplay + " (" + key + ")",
                    "claimed_stacks=" + claimedStacks + ",remaining=" + clean.size(),
                    "reclamar");
        }
    }

    /**
     * Borra el archivo de compensación de {@code key} y devuelve cuántos stacks tenía.
     */
    public synchronized int clear(@Nonnull String key, @Nonnull String targetDisplay, @Nonnull String actor)
            throws IOException {
        // The count is read before deleting. CLEAR is logged even when there was no file and the
        // count is 0.
        int previous = loadItems(key).size();
        Files.deleteIfExists(fileForKey(key));
        appendAudit("CLEAR", actor, targetDisplay + " (" + key + ")", "cleared_stacks=" + previous, "limpiar");
        return previous;
    }

    // ================================================================ Migración nick → UUID

    /**
     * Migra la compensación guardada con la key de nick al UUID del jugador.
     *
     * @return número de stacks migrados (0 si no había pendientes).
     */
    public synchronized int migrateNickToUuid(@Nonnull String playerName, @Nonnull UUID uuid) throws IOException {
        String nickKey = keyForNick(playerName);
        Path nickFile = fileForKey(nickKey);
        if (!Files.exists(nickFile)) return 0;

        List<ItemStack> nickItems = loadItems(nickKey);
        List<String> nickNotes = loadNotes(nickKey);

        if (nickItems.isEmpty()) {
            // A nick file with no valid items is deleted without an audit line, and its notes are
            // lost.
            Files.deleteIfExists(nickFile);
            return 0;
        }

        // Fusionar con lo que ya tenga el UUID
        String uuidKey = keyForUuid(uuid);
        List<ItemStack> mergedItems = new ArrayList<>(loadItems(uuidKey));
        mergedItems.addAll(nickItems);

        List<String> mergedNotes = new ArrayList<>(loadNotes(uuidKey));
        mergedNotes.addAll(nickNotes);

        // The UUID file is written before the nick file is deleted, so if the save throws, the
        // nick file is left in place. Its target field becomes playerName.
        saveAll(uuidKey, playerName, mergedItems, mergedNotes);
        Files.deleteIfExists(nickFile);

        appendAudit(
                "MIGRATE",
                "SYSTEM",
                playerName + " (" + nickKey + " -> " + uuidKey + ")",
                "stacks=" + nickItems.size(),
                "auto-join");
        return nickItems.size();
    }

    // ================================================================ Auditoría

    /**
     * Registra en el audit log un cofre físico con {@code stacksCount} stacks en
     * {@code locationDesc}. No modifica el archivo de compensación.
     */
    public synchronized void logPhysicalChest(
            @Nonnull String actor, @Nonnull String targetDisplay, @Nonnull String locationDesc, int stacksCount, @Nonnull String reason)
            throws IOException {
        appendAudit("CHEST", actor, targetDisplay, "loc=" + locationDesc + ",stacks=" + stacksCount, reason);
    }

    // ================================================================ Internos

    private void saveAll(
            @Nonnull String key, @Nonnull String targetDisplay, @Nonnull List<ItemStack> items, @Nonnull List<String> notes)
            throws IOException {
        Files.createDirectories(compensationsDir);
        Path target = fileForKey(key);
        // The temporary file sits in the same directory as the target, so the move stays on one
        // filesystem.
        Path tmp = compensationsDir.resolve(key + ".yml.tmp");

        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("target", targetDisplay);
        yaml.set("updatedAt", Instant.now().toString());
        yaml.set("notes", notes);
        yaml.set("items", items);
        yaml.save(tmp.toFile());

        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            // Used when ATOMIC_MOVE is unsupported. The target is still replaced, but not
            // atomically.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void appendAudit(
            @Nonnull String action,
            @Nonnull String actor,
            @Nonnull String target,
            @Nonnull String details,
            @Nonnull String reason)
            throws IOException {
        Files.createDirectories(auditLogFile.getParent());
        String line = "[" + Instant.now() + "] "
                + action
                + " actor=" + sanitize(actor)
                + " target=" + sanitize(target)
                + " " + details
                + " reason=" + sanitize(reason)
                + System.lineSeparator();
        Files.writeString(
                auditLogFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Nonnull
    private static String sanitize(@Nonnull String s) {
        // Removing line breaks keeps each audit entry on a single line. The details field is
        // written without this step.
        return s.replace('\n', ' ').replace('\r', ' ').trim();
    }

    @Nonnull
    Path fileForKey(@Nonnull String key) {
        // The key is used as given. The keys from keyForUuid and keyForNick contain only
        // characters that are valid in a file name.
        return compensationsDir.resolve(key + ".yml");
    }
}

package com.lorrelin.suites.server.compensation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Resuelve identificadores de ítems y construye la lista de stacks de una
 * compensación.
 *
 * <p>La resolución de lotes usa un {@link ItemLookup} inyectado. La resolución
 * de un ítem único usa reflexión para {@code SlimefunItem.getById()} de
 * Slimefun4 y, si no lo encuentra, un material vanilla.
 *
 * <ul>
 *   <li>Resolución doble (Slimefun → vanilla) con caché de reflexión.</li>
 *   <li>Partir una cantidad grande en stacks respetando el máximo del ítem.</li>
 *   <li>Parsear un lote {@code ID:cant,ID:cant}.</li>
 * </ul>
 */
public final class CompensationItemResolver {

    private CompensationItemResolver() {}

    /**
     * Métodos de SlimefunItem resueltos por reflexión la primera vez que se
     * necesitan; quedan en {@code null} si Slimefun no está disponible.
     */
    private static volatile boolean reflectionChecked = false;
    private static volatile Method sfGetByIdMethod = null;
    private static volatile Method sfGetItemMethod = null;

    /**
     * Resuelve un ID (en mayúsculas) a una plantilla de ItemStack, o {@code null}
     * si no se reconoce.
     */
    @FunctionalInterface
    public interface ItemLookup {
        @Nullable
        ItemStack resolve(@Nonnull String idUpper);
    }

    // ------------------------------------------------------------------ lote

    /**
     * Parsea el spec {@code "ID:cant,ID:cant,…"} y devuelve un mapa ID → cantidad
     * total. IDs duplicados se fusionan.
     *
     * @throws IllegalArgumentException si {@code spec} está vacío, si alguna entrada no
     *         tiene cantidad válida, o si queda vacío al terminar.
     */
    @Nonnull
    public static Map<String, Integer> parseBatchSpec(@Nonnull String spec) {
        if (spec == null || spec.isBlank()) {
            throw new IllegalArgumentException("La lista de ítems no puede estar vacía.");
        }
        Map<String, Integer> result = new LinkedHashMap<>();
        String[] parts = spec.split(",");
        for (String rawPart : parts) {
            String part = rawPart.trim();
            // Empty pieces, such as those from "A,,B" or a trailing comma, are skipped. If every
            // piece is skipped, the empty-result check below throws.
            if (part.isEmpty()) continue;
            String id;
            int qty = 1;
            // The last colon separates the amount, so "minecraft:stone:5" gives ID
            // "minecraft:stone" with amount 5. "minecraft:stone" alone splits into ID "minecraft"
            // with amount "stone" and is rejected. With no colon at all, the amount defaults to 1.
            int sep = part.lastIndexOf(':');
            if (sep >= 0) {
                id = part.substring(0, sep).trim();
                String qtyStr = part.substring(sep + 1).trim();
                try {
                    qty = Integer.parseInt(qtyStr);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Cantidad inválida en '" + part + "'.");
                }
            } else {
                id = part;
            }
            if (id.isEmpty()) {
                throw new IllegalArgumentException("ID vacío en '" + part + "'.");
            }
            // The limit is 64 * 36 = 2304, which is 36 full stacks of 64. It is checked per entry
            // before merging, so "STONE:2000,STONE:2000" passes and totals 4000.
            if (qty <= 0 || qty > 64 * 36) {
                throw new IllegalArgumentException("Cantidad fuera de rango (1..2304) en '" + part + "'.");
            }
            // Upper-casing with Locale.ROOT merges "stone" and "STONE" into one key and matches
            // the upper-case ID that ItemLookup expects.
            String key = id.toUpperCase(Locale.ROOT);
            result.merge(key, qty, Integer::sum);
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("No se encontraron ítems válidos en el lote.");
        }
        return result;
    }

    /**
     * Convierte un mapa ID → cantidad en una lista de stacks, validándolos contra
     * {@code lookup}. Cada entrada se divide en stacks respetando el máximo del ítem.
     */
    @Nonnull
    public static List<ItemStack> resolveBatch(
            @Nonnull Map<String, Integer> spec,
            @Nonnull ItemLookup lookup) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : spec.entrySet()) {
            // One unknown ID aborts the whole batch, and no partial list is returned.
            ItemStack template = lookup.resolve(entry.getKey());
            if (template == null || template.getType().isAir()) {
                throw new IllegalArgumentException("Ítem desconocido: '" + entry.getKey() + "'.");
            }
            stacks.addAll(splitIntoStacks(template, entry.getValue()));
        }
        return stacks;
    }

    /**
     * Parte una cantidad total en stacks del material dado, respetando el máximo
     * natural del ítem (64 para la mayoría, 16 para ciertos, 1 para herramientas).
     */
    @Nonnull
    public static List<ItemStack> splitIntoStacks(@Nonnull ItemStack template, int totalAmount) {
        if (totalAmount <= 0) throw new IllegalArgumentException("La cantidad debe ser mayor a 0.");
        // Math.max keeps the step at 1 or more, so the loop always ends. For example, 150 of a
        // 64-max item gives 64, 64 and 22, and 3 of a 1-max item gives three stacks of 1.
        int maxStack = Math.max(1, template.getMaxStackSize());
        List<ItemStack> result = new ArrayList<>();
        int remaining = totalAmount;
        while (remaining > 0) {
            int count = Math.min(maxStack, remaining);
            // Each stack is a fresh clone, so every stack keeps the template's meta but has its
            // own amount.
            ItemStack copy = template.clone();
            copy.setAmount(count);
            result.add(copy);
            remaining -= count;
        }
        return result;
    }

    /**
     * Resolución simple de ítem único (server-side):
     * 1. Intenta como SlimefunItem por ID.
     * 2. Fallback a material vanilla.
     *
     * @return nuevo ItemStack con amount=1, o {@code null} si no se reconoce.
     */
    @Nullable
    public static ItemStack resolveSingle(@Nonnull String rawId) {
        // Slimefun is tried first, so a Slimefun ID wins over a vanilla material with the same
        // name.
        String id = rawId.trim().toUpperCase(Locale.ROOT);
        if (id.isEmpty()) return null;

        // Intento con Slimefun (reflexión)
        ItemStack sf = resolveSlimefun(id);
        if (sf != null) return sf;

        // Fallback vanilla
        Material mat = Material.matchMaterial(id);
        // isItem rejects materials that cannot exist as an inventory item.
        if (mat != null && mat.isItem() && !mat.isAir()) {
            return new ItemStack(mat, 1);
        }
        return null;
    }

    // ============================================================ Reflexión Slimefun

    /**
     * Usa reflexión para invocar {@code SlimefunItem.getById(String)} si Slimefun
     * está disponible en el servidor. Si no lo está, devuelve {@code null} sin
     * lanzar excepción.
     */
    @Nullable
    private static ItemStack resolveSlimefun(@Nonnull String id) {
        initReflection();
        // Both methods are required. If either could not be found, Slimefun is skipped and
        // resolution falls back to vanilla.
        if (sfGetByIdMethod == null || sfGetItemMethod == null) return null;
        try {
            Object sfItem = sfGetByIdMethod.invoke(null, id);
            if (sfItem == null) return null;
            Object raw = sfGetItemMethod.invoke(sfItem);
            if (!(raw instanceof ItemStack stack) || stack.getType().isAir()) return null;
            ItemStack clone = stack.clone();
            // Works on a clone so that setting the amount leaves the stack returned by getItem
            // untouched.
            clone.setAmount(1);
            return clone;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static void initReflection() {
        if (reflectionChecked) return;
        // The flag is set before searching, so a failed search is never retried. If no candidate
        // loads, both methods stay null for the rest of the run.
        reflectionChecked = true;
        // Buscar SlimefunItem en varios paquetes posibles
        String[] candidates = {
            "io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem",
            "com.github.lorrelin_labs.slimefun4.api.items.SlimefunItem"
        };
        // Candidates are tried in order, and the first class that has both methods is used.
        for (String clsName : candidates) {
            try {
                Class<?> cls = Class.forName(clsName);
                Method getById = cls.getMethod("getById", String.class);
                Method getItem = cls.getMethod("getItem");
                sfGetByIdMethod = getById;
                sfGetItemMethod = getItem;
                return;
            } catch (ReflectiveOperationException ignored) {}
        }
    }
}

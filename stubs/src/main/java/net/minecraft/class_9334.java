// Stand-in for Minecraft's class_9334 (DataComponentTypes): the component types WalksyLib names, each with its
// NBT form as in Minecraft's item SNBT (text is kept as its plain string).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class class_9334 {
    private static final Map<String, class_9331<?>> BY_ID = new HashMap<>();

    /**
     * The three integer components decode any numeric tag through integer with no range check.
     * Minecraft rejects a negative damage, a max_damage below 1 and a max_stack_size outside 1 to
     * 99.
     */
    public static final class_9331<Integer> field_49629 = register("damage", class_2514::new, class_9334::integer);
    public static final class_9331<Integer> field_50071 = register("max_stack_size", class_2514::new, class_9334::integer);
    public static final class_9331<Integer> field_50072 = register("max_damage", class_2514::new, class_9334::integer);
    public static final class_9331<class_9300> field_49630 = register("unbreakable",
            value -> {
                class_2487 tag = new class_2487();
                if (!value.comp_2416()) {
                    tag.method_10566("show_in_tooltip", new class_2514((byte) 0));
                }
                return tag;
            },
            (tag, registries) -> tag instanceof class_2487 compound
                    ? new class_9300(!(compound.method_10580("show_in_tooltip") instanceof class_2514 show)
                            || show.method_10702().intValue() != 0)
                    : null);
    public static final class_9331<class_2561> field_49631 = register("custom_name",
            value -> new class_2519(value.getString()), class_9334::text);
    public static final class_9331<class_9290> field_49632 = register("lore",
            value -> {
                class_2499 lines = new class_2499();
                value.comp_2400().forEach(line -> lines.add(new class_2519(line.getString())));
                return lines;
            },
            (tag, registries) -> {
                if (!(tag instanceof class_2499 list)) {
                    return null;
                }
                List<class_2561> lines = new ArrayList<>();
                for (class_2520 line : list) {
                    class_2561 text = text(line, registries);
                    if (text == null) {
                        return null;
                    }
                    lines.add(text);
                }
                return new class_9290(lines);
            });
    public static final class_9331<class_9304> field_49633 = register("enchantments",
            value -> {
                class_2487 levels = new class_2487();
                value.method_57539().forEach(entry -> entry.getKey().method_40230().ifPresent(
                        key -> levels.method_10569(key.method_29177().toString(), entry.getIntValue())));
                class_2487 tag = new class_2487();
                tag.method_10566("levels", levels);
                return tag;
            },
            class_9334::enchantments);
    public static final class_9331<class_9288> field_49622 = register("container",
            value -> value.slots.method_10707(), (tag, registries) -> new class_9288(tag.method_10707()));
    public static final class_9331<class_10192> field_54196 = register("equippable",
            value -> {
                class_2487 tag = new class_2487();
                tag.method_10566("slot", new class_2519(slotName(value.comp_3174())));
                return tag;
            },
            (tag, registries) -> {
                if (tag instanceof class_2487 compound && compound.method_10580("slot") instanceof class_2519 slot) {
                    for (class_1304 candidate : class_1304.values()) {
                        if (slotName(candidate).equals(slot.method_10714())) {
                            return new class_10192(candidate);
                        }
                    }
                }
                return null;
            });

    private class_9334() {
    }

    private static <T> class_9331<T> register(String path, Function<T, class_2520> encoder,
                                              BiFunction<class_2520, class_7225.class_7874, T> decoder) {
        class_9331<T> type = new class_9331<>("minecraft:" + path, encoder, decoder);
        BY_ID.put(type.id(), type);
        return type;
    }

    // The type for an id, with or without its namespace.
    @Nullable
    static class_9331<?> byId(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        return parsed == null ? null : BY_ID.get(parsed.toString());
    }

    @Nullable
    private static Integer integer(class_2520 tag, class_7225.class_7874 registries) {
        return tag instanceof class_2514 number ? number.method_10702().intValue() : null;
    }

    @Nullable
    private static class_2561 text(class_2520 tag, class_7225.class_7874 registries) {
        return tag instanceof class_2519 string ? class_2561.method_43470(string.method_10714()) : null;
    }

    // Accepts {levels:{id:level}} and the bare {id:level} map; null if an enchantment is unknown.
    @Nullable
    private static class_9304 enchantments(class_2520 tag, @Nullable class_7225.class_7874 registries) {
        if (!(tag instanceof class_2487 compound) || registries == null) {
            return null;
        }
        class_2487 levels = compound.method_10545("levels") ? compound.method_10562("levels") : compound;
        Optional<class_7225.class_7226<class_1887>> lookup = registries.method_46759(class_7924.field_41265);
        class_9304.class_9305 builder = new class_9304.class_9305(class_9304.field_49385);
        for (String key : levels.method_10541()) {
            class_2960 id = class_2960.method_12829(key);
            Optional<class_6880.class_6883<class_1887>> holder = id == null ? Optional.empty()
                    : lookup.flatMap(enchantments -> enchantments.method_46746(
                            class_5321.method_29179(class_7924.field_41265, id)));
            if (holder.isEmpty() || !(levels.method_10580(key) instanceof class_2514 level)) {
                return null;
            }
            builder.method_57547(holder.get(), level.method_10702().intValue());
        }
        return builder.method_57549();
    }

    private static String slotName(class_1304 slot) {
        return switch (slot) {
            case field_6173 -> "mainhand";
            case field_6171 -> "offhand";
            case field_6166 -> "feet";
            case field_6172 -> "legs";
            case field_6174 -> "chest";
            default -> "head";
        };
    }
}

// Stand-in for Minecraft's class_1799 (ItemStack): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public final class class_1799 implements class_9322 {
    public static final class_1799 field_8037 = new class_1799(null, 0); // EMPTY
    private static final int MAX_COUNT = 99;

    // CODEC: {id, count, components} as in vanilla item SNBT; the components go through ComponentChanges' codec.
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            // Only an NBT compound is accepted here, whatever ops are passed, and the components
            // tag is cast to the input type. Vanilla's codec reads the map through the given ops,
            // so it also parses JSON and other formats.
            if (!(input instanceof class_2487 tag)) {
                return DataResult.error(() -> "Not a map: " + input);
            }
            class_2960 id = tag.method_10580("id") instanceof class_2519 string
                    ? class_2960.method_12829(string.method_10714()) : null;
            // An id string with a character outside [a-z0-9_.-] (or / in the path) also ends here
            // with the missing-id message. Vanilla reports it as an invalid resource location
            // instead.
            if (id == null) {
                return DataResult.error(() -> "No key id in MapLike[" + tag + "]");
            }
            Optional<class_6880.class_6883<class_1792>> item = class_7923.field_41178.method_10223(id);
            if (item.isEmpty()) {
                return DataResult.error(
                        () -> "Unknown registry key in ResourceKey[minecraft:root / minecraft:item]: " + id);
            }
            if (item.get().comp_349() == class_1802.field_8162) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            int count = 1;
            if (tag.method_10545("count")) {
                if (!(tag.method_10580("count") instanceof class_2514 number)) {
                    return DataResult.error(() -> "Not a number: " + tag.method_10580("count"));
                }
                count = number.method_10702().intValue();
                if (count < 1 || count > MAX_COUNT) {
                    int bad = count;
                    return DataResult.error(() -> "Value must be within range [1;" + MAX_COUNT + "]: " + bad);
                }
            }
            class_1799 stack = new class_1799(item.get().comp_349(), count);
            if (tag.method_10545("components")) {
                DataResult<class_9326> changes = class_9326.field_49589.parse(ops, (T) tag.method_10580("components"));
                if (changes.isError()) {
                    return DataResult.error(() -> changes.error().get().message());
                }
                stack.method_57366(changes.result().get());
            }
            return DataResult.success(stack);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            class_2487 tag = new class_2487();
            tag.method_10566("id", new class_2519(String.valueOf(class_7923.field_41178.method_10221(stack.item))));
            tag.method_10569("count", stack.count);
            if (!stack.changes.isEmpty()) {
                DataResult<T> components = class_9326.field_49589.encodeStart(ops, new class_9326(stack.changes));
                if (components.isError()) {
                    return components;
                }
                tag.method_10566("components", (class_2520) components.result().get());
            }
            // The game's only ops are NBT ops (class_2509, or class_6903 over it).
            return DataResult.success((T) tag);
        }
    };

    @Nullable
    private final class_1792 item;
    private final int count;
    // What this stack changes from its item's default components; an empty value removes the default.
    private final Map<class_9331<?>, Optional<?>> changes = new LinkedHashMap<>();
    private final class_9323 components = new class_9323() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T method_57829(class_9331<? extends T> type) {
            Optional<?> changed = class_1799.this.changes.get(type);
            if (changed != null) {
                return (T) changed.orElse(null);
            }
            return class_1799.this.item == null ? null : class_1799.this.item.method_57347().method_57829(type);
        }
    };

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(@Nullable class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    @Override
    public class_9323 method_57353() {
        return this.components;
    }

    // isEmpty
    public boolean method_7960() {
        return this.item == null || this.item == class_1802.field_8162 || this.count <= 0;
    }

    // getItem
    public class_1792 method_7909() {
        return this.method_7960() ? class_1802.field_8162 : this.item;
    }

    // getCount
    public int method_7947() {
        return this.method_7960() ? 0 : this.count;
    }

    // getDamage: the damage component, kept within the item's durability.
    public int method_7919() {
        Integer damage = this.method_57824(class_9334.field_49629);
        Integer maxDamage = this.method_57824(class_9334.field_50072);
        return Math.max(0, Math.min(damage == null ? 0 : damage, maxDamage == null ? 0 : maxDamage));
    }

    // getMaxUseTime
    public int method_7935(class_1309 user) {
        return this.method_7909().method_7881(this, user);
    }

    // isIn: the stand-in game loads no item tags, so no stack is in any.
    public boolean method_31573(class_6862<class_1792> tag) {
        return false;
    }

    // isOf
    public boolean method_31574(class_1792 item) {
        return this.method_7909() == item;
    }

    // set: returns the previous value; setting the item's default drops the change.
    @Nullable
    public <T> T method_57379(class_9331<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) this.components.method_57829(type);
        Object base = this.item == null ? null : this.item.method_57347().method_57829(type);
        if (Objects.equals(base, value)) {
            this.changes.remove(type);
        } else {
            this.changes.put(type, Optional.ofNullable(value));
        }
        return previous;
    }

    // applyUnvalidatedChanges
    public void method_57366(class_9326 changes) {
        for (Map.Entry<class_9331<?>, Optional<?>> change : changes.entrySet()) {
            @SuppressWarnings("unchecked")
            class_9331<Object> type = (class_9331<Object>) change.getKey();
            this.method_57379(type, change.getValue().orElse(null));
        }
    }

    // getEnchantments
    public class_9304 method_58657() {
        class_9304 enchantments = this.method_57824(class_9334.field_49633);
        return enchantments == null ? class_9304.field_49385 : enchantments;
    }

    @Override
    public String toString() {
        return this.method_7947() + " " + this.method_7909();
    }
}

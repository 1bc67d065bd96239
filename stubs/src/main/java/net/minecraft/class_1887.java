// Stand-in for Minecraft's class_1887 (Enchantment): only the members WalksyLib calls.
package net.minecraft;

/**
 * Unlike vanilla's Enchantment record, which keeps the max level and supported items inside a
 * nested definition and also carries an effects map, this stub stores the max level and supported
 * items directly and has no effects.
 */
public final class class_1887 {
    private final class_2561 description;
    private final int maxLevel;
    private final class_6885<class_1792> supportedItems;
    private final class_6885<class_1887> exclusiveSet;

    public class_1887(class_2561 description, int maxLevel, class_6885<class_1792> supportedItems,
                      class_6885<class_1887> exclusiveSet) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.supportedItems = supportedItems;
        this.exclusiveSet = exclusiveSet;
    }

    // description
    public class_2561 comp_2686() {
        return this.description;
    }

    // exclusiveSet
    public class_6885<class_1887> comp_2688() {
        return this.exclusiveSet;
    }

    // getMaxLevel
    public int method_8183() {
        return this.maxLevel;
    }

    // canBeCombined: different enchantments, neither in the other's exclusive set.
    public static boolean method_60033(class_6880<class_1887> first, class_6880<class_1887> second) {
        return !first.equals(second) && !contains(first.comp_349().exclusiveSet, second)
                && !contains(second.comp_349().exclusiveSet, first);
    }

    // isSupportedItem
    public boolean method_60046(class_1799 stack) {
        for (class_6880<class_1792> item : checkBound(this.supportedItems)) {
            if (item.comp_349() == stack.method_7909()) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(class_6885<class_1887> set, class_6880<class_1887> entry) {
        for (class_6880<class_1887> member : checkBound(set)) {
            if (member.equals(entry) || member.method_40230().equals(entry.method_40230())) {
                return true;
            }
        }
        return false;
    }

    // Reading a tag before tag data is applied fails, as in vanilla.
    private static <T> class_6885<T> checkBound(class_6885<T> set) {
        if (!set.method_62680()) {
            throw new IllegalStateException("Trying to access unbound tag '" + set.method_45925().orElse(null) + "'");
        }
        return set;
    }
}

package main.walksy.lib.api.config.option;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.utils.EnumNames;
import main.walksy.lib.core.utils.log.InternalLog;

// Records every change of an option's value in the session's change log (the Logs page).
public final class OptionChangeLogger {

    private int suppressed;
    // The option of the last entry and its value before the first of its consecutive changes.
    private Option<?> last;
    private String firstWas;

    // Runs the action without logging, e.g. while a file is being loaded.
    public void suppress(Runnable action) {
        suppressed++;
        try {
            action.run();
        } finally {
            suppressed--;
        }
    }

    public void log(Option<?> option, Object from, Object to) {
        Category category = option.category;
        // Options outside a named category (e.g. editor-only toggles) are not settings.
        if (suppressed > 0 || category == null || category.name().isEmpty() || Objects.equals(from, to)) {
            return;
        }
        String where = option.groupName == null || option.groupName.isEmpty()
                ? category.name() : category.name() + " > " + option.groupName;
        String time = String.format("%tT", LocalTime.now());
        // Consecutive changes of one option (e.g. the steps of a slider drag) fold into one entry.
        boolean fold = option == last;
        if (!fold) {
            last = option;
            firstWas = describe(from);
        }
        WalksyLib.getLogger().change(new InternalLog(option.getName() + ": " + describe(to),
                "[" + time + "] " + where + " (was " + firstWas + ")", category.isLibrary()), fold);
    }

    private static String describe(Object value) {
        return switch (value) {
            case null -> "none";
            case Boolean on -> on ? "On" : "Off";
            case Enum<?> constant -> EnumNames.pretty(constant);
            case WLColor color -> String.format("#%08X", color.getRGB());
            case Double number -> round(number);
            case Float number -> round(number);
            case List<?> list -> list.isEmpty() ? "empty" : list.stream().map(String::valueOf).collect(Collectors.joining(", "));
            default -> String.valueOf(value);
        };
    }

    // Slider values such as 0.30000000000000004 are shown as 0.3.
    private static String round(double value) {
        return new BigDecimal(value).round(new MathContext(4)).stripTrailingZeros().toPlainString();
    }
}

/*
 * Supplies popover colours as ARGB ints, reading the active Theme on every call. Because of this,
 * the one shared instance follows theme changes without being rebuilt. Most methods return a Theme
 * colour unchanged. The selected row fill and the scrollbar apply an alpha to a base colour.
 */
package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.utils.ColorUtils;

/**
 * The colours of popover content. The default follows the active {@link Theme}, resolved per call.
 */
public final class PopoverStyle {

    /**
     * The instance returned by getDefault. The private constructor means no other instance is
     * created outside this class.
     */
    private static final PopoverStyle DEFAULT = new PopoverStyle();

    private PopoverStyle() {
    }

    public static PopoverStyle getDefault() {
        return DEFAULT;
    }

    public int title() { return Theme.get().label(); }
    public int label() { return Theme.get().label(); }
    public int secondaryLabel() { return Theme.get().secondaryLabel(); }
    public int tertiaryLabel() { return Theme.get().tertiaryLabel(); }
    public int selectedLabel() { return Theme.get().accent(); }
    public int accent() { return Theme.get().accent(); }
    public int destructive() { return Theme.get().destructive(); }
    public int separator() { return Theme.get().separator(); }
    public int emptyMessage() { return Theme.get().secondaryLabel(); }
    public int rowHoverFill() { return Theme.get().hoverFillArgb(); }
    /**
     * The accent colour at the theme's selected-row alpha: 0.18 in the light theme and 0.28 in the
     * dark one.
     */
    public int selectedRowFill() { return ColorUtils.withAlpha(Theme.get().accent(), Theme.get().selectedRowTintAlpha()); }

    /** The scrollbar thumb: brighter while dragged. */
    public int scrollbar(boolean dragging) {
        // The label colour at 0.5 alpha while dragged and 0.3 otherwise, so a dark-theme thumb is
        // white at half opacity during a drag.
        return ColorUtils.withAlpha(Theme.get().label(), dragging ? 0.5f : 0.3f);
    }
}

// Stand-in for Minecraft's class_350 (EntryListWidget): only the members WalksyLib calls.
// Mod Menu's list builds on it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {
    /**
     * A fixed width for every row; Minecraft reads it from getRowWidth(), which subclasses can
     * override and which gives 220 by default.
     */
    private static final int ROW_WIDTH = 220;

    protected final int field_22741; // itemHeight
    private final List<E> children = new ArrayList<>();
    @Nullable
    private E selected;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.field_22741 = itemHeight;
    }

    // addEntry
    protected int method_25321(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    // children
    public final List<E> method_25396() {
        return this.children;
    }

    // getSelectedOrNull
    @Nullable
    public E method_25334() {
        return this.selected;
    }

    // setSelected
    public void method_25313(@Nullable E entry) {
        this.selected = entry;
    }

    // isSelectedEntry
    protected boolean method_25332(int index) {
        return Objects.equals(this.selected, this.children.get(index));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25311(context, mouseX, mouseY, delta);
    }

    // renderList: lays the rows out top to bottom and has each entry draw itself.
    protected void method_25311(class_332 context, int mouseX, int mouseY, float delta) {
        int left = this.method_46426() + this.method_25368() / 2 - ROW_WIDTH / 2;
        for (int i = 0; i < this.children.size(); i++) {
            // Rows here never scroll and are never clipped; Minecraft subtracts the scroll amount
            // from each row's top and draws only the rows inside the list's bounds.
            int top = this.method_46427() + 4 + i * this.field_22741;
            boolean hovered = mouseX >= left && mouseX < left + ROW_WIDTH && mouseY >= top
                    && mouseY < top + this.field_22741;
            this.children.get(i).method_25343(context, i, top, left, ROW_WIDTH, this.field_22741 - 4, mouseX, mouseY,
                    hovered, delta);
        }
    }

    // mouseClicked: the row under the mouse, laid out as renderList lays it, takes the click.
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int left = this.method_46426() + this.method_25368() / 2 - ROW_WIDTH / 2;
        int index = (int) Math.floor((mouseY - this.method_46427() - 4) / this.field_22741);
        return this.method_25405(mouseX, mouseY) && mouseX >= left && mouseX < left + ROW_WIDTH && index >= 0
                && index < this.children.size() && this.children.get(index).method_25402(mouseX, mouseY, button);
    }

    @Override
    protected void method_47399(class_6382 builder) {
    }

    // Stand-in for EntryListWidget.Entry.
    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        private boolean focused;

        // render: one row of the list.
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                 int mouseX, int mouseY, boolean hovered, float tickDelta) {
        }

        @Override
        public void method_25365(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean method_25370() {
            return this.focused;
        }
    }
}

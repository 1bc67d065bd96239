// Stand-in for Minecraft's class_4280 (AlwaysSelectedEntryListWidget): only the types Mod Menu's list builds on.
package net.minecraft;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
    protected class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    // Stand-in for class_4280.class_4281 (AlwaysSelectedEntryListWidget.Entry).
    public abstract static class class_4281<E extends class_4281<E>> extends class_350.class_351<E> {
    }
}

package main.walksy.lib.core.platform;

import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;

/**
 * TinyFileDialogs is a shared facility used to open a native file dialog.
 */
public final class TinyFileDialogs {
    private TinyFileDialogs() {}

    /**
     * Shows a native open-file dialog on a background thread and hands the picked path
     * to {@code onPicked} on the client thread; nothing is called if the dialog is cancelled.
     */
    public static void openFile(String title, String[] patterns, String description, Consumer<String> onPicked) {
        class_1041 window = class_310.method_1551().method_22683();
        long handle = window.method_4490();
        boolean fullscreen = window.method_4498();
        // Keep a fullscreen window from minimizing while the dialog has focus.
        if (fullscreen) GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_FALSE);

        Thread thread = new Thread(() -> {
            String picked;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = stack.mallocPointer(patterns.length);
                for (String pattern : patterns) filters.put(stack.UTF8(pattern));
                filters.flip();
                picked = org.lwjgl.util.tinyfd.TinyFileDialogs.tinyfd_openFileDialog(title, null, filters, description, false);
            }
            class_310.method_1551().execute(() -> {
                if (fullscreen) GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, GLFW.GLFW_TRUE);
                GLFW.glfwFocusWindow(handle);
                if (picked != null) onPicked.accept(picked);
            });
        }, "walksylib-file-dialog");
        thread.setDaemon(true);
        thread.start();
    }
}

// Stand-in for Minecraft's class_1041 (Window): a hidden GLFW window with an OpenGL 3.3 core context, and the GUI
// scale vanilla picks for its size.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public final class class_1041 implements AutoCloseable {
    private final long field_5187;
    private final int framebufferWidth;
    private final int framebufferHeight;
    private final double scaleFactor;

    public class_1041(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("Failed to initialize GLFW");
        GLFW.glfwDefaultWindowHints();
        // The window stays hidden, where vanilla's window is shown.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        this.field_5187 = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (this.field_5187 == 0L) throw new IllegalStateException("Failed to create the GLFW window");
        GLFW.glfwMakeContextCurrent(this.field_5187);
        GL.createCapabilities();
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(this.field_5187, w, h);
        this.framebufferWidth = w[0];
        this.framebufferHeight = h[0];
        // Vanilla's automatic GUI scale: the largest that keeps at least 320x240 scaled pixels.
        int scale = 1;
        while (this.framebufferWidth / (scale + 1) >= 320 && this.framebufferHeight / (scale + 1) >= 240) scale++;
        // Fixed when the window is made, where vanilla recomputes it from the GUI scale option and
        // on resize.
        this.scaleFactor = scale;
    }

    public long method_4490() {
        return this.field_5187;
    }

    public int method_4489() {
        return this.framebufferWidth;
    }

    public int method_4506() {
        return this.framebufferHeight;
    }

    public double method_4495() {
        return this.scaleFactor;
    }

    public int method_4486() {
        return (int) Math.ceil(this.framebufferWidth / this.scaleFactor);
    }

    public int method_4502() {
        return (int) Math.ceil(this.framebufferHeight / this.scaleFactor);
    }

    /**
     * Always false, where vanilla's Window reports its current fullscreen state.
     */
    public boolean method_4498() {
        return false;
    }

    @Override
    public void close() {
        GLFW.glfwDestroyWindow(this.field_5187);
        GLFW.glfwTerminate();
    }
}

// Stand-in for Minecraft's class_9919 (InactivityFpsLimiter): input calls onInput; the stand-in never throttles frames.
package net.minecraft;

public class class_9919 {
    // onInput: the point in key and mouse handling where WalksyLib's input hooks run.
    public void method_61939() {
    }
}

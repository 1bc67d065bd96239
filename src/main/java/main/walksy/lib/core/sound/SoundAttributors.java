/*
 * Holds a list of SoundAttributor instances and forwards sound events, ticks and clears to each,
 * in registration order. The copy-on-write list lets an attributor register or unregister others
 * during one of these loops: the running loop walks a snapshot and sees the change only on the
 * next call.
 */
package main.walksy.lib.core.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import main.walksy.lib.api.sound.SoundAttributor;

import net.minecraft.class_243;
import net.minecraft.class_3414;
import net.minecraft.class_6880;

import org.jetbrains.annotations.NotNull;

public final class SoundAttributors {

    private final List<SoundAttributor<?>> attributors = new CopyOnWriteArrayList<>();

    public void register(@NotNull SoundAttributor<?> attributor) {
        // Duplicates are judged by equals, so registering the same attributor twice still gives
        // one callback per event.
        if (!this.attributors.contains(attributor)) {
            this.attributors.add(attributor);
        }
    }

    public void unregister(@NotNull SoundAttributor<?> attributor) {
        this.attributors.remove(attributor);
    }

    public void onSound(@NotNull class_6880<class_3414> soundEvent, double x, double y, double z) {
        // A single position object is built and shared by every attributor for this event.
        var position = new class_243(x, y, z);
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.onSound(soundEvent, position);
        }
    }

    public void tick() {
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.tick();
        }
    }

    public void clear() {
        for (SoundAttributor<?> attributor : this.attributors) {
            attributor.clear();
        }
    }
}

/*
 * Holds the frames of a looping pixel animation together with its playback clock. `tick`, called
 * once per client tick, counts ticks and moves `currentFrame` on when the count reaches the frame
 * duration; `getCurrentFrame` returns the frame to draw. `copy` duplicates every frame as well as
 * the clock. `equals` and `hashCode` leave out `currentFrame` and `ticks`, so the playback
 * position never makes two values differ.
 */
package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

// Frames of pixel art played in a loop: a frame shows for (21 - speed) ticks, each cell
// drawn `size` pixels wide.
public final class PixelGridAnimation implements CopyableValue<PixelGridAnimation> {

    private static final int MAX_SPEED = 20;

    private final List<PixelGrid> frames = new ArrayList<>();
    private int animationSpeed = 15;
    private float size = 4.0F;
    private int currentFrame;
    private int ticks;

    /** One blank frame at the default resolution. */
    public PixelGridAnimation() {
        frames.add(PixelGrid.create(PixelGrid.DEFAULT_RESOLUTION).build());
    }

    @Override
    public PixelGridAnimation copy() {
        PixelGridAnimation copy = new PixelGridAnimation();
        // Drops the constructor's blank frame so the copy holds exactly this animation's frames,
        // each copied on its own.
        copy.frames.clear();
        frames.forEach(frame -> copy.frames.add(frame.copy()));
        copy.animationSpeed = animationSpeed;
        copy.size = size;
        copy.currentFrame = currentFrame;
        copy.ticks = ticks;
        return copy;
    }

    /** Advances the playback clock by one client tick. */
    public void tick() {
        // A frame lasts MAX_SPEED + 1 - animationSpeed ticks. At the default speed 15 the frame
        // changes on every 6th call; at speed 20, on every call. With no frames the clock does not
        // move.
        if (frames.isEmpty() || ++ticks < MAX_SPEED + 1 - animationSpeed) {
            return;
        }
        ticks = 0;
        // Wraps to the first frame after the last, so three frames play 0, 1, 2, 0.
        currentFrame = (currentFrame + 1) % frames.size();
    }

    /** The live list of frames. */
    public List<PixelGrid> getFrames() {
        return frames;
    }

    public PixelGrid getFrame(int index) {
        return index >= 0 && index < frames.size() ? frames.get(index) : null;
    }

    public PixelGrid getCurrentFrame() {
        // The modulo keeps the index valid after frames are removed. For example, currentFrame 4
        // with 3 frames left shows frame 1.
        return frames.isEmpty() ? null : frames.get(currentFrame % frames.size());
    }

    public void addFrame(PixelGrid frame) {
        frames.add(frame);
    }

    public void removeFrame(int index) {
        frames.remove(index);
    }

    public int getAnimationSpeed() {
        return animationSpeed;
    }

    public void setAnimationSpeed(int speed) {
        this.animationSpeed = speed;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof PixelGridAnimation animation
                && frames.equals(animation.frames) && animationSpeed == animation.animationSpeed
                && size == animation.size;
    }

    @Override
    public int hashCode() {
        return Objects.hash(frames, animationSpeed, size);
    }
}

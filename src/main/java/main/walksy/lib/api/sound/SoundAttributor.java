package main.walksy.lib.api.sound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

/**
 * Attributes heard sounds to players whose state was recently recorded: the nearest recorded player within the
 * radius wins. When no recorded player matches, an optional fallback names the nearest player instead.
 *
 * <p>Recording is explicit: call {@link #record} with a player to store their current position and some data.
 * Each record is kept for {@link Builder#expireAfterTicks(int)} ticks and answers for at most one sound.
 */
public final class SoundAttributor<T> {

    private record Entry<T>(class_243 position, int tick, @Nullable T data) {
    }

    /** One recorded player, as returned by {@link #candidates()}. */
    public record Candidate<T>(class_1657 player, class_243 recordedPosition, int ageTicks, @Nullable T data) {}

    /** Describes one successful attribution, handed to {@link Builder#onAttributed}. */
    public record Attribution<T>(class_1657 player, @Nullable T data, class_6880<class_3414> sound,
                                 class_243 soundPosition, double distanceSq, boolean fallback) {}

    public record SoundHeard(class_6880<class_3414> sound, class_243 position) {

        /** Nearest player to the sound (including the local player -- filter them out yourself if unwanted). */
        @Nullable
        public class_1657 nearestPlayer(Predicate<class_1657> filter) {
            return nearestPlayer(filter, Double.POSITIVE_INFINITY);
        }

        @Nullable
        public class_1657 nearestPlayer(Predicate<class_1657> filter, double maxDistanceSq) {
            class_638 level = class_310.method_1551().field_1687;
            if (level == null) return null;
            class_1657 nearest = null;
            double nearestDistSq = maxDistanceSq;
            for (class_1657 player : level.method_18456()) {
                double distSq = player.method_19538().method_1025(position);
                if (distSq <= nearestDistSq && filter.test(player)) {
                    nearest = player;
                    nearestDistSq = distSq;
                }
            }
            return nearest;
        }
    }

    private final Predicate<class_6880<class_3414>> sounds;
    private final double radiusSq;
    private final int expireAfterTicks;
    private final BiPredicate<class_1657, T> candidateFilter;
    private final @Nullable Predicate<SoundHeard> intercept;
    private final @Nullable Predicate<class_1657> fallback;
    private final Consumer<Attribution<T>> onAttributed;

    private final Map<UUID, Entry<T>> entries = new HashMap<>();
    private int currentTick;

    private SoundAttributor(Builder<T> builder) {
        this.sounds = builder.sounds;
        this.radiusSq = builder.radius * builder.radius;
        this.expireAfterTicks = builder.expireAfterTicks;
        this.candidateFilter = builder.candidateFilter;
        this.intercept = builder.intercept;
        this.fallback = builder.fallback;
        this.onAttributed = builder.onAttributed;
    }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    /** Records {@code player}'s current position and {@code data} for matching sounds. */
    public void record(class_1657 player, @Nullable T data) {
        entries.put(player.method_5667(), new Entry<>(player.method_19538(), currentTick, data));
    }

    public boolean isRecorded(@Nullable class_1657 player) {
        return player != null && entries.containsKey(player.method_5667());
    }

    /** Forgets a player's recorded entry. */
    public void forget(@Nullable class_1657 player) {
        if (player != null) entries.remove(player.method_5667());
    }

    /**
     * The recorded players still present in the level, with their recorded position, age in ticks and data.
     */
    public List<Candidate<T>> candidates() {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return List.of();
        List<Candidate<T>> out = new ArrayList<>(entries.size());
        for (Map.Entry<UUID, Entry<T>> entry : entries.entrySet()) {
            class_1657 player = level.method_18470(entry.getKey());
            if (player == null) continue;
            Entry<T> value = entry.getValue();
            out.add(new Candidate<>(player, value.position(), currentTick - value.tick(), value.data()));
        }
        return out;
    }

    /** Advances the tick counter and drops expired entries. */
    public void tick() {
        currentTick++;
        entries.values().removeIf(this::isExpired);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Attributes a sound played at {@code position} to the nearest matching recorded player, or to the nearest
     * player accepted by the fallback when none matches.
     */
    public void onSound(class_6880<class_3414> sound, class_243 position) {
        if (!sounds.test(sound)) return;
        class_310 client = class_310.method_1551();
        class_638 level = client.field_1687;
        if (level == null) return;
        SoundHeard heard = new SoundHeard(sound, position);
        if (intercept != null && intercept.test(heard)) return;

        UUID bestId = null;
        class_1657 best = null;
        T bestData = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (Map.Entry<UUID, Entry<T>> entry : entries.entrySet()) {
            Entry<T> value = entry.getValue();
            if (isExpired(value)) continue;
            class_1657 player = level.method_18470(entry.getKey());
            if (player == null || !candidateFilter.test(player, value.data())) continue;
            // Closest of the recorded and the current position.
            double distSq = Math.min(player.method_19538().method_1025(position), value.position().method_1025(position));
            if (distSq <= radiusSq && (distSq < bestDistSq || (distSq == bestDistSq && player == client.field_1724))) {
                // The local player wins distance ties.
                bestDistSq = distSq;
                best = player;
                bestData = value.data();
                bestId = entry.getKey();
            }
        }
        if (best != null) {
            onAttributed.accept(new Attribution<>(best, bestData, sound, position, bestDistSq, false));
            // Each record answers for one sound only.
            entries.remove(bestId);
            return;
        }

        if (fallback == null) return;
        class_1657 nearest = heard.nearestPlayer(p -> true, radiusSq);
        if (nearest != null && fallback.test(nearest)) {
            onAttributed.accept(new Attribution<>(nearest, null, sound, position,
                    nearest.method_19538().method_1025(position), true));
        }
    }

    private boolean isExpired(Entry<T> entry) {
        return currentTick - entry.tick() > expireAfterTicks;
    }

    public static final class Builder<T> {

        private Predicate<class_6880<class_3414>> sounds = s -> false;
        private double radius = 6.0;
        private int expireAfterTicks = 20;
        private BiPredicate<class_1657, T> candidateFilter = (p, d) -> true;
        private @Nullable Predicate<SoundHeard> intercept;
        private @Nullable Predicate<class_1657> fallback;
        private Consumer<Attribution<T>> onAttributed = a -> {};

        private Builder() {}

        @SafeVarargs
        public final Builder<T> sounds(class_6880<class_3414>... sounds) {
            Set<class_6880<class_3414>> wanted = Set.of(sounds);
            this.sounds = wanted::contains;
            return this;
        }

        public Builder<T> sounds(Predicate<class_6880<class_3414>> matcher) {
            this.sounds = Objects.requireNonNull(matcher, "matcher");
            return this;
        }

        public Builder<T> radius(double blocks) {
            this.radius = Math.max(0.0, blocks);
            return this;
        }

        public Builder<T> expireAfterTicks(int ticks) {
            this.expireAfterTicks = Math.max(0, ticks);
            return this;
        }

        /** A recorded player must satisfy this to be matched. Runs before any distance consideration. */
        public Builder<T> candidateFilter(BiPredicate<class_1657, T> filter) {
            this.candidateFilter = Objects.requireNonNull(filter, "filter");
            return this;
        }

        /** Runs before matching; returning true suppresses the sound altogether. */
        public Builder<T> intercept(Predicate<SoundHeard> intercept) {
            this.intercept = intercept;
            return this;
        }

        /** When no recorded player matches, the nearest player within the radius is attributed if it passes this filter. */
        public Builder<T> fallbackToNearest(Predicate<class_1657> accept) {
            this.fallback = accept;
            return this;
        }

        public Builder<T> onAttributed(Consumer<Attribution<T>> onAttributed) {
            this.onAttributed = Objects.requireNonNull(onAttributed, "onAttributed");
            return this;
        }

        public SoundAttributor<T> build() {
            return new SoundAttributor<>(this);
        }

        public SoundAttributor<T> register() {
            SoundAttributor<T> attributor = build();
            WalksyLib.getInstance().getSoundAttributors().register(attributor);
            return attributor;
        }
    }
}

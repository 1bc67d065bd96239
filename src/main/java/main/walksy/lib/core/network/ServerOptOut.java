package main.walksy.lib.core.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a mod lets a server switch off: the whole mod and/or named features. A mod supplies one
 * through its {@code walksylib} entrypoint, keeps it, and checks {@link #isModDisabled()} and
 * {@link #isFeatureDisabled(String)} before doing the switchable thing. The server's switches hold
 * until it lifts them or the player leaves.
 */
public final class ServerOptOut {

    private final boolean wholeMod;
    private final List<String> features;
    private String modReason;
    private final Map<String, String> featureReasons = new HashMap<>();

    public ServerOptOut(boolean wholeMod, List<String> features) {
        this.wholeMod = wholeMod;
        this.features = List.copyOf(features);
    }

    public boolean allowsWholeMod() {
        return wholeMod;
    }

    public List<String> features() {
        return features;
    }

    public boolean isModDisabled() {
        return modReason != null;
    }

    /** The server's reason for switching the mod off; empty when it gave none or the mod is on. */
    public String modReason() {
        return modReason == null ? "" : modReason;
    }

    public boolean isFeatureDisabled(String feature) {
        return featureReasons.containsKey(feature);
    }

    public String featureReason(String feature) {
        return featureReasons.getOrDefault(feature, "");
    }

    // Only what the mod declared can be switched off.
    void disableMod(String reason) {
        if (wholeMod) this.modReason = reason;
    }

    void disableFeature(String feature, String reason) {
        if (features.contains(feature)) featureReasons.put(feature, reason);
    }

    /** Lifts one feature, or the whole-mod switch for a blank feature. */
    void lift(String feature) {
        if (feature.isBlank()) {
            this.modReason = null;
        } else {
            featureReasons.remove(feature);
        }
    }

    void clear() {
        this.modReason = null;
        featureReasons.clear();
    }
}

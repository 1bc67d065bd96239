package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.WLKeys;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * A key binding that either wraps a vanilla {@link class_304} or is a local binding tracked by WalksyLib itself.
 * <p>
 * Local bindings keep their own key and only react to key presses while no screen is open.
 */
public final class WLKeyMapping
{

    /**
     * This holds mappings made through createLocal, in creation order. handleLocalKey updates
     * every one bound to the pressed key. Detached mappings are never added.
     */
    private static final List<WLKeyMapping> LOCAL_INSTANCES = new ArrayList<>();

    /**
     * Mappings created before the library instance exists.
     * <p>
     * Drained by
     * {@link #attachPending()}.
     */
    private static final List<WLKeyMapping> PENDING = new ArrayList<>();

    //region instance

    private final boolean vanilla;

    /**
     * The keybind name; vanilla mappings read it from the wrapped mapping instead.
     */
    private final String name;

    /**
     * The translation key for the category header.
     */
    private final String category;

    /* Vanilla wraps a real keymapping, so everything delegates to it. Local has no keymapping, so it keeps the key itself. */
    private final class_304 keyMapping;
    /**
     * Both key fields are null for vanilla mappings, and every read of the local key sits behind a
     * vanilla check.
     */
    private final class_3675.class_306 localDefaultKey;
    private class_3675.class_306 localKey;

    private boolean localDown;
    /**
     * This is set on each press and cleared by consumeClick, so several presses before one consume
     * count as a single click.
     */
    private boolean localClickPending;

    //endregion
    
    // Creates either a vanilla mapping registered with the game or a local one tracked here.

    private WLKeyMapping(String name, int defaultKey, String category, boolean vanilla) {
        this.name = name;
        this.category = category;
        this.vanilla = vanilla;
        if (vanilla) {
            this.keyMapping = WLKeys.register(name, defaultKey, category);
            this.localDefaultKey = null;
        } else {
            this.keyMapping = null;
            // defaultKey is always treated as a keyboard key code, never a mouse button.
            this.localDefaultKey = WLKeys.keyboardKey(defaultKey);
            this.localKey = this.localDefaultKey;
            LOCAL_INSTANCES.add(this);
        }

		// Registers with the key-bind manager now, or once the library exists
        attach(this);
    }
    
    /**
     * A local mapping bound to {@code detachedKey} that is not tracked or registered anywhere.
     */
    private WLKeyMapping(class_3675.class_306 detachedKey) {
        // Name and category stay null and attach is never called. The key-bind manager never sees
        // this mapping, and it is not in LOCAL_INSTANCES.
        this.name = null;
        this.category = null;
        this.vanilla = false;
        this.keyMapping = null;
        this.localDefaultKey = detachedKey;
        this.localKey = detachedKey;
    }

    public static WLKeyMapping create(String name, int defaultKey, String category) {
        return new WLKeyMapping(name, defaultKey, category, true);
    }

    public static WLKeyMapping createLocal(String name, int defaultKey, String category) {
        return new WLKeyMapping(name, defaultKey, category, false);
    }

    /**
     * A local wrapper around {@code key} that is neither added to the local key list nor registered with the
     * key-bind manager, so it never receives key events.
     */
    public static WLKeyMapping detached(class_3675.class_306 key) {
        return new WLKeyMapping(key);
    }

    //region Registry

    /**
     * Registers every pending key mapping.
     */
    public static void attachPending() {
        if (PENDING.isEmpty()) {return;}
        // PENDING is copied and cleared first, so it is already empty while register runs and the
        // loop never walks a list being changed. The library instance must exist here.
        List<WLKeyMapping> waiting = List.copyOf(PENDING);
        PENDING.clear();
        for (WLKeyMapping keymapping : waiting) {WalksyLib.getInstance().getKeyBinds().register(keymapping);}
    }

    /**
     * Registers {@code keymapping} with the library right away if it exists, or parks it for
     * {@link #attachPending()} otherwise.
     */
    private static void attach(WLKeyMapping keymapping) {
        WalksyLib lib = WalksyLib.getInstanceOrNull();
        if (lib == null) {PENDING.add(keymapping);} else {lib.getKeyBinds().register(keymapping);}
    }
    
    /**
     * Updates the held and click state of the local mappings bound to the given key. Returns right away when there
     * are no local mappings, or when a screen is open and the event is not a release.
     */
    public static void handleLocalKey(int code, int action, int scancode) {
        // Releases still get through while a screen is open, so a key held when a screen opens
        // does not stay down after it is let go.
        if (LOCAL_INSTANCES.isEmpty() || (WLClient.screen() != null && action != GLFW.GLFW_RELEASE)) {return;}

        class_3675.class_306 pressed = WLKeys.keyOf(code, scancode);
        for (WLKeyMapping keymapping : LOCAL_INSTANCES) {
            // Unbound mappings are skipped so the unbound key itself never fires them. Several
            // mappings on one key all update.
            if (keymapping.isUnbound() || !keymapping.localKey.equals(pressed)) {continue;}
            // GLFW_REPEAT matches neither branch, so holding a key adds no further clicks.
            if (action == GLFW.GLFW_PRESS) {
                keymapping.localDown = true;
                keymapping.localClickPending = true;
            } else if (action == GLFW.GLFW_RELEASE) {
                keymapping.localDown = false;
            }
        }
    }

    //endregion

    //region Query

    /**
     * Is this a Vanilla keybind?
     */
    public boolean isVanilla() {
        return this.vanilla;
    }

    /**
     * Whether this wraps the given vanilla {@link class_304} instance.
     */
    public boolean wraps(class_304 mapping) {
        // The null check stops a local mapping, whose keyMapping is null, from claiming to wrap
        // null.
        return this.keyMapping != null && this.keyMapping == mapping;
    }

    /**
     * The category translation key.
     */
    public String category() {
        return this.category;
    }

    /**
     * The name, delegating to the wrapped mapping for vanilla.
     */
    public String name() {
        // This is null for a detached mapping.
        return this.vanilla ? this.keyMapping.method_1431() : this.name;
    }

    public boolean isDown() {
        return this.vanilla ? this.keyMapping.method_1434() : this.localDown;
    }

    /**
     * Consumes one buffered press, delegating to the wrapped mapping for vanilla.
     */
    public boolean consumeClick() {
        if (this.vanilla) {return this.keyMapping.method_1436();}
        if (!this.localClickPending) {return false;}
        this.localClickPending = false;
        return true;
    }

    /**
     * Is the bound key physically held right now? Polled directly rather than through key events; mouse bindings are
     * read from the library's mouse handler.
     */
    public boolean isHeld() {
        class_3675.class_306 key = currentKey();
        // The key that isUnbound treats as no binding counts as not held.
        if (key == null || key.equals(class_3675.field_16237)) {return false;}

        if (key.method_1442() == class_3675.class_307.field_1672) {
            return WalksyLib.getInstance().getMouseHandler().isButtonDown(key.method_1444());
        }
        return WLKeys.isKeyDown(key.method_1444());
    }

    public boolean isUnbound() {
        return this.vanilla ? this.keyMapping.method_1415() : this.localKey.equals(class_3675.field_16237);
    }

    public class_2561 displayKeyMessage() {
        return this.vanilla ? this.keyMapping.method_16007() : this.localKey.method_27445();
    }

    public class_3675.class_306 currentKey() {
        return this.vanilla ? WLKeys.boundKey(this.keyMapping) : this.localKey;
    }

    /**
     * Rebinds this mapping; a local mapping also drops its held and pending-click state.
     */
    public void rebind(class_3675.class_306 key) {
        if (this.vanilla) {
            this.keyMapping.method_1422(key);
            // Rebuilds the key-to-mapping lookup and persists the change to the game options.
            class_304.method_1426();
            class_310.method_1551().field_1690.method_1640();
        } else {
            this.localKey = key;
            // These are cleared because a release of the old key no longer matches localKey.
            // Without this a held state would never reset.
            this.localDown = false;
            this.localClickPending = false;
        }
    }

    /**
     * Restores the default key.
     */
    public void resetToDefault() {
        rebind(this.vanilla ? this.keyMapping.method_1429() : this.localDefaultKey);
    }

    //endregion

    /**
     * Removes this mapping from the local key list, and from the pending list if it is still waiting there, or
     * otherwise from the key-bind manager.
     */
    public void unregister() {
        if (!this.vanilla) {LOCAL_INSTANCES.remove(this);}
        // A mapping still parked in PENDING never reached the key-bind manager, so there is
        // nothing to remove there. Otherwise the library instance must exist.
        if (PENDING.remove(this)) {return;}
        WalksyLib.getInstance().getKeyBinds().unregister(this);
    }

}

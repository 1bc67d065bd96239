package main.walksy.lib.core.toast;

import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.render.texture.Icons;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * A toast card's content, configured through a fluent builder.
 */
public final class WLToast {

  /** {@link #seconds} value that disables auto-dismiss. */
  public static final float STICKY = 0f;

  /** The default read life in seconds. */
  static final float DEFAULT_SECONDS = 5f;

  private String title;
  private @Nullable String message;
  private @Nullable ToastIcon icon;
  private @Nullable ToastContent content;
  private ToastLevel level = ToastLevel.PLAIN;
  private @Nullable Integer accent;
  private float seconds = DEFAULT_SECONDS;
  private @Nullable Object id;
  private @Nullable Runnable onDismissed;
  private @Nullable ToastIcon resolvedIcon;
  private boolean iconResolved;

  private WLToast(String title) {
    this.title = title == null ? "" : title;
  }

  /** A toast with title and no message. */
  public static WLToast of(String title) {
    return new WLToast(title);
  }

  /** A toast with title and message. */
  public static WLToast of(String title, String message) {
    return new WLToast(title).message(message);
  }

  /** The title; {@code null} becomes empty. A title too long for the card scrolls. */
  public WLToast title(String title) {
    this.title = title == null ? "" : title;
    return this;
  }

  /** Body text; {@code null} or blank means none. */
  public WLToast message(@Nullable String message) {
    this.message = message == null || message.isBlank() ? null : message;
    return this;
  }

  /** An explicit icon, overriding the level's default. {@code null} shows the level icon. */
  public WLToast icon(@Nullable ToastIcon icon) {
    this.icon = icon;
    this.iconResolved = false;
    return this;
  }

  /** Convenience: a glyph icon in the toast's accent tint. */
  public WLToast icon(Icons.Icon icon) {
    return icon(ToastIcon.glyph(icon));
  }

  /** Convenience: a full color texture extracted whole. */
  public WLToast icon(class_2960 texture, int textureSize) {
    return icon(ToastIcon.texture(texture, textureSize));
  }

  /** Convenience: a vanilla item-model icon by registry name, e.g. {@code "minecraft:diamond"}. */
  public WLToast item(String registryName) {
    return icon(ToastIcon.item(registryName));
  }

  /** Convenience: a HUD element rendered into the icon slot. */
  public WLToast icon(HudElement element) {
    return icon(ToastIcon.hud(element));
  }

  /** A custom content child replacing the title+message column. */
  public WLToast content(@Nullable ToastContent content) {
    this.content = content;
    return this;
  }

  /**
   * The level: drives the default icon and the accent ({@link #accent} overrides the accent).
   * {@code null} means {@link ToastLevel#PLAIN}.
   */
  public WLToast level(ToastLevel level) {
    this.level = level == null ? ToastLevel.PLAIN : level;
    this.iconResolved = false;
    return this;
  }

  public WLToast info() {
    return level(ToastLevel.INFO);
  }

  public WLToast success() {
    return level(ToastLevel.SUCCESS);
  }

  public WLToast warning() {
    return level(ToastLevel.WARNING);
  }

  public WLToast error() {
    return level(ToastLevel.ERROR);
  }

  /** Accent color override, independent of the level's default. */
  public WLToast accent(@Nullable Integer argb) {
    this.accent = argb;
    return this;
  }

  /**
   * Seconds until the leave ease starts; negative values clamp to 0. {@link #STICKY} (0)
   * disables auto-dismiss.
   */
  public WLToast seconds(float seconds) {
    this.seconds = Math.max(0f, seconds);
    return this;
  }

  /** A key for replace semantics. {@code null} (default) means unique. */
  public WLToast id(@Nullable Object id) {
    this.id = id;
    return this;
  }

  /** Callback for when the card is dismissed. */
  public WLToast onDismissed(@Nullable Runnable onDismissed) {
    this.onDismissed = onDismissed;
    return this;
  }

  // --- accessors ---

  public String getTitle() { return title; }
  public @Nullable String getMessage() { return message; }

  /** The explicit icon, else the level's default; resolved once until the icon or level changes. */
  public @Nullable ToastIcon resolveIcon() {
    if (!iconResolved) {
      this.resolvedIcon = icon != null ? icon : level.icon();
      this.iconResolved = true;
    }
    return resolvedIcon;
  }

  public @Nullable ToastContent getContent() { return content; }
  public ToastLevel getLevel() { return level; }
  public int resolveAccent() { return accent != null ? accent : level.accent(); }
  public float getSeconds() { return seconds; }
  public @Nullable Object getId() { return id; }
  public @Nullable Runnable getOnDismissed() { return onDismissed; }

  /** Copy of the configured fields; the resolved icon is recomputed on demand. */
  WLToast copy() {
    WLToast copy = new WLToast(title);
    copy.message = message;
    copy.icon = icon;
    copy.content = content;
    copy.level = level;
    copy.accent = accent;
    copy.seconds = seconds;
    copy.id = id;
    copy.onDismissed = onDismissed;
    return copy;
  }
}

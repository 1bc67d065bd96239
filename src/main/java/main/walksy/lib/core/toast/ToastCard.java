package main.walksy.lib.core.toast;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.AppearanceConfig;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * One toast card: layout measurement, the spring-driven entrance/leave/reflow, and extraction.
 */
final class ToastCard {

    private static final AtomicLong FADE_KEYS = new AtomicLong(0x707A5700L);

    // ui units; scaled by the caller's uiScale at measure time.
    private static final float PAD_X = 12f;
    private static final float PAD_Y = 7f;
    private static final float ICON_SIZE = 22f;
    private static final float ICON_GAP = 10f;
    private static final float CORNER_RADIUS = 16f;
    private static final float MIN_WIDTH = 148f;
    private static final float MAX_WIDTH = 236f;
    private static final float TITLE_LINE = 14f;
    private static final float MESSAGE_LINE = 12f;
    private static final float TITLE_MESSAGE_GAP = 1f;
    private static final int MAX_MESSAGE_LINES = 3;

    /** Cap-height ratio used to center a line's glyphs on its row. */
    private static final float CAP_HEIGHT_RATIO = 0.59043f;

    // long-title marquee
    private static final float MARQUEE_START_HOLD = 1.2f;
    private static final float MARQUEE_SPEED = 30f; // ui px/sec
    private static final float MARQUEE_GAP = 28f;   // ui px between the two copies
    private static final float MARQUEE_END_HOLD = 1.5f;
    /** Sub-half-pixel overflow is measurement noise, not a long title. */
    private static final float MARQUEE_TOLERANCE = 0.5f;

    // contrast: plain white on glass; the message label runs at 72% alpha
    private static final int TITLE_COLOR = 0xFFFFFFFF;
    private static final float MESSAGE_LABEL_ALPHA = 0.72f;

    // card glass: 20% tint, tighter blur, thin rim
    private static final float CARD_TINT_ALPHA = 0.20f;
    private static final int CARD_BLUR = 2;
    private static final float CARD_LENS_THICKNESS = 6f;
    private static final float CARD_LENS_REACH = 0.34f;

    // springs: enter is slightly underdamped, leave nearly critical, slot reflow critically damped.
    private static final float ENTER_OMEGA = 13f;
    private static final float ENTER_ZETA = 0.72f;
    private static final float LEAVE_OMEGA = 17f;
    private static final float LEAVE_ZETA = 0.95f;
    private static final float SLOT_OMEGA = 17f;
    private static final float SLOT_ZETA = 1.0f;
    /** Presence below this with a leaving target is fully gone. */
    private static final float GONE_BELOW = 0.004f;

    /** Largest spring sub-step (120 Hz). */
    private static final float MAX_SPRING_STEP = 0.5f / 60f;

    /** Drop timeline over presence (the spring value, 0 → 1 on enter): the card fades in first,
     * descends until 45% presence, grows from 20% to 80%, and glides into its seat from 30%. */
    private static final float APPEAR_END = 0.30f;
    private static final float DESCEND_END = 0.45f;
    private static final float GROW_START = 0.20f;
    private static final float GROW_END = 0.80f;
    private static final float GLIDE_START = 0.30f;
    /** Content reveals only over the tail of the entrance. */
    private static final float CONTENT_START = 0.70f;
    private static final float CONTENT_END = 0.92f;
    /** Smallest extraction factor while growing in. */
    private static final float SMALL_SCALE = 0.58f;

    /** Minecraft-mode frame: the vanilla advancement toast sprite, drawn as a nine-slice. */
    private static final class_2960 MINECRAFT_FRAME = class_2960.method_60656("textures/gui/sprites/toast/advancement.png");
    private static final float FRAME_WIDTH = 160f;
    private static final float FRAME_HEIGHT = 32f;
    private static final float FRAME_BORDER = 4f;
    /** Upper bound of the drop distance, in ui px. */
    private static final float MAX_DROP = 140f;
    /** Horizontal slide distance while gliding in or out, in ui px. */
    private static final float SLIDE_RIGHT = 30f;

    private final long fadeKey = FADE_KEYS.incrementAndGet();
    private final Spring presence = new Spring();
    private final Spring slot = new Spring();

    private WLToast spec;
    private float age;
    private boolean leaving;
    private boolean dismissRequested;
    private boolean slotPlaced;

    // --- measured layout ---
    private float uiScale = -1;
    private float width;
    private float height;
    private @Nullable List<String> messageLines;
    private String title = "";
    /** Full (unclipped) title width at the measured scale. */
    private float titleWidth;
    /** Width the title column is clipped to; the title scrolls only when {@link #titleWidth}
     * exceeds it. */
    private float textWidth;
    /** Monotonic extracted-seconds — the marquee's clock. */
    private float marqueeClock;

    ToastCard(WLToast spec) {
        this.spec = spec;
        presence.configure(ENTER_OMEGA, ENTER_ZETA);
        presence.reset(0f);
        presence.target = 1f;
        slot.configure(SLOT_OMEGA, SLOT_ZETA);
    }

    /** Re-feed the same slot: new content and a fresh auto-dismiss clock; a leaving card is
     * brought back. */
    void replaceWith(WLToast next) {
        this.spec = next;
        this.age = 0f;
        this.marqueeClock = 0f;
        this.uiScale = -1f; // re-measure on the next layout pass
        if (leaving) {
            leaving = false;
            dismissRequested = false;
            presence.configure(ENTER_OMEGA, ENTER_ZETA);
            presence.target = 1f;
        }
    }

    WLToast spec() { return spec; }
    @Nullable Object id() { return spec.getId(); }

    /** Ends the card with its full leave ease, whatever its age. */
    void requestDismiss() { this.dismissRequested = true; }

    /** Leave animation finished: the owner removes the card. */
    boolean isGone() { return leaving && presence.value < GONE_BELOW; }

    /** Measured height in extracted px (0 before the first layout). */
    float height() { return height; }

    /** 0..1 stack weight: leaving cards give up their share along the leave spring. */
    float occupancy() { return leaving ? Math.max(0f, Math.min(1f, presence.value)) : 1f; }

    // ---------------------------------------------------------------------------------------

    /** Per-frame: slot spring toward {@code targetY}, leave spring, and the auto-dismiss clock. */
    void update(float dt, float targetY) {
        if (!slotPlaced) { slot.reset(targetY); slotPlaced = true; }
        slot.target = targetY;

        marqueeClock += Math.max(0f, dt);

        if (!leaving) {
            age += dt;
            float scale = WalksyLib.getInstance().getAppearancePage().toastTimeScale();
            // A timed toast lives at least long enough for one marquee pass of a long title.
            float timed = spec.getSeconds() * scale;
            if (timed > 0f) timed = Math.max(timed, marqueeReadSeconds());
            if (dismissRequested || (timed > 0f && age >= timed)) {
                leaving = true;
                presence.configure(LEAVE_OMEGA, LEAVE_ZETA);
                presence.target = 0f;
            }
        }

        // Clamped sub-steps keep the springs stable under frame hitches.
        float remaining = Math.max(0f, dt);
        while (remaining > 0f) {
            float step = Math.min(MAX_SPRING_STEP, remaining);
            presence.step(step);
            slot.step(step);
            remaining -= step;
        }
    }

    /** Measures text + size at ui scale {@code s}. Layout is multiline and depends on width, so
     * the owner calls this during layout. The title shares the body column and scrolls in a
     * marquee when it cannot fit. */
    void measure(float s, float availableWidth) {
        MsdfFont headlineFont = Type.HEADLINE.emphasized();
        MsdfFont subhead = Type.SUBHEADLINE.regular();
        float padX = PAD_X * s;
        float padY = PAD_Y * s;
        float maxWidth = Math.min(MAX_WIDTH * s, availableWidth);
        maxWidth = Math.max(padX * 2f + 1f, maxWidth);

        ToastContent custom = spec.getContent();
        if (custom != null) {
            this.uiScale = s;
            this.messageLines = null;
            this.width = Math.min(Math.max(maxWidth, availableWidth),
                    padX * 2f + Math.max(1f, custom.width(s)));
            this.height = padY * 2f + Math.max(1f, custom.height(s));
            return;
        }

        float headlineSize = Type.HEADLINE.size() * s;
        float bodySize = Type.SUBHEADLINE.size() * s;
        ToastIcon icon = spec.resolveIcon();
        float iconBlock = icon == null ? 0f : (ICON_SIZE + ICON_GAP) * s;

        String rawTitle = spec.getTitle();
        String rawMessage = spec.getMessage();
        float columnCap = Math.max(1f, maxWidth - padX * 2f - iconBlock);
        // The column keeps the card's minimum width when the text is short.
        float minColumn = Math.min(columnCap, MIN_WIDTH * s - padX * 2f - iconBlock);
        float wantedWidth = Math.max(headlineFont.width(rawTitle, headlineSize),
                rawMessage == null ? 0f : subhead.width(rawMessage, bodySize));
        float columnWidth = Math.max(minColumn, Math.min(columnCap, wantedWidth));
        this.title = rawTitle;
        this.titleWidth = headlineFont.width(rawTitle, headlineSize);
        this.textWidth = columnWidth;
        this.messageLines = rawMessage == null ? null
                : ToastText.wrap(subhead, rawMessage, bodySize, columnWidth, MAX_MESSAGE_LINES);

        int messageCount = messageLines == null ? 0 : messageLines.size();
        float headlineBlock = TITLE_LINE * s;
        float messageBlock = messageCount == 0 ? 0f
                : (TITLE_MESSAGE_GAP + MESSAGE_LINE * messageCount) * s;
        float textBlock = headlineBlock + messageBlock;
        this.uiScale = s;
        this.width = padX * 2f + iconBlock + columnWidth;
        this.height = padY * 2f + Math.max(textBlock, icon == null ? 0f : ICON_SIZE * s);
    }

    // ---------------------------------------------------------------------------------------

    /** Extracts the card at its resting geometry, transformed by its current drop/grow/glide
     * values: the card fades in, falls from above, grows to full size and slides into its seat. */
    void extract(WLGraphics2D graphics, float screenWidth, float margin, ToastCorner corner) {
        if (uiScale <= 0f) return; // never measured
        float s = uiScale;
        float p = Math.max(0f, presence.value);
        // Box-alpha fade: shared by the glass card and the Minecraft frame.
        float boxAlpha = smoothstep(p / APPEAR_END);
        if (boxAlpha <= 0.002f) return;

        boolean right = corner.isRight();
        float restX = right ? screenWidth - margin - width : margin;
        float restY = slot.value;

        float descend = smoothstep(p / DESCEND_END);
        float grow = smoothstep((p - GROW_START) / (GROW_END - GROW_START));
        float glide = settle((p - GLIDE_START) / (1f - GLIDE_START));
        boolean minecraft = UiStyle.minecraft();
        float factor = minecraft ? 1f : SMALL_SCALE + (1f - SMALL_SCALE) * grow;
        float w = width * factor;
        float h = height * factor;

        float anchorY = Math.min(restY + height + margin, MAX_DROP * s);
        float y = restY - (1f - descend) * anchorY;
        float slide = (1f - glide) * SLIDE_RIGHT * s;
        float pinnedX = right ? restX + width + slide : restX - slide;
        float x = right ? pinnedX - w : pinnedX;

        if (minecraft) {
            extractMinecraftFrame(graphics, x, y, w, h, s, boxAlpha);
        } else {
            graphics.glass()
                    .dimensions(x, y, w, h)
                    .cornerRadius(Math.min(CORNER_RADIUS * s, 0.5f * Math.min(w, h)))
                    .style(cardStyle(s).fadeKey(fadeKey).opacity(boxAlpha))
                    .extract();
        }

        float content = smoothstep((p - CONTENT_START) / (CONTENT_END - CONTENT_START));
        if (content <= 0.002f) return;
        extractBody(graphics, x, y, w, h, s, content);
    }

    /** The vanilla advancement frame as a sprite nine-slice. */
    private static void extractMinecraftFrame(WLGraphics2D graphics, float x, float y, float w, float h,
                                              float s, float alpha) {
        // The border is a whole number of device pixels per frame texel, and the edges snap to
        // device pixels.
        float guiScale = DevicePixels.perLogicalY();
        float texel = Math.max(1f, Math.round(guiScale * s)) / guiScale; // one pixel of the frame
        float border = Math.min(FRAME_BORDER * texel, 0.5f * Math.min(w, h));
        float x0 = DevicePixels.snapX(x, graphics.pose());
        float y0 = DevicePixels.snapY(y, graphics.pose());
        float x1 = DevicePixels.snapX(x + w, graphics.pose());
        float y1 = DevicePixels.snapY(y + h, graphics.pose());
        float[] xs = {x0, x0 + border, x1 - border, x1};
        float[] ys = {y0, y0 + border, y1 - border, y1};
        // UV bands: the border's fraction of the sprite on each axis.
        float[] us = {0f, 0.025f, 0.975f, 1f};
        float[] vs = {0f, 0.125f, 0.875f, 1f};
        int color = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float cw = xs[col + 1] - xs[col];
                float ch = ys[row + 1] - ys[row];
                if (cw <= 0f || ch <= 0f) continue;
                graphics.blitUv(MINECRAFT_FRAME, xs[col], ys[row], cw, ch,
                        us[col], vs[row], us[col + 1], vs[row + 1], color);
            }
        }
    }

    private void extractBody(WLGraphics2D graphics, float x, float y, float w, float h, float s, float alpha) {
        float padX = PAD_X * s;
        float padY = PAD_Y * s;

        ToastContent custom = spec.getContent();
        if (custom != null) {
            custom.extract(graphics, x + padX, y + padY, w - padX * 2f, h - padY * 2f,
                    alpha, s, 1001);
            return;
        }

        ToastIcon icon = spec.resolveIcon();
        float textX = x + padX;
        if (icon != null) {
            float iconSize = ICON_SIZE * s;
            icon.extract(graphics, x + padX, y + (h - iconSize) / 2f, iconSize,
                    spec.resolveAccent(), alpha, 1001);
            textX += iconSize + ICON_GAP * s;
        }

        int messageCount = messageLines == null ? 0 : messageLines.size();
        float headlineBlock = TITLE_LINE * s;
        float messageBlock = messageCount == 0 ? 0f
                : (TITLE_MESSAGE_GAP + MESSAGE_LINE * messageCount) * s;
        float textBlock = headlineBlock + messageBlock;
        float firstLineY = y + (h - textBlock) / 2f;

        float headlineSize = Type.HEADLINE.size() * s;
        int titleArgb = ColorUtils.withAlpha(TITLE_COLOR, alpha);
        if (titleOverflow() > 0f) {
            // Clip from the column's left edge to the card's right padding.
            float maskRight = Math.max(0f, Math.min(textWidth, x + w - padX - textX));
            extractMarquee(graphics, textX, maskRight, firstLineY, y, h, s, headlineSize, titleArgb);
        } else {
            extractLine(graphics, Type.HEADLINE.emphasized(), title, textX, firstLineY, headlineBlock,
                    headlineSize, titleArgb);
        }

        float lineY = firstLineY + (TITLE_LINE + TITLE_MESSAGE_GAP) * s;
        if (messageCount == 0) return;
        MsdfFont subhead = Type.SUBHEADLINE.regular();
        float bodySize = Type.SUBHEADLINE.size() * s;
        int lineArgb = ColorUtils.withAlpha(0xFFFFFFFF, alpha * MESSAGE_LABEL_ALPHA);
        for (String line : messageLines) {
            extractLine(graphics, subhead, line, textX, lineY, MESSAGE_LINE * s, bodySize, lineArgb);
            lineY += MESSAGE_LINE * s;
        }
    }

    /** Overflow of the title beyond the clip width — positive means marquee. */
    private float titleOverflow() {
        float overflow = titleWidth - textWidth;
        return overflow > MARQUEE_TOLERANCE ? overflow : 0f;
    }

    /** Time to read a long title once: start hold, scroll across the overflow, end hold. */
    private float marqueeReadSeconds() {
        float overflow = titleOverflow();
        if (overflow <= 0f || uiScale <= 0f) return 0f;
        return MARQUEE_START_HOLD + overflow / (MARQUEE_SPEED * uiScale) + MARQUEE_END_HOLD;
    }

    /** The looping marquee: hold at start, then scroll left continuously. A second copy follows
     * {@link #MARQUEE_GAP} behind the first, so the loop restarts seamlessly. The clip is a
     * scissor rect from the column's left edge to {@code maskRight}. */
    private void extractMarquee(WLGraphics2D graphics, float textX, float maskRight, float firstLineY,
                                float cardY, float cardHeight, float s, float size, int argb) {
        if (maskRight <= 0f) return;
        float speed = MARQUEE_SPEED * s;
        float travel = titleWidth + MARQUEE_GAP * s;
        float cycle = MARQUEE_START_HOLD + travel / speed;
        float t = marqueeClock % cycle;
        float offset = t <= MARQUEE_START_HOLD ? 0f : (t - MARQUEE_START_HOLD) * speed;

        MsdfFont font = Type.HEADLINE.emphasized();
        float lineHeight = TITLE_LINE * s;
        int clipRight = (int) Math.ceil(textX + maskRight);
        graphics.enableScissor((int) Math.floor(textX), (int) Math.floor(cardY),
                clipRight, (int) Math.ceil(cardY + cardHeight));
        try {
            extractLine(graphics, font, title, textX - offset, firstLineY, lineHeight, size, argb);
            float trailingX = textX - offset + travel;
            if (trailingX < textX + maskRight) {
                extractLine(graphics, font, title, trailingX, firstLineY, lineHeight, size, argb);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /** Hermite smoothstep on [0,1]. */
    private static float smoothstep(float t) {
        float c = Math.max(0f, Math.min(1f, t));
        return c * c * (3f - 2f * c);
    }

    /** Smoothstep below 1; past 1 it passes {@code t} through, so overshoot carries on. */
    private static float settle(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return t;
        return t * t * (3f - 2f * t);
    }

    /** Extracts one line vertically centered in its row, using the cap height to place the
     * baseline. */
    private static void extractLine(WLGraphics2D graphics, MsdfFont font, String text,
                                    float x, float rowY, float lineHeightExtracted,
                                    float sizeExtracted, int argb) {
        float baseline = rowY + lineHeightExtracted / 2f + sizeExtracted * CAP_HEIGHT_RATIO * 0.5f;
        font.extract(graphics, text, x, font.topForBaseline(baseline, sizeExtracted), sizeExtracted, argb);
    }

    /** The card's glass style, resolved fresh from the appearance settings on every call. */
    private static GlassStyle cardStyle(float uiScale) {
        AppearanceConfig appearance = WalksyLib.getInstance().getAppearancePage();
        return LiquidKnob.bevelKnobStyle(1000)
                .blurRadius(CARD_BLUR)
                .tint(appearance.toastTint(), CARD_TINT_ALPHA * appearance.toastOpacityScale())
                .refractionThickness(CARD_LENS_THICKNESS)
                .refractionReach(CARD_LENS_REACH)
                .refractionDispersion(0f)
                .toneRange(0.16f, 0.72f)
                .chroma(Theme.get().chroma())
                .scaled(uiScale);
    }

    // ====================================== spring ======================================

    /** Damped spring, integrated semi-implicitly. ζ = 1 is critical damping: the quickest return
     * to rest without overshoot. */
    private static final class Spring {
        private float value;
        private float velocity;
        /** Retargeting updates the goal without resetting the value. */
        private float target;
        private float omega = 1f;
        private float zeta = 1f;

        void configure(float omega, float zeta) {
            this.omega = omega;
            this.zeta = zeta;
        }

        void reset(float at) {
            this.value = at;
            this.velocity = 0f;
            this.target = at;
        }

        /** Semi-implicit Euler: the velocity is integrated first and then advances the position. */
        void step(float dt) {
            float k = omega * omega;
            float c = 2f * zeta * omega;
            velocity += (k * (target - value) - c * velocity) * dt;
            value += velocity * dt;
        }
    }
}

package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.ChangelogConfig;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

/**
 * The Changelog pane: a vertical timeline of every WalksyLib release. A rail runs down a dot column,
 * a card per release carries the version, type, date and formatted notes.
 *
 * <p>Each card is a lifted {@link ResetButton} knob tile, glowing under the pointer and opening the
 * release on Modrinth. The installed release's dot on the rail gets a soft halo.
 */
public final class ChangelogPaneWidget extends WLWidget {
    /** Rail geometry and decoration. */
    private static final float RAIL_X = 7f;
    /**
     * Rail and dot sizes are design units, multiplied by the UI scale through s() before drawing.
     */
    private static final float RAIL_WIDTH = 1.5f;
    private static final float DOT_RADIUS = 4.5f;
    private static final float RING_RADIUS = 8f;
    /** Card text and layout. */
    private static final float CARD_LEFT = 24f;
    private static final float CARD_GAP = 12f;
    private static final float CARD_CORNER = 12f;
    private static final float PAD_X = 14f;
    private static final float PAD_Y = 12f;
    private static final float BULLET_INDENT = 11f;
    private static final float BULLET_RADIUS = 1.6f;
    private static final float HEADING_GAP = 5f;
    private static final float LINE_SPACING = 1.45f;
    private static final float PILL_PAD_X = 6f;
    private static final float PILL_GAP = 5f;
    private static final float PILL_HEIGHT = 1.55f;
    private static final float PILL_FILL_ALPHA = 0.18f;
    private static final float HERO_HEIGHT = 30f;
    private static final float HERO_GAP = 14f;
    private static final float STATE_HEIGHT = 120f;
    private static final float HOVER_SPEED = 14f;
    /**
     * At most this many notes are laid out per card. The rest are counted into Block.hidden and
     * reported in the footer.
     */
    private static final int MAX_NOTES = 12;
    /**
     * Up to this many game versions are listed by name. Longer lists collapse to a first-to-last
     * range with a count.
     */
    private static final int MAX_VERSIONS_LISTED = 3;

    /**
     * Read once at construction. Every s() value and cached layout offset assumes this scale.
     */
    private final float uiScale = WLScreen.uiScaleFactor();
    /** Each release card renders as the shared lifted knob, so the timeline reads as one stacked surface. */
    private final GlassStyle cardStyle = ResetButton.knobStyle(10);
    /**
     * The fetch state is captured once here. Later changes to the changelog do not re-layout this
     * widget.
     */
    private final Changelog.State state;
    private final String installed;
    private final List<Block> blocks = new ArrayList<>();
    private float[] hoverAnim = new float[0];

    /** Always-on link rect: the hero pill or the state-view Try Again, hit-tested while visible. */
    private float linkX0, linkY0, linkX1, linkY1, linkHover;

    public ChangelogPaneWidget(int x, int y, int w) {
        super(x, y, w, 1);
        this.state = WalksyLib.getInstance().getChangelog().state();
        this.installed = WalksyLib.getInstance().getChangelogPage().installedVersion();
        // A loaded but empty release list falls through to the state view, which then shows "No
        // updates yet".
        if (this.state == Changelog.State.LOADED && !WalksyLib.getInstance().getChangelog().releases().isEmpty()) {
            layout(WalksyLib.getInstance().getChangelog().releases());
        } else {
            // With no cards, the widget takes a fixed height that extractState centres its text
            // in.
            this.method_53533(Math.round(STATE_HEIGHT * this.uiScale));
        }
    }

    /**
     * Converts a design-unit length to screen pixels at the captured UI scale.
     */
    private float s(float v) {
        return v * this.uiScale;
    }

    /** The card's left edge and width, indented past the rail so the dots span down its left. */
    private float cardX() {
        return method_46426() + s(CARD_LEFT);
    }

    private float cardW() {
        // Clamped to at least 1 so a widget narrower than the card indent never gets a zero or
        // negative card width.
        return Math.max(1f, method_25368() - s(CARD_LEFT));
    }

    private float versionSize() {
        return Type.TITLE3.size() * this.uiScale;
    }

    private float metaSize() {
        return Type.CAPTION1.size() * this.uiScale;
    }

    private float bodySize() {
        return Type.SUBHEADLINE.size() * this.uiScale;
    }

    private float headerHeight() {
        // Header band: the version row (1.3 × title size), the game-version row (1.6 × caption
        // size), then 6 units of spacing.
        return versionSize() * 1.3f + metaSize() * 1.6f + s(6f);
    }

    private float footerHeight() {
        return metaSize() * 2.2f;
    }

    private float lineHeight() {
        return bodySize() * LINE_SPACING;
    }

    /** Pre-wraps and formats every release once, so extract() only paints. */
    private void layout(List<Changelog.Release> releases) {
        float textW = cardW() - s(PAD_X) * 2f;
        float bodySize = bodySize();
        // 44 = HERO_HEIGHT (30) + HERO_GAP (14), so the first card starts below the hero row.
        float y = s(44f); // space for the hero row before the first card
        for (int r = 0; r < releases.size(); r++) {
            Changelog.Release rel = releases.get(r);
            List<ChangelogConfig.Note> notes = WalksyLib.getInstance().getChangelogPage().notes(rel.changelog());
            List<Line> lines = new ArrayList<>();
            float ly = 0f;
            // Only the first MAX_NOTES notes are wrapped. With 15 notes, show is 12 and hidden
            // becomes 3.
            int show = Math.min(notes.size(), MAX_NOTES);
            for (int i = 0; i < show; i++) {
                ChangelogConfig.Note n = notes.get(i);
                if (n.heading()) {
                    // Headings get extra space above them, except when they are the card's first
                    // note.
                    if (i > 0) {
                        ly += s(HEADING_GAP);
                    }
                    List<String> wrapped = Fonts.SFPRO_DISPLAY_BOLD.wrap(n.text(), bodySize, textW);
                    for (String w : wrapped) {
                        lines.add(new Line(Kind.HEADING, w, ly));
                        ly += lineHeight();
                    }
                } else {
                    // Bullet text wraps to a narrower width so that, once drawn past the indent,
                    // it still ends at the card's right padding.
                    float w = n.bullet() ? textW - s(BULLET_INDENT) : textW;
                    List<String> wrapped = Fonts.SFPRO_DISPLAY.wrap(n.text(), bodySize, w);
                    for (int j = 0; j < wrapped.size(); j++) {
                        // Only the first wrapped line of a bullet gets the dot. Its continuation
                        // lines share the indent but draw no dot.
                        Kind kind = !n.bullet() ? Kind.TEXT : (j == 0 ? Kind.BULLET : Kind.BULLET_CONTINUED);
                        lines.add(new Line(kind, wrapped.get(j), ly));
                        ly += lineHeight();
                    }
                }
            }
            // Only an empty note list gets the placeholder, because a non-empty list always yields
            // at least one line.
            if (notes.isEmpty()) {
                lines.add(new Line(Kind.TEXT, "No notes were written for this version.", ly));
                ly += lineHeight();
            }
            int typeIndex = typeIndex(rel.type());
            // A card's height is both paddings, the header band, the wrapped body and the footer
            // band. The same value drives drawing and hit-testing.
            float height = s(PAD_Y) * 2f + headerHeight() + ly + footerHeight();
            blocks.add(new Block(
                rel,
                WalksyLib.getInstance().getChangelogPage().typeName(rel.type()),
                Theme.get().systemPalette()[typeIndex],
                rel.versionNumber().equals(this.installed),
                r == 0,
                WalksyLib.getInstance().getChangelogPage().formatDate(rel),
                versions(rel.gameVersions()),
                lines,
                Math.max(0, notes.size() - show),
                y,
                height
            ));
            // Offsets are relative to the widget's top, so cards follow the widget when it moves.
            y += height + s(CARD_GAP);
        }
        // Sized after every block exists, so hover state is indexed exactly like blocks.
        this.hoverAnim = new float[blocks.size()];
        // The trailing gap after the last card is removed from the widget's height.
        this.method_53533(Math.round(y - s(CARD_GAP)));
    }

    /**
     * Maps a release type to a systemPalette index. Matching ignores case, and any unrecognised
     * type is coloured as a release.
     */
    private static int typeIndex(String type) {
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "alpha" -> ALPHA;
            case "beta" -> BETA;
            default -> RELEASE;
        };
    }

    private static String versions(List<String> game) {
        // An empty string makes extractCard skip the game-version row.
        if (game.isEmpty()) {
            return "";
        }
        if (game.size() <= MAX_VERSIONS_LISTED) {
            return "Minecraft " + String.join(", ", game);
        }
        // Five versions 1.20 … 1.21 become "Minecraft 1.20 - 1.21 (5 versions)". The ends are
        // taken in list order.
        return "Minecraft " + game.get(0) + " - " + game.get(game.size() - 1) + " (" + game.size() + " versions)";
    }

    @Override
    protected void extract(WLGraphics2D g, int mouseX, int mouseY, float delta) {
        // Alpha is clamped to 0..1, and near-invisible frames skip drawing and the hover updates
        // with it.
        float alpha = Math.max(0f, Math.min(1f, getAlpha()));
        if (alpha <= 0.001f) {
            return;
        }
        if (this.blocks.isEmpty()) {
            extractState(g, mouseX, mouseY, alpha);
            return;
        }
        float dt = WLRenderSystem.frameDeltaSeconds();
        extractHero(g, mouseX, mouseY, dt, alpha);
        extractRail(g, alpha);
        for (int i = 0; i < this.blocks.size(); i++) {
            Block b = this.blocks.get(i);
            // A card is a lifted knob tile that opens its release on Modrinth; it glows under the pointer.
            float cx = cardX();
            float cy = method_46427() + b.offset();
            float cw = cardW();
            // Half-open bounds, matching mouseClicked, so a pixel on the shared edge belongs to
            // one card only.
            boolean hovered = mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + b.height();
            // Show the pointer hand over a card.
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            this.hoverAnim[i] = MathUtils.approach(this.hoverAnim[i], hovered ? 1f : 0f, HOVER_SPEED, dt);
            // The lambda below needs an effectively final copy of the loop index.
            int idx = i;
            // Each card gets its own fade key, offset by its index from the hero pill's key.
            g.glass()
                .dimensions(cx, cy, cw, b.height())
                .cornerRadius(s(CARD_CORNER))
                .style(this.cardStyle.scaled(this.uiScale).opacity(alpha).fadeKey(3299467526L + i))
                .hover(this.hoverAnim[idx])
                .extract();
            // Card content is drawn inside lift so it sits on the raised tile rather than under
            // it.
            ResetButton.lift(false, () -> extractCard(g, b, cx, cy, cw, alpha, this.hoverAnim[idx]));
        }
    }

    /** Hero header: the installed version (or the library name) on the left, a "Full changelog" pill on the right. */
    private void extractHero(WLGraphics2D g, int mouseX, int mouseY, float dt, float alpha) {
        float top = method_46427();
        float h = s(HERO_HEIGHT);
        float mid = top + h / 2f;
        float size = Type.HEADLINE.size() * this.uiScale;
        String title = this.installed.isEmpty() ? "WalksyLib" : "Installed " + this.installed;
        float pen = method_46426();
        drawText(g, Fonts.SFPRO_DISPLAY_BOLD, title, pen, mid, size, ColorUtils.withAlpha(Theme.get().label(), alpha));
        float bx = pen + Fonts.SFPRO_DISPLAY_BOLD.width(title, size) + s(PILL_PAD_X + 4f);

        // Only when the installed version is among the listed releases: "Up to date" if it is the newest,
        // otherwise the newest version is offered as an update.
        Block newest = this.blocks.get(0);
        // Blocks are non-empty here because extract only reaches this method when cards exist, so
        // get(0) cannot fail.
        boolean listed = this.blocks.stream().anyMatch(Block::installed);
        if (listed) {
            boolean upToDate = newest.installed();
            // Palette index 3 (the release colour) marks up to date, and index 1 (the beta colour)
            // marks an available update.
            int c = Theme.get().systemPalette()[upToDate ? 3 : 1];
            pill(
                g,
                upToDate ? "Up to date" : "Update available: " + newest.release().versionNumber(),
                bx,
                mid,
                metaSize(),
                c,
                alpha
            );
        }

        String label = "Full changelog";
        float ls = metaSize();
        float lw = Fonts.SFPRO_DISPLAY_MEDIUM.width(label, ls) + s(16f);
        float lh = ls * 2.2f;
        // The link rect is recomputed every frame, right-aligned to the widget's edge.
        // mouseClicked hit-tests whatever was last painted.
        this.linkX1 = method_46426() + method_25368();
        this.linkX0 = this.linkX1 - lw;
        this.linkY0 = mid - lh / 2f;
        this.linkY1 = mid + lh / 2f;
        boolean hovered =
            mouseX >= this.linkX0 && mouseX < this.linkX1 && mouseY >= this.linkY0 && mouseY < this.linkY1;
        // The pill opens the Modrinth page, so it shows the pointer hand on hover.
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        this.linkHover = MathUtils.approach(this.linkHover, hovered ? 1f : 0f, HOVER_SPEED, dt);
        g.glass()
            .dimensions(this.linkX0, this.linkY0, lw, lh)
            .cornerRadius(lh / 2f)
            .style(this.cardStyle.scaled(this.uiScale).opacity(alpha).fadeKey(3299467525L))
            .hover(this.linkHover)
            .extract();
        ResetButton.lift(
            false,
            () -> drawText(
                g,
                Fonts.SFPRO_DISPLAY_MEDIUM,
                label,
                this.linkX0 + (lw - Fonts.SFPRO_DISPLAY_MEDIUM.width(label, ls)) / 2f,
                mid,
                ls,
                ColorUtils.withAlpha(Theme.get().accent(), alpha)
            )
        );
    }

    /**
     * The rail and its dots: a thin separator-coloured segment between the first and last dot, and a
     * round dot per card, the installed one haloed in the accent colour so the eye lands on it.
     */
    private void extractRail(WLGraphics2D g, float alpha) {
        float rx = method_46426() + s(RAIL_X);
        float top = dotY(this.blocks.get(0));
        float bot = dotY(this.blocks.get(this.blocks.size() - 1));
        float half = s(RAIL_WIDTH) / 2f;
        // The rail is drawn only when there are at least two cards. A single card has its dot
        // alone.
        if (bot > top) {
            int rail = ColorUtils.withAlpha(Theme.get().separator(), alpha);
            g.fill(rx - half, top, rx + half, bot, rail, null);
        }
        for (Block b : this.blocks) {
            float cy = dotY(b);
            // The halo is painted before the dot so the dot stays on top of it.
            if (b.installed()) {
                float glow = s(RING_RADIUS);
                int glowColor = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.30f), alpha);
                g.fillRoundedGradient(
                    rx - glow,
                    cy - glow,
                    rx + glow,
                    cy + glow,
                    glowColor,
                    glowColor,
                    glowColor,
                    glowColor,
                    glow
                );
            }
            float r = s(DOT_RADIUS);
            int c = ColorUtils.withAlpha(b.installed() ? Theme.get().accent() : b.typeColor(), alpha);
            g.fillRoundedGradient(
                rx - r,
                cy - r,
                rx + r,
                cy + r,
                c,
                c,
                c,
                c,
                r
            );
        }
    }

    /** Where a block's dot sits on the rail: level with the card's version row. */
    private float dotY(Block b) {
        // Must match rowY in extractCard (PAD_Y + 0.65 × version size) so each dot lines up with
        // its version text.
        return method_46427() + b.offset() + s(PAD_Y) + versionSize() * 0.65f;
    }

    /** Card: the version headline + pills on the header row, the notes beneath, then a quiet footer link. */
    private void extractCard(
            WLGraphics2D g,
            Block b,
            float x,
            float y,
            float w,
            float alpha,
            float hover
    ) {
        float padX = s(PAD_X);
        float padY = s(PAD_Y);
        float left = x + padX;
        float right = x + w - padX;
        float vs = versionSize();
        float ms = metaSize();
        float bs = bodySize();

        // Header row: version, type + state pills on the left, the date on the right. The installed
        // release shows an "Installed" pill; otherwise the newest shows "Latest".
        float rowY = y + padY + vs * 0.65f;
        drawText(g, Fonts.SFPRO_DISPLAY_BOLD, b.release().versionNumber(), left, rowY, vs, ColorUtils.withAlpha(Theme.get().label(), alpha));
        float pillX = left + Fonts.SFPRO_DISPLAY_BOLD.width(b.release().versionNumber(), vs) + s(10f);
        // pill returns its width, so each following pill starts just past the previous one.
        pillX += pill(g, b.type(), pillX, rowY, ms, b.typeColor(), alpha) + s(PILL_GAP);
        // Installed takes precedence: an installed newest release shows "Installed", not "Latest".
        if (b.installed()) {
            pill(g, "Installed", pillX, rowY, ms, Theme.get().accent(), alpha);
        } else if (b.latest()) {
            pill(g, "Latest", pillX, rowY, ms, Theme.get().systemPalette()[3], alpha);
        }
        drawText(g, Fonts.SFPRO_DISPLAY, b.date(), right - Fonts.SFPRO_DISPLAY.width(b.date(), ms), rowY, ms, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        // The supported Minecraft versions, truncated to the card width.
        if (!b.versions().isEmpty()) {
            // 1.3 × version size clears the version row, and 0.8 × caption size is half of the 1.6
            // × caption band from headerHeight, centring this row in it.
            float verY = y + padY + vs * 1.3f + ms * 0.8f;
            drawText(g, Fonts.SFPRO_DISPLAY, Fonts.SFPRO_DISPLAY.truncate(b.versions(), ms, right - left), left, verY, ms, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
        }

        // The note body. Each line is drawn centred in its own line box below the header.
        float bodyTop = y + padY + headerHeight();
        float lh = lineHeight();
        int bodyCol = ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha);
        int headCol = ColorUtils.withAlpha(Theme.get().label(), alpha);
        float indent = s(BULLET_INDENT);
        for (Line line : b.lines()) {
            // Line offsets are relative to the body top. Adding half a line height gives the
            // line's centre, which drawText expects.
            float boxY = bodyTop + line.offset() + lh / 2f;
            switch (line.kind()) {
                case HEADING -> drawText(g, Fonts.SFPRO_DISPLAY_BOLD, line.text(), left, boxY, bs, headCol);
                case BULLET -> {
                    // The bullet dot sits 35% of the way into the indent, left of where the text
                    // starts.
                    float bx = left + indent * 0.35f;
                    float br = s(BULLET_RADIUS);
                    int dot = ColorUtils.withAlpha(b.typeColor(), alpha);
                    g.fillRoundedGradient(bx - br, boxY - br, bx + br, boxY + br, dot, dot, dot, dot, br);
                    drawText(g, Fonts.SFPRO_DISPLAY, line.text(), left + indent, boxY, bs, bodyCol);
                }
                case BULLET_CONTINUED -> drawText(g, Fonts.SFPRO_DISPLAY, line.text(), left + indent, boxY, bs, bodyCol);
                case TEXT -> drawText(g, Fonts.SFPRO_DISPLAY, line.text(), left, boxY, bs, bodyCol);
            }
        }

        // Footer: a quiet link into the release's own Modrinth page, noting any notes left out. It
        // brightens as the card is hovered.
        String more = b.hidden() > 0
            ? b.hidden() + " more " + (b.hidden() == 1 ? "line" : "lines") + " - Open on Modrinth"
            : "Open on Modrinth";
        float footY = y + b.height() - padY - footerHeight() / 2f + ms * 0.3f;
        // The footer link goes from 0.75 accent strength at rest to full strength when the card is
        // fully hovered.
        int foot = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.75f + 0.25f * hover), alpha);
        drawText(g, Fonts.SFPRO_DISPLAY_MEDIUM, more, left, footY, ms, foot);
    }

    /** Draws a soft tinted pill and returns its width, so callers can lay pills end to end. */
    private float pill(WLGraphics2D g, String text, float x, float cy, float size, int color, float alpha) {
        float tw = Fonts.SFPRO_DISPLAY_MEDIUM.width(text, size);
        float w = tw + s(PILL_PAD_X) * 2f;
        // The pill's corner radius is half its height, giving fully round ends.
        float h = size * PILL_HEIGHT;
        int fill = ColorUtils.withAlpha(ColorUtils.withAlpha(color, PILL_FILL_ALPHA), alpha);
        g.fillRoundedGradient(x, cy - h / 2f, x + w, cy + h / 2f, fill, fill, fill, fill, h / 2f);
        drawText(g, Fonts.SFPRO_DISPLAY_MEDIUM, text, x + s(PILL_PAD_X), cy, size, ColorUtils.withAlpha(color, alpha));
        return w;
    }

    private static void drawText(
            WLGraphics2D g,
            MsdfFont font,
            String text,
            float x,
            float cy,
            float size,
            int color
    ) {
        // cy is a vertical centre. It is turned into the baseline the font expects using a
        // size-relative offset.
        font.extract(g, text, x, font.topForBaseline(cy + size * 0.59043f * 0.5f, size), size, color);
    }

    /** The loading / empty / failure view, vertically centred in the body. */
    private void extractState(WLGraphics2D g, int mouseX, int mouseY, float alpha) {
        float cx = method_46426() + method_25368() / 2f;
        float cy = method_46427() + method_25364() / 2f;
        float size = Type.HEADLINE.size() * this.uiScale;
        float bodySize = bodySize();
        String title;
        String body;
        switch (this.state) {
            case FAILED -> {
                title = "Could not reach Modrinth";
                body = WalksyLib.getInstance().getChangelog().error();
            }
            case LOADED -> {
                title = "No updates yet";
                body = "WalksyLib has not published anything on Modrinth.";
            }
            default -> {
                title = "Fetching updates...";
                body = "Looking up WalksyLib's recent releases.";
            }
        }
        drawText(g, Fonts.SFPRO_DISPLAY_BOLD, title,
            cx - Fonts.SFPRO_DISPLAY_BOLD.width(title, size) / 2f, cy - size, size,
            ColorUtils.withAlpha(Theme.get().label(), alpha));
        // The failure error may be null, so it is shown as empty text. The body is truncated to
        // the widget width so it never overflows.
        String shown = Fonts.SFPRO_DISPLAY.truncate(body == null ? "" : body, bodySize, method_25368());
        drawText(g, Fonts.SFPRO_DISPLAY, shown,
            cx - Fonts.SFPRO_DISPLAY.width(shown, bodySize) / 2f, cy + bodySize * 0.4f, bodySize,
            ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        // The non-failed state views run through here as well.
        if (this.state != Changelog.State.FAILED) {
            // No retry control unless the fetch failed.
            this.linkX1 = this.linkX0 = 0f;
            return;
        }
        // Failure is the one state with a real action: a Try Again pill, a lifted tile like the rest.
        String retry = "Try Again";
        float rs = metaSize();
        float rw = Fonts.SFPRO_DISPLAY_MEDIUM.width(retry, rs) + s(18f);
        float rh = rs * 2.2f;
        this.linkX0 = cx - rw / 2f;
        this.linkX1 = cx + rw / 2f;
        // The Try Again pill sits below the body text, centred on the same column.
        this.linkY0 = cy + bodySize * 1.8f;
        this.linkY1 = this.linkY0 + rh;
        boolean hovered = mouseX >= this.linkX0 && mouseX < this.linkX1 && mouseY >= this.linkY0 && mouseY < this.linkY1;
        // Retry is the single action here, so it shows the hand.
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        this.linkHover = MathUtils.approach(this.linkHover, hovered ? 1f : 0f, HOVER_SPEED, WLRenderSystem.frameDeltaSeconds());
        g.glass()
            .dimensions(this.linkX0, this.linkY0, rw, rh)
            .cornerRadius(rh / 2f)
            .style(this.cardStyle.scaled(this.uiScale).opacity(alpha).fadeKey(3299467525L))
            .hover(this.linkHover)
            .extract();
        ResetButton.lift(
            false,
            () -> drawText(
                g,
                Fonts.SFPRO_DISPLAY_MEDIUM,
                retry,
                cx - Fonts.SFPRO_DISPLAY_MEDIUM.width(retry, rs) / 2f,
                linkY0 + rh / 2f,
                rs,
                ColorUtils.withAlpha(Theme.get().accent(), alpha)
            )
        );
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        // The hero pill (releases) or the failure Try Again (loading / failed, so no blocks) is always
        // hit-tested while its rect is set; the cards stay inert until the list loads.
        if (this.linkX1 > this.linkX0 && mx >= this.linkX0 && mx < this.linkX1 && my >= this.linkY0 && my < this.linkY1) {
            // No cards means the rect is the Try Again pill, so the click refetches. Otherwise it
            // is the hero pill and opens the full changelog.
            if (this.blocks.isEmpty()) {
                WalksyLib.getInstance().getChangelog().refresh();
            } else {
                WLClient.openUri(WalksyLib.getInstance().getChangelog().changelogUrl());
            }
            return true;
        }
        // The hero row sits above the first card's offset, so the pill and the cards never
        // overlap.
        for (Block b : this.blocks) {
            float x = cardX();
            float y = method_46427() + b.offset();
            if (mx >= x && mx < x + cardW() && my >= y && my < y + b.height()) {
                WLClient.openUri(WalksyLib.getInstance().getChangelog().versionUrl(b.release()));
                return true;
            }
        }
        return false;
    }

    private enum Kind { HEADING, BULLET, BULLET_CONTINUED, TEXT }

    /** One wrapped body line, positioned within its card. */
    private record Line(Kind kind, String text, float offset) {
    }

    /** A release card with its wrapped lines and page offset, pre-laid-out. */
    private record Block(
        Changelog.Release release,
        String type,
        int typeColor,
        boolean installed,
        boolean latest,
        String date,
        String versions,
        List<Line> lines,
        int hidden,
        float offset,
        float height
    ) {
    }

    /**
     * Indices into Theme.systemPalette(), so that palette must have at least four entries.
     */
    private static final int ALPHA = 0;
    private static final int BETA = 1;
    private static final int RELEASE = 3;
}

/*
 * Defines the library's named GUI icons and how one is drawn at a position, size, tint and
 * rotation. Under the Minecraft UI style, walksylib icons switch to a 12x12 pixel-art texture
 * drawn at a whole number of device pixels per art pixel. Otherwise, angles within 0.01 degrees of
 * a multiple of 90 first try the pre-baked IconRaster path. Other angles, or a false result from
 * IconRaster, draw the 48-unit source texture through the pose, rotated about the icon's centre.
 */
package main.walksy.lib.core.render.texture;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_2960;

public final class Icons {

    private static class_2960 id(String name) {
        return class_2960.method_60655("walksylib", "gui/icon/" + name + ".png");
    }

    /**
     * texSize is used as both the UV region and the texture size in blitSource, so each file is
     * drawn whole as a 48-unit square.
     */
    public static final Icon SEARCH = new Icon(id("search"), 48);
    public static final Icon CHEVRON = new Icon(id("chevron"), 48);
    public static final Icon PLUS = new Icon(id("plus"), 48);
    public static final Icon MINUS = new Icon(id("minus"), 48);
    public static final Icon PULSE = new Icon(id("pulse"), 48);
    public static final Icon COPY = new Icon(id("copy"), 48);
    public static final Icon PASTE = new Icon(id("paste"), 48);
    public static final Icon TEAM = new Icon(id("team"), 48);
    public static final Icon APPEARANCE = new Icon(id("appearance"), 48);
    public static final Icon HUD = new Icon(id("hud"), 48);
    public static final Icon ALL_MODS = new Icon(id("allmods"), 48);
    public static final Icon KEYBOARD = new Icon(id("keyboard"), 48);
    public static final Icon LOGS = new Icon(id("logs"), 48);
    public static final Icon CHANGELOG = new Icon(id("changelog"), 48);
    public static final Icon CHECK = new Icon(id("check"), 48);
    public static final Icon INFO = new Icon(id("info"), 48);
    public static final Icon WARNING = new Icon(id("warning"), 48);
    public static final Icon ERROR = new Icon(id("error"), 48);
    public static final Icon UPDATE = new Icon(id("update"), 48);
    public static final Icon GITHUB = new Icon(id("github"), 48);
    public static final Icon WEB = new Icon(id("web"), 48);
    public static final Icon RESET = new Icon(id("reset"), 48);
    public static final Icon TRASH = new Icon(id("trash"), 48);

    /**
     * The pixel-art variants are sampled as a 12 by 12 region.
     */
    private static final int PIXEL_GRID = 12;

    public record Icon(class_2960 id, int texSize) {
        /**
         * Example: walksylib:gui/icon/search.png becomes walksylib:gui/icon/minecraft/search.png.
         */
        private class_2960 pixelId() {
            return class_2960.method_60655(id.method_12836(),
                    id.method_12832().replace("gui/icon/", "gui/icon/minecraft/"));
        }

        /**
         * Icons outside the walksylib gui/icon/ paths keep the regular path even under the
         * Minecraft style.
         */
        private boolean pixelated() {
            return UiStyle.minecraft()
                    && id.method_12836().equals("walksylib")
                    && id.method_12832().startsWith("gui/icon/");
        }

        // Draws the pixel-art variant at a whole multiple of the device pixel grid.
        private void extractPixel(WLGraphics2D graphics, float x, float y, float size, int color, float degrees) {
            float guiScale = DevicePixels.perLogicalY();
            // Example: size 16 at gui scale 3 gives round(48/12) = 4 device pixels per art pixel
            // and drawn = 16. Size 10 at scale 2 gives 2 per art pixel and drawn = 12, so the
            // offset (10-12)/2 = -1 keeps it centred.
            int pixel = Math.max(1, Math.round(size * guiScale / PIXEL_GRID));
            float drawn = PIXEL_GRID * pixel / guiScale;
            float px = DevicePixels.snapX(x + (size - drawn) / 2.0f, graphics.pose());
            float py = DevicePixels.snapY(y + (size - drawn) / 2.0f, graphics.pose());
            boolean rotated = degrees != 0.0f;
            // Rotation pivots on the centre of the drawn square; the push is paired with the pop
            // after the blit so the caller's pose is restored.
            if (rotated) {
                float cx = px + drawn / 2.0f;
                float cy = py + drawn / 2.0f;
                graphics.pose().pushMatrix();
                graphics.pose().translate(cx, cy);
                graphics.pose().rotate((float) Math.toRadians(degrees));
                graphics.pose().translate(-cx, -cy);
            }
            graphics.blit(pixelId(), px, py, 0.0f, 0.0f,
                    drawn, drawn,
                    PIXEL_GRID, PIXEL_GRID, PIXEL_GRID, PIXEL_GRID,
                    color);
            if (rotated) {
                graphics.pose().popMatrix();
            }
        }

        public void extract(WLGraphics2D graphics, float x, float y, float size, int color) {
            extractRotated(graphics, x, y, size, color, 0.0f);
        }

        public void extractCentered(WLGraphics2D graphics, float centerX, float centerY, float size, int color, float degrees) {
            if (pixelated()) {
                extractPixel(graphics, centerX - size / 2.0f, centerY - size / 2.0f, size, color, degrees);
                return;
            }
            // Normalising maps any angle into 0..360, so -90 becomes 270 and quarterTurns 3. 45
            // rounds to 1 but misses 90 by 45, so it goes through the pose.
            float normalized = ((degrees % 360.0f) + 360.0f) % 360.0f;
            int quarterTurns = Math.round(normalized / 90.0f) % 4;
            // Short-circuit means IconRaster is tried only for near-exact quarter turns; its false
            // result also falls back to the pose path.
            if (Math.abs(normalized - quarterTurns * 90.0f) > 0.01f
                    || !IconRaster.extractCentered(this, graphics, centerX, centerY, size, color, quarterTurns)) {
                extractViaPose(graphics, centerX - size / 2.0f, centerY - size / 2.0f, size, color, degrees);
            }
        }

        public void extractRotated(WLGraphics2D graphics, float x, float y, float size, int color, float degrees) {
            if (pixelated()) {
                extractPixel(graphics, x, y, size, color, degrees);
                return;
            }
            float normalized = ((degrees % 360.0f) + 360.0f) % 360.0f;
            int quarterTurns = Math.round(normalized / 90.0f) % 4;
            // Same quarter-turn test as extractCentered, but anchored at the top-left corner.
            if (Math.abs(normalized - quarterTurns * 90.0f) > 0.01f) {
                extractViaPose(graphics, x, y, size, color, degrees);
                return;
            }
            if (!IconRaster.extract(this, graphics, x, y, size, color, quarterTurns)) {
                extractViaPose(graphics, x, y, size, color, degrees);
            }
        }

        private void extractViaPose(WLGraphics2D graphics, float x, float y, float size, int color, float degrees) {
            // Size is raised to at least DevicePixels.snapSizeY(0.0f), and the rotation pivot uses
            // this possibly enlarged square.
            float s = Math.max(size, DevicePixels.snapSizeY(0.0f));
            if (degrees != 0.0f) {
                float cx = x + s / 2.0f;
                float cy = y + s / 2.0f;
                graphics.pose().pushMatrix();
                graphics.pose().translate(cx, cy);
                graphics.pose().rotate((float) Math.toRadians(degrees));
                graphics.pose().translate(-cx, -cy);
                blitSource(graphics, x, y, s, color);
                graphics.pose().popMatrix();
                return;
            }
            blitSource(graphics, x, y, s, color);
        }

        /**
         * Draws the whole source texture scaled to size with no rotation of its own; any rotation
         * comes from the current pose.
         */
        void blitSource(WLGraphics2D graphics, float x, float y, float size, int color) {
            graphics.blit(id, x, y, 0.0f, 0.0f,
                    size, size,
                    texSize, texSize, texSize, texSize,
                    color);
        }
    }
}

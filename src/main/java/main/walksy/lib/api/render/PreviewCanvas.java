/*
 * Collects 3D lines and quads in block units and projects them, with an orthographic yaw and pitch
 * rotation about a framed center, into the canvas rectangle as flat 2D quads. Geometry stays in
 * the lines and faces lists until flush(). flush() splits it into behind and front sets using an
 * occluder built from the entity passed to entity(). It sorts each set by depth and submits
 * behind, then the entity drawn through PreviewEntities, then front. Projection happens only at
 * flush, so frame() must be called before flush() but can come after the geometry calls. Toggles
 * are only recorded here; toggles() hands out a copy.
 */
package main.walksy.lib.api.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PreviewCanvas {
   /**
    * The framed bounding sphere's radius maps to this share of the canvas's shorter side; with a
    * 200x100 canvas and radius 1, scale becomes 42 pixels per block.
    */
   private static final float FRAME_FILL = 0.42F;
   private static final float ITEM_PIXELS = 16.0F;
   /**
    * Added to every line segment's depth so that, at equal depth, a segment sorts after a face and
    * is drawn over it.
    */
   private static final float LINE_DEPTH_BIAS = 1.0E-3F;
   private static final float MIN_LINE_PIXELS = 1.0F;
   /**
    * Each line is tested at this many evenly spaced samples, so a visibility change lands on a
    * multiple of 1/24 of its length.
    */
   private static final int OCCLUSION_STEPS = 24;
   /**
    * Multiplied by the occluder box's largest extent (at least 1) to get the slab-test tolerance.
    */
   private static final float OCCLUSION_EPSILON = 1.0E-3F;
   private static final float TOGGLE_SIZE = 20.0F;
   private static final float TOGGLE_MARGIN = 6.0F;
   private final WLGraphics2D graphics;
   private final float x;
   private final float y;
   private final float width;
   private final float height;
   private final float alpha;
   private final float uiScale;
   private final float time;
   private final float yaw;
   private final float pitch;
   private final List<PreviewCanvas.Line> lines = new ArrayList<>();
   private final List<PreviewCanvas.Face> faces = new ArrayList<>();
   private final List<PreviewCanvas.Toggle> toggles = new ArrayList<>();
   /**
    * Stays 1 until frame() is called; project() and the entity render both read it at flush time.
    */
   private float scale = 1.0F;
   private float centerX;
   private float centerY;
   private float centerZ;
   /**
    * Pending entity; flush() takes it and clears the field, so each call to entity() is drawn at
    * most once.
    */
   @Nullable
   private class_1297 entity;

   public PreviewCanvas(
      WLGraphics2D graphics, float x, float y, float width, float height, float alpha, float uiScale, float time,
      float yaw, float pitch
   ) {
      this.graphics = graphics;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.alpha = alpha;
      this.uiScale = uiScale;
      this.time = time;
      this.yaw = yaw;
      this.pitch = pitch;
   }

   public WLGraphics2D graphics() {
      return this.graphics;
   }

   public float x() {
      return this.x;
   }

   public float y() {
      return this.y;
   }

   public float width() {
      return this.width;
   }

   public float height() {
      return this.height;
   }

   public float alpha() {
      return this.alpha;
   }

   public float uiScale() {
      return this.uiScale;
   }

   public float time() {
      return this.time;
   }

   public float pixelsPerBlock() {
      return this.scale;
   }

   public int labelColor() {
      return Theme.get().label();
   }

   public float textWidth(String text, float size) {
      return Fonts.SFPRO_DISPLAY.width(text, size);
   }

   public void text(String text, float x, float baselineY, float size, int color) {
      Fonts.SFPRO_DISPLAY
         .extract(
            this.graphics,
            text,
            x,
            Fonts.SFPRO_DISPLAY.topForBaseline(baselineY, size),
            size,
            QuadBatch.fade(color, this.alpha)
         );
   }

   public void centeredText(String text, float centerX, float baselineY, float size, int color) {
      this.text(text, centerX - this.textWidth(text, size) / 2.0F, baselineY, size, color);
   }

   public void blit(
      class_2960 texture, float x, float y, float width, float height, float u0, float v0, float u1, float v1, int tint
   ) {
      this.graphics.blitUv(texture, x, y, width, height, u0, v0, u1, v1, QuadBatch.fade(tint, this.alpha));
   }

   /**
    * Toggles fill right to left from the top-right corner; with uiScale 1, x 0 and width 300, the
    * first sits at 274 and the second at 248.
    */
   public void toggle(String itemId, boolean on, Runnable action) {
      float size = TOGGLE_SIZE * this.uiScale;
      float margin = TOGGLE_MARGIN * this.uiScale;
      float x = this.x + this.width - margin - size - this.toggles.size() * (size + margin);
      this.toggles.add(new PreviewCanvas.Toggle(x, this.y + margin, size, itemId, on, action));
   }

   public List<PreviewCanvas.Toggle> toggles() {
      return List.copyOf(this.toggles);
   }

   /**
    * The radius is half the box diagonal, floored at 0.001 so a zero-size box still gives a finite
    * scale; a 2x2x1 box has diagonal 3 and radius 1.5, which on a 150x100 canvas gives scale 100 *
    * 0.42 / 1.5 = 28.
    */
   public void frame(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
      this.centerX = (minX + maxX) / 2.0F;
      this.centerY = (minY + maxY) / 2.0F;
      this.centerZ = (minZ + maxZ) / 2.0F;
      float dx = maxX - minX;
      float dy = maxY - minY;
      float dz = maxZ - minZ;
      float radius = Math.max(0.001F, 0.5F * (float)Math.sqrt(dx * dx + dy * dy + dz * dz));
      this.scale = Math.min(this.width, this.height) * FRAME_FILL / radius;
   }

   /**
    * Only stored in world coordinates; projection and occlusion splitting wait for flush().
    */
   public void line(
      float x1, float y1, float z1, float x2, float y2, float z2, int startColor, int endColor, float width
   ) {
      this.lines.add(new PreviewCanvas.Line(new float[]{x1, y1, z1}, new float[]{x2, y2, z2}, startColor, endColor, width));
   }

   public void entity(class_1297 value) {
      this.entity = value;
   }

   /**
    * Corners and colours are kept in the given order and emitted to the vertex sink in that order.
    */
   public void quad(
      float x1, float y1, float z1, int color1, float x2, float y2, float z2, int color2, float x3, float y3, float z3, int color3, float x4, float y4, float z4, int color4
   ) {
      this.faces
         .add(
            new PreviewCanvas.Face(
               new float[]{x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4}, new int[]{color1, color2, color3, color4}
            )
         );
   }

   /**
    * Twelve edges: the bottom ring uses bottomColor, the top ring topColor, and the four uprights
    * blend from bottom to top.
    */
   public void box(
      float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int bottomColor, int topColor, float width
   ) {
      this.line(minX, minY, minZ, maxX, minY, minZ, bottomColor, bottomColor, width);
      this.line(maxX, minY, minZ, maxX, minY, maxZ, bottomColor, bottomColor, width);
      this.line(maxX, minY, maxZ, minX, minY, maxZ, bottomColor, bottomColor, width);
      this.line(minX, minY, maxZ, minX, minY, minZ, bottomColor, bottomColor, width);
      this.line(minX, maxY, minZ, maxX, maxY, minZ, topColor, topColor, width);
      this.line(maxX, maxY, minZ, maxX, maxY, maxZ, topColor, topColor, width);
      this.line(maxX, maxY, maxZ, minX, maxY, maxZ, topColor, topColor, width);
      this.line(minX, maxY, maxZ, minX, maxY, minZ, topColor, topColor, width);
      this.line(minX, minY, minZ, minX, maxY, minZ, bottomColor, topColor, width);
      this.line(maxX, minY, minZ, maxX, maxY, minZ, bottomColor, topColor, width);
      this.line(maxX, minY, maxZ, maxX, maxY, maxZ, bottomColor, topColor, width);
      this.line(minX, minY, maxZ, minX, maxY, maxZ, bottomColor, topColor, width);
   }

   /**
    * Six faces; the bottom face uses bottomColor, the top face topColor, and each side shades from
    * bottomColor on its lower corners to topColor on its upper ones.
    */
   public void filledBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int bottomColor, int topColor) {
      this.quad(minX, minY, minZ, bottomColor, maxX, minY, minZ, bottomColor, maxX, minY, maxZ, bottomColor, minX, minY, maxZ, bottomColor);
      this.quad(minX, maxY, minZ, topColor, minX, maxY, maxZ, topColor, maxX, maxY, maxZ, topColor, maxX, maxY, minZ, topColor);
      this.quad(minX, minY, minZ, bottomColor, minX, maxY, minZ, topColor, maxX, maxY, minZ, topColor, maxX, minY, minZ, bottomColor);
      this.quad(minX, minY, maxZ, bottomColor, maxX, minY, maxZ, bottomColor, maxX, maxY, maxZ, topColor, minX, maxY, maxZ, topColor);
      this.quad(minX, minY, minZ, bottomColor, minX, minY, maxZ, bottomColor, minX, maxY, maxZ, topColor, minX, maxY, minZ, topColor);
      this.quad(maxX, minY, minZ, bottomColor, maxX, maxY, minZ, topColor, maxX, maxY, maxZ, topColor, maxX, minY, maxZ, bottomColor);
   }

   /**
    * Flushes first so pending geometry and the entity are drawn beneath the item; the item is
    * scaled from its 16-pixel size, so size 32 gives a factor of 2.
    */
   public void item(class_1799 stack, float centerX, float centerY, float size) {
      this.flush();
      float itemScale = size / ITEM_PIXELS;
      this.graphics.pose().pushMatrix();
      this.graphics.pose().translate(centerX - size / 2.0F, centerY - size / 2.0F);
      this.graphics.pose().scale(itemScale, itemScale);
      this.graphics.item(stack, 0, 0);
      this.graphics.pose().popMatrix();
   }

   public void flush() {
      // The entity is cleared before rendering so a failing render or a second flush cannot draw
      // it again.
      class_1297 drawn = this.entity;
      this.entity = null;
      PreviewCanvas.Occluder occluder = drawn == null ? null : this.occluder(drawn);
      List<PreviewCanvas.Quad> behind = new ArrayList<>();
      List<PreviewCanvas.Quad> front = new ArrayList<>();

      for (PreviewCanvas.Face face : this.faces) {
         this.addFace(face, occluder, behind, front);
      }

      for (PreviewCanvas.Line line : this.lines) {
         this.addLine(line, occluder, behind, front);
      }

      this.faces.clear();
      this.lines.clear();
      // Ascending depth gives painter's order: larger depth is submitted later and so drawn over
      // smaller depth.
      behind.sort(Comparator.comparingDouble(PreviewCanvas.Quad::depth));
      front.sort(Comparator.comparingDouble(PreviewCanvas.Quad::depth));
      // Geometry hidden by the entity goes under it, the rest on top.
      this.submit(behind);
      if (drawn != null) {
         // The pitch is offset by pi, and the negated frame center is rotated here, so the entity
         // is placed around the same center the projection uses.
         Quaternionf rotation = new Quaternionf().rotateX((float) Math.PI + this.pitch).rotateY(this.yaw);
         Vector3f translation = rotation.transform(new Vector3f(-this.centerX, -this.centerY, -this.centerZ));

         // A RuntimeException from the render makes PreviewEntities forget this instance; of()
         // then returns null for its type until the level changes, so the failure is not repeated
         // every frame.
         try {
            WalksyLib.getInstance()
               .getPreviewEntities()
               .render(
                  this.graphics,
                  drawn,
                  this.x + this.width / 2.0F,
                  this.y + this.height / 2.0F,
                  this.scale,
                  translation,
                  rotation,
                  this.x,
                  this.y,
                  this.width,
                  this.height,
                  this.alpha
               );
         } catch (RuntimeException broken) {
            WalksyLib.getInstance().getPreviewEntities().forget(drawn);
         }
      }

      this.submit(front);
   }

   /**
    * Depth is the mean of the four projected corner depths; occlusion is decided by one test at
    * the world-space centroid, so a face goes wholly behind or wholly in front.
    */
   private void addFace(PreviewCanvas.Face face, @Nullable PreviewCanvas.Occluder occluder, List<PreviewCanvas.Quad> behind, List<PreviewCanvas.Quad> front) {
      float[] c = face.corners();
      float[] points = new float[8];
      float depth = 0.0F;

      for (int i = 0; i < 4; i++) {
         float[] projected = this.project(c[i * 3], c[i * 3 + 1], c[i * 3 + 2]);
         points[i * 2] = projected[0];
         points[i * 2 + 1] = projected[1];
         depth += projected[2] / 4.0F;
      }

      boolean hidden = occluder != null
         && occluder.hides(
            (c[0] + c[3] + c[6] + c[9]) / 4.0F, (c[1] + c[4] + c[7] + c[10]) / 4.0F, (c[2] + c[5] + c[8] + c[11]) / 4.0F
         );
      (hidden ? behind : front).add(new PreviewCanvas.Quad(points, face.colors(), depth));
   }

   private void addLine(PreviewCanvas.Line line, @Nullable PreviewCanvas.Occluder occluder, List<PreviewCanvas.Quad> behind, List<PreviewCanvas.Quad> front) {
      // With no entity nothing can be hidden, so the whole line becomes one front segment.
      if (occluder == null) {
         this.addSegment(line, 0.0F, 1.0F, front);
      } else {
         // Sample the line in steps and split it wherever its visibility changes.
         float runStart = 0.0F;
         // Samples sit at interval midpoints, the first at t = 0.5/24.
         boolean runHidden = hidden(line, occluder, 0.5F / OCCLUSION_STEPS);

         for (int step = 1; step < OCCLUSION_STEPS; step++) {
            boolean hidden = hidden(line, occluder, (step + 0.5F) / OCCLUSION_STEPS);
            if (hidden != runHidden) {
               // A change between samples is cut at the interval boundary; if samples 0 to 9 are
               // visible and 10 is hidden, [0, 10/24] goes to front and the next run starts at
               // 10/24.
               float runEnd = (float)step / OCCLUSION_STEPS;
               this.addSegment(line, runStart, runEnd, runHidden ? behind : front);
               runStart = runEnd;
               runHidden = hidden;
            }
         }

         this.addSegment(line, runStart, 1.0F, runHidden ? behind : front);
      }
   }

   private static boolean hidden(PreviewCanvas.Line line, PreviewCanvas.Occluder occluder, float t) {
      float[] a = line.from();
      float[] b = line.to();
      return occluder.hides(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
   }

   /**
    * The full line is projected once and then cut at t0 and t1 in screen space; this matches
    * cutting in world space because the projection is linear.
    */
   private void addSegment(PreviewCanvas.Line line, float t0, float t1, List<PreviewCanvas.Quad> target) {
      float[] from = line.from();
      float[] to = line.to();
      float[] start = this.project(from[0], from[1], from[2]);
      float[] end = this.project(to[0], to[1], to[2]);
      float dx = end[0] - start[0];
      float dy = end[1] - start[1];
      float length = (float)Math.sqrt(dx * dx + dy * dy);
      // Segments shorter than 1e-4 on screen are dropped, since their direction cannot be
      // normalised.
      if (!(length < 1.0E-4F)) {
         float devicePixels = this.devicePixels();
         // windowScale is the canvas height in device pixels divided by the window's method_4506
         // value, clamped to at least 1, so the line width follows the canvas size; the result is
         // at least MIN_LINE_PIXELS device pixels and is converted back to logical units.
         float windowScale = this.height * devicePixels / Math.max(1, class_310.method_1551().method_22683().method_4506());
         float half = Math.max(MIN_LINE_PIXELS, line.width() * windowScale) * 0.5F / devicePixels;
         float ux = dx / length * half;
         float uy = dy / length * half;
         // Only the real line ends are extended by half the width; interior cut points are not, so
         // adjacent segments meet without overlapping.
         float startCap = t0 <= 0.0F ? 1.0F : 0.0F;
         float endCap = t1 >= 1.0F ? 1.0F : 0.0F;
         float ax = start[0] + dx * t0 - ux * startCap;
         float ay = start[1] + dy * t0 - uy * startCap;
         float bx = start[0] + dx * t1 + ux * endCap;
         float by = start[1] + dy * t1 + uy * endCap;
         float depth = start[2] + (end[2] - start[2]) * (t0 + t1) / 2.0F;
         int colorA = ColorUtils.lerpColor(line.fromColor(), line.toColor(), t0);
         int colorB = ColorUtils.lerpColor(line.fromColor(), line.toColor(), t1);
         // The corners are the two ends offset by the perpendicular (-uy, ux) on either side,
         // giving a quad of the computed width.
         target.add(
            new PreviewCanvas.Quad(
               new float[]{ax - uy, ay + ux, bx - uy, by + ux, bx + uy, by - ux, ax + uy, ay - ux},
               new int[]{colorA, colorB, colorB, colorA},
               depth + LINE_DEPTH_BIAS
            )
         );
      }
   }

   /**
    * The box is shifted by the negatives of the entity's method_23317, method_23318 and
    * method_23321 values; toViewer is +Z taken back through the inverse of the view rotation,
    * which gives the world-space direction that becomes depth.
    */
   private PreviewCanvas.Occluder occluder(class_1297 entity) {
      class_238 box = entity.method_5829().method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
      Vector3f toViewer = new Quaternionf().rotateX(this.pitch).rotateY(this.yaw).conjugate().transform(new Vector3f(0.0F, 0.0F, 1.0F));
      float size = (float)Math.max(box.method_17939(), Math.max(box.method_17940(), box.method_17941()));
      return new PreviewCanvas.Occluder(box, toViewer, OCCLUSION_EPSILON * Math.max(1.0F, size));
   }

   /**
    * An empty batch is skipped; the canvas rectangle is mapped through a copy of the current pose
    * and intersected with the scissor, and a null intersection drops the batch.
    */
   private void submit(List<PreviewCanvas.Quad> batch) {
      if (!batch.isEmpty()) {
         Matrix3x2f pose = new Matrix3x2f(this.graphics.pose());
         WLRect area = new WLRect((int)Math.floor(this.x), (int)Math.floor(this.y), (int)Math.ceil(this.width), (int)Math.ceil(this.height))
            .transformMaxBounds(pose);
         WLRect clip = WLRect.clipped(area, this.graphics.scissor());
         if (clip != null) {
            this.graphics.submit(new PreviewCanvas.QuadBatch(pose, List.copyOf(batch), this.alpha, clip));
         }
      }
   }

   /**
    * Uses the pose's x-axis scale (the length of its first column) times device pixels per logical
    * pixel, floored at 0.001 so addSegment never divides by zero.
    */
   private float devicePixels() {
      Matrix3x2fc pose = this.graphics.pose();
      float poseScale = (float)Math.sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01());
      return Math.max(0.001F, DevicePixels.perLogicalX() * poseScale);
   }

   /**
    * Rotates about the vertical axis by yaw, then by pitch; depth is the rotated z. Screen y is
    * flipped. With yaw and pitch 0 and scale 28, a point one block along +x from the center lands
    * 28 pixels right of the canvas middle.
    */
   private float[] project(float px, float py, float pz) {
      float lx = px - this.centerX;
      float ly = py - this.centerY;
      float lz = pz - this.centerZ;
      float cosYaw = (float)Math.cos(this.yaw);
      float sinYaw = (float)Math.sin(this.yaw);
      float rx = lx * cosYaw + lz * sinYaw;
      float rz = -lx * sinYaw + lz * cosYaw;
      float cosPitch = (float)Math.cos(this.pitch);
      float sinPitch = (float)Math.sin(this.pitch);
      float ry = ly * cosPitch - rz * sinPitch;
      float depth = ly * sinPitch + rz * cosPitch;
      return new float[]{this.x + this.width / 2.0F + rx * this.scale, this.y + this.height / 2.0F - ry * this.scale, depth};
   }

   private record Face(float[] corners, int[] colors) {
   }

   private record Line(float[] from, float[] to, int fromColor, int toColor, float width) {
   }

   /**
    * Slab test with the ray starting at the point: enter starts at 0, so only the part towards the
    * viewer counts. The gap must exceed epsilon, so grazing contact does not hide the point. On an
    * axis parallel to the ray, a point outside that slab can never be hidden.
    */
   private record Occluder(class_238 box, Vector3f toViewer, float epsilon) {
      // Slab test: does the ray from the point towards the viewer pass through the box?
      private boolean hides(float px, float py, float pz) {
         float[] point = new float[]{px, py, pz};
         float[] direction = new float[]{this.toViewer.x(), this.toViewer.y(), this.toViewer.z()};
         double[] min = new double[]{this.box.field_1323, this.box.field_1322, this.box.field_1321};
         double[] max = new double[]{this.box.field_1320, this.box.field_1325, this.box.field_1324};
         float enter = 0.0F;
         float exit = Float.POSITIVE_INFINITY;

         for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(direction[axis]) < 1.0E-6F) {
               if (point[axis] < min[axis] - this.epsilon || point[axis] > max[axis] + this.epsilon) {
                  return false;
               }
            } else {
               float near = (float)((min[axis] - point[axis]) / direction[axis]);
               float far = (float)((max[axis] - point[axis]) / direction[axis]);
               enter = Math.max(enter, Math.min(near, far));
               exit = Math.min(exit, Math.max(near, far));
            }
         }

         return exit - enter > this.epsilon;
      }
   }

   private record Quad(float[] points, int[] colors, float depth) {
   }

   /**
    * Draws all its quads in one FLAT element, clipped to the scissor area computed in submit().
    */
   private record QuadBatch(Matrix3x2fc pose, List<PreviewCanvas.Quad> quads, float alpha, @Nullable WLRect scissorArea) implements WLElement {
      @Override
      public WLElementKind kind() {
         return WLElementKind.FLAT;
      }

      @Nullable
      @Override
      public WLRect bounds() {
         return this.scissorArea;
      }

      @Override
      public void emit(WLVertexSink sink) {
         for (PreviewCanvas.Quad quad : this.quads) {
            for (int i = 0; i < 4; i++) {
               sink.posed(this.pose, quad.points()[i * 2], quad.points()[i * 2 + 1]).color(fade(quad.colors()[i], this.alpha));
            }
         }
      }

      /**
       * Scales only the alpha byte and keeps RGB; alpha 0x80 with factor 0.5 becomes 64, and a
       * factor of at least 1 returns the colour unchanged.
       */
      private static int fade(int argb, float alpha) {
         if (alpha >= 1.0F) {
            return argb;
         } else {
            int a = Math.round((argb >>> 24 & 0xFF) * alpha);
            return a << 24 | argb & 0xFFFFFF;
         }
      }

      @Nullable
      @Override
      public WLRect scissorArea() {
         return this.scissorArea;
      }
   }

   public record Toggle(float x, float y, float size, String itemId, boolean on, Runnable action) {
   }
}

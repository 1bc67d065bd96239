/*
 * Keeps one cached preview instance per class_1299 type for the current level and renders a given
 * instance into an offscreen target whose texture is then blitted over the canvas rectangle. of()
 * resets the cache whenever the level field changes or is null, creates entries lazily and
 * refreshes a PreviewPlayer's model parts on every call. render() draws with the GUI pose copied
 * in, sets redirecting during the draw so redirectedTarget() exposes the offscreen target, and
 * restores every changed state in a finally block. Facing zeroes the entity's rotations for the
 * draw and puts them back afterwards.
 */
package main.walksy.lib.api.render;

import java.util.HashMap;
import java.util.Map;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.preview.PreviewEntityBlit;
import main.walksy.lib.core.render.preview.PreviewPlayer;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_276;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3730;
import net.minecraft.class_4587;
import net.minecraft.class_6367;
import net.minecraft.class_746;
import net.minecraft.class_898;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PreviewEntities {
   /**
    * May map a type to null after a failed create or a forget; containsKey in of() then prevents
    * any retry.
    */
   private final Map<class_1299<?>, class_1297> cache = new HashMap<>();
   private static final int FIRST_PREVIEW_ID = -1000000;
   private static final float ENTITY_Z = 50.0F;
   private static final int FULL_BRIGHT = 15728880;
   private class_1937 cachedLevel;
   /**
    * Counts down from a large negative value, and each created instance takes the next id.
    */
   private int nextId = FIRST_PREVIEW_ID;
   @Nullable
   private class_6367 target;
   private boolean redirecting;

   @Nullable
   public class_1297 of(class_1299<?> type) {
      class_310 minecraft = class_310.method_1551();
      if (minecraft.field_1687 == null) {
         this.cache.clear();
         this.cachedLevel = null;
         return null;
      } else {
         // Compared by identity, so any new level object empties the cache.
         if (this.cachedLevel != minecraft.field_1687) {
            this.cache.clear();
            this.cachedLevel = minecraft.field_1687;
         }

         if (!this.cache.containsKey(type)) {
            this.cache.put(type, this.create(type, minecraft));
         }

         class_1297 entity = this.cache.get(type);
         // Runs on every lookup, not just on creation, so the preview follows the local player's
         // current model parts.
         if (entity instanceof PreviewPlayer player && minecraft.field_1724 != null) {
            player.copyModelParts(minecraft.field_1724);
         }

         return entity;
      }
   }

   @Nullable
   public class_1297 player() {
      class_746 player = class_310.method_1551().field_1724;
      return player == null ? null : this.of(player.method_5864());
   }

   @Nullable
   private class_1297 create(class_1299<?> type, class_310 minecraft) {
      try {
         class_1297 created;
         // The local player's own type gets a PreviewPlayer built from that player's method_7334
         // value; every other type goes through method_5883.
         if (minecraft.field_1724 != null && type == minecraft.field_1724.method_5864()) {
            created = new PreviewPlayer(minecraft.field_1687, minecraft.field_1724.method_7334());
         } else {
            created = type.method_5883(minecraft.field_1687, class_3730.field_52444);
         }

         // Preview entities get negative ids so they never clash with world entities.
         if (created != null) {
            created.method_5838(this.nextId--);
         }

         return created;
      } catch (RuntimeException broken) {
         return null;
      }
   }

   /**
    * Keeps the key but nulls its value, so of() returns null for that type from then on.
    */
   void forget(class_1297 entity) {
      this.cache.replaceAll((type, cached) -> cached == entity ? null : cached);
   }

   @Nullable
   public class_276 redirectedTarget() {
      return this.redirecting ? this.target : null;
   }

   void render(
      WLGraphics2D graphics,
      class_1297 entity,
      float centerX,
      float centerY,
      float scale,
      Vector3f translation,
      Quaternionf rotation,
      float x,
      float y,
      float width,
      float height,
      float alpha
   ) {
      class_310 minecraft = class_310.method_1551();
      class_276 mainTarget = minecraft.method_1522();
      // The offscreen target is kept the same size as the main target, so the UVs in submit() line
      // up with screen pixels.
      class_6367 offscreen = this.offscreen(mainTarget.field_1482, mainTarget.field_1481);
      class_332 guiGraphics = graphics.context().extractor();
      Matrix3x2f flat = new Matrix3x2f(graphics.pose());
      guiGraphics.method_51452();
      offscreen.method_1230();
      class_4587 pose = guiGraphics.method_51448();
      pose.method_22903();
      // Copies the 2D affine GUI pose into the 4x4 matrix: the 2x2 linear part plus the
      // translation in m30 and m31.
      pose.method_23760()
         .method_23761()
         .m00(flat.m00())
         .m01(flat.m01())
         .m10(flat.m10())
         .m11(flat.m11())
         .m30(flat.m20())
         .m31(flat.m21());
      pose.method_46416(centerX, centerY, ENTITY_Z);
      pose.method_22905(scale, scale, -scale);
      // The translation was already rotated in flush(), so it is applied here ahead of the
      // rotation.
      pose.method_46416(translation.x, translation.y, translation.z);
      pose.method_22907(rotation);
      class_308.method_34742();
      class_898 dispatcher = minecraft.method_1561();
      Facing facing = Facing.face(entity);
      dispatcher.method_3948(false);
      // Everything changed from here on is undone in the finally block, so an exception from the
      // draw still restores the main target, dispatcher flag, facing and pose before it reaches
      // the caller.
      this.redirecting = true;
      offscreen.method_1235(false);

      try {
         guiGraphics.method_64039(buffers -> {
            dispatcher.method_62424(entity, 0.0, 0.0, 0.0, 1.0F, pose, buffers, FULL_BRIGHT);
         });
      } finally {
         this.redirecting = false;
         mainTarget.method_1235(false);
         dispatcher.method_3948(true);
         facing.restore(entity);
         pose.method_22909();
         class_308.method_24211();
      }

      this.submit(graphics, WLTexture.wrap(offscreen.method_30277()), flat, x, y, width, height, offscreen, alpha);
   }

   /**
    * Maps the canvas corners through the pose's scale and translation only, converts them to
    * target pixels with the GUI scale, and divides by the target size; x0 100, guiScale 2 and
    * target width 800 give u0 0.25. V is flipped.
    */
   private void submit(WLGraphics2D graphics, WLTexture texture, Matrix3x2f flat, float x, float y, float width, float height, class_276 offscreen, float alpha) {
      float guiScale = (float)class_310.method_1551().method_22683().method_4495();
      float x0 = flat.m00() * x + flat.m20();
      float y0 = flat.m11() * y + flat.m21();
      float x1 = flat.m00() * (x + width) + flat.m20();
      float y1 = flat.m11() * (y + height) + flat.m21();
      float u0 = x0 * guiScale / offscreen.field_1482;
      float u1 = x1 * guiScale / offscreen.field_1482;
      float v0 = 1.0F - y0 * guiScale / offscreen.field_1481;
      float v1 = 1.0F - y1 * guiScale / offscreen.field_1481;
      PreviewEntityBlit blit = new PreviewEntityBlit(x0, y0, x1, y1, u0, v0, u1, v1, alpha, graphics.scissor());
      blit.texture(texture);
      graphics.submit(blit);
   }

   /**
    * Created once and cleared to transparent zero; afterwards it is only resized, when the
    * requested size changes.
    */
   private class_6367 offscreen(int width, int height) {
      if (this.target == null) {
         this.target = new class_6367(width, height, true);
         this.target.method_1236(0.0F, 0.0F, 0.0F, 0.0F);
      } else if (this.target.field_1482 != width || this.target.field_1481 != height) {
         this.target.method_1234(width, height);
      }

      return this.target;
   }

   /**
    * Records yaw, pitch and, for class_1309 instances, the three body and head fields; face()
    * zeroes them and restore() writes them back.
    */
   private record Facing(float yRot, float xRot, float bodyRot, float headRot, float headRotO) {
      private static Facing face(class_1297 entity) {
         Facing facing;
         if (entity instanceof class_1309 living) {
            facing = new Facing(entity.method_36454(), entity.method_36455(), living.field_6283, living.field_6241, living.field_6259);
         } else {
            facing = new Facing(entity.method_36454(), entity.method_36455(), 0.0F, 0.0F, 0.0F);
         }

         entity.method_36456(0.0F);
         entity.method_36457(0.0F);
         if (entity instanceof class_1309 living) {
            living.field_6283 = 0.0F;
            living.field_6241 = 0.0F;
            living.field_6259 = 0.0F;
         }

         return facing;
      }

      private void restore(class_1297 entity) {
         entity.method_36456(this.yRot);
         entity.method_36457(this.xRot);
         if (entity instanceof class_1309 living) {
            living.field_6283 = this.bodyRot;
            living.field_6241 = this.headRot;
            living.field_6259 = this.headRotO;
         }
      }
   }
}

package main.walksy.lib.core.render.texture;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.SpriteCache;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A UI texture that may be animated. GIFs are decoded frame by frame with ImageIO, each frame registered as its own
 * texture; {@link #currentFrame} picks the frame for the current time from the per-frame delays. Anything else is a single
 * static frame.
 */
public final class AnimatedTexture {

    /** Shortest time a frame is shown. */
    private static final int MIN_FRAME_DELAY_MS = 20;
    /** Delay used when a frame carries none. */
    private static final int DEFAULT_FRAME_DELAY_MS = 100;

    private final class_2960[] frames;
    private final int[] cumulativeMs;
    private final int totalMs;

    private AnimatedTexture(class_2960[] frames, int[] delaysMs) {
        this.frames = frames;
        this.cumulativeMs = new int[frames.length];
        int total = 0;
        for (int i = 0; i < frames.length; i++) {
            total += Math.max(MIN_FRAME_DELAY_MS, delaysMs[i]);
            cumulativeMs[i] = total;
        }
        this.totalMs = Math.max(1, total);
    }

    /** True if there is more than one frame. */
    public boolean isAnimated() {
        return frames.length > 1;
    }

    public int frameCount() {
        return frames.length;
    }

    /** The frame for the current point in the loop; the only frame for a static image. */
    public class_2960 currentFrame() {
        if (frames.length == 1) return frames[0];
        int t = (int) (System.currentTimeMillis() % totalMs);
        for (int i = 0; i < cumulativeMs.length; i++)
            if (t < cumulativeMs[i]) return frames[i];
        return frames[frames.length - 1];
    }

    /**
     * Decodes and registers the frames synchronously under {@code baseId}. Null if the bytes don't decode into an image.
     */
    public static AnimatedTexture decode(byte[] bytes, class_2960 baseId) {
        List<class_1011> images = new ArrayList<>();
        List<Integer> delays = new ArrayList<>();
        if (!decodeFrames(bytes, images, delays)) return null;
        return registerFrames(images, delays, baseId);
    }

    /**
     * Decodes the frames on a worker thread, then registers them on the client thread and runs {@code onComplete}.
     */
    public static void decodeAsync(byte[] bytes, class_2960 baseId, Runnable onComplete) {
        Thread thread = new Thread(() -> {
            List<class_1011> images = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            boolean decoded = decodeFrames(bytes, images, delays);
            // Texture registration happens on the client thread.
            class_310.method_1551().execute(() -> {
                if (decoded) registerFrames(images, delays, baseId);
                if (onComplete != null) onComplete.run();
            });
        }, "walksylib-texture-decode");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Fills the lists with the decoded frames and their delays: all frames of an animated GIF, or one frame for any other
     * image. False when nothing could be decoded.
     */
    private static boolean decodeFrames(byte[] bytes, List<class_1011> outImages, List<Integer> outDelays) {
        if (tryDecodeGifFrames(bytes, outImages, outDelays)) return true;
        // Not an animated GIF: read it as a single static image.
        class_1011 single = SpriteCache.readImage(bytes);
        if (single == null) return false;
        outImages.add(single);
        outDelays.add(DEFAULT_FRAME_DELAY_MS);
        return true;
    }

    /** Registers each image as a texture and the animation under {@code baseId}. */
    private static AnimatedTexture registerFrames(List<class_1011> images, List<Integer> delays, class_2960 baseId) {
        class_2960[] ids = new class_2960[images.size()];
        int[] delayArr = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            class_2960 frameId = images.size() == 1 ? baseId
                    : class_2960.method_60655(baseId.method_12836(), baseId.method_12832() + "_frame" + i);
            ids[i] = frameId;
            delayArr[i] = delays.get(i);
            class_1043 texture = new class_1043(images.get(i));
            class_310.method_1551().method_1531().method_4616(frameId, texture);
        }
        AnimatedTexture animated = new AnimatedTexture(ids, delayArr);
        AnimatedTextureRegistry.register(baseId, animated);
        return animated;
    }

    /**
     * Reads an animated GIF, compositing each frame onto a canvas carried over from earlier frames and honouring each
     * frame's rect and disposal method. False for non-GIFs, single-frame GIFs and read errors.
     */
    private static boolean tryDecodeGifFrames(byte[] bytes, List<class_1011> outImages, List<Integer> outDelays) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            if (iis == null) return false;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                if (!"gif".equalsIgnoreCase(reader.getFormatName())) return false;
                reader.setInput(iis);
                int count = reader.getNumImages(true);
                if (count <= 1) return false; // the static-image path handles it
                int[] canvasSize = readLogicalScreenSize(reader);
                int canvasW = canvasSize[0], canvasH = canvasSize[1];

                class_1011 canvas = new class_1011(class_1011.class_1012.field_4997, canvasW, canvasH, false);
                canvas.method_4326(0, 0, canvasW, canvasH, 0);
                String prevDisposal = "none";
                Rectangle prevRect = null;
                class_1011 pendingRestore = null; // canvas snapshot for "restoreToPrevious"
                try {
                    for (int i = 0; i < count; i++) {
                        // apply the previous frame's disposal before drawing this one
                        if (i > 0) {
                            switch (prevDisposal) {
                                case AnimatedTexture.DISPOSAL_RESTORE_TO_BACKGROUND -> {
                                    if (prevRect != null)
                                        canvas.method_4326(prevRect.x, prevRect.y, prevRect.width, prevRect.height, 0);
                                }
                                case AnimatedTexture.DISPOSAL_RESTORE_TO_PREVIOUS -> {
                                    if (pendingRestore != null) canvas.method_4317(pendingRestore);
                                }
                                default -> {
                                }
                            }
                        }
                        if (pendingRestore != null) {
                            pendingRestore.close();
                            pendingRestore = null;
                        }
                        IIOMetadata metadata = reader.getImageMetadata(i);
                        Node root = metadata.getAsTree(metadata.getNativeMetadataFormatName());
                        Rectangle rect = readImageRect(root, canvasW, canvasH);
                        String disposal = readDisposalMethod(root);

                        // snapshot the canvas before drawing a frame that is to be undone afterwards
                        if (AnimatedTexture.DISPOSAL_RESTORE_TO_PREVIOUS.equals(disposal)) {
                            pendingRestore = new class_1011(class_1011.class_1012.field_4997, canvasW, canvasH, false);
                            pendingRestore.method_4317(canvas);
                        }
                        compositeFrame(canvas, reader.read(i), rect, canvasW, canvasH);

                        class_1011 out = new class_1011(class_1011.class_1012.field_4997, canvasW, canvasH, false);
                        out.method_4317(canvas);
                        outImages.add(out);
                        outDelays.add(readFrameDelayMs(root));
                        prevDisposal = disposal;
                        prevRect = rect;
                    }
                } finally {
                    canvas.close();
                    if (pendingRestore != null) pendingRestore.close();
                }
                return true;
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** The size from the GIF's logical screen descriptor, else that of the first frame. */
    private static int[] readLogicalScreenSize(ImageReader reader) throws IOException {
        try {
            IIOMetadata streamMetadata = reader.getStreamMetadata();
            if (streamMetadata != null) {
                Node root = streamMetadata.getAsTree(streamMetadata.getNativeMetadataFormatName());
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ("LogicalScreenDescriptor".equals(node.getNodeName())) {
                        NamedNodeMap attrs = node.getAttributes();
                        int w = Integer.parseInt(attrs.getNamedItem("logicalScreenWidth").getNodeValue());
                        int h = Integer.parseInt(attrs.getNamedItem("logicalScreenHeight").getNodeValue());
                        if (w > 0 && h > 0) return new int[]{w, h};
                    }
                }
            }
        } catch (IOException | NumberFormatException | NullPointerException ignored) {
        }
        return new int[]{reader.getWidth(0), reader.getHeight(0)};
    }

    /** The frame's image descriptor rectangle, else the full canvas. */
    private static Rectangle readImageRect(Node imageMetadataRoot, int fallbackW, int fallbackH) {
        for (Node node = imageMetadataRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("ImageDescriptor".equals(node.getNodeName())) {
                NamedNodeMap attrs = node.getAttributes();
                try {
                    int x = Integer.parseInt(attrs.getNamedItem("imageLeftPosition").getNodeValue());
                    int y = Integer.parseInt(attrs.getNamedItem("imageTopPosition").getNodeValue());
                    int w = Integer.parseInt(attrs.getNamedItem("imageWidth").getNodeValue());
                    int h = Integer.parseInt(attrs.getNamedItem("imageHeight").getNodeValue());
                    return new Rectangle(x, y, w, h);
                } catch (NumberFormatException | NullPointerException ignored) {
                    break;
                }
            }
        }
        return new Rectangle(0, 0, fallbackW, fallbackH);
    }

    private static final String DISPOSAL_RESTORE_TO_BACKGROUND = "restoreToBackgroundColor";

    private static final String DISPOSAL_RESTORE_TO_PREVIOUS = "restoreToPrevious";

    /** How this frame is removed from the canvas, e.g. "none", "restoreToBackgroundColor" or "restoreToPrevious". */
    private static String readDisposalMethod(Node imageMetadataRoot) {
        for (Node node = imageMetadataRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("GraphicControlExtension".equals(node.getNodeName())) {
                Node attr = node.getAttributes().getNamedItem("disposalMethod");
                if (attr != null) return attr.getNodeValue();
            }
        }
        return "none";
    }

    /**
     * Draws the frame image into its rect on the canvas, skipping fully transparent pixels and clipping anything outside
     * the canvas.
     */
    private static void compositeFrame(class_1011 canvas, BufferedImage frame, Rectangle rect, int canvasW, int canvasH) {
        int fw = frame.getWidth(), fh = frame.getHeight();
        int[] argb = frame.getRGB(0, 0, fw, fh, null, 0, fw);
        for (int y = 0; y < fh; y++) {
            int destY = rect.y + y;
            if (destY < 0 || destY >= canvasH) continue;
            int rowOffset = y * fw;
            for (int x = 0; x < fw; x++) {
                int argbPixel = argb[rowOffset + x];
                if ((argbPixel >>> 24) == 0) continue;
                int destX = rect.x + x;
                if (destX < 0 || destX >= canvasW) continue;
                int abgr = (argbPixel & 0xFF00FF00) | ((argbPixel & 0x00FF0000) >>> 16) | ((argbPixel & 0x000000FF) << 16);
                canvas.method_61941(destX, destY, abgr & 0xFF000000 | (abgr >> 16 & 0x000000FF) | (abgr & 0x0000FF00) | ((abgr & 0x000000FF) << 16));
            }
        }
    }

    /** The frame's delay in milliseconds, from its GraphicControlExtension (stored in 1/100 s). */
    private static int readFrameDelayMs(Node imageMetadataRoot) {
        for (Node node = imageMetadataRoot.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("GraphicControlExtension".equals(node.getNodeName())) {
                Node delayNode = node.getAttributes().getNamedItem("delayTime");
                if (delayNode != null) {
                    try {
                        return Integer.parseInt(delayNode.getNodeValue()) * 10;
                    } catch (NumberFormatException e) {
                        WalksyLib.getLogger().err("Failed to read GIF frame delay: " + e.getMessage());
                    }
                }
            }
        }
        return DEFAULT_FRAME_DELAY_MS;
    }
}

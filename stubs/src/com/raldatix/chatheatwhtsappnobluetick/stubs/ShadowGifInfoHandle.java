package com.raldatix.chatheatwhtsappnobluetick.stubs;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

/**
 * Stands in for the native part of pl.droidsonroids.gif (an Android-only library that
 * GifInfoHandle's static initializer loads, and whose native methods decode and draw the GIF), so
 * that GifDrawable runs under Robolectric. The GIF is decoded on the JVM with javax.imageio: its
 * frames are composed on the logical screen as the GIF's disposal methods say, with their delays
 * and loop count, and the current frame is copied into the Bitmap the library passes. Plugged in
 * through src/test/resources/robolectric.properties (instrumentedPackages, shadows). Only the
 * calls that GifDrawable(Resources, int), its animation, stop, seekTo and getDuration make.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    // Decoded GIFs by the value the library keeps as its native pointer.
    private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POINTER = new AtomicLong(1);

    static class Gif {
        int width, height, loopCount;
        int[][] frames;
        int[] durations;
        // The frame drawn last (-1 before the first) and the loops completed.
        int index = -1, loop;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // There is no native library to load.
    }

    // The library's openFileDescriptor hands the descriptor to native calls; here the GIF is read
    // at the descriptor's offset (the AssetFileDescriptor path closes it itself).
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        in.getChannel().position(offset);
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(in));
        IIOMetadataNode screen = first((IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        Gif gif = new Gif();
        gif.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        gif.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        // Played once unless a NETSCAPE2.0 block gives its repeats (0: for ever).
        gif.loopCount = 1;
        int count = reader.getNumImages(true);
        gif.frames = new int[count][];
        gif.durations = new int[count];
        int[] canvas = new int[gif.width * gif.height];
        for (int i = 0; i < count; i++) {
            IIOMetadataNode metadata = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode place = first(metadata, "ImageDescriptor");
            IIOMetadataNode control = first(metadata, "GraphicControlExtension");
            NodeList applications = metadata.getElementsByTagName("ApplicationExtension");
            for (int a = 0; a < applications.getLength(); a++) {
                IIOMetadataNode application = (IIOMetadataNode) applications.item(a);
                if (application.getAttribute("applicationID").equals("NETSCAPE")) {
                    byte[] data = (byte[]) application.getUserObject();
                    int repeats = (data[1] & 0xff) | (data[2] & 0xff) << 8;
                    gif.loopCount = repeats == 0 ? 0 : repeats + 1;
                }
            }
            int left = Integer.parseInt(place.getAttribute("imageLeftPosition"));
            int top = Integer.parseInt(place.getAttribute("imageTopPosition"));
            BufferedImage image = reader.read(i);
            int[] previous = canvas.clone();
            for (int y = 0; y < image.getHeight() && top + y < gif.height; y++) {
                for (int x = 0; x < image.getWidth() && left + x < gif.width; x++) {
                    int argb = image.getRGB(x, y);
                    // Transparent pixels leave what is under them.
                    if (argb >>> 24 != 0)
                        canvas[(top + y) * gif.width + left + x] = argb;
                }
            }
            gif.frames[i] = canvas.clone();
            int delay = control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime"));
            // Delays are in hundredths of a second; none or 1 is taken as 100 ms.
            gif.durations[i] = delay > 1 ? delay * 10 : 100;
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            if (disposal.equals("restoreToBackgroundColor")) {
                for (int y = top; y < Math.min(top + image.getHeight(), gif.height); y++) {
                    for (int x = left; x < Math.min(left + image.getWidth(), gif.width); x++)
                        canvas[y * gif.width + x] = 0;
                }
            } else if (disposal.equals("restoreToPrevious")) {
                canvas = previous;
            }
        }
        reader.dispose();
        long pointer = NEXT_POINTER.getAndIncrement();
        GIFS.put(pointer, gif);
        return pointer;
    }

    private static IIOMetadataNode first(IIOMetadataNode tree, String name) {
        return (IIOMetadataNode) tree.getElementsByTagName(name).item(0);
    }

    private static void draw(Gif gif, Bitmap bitmap) {
        bitmap.setPixels(gif.frames[gif.index], 0, gif.width, 0, 0, gif.width, gif.height);
    }

    // Draws the next frame and returns how long it shows, or -1 once all loops are shown.
    @Implementation
    protected static long renderFrame(long pointer, Bitmap bitmap) {
        Gif gif = GIFS.get(pointer);
        int last = gif.frames.length - 1;
        if (gif.index == last && gif.loopCount != 0) {
            // Loops are counted only when the GIF gives their number.
            gif.loop = Math.min(gif.loop + 1, gif.loopCount);
            if (gif.loop == gif.loopCount)
                return -1;
        }
        gif.index = gif.index == last ? 0 : gif.index + 1;
        draw(gif, bitmap);
        return gif.durations[gif.index];
    }

    // Draws the frame showing at the given time of a loop; past the end, the last one.
    @Implementation
    protected static void seekToTime(long pointer, int position, Bitmap bitmap) {
        Gif gif = GIFS.get(pointer);
        int index = 0;
        for (int end = gif.durations[0]; index < gif.frames.length - 1 && end <= position; end += gif.durations[index])
            index++;
        gif.index = index;
        draw(gif, bitmap);
    }

    @Implementation
    protected static void saveRemainder(long pointer) {
        // Nothing to keep: GifDrawable(Resources, int) renders on draw, and then start() does not
        // use the remainder.
    }

    @Implementation
    protected static void free(long pointer) {
        GIFS.remove(pointer);
    }

    @Implementation
    protected static int getDuration(long pointer) {
        int duration = 0;
        for (int frameDuration : GIFS.get(pointer).durations)
            duration += frameDuration;
        return duration;
    }

    @Implementation
    protected static int getWidth(long pointer) {
        return GIFS.get(pointer).width;
    }

    @Implementation
    protected static int getHeight(long pointer) {
        return GIFS.get(pointer).height;
    }

    @Implementation
    protected static int getNumberOfFrames(long pointer) {
        return GIFS.get(pointer).frames.length;
    }

    @Implementation
    protected static int getCurrentFrameIndex(long pointer) {
        return GIFS.get(pointer).index;
    }

    @Implementation
    protected static int getCurrentLoop(long pointer) {
        return GIFS.get(pointer).loop;
    }

    @Implementation
    protected static int getLoopCount(long pointer) {
        return GIFS.get(pointer).loopCount;
    }

    @Implementation
    protected static boolean isOpaque(long pointer) {
        for (int[] frame : GIFS.get(pointer).frames) {
            for (int argb : frame) {
                if (argb >>> 24 != 0xff)
                    return false;
            }
        }
        return true;
    }
}

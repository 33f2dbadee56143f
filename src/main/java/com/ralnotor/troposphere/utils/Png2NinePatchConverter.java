/*
 * Converts a bitmap that carries a one-pixel nine-patch border into a NinePatchDrawable. It crops
 * the border off, then uses marks to scan each of the four border lines for runs of opaque black.
 * The top and left runs become the stretch divisions and the first run on the bottom and right
 * gives the content padding. All of these are packed into the chunk byte array that
 * NinePatchDrawable takes.
 */
package com.ralnotor.troposphere.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.ralnotor.troposphere.BaseApp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a raw "*.9.png" bitmap, whose one-pixel border marks the stretchable parts in black (top
 * and left) and the content padding (bottom and right), into a NinePatchDrawable.
 */
public final class Png2NinePatchConverter {
    /**
     * Written once for every region in the chunk's color list, the same value each time.
     */
    private static final int NO_COLOR = 0x00000001;

    private Png2NinePatchConverter() {
    }

    public static NinePatchDrawable convert(Bitmap bitmap, String url) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The border is cut away, so the bitmap must be at least 3 by 3 pixels; a smaller one
        // makes createBitmap get a width or height of zero or less.
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        // Top row and left column give the stretch runs; the bottom row (height - 1) and right
        // column (width - 1) give the padding runs.
        List<Integer> xDivs = marks(bitmap, true, 0);
        List<Integer> yDivs = marks(bitmap, false, 0);
        List<Integer> xPadding = marks(bitmap, true, height - 1);
        List<Integer> yPadding = marks(bitmap, false, width - 1);
        // Only the first run on each padding line counts, as start and end in content pixels.
        // Example: a 10-pixel-wide bitmap has content width 8; a bottom run over content pixels 2
        // to 5 gives [2, 6], so left is 2 and right is 8 - 6 = 2.
        Rect padding = new Rect(
                xPadding.isEmpty() ? 0 : xPadding.get(0),
                yPadding.isEmpty() ? 0 : yPadding.get(0),
                xPadding.isEmpty() ? 0 : width - 2 - xPadding.get(1),
                yPadding.isEmpty() ? 0 : height - 2 - yPadding.get(1));
        // One color entry per region the divisions cut out; 2 x divisions and 2 y divisions make 3
        // by 3 = 9 regions.
        int colors = (xDivs.size() + 1) * (yDivs.size() + 1);
        // The header is 32 bytes: 4 single bytes plus 7 ints. Each division and color adds 4
        // bytes, so 2 + 2 divisions and 9 colors need 32 + 4 * 13 = 84 bytes.
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * (xDivs.size() + yDivs.size() + colors))
                .order(ByteOrder.nativeOrder());
        // The counts are stored as single bytes.
        chunk.put((byte) 1).put((byte) xDivs.size()).put((byte) yDivs.size()).put((byte) colors);
        chunk.putInt(0).putInt(0);
        // Padding goes into the chunk as left, right, top, bottom, which is not the left, top,
        // right, bottom order of the Rect built above.
        chunk.putInt(padding.left).putInt(padding.right).putInt(padding.top).putInt(padding.bottom);
        // This last zero int completes the 32-byte header before the division and color arrays.
        chunk.putInt(0);
        for (int x : xDivs) {
            chunk.putInt(x);
        }
        for (int y : yDivs) {
            chunk.putInt(y);
        }
        for (int i = 0; i < colors; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(BaseApp.getInstance().getResources(), content, chunk.array(), padding, url);
    }

    /** Start and end (exclusive), in content pixels, of each black run along one border line. */
    private static List<Integer> marks(Bitmap bitmap, boolean horizontal, int line) {
        List<Integer> divs = new ArrayList<>();
        // Corner pixels belong to neither line, so a line has two fewer pixels than the bitmap
        // side, and indexes are in content pixels.
        int length = (horizontal ? bitmap.getWidth() : bitmap.getHeight()) - 2;
        boolean inside = false;
        for (int i = 0; i < length; i++) {
            int pixel = horizontal ? bitmap.getPixel(i + 1, line) : bitmap.getPixel(line, i + 1);
            // Only fully opaque pure black counts; half-transparent black or dark grey marks
            // nothing.
            boolean black = Color.alpha(pixel) == 255 && (pixel & 0xFFFFFF) == 0;
            // Each change between black and not black records an index, so the list alternates run
            // start and run end. Black content pixels 2 to 5 give [2, 6].
            if (black != inside) {
                divs.add(i);
                inside = black;
            }
        }
        // A run that reaches the last pixel is closed at length, so the list always has an even
        // size.
        if (inside) {
            divs.add(length);
        }
        return divs;
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: frame regions of one image, and the animations that play them.
 * Entry layout: frame count, then x, y, width and height of each frame (shorts);
 * animation count, then per animation its frame count and each frame's id and ticks (bytes).
 * The image is the resource named after the entry, with .png.
 */
final class Font {
    // drawFrame flags (1 flip x, 2 flip y, 4 rotate) to the MIDP transform
    private static final int[] TRANSFORMS = {0, 2, 1, 3, 5, 4, 7, 6};
    private Image image;
    private int[][] regions;
    private int[][] frameIds;
    private int[][] durations;
    private int transform;

    Font(int entry) throws IOException {
        GameCanvas.seekEntry(entry);
        regions = new int[GameCanvas.readByte()][4];
        for (int i = 0; i < regions.length; i++) {
            for (int j = 0; j < 4; j++) {
                regions[i][j] = GameCanvas.readShort();
            }
        }
        frameIds = new int[GameCanvas.readByte()][];
        durations = new int[frameIds.length][];
        for (int anim = 0; anim < frameIds.length; anim++) {
            frameIds[anim] = new int[GameCanvas.readByte()];
            durations[anim] = new int[frameIds[anim].length];
            for (int frame = 0; frame < frameIds[anim].length; frame++) {
                frameIds[anim][frame] = GameCanvas.readByte();
                durations[anim][frame] = GameCanvas.readByte();
            }
        }
        image = Image.createImage("/" + entry + ".png");
    }

    final int getAnimationCount() {
        return frameIds.length;
    }

    final int getFrameCount(int anim) {
        return frameIds[anim].length;
    }

    final int getFrameId(int anim, int frame) {
        return frameIds[anim][frame];
    }

    // in ticks
    final int getFrameDuration(int anim, int frame) {
        return durations[anim][frame];
    }

    final int getTransform() {
        return transform;
    }

    final void setTransform(int transform) {
        this.transform = transform;
    }

    final void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int[] region = regions[frameIds[anim][frame]];
        g.drawRegion(image, region[0], region[1], region[2], region[3], TRANSFORMS[(flags ^ transform) & 7],
                x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Animation player for sprite data. Advances frame timing, handles looping, mirroring,
 * and frame transitions. Wraps Font-based frame rendering.
 */
final class SpritePlayer {
    int x;
    int y;
    private int mirrorMode;
    private Font data;
    private int frame;
    private int subFrame;
    private int frameTime;
    private int loopsLeft;
    private boolean playing;
    private static int TICK_SCALE = 40; // time scale
    private int transformOverride;
    private static int NO_FRAME = -1;

    SpritePlayer() {
        reset();
    }

    SpritePlayer(Font data, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        setData(data);
    }

    private void reset() {
        x = 0;
        y = 0;
        frame = NO_FRAME;
        data = null;
        subFrame = 0;
        mirrorMode = 0;
        frameTime = 0;
        loopsLeft = 1;
        transformOverride = -1;
        playing = true;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    final Font getData() {
        return this.data;
    }

    final void setData(Font data) {
        this.data = data;
        setFrame(NO_FRAME, -1);
    }

    final void setAnimationLoop(int frameIndex, int loops, boolean reverse) {
        // Reset the animation, then set it with the given loop count
        setFrame(NO_FRAME, 1);
        setFrame(frameIndex, loops);
    }

    /**
     * Set the animation and loop count.
     */
    final void setFrame(int frameIndex, int loops) {
        if (playing || frameIndex != frame) {
            frame = frameIndex;
            wrapSubFrame(0);
            // Set loop count: -1 = infinite, positive = that many loops
            loopsLeft = loops - 1; // 0-base the loop count
            playing = false;
        }
    }

    final int getFrame() {
        return frame;
    }

    // Set the sub-frame, wrapped by the frame count
    final int wrapSubFrame(int index) {
        if (this.frame < 0) {
            return -1;
        }
        int frameCount = getFrameCount();
        while (index > frameCount) {
            index -= frameCount;
        }
        subFrame = index;
        frameTime = 0;
        return index;
    }

    final int getCurrentFrameId() {
        if (data != null && frame != NO_FRAME) {
            return data.getFrameId(frame, subFrame);
        }
        return -1;
    }

    // Map a transform id to the mirror mode passed to drawFrame
    final void setTransform(int transform) {
        switch (transform) {
            case 0:
                mirrorMode = 0;
                return;
            case 1:
                mirrorMode = 2;
                return;
            case 2:
                mirrorMode = 1;
                return;
            case 3:
                mirrorMode = 3;
                return;
            case 4:
                mirrorMode = 5;
                return;
            case 5:
                mirrorMode = 4;
                return;
            case 6:
                mirrorMode = 7;
                return;
            case 7:
                mirrorMode = 6;
                return;
        }
    }

    final int getFrameCount() {
        if (frame >= 0) {
            return data.getFrameCount(frame);
        }
        return -1;
    }

    private int getFrameTicks() {
        if (frame >= 0) {
            return data.getFrameDuration(frame, subFrame) * TICK_SCALE;
        }
        return 0;
    }

    final boolean isDone() {
        // Check if the current animation is finished
        if (frame < 0) {
            return true;
        }
        if (this.loopsLeft < 0) {
            return false;
        }
        return playing;
    }

    final void playDefault() {
        // Draw the current frame to the secondary graphics context
        draw(GameCanvas.graphics2);
    }

    final void draw(Graphics graphics) {
        // Draw the current frame of the animation
        if (frame < 0) {
            return;
        }
        if (transformOverride != -1) {
            int savedTransform = data.getTransform();
            data.setTransform(transformOverride);
            data.drawFrame(graphics, frame, subFrame, x, y, mirrorMode, 0, 0);
            data.setTransform(savedTransform);
            return;
        }
        data.drawFrame(graphics, frame, subFrame, x, y, mirrorMode, 0, 0);
    }

    final void advance(int delta) {
        // Advance the animation by the given delta time
        if (playing || (frame < 0)) {
            return;
        }
        int ticks;
        if ((ticks = getFrameTicks()) == 0) {
            return;
        }
        while (frameTime >= ticks) {
            frameTime -= ticks;
            // Advance to next sub-frame
            if (subFrame < data.getFrameCount(frame) - 1) {
                subFrame++;
            } else {
                // Handle loop exhaustion
                if (loopsLeft == 0) {
                    playing = true;
                    break;
                }
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                subFrame = 0; // Back to first sub-frame before loop restart
            }

            // Compute duration of new sub-frame
            if ((ticks = getFrameTicks()) == 0) {
                break;
            }
        }
        frameTime += delta;
    }
}

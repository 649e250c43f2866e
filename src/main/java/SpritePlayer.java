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
    private int animation;
    private int frame;
    private int frameTime;
    private int loopsLeft;
    private boolean finished;
    private static int TICK_SCALE = 40; // time scale
    private int transformOverride;
    private static int NO_ANIMATION = -1;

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
        animation = NO_ANIMATION;
        data = null;
        frame = 0;
        mirrorMode = 0;
        frameTime = 0;
        loopsLeft = 1;
        transformOverride = -1;
        finished = true;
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
        setFrame(NO_ANIMATION, -1);
    }

    final void setAnimationLoop(int newAnimation, int loops, boolean reverse) {
        // Reset the animation, then set it with the given loop count
        setFrame(NO_ANIMATION, 1);
        setFrame(newAnimation, loops);
    }

    /**
     * Set the animation and loop count.
     */
    final void setFrame(int newAnimation, int loops) {
        if (finished || newAnimation != animation) {
            animation = newAnimation;
            seekFrame(0);
            // Set loop count: -1 = infinite, positive = that many loops
            loopsLeft = loops - 1; // 0-base the loop count
            finished = false;
        }
    }

    final int getFrame() {
        return animation;
    }

    // Set the frame, wrapped by the frame count
    final int seekFrame(int index) {
        if (this.animation < 0) {
            return -1;
        }
        int frameCount = getFrameCount();
        while (index > frameCount) {
            index -= frameCount;
        }
        frame = index;
        frameTime = 0;
        return index;
    }

    final int getCurrentFrameId() {
        if (data != null && animation != NO_ANIMATION) {
            return data.getFrameId(animation, frame);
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
        if (animation >= 0) {
            return data.getFrameCount(animation);
        }
        return -1;
    }

    private int getFrameTicks() {
        if (animation >= 0) {
            return data.getFrameDuration(animation, frame) * TICK_SCALE;
        }
        return 0;
    }

    final boolean isDone() {
        // Check if the current animation is finished
        if (animation < 0) {
            return true;
        }
        if (this.loopsLeft < 0) {
            return false;
        }
        return finished;
    }

    final void drawToScreen() {
        // Draw the current frame to the screen
        draw(GameCanvas.screenGraphics);
    }

    final void draw(Graphics graphics) {
        // Draw the current frame of the animation
        if (animation < 0) {
            return;
        }
        if (transformOverride != -1) {
            int savedTransform = data.getTransform();
            data.setTransform(transformOverride);
            data.drawFrame(graphics, animation, frame, x, y, mirrorMode, 0, 0);
            data.setTransform(savedTransform);
            return;
        }
        data.drawFrame(graphics, animation, frame, x, y, mirrorMode, 0, 0);
    }

    final void advance(int delta) {
        // Advance the animation by the given delta time
        if (finished || (animation < 0)) {
            return;
        }
        int ticks;
        if ((ticks = getFrameTicks()) == 0) {
            return;
        }
        while (frameTime >= ticks) {
            frameTime -= ticks;
            // Advance to next frame
            if (frame < data.getFrameCount(animation) - 1) {
                frame++;
            } else {
                // Handle loop exhaustion
                if (loopsLeft == 0) {
                    finished = true;
                    break;
                }
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
                frame = 0; // Back to first frame before loop restart
            }

            // Compute duration of new frame
            if ((ticks = getFrameTicks()) == 0) {
                break;
            }
        }
        frameTime += delta;
    }
}

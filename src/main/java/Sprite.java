/*
 * Animates and draws one frame set from a SpriteSheet. setFrame picks an animation and loop count,
 * update advances frames by elapsed time against per-frame durations scaled by timeScale, and draw
 * passes the animation, frame, position and transform to the sheet. An animation of -1 means none,
 * and update and draw then do nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
  int x;
  int y;
  private int transform;
  private SpriteSheet spriteSheet;
  private int animation;
  private int frame;
  private int frameTimer;
  private int loopsLeft;
  private boolean finished;
  /**
   * Sheet durations are multiplied by this, so a duration of 3 lasts 120 time units.
   */
  private static int timeScale = 40;
  private int palette;
  private static int noAnimation = -1;
  
  Sprite()
  {
    reset();
  }
  
  Sprite(SpriteSheet sheet, int x, int y)
  {
    reset();
    this.x = x;
    this.y = y;
    setFrameSet(sheet);
  }
  
  private void reset()
  {
    x = 0;
    y = 0;
    animation = noAnimation;
    frame = 0;
    spriteSheet = null;
    transform = 0;
    frameTimer = 0;
    loopsLeft = 1;
    palette = -1;
    finished = true;
  }
  
  final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  final SpriteSheet getFrameSet()
  {
    return spriteSheet;
  }
  
  final void setFrameSet(SpriteSheet sheet)
  {
    spriteSheet = sheet;
    setFrame(noAnimation, -1);
  }
  
  /**
   * restart is ignored; resetting to no animation first makes the second call always restart.
   */
  final void setAnimation(int newAnimation, int loops, boolean restart)
  {
    setFrame(noAnimation, 1);
    setFrame(newAnimation, loops);
  }
  
  final void setFrame(int newAnimation, int loops)
  {
    // A running animation is not restarted when requested again. Loops 1 gives loopsLeft 0, which
    // plays once; -1 gives -2, which repeats forever.
    if ((finished) || (newAnimation != animation))
    {
      animation = newAnimation;
      seekFrame(0);
      loopsLeft = (loops - 1);
      finished = false;
    }
  }
  
  final int getFrame()
  {
    return animation;
  }
  
  final int seekFrame(int target)
  {
    if (animation < 0) {
      return -1;
    }
    int count = getFrameCount();
    // With 4 frames, a target of 9 becomes 1.
    while (target > count) {
      target -= count;
    }
    frame = target;
    frameTimer = 0;
    return target;
  }
  
  final int getFrameId()
  {
    if ((spriteSheet != null) && (animation != noAnimation)) {
      return spriteSheet.getFrameId(animation, frame);
    }
    return -1;
  }
  
  final void setTransform(int mode)
  {
    // Modes 1 and 2, 4 and 5, and 6 and 7 map to each other's values; unlisted modes leave the
    // transform unchanged.
    switch (mode)
    {
    case 0: 
      this.transform = 0;
      break;
    case 1: 
      this.transform = 2;
      break;
    case 2: 
      this.transform = 1;
      break;
    case 3: 
      this.transform = 3;
      break;
    case 5: 
      this.transform = 4;
      break;
    case 4: 
      this.transform = 5;
      break;
    case 7: 
      this.transform = 6;
      break;
    case 6: 
      this.transform = 7;
    }
  }
  
  final int getFrameCount()
  {
    if (animation >= 0) {
      return spriteSheet.getFrameCount(animation);
    }
    return -1;
  }
  
  private int getFrameDuration()
  {
    if (animation >= 0) {
      return spriteSheet.getFrameDuration(animation, frame) * timeScale;
    }
    return 0;
  }
  
  final boolean isFinished()
  {
    if (animation < 0) {
      return true;
    }
    // An animation that repeats forever never reports finished.
    if (loopsLeft < 0) {
      return false;
    }
    return finished;
  }
  
  final void applyDefault()
  {
    setFrameSet(Game.defaultSpriteSheet);
  }
  
  final void draw(Graphics graphics)
  {
    if (animation < 0) {
      return;
    }
    if (palette != -1)
    {
      // The sprite's palette is applied only for this draw and the sheet's own palette is restored
      // afterwards.
      int previousPalette = spriteSheet.getPalette();
      spriteSheet.setPalette(palette);
      spriteSheet.drawFrame(graphics, animation, frame, x, y, this.transform, 0, 0);
      spriteSheet.setPalette(previousPalette);
    }
    else
    {
      spriteSheet.drawFrame(graphics, animation, frame, x, y, this.transform, 0, 0);
    }
  }
  
  final void update(int elapsed)
  {
    if (finished) {
      return;
    }
    if (animation < 0) {
      return;
    }
    int duration;
    if ((duration = getFrameDuration()) == 0) {
      return;
    }
    // Catches up several frames in one call: with a duration of 120 and frameTimer at 250, it
    // advances two frames and leaves 10. Time is added only after the loop, so the elapsed time
    // counts on the next call.
    while (frameTimer >= duration)
    {
      frameTimer -= duration;
      if (frame < spriteSheet.getFrameCount(animation) - 1)
      {
        frame += 1;
      }
      else
      {
        // On the last frame with no loops left, the sprite stays on that frame and is marked
        // finished.
        if (loopsLeft == 0)
        {
          finished = true;
          break;
        }
        // a negative loop count repeats forever
        if (loopsLeft > 0) {
          loopsLeft -= 1;
        }
        frame = 0;
      }
      if ((duration = getFrameDuration()) == 0) {
        break;
      }
    }
    frameTimer += elapsed;
  }
}

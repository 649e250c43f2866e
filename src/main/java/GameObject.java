/**
 * Holds every game object in four static doubly linked layer lists and drives them once per frame.
 * create builds an object from an int record and inserts it into layer 1 by sort key, and
 * initSprites then attaches sprites to type 1 and type 2 objects. updateAll moves and animates
 * them, and drawAll draws them, both filtered by Game.currentArea and the 0x1 flag. resort
 * restores layer 1 ordering after positions change. Screen positions come from Game.cameraX and
 * Game.cameraY, so they are recomputed on each update.
 */
final class GameObject
{
  // four linked lists, each kept sorted by sort key
  static GameObject[] layers = new GameObject[4];
  GameObject next;
  private GameObject prev;
  /**
   * -1 means not linked; insert sets the layer index and unlink resets it.
   */
  private int layer = -1;
  int type;
  int id;
  int posX;
  int posY;
  private int depth;
  int animId;
  private int velocityX;
  private int velocityY;
  int screenX;
  int screenY;
  /**
   * Cached key from the last insert or resort; resort compares a fresh computeSortKey against it
   * to find objects that moved.
   */
  private int sortKey;
  // 0x1 frozen, 0x2 sprite not animated or drawn, 0x4 and 0x8 transforms, 0x20 moving
  int flags;
  /**
   * Length depends on type: 3 for type 0, 7 for type 1, 20 for type 2 and 2 for type 5; other
   * types get none.
   */
  int[] params;
  Sprite sprite;
  
  static void initSprites()
  {
    for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
      for (GameObject obj = layers[layerIndex]; obj != null;)
      {
        GameObject next = obj.next;
        switch (obj.type)
        {
        case 1: 
        case 2: 
          obj.updateScreenPosition();
          switch (obj.type)
          {
          case 1: 
            // params[0] selects the sheet and params[1] the animation; -1 in either leaves the
            // object without a sprite.
            if ((obj.params[0] > -1) && (obj.params[1] > -1))
            {
              obj.sprite = new Sprite(Game.spriteSheets[obj.params[0]], obj.screenX, obj.screenY);
              obj.sprite.setFrame(obj.params[1], -1);
            }
            break;
          case 2: 
            // Starts with no animation; updateAll starts one once its conditions hold.
            obj.sprite = new Sprite(Game.spriteSheets[14], 0, 0);
            break;
          }
        }
        obj = next;
      }
    }
  }
  
  static void updateAll()
  {
    for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
      for (GameObject obj = layers[layerIndex]; obj != null;)
      {
        // Saved first because unlink in case -1 clears obj.next.
        GameObject next = obj.next;
        // Frozen objects are skipped, and when currentArea is above 0 only type 1 and type 2
        // objects are processed.
        if (((obj.flags & 0x1) == 0) && ((Game.currentArea <= 0) || (obj.isVisual())))
        {
          // Type 2 sprites are updated in their own case.
          if ((obj.sprite != null) && ((obj.flags & 0x2) == 0) && (obj.type != 2)) {
            obj.sprite.update(Game.frameTime);
          }
          switch (obj.type)
          {
          case -1: 
            // Unknown types become -1 in create and are removed on their first update.
            obj.unlink();
            break;
          case 2: 
            if (obj.params[12] == Game.currentArea)
            {
              // Starts animation Game.cycleFrame looping forever (loops -1 gives loopsLeft -2)
              // only when the sprite is idle and cycleFrame is a valid animation index.
              if ((obj.params[3] != 0) && (obj.params[5] == 1) && (Game.elapsedTime >= 20000) && (obj.sprite != null) && (obj.sprite.getFrame() == -1) && (Game.cycleFrame < obj.sprite.getFrameSet().getAnimationCount()))
              {
                obj.sprite.setFrame(Game.cycleFrame, -1);
                int nextFrame;
                // Net effect: cycleFrame advances by one and wraps to 0 after the last animation;
                // with 3 animations, 2 becomes 0 and 0 becomes 1, while a negative value becomes
                // 2.
                if (Game.cycleFrame++ < 0) {
                  nextFrame = obj.sprite.getFrameSet().getAnimationCount() - 1;
                } else if (Game.cycleFrame > obj.sprite.getFrameSet().getAnimationCount() - 1) {
                  nextFrame = 0;
                } else {
                  nextFrame = Game.cycleFrame;
                  Game.cycleFrame = nextFrame + 1;
                }
                Game.cycleFrame = nextFrame;
              }
              // Stops the animation as soon as any start condition no longer holds.
              if ((obj.sprite != null) && (obj.sprite.getFrame() != -1) && ((obj.params[3] == 0) || (obj.params[5] == 0) || (Game.elapsedTime < 20000) || (obj.params[12] != Game.currentArea))) {
                obj.sprite.setFrame(-1, -1);
              }
              if ((obj.sprite != null) && (obj.sprite.getFrame() != -1)) {
                obj.sprite.update(Game.frameTime);
              }
            }
            break;
          case 1: 
            if (obj.params[3] == Game.currentArea)
            {
              int frameTime = Game.frameTime;
              if ((obj.flags & 0x20) != 0)
              {
                // Each axis is clamped to 0 once it passes 0 in its direction of travel, so
                // movement ends at position (0,0); an axis with zero velocity is never clamped, so
                // 0x20 stays set until both axes reach 0.
                obj.posX += Game.fixedMul(obj.velocityX, frameTime);
                obj.posY += Game.fixedMul(obj.velocityY, frameTime);
                if (((obj.velocityX > 0) && (obj.posX > 0)) || ((obj.velocityX < 0) && (obj.posX < 0))) {
                  obj.posX = 0;
                }
                if (((obj.velocityY > 0) && (obj.posY > 0)) || ((obj.velocityY < 0) && (obj.posY < 0))) {
                  obj.posY = 0;
                }
                if ((obj.posX == 0) && (obj.posY == 0))
                {
                  obj.flags &= ~0x20;
                  obj.velocityX = 0;
                  obj.velocityY = 0;
                }
              }
              // When the current animation ends, the animation queued in params[2] starts looping
              // forever and the queue is cleared, so the switch happens once.
              if ((obj.sprite != null) && (obj.sprite.isFinished()) && (obj.params[2] != -1))
              {
                obj.sprite.setFrame(obj.params[2], -1);
                obj.params[2] = -1;
              }
            }
            break;
          }
          // Recomputed every frame because the camera may move even when the object does not.
          obj.updateScreenPosition();
        }
        obj = next;
      }
    }
  }
  
  static void drawAll()
  {
    boolean cleared = false;
    for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
      for (GameObject obj = layers[layerIndex]; obj != null; obj = obj.next) {
        if ((Game.currentArea <= 0) || (obj.isVisual())) {
          switch (obj.type)
          {
          case 2: 
            if ((obj.params[12] == Game.currentArea) && (obj.sprite != null) && (obj.sprite.getFrame() != -1))
            {
              // Offset by half of params[0] and params[1]; applyDefault then swaps in
              // Game.defaultSpriteSheet and resets the animation to none, and no draw call is made
              // for type 2 here.
              obj.sprite.setPosition(obj.screenX + Game.fromFixed(obj.params[0] >> 1), obj.screenY + Game.fromFixed(obj.params[1] >> 1));
              obj.sprite.applyDefault();
            }
            break;
          case 1: 
            if (obj.params[3] == Game.currentArea)
            {
              // While needsRedraw is set, the first matching type 1 object clears the screen, each
              // one with a shown sprite is drawn, and the flag is cleared after the last.
              if (Game.needsRedraw)
              {
                if (!cleared) {
                  Game.prepareDraw();
                }
                cleared = true;
                if ((obj.sprite != null) && ((obj.flags & 0x2) == 0))
                {
                  // With both 0x4 and 0x8 set (values[9] of 3 in create), mode 3 overrides mode 2.
                  if ((obj.flags & 0x4) != 0) {
                    obj.sprite.setTransform(2);
                  } else {
                    obj.sprite.setTransform(0);
                  }
                  if ((obj.flags & 0x8) != 0) {
                    obj.sprite.setTransform(3);
                  }
                  obj.sprite.setPosition(obj.screenX, obj.screenY);
                  obj.sprite.draw(Game.graphics);
                }
              }
              // Runs for each type 1 object in the current area, even while needsRedraw is false.
              Game.finishDraw();
            }
            break;
          }
        }
      }
    }
    if (cleared) {
      Game.needsRedraw = false;
    }
  }
  
  static void clearAll()
  {
    for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
      // unlink moves the head to the next object, so this drains the whole list.
      while (layers[layerIndex] != null) {
        layers[layerIndex].unlink();
      }
    }
  }
  
  /**
   * The object must not already be linked. The walk stops at the first object whose fresh key is
   * not smaller, so the object goes ahead of objects with equal keys.
   */
  private static void insert(GameObject obj, int layerIndex)
  {
    obj.layer = layerIndex;
    obj.sortKey = obj.computeSortKey();
    GameObject before = null;
    GameObject after;
    for (after = layers[layerIndex]; (after != null) && (obj.sortKey > after.computeSortKey()); after = after.next) {
      before = after;
    }
    obj.prev = before;
    obj.next = after;
    if (before == null) {
      layers[layerIndex] = obj;
    } else {
      before.next = obj;
    }
    if (after != null) {
      after.prev = obj;
    }
  }
  
  /**
   * Works only on layer 1 and ignores its argument. Changed objects are first collected in a
   * separate chain and then reinserted, so the walk never meets a reinserted object again; the
   * chain is rebuilt in reverse order.
   */
  static void resort(int unused)
  {
    GameObject obj = layers[1];
    GameObject moved = null;
    GameObject following;
    while (obj != null)
    {
      following = obj.next;
      int key = obj.computeSortKey();
      if (key != obj.sortKey)
      {
        obj.sortKey = key;
        obj.unlink();
        // next is reused as the link of the moved chain; insert overwrites it.
        obj.next = moved;
        moved = obj;
      }
      obj = following;
    }
    while (moved != null)
    {
      following = moved.next;
      insert(moved, 1);
      moved = following;
    }
  }
  
  private void unlink()
  {
    if (this.prev != null) {
      this.prev.next = this.next;
    } else {
      // A head object has no prev, so the layer's head pointer moves instead.
      layers[this.layer] = this.next;
    }
    if (this.next != null) {
      this.next.prev = this.prev;
    }
    this.layer = -1;
    this.next = null;
    this.prev = null;
  }
  
  /**
   * Searches only layer 1, where create puts every object, and returns the first match.
   */
  static GameObject findById(int objectId)
  {
    for (GameObject obj = layers[1]; obj != null; obj = obj.next) {
      if (obj.id == objectId) {
        return obj;
      }
    }
    return null;
  }
  
  static GameObject findByArea(int area)
  {
    for (GameObject obj = layers[1]; obj != null; obj = obj.next) {
      if ((obj.type == 1) && (obj.params[3] == area)) {
        return obj;
      }
    }
    return null;
  }
  
  private boolean isVisual()
  {
    switch (this.type)
    {
    case 1: 
    case 2: 
      return true;
    }
    return false;
  }
  
  final void updateScreenPosition()
  {
    // The fixed-point offset from the camera is converted to screen pixels.
    this.screenX = Game.fromFixed(this.posX - Game.cameraX);
    this.screenY = Game.fromFixed(this.posY - Game.cameraY);
  }
  
  static int relativeX(int value)
  {
    return value - Game.cameraX;
  }
  
  static int relativeY(int value)
  {
    return value - Game.cameraY;
  }
  
  // orders by depth first, then by y, then by x
  private int computeSortKey()
  {
    // Example: depth 2, y 30, x 5 gives 2097152 + 30720 + 5 = 2127877; the ordering holds only
    // while pixel x and y stay within 0 to 1023.
    return (this.depth << 20) + (Game.fromFixed(this.posY) << 10) + Game.fromFixed(this.posX);
  }
  
  /**
   * Returns true for any type 2 object even when the index is out of range and nothing is written;
   * returns false for null or other types.
   */
  static boolean setParam(GameObject obj, int index, int value)
  {
    if (obj == null) {
      return false;
    }
    switch (obj.type)
    {
    case 2: 
      if ((obj.params != null) && (index >= 0) && (index < 20)) {
        obj.params[index] = value;
      }
      return true;
    }
    return false;
  }
  
  final void activate()
  {
    // params[18] counts activations; the effect starts only on the first one.
    if (this.params[18] == 0) {
      Game.startEffect(0, 50);
    }
    this.params[18] += 1;
  }
  
  /**
   * values[0] is the id and values[1] and values[2] the position in whole units; the remaining
   * entries depend on type. Every object, including an unknown type, is inserted into layer 1.
   */
  public static GameObject create(int type, int[] values)
  {
    GameObject obj = new GameObject();
    obj.type = type;
    obj.id = values[0];
    obj.posX = Game.toFixed(values[1]);
    obj.posY = Game.toFixed(values[2]);
    obj.animId = -1;
    int i;
    switch (obj.type)
    {
    case 0: 
      obj.params = new int[3];
      obj.params[0] = Game.toFixed(values[3]);
      obj.params[1] = Game.toFixed(values[4]);
      obj.params[2] = values[5];
      break;
    case 2: 
      obj.animId = values[3];
      obj.depth = Game.layerOf(obj.animId, false);
      obj.params = new int[20];
      obj.params[0] = Game.toFixed(values[4]);
      obj.params[1] = Game.toFixed(values[5]);
      obj.params[2] = values[6];
      obj.params[3] = values[7];
      obj.params[4] = values[8];
      // updateAll starts a type 2 animation only when params[5] is 1, which happens only when
      // params[4] is 1.
      if (obj.params[4] == 1) {
        obj.params[5] = 1;
      }
      obj.params[6] = values[9];
      obj.params[7] = values[10];
      obj.params[8] = values[11];
      obj.params[9] = values[12];
      obj.params[10] = values[13];
      obj.params[11] = values[14];
      obj.params[12] = values[15];
      obj.params[13] = values[16];
      obj.params[14] = values[17];
      obj.params[17] = values[18];
      obj.params[19] = values[19];
      obj.params[15] = 0;
      obj.params[18] = 0;
      obj.params[16] = 1;
      break;
    case 5: 
      obj.params = new int[2];
      obj.params[0] = Game.toFixed(values[3]);
      obj.params[1] = Game.toFixed(values[4]);
      break;
    case 1: 
      obj.animId = values[3];
      obj.depth = values[4];
      // A values[8] of 0 sets 0x2, so the sprite is neither animated nor drawn.
      obj.flags |= (values[8] == 0 ? 2 : 0);
      i = 0;
      // Maps 1 to 0x4, 2 to 0x8 and 3 to both; any other value adds no transform bit.
      switch (values[9])
      {
      case 1: 
        i = 4;
        break;
      case 2: 
        i = 8;
        break;
      case 3: 
        i = 12;
      }
      obj.flags |= i;
      obj.params = new int[7];
      obj.params[0] = values[5];
      obj.params[1] = values[6];
      obj.params[2] = -1;
      obj.params[3] = values[7];
      obj.params[4] = 0;
      obj.params[5] = Game.toFixed(0);
      obj.params[6] = values[10];
      break;
    default: 
      obj.type = -1;
    }
    insert(obj, 1);
    return obj;
  }
}

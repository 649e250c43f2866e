/**
 * Game actor with sprite, position, velocity, and sorted rendering.
 * Actors are kept in linked lists across 4 slots; slot 1 is sorted by layer, y and x
 * for back-to-front draw order.
 */
final class Actor {
    /**
     * Type -1 marks an actor for removal: the next update pass that reaches it unlinks it, and
     * create assigns -1 to any unknown type.
     */
    int type;

    /**
     * Each entry heads a doubly linked list, or is null when that list is empty; create, findById,
     * findByArea and resortSlot only touch slot 1.
     */
    static Actor[] slots = new Actor[4];

    // Linked list pointers
    Actor next;
    private Actor prev;
    /**
     * unlink uses this index to reset the list head when the actor is first in its list.
     */
    private int slot = -1; // -1 = not linked
    int id;
    int worldX; // fixed-point
    int worldY; // fixed-point
    private int layer;
    int param;
    private int velX; // fixed-point
    private int velY; // fixed-point
    int screenX; // pixels
    int screenY; // pixels
    /**
     * Cached so resortSlot can spot actors whose key changed. Example: layer 2, y 100 px, x 50 px
     * gives 2097152 + 102400 + 50 = 2199602. The fields stay ordered only while pixel x and y stay
     * within 0..1023.
     */
    private int sortKey; // computed: (layer<<20) + (y<<10) + x
    /**
     * Bits: 1 skips the update, 2 freezes and hides a type 1 sprite, 4 and 8 select the draw
     * transform, and 0x20 marks impulse movement in progress.
     */
    int flags;
    int[] data;
    SpritePlayer sprite;

    // ── Lifecycle ────────────────────────────────────────────

    /**
     * Create the sprites of all type 1 and type 2 actors.
     */
    static void initAll() {
        for (int i = 0; i < 4; i++) {
            Actor node = slots[i];
            while (node != null) {
                Actor savedNext = node.next;
                switch (node.type) {
                    case 1:
                    case 2:
                        // Screen position is computed first so a type 1 sprite starts where the
                        // actor is.
                        node.updateScreenPos();
                        switch (node.type) {
                            case 1:
                                // A type 1 sprite needs both a sprite bank index (data[0]) and a
                                // starting animation (data[1]) that are not negative; otherwise it
                                // keeps no sprite.
                                if (node.data[0] > -1 && node.data[1] > -1) {
                                    node.sprite = new SpritePlayer(GameCanvas.sprites[node.data[0]], node.screenX, node.screenY);
                                    node.sprite.setFrame(node.data[1], -1);
                                }
                                break;
                            case 2:
                                // Type 2 always uses bank 14 at the origin, because renderAll
                                // places it on every draw.
                                node.sprite = new SpritePlayer(GameCanvas.sprites[14], 0, 0);
                                break;
                        }
                        break;
                }
                node = savedNext;
            }
        }
    }

    /**
     * Update all active actors: sprite animations, movement and screen position.
     */
    static void updateAll() {
        for (int i = 0; i < 4; i++) {
            Actor current = slots[i];
            while (current != null) {
                Actor node = current;
                // The next node is read before processing, because case -1 unlinks the node and
                // clears its next pointer.
                current = node.next;
                if ((node.flags & 1) != 0) {
                    continue; // disabled flag
                }
                // While an area is active, types 0, 5 and -1 are skipped, so -1 actors are only
                // removed while currentArea is zero or below.
                if (GameCanvas.currentArea > 0 && !node.isActiveType()) {
                    continue; // only types 1 and 2 update while currentArea > 0
                }

                // Advance sprite animation (type 2 advances in its own case)
                if (node.sprite != null && (node.flags & 2) == 0 && node.type != 2) {
                    node.sprite.advance(GameCanvas.frameDelta);
                }

                switch (node.type) {
                    case -1:
                        node.unlink();
                        break;

                    case 1:
                        if (node.data[3] == GameCanvas.currentArea) {
                            // Impulse movement
                            int elapsed = GameCanvas.frameDelta;
                            if ((node.flags & 0x20) != 0) {
                                node.worldX += GameCanvas.applyVelocity(node.velX, elapsed);
                                node.worldY += GameCanvas.applyVelocity(node.velY, elapsed);
                                // Each axis is clamped to zero once the step passes zero in the
                                // direction of travel. Example: worldX -300 with positive velX
                                // stepping by 500 reaches 200 and is set to 0.
                                if ((node.velX > 0 && node.worldX > 0) || (node.velX < 0 && node.worldX < 0)) {
                                    node.worldX = 0;
                                }
                                if ((node.velY > 0 && node.worldY > 0) || (node.velY < 0 && node.worldY < 0)) {
                                    node.worldY = 0;
                                }
                                // Movement ends only when both axes have reached zero; then the
                                // flag and both velocities are cleared.
                                if (node.worldX == 0 && node.worldY == 0) {
                                    node.flags &= ~0x20;
                                    node.velX = 0;
                                    node.velY = 0;
                                }
                            }
                            // Auto-advance to data[2] when current sequence done
                            if (node.sprite != null && node.sprite.isDone() && node.data[2] != -1) {
                                node.sprite.setFrame(node.data[2], -1);
                                node.data[2] = -1;
                            }
                        }
                        break;

                    case 2:
                        if (node.data[12] == GameCanvas.currentArea) {
                            // Cycling needs data[3] to be nonzero, data[5] to be 1, and
                            // elapsedTime to be at least 20000. A new animation starts only when
                            // none is playing, and cycleAnimation is shared by every type 2 actor.
                            if (node.data[3] != 0 && node.data[5] == 1 && GameCanvas.elapsedTime >= 20000) {
                                // Cycle through the sprite's animations
                                if (node.sprite != null && node.sprite.getFrame() == -1
                                        && GameCanvas.cycleAnimation < node.sprite.getData().getAnimationCount()) {
                                    node.sprite.setFrame(GameCanvas.cycleAnimation, -1);
                                    // Post-increment, then wrap. Example: with 3 animations and
                                    // cycleAnimation 2, animation 2 starts and the counter becomes
                                    // 3, which is above 2, so it resets to 0.
                                    if (GameCanvas.cycleAnimation++ < 0) {
                                        GameCanvas.cycleAnimation = node.sprite.getData().getAnimationCount() - 1;
                                    } else if (GameCanvas.cycleAnimation > node.sprite.getData().getAnimationCount() - 1) {
                                        GameCanvas.cycleAnimation = 0;
                                    }
                                }
                            }
                            // A playing animation is stopped as soon as the cycling conditions no
                            // longer hold.
                            if (node.sprite != null && node.sprite.getFrame() != -1
                                    && (node.data[3] == 0 || node.data[5] == 0 || GameCanvas.elapsedTime < 20000
                                            || node.data[12] != GameCanvas.currentArea)) {
                                node.sprite.setFrame(-1, -1);
                            }
                            if (node.sprite != null && node.sprite.getFrame() != -1) {
                                node.sprite.advance(GameCanvas.frameDelta);
                            }
                        }
                        break;
                }
                // Recomputed after movement so renderAll uses this frame's camera offset.
                node.updateScreenPos();
            }
        }
    }

    /**
     * Render all active actors.
     */
    static void renderAll() {
        // Tracks whether the screen was cleared during this pass. The first type 1 actor drawn
        // while dirty clears it once.
        boolean cleared = false;
        for (int i = 0; i < 4; i++) {
            Actor node = slots[i];
            while (node != null) {
                Actor current = node;
                node = node.next;
                if (GameCanvas.currentArea > 0 && !current.isActiveType()) {
                    continue;
                }

                switch (current.type) {
                    case 1:
                        if (current.data[3] != GameCanvas.currentArea) {
                            continue;
                        }
                        // Type 1 sprites are redrawn into the back buffer only when the canvas is
                        // dirty, but drawBackBuffer still runs for every type 1 actor in the
                        // current area.
                        if (GameCanvas.dirty) {
                            if (!cleared) {
                                GameCanvas.clearScreen();
                            }
                            cleared = true;
                            // Apply flip and position
                            if (current.sprite != null && (current.flags & 2) == 0) {
                                // Flag 4 selects transform 2 and otherwise transform 0; flag 8
                                // then overrides with transform 3, so the combined value 0xC ends
                                // as transform 3.
                                if ((current.flags & 4) != 0) {
                                    current.sprite.setTransform(2);
                                } else {
                                    current.sprite.setTransform(0);
                                }
                                if ((current.flags & 8) != 0) {
                                    current.sprite.setTransform(3);
                                }
                                current.sprite.setPosition(current.screenX, current.screenY);
                                current.sprite.draw(GameCanvas.graphics);
                            }
                        }
                        GameCanvas.drawBackBuffer();
                        break;

                    case 2:
                        if (current.data[12] != GameCanvas.currentArea) {
                            continue;
                        }
                        if (current.sprite != null && current.sprite.getFrame() != -1) {
                            // Type 2 draws straight to the screen, offset from its actor position
                            // by half of its fixed-point offsets data[0] and data[1].
                            current.sprite.setPosition(current.screenX + GameCanvas.fromFixed(current.data[0] >> 1),
                                    current.screenY + GameCanvas.fromFixed(current.data[1] >> 1));
                            current.sprite.drawToScreen();
                        }
                        break;
                }
            }
        }
        // The dirty flag is reset only if some type 1 actor actually repainted the back buffer.
        if (cleared) {
            GameCanvas.dirty = false;
        }
    }

    /**
     * Unlink all actors from all slots.
     */
    static void clearAll() {
        for (int i = 0; i < 4; i++) {
            // unlink moves the head to the next node, so the loop runs until the list is empty.
            while (slots[i] != null) {
                slots[i].unlink();
            }
        }
    }

    // ── Linked list ─────────────────────────────────────────

    /**
     * Insert an actor into a slot in sorted order.
     */
    private static void insertIntoSlot(Actor actor, int slotIndex) {
        // The key is cached at insertion. The linear scan stops at the first node whose freshly
        // computed key is not smaller, so equal keys go before existing ones. Example: inserting
        // key 7 into 5, 9 places it between them.
        actor.slot = slotIndex;
        actor.sortKey = actor.computeSortKey();
        Actor prev = null;
        Actor current = slots[slotIndex];
        for (; current != null && actor.sortKey > current.computeSortKey(); current = current.next) {
            prev = current;
        }
        actor.prev = prev;
        actor.next = current;
        if (prev == null) {
            slots[slotIndex] = actor;
        } else {
            prev.next = actor;
        }
        if (current != null) {
            current.prev = actor;
        }
    }

    /**
     * Move any actor in slot 1 whose depth key changed since last update.
     */
    static void resortSlot(int slotIndex) {
        // Collect actors needing resort into temp list
        Actor tempHead = null;
        // Moved actors are pulled out first and reinserted afterwards, so each reinsertion scans a
        // list that holds only actors already in place.
        Actor node = slots[1];
        while (node != null) {
            Actor next = node.next;
            int newKey = node.computeSortKey();
            if (newKey != node.sortKey) {
                node.sortKey = newKey;
                node.unlink();
                // The temporary list reuses the next field, which unlink has just cleared.
                // Reinsertion then runs in reverse collection order.
                node.next = tempHead;
                tempHead = node;
            }
            node = next;
        }
        // Re-insert collected actors
        while (tempHead != null) {
            Actor next = tempHead.next;
            insertIntoSlot(tempHead, 1); // re-insert into slot 1
            tempHead = next;
        }
    }

    /**
     * After this call the actor belongs to no list, and its slot is -1.
     */
    private void unlink() {
        if (prev != null) {
            prev.next = next;
        } else {
            slots[slot] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        slot = -1;
        next = null;
        prev = null;
    }

    // ── Lookup ──────────────────────────────────────────────

    static Actor findById(int id) {
        // Returns the first actor in slot 1 with this id, or null if there is none.
        Actor node = slots[1];
        while (node != null) {
            if (node.id == id) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    /**
     * Find a type 1 actor of the given area (data[3]).
     */
    static Actor findByArea(int area) {
        Actor node = slots[1];
        while (node != null) {
            // Only type 1 actors match; the first one in sort order wins.
            if (node.type == 1 && node.data[3] == area) {
                return node;
            }
            node = node.next;
        }
        return null;
    }

    private boolean isActiveType() {
        switch (type) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    // ── Positioning ─────────────────────────────────────────

    /**
     * Compute screen position from world coordinates and camera.
     */
    final void updateScreenPos() {
        // Both axes subtract the camera in fixed point, then convert the difference to pixels.
        screenX = GameCanvas.fromFixed(worldX - GameCanvas.cameraX);
        screenY = GameCanvas.fromFixed(worldY - GameCanvas.cameraY);
    }

    /**
     * Offset a coordinate by the camera position.
     */
    static int relativeX(int x) {
        return x - GameCanvas.cameraX;
    }

    static int relativeY(int y) {
        return y - GameCanvas.cameraY;
    }

    // ── Depth sorting ───────────────────────────────────────

    private int computeSortKey() {
        // Combines layer, pixel y and pixel x, so slot 1 draws from lower layers up and, within a
        // layer, from top to bottom, then left to right.
        return (layer << 20) + (GameCanvas.fromFixed(worldY) << 10) + GameCanvas.fromFixed(worldX);
    }

    // ── Data slot ───────────────────────────────────────────

    static boolean setData(Actor actor, int index, int value) {
        // Returns true for any type 2 actor, even when the index is outside 0..19 and nothing is
        // written. Returns false for null and for every other type.
        if (actor == null) {
            return false;
        }
        switch (actor.type) {
            case 2: // sets raw data slot
                if (actor.data != null && index >= 0 && index < 20) {
                    actor.data[index] = value;
                }
                return true;
        }
        return false;
    }

    // ── Script control ──────────────────────────────────────

    final void advanceCounter() {
        // data[18] counts calls; only the first call adds 50 to counter 0. Only type 2 actors get
        // a data array long enough for index 18.
        if (data[18] == 0) {
            GameCanvas.addToCounter(0, 50);
        }
        data[18]++;
    }

    // ── Factory ─────────────────────────────────────────────

    /**
     * Create an actor of the given type from its parameter array and insert it into slot 1.
     */
    public static Actor create(int type, int[] v) {
        Actor actor = new Actor();
        actor.type = type;
        // v[0] is the id, and v[1] and v[2] are whole-unit world coordinates converted to fixed
        // point. Types 0 and 5 keep param -1 and layer 0.
        actor.id = v[0];
        actor.worldX = GameCanvas.toFixed(v[1]);
        actor.worldY = GameCanvas.toFixed(v[2]);
        actor.param = -1;

        switch (actor.type) {
            case 0:
                actor.data = new int[3];
                actor.data[0] = GameCanvas.toFixed(v[3]);
                actor.data[1] = GameCanvas.toFixed(v[4]);
                actor.data[2] = v[5];
                break;

            case 1:
                actor.param = v[3];
                actor.layer = v[4];
                // v[8] of 0 sets flag 2, which stops both sprite animation and drawing for this
                // actor.
                actor.flags |= (v[8] == 0) ? 2 : 0; // skip sprite update and draw
                // Transform flags
                actor.flags |= ((v[9] == 1) ? 4 : (v[9] == 2) ? 8 : (v[9] == 3) ? 0xC : 0);
                actor.data = new int[7];
                actor.data[0] = v[5];
                actor.data[1] = v[6];
                // -1 means no queued animation for the auto-advance in updateAll.
                actor.data[2] = -1;
                actor.data[3] = v[7];
                actor.data[4] = 0;
                actor.data[5] = GameCanvas.toFixed(0);
                actor.data[6] = v[10];
                break;

            case 2:
                actor.param = v[3];
                // The layer is taken from a counter keyed by param, so it decides where this actor
                // sorts among the others.
                actor.layer = GameCanvas.takeCounter(actor.param, false);
                actor.data = new int[20];
                actor.data[0] = GameCanvas.toFixed(v[4]);
                actor.data[1] = GameCanvas.toFixed(v[5]);
                actor.data[2] = v[6];
                actor.data[3] = v[7];
                actor.data[4] = v[8];
                // Only data[4] equal to 1 sets data[5] to 1, which updateAll requires before
                // animation cycling can start.
                if (actor.data[4] == 1) {
                    actor.data[5] = 1;
                }
                actor.data[6] = v[9];
                actor.data[7] = v[10];
                actor.data[8] = v[11];
                actor.data[9] = v[12];
                actor.data[10] = v[13];
                actor.data[11] = v[14];
                actor.data[12] = v[15];
                actor.data[13] = v[16];
                actor.data[14] = v[17];
                actor.data[17] = v[18];
                actor.data[19] = v[19];
                actor.data[15] = 0;
                actor.data[18] = 0;
                actor.data[16] = 1;
                break;

            case 5:
                actor.data = new int[2];
                actor.data[0] = GameCanvas.toFixed(v[3]);
                actor.data[1] = GameCanvas.toFixed(v[4]);
                break;

            default:
                // Unknown types are still inserted, and updateAll removes them on a later pass.
                actor.type = -1;
                break;
        }
        // Every created actor goes into slot 1 at its sorted position.
        insertIntoSlot(actor, 1); // insert into slot 1
        return actor;
    }
}

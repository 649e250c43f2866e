/*
 * Tests actors and sprite timing against the sheets the game loads at start. The game thread is
 * stopped first, so each test moves time itself by setting GameCanvas.frameDelta and calling
 * Actor.updateAll, and most tests end with Actor.clearAll so the next one starts from an empty
 * scene.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActorTest {
    @BeforeClass
    public static void loadSheets() throws Exception {
        // Starting the game loads the sheets; stopping the loop and waiting past its 30 ms sleep
        // keeps the game thread out of the tests, and clearAll drops the level's actors while the
        // sheets stay.
        GloftCSM2Test.startGame();
        GameCanvas.stopLoop();
        Thread.sleep(100);
        Actor.clearAll();
    }

    /** A type 1 actor of area 1: id, x, y, layer and its sheet's animation. */
    private static Actor background(int id, int x, int y, int layer, int sheet, int animation) {
        // The fourth value is always 0 and the last four are 1, 1, 0, 0; a sheet of -1 gives an
        // actor with no sprite.
        return Actor.create(1, new int[] {id, x, y, 0, layer, sheet, animation, 1, 1, 0, 0});
    }

    private static int[] drawOrder() {
        // Sized for at most four actors in slot 1.
        int[] ids = new int[4];
        int i = 0;
        for (Actor actor = Actor.slots[1]; actor != null; actor = actor.next) {
            ids[i++] = actor.id;
        }
        return ids;
    }

    @Test
    public void spriteTimingLoopsAndFinish() {
        SpritePlayer sprite = new SpritePlayer(GameCanvas.sprites[14], 0, 0);
        sprite.setFrame(0, 2); // frames 0 and 1, 200 ms each, played twice
        sprite.advance(200);
        assertEquals(0, sprite.getCurrentFrameId()); // time counts from the next call
        sprite.advance(0);
        assertEquals(1, sprite.getCurrentFrameId());
        // This 200 ms starts the second loop at the next call, and the 400 ms passed there ends
        // both loops at the call after it.
        sprite.advance(200);
        sprite.advance(400);
        assertEquals(0, sprite.getCurrentFrameId()); // the second loop
        assertFalse(sprite.isDone());
        sprite.advance(0);
        assertTrue(sprite.isDone());
        assertEquals(1, sprite.getCurrentFrameId());

        // A loop count of -1 repeats without end.
        sprite.setFrame(1, -1);
        for (int i = 0; i < 10; i++) {
            sprite.advance(400);
        }
        assertFalse(sprite.isDone());
    }

    @Test
    public void queuedAnimationFollowsAFinishedOne() {
        Actor actor = background(9, 0, 0, 0, 14, 0);
        background(8, 0, 0, 0, -1, -1); // no sprite
        Actor.initAll();
        // Animation 0 plays once; data[2] holds the animation queued to follow, and the test
        // expects -1 there once it is taken.
        actor.sprite.setAnimationLoop(0, 1, false);
        actor.data[2] = 2;
        GameCanvas.frameDelta = 400;
        // The 400 ms only takes effect on the next update, which ends both 200 ms frames and
        // switches to animation 2.
        Actor.updateAll();
        assertEquals(0, actor.sprite.getFrame());
        Actor.updateAll();
        assertEquals(2, actor.sprite.getFrame());
        assertEquals(-1, actor.data[2]);
        Actor.clearAll();
    }

    @Test
    public void hintAdvancesOncePerFrame() {
        int[] values = new int[20];
        values[7] = 1;
        values[8] = 1;
        values[15] = GameCanvas.currentArea;
        Actor hint = Actor.create(2, values);
        Actor.initAll();
        GameCanvas.cycleAnimation = 0;
        // At twenty seconds in the area the hint starts; at 150 ms a step, the third update is the
        // first past the 200 ms first frame.
        GameCanvas.elapsedTime = 20000;
        GameCanvas.frameDelta = 150;
        Actor.updateAll(); // starts animation 0, whose frames last 200 ms
        Actor.updateAll();
        assertEquals(0, hint.sprite.getCurrentFrameId());
        Actor.updateAll();
        assertEquals(1, hint.sprite.getCurrentFrameId());
        Actor.clearAll();
    }

    @Test
    public void everyBackgroundOfTheAreaIsDrawn() {
        background(1, 0, 0, 0, 0, 0);
        // Sheet 14 at (30, 30) on layer 1 lies over the sheet 0 background.
        background(2, 30, 30, 1, 14, 0);
        Actor.initAll();
        Image screen = Image.createImage(176, 220);
        GameCanvas.screenGraphics = screen.getGraphics();
        GameCanvas.dirty = true;
        Actor.renderAll();
        assertEquals(SceneTest.BACKGROUND, SceneTest.pixel(screen, 5, 5));
        assertEquals(SceneTest.HINT, SceneTest.pixel(screen, 31, 31));
        assertFalse(GameCanvas.dirty);
        Actor.clearAll();
    }

    @Test
    public void drawOrderByLayerYAndX() {
        background(1, 0, 0, 1, -1, -1);
        background(2, 50, 5, 0, -1, -1);
        background(3, 10, 5, 0, -1, -1);
        Actor moved = background(4, 90, 2, 0, -1, -1);
        // Layer sorts first, then y, then x: 3 and 2 share y 5 and order by x, and 1 is last on
        // layer 1.
        assertArrayEquals(new int[] {4, 3, 2, 1}, drawOrder());

        moved.worldY = GameCanvas.toFixed(9);
        Actor.resortSlot(1);
        assertArrayEquals(new int[] {3, 2, 4, 1}, drawOrder());
        Actor.clearAll();
    }

    @Test
    public void counterAddsOnFirstActivationOnly() {
        int[] values = new int[20];
        Actor actor = Actor.create(2, values);
        // Earlier tests may have added to counter 0, so the test compares against this read; the
        // reset read leaves it at zero.
        int before = GameCanvas.takeCounter(0, false);
        actor.advanceCounter();
        actor.advanceCounter();
        assertEquals(before + 50, GameCanvas.takeCounter(0, true));
        Actor.clearAll();
    }
}

/*
 * Boots the game, pauses it and steps frames by hand to check that the two hint actors start their
 * animations once twenty seconds pass and that painting draws them over the background.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SceneTest {
    static final int BACKGROUND = 0x2040a0; // sheet 0's colour
    static final int HINT = 0xffd000; // sheet 14's colour

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops alpha so the result compares with the plain colours
        // above.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void hintsPlayAfterTwentySeconds() throws Exception {
        GloftCSM2Test.startGame();
        // Pausing stops the game thread's own frames, so only the calls below move time.
        GameCanvas.pauseGame();
        Thread.sleep(100);
        Actor hintA = Actor.findById(2);
        Actor hintB = Actor.findById(3);
        assertEquals(-1, hintA.sprite.getFrame());

        GameCanvas.frameDelta = 1000;
        for (int i = 0; i < 21; i++) {
            GameCanvas.nextFrame();
        }
        assertEquals(0, hintA.sprite.getFrame());
        assertEquals(1, hintB.sprite.getFrame());

        Image screen = Image.createImage(GloftCSM2.engine.getWidth(), GloftCSM2.engine.getHeight());
        GloftCSM2.engine.paint(screen.getGraphics());
        assertEquals(BACKGROUND, pixel(screen, 5, 5));
        assertEquals(HINT, pixel(screen, 25, 61));
        assertEquals(HINT, pixel(screen, 121, 61));
        assertEquals(BACKGROUND, pixel(screen, 121, 100));
    }
}

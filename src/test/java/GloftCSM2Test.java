import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

public class GloftCSM2Test {
    /** Starts the game as the host does; returns once startApp has run. */
    static void startGame() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftCSM2"});
    }

    /** Milliseconds of game time that pass in a while of real time. */
    private static int advance() throws InterruptedException {
        int before = GameCanvas.elapsedTime;
        Thread.sleep(300);
        return GameCanvas.elapsedTime - before;
    }

    @Test
    public void startPauseResumeAndExit() throws Exception {
        startGame();
        assertSame(GloftCSM2.engine, Display.getDisplay(GloftCSM2.instance).getCurrent());
        assertTrue(advance() > 0);

        GloftCSM2.instance.pauseApp();
        Thread.sleep(100);
        assertEquals(0, advance());

        GloftCSM2.instance.startApp();
        assertTrue(advance() > 0);

        GloftCSM2.instance.destroyApp(true);
        Thread.sleep(100);
        GloftCSM2.engine.resumeGame();
        assertEquals(0, advance());
    }
}

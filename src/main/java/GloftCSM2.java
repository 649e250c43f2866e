/*
 * Connects the MIDlet lifecycle to the game canvas. The first start builds the canvas and starts
 * its loop, and every start resumes play. Pause pauses the game, and destroy stops the loop only
 * if a canvas was ever built.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet entry point for the game.
 */
public final class GloftCSM2 extends MIDlet {
    public static GameCanvas engine; // game canvas
    public static GloftCSM2 instance; // singleton

    public GloftCSM2() {
        instance = this;
    }

    public final void startApp() {
        if (engine == null) {
            engine = new GameCanvas(this, Display.getDisplay(this));
            engine.startLoop();
        }
        engine.resumeGame();
    }

    public final void pauseApp() {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        if (engine != null) {
            GameCanvas.stopLoop();
        }
    }
}

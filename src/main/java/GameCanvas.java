import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: the game loop, the screen and its back buffer, the data reader,
 * and the game state that the script functions and the actors use.
 */
final class GameCanvas extends Canvas implements Runnable {
    // Data entries: sheet i is entry i, then the level and the script
    static final int LEVEL_ENTRY = 15;
    static final int SCRIPT_ENTRY = 16;
    static final int START_LABEL = 0;
    private static final int FIXED_SHIFT = 8;
    private static final int FRAME_SLEEP = 30; // milliseconds between frames

    private static boolean running;
    private static boolean paused;
    private Display display;
    private static Image backBuffer;

    // ── Data reader ─────────────────────────────────────────
    static byte[][] entries = new byte[SCRIPT_ENTRY + 1][]; // loaded from the resource named after the entry
    private static byte[] entry;
    private static int position;

    // ── Script state ────────────────────────────────────────
    static CachedScriptRunner script;
    private int choice; // highlighted choice of the current node
    static int lastKey;
    static boolean[] boolOffsets = new boolean[8];
    static int keyCode2;
    static int[] flagBytes = new int[8];
    static int frameCounter;
    static boolean bonusReady;
    static int exitCode;
    static boolean hasItem;
    static int[] intOffsets = new int[8];
    static int[] resourceC = new int[8];
    static int actionCount;
    static int stageIndex;
    static boolean hasTarget;
    static boolean hasEffect;
    static int[] levelCleared = new int[8];
    private static Vector itemList = new Vector();
    private static int[] counters = new int[8];

    // ── Scene state ─────────────────────────────────────────
    static Font[] sprites = new Font[15];
    static int currentArea;
    static int frameDelta; // milliseconds since the last frame
    static int elapsedTime; // milliseconds spent in the current area
    static int cycleAnimation; // next hint animation
    static boolean dirty; // background needs redrawing
    static Graphics graphics; // back buffer
    static Graphics screenGraphics; // screen, set in paint
    static int cameraX; // fixed-point
    static int cameraY; // fixed-point

    GameCanvas(MIDlet midlet, Display display) {
        this.display = display;
        setFullScreenMode(true);
        display.setCurrent(this);
        backBuffer = Image.createImage(getWidth(), getHeight());
        graphics = backBuffer.getGraphics();
    }

    // ── Life cycle and loop ─────────────────────────────────

    /**
     * Load the scene and the script, then start the game thread.
     */
    final void startLoop() {
        try {
            loadScene();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        script = new CachedScriptRunner();
        script.loadScript(SCRIPT_ENTRY);
        script.enterLabel(START_LABEL, true);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long lastFrame = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!paused) {
                frameDelta = (int) (now - lastFrame);
                nextFrame();
                repaint();
                serviceRepaints();
            }
            lastFrame = now;
            try {
                Thread.sleep(FRAME_SLEEP);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Advance the scene by frameDelta milliseconds.
     */
    static void nextFrame() {
        elapsedTime += frameDelta;
        Actor.updateAll();
        Actor.resortSlot(1);
    }

    final void resumeGame() {
        paused = false;
        display.setCurrent(this);
        dirty = true;
    }

    static void pauseGame() {
        paused = true;
    }

    static void stopLoop() {
        running = false;
    }

    protected void paint(Graphics g) {
        screenGraphics = g;
        Actor.renderAll();
    }

    /**
     * FIRE picks the highlighted choice, or advances the script; UP and DOWN move the highlight.
     */
    protected void keyPressed(int keyCode) {
        int count = script.getNodeCount();
        switch (getGameAction(keyCode)) {
            case FIRE:
                if (count > 0) {
                    script.selectNode(choice);
                    choice = 0;
                } else {
                    script.advance();
                }
                break;
            case UP:
                if (count > 0) {
                    choice = (choice + count - 1) % count;
                }
                break;
            case DOWN:
                if (count > 0) {
                    choice = (choice + 1) % count;
                }
                break;
        }
    }

    // ── Scene ───────────────────────────────────────────────

    /**
     * Read the level entry (start area, then each actor's type and values), create its actors,
     * load the hint sheet and the sheets of its backgrounds, and enter the start area.
     */
    static void loadScene() throws IOException {
        seekEntry(LEVEL_ENTRY);
        int area = readByte();
        for (int count = readByte(); count > 0; count--) {
            int type = readByte();
            int[] values = new int[readByte()];
            for (int i = 0; i < values.length; i++) {
                values[i] = readShort();
            }
            Actor.create(type, values);
        }
        sprites[14] = new Font(14);
        for (Actor actor = Actor.slots[1]; actor != null; actor = actor.next) {
            if (actor.type == 1 && actor.data[0] > -1 && sprites[actor.data[0]] == null) {
                sprites[actor.data[0]] = new Font(actor.data[0]);
            }
        }
        Actor.initAll();
        currentArea = area;
        elapsedTime = 0;
        cycleAnimation = 0;
        dirty = true;
    }

    static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    }

    static void drawBackBuffer() {
        screenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static int toFixed(int value) {
        return value << FIXED_SHIFT;
    }

    static int fromFixed(int value) {
        return value >> FIXED_SHIFT;
    }

    static int applyVelocity(int velocity, int milliseconds) {
        return velocity * milliseconds >> FIXED_SHIFT;
    }

    static void addToCounter(int index, int amount) {
        counters[index] += amount;
    }

    static int takeCounter(int index, boolean reset) {
        int value = counters[index];
        if (reset) {
            counters[index] = 0;
        }
        return value;
    }

    /**
     * The actor with the given id plays the given animation.
     */
    static void setSpriteState(int id, int animation) {
        Actor actor = Actor.findById(id);
        if (actor != null && actor.sprite != null) {
            actor.sprite.setFrame(animation, -1);
            dirty = true;
        }
    }

    // ── Script state ────────────────────────────────────────

    static void addToList(int value) {
        itemList.addElement(new Integer(value));
    }

    static void removeFromList(int value) {
        itemList.removeElement(new Integer(value));
    }

    static void copyArray(int[] src, int srcPos, int[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ── Data reader ─────────────────────────────────────────

    /**
     * The next reads start at the beginning of the given data entry.
     */
    static void seekEntry(int index) {
        if (entries[index] == null) {
            try {
                InputStream in = GameCanvas.class.getResourceAsStream("/" + index);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    out.write(b);
                }
                in.close();
                entries[index] = out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
        }
        entry = entries[index];
        position = 0;
    }

    static int readByte() {
        return entry[position++];
    }

    static int readShort() {
        return readByte() << 8 | readByte() & 0xff;
    }

    static int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }
}

/*
 * Builds script entries byte by byte with DataOutputStream, whose big-endian shorts and ints match
 * GameCanvas.readShort and readInt, and installs them as data entry 1, which seekEntry then uses
 * without reading a resource. The tests check operators and link conditions, choice nodes and
 * their function arguments, and the shipped script played through key presses on the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest {
    // Expression words: int literals, the script's flag and value, operators and function calls
    private static int num(int value) {
        // Tag 1 goes in bits 28 to 30, which the mask clears first; the sign bit stays, so -5
        // becomes 0x9ffffffb.
        return value & 0x8fffffff | 0x10000000;
    }

    private static final int FLAG = 0x20000000;
    private static final int VALUE = 0x30000000;

    private static int op(int operator) {
        return 0x40000000 | operator;
    }

    private static int call(int function, int argCount) {
        // Argument count in bits 16 and up, function number in the low bits.
        return 0x60000000 | argCount << 16 | function;
    }

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buffer);

    private void expressions(int[][] expressions) throws IOException {
        // An expression list is a count byte, then per expression a short word count and its int
        // words.
        out.writeByte(expressions.length);
        for (int[] ops : expressions) {
            out.writeShort(ops.length);
            for (int op : ops) {
                out.writeInt(op);
            }
        }
    }

    /** Writes a node: its items, and its links, each a node id followed by its condition. */
    private void node(int id, boolean active, int[][] items, int[]... links) throws IOException {
        out.writeShort(id);
        out.writeByte(active ? 1 : 0);
        out.writeByte(0);
        expressions(items);
        // Each link is its target node as a short, then a list of zero or one condition; an array
        // holding only a target, such as {3}, has no condition.
        out.writeByte(links.length);
        for (int[] link : links) {
            out.writeShort(link[0]);
            int[] condition = new int[link.length - 1];
            System.arraycopy(link, 1, condition, 0, condition.length);
            expressions(condition.length > 0 ? new int[][] {condition} : new int[0][]);
        }
    }

    /** Ends the script (entry node 0, label 0 at the given node) and loads it as entry 1. */
    private CachedScriptRunner load(int labelNode) throws IOException {
        // The first short in the buffer, written by each test, is the node count; after the nodes
        // come the entry node, one label, 0, and its node, replacing entry 1 in the shared table.
        out.writeShort(0);
        out.writeByte(1);
        out.writeInt(0);
        out.writeShort(labelNode);
        byte[] data = buffer.toByteArray();
        GameCanvas.entries[1] = data;
        CachedScriptRunner runner = new CachedScriptRunner();
        runner.loadScript(1);
        return runner;
    }

    @Test
    public void keysPlayTheShippedScript() {
        GloftCSM2Test.startGame();
        GameCanvas game = GloftCSM2.engine;
        CachedScriptRunner script = GameCanvas.script;
        int fire = game.getKeyCode(Canvas.FIRE);

        // With no choices shown, FIRE advances from the start label; the test expects node 4 and
        // five actions.
        game.keyPressed(fire);
        assertEquals(4, script.getCurrentId()); // the link whose condition fails is skipped
        assertEquals(5, GameCanvas.actionCount);
        game.keyPressed(fire);
        assertEquals(2, script.getNodeCount());
        // DOWN moves the highlight from 0 to 1 of the two choices; FIRE selects it and resets the
        // highlight.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        game.keyPressed(fire);
        assertEquals(7, script.getCurrentId());
        game.keyPressed(fire);

        assertTrue(script.getFlag(0));
        assertEquals(2, script.getValue(0));
        assertEquals(2, Actor.findById(1).sprite.getFrame());
        assertFalse(script.advance());
    }

    @Test
    public void operatorsAndAssignments() throws IOException {
        out.writeShort(1);
        node(0, false, new int[][] {
                {VALUE, num(6), op(14)},
                {VALUE, num(2), op(18)},
                {FLAG, 1, op(14)}},
            new int[] {-1, num(3), num(4), op(9), num(7), op(19)},
            new int[] {-1, num(-5), num(2), op(10), num(-9), op(15)},
            new int[] {-1, num(1), num(1), op(11)},
            new int[] {-1, num(7), num(3), op(6), num(2), op(19)},
            new int[] {-1, 1, 0, op(22)},
            new int[] {-1, 1, 0, op(1)},
            new int[] {-1, 0, op(5)},
            new int[] {-1, 0, num(5), num(6), op(16), num(6), op(19)},
            new int[] {-1, num(5), num(4), op(0), num(5), num(5), op(4), op(22)});
        CachedScriptRunner runner = load(0);

        // Entering with false leaves the items unrun; with true the two VALUE items leave 12 and
        // the flag item sets flag 0.
        runner.enterLabel(0, false);
        assertEquals(0, runner.getValue(0));
        assertFalse(runner.getFlag(0));
        runner.enterLabel(0, true);
        assertEquals(12, runner.getValue(0));
        assertTrue(runner.getFlag(0));

        ItemGroup node = runner.getNode(0);
        // refresh evaluates the nine link conditions in order; six hold, which readyCount counts.
        node.refresh();
        assertArrayEquals(new boolean[] {true, true, true, false, false, true, true, true, false}, node.itemReady);
        assertEquals(6, node.readyCount);
    }

    @Test
    public void choices() throws IOException {
        out.writeShort(5);
        node(0, false, new int[0][]);
        // Node 1 is the label's node; its link to node 2 carries the condition word 0 and is not
        // offered, so nodes 3 and 4 become choices 0 and 1.
        node(1, true, new int[0][], new int[] {2, 0}, new int[] {3}, new int[] {4});
        node(2, false, new int[][] {{num(7), call(15, 1)}, {num(70), call(12, 1)}});
        node(3, false, new int[][] {{num(1), num(2), call(15, 2)}, {num(10), call(12, 1)}});
        node(4, false, new int[][] {{num(3), call(15, 1)}, {num(99), call(12, 1)}});
        CachedScriptRunner runner = load(1);
        runner.enterLabel(0, true);
        assertEquals(0, runner.getNodeCount());
        assertTrue(runner.advance());

        assertEquals(2, runner.getNodeCount());
        assertArrayEquals(new boolean[] {false, false}, runner.getNodeFlags());
        // Arguments of function 15 across both choices: 1 and 2 from node 3, 3 from node 4;
        // function 12 gives 10 and 99.
        assertArrayEquals(new int[] {1, 2, 3}, runner.collectNodeValues(0));
        assertArrayEquals(new int[] {10, 99}, runner.collectNodeResults(0, 0));
        assertFalse(runner.selectNode(2));
        assertFalse(runner.selectNode(-1));

        // Choosing 1 moves to node 4, whose function 12 argument 99 becomes the last result; cache
        // slot 0 of function 12 then reads -1, and node 4 has no links to advance along.
        assertTrue(runner.selectNode(1));
        assertEquals(4, runner.getCurrentId());
        assertEquals(99, runner.getLastResult());
        assertEquals(-1, runner.getCacheValue(12, 0));
        assertFalse(runner.advance());
    }
}

/*
 * Tests GFC's control-flow graph printing by running it and checking the text it writes to
 * standard output. printed swaps System.out for a buffer around a job, and run feeds one argument
 * to GFC.main through it. method splits the output at the dashed separator lines to find one
 * method's graph, and node pulls one node's block out of that graph with a regex. The tests then
 * check each node's Children, Exception Children and Def/Use lines.
 */
package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.JSR;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.Type;
import org.junit.Test;

public class GFCTest {

    interface Job { void run() throws Exception; }

    /** Runs job and returns what it prints. */
    static String printed(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush sends every println straight into buf, so nothing is left unwritten when the
        // buffer is read.
        System.setOut(new PrintStream(buf, true));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps later tests printing to the real stream even when the job
            // throws.
            System.setOut(old);
        }
        return buf.toString();
    }

    static String run(String arg) throws Exception {
        return printed(() -> GFC.main(new String[] {arg}));
    }

    /** The printed graph of one method. */
    static String method(String out, String name) {
        String[] parts = out.split("--------------------------\n");
        // parts[0] is the text before the first separator, so names sit at odd indexes with their
        // graphs just after; i + 1 < length skips a trailing name that has no graph.
        for (int i = 1; i + 1 < parts.length; i += 2)
            if (parts[i].equals(name + "\n"))
                return parts[i + 1];
        throw new AssertionError("no method " + name + " in\n" + out);
    }

    /** The lines of node n, each ending in a newline. */
    static String node(String graph, int n) {
        // (?s) lets the lazy group span lines up to the first blank line, and the newline after n
        // keeps node 1 from matching node 10.
        Matcher m = Pattern.compile("(?s)node " + n + "\n(.*?)\n\n").matcher(graph);
        assertTrue("no node " + n + " in\n" + graph, m.find());
        return m.group(1) + "\n";
    }

    @Test
    public void graphOfClassByName() throws Exception {
        String main = method(run("y"), "main");
        assertTrue(node(main, 0).matches("(?s).*End PC: [^\n]*ifle[^\n]*\n Children 1 2 \n.*"));
        assertTrue(node(main, 1).contains("\n Children 2 \n"));
        assertTrue(node(main, 2).matches("(?s).*End PC: [^\n]*return[^\n]*\n Children 3 \n.*"));
        // Node 3 of main has only null start and end PCs and lists no children.
        assertEquals(" Start PC: null\n End PC: null\n", node(main, 3));
        // a method without code prints its name and no graph
        assertTrue(run("java.lang.Runnable").endsWith("\nrun\n--------------------------\n"));
    }

    @Test
    public void graphOfClassFile() throws Exception {
        String out = run("target/classes/b.class");
        assertTrue(node(method(out, "<init>"), 0).contains("\n Children 1 \n"));
        assertTrue(node(method(out, "p"), 0).contains("\n Children 1 \n"));
    }

    @Test(expected = FileNotFoundException.class)
    public void neitherNameNorFile() throws Exception {
        // The argument is neither a loadable class name nor an existing file, so GFC.main must
        // throw FileNotFoundException.
        run("no/such/Class");
    }

    @Test
    public void sampleProgram() throws Exception {
        // The cast to Object passes the empty array as the single main argument rather than
        // spreading it as varargs.
        String out = printed(() -> Class.forName("y").getMethod("main", String[].class)
                .invoke(null, (Object) new String[0]));
        assertEquals("class b b", out.trim());
    }

    @Test
    public void defAndUseOfBlocks() throws Exception {
        String out = run("y");
        assertTrue(node(method(out, "r"), 0).endsWith(
                "\n Def locals 1 \n Use locals 0 1 \n Def fields dd \n Use fields out \n"));
        assertTrue(node(method(out, "main"), 0).endsWith("\n Children 1 2 \n Use fields x y \n"));
    }

    @Test
    public void switchDefaultThrowAndExceptionEdges() throws Exception {
        String out = run("graph.Flow");
        String sw = method(out, "sw");
        assertTrue(node(sw, 0).contains("\n Children 1 2 \n"));
        assertTrue(node(sw, 1).contains("\n Children 2 \n"));
        // Node 1 of th lists no children.
        assertFalse(node(method(out, "th"), 1).contains("Children"));
        String tc = method(out, "tc");
        for (int n = 0; n < 3; n++)
            assertTrue(node(tc, n).contains("\n Exception Children 4 \n"));
        assertFalse(node(tc, 3).contains("Exception"));
        assertFalse(node(tc, 4).contains("Exception"));
    }

    @Test
    public void retLeadsBackAfterEveryJsr() throws Exception {
        // 0: jsr sub; 1: jsr sub; 2: return; 3: sub: astore_1, ret 1
        InstructionList il = new InstructionList();
        // The JSRs start with no target because the subroutine handle only exists once it is
        // appended.
        JSR j1 = new JSR(null), j2 = new JSR(null);
        il.append(j1);
        il.append(j2);
        il.append(InstructionConst.RETURN);
        InstructionHandle sub = il.append(new ASTORE(1));
        il.append(new RET(1));
        j1.setTarget(sub);
        j2.setTarget(sub);
        ConstantPoolGen cp = new ConstantPoolGen();
        MethodGen mg = new MethodGen(Const.ACC_STATIC, Type.VOID, Type.NO_ARGS, null, "m", "X", il, cp);
        GFC gfc = new GFC(mg);
        String g = printed(() -> gfc.print(System.out));
        assertTrue(node(g, 0).contains("\n Children 3 \n"));
        assertTrue(node(g, 1).contains("\n Children 3 \n"));
        // One ret serves both calls, so its block must list nodes 1 and 2, the instructions after
        // each jsr.
        assertTrue(node(g, 3).contains("ret[169](2) 1\n Children 1 2 \n"));
    }
}

package graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GFCTest {

    /** Runs main and returns what it prints. */
    static String run(String arg) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            GFC.main(new String[] {arg});
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    /** The printed graph of one method. */
    static String method(String out, String name) {
        String[] parts = out.split("--------------------------\n");
        for (int i = 1; i + 1 < parts.length; i += 2)
            if (parts[i].equals(name + "\n"))
                return parts[i + 1];
        throw new AssertionError("no method " + name + " in\n" + out);
    }

    /** Start PC, end PC and edge lines of node n. */
    static String node(String graph, int n) {
        Matcher m = Pattern.compile("(?s)node " + n + "\n(.*?)\n\n").matcher(graph);
        assertTrue("no node " + n + " in\n" + graph, m.find());
        return m.group(1);
    }

    @Test
    public void graphOfClassByName() throws Exception {
        String main = method(run("y"), "main");
        assertTrue(node(main, 0).matches("(?s).*End PC: [^\n]*ifle[^\n]*\n Children 1 2 "));
        assertTrue(node(main, 1).endsWith("\n Children 2 "));
        assertTrue(node(main, 2).matches("(?s).*End PC: [^\n]*return[^\n]*\n Children 3 "));
        assertEquals(" Start PC: null\n End PC: null", node(main, 3));
    }

    @Test
    public void graphOfClassFile() throws Exception {
        String out = run("target/classes/b.class");
        assertTrue(node(method(out, "<init>"), 0).endsWith(" Children 1 "));
        assertTrue(node(method(out, "p"), 0).endsWith(" Children 1 "));
    }

    @Test(expected = FileNotFoundException.class)
    public void neitherNameNorFile() throws Exception {
        run("no/such/Class");
    }

    @Test
    public void sampleProgram() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Class.forName("y").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("class b b", buf.toString().trim());
    }
}

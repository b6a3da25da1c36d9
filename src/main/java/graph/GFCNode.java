package graph;

import org.apache.bcel.generic.InstructionHandle;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Primitive part of the graph.
 *
 * Our purpose to be able to:
 * <ul>
 *   <li>see the successors of this node</li>
 *   <li>the instruction it handles</li>
 *   <li>the def and the use</li>
 * </ul>
 *
 */

public class GFCNode {

    /**
     * Shared by all nodes of all graphs; each setNumber call takes the next value.
     */
    static int nextNumber = 0;

    Vector     next;              // pointers to the following nodes in the graph
    Vector     shortNext;         // pointers to the following subgraphs
    Vector     exNext;            // pointers to the exception subgraphs for this node
    Vector     arriving;          // pointers to the prevcursor nodes
    int        number;
    int        globalNumber;

    String     label;

    public Vector defLocal;       // locals defined in this basic block
    public Vector useLocal;       //               used       --------
    public Vector defField;       // fields        defined       - " -
    public Vector useField;       //               used          - " -

    InstructionHandle start, end;


    public GFCNode(InstructionHandle s, InstructionHandle e) {
        next        = new Vector();
        shortNext   = new Vector();
        exNext      = new Vector();
        arriving    = new Vector();

        defLocal    = new Vector();
        useLocal    = new Vector();
        defField    = new Vector();
        useField    = new Vector();

        // Both numbers stay -1 until setNumber is called.
        number      = -1;
        globalNumber= -1;
        start       = s;
        end         = e;
    }

 /**
  * Directed graph - if node A has B as a successor,
  * then A becomes predecessor of B and is being associated with it.
  * @param node successor of the current one
  */

    public void setNext(GFCNode node) {

        // Each edge is added once, so this method never lists the same predecessor twice in
        // arriving.
        if (next.contains(node))
            return;

        next.addElement(node);
        node.arriving.addElement(this);
    }


 /**
  * Adds every node of the vector as a successor.
  * @param nodes successors
  */

    public void setNext(Vector nodes){

        for (int i=0; i < nodes.size(); i++)
            setNext( (GFCNode) nodes.elementAt(i));
    }


    public Vector getNext() {
        return next;
    }


    public void setShortNext(GFCNode node) {

        if (shortNext.contains(node))
            return;

        // Unlike setNext, this records no predecessor; arriving is updated only when
        // setNext(Vector) copies these edges.
        shortNext.addElement(node);
    }


    public Vector getShortNext() {
        return shortNext;
    }


    public void setExNext(GFCNode node) {

        if (exNext.contains(node))
            return;

        exNext.addElement(node);
    }


    public Vector getExNext() {
        return exNext;
    }


    // splits this block before start: this block ends with the
    // instruction before start, the returned node holds start
    // up to the former end

    public GFCNode split(InstructionHandle start) {

        // start must lie after this block's first instruction, or end would fall before start.
        InstructionHandle prev = start.getPrev();
        // Edges are not moved to the new node, so all splits must happen before any edges are
        // built.
        GFCNode newNode = new GFCNode(start, end);

        end = prev;

        System.out.println("Splited:\n" + this + "\n" + newNode);
        return newNode;
    }


    public InstructionHandle getStart() {
        return start;
    }


    public InstructionHandle getEnd() {
        return end;
    }


    public boolean contains(InstructionHandle inst) {
        // Compares positions, which are valid only after setPositions; start and end must be
        // non-null, so this cannot be used on the exit node.
        return ((inst.getPosition() >= start.getPosition() &&
                 inst.getPosition() <= end.getPosition()));
    }


    public void setLabel(String l) {
            label = l;
    }

 /**
  * To get the following nodes
  */

    public Enumeration first() {
        return next.elements();
    }


    public Enumeration firstEx() {
        return exNext.elements();
    }

 /**
  * For output
  */
    public String toString() {
        // Successors are listed by their per-graph number, not their globalNumber.
        String s = "node " + number;
        s += ("\n Start PC: " + getStart());
        s += ("\n End PC: " + getEnd());

        if (next.size() > 0) {
            s += ("\n Children ");
            Enumeration iter = first();
            while (iter.hasMoreElements()) {
                GFCNode n = (GFCNode) iter.nextElement();
                s += (n.getNumber() + " ");
            }
        }

        if (exNext.size() > 0) {
            s += ("\n Exception Children ");
            Enumeration iter = firstEx();
            while (iter.hasMoreElements()) {
                GFCNode n = (GFCNode) iter.nextElement();
                s += (n.getNumber() + " ");
            }
        }

        s += list("Def locals", defLocal);
        s += list("Use locals", useLocal);
        s += list("Def fields", defField);
        s += list("Use fields", useField);

        s += ("\n");
        return s;
    }


 /**
  * One output line: the title and the elements of v, or nothing when v is empty
  */
    static String list(String title, Vector v) {
        String s = "";

        if (v.size() > 0) {
            s += ("\n " + title + " ");
            for (int i = 0; i < v.size(); i++)
                s += (v.elementAt(i) + " ");
        }
        return s;
    }


    public void setNumber(int n) {
        number = n;
        // Calling this twice on one node uses up two global numbers.
        globalNumber = nextNumber++;
    }


    public int getNumber() {
        return number;
    }


    public int getGlobalNumber() {
        return globalNumber;
    }

}

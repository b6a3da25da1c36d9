package graph;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.JsrInstruction;
import org.apache.bcel.generic.LoadInstruction;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.StoreInstruction;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Flow control graph of the byte code of a method.
 * 
 * It performs the following functions:
 * <ul>
 *  <li> transforming the byte-code into graph representation
 *  <li> output in plain text of the flow control graph
 * </ul>
 * 
 */



public class GFC {


    /**
     * First basic block, holding the method's first instruction; set by createFromCode.
     */
    GFCNode         entry;
    /**
     * Extra end node with null start and end; every return block links to it.
     */
    GFCNode         exit;
    int             cont;
    /**
     * Basic blocks in code order with exit last; pass 1 relies on this order for fall-through.
     */
    Vector          nodes;

    MethodGen       meth = null;
    InstructionList instructions;
    InstructionHandle[] handles;


    public GFC()
    {
        entry = null;
        exit = null;
        nodes = new Vector();
    }


    public GFC(MethodGen m)
    {
        entry = null;
        exit = null;
        nodes = new Vector();
        createFromCode(m);
    }

 /**
  * Creates a flow control graph of the byte code.
  * Takes the decomposition into basic blocks and marks them
  * with edges accorging to the instructions in the last
  * entry of the basic block - GFCNode.getEnd()
  */

    public void createFromCode(MethodGen m)
    {
        GFCNode block;

        meth =  m;
        instructions = meth.getInstructionList();

        // set position for the instruction sequence
        // helps to compare the instructions between themselves
        instructions.setPositions();

        // create an array of the instructions, for the repeated access
        handles = instructions.getInstructionHandles();

        // create first node
        block = new GFCNode(instructions.getStart(),
                            instructions.getEnd());
        // At first one block spans the whole method; the splits below cut it into basic blocks.
        entry = block;
        nodes.add(block);


        // first: decompose in blocks all the basic blocks
        // start points are the targets of instructions
        // changing the execution sequence
        // i.e. Select and branch instructions

        Instruction inst = null;

        for (int i = 0; i < handles.length; i++) {
            inst = handles[i].getInstruction();

            // A Select's case targets are taken here; its default target, getTarget(), is taken
            // below like the target of any other branch.
            if (inst instanceof Select) {

                InstructionHandle[] tgs = ((Select) inst).getTargets();

                for (int ii = 0; ii < tgs.length; ii++) {              
                    InstructionHandle targ = tgs[ii];
                    block = findBlock(targ);
                    // A target that already starts a block needs no split; splitting there would
                    // leave an empty block.
                    if (targ != block.getStart()){
                        GFCNode newBlock = block.split(targ);
                        // Inserting right after the old block keeps nodes in code order, which
                        // pass 1 needs.
                        int p = nodes.indexOf(block);
                        nodes.add(p + 1, newBlock);
                    }
                }
            }
            if (inst instanceof BranchInstruction) {

                InstructionHandle targ = ((BranchInstruction) inst).getTarget();
                block = findBlock(targ);

                if (targ != block.getStart()){
                    GFCNode newBlock = block.split(targ);
                    int p = nodes.indexOf(block);
                    nodes.add(p + 1, newBlock);
                }
            }
        }

        // handle also the division of the instruction after
        // the if or call Jsr, Ret, etc.
        for (int i = 0; i < handles.length; i++) {
            inst = handles[i].getInstruction();

            // divide the block after branch, throw and return instructions
            if ((inst instanceof BranchInstruction)  ||
                (inst instanceof ATHROW)             ||
                (inst instanceof ReturnInstruction)  ||
                (inst instanceof RET)) {

                // Code after a jump, throw or return starts a new block even when no branch
                // targets it.
                InstructionHandle next = handles[i].getNext();

                // The last instruction has no successor, so nothing is split.
                if (next != null) {
                    block = findBlock(next);

                    if (next != block.getStart()) {
                        GFCNode newBlock = block.split(next);
                        int p = nodes.indexOf(block);
                        nodes.add(p + 1, newBlock);
                    }
                }
            }
        }

        // split the blocks at the start of each exception handler
        CodeExceptionGen[] exeptionHandlers = meth.getExceptionHandlers();

        for (int i = 0; i < exeptionHandlers.length; i++) {

            CodeExceptionGen excH = exeptionHandlers[i];
            // Handler entry points start blocks, so exception edges can point at whole blocks.
            InstructionHandle targ = excH.getHandlerPC();
            block = findBlock(targ);

            if (targ != block.getStart()) {
                GFCNode newBlock = block.split(targ);
                int p = nodes.indexOf(block);
                nodes.add(p + 1, newBlock);
            }
        }

        // create exit node
        GFCNode newBlock = new GFCNode(null, null);
        exit = newBlock;
        nodes.add(newBlock);
        // The exit node is numbered here because the passes below stop before the last node; its
        // globalNumber therefore comes before those of the other nodes of this graph.
        newBlock.setNumber(nodes.size()-1);

        // 1. pass
        // connect each block with the block following it in the code
        for (int i = 0; i < nodes.size() - 1; i++) {

            GFCNode curr = (GFCNode) nodes.elementAt(i);
            // Each block's index becomes its number; for example the third block becomes node 2.
            curr.setNumber(i);

            // get the last instruction of the block
            InstructionHandle instHand = curr.getEnd();
            Instruction inst2 = instHand.getInstruction();

            // an unconditional jump, throw or return does not fall through;
            // because of the division, the next instruction of any
            // other one is located on the next node
            if (    !(inst2 instanceof IfInstruction) &&
                    ((inst2 instanceof BranchInstruction)  ||
                      (inst2 instanceof ATHROW)            ||
                      (inst2 instanceof ReturnInstruction) ||
                      (inst2 instanceof RET))) {
                // Conditional branches fall through; goto, JSR, athrow, return and RET do not, and JSR
                // successors come from pass 3.
                continue;
            }

            curr.setNext((GFCNode)nodes.elementAt(i + 1));

        }

        // 2. pass
        // connect each block with the targets of its last instruction
        for (int i = 0; i < nodes.size() - 1; i++) {

            GFCNode curr = (GFCNode) nodes.elementAt(i);

            InstructionHandle instHand = curr.getEnd();
            Instruction inst2 = instHand.getInstruction();

            if (inst2 instanceof Select) {

                InstructionHandle[] tgs = ((Select) inst2).getTargets();

                for (int j = 0; j < tgs.length; j++) {

                    InstructionHandle targ = tgs[j];
                    GFCNode block2 = findBlock(targ);

                    // a target at the block's own start makes it its own successor
                    curr.setNext(block2);
                }
            }
            // a Select's default target is its getTarget(), so it is taken here too
            if ((inst2 instanceof BranchInstruction) && !(inst2 instanceof JsrInstruction))  {

                // JSR targets are left to pass 3, so the subroutine edge is added together with
                // its return edges.
                InstructionHandle targ = ((BranchInstruction) inst2).getTarget();
                GFCNode block2 = findBlock(targ);

               // a target at the block's own start makes it its own successor
                curr.setNext(block2);
            } else if (inst2 instanceof ReturnInstruction) {
                    // Every return block leads to the exit node.
                    curr.setNext(newBlock);
            }
        }

        // 3. pass
        // a JSR leads to its subroutine and every RET of the
        // subroutine leads back to the block after the JSR

        for (int i = 0; i < nodes.size() - 1; i++) {

            GFCNode curr = (GFCNode) nodes.elementAt(i);
            InstructionHandle handle = curr.getEnd();
            Instruction inst2 = handle.getInstruction();

            if (inst2 instanceof JsrInstruction) {

                GFCNode start = findBlock (handle);
                GFCNode end = findBlock (handle.getNext());
                InstructionHandle targ = ((JsrInstruction) inst2).getTarget();
                // Subroutine edges go into shortNext, not next, so getSubgraph below follows only
                // the ordinary flow.
                start.setShortNext(findBlock(targ));

                Vector subg = new Vector();
                // The walk stops at RET blocks, which have no outgoing edges yet.
                getSubgraph(findBlock(targ), subg);

                for (int zi = 0; zi < subg.size(); zi++) {

                    GFCNode subn = (GFCNode) subg.elementAt(zi);
                    Instruction subInst = subn.getEnd().getInstruction();
                    // A subroutine reached from two JSRs sends each RET back to both return
                    // blocks.
                    if (subInst instanceof RET)
                        subn.setShortNext(end);
                }
            }
        }

        // Only now are subroutine edges merged into next; setNext skips edges already present.
        for (int i = 0; i < nodes.size() - 1; i++) {
            GFCNode curr = (GFCNode) nodes.elementAt(i);
            curr.setNext(curr.getShortNext());
        }



        // mark the exception edges of the blocks covered by exception handlers

        for (int i = 0; i < handles.length; i++){
            InstructionHandle handle = handles[i];
            GFCNode thisNode = findBlock(handle);
            exeptionHandlers = meth.getExceptionHandlers();

            for (int j = 0; j < exeptionHandlers.length; j++) {

                if (handle.getPosition() >= exeptionHandlers[j].getStartPC().getPosition() &&
                    handle.getPosition() <= exeptionHandlers[j].getEndPC().getPosition()) {

                   thisNode.setExNext(findBlock(exeptionHandlers[j].getHandlerPC()));
                }
            }
        }
    }



    public void setDefUse() {

        ConstantPoolGen cp = meth.getConstantPool();

        // for each block but the exit, walk its instructions
        // and note the locals and fields they define and use
        for (int i = 0; i < nodes.size() - 1; i++) {

            GFCNode curr = (GFCNode) nodes.elementAt(i);
            InstructionHandle stop = curr.getEnd().getNext();

            for (InstructionHandle h = curr.getStart(); h != stop; h = h.getNext()) {
                Instruction inst = h.getInstruction();

                // iinc uses and defines its index, ret uses it
                if ((inst instanceof LoadInstruction) || (inst instanceof IINC))
                    addOnce(curr.useLocal, ((LocalVariableInstruction) inst).getIndex());
                if ((inst instanceof StoreInstruction) || (inst instanceof IINC))
                    addOnce(curr.defLocal, ((LocalVariableInstruction) inst).getIndex());
                if (inst instanceof RET)
                    addOnce(curr.useLocal, ((RET) inst).getIndex());

                if ((inst instanceof PUTFIELD) || (inst instanceof PUTSTATIC))
                    addOnce(curr.defField, ((FieldInstruction) inst).getFieldName(cp));
                if ((inst instanceof GETFIELD) || (inst instanceof GETSTATIC))
                    addOnce(curr.useField, ((FieldInstruction) inst).getFieldName(cp));
            }
        }
    }


 /**
  * Adds o to v unless v holds it already, so each index or name is listed once.
  */

    static void addOnce(Vector v, Object o) {
        if (!v.contains(o))
            v.addElement(o);
    }

 /**
  * Prints the Graph to the output stream out
  */


    public void print(PrintStream out)
    {
        GFCNode curr;

        // The exit node prints null start and end PCs.
        for (int i = 0; i < nodes.size(); i++) {
            curr = (GFCNode) nodes.elementAt(i);
            out.println(curr);
        }
    }


 /**
  * Looks through the nodes and returns which node contains the instruction
  * @param inst Instruction handle to find which node contains it
  * @return GFCNode point to the basic block containing inst
  */

    GFCNode findBlock(InstructionHandle inst)
    {
        GFCNode curr;

        // Linear scan in code order that relies on the positions set in createFromCode; returns
        // null when no block holds inst.
        for (int i = 0; i < nodes.size(); i++) {
            curr = (GFCNode) nodes.elementAt(i);
            if (curr.contains(inst))
                return curr;
        }
        return null;
    }


 /**
  * This function determine a Subgraph of the current graph.
  * That subgraph consisting the node gn and all
  * nodes following it.
  * @param gn GFCNode the subgraph starts with
  * @param subg Vector collecting the GFCNodes of the subgraph
  */

    void getSubgraph (GFCNode gn, Vector subg) {

        Vector next = gn.getNext();

        // The visited check ends the recursion on loops in the graph.
        if (subg.contains(gn))
            return;
        subg.add(gn);

        for (int i = 0; i < next.size(); i++) {
            GFCNode child = (GFCNode)next.elementAt(i);
            getSubgraph (child, subg);
        }
    }



 /* Testing this graph and print it to the console
 */

    public static void main(String[] argv) throws Exception {
        JavaClass clazz;

        // Looks the class up by name first; a name not on the class path is parsed as a class file path.
        try {
            clazz = Repository.lookupClass(argv[0]);
        } catch (ClassNotFoundException e) {
            clazz = new ClassParser(argv[0]).parse();
        }

        // One constant pool generator is shared by all methods of the class.
        ConstantPoolGen cp  = new ConstantPoolGen(clazz.getConstantPool());
        Method[] methods = clazz.getMethods();

        for (int i = 0; i < methods.length; i++) {
            System.out.println("\n\n--------------------------");
            System.out.println(methods[i].getName());
            System.out.println("--------------------------");

            // abstract and native methods have no code, so no graph
            if (methods[i].getCode() == null)
                continue;

            MethodGen        mg = new MethodGen(methods[i], clazz.getClassName(), cp);
            GFC g = new GFC(mg);
            g.setDefUse();
            g.print(System.out);
        }
    }



}

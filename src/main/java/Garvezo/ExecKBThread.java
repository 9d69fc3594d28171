/*
 * Runs a knowledge base on its own thread. The thread's name carries the KB file name, which run
 * reads back to load the file through KBFile.readKB. After loading, it initialises the KB and runs
 * the starting command block repeatedly for as long as the shared Runtime asks for an undo and
 * execution has not been stopped. Between passes it moves the undo pointers and restores a saved
 * state from UndoSet. At the end it clears runningKBThread.
 */
package Garvezo;

import java.io.IOException;

public class ExecKBThread extends Thread
{

    public KBFile ThreadKB;
    private Runtime assocCLRuntime;

    public ExecKBThread(String KBfile, KBFile KBF, Runtime CLR)
    {
        super(KBfile);
        ThreadKB = KBF;
        assocCLRuntime = CLR;
    }

    @Override
	public void run()
    {

        yield();

        if (getName() != null)
        {

            try
            {
                // Read failures are only traced; execution still goes on to InitKb and the command
                // loop.
                ThreadKB.readKB(getName());
            }
            catch (IOException e)
            {
                assocCLRuntime.ShowTrace("ERROR: Can not read file " + getName());
            }
            catch (java.lang.SecurityException s)
            {
                assocCLRuntime.ShowTrace("ERROR: Security restriction prevents reading file " + getName() + "  Not in CODEPATH or subdirectory?");
            }
            catch (Exception x)
            {
                assocCLRuntime.ShowTrace("ERROR: Problem reading file " + getName());
            }

            try
            {
                ThreadKB.InitKb();
                assocCLRuntime.firstScr = true;
                // The condition is checked before the first pass, so no block runs unless doUndo
                // is already true when the thread starts.
                while(assocCLRuntime.doUndo && !assocCLRuntime.StopExec)
                {
                    // Cleared before each pass so that only an undo requested during RunCmdBlock
                    // causes another pass.
                    assocCLRuntime.doUndo = false;
                    ThreadKB.RunCmdBlock(ThreadKB.getStartingCmdBlock().trim());

                    if (assocCLRuntime.doUndo && !assocCLRuntime.StopExec)
                    {
                        // An undo raised inside a question steps back one extra position, to
                        // before that question.
                        if (assocCLRuntime.UndoInAsk) // move pointer back to before current ask
                            assocCLRuntime.UndoAtPt--;

                        assocCLRuntime.UndoAvail--;

                        if (assocCLRuntime.UndoAvail < 0)
                            assocCLRuntime.UndoAvail = 0;

                        if (assocCLRuntime.UndoAtPt < 0)
                            assocCLRuntime.UndoAtPt = 0;

                        assocCLRuntime.ShowTrace("Restarting system ");

                        if (!assocCLRuntime.runningSpecialCommand) {
                            if (assocCLRuntime.UndoAtPt<=0) { // at start, init to previous state
                                // At the start of the history, the slot just past the ring
                                // (UndoMaxAlloc+1) is used with the KB, and then the KB is
                                // initialised again and no undo steps remain.
                                assocCLRuntime.UndoSet[assocCLRuntime.UndoMaxAlloc+1].copyState(assocCLRuntime.KB, false, false);

                                assocCLRuntime.KB.InitKb();          // run to get it all set up
                                assocCLRuntime.UndoAvail = 0;
                            }
                            else {
                                // UndoSet is used as a ring. With UndoAtPt = 7 and UndoMaxAlloc =
                                // 5, slot 2 is used and the pointer drops to 6.
                                assocCLRuntime.UndoSet[assocCLRuntime.UndoAtPt % assocCLRuntime.UndoMaxAlloc].copyState(assocCLRuntime.KB, false, false);
                                assocCLRuntime.UndoAtPt--;
                            }
                        }
                        else assocCLRuntime.runningSpecialCommand=false;

                    } // if on undo

                } // while restart

            } //try
            catch (Exception e) {}

            if (assocCLRuntime.StopExec)
                assocCLRuntime.doUndo = false;

            // Clearing this reference lets the runtime see that no KB thread is running.
            assocCLRuntime.runningKBThread = null;

        } // if (getName != null)
    }

}

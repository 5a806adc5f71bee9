/*
 * Prints the stored messages of one logged event through a ConsoleStoreWriter. A MessageReader is
 * opened on the log store for either an external id or a StoreEventInfo, depending on which
 * constructor built the object. Its blocks are walked with getFirstBlock and getNextBlock, and
 * each block's entries are loaded into a list and passed to dumpMessages. dumpAndDumpReverse then
 * walks backwards with getPrevBlock from the last block read. Both walks close the reader on
 * success and, through their finally blocks, on failure.
 */
package com.renrevia.log.store.access;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.ConsoleStoreWriter;
import com.renrevia.log.store.StoreUtils;
import com.renrevia.log.store.TextFileStoreWriter;
import com.renrevia.util.RuntimeUtil;

import java.io.File;
import java.util.ArrayList;

public class DumpEvent
{

    static
    {
        new String("$Id: DumpEvent.java 42649 2012-06-18 16:26:55Z dev@company.example $");
    }

    String externalId;
    boolean autoFillDelagates = true;

    /**
     * When non-null, it is used instead of externalId to open the reader.
     */
    StoreEventInfo storeInfo;

    public DumpEvent(String externalId, boolean fillDelagates)
    {
        this.autoFillDelagates = fillDelagates;
        this.externalId = externalId;

    }

    public DumpEvent(StoreEventInfo storeInfo, boolean fillDelagates)
    {
        this.autoFillDelagates = fillDelagates;
        this.storeInfo = storeInfo;

    }

    public void dump(ConsoleStoreWriter writer)
    {
        dump(writer, 1);

    }

    /**
     * set is the store set the reader is opened on and later closed in.
     */
    public void dump(ConsoleStoreWriter writer, int set)
    {

        MessageReader reader = null;
        LogStore store = Execution.context().log().getLogStore();
        try
        {
            if (storeInfo == null)
                reader = store.getNewMessageReader(set, externalId);
            else
                reader = store.getNewMessageReader(set, storeInfo);
            BlockInfo block = reader.getFirstBlock();
            // An event with no blocks prints nothing; the finally block still closes the reader.
            if (block == null) return;
            // One list is reused for every block and cleared before the next block is loaded, so
            // no entry is printed twice.
            ArrayList msgs = new ArrayList();
            reader.getBlockData(block, msgs);
            StoreUtils utils = store.getStoreUtils();
            dumpMessages(reader, msgs, writer, utils);

            // The walk stops on the block's last flag or when the reader returns no next block.
            while (!block.last)
            {
                msgs.clear();
                block = reader.getNextBlock(block);

                if (block == null) break;

                reader.getBlockData(block, msgs);

                dumpMessages(reader, msgs, writer, utils);
            }
            store.closeMessageReader(set, reader.getId());
            // Cleared so the finally block does not close the reader a second time.
            reader = null;
        }
        finally
        {
            if (reader != null)
                store.closeMessageReader(set, reader.getId());
            reader = null;
        }
    }

    /**
     * Dumps all blocks forwards, then again backwards starting from the last block read.
     */
    public void dumpAndDumpReverse(ConsoleStoreWriter writer)
    {

        MessageReader reader = null;
        LogStore store = Execution.context().log().getLogStore();
        try
        {
            if (storeInfo == null)
                reader = store.getNewMessageReader(1, externalId);
            else
                reader = store.getNewMessageReader(1, storeInfo);
            BlockInfo block = reader.getFirstBlock();
            ArrayList msgs = null;
            if (block != null)
            {

                msgs = new ArrayList();
                reader.getBlockData(block, msgs);
                StoreUtils utils = store.getStoreUtils();
                dumpMessages(reader, msgs, writer, utils);

                while (!block.last)
                {
                    msgs.clear();
                    block = reader.getNextBlock(block);

                    if (block == null) break;

                    reader.getBlockData(block, msgs);

                    dumpMessages(reader, msgs, writer, utils);
                }

            }
            // This marker goes to standard output, not to the writer.
            System.out.println("Reverse");
            // The backward walk starts from the block the forward walk read last, and it runs even
            // when the forward walk found no block.
            block = reader.getLastReadBlock();
            if (block != null)
            {
                msgs = new ArrayList();
                reader.getBlockData(block, msgs);
                StoreUtils utils = store.getStoreUtils();
                dumpMessages(reader, msgs, writer, utils);

                // The do-while prints each previous block before testing its first flag, so the
                // first block is included. A null from getPrevBlock also ends the walk.
                do
                {
                    msgs.clear();
                    block = reader.getPrevBlock(block);
                    if (block == null) break;

                    reader.getBlockData(block, msgs);

                    dumpMessages(reader, msgs, writer, utils);
                } while (!block.first);
            }

            store.closeMessageReader(0, reader.getId());
            reader = null;
        }
        finally
        {
            if (reader != null)
                store.closeMessageReader(0, reader.getId());
            reader = null;
        }
    }

    /**
     * Each entry must be a MessageWrapper or an EventInstanceMark; any other type fails the cast.
     * The writer is flushed once per call, which means once per block.
     */
    public void dumpMessages(MessageReader reader, ArrayList msgs, ConsoleStoreWriter writer, StoreUtils utils)
    {
        int size = msgs.size();
        EventInstanceMark mark;
        for (int i = 0; i < size; i++)
        {
            Object obj = msgs.get(i);
            if (obj instanceof MessageWrapper)
                utils.logMessage(reader.getEventsDBVersion(), ((MessageWrapper) obj), writer, true, true, true);
            else
            {
                mark = (EventInstanceMark) obj;
                utils.logMessage(reader.getEventsDBVersion(), mark, writer, true);
            }

        }
        writer.flushLog();
    }

    /**
     * @param args the external event id and the output file name
     */
    public static void main(String[] args)
    {
        // Text logging is enabled before the writer is built.
        LogStore store = Execution.context().log().getLogStore();
        store.enableTextLoging();
        // Both arguments are required; with fewer than two, the array access throws.
        String externalId = args[0];
        String dirString = args[1];

        DumpEvent event = new DumpEvent(externalId, true);
        StoreUtils utils = store.getStoreUtils();
        // The output file's parent directory is passed as the writer's directory, so the second
        // argument is a file path, not a directory.
        ConsoleStoreWriter writer = new TextFileStoreWriter(new File(dirString).getParentFile(), null, new File(
                dirString), utils, "Default");
        event.dump(writer);
        writer.close();
        // The writer is closed before the JVM shuts down, so buffered output reaches the file.
        RuntimeUtil.shutdownJVM();
    }
}

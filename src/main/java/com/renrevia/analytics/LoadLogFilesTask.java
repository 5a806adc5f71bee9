package com.renrevia.analytics;

import com.renrevia.config.Key;
import com.renrevia.event.EventInstance;
import com.renrevia.event.StoreEventInstance;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogStore;
import com.renrevia.log.store.LogStoreException;
import com.renrevia.log.store.access.BlockId;
import com.renrevia.log.store.access.EventInstanceMark;
import com.renrevia.log.store.access.LogFileReader;
import com.renrevia.log.store.access.LogStoreContext;
import com.renrevia.log.store.access.MessageWrapper;
import com.renrevia.scheduler.job.ITaskRunner;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * The analytics ETL (task "loadLogFiles"): loads the binary log files of an instance (option -i,
 * this instance when absent) into the analytics tables. Entries are grouped per request (the
 * PROCESS_REQUEST event they belong to); a request is loaded once its event has ended, through
 * the table maps of analytics.tableMap (analytics.tableOrder gives the order the records are
 * written in) and DataAccumulator. A loaded request leaves its hash file under
 * data/analytics/hash, so a later run does not load it again; the key sequences are saved in
 * REP_SEQUENCES at the end, and ReportLabelProcessor labels the questions loaded. The run's
 * counts are an ODSReport.
 */
public class LoadLogFilesTask implements ITaskRunner, IAnalyticsConstants
{
    /**
     * Instances of this task are serializable; the value must change when the serialized form
     * stops being compatible.
     */
    private static final long serialVersionUID = 8100L;

    private static final String REQUEST_EVENT = "PROCESS_REQUEST";

    private static final Options options = new Options();
    static
    {
        options.addOption("i", "instance", true, "the instance whose log files are loaded");
    }

    public Options getTaskOptions()
    {
        return options;
    }

    public void run(TaskStatus status, String[] args) throws Exception
    {
        CommandLine line = new BasicParser().parse(options, args);
        // Without -i, the log files of this process's own instance are loaded.
        String instance = line.getOptionValue("i", Execution.context().getRawName());
        LogStore store = Execution.context().log().getLogStore();
        // An instance's log directory sits next to the current log set's directory, under the same
        // parent, and is named after the instance.
        File dir = new File(store.getLogFileDirectory(LogStore.CURRENT_LOG_SET).getParentFile(), instance);
        // listFiles gives null when the directory is missing or is not a directory. The run then
        // loads no file but still saves sequences, labels questions and commits.
        File[] files = dir.listFiles();
        if (files == null)
            files = new File[0];
        // oldest first, so requests are loaded in the order they were answered
        Arrays.sort(files, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                // The long difference is compared rather than cast to int. A gap of 4294967296 ms
                // cast to int would be 0 and would wrongly tie.
                long diff = ((File) a).lastModified() - ((File) b).lastModified();
                // Files with the same modification time are ordered by path, so the order is total
                // and the same on every run.
                return diff != 0 ? (diff < 0 ? -1 : 1) : ((File) a).compareTo((File) b);
            }
        });

        ODSReport report = new ODSReport();
        DBHelper helper = new DBHelper(false);
        DataAccumulator accumulator = new DataAccumulator(false);
        Map tableMaps = new HashMap();
        List maps = (List) Execution.context().config().get(new Key("analytics.tableMap"));
        for (int i = 0; i < maps.size(); i++)
            tableMaps.put(((LogEntryTableMap) maps.get(i)).getMessageId(), maps.get(i));
        List tableOrder = (List) Execution.context().config().get(new Key("analytics.tableOrder"));
        File hashDir = Execution.context().getDataFile("data/analytics/hash");

        EventInstance event = AnalyticsEvents.startEtlLoadLogFilesToOds(dir.getPath(), files.length);
        try
        {
            for (int i = 0; i < files.length; i++)
            {
                // Only regular .bin files are read; other names get no LogFileReport.
                if (files[i].isFile() && files[i].getName().endsWith(".bin"))
                    report.addLogFileReport(loadFile(files[i], store, helper, accumulator, tableMaps, tableOrder, hashDir, report));
            }
            EventInstance saving = AnalyticsEvents.startEtlSavingSequence();
            // A failed sequence save is only recorded; labelling and the commit still go ahead.
            if (!accumulator.saveSequences(helper, status))
                AnalyticsEvents.recordEtlSavingSequenceFail();
            AnalyticsEvents.endEvent(saving);
            // the questions loaded (REP_REPORT_WORK) get their label in each report dimension
            new ReportLabelProcessor().doWork(status, helper);
            // This commit covers the sequences and the labels. Each request was already committed
            // on its own in loadRequest.
            helper.commit();
        }
        finally
        {
            // Runs even when loading throws. The status is then left unset, because the exception
            // ends run before the report is set.
            AnalyticsEvents.endEvent(event);
            helper.close();
        }
        report.setEndTime(System.currentTimeMillis());
        status.setMessage(report.getReportAsText());
        // Only failed question loads mark the run failed. A file that could not be read is logged
        // but does not count here.
        if (report.getFailedQuestionCount() == 0)
            status.setSuccess();
        else
            status.setFailed();
    }

    /**
     * Reads one log file and loads each of its requests that ended and is not loaded yet.
     */
    private LogFileReport loadFile(File file, LogStore store, DBHelper helper, DataAccumulator accumulator,
                                   Map tableMaps, List tableOrder, File hashDir, ODSReport report)
    {
        LogFileReport fileReport = new LogFileReport();
        fileReport.setLogFileName(file.getName());
        LogFileReader reader = null;
        EventInstance event = null;
        try
        {
            reader = new LogFileReader(file, new LogStoreContext(store.getStoreUtils()));
            fileReport.setLogFileId(reader.getJVMUUID() + "#" + reader.getFileSeq());
            event = AnalyticsEvents.startEtlLoadLogFileToOds(file.getName(), String.valueOf(reader.getTimeCreated()),
                    reader.getJVMUUID(), reader.getFileSeq());
            // Open requests keyed by external id. A request whose CLOSE mark is not in this file
            // is never loaded from this file.
            Map groups = new LinkedHashMap();
            // Events by store id, so a MessageWrapper can find its event. Only events whose mark
            // came earlier in this file are known.
            Map events = new HashMap();
            List data = new ArrayList();
            for (BlockId block = reader.getFirstBlock(); block != null; block = reader.getNextBlock(block))
            {
                // readBlockData adds to the list, so it is emptied for each block.
                data.clear();
                reader.readBlockData(block, data, -1L);
                for (Iterator it = data.iterator(); it.hasNext();)
                {
                    Object item = it.next();
                    MessageWrapper entry;
                    StoreEventInstance instance;
                    if (item instanceof EventInstanceMark)
                    {
                        EventInstanceMark mark = (EventInstanceMark) item;
                        instance = mark.getInstance();
                        if (instance == null)
                            continue;
                        events.put(new Integer(instance.getStoreId()), instance);
                        StoreEventInstance request = requestOf(instance);
                        // The request is complete when its own PROCESS_REQUEST instance closes.
                        // Removing the group first means it is loaded at most once per file.
                        if (request == instance && mark.getMark() == EventInstanceMark.CLOSE)
                        {
                            AbstractLogEntryGroup group = (AbstractLogEntryGroup) groups.remove(request.getExternalId());
                            if (group != null)
                            {
                                group.resolved(true);
                                loadRequest(group, helper, accumulator, tableMaps, tableOrder, hashDir, report, fileReport);
                            }
                            continue;
                        }
                        // Only START and RECORD marks become entries; other marks only update the
                        // events map.
                        if (mark.getMark() != EventInstanceMark.START && mark.getMark() != EventInstanceMark.RECORD)
                            continue;
                        entry = new MessageWrapper(store.getStoreUtils(), reader.getEventDbVersion());
                        entry.msg = instance.getMessageDefinition();
                        entry.args = instance.getArguments();
                        entry.eventId = instance.getStoreId();
                        entry.jvmUuid = instance.getJVMID();
                        entry.timestamp = instance.getStartTime();
                        entry.eventInstance = instance;
                    }
                    else if (item instanceof MessageWrapper)
                    {
                        entry = (MessageWrapper) item;
                        // Null when the entry's event was not marked earlier in this file.
                        // requestOf then returns null and the entry is skipped.
                        instance = (StoreEventInstance) events.get(new Integer(entry.eventId));
                    }
                    else
                        continue;
                    StoreEventInstance request = requestOf(instance);
                    // Entries outside a request, entries without a message definition, and entries
                    // with no table map are dropped.
                    if (request == null || entry.msg == null || !tableMaps.containsKey(entry.msg.code))
                        continue;
                    AbstractLogEntryGroup group = (AbstractLogEntryGroup) groups.get(request.getExternalId());
                    // A group is created on the first mapped entry, so a request with no mapped
                    // entries loads nothing on its CLOSE.
                    if (group == null)
                        groups.put(request.getExternalId(), group = new MemoryLogEntryGroup(request.getExternalId()));
                    group.add(entry);
                }
            }
        }
        catch (LogStoreException ex)
        {
            // a file the log store cannot read (e.g. one just opened) gives no entries
            AnalyticsEvents.recordEtlNoMessages(file.getPath());
        }
        catch (Exception ex)
        {
            // Requests loaded before the failure stay committed. Groups still open are discarded,
            // and the report is still returned.
            AnalyticsEvents.recordEtlLoadFailed();
            Execution.context().log().logStackTrace(ex);
        }
        finally
        {
            // The reader and the event are closed on every path, including when the reader could
            // not be opened.
            if (reader != null)
                reader.close();
            if (event != null)
                AnalyticsEvents.endEvent(event);
        }
        fileReport.setEndTime(System.currentTimeMillis());
        return fileReport;
    }

    /** The request (PROCESS_REQUEST) event an event belongs to, or null. */
    private static StoreEventInstance requestOf(EventInstance instance)
    {
        // Walks up from the event itself, so an entry belongs to the nearest PROCESS_REQUEST at or
        // above it.
        for (EventInstance e = instance; e != null; e = e.getParentInstance())
        {
            if (REQUEST_EVENT.equals(e.getCode()))
                return (StoreEventInstance) e;
        }
        return null;
    }

    /**
     * Writes the records of one request, unless its hash file says it was loaded before; on a
     * failure the request's rows and key values are rolled back.
     */
    private void loadRequest(AbstractLogEntryGroup group, DBHelper helper, DataAccumulator accumulator,
                             Map tableMaps, List tableOrder, File hashDir, ODSReport report, LogFileReport fileReport)
        throws Exception
    {
        File hash = new File(hashDir, group.hashFile());
        // A request with a hash file is skipped without being counted as a question.
        if (hash.exists())
            return;
        boolean success = false;
        // Clears the previous request's state, so nothing carries over from one request to the
        // next.
        accumulator.clearCurrentInfo();
        try
        {
            for (Iterator it = group.iterator(); it.hasNext();)
            {
                MessageWrapper entry = (MessageWrapper) it.next();
                // Never null: groups only hold entries whose code is a key of tableMaps.
                LogEntryTableMap tableMap = (LogEntryTableMap) tableMaps.get(entry.msg.code);
                AnalyticsEvents.logEtlProcessLogEntry(group.getTransactionUUID(), entry.msg.code);
                if (tableMap.isAccumulator())
                    accumulator.processEntry(helper, tableMap, group, entry);
                else
                    group.processEntry(accumulator, tableMap, entry, false);
            }
            // Tables are written in tableOrder. Records of a table not listed there are never
            // inserted, and a table with no records gives null.
            for (int i = 0; i < tableOrder.size(); i++)
            {
                List records = (List) group.getRecords().get(((TableDef) tableOrder.get(i)).getTableName());
                for (int r = 0; records != null && r < records.size(); r++)
                    ((TableRecord) records.get(r)).insertRecord(helper, accumulator, null);
            }
            accumulator.postProcessRequest(helper);
            helper.commit();
            // The hash file is made only after the commit. A rolled-back request therefore leaves
            // none and is tried again on a later run.
            hash.getParentFile().mkdirs();
            hash.createNewFile();
            group.processed(true);
            success = true;
        }
        catch (Exception ex)
        {
            Execution.context().log().event(0, "ANALYTICS_INSERT_ERROR", group.getTransactionUUID());
            Execution.context().log().logStackTrace(ex);
            helper.rollback();
            // Key values handed out for the failed request are taken back along with its rows.
            accumulator.rollbackSequences();
        }
        // Only requests that produced REP_QUESTION_INSTANCE records count as questions, whether
        // they succeeded or failed.
        if (group.getRecords() != null && group.getRecords().containsKey("REP_QUESTION_INSTANCE"))
        {
            report.addQuestion(success);
            fileReport.addQuestion(success);
        }
    }
}

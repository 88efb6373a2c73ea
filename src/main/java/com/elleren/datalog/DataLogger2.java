package com.elleren.datalog;

import com.elleren.CrashLogger;
import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Setting;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.file_io.FileManager;
import com.elleren.log.DebugLog;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UnknownFormatConversionException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues tab-separated rows and MARK lines; a single daemon worker drains the queue into the log
 * file, so callers never block on disk writes.
 */
public class DataLogger2
{
    private Thread workerThread = null;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    // Current filename.
    private String fileName;
    // Last rolling index seen from an ECU data packet.
    private int lastRollingIndex = -1;
    /**
     * Numbers MARK lines, starting at 1 and rising by one per mark; printed as three digits, e.g.
     * "MARK 007".
     */
    private int mark = 1;
    /**
     * Set once a dropout is marked, so a run of bad rolling indices writes only one DROPOUT mark;
     * cleared by the next in-sequence index.
     */
    private boolean dropoutFinalize = false;

    private LogWriter runnable; 
    
    /**
     * Columns for each row. It is empty until start(), so logRow() before start() queues only a
     * newline.
     */
    private List<Setting> logEntries = Collections.emptyList();

    DataLogger2()
    {
    }

    public synchronized void stop()
    {
        // Requires start() to have run, since runnable and workerThread are only assigned there.
        runnable.setRunning(false);
        // The interrupt wakes the worker from queue.take() so it sees running is false and closes
        // the file.
        this.workerThread.interrupt();
    }
    
    String getFileName()
    {
        return this.fileName;
    }
    
    synchronized void mark(String message)
    {
        try
        {
			// The message is passed as an argument, so any '%' in it is written as is.
			// An interrupted put drops the mark.
			queue.put(String.format("MARK %03d - %s - %tc\n", mark++, message, System.currentTimeMillis()));
		} catch (InterruptedException e1)
		{
			// discard
		}
    }
    
    public synchronized void start(String baseFileName)
    {
        fileName = baseFileName + ".msl";

        Controller dataSet = ElleRenApplication.getEcuDefinition();
        
        // The old worker gets at most 200 ms to finish and close its file. Old and new workers
        // share one queue.
        if (this.workerThread != null)
        {
            runnable.setRunning(false);
            this.workerThread.interrupt();
            try
            {
                // Wait for thread to die.
                this.workerThread.join(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        Set<String> filter = ElleRenApplication.getCurrentProject().getFilteredLogEntries();
        if (dataSet != null)
            logEntries = new ArrayList<>(dataSet.getSettings());
        else
            logEntries = Collections.emptyList();
        // Removes every entry whose value is in the project's filter set.
        for (Iterator<Setting> el = logEntries.iterator(); el.hasNext();)
        {
        	if (filter.contains(el.next().getValue()))
        		el.remove();
        }

        runnable = new LogWriter(); 
        workerThread = new Thread(runnable, "MSLWorker");
        // A daemon thread does not keep the process alive if stop() is never called.
        workerThread.setDaemon(true);
        workerThread.start();
    }
    
    /**
     * Opens the file, writes the title, the capture date and a tab-separated column-name line,
     * then writes queued strings until running is false.
     */
    private class LogWriter implements Runnable
    {
        /**
         * Volatile so a change made by stop() or start() on another thread is seen by the worker.
         */
        private volatile boolean running = true;
        public void setRunning(boolean running) 
        {
            this.running = running;
        }
        
        private Controller dataSet;
        private PrintWriter writer;

		@Override
		public void run()
		{
	        try
	        {
	            // If opening fails, writer stays null and queued rows are taken and discarded
	            // until running is false.
	            PrintWriter pw = new PrintWriter(FileManager.INSTANCE.getLogOutputStream(ElleRenApplication.getCurrentProject().getName(), fileName));
	            writer = pw;
	        }
	        catch (FileNotFoundException e)
	        {
	            CrashLogger.logException(e);
	        }
	        
	        dataSet = ElleRenApplication.getEcuDefinition();
	        // Write a header line to the log, if possible.
	        if (dataSet != null && writer != null)
	        {
	            writer.print(String.format("\"%s\"\n", dataSet.getDescription()));
	            writer.print(String.format("\"Capture Date: %tc\"\n", new Date()));
	            
                // Notice if this is the first entry.
                boolean isFirstEntry = true;
	            StringBuilder line = new StringBuilder();
	            List<Setting> entries = logEntries;
	            for (Setting e : entries)
	            {
                    // A tab goes before every name except the first, so there is no leading tab.
                    if (!isFirstEntry)
	                            line.append('\t');
	                line.append(e.getValue());
	                isFirstEntry = false;
	            }
	            line.append('\n');
	            writer.print(line.toString());
	        }
	        // Get kicked when stuff's added to the queue and write it to disk.
	        while (running)
	        {
	        	if (writer == null) 
	        		queue.clear();

	        	try
	            {
					String data = queue.take();
                    if (writer != null) 
 	        		   writer.print(data);
				} catch (InterruptedException e)
				{
                    // An interrupt while still running is unexpected and printed; after stop() it
                    // is the normal way out.
                    if (running)
                            e.printStackTrace();
				}
	        }

	        // Finish the log
            if (writer != null)
            {
            	String pending;
            	while ((pending = queue.poll()) != null)
            		writer.print(pending);
            	writer.close();
            	writer = null;
            }
            
            ElleRenApplication.getCurrentProject().getName();
		}
    }

    /**
     * Queue a row of the current values to be written to the log.
     */
    public synchronized void logRow()
    {
        StringBuilder line = new StringBuilder();
        try
        {
            boolean isFirstEntry = true;
            for (Setting e : logEntries)
            {
                if (!isFirstEntry)
                    line.append('\t');
                // Get the logging value.
                String format = e.getLabel();
                DataElement source = e.getTarget();

                if (source != null)
                {
	                if (source instanceof ObservableChannel)
	                {
	                	// The label is the format string for the channel value.
	                	line.append(String.format(format, ((ObservableChannel)source).getDoubleValue()));
	                }
	                else
	                {
	                	// If this is the rolling index, update it
	                	// and make sure none of the data points have dropped out.
	                	float value = source.getValue();
	                	// "secl" is a rolling index that wraps at 256, so 255 followed by 0 counts
	                	// as in sequence. A repeated index is accepted too.
	                	if (source.name.equals("secl"))
	                	{
	                		int newIndex = (int) value;
	                		// -1 means no index seen yet, so the first value is taken as is.
	                		if (lastRollingIndex != -1)
	                		{
		                		int expectedNewIndex = lastRollingIndex + 1;
		                		if (newIndex != lastRollingIndex)
		                		{
		                			// If it's a rollover, that's fine.
		                			if (newIndex != (expectedNewIndex % 256))
		                			{
			                			lastRollingIndex = newIndex;
			                			
			                			if (!dropoutFinalize)
			                			{
			                				dropoutFinalize = true; 
				                			// Write a marker to the log to indicate this issue.
					                		mark("DROPOUT");
			                			}
			                			// Drops the whole row, including entries already appended,
			                			// after recording the new index.
			                			return;
		                			}
		                		}
	                		}
	                		// Reset the Drop out marker.
	                		dropoutFinalize = false;
	                		lastRollingIndex = newIndex;
	                	}

		                try
		                {               		
		                    // A float passed to %d would throw, so the value is truncated first,
		                    // e.g. 12.7 becomes 12. Only UnknownFormatConversionException is
		                    // caught below.
		                    if (format.contains("%d"))
		                    {
		                    	// Force it to be an int.
		                        line.append(String.format(format, (int)(value)));
		                    }
		                    else
		                    	line.append(String.format(format, value));
		                }
		                catch (UnknownFormatConversionException formatError)
		                {
		                    line.append("FORMATERROR");
		                }
	                }
                }
                else
                {                
                    // Can't map this expression into a data value. Disable it.
                    if (e.isEnabled())
                    {
                        // Disabling makes the error log once per entry; MISSING is still written
                        // on every row to keep the columns aligned.
                        e.setEnabled(false);
                        DebugLog.error(String.format("Log entry %s cannot be mapped to an ECU variable", e.getName()));
                    }
                    line.append("MISSING");                   
                }
                isFirstEntry = false;
            }
            line.append('\n');
            // The queue is unbounded, so put() does not wait for the writer.
            queue.put(line.toString());
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }    	
    }
}

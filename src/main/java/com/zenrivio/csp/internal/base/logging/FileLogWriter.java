package com.zenrivio.csp.internal.base.logging;

import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Logs to file in the given directory.
 * 
 **/
public class FileLogWriter implements Logger, Closeable, Runnable
{
    private static final String levelNames[] = 
    { 
    	"V", /* VERBOSE */
        "D", /* DEBUG */
        "I", /* INFO */
        "W", /* WARN */
        "E", /* ERROR */
        "A", /* ASSERT */
    };
    
    private static final String threadName = "c";
    
    /**
     * Flush interval for log entries to reduce I/O.
     */
    private static final long flushInterval = 5000L;
    
    /**
     * Maximum number of buffered characters to keep after a failed flush.
     */
    private static final int enqueuedLimit = 10 * 1024;
    
    /**
     * Roll log files every 1 MiB.
     */
    private static final long rollFileSize = 1024 * 1024;
    
    /**
     * Thread synchronization.  Lock is released while flush is throttled to allow other threads to enqueue logs.
     */
    private final Object lock = new Object();
    
    /**
     * Entries queued for flushing.
     */
    private StringBuffer enqueuedBuffer;
    
    /**
     * Set to true to indicate that the object should be closed.
     */
    private volatile boolean closed = false;
    
    /**
     * Directory where log files are written.
     */
    private final String directory;
    
    /**
     * The base name of the log files.
     */
    private final String baseName;
    
    /**
     * The maximum number of log files to use.  This number must be 2 or more for roll over to work.
     */
    private final int maxFiles;

    /**
     * Create a new file log writer that writes to the given directory using the given base name for files.
     * @param dir Directory where log file is written.  It is created if it does not exist.
     * @param baseName Base name for log files.
     * @param maxFiles Maximum number of files to use.
     */
    public FileLogWriter(String dir, String baseName, int maxFiles) {
        this.directory = dir;
        this.baseName = baseName;
        // Fewer than two files would leave nothing to roll into, so smaller values become 2.
        this.maxFiles = (maxFiles > 2) ?    maxFiles : 2;
    }

    private static String levelName(int level) {
    	final int idx = level - Log.VERBOSE;
        // Log.VERBOSE is 2, so levels 2 through 7 map to "V" through "A". Any other level prints
        // as its number.
        return (idx >= 0 && idx < levelNames.length) ?  levelNames[idx] : String.valueOf(level);
    }

    /**
     * Called under lock. A non-null buffer marks that the writer thread is already running, so
     * only one thread is started.
     */
    private void startWriterThread() {
        if (enqueuedBuffer == null) {
            enqueuedBuffer = new StringBuffer(5 * 1024);
            final Thread writer = new Thread(this, threadName);
            // As a daemon, the writer never keeps the process alive for a pending flush.
            writer.setDaemon(true);
            writer.setPriority(Thread.NORM_PRIORITY - 1);
            writer.start();
        }
    }
    
    /**
     * This runs on the logging thread, so the recorded thread id is the caller's, not the
     * writer's.
     */
    private static String formatLine(int level, String tag, String msg, Throwable t) {
        final StringBuilder sb = new StringBuilder();
        sb.append(DateFormat.format("MM/dd/yyyy kk:mm:ss", System.currentTimeMillis()));
        sb.append('\t');
        sb.append(levelName(level));
        sb.append('\t');
        sb.append(tag);

        sb.append('\t');
        sb.append("Thread: ");
        sb.append(Thread.currentThread().getId());
        
        sb.append('\t');
        sb.append(msg);
        if (t != null) {
            sb.append('\n');
            sb.append(Log.getStackTraceString(t));
        }
        
        sb.append('\n');
        return sb.toString();
    }

    private void flushToFile() {
        Writer out = null;
        try {
            // The file is opened before the buffer is taken, so a failed open leaves the entries
            // queued for the next attempt.
            out = openLogWriter();
            String contents;
            synchronized (lock) {
                contents = enqueuedBuffer.toString();
                enqueuedBuffer.setLength(0);
            }

            // If this write fails, the contents already taken from the buffer are not put back.
            out.write(contents);
            out.flush();
        }
        catch (Exception e) {
            // Drop the backlog if it grows too large while writing fails.
            synchronized (lock) {
                // Entries are kept across failures until they exceed enqueuedLimit characters;
                // then all of them are dropped.
                if (enqueuedBuffer.length() > enqueuedLimit) {
                    enqueuedBuffer.setLength(0);
                }
            }
        }
        finally {
            try {
                if (out != null)
                    out.close();
            }
            catch (Exception e1) {
            }
        }
    }
    
    private final Writer openLogWriter() throws FileNotFoundException, UnsupportedEncodingException {
        final File logDir = new File(directory);
        // Create the log directory if it does not exist.
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        // Roll over the log files if necessary.
        final File logFile = new File(directory, baseName + ".log");
        // Size is checked only when a flush opens the file, so one flush can push the file past
        // rollFileSize. With maxFiles 2, csp1.log is deleted and csp.log becomes csp1.log.
        if (logFile.exists() && logFile.length() >= rollFileSize) {
            // Delete the oldest rolled over log file.
            final int lastFile = maxFiles - 1;
            new File(directory, baseName + lastFile + ".log").delete();
            
            // Roll over log files in reverse order.
            for (int i = lastFile - 1; i > 0; --i) {
                final File f = new File(directory, baseName + i + ".log");
                if (f.exists())
                    f.renameTo(new File(directory, baseName + (i + 1) + ".log"));
            }
            
            // Roll over current log file.
            logFile.renameTo(new File(directory, baseName + "1.log"));
        }
        final String fname = directory + File.separator + baseName + ".log";
        final FileOutputStream os = new FileOutputStream(fname, true);
        return new OutputStreamWriter(os, "UTF-8");
    }

    protected void enqueue(int level, String tag, String msg, Throwable t) {
        // Checked again under the lock because close may run between the two checks. Formatting
        // stays outside the lock to keep it short.
        if (closed)
            return;
        final String line = formatLine(level, tag, msg, t);
        synchronized (lock) {
            if (closed)
                return;
            startWriterThread();
            enqueuedBuffer.append(line);
            lock.notifyAll();
        }
    }

    
    @Override
    public void debug(String tag, String msg) {
        enqueue(Log.DEBUG, tag, msg, null);
    }

    @Override
    public void warnWithThrowable(String tag, String msg, Throwable t) {
        enqueue(Log.WARN, tag, msg, t);
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return true;
    }

    @Override
    public void info(String tag, String msg) {
        enqueue(Log.INFO, tag, msg, null);
    }

    @Override
    public void warn(String tag, String msg) {
        enqueue(Log.WARN, tag, msg, null);
    }

    @Override
    public void error(String tag, String msg) {
        enqueue(Log.ERROR, tag, msg, null);
    }

    @Override
    public void close() 
    {
        synchronized (lock) {
            // run sees this on its next wake and exits. Entries still queued at that point are not
            // written.
            closed = true;
            lock.notifyAll();
        }

    }

    @Override
    public void run()
    {
        long lastFlush = 0L;
        for (;;) {
            synchronized (lock) {
                // Wait until the log is closed or something is written.
                while (!closed && enqueuedBuffer.length() == 0) {
                    try {
                        lock.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
                if (closed)
                    break;
            }
            
            // Throttle flushing of data.
            final long delay = lastFlush + flushInterval - SystemClock.elapsedRealtime();
            if (delay > 0L) {
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException e) {
                }
            }
            flushToFile();
            lastFlush = SystemClock.elapsedRealtime();
        }
        enqueuedBuffer = null;
    }


}

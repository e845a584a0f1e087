/*
 * Keeps a persisted queue of download items and runs one worker thread that streams each
 * incomplete item's audio URL into a file under the app's external files directory. The
 * constructor starts a loader thread that restores the queue through StorageDAO and then starts
 * the worker. The worker loops: it deletes files of removed items, takes the first incomplete
 * item, downloads it and reports progress, completion, cancel or error as broadcasts, then saves
 * the queue. Callers add, remove and read items, and pause or resume the worker. Shared state is
 * guarded by this object's monitor, and a cancel flag plus a thread interrupt are how other
 * threads stop a running download.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Guice creates one instance per injector, so every injection point shares the same queue, worker
 * thread and timer.
 */
@Singleton
public class DownloadManager implements Runnable {
    /**
     * ACTION_START_DOWNLOAD_SERVICE and ACTION_DOWNLOAD_SERVICE_COMMAND hold the same string, so
     * an intent with that action matches both names.
     */
    public static final String ACTION_START_DOWNLOAD_SERVICE = "com.mirabex.SAMPLE_STATION.actionStartDownloadService";
    /**
     * Action of every broadcast this class sends: data changes and errors alike, told apart by the
     * COMMANDS_TYPE_EXTRA value.
     */
    public static final String ACTION_DOWNLOAD_SERVICE_DATA_CHANGED = "com.mirabex.SAMPLE_STATION.actionDownloadServiceDataChanged";
    public static final String ACTION_DOWNLOAD_SERVICE_COMMAND = "com.mirabex.SAMPLE_STATION.actionStartDownloadService";
    public static final String ACTION_DOWNLOAD_SERVICE_STATUS_CHANGED = "com.mirabex.SAMPLE_STATION.actionDownloadServiceStatusChanged";
    public static final String EXTRA_SERVICE_STATUS = "status";

    /**
     * Subdirectory names created under the app's external files directory; downloads in progress
     * are written into the temp one.
     */
    public static final String STORE_DOWNLOADED_COMPLETE = "podcasts";
    public static final String STORE_DOWNLOADED_TEMP = "temp";
    public static final String COMMANDS_TYPE_EXTRA = "type";
    public static final String COMMANDS_REQUEST_EXTRA = "request";
    public static final String EXTRA_DATA_DOWNLOAD_ITEM = "downloadItem";
    public static final String EXTRA_DATA_PODCAST = "podcast";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_ADDITIONAL = "additional";

    /**
     * Values placed in COMMANDS_TYPE_EXTRA; notifyDownloadsChanged and sendError map each notify
     * action or error to one of these.
     */
    public static final String COMMAND_PROGRESS = "progress";
    public static final String COMMAND_UPDATE = "update";
    public static final String COMMAND_ADD = "add";
    public static final String COMMAND_REMOVE = "remove";
    public static final String COMMAND_STOP = "stop";
    public static final String COMMAND_COMPLETE = "complete";
    public static final String COMMAND_ERROR = "error";
    public static final String COMMAND_GET_ALL = "getAll";
    public static final String COMMAND_GET_ONE = "getOne";
    public static final String COMMAND_ID = "id";
    public static final String EXTRA_ERROR_CODE = "errorCode";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
    public static final String EXTRA_ERROR_DEBUG = "errorDebug";
    //Statuses Of downloads
    public static final int NOTIFY_ADDED  = 0;
    public static final int NOTIFY_REMOVED  = 1;
    public static final int NOTIFY_DOWNLOAD_CHANGED_PROGRESS  = 2;
    public static final int NOTIFY_DOWNLOAD_CHANGED_UPDATED  = 3;
    public static final int NOTIFY_CANCELED  = 4;
    public static  final int NOTIFY_COMPLETE  = 5;
    public static  final int NOTIFY_ERROR  = 6;

    /**
     * 10 * 1024 = 10240 bytes: when the size is unknown, an update broadcast is sent after more
     * than this many new bytes.
     */
    public static final int NOTIFY_DATA_CAHNGED_INTERVAL = 10 * 1024; //10kb
    /**
     * Starts as an empty placeholder so reads before loading see an empty queue; the loader thread
     * replaces it once persistence is restored.
     */
    private DownloadMaster downloadMaster;
    /**
     * Result codes from tryDownloadWithAbilityToCancel; these three are zero or positive, so they
     * never collide with the negative error codes below.
     */
    private static final int DW_COMPLETE = 10;
    private static final int DW_WRONG_ARGS = 1;
    private static final int DW_CANCELED = 0;
    public static final int DW_START_ERROR_CODE = -1;

    /**
     * Static initializers run in textual order and each takes the counter before decrementing it,
     * so the error codes are -1, -2, -3 and so on down to -10 for DW_ERROR_FAIL_TO_LOAD_PODCAST.
     * All are at or below DW_START_ERROR_CODE, which is how run() recognises a failure.
     */
    private static int DW_ERROR_COUNTER = -1;
    public static final int DW_ERROR_FAIL_TO_OPEN_CONNECTION = DW_ERROR_COUNTER--;
    public static final int DW_ERROR_FAIL_TO_CREATE_FILE = DW_ERROR_COUNTER--; //sd card unavalable
    public static final int DW_ERROR_NOT_ENOUGHT_DISK_SPACE = DW_ERROR_COUNTER--;
    public static final int DW_ERROR_FAIL_TO_OPEN_URL = DW_ERROR_COUNTER--; // can`t open connection
    public static final int DW_ERROR_INCORRECT_PODCAST_URL = DW_ERROR_COUNTER--;

    public static final int DW_ERROR_FAIL_TO_SAVE_LOADED = DW_ERROR_COUNTER--; // can`t save data
    public static final int DW_ERROR_NETWORK_EXCEPTION = DW_ERROR_COUNTER--; //network error
    public static final int DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY = DW_ERROR_COUNTER--; //sd card unavalable
    public static final int DW_ERROR_FAIL_TO_REMOVE_ITEM_NOT_FOUND = DW_ERROR_COUNTER--;
    public static final int DW_ERROR_FAIL_TO_LOAD_PODCAST = DW_ERROR_COUNTER--;

    /**
     * Read buffer of 8192 bytes; each read copies at most this much before the cancel check runs
     * again.
     */
    public static final int MAX_BUFFER_SIZE = 8192;
    /**
     * Pause in milliseconds between two passes of the worker loop, whether or not an item was
     * processed.
     */
    private static final long DOWNLOAD_SLEEP = 500;
    /**
     * The pause timer first fires after 1 second, then checks again every 5 seconds until it stops
     * the worker or is cancelled.
     */
    private static final long  STOP_TIMER_PRIOD = 5 * 1000;
    private static final long  STOP_TIMER_DELAY = 1000;
    /**
     * Built from the external files directory in Initialize and created there; output files are
     * placed in baseTempDirectory.
     */
    private File baseTempDirectory;
    private File baseCompletedDirectory;


    private Context context;
    /**
     * Removed items whose files still need deleting; the worker deletes them at the start of its
     * next pass, after any download of that item has closed its streams.
     */
    private ArrayList<DownloadItem> itemsToRemoveFiles;
    /**
     * One shared cancel flag for whichever item is downloading; removeItem and the pause timer set
     * it, and setCurrent(null) and startDownloadThread clear it.
     */
    private CancelCurrent cancelCurrent = new CancelCurrent();
    /**
     * Item the worker is processing now, or null; add and remove compare ids against it.
     */
    private DownloadItem currentDownloading;

    /**
     * Non-null only while a pause is pending; pause creates it, and resume or the timer's own stop
     * step cancels and clears it.
     */
    private Timer timer = null;
    private StorageDAO storageDAO;
    /**
     * Set once by the loader thread; waitLoaded blocks on it and startDownloadThread refuses to
     * start before it.
     */
    private boolean loaded = false;
    /**
     * Current worker thread; the pause timer sets it to null after interrupting it, which lets
     * resume start a new one.
     */
    private Thread thread = null;
    /**
     * When set, the pause timer stops the worker even if incomplete items remain; resume clears
     * it.
     */
    private boolean needStop = false;

    /**
     * Guice constructor injection. Loading runs on a separate thread, so the object returns before
     * the queue is restored and the worker starts only when loading ends.
     */
    @Inject
    public DownloadManager(Context context, StorageDAO storageDAO) {
        downloadMaster = new DownloadMaster();
        itemsToRemoveFiles = new ArrayList<DownloadItem>();
        this.context = context;
        this.storageDAO = storageDAO;
        Initialize();
    }

    /**
     * Does nothing until loading has finished. The cancel flag is cleared before the thread starts
     * so a flag left by an earlier pause does not cancel the first item of the new worker.
     */
    public synchronized void startDownloadThread() {
        if (isLoaded()) {
            thread = new Thread(this, "downloadManager");
            cancelCurrent.clear();
            thread.start();
        }
    }

    /**
     * Creates both directories and hands the queue load to a background thread whose completion
     * starts the worker.
     */
    private void Initialize() {
        baseTempDirectory = new File(context.getExternalFilesDir(null), STORE_DOWNLOADED_TEMP);
        baseCompletedDirectory = new File(context.getExternalFilesDir(null), STORE_DOWNLOADED_COMPLETE);
        if (baseTempDirectory == null || baseCompletedDirectory == null) {
            sendError(DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY);
        } else {
            baseTempDirectory.mkdirs();
            baseCompletedDirectory.mkdirs();
            // The callback runs on the loader thread after loaded is set, so startDownloadThread's
            // isLoaded check passes there.
            loadMaster(new Runnable() {
                @Override
                public void run() {
                    startDownloadThread();
                }
            });
        }
    }

    /**
     * Restores the queue on its own thread, then runs done. When persistence returns null, an
     * empty queue is saved so the next start finds one.
     */
    private void loadMaster(final Runnable done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadMaster localMaster = storageDAO.restoreDataFromPersistence(DownloadMaster.class);
                if (localMaster == null) {
                    localMaster = new DownloadMaster();
                    storageDAO.backupDataToPersistence(localMaster);
                }
                // validateData runs before the loaded queue is published, so a subclass hook sees
                // it before any caller or the worker can.
                validateData();
                // The swap and the flag change happen under one lock hold, and notifyAll wakes any
                // add or remove blocked in waitLoaded.
                synchronized (DownloadManager.this) {
                    downloadMaster = localMaster;
                    loaded = true;
                    DownloadManager.this.notifyAll();
                }
                // Called outside the lock; startDownloadThread takes the lock itself.
                done.run();
            }
        }, "loadDownLoadMaster").start();
    }

    /**
     * Synchronized so a thread other than the loader sees the flag the loader set.
     */
    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Waits until the persisted list is loaded, so a change is not made to the placeholder master
     * that the load then replaces.
     */
    private synchronized void waitLoaded() {
        while (!loaded) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller's thread still sees it; the method
                // then returns even though loading has not finished.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Empty hook a subclass may override; it runs on the loader thread before the restored queue
     * is published.
     */
    protected void validateData() {

    }


    /**
     * Runs at the top of each worker pass. Entries without a file path are skipped, and the list
     * is emptied afterwards whether or not each delete worked.
     */
    private synchronized void removeCanceledFiles() {
        if (itemsToRemoveFiles.size() > 0) {
            for (DownloadItem item : itemsToRemoveFiles) {
                if (!TextUtils.isEmpty(item.getFilePath())) {
                    // A file is kept when an item with the same id is back in the queue, because
                    // the re-added download writes to the same path.
                    if (downloadMaster.getItemById(item.getId()) == null) {
                        File toDelete = new File(item.getFilePath());
                        if (toDelete.exists()) {
                            if (!toDelete.delete()) {
                                LogFactory.get().e(DownloadService.class, "can`t delete item path=" + toDelete.toString() + ", item=" + item.toString());
                            } else {
                                LogFactory.get().i(DownloadService.class, "remove saved at: " + toDelete.toString() + ", id=" + item.getId());
                            }
                        }
                    }
                }
            }
            itemsToRemoveFiles.clear();
        }
    }

    /**
     * Returns the first incomplete item in list order, or null when every item is complete or the
     * list is empty.
     */
    private synchronized DownloadItem getFirstNotDownloadedItem() {
        DownloadItem result = null;
        for (DownloadItem item : downloadMaster.getItems()) {
            if (item.isDownloadComplete() == false) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Holds the lock so add and remove see a consistent current item when comparing ids.
     */
    private synchronized void setCurrent(DownloadItem currentDownload) {
        this.currentDownloading = currentDownload;
        // Letting go of an item clears its cancel flag, also one set after it ended, so the next
        // item is not canceled straight away.
        if (currentDownload == null) {
            cancelCurrent.clear();
        }
    }

    /**
     * Checks the external storage root, not the app directory. Returns false when storage is not
     * mounted or free space is not strictly greater than the expected size.
     */
    private boolean checkFreeStorage(int FileSize) {
        boolean result = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying: 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, above the int maximum of 2,147,483,647.
            long avalable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            if (avalable > FileSize) {
                result = true;
            } else {
                LogFactory.get().w(DownloadService.class, "Ckeck free space: Not enough free space on SD Card. Need-"+FileSize+", have="+avalable);
            }
        } else {
            LogFactory.get().w(DownloadService.class, "Ckeck free space: SD Card not mounted!");
        }
        return result;
    }

    /**
     * Prepares one download in order: parse the URL, open the connection, check free space, open
     * the output file, then open the network stream. The first failure sets an error code and
     * message and the later steps are skipped, so input and output are both set only when hasError
     * stays false.
     */
    private OpenResult openPrepareAndOpenConnections(DownloadItem item) {
        OpenResult openResult = new OpenResult();
        URL url = null;
        try {
            url = new URL(item.getEpisode().getAudioUrl());
        } catch (MalformedURLException e) {
            LogFactory.get().e(DownloadService.class, "Load: file (taken from url) is wrong, url=" + item.getEpisode().getAudioUrl(), e);
        }

        if (url == null) {
            openResult.setError(DW_ERROR_INCORRECT_PODCAST_URL, "Can`t start download - Wrong url of podcast.");
        } else {
            URLConnection connection = null;
            try {
                connection = url.openConnection();
                // Timeouts are in milliseconds: 20 seconds to connect and 30 seconds for each read
                // to return data.
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(20000);
            } catch (IOException e) {
                LogFactory.get().e(DownloadService.class, "Load: Can`t open connection, url="+url, e);
                openResult.setError(DW_ERROR_FAIL_TO_OPEN_URL, "Can`t open url connection.");
            }
            // An inputFileSize greater than zero means a known size and drives percentage progress
            // in the read loop.
            if (!openResult.hasError) {
                // getContentLength() returns -1 when the server sends no length. In that case the
                // size is set to 0 and the space check is skipped.
                if(connection.getContentLength() > 0) {
                    if (!checkFreeStorage(connection.getContentLength())) {
                        LogFactory.get().e(DownloadService.class, "Load: Not enough disk space to save file.");
                        openResult.inputFileSize = -1;
                        openResult.setError(DW_ERROR_NOT_ENOUGHT_DISK_SPACE, "Not enought disk space to save podcast.");
                    } else {
                        openResult.inputFileSize = connection.getContentLength();
                    }
                }
                else {
                    // An unknown size takes the read loop's "update" branch instead of progress.
                    openResult.inputFileSize = 0;
                }
                if (!openResult.hasError) {
                    // The item id, URL-encoded, becomes the file name, so characters such as '/'
                    // cannot form a path; for example "a/b c" becomes "a%2Fb+c".
                    String resultOutFileName = item.getId();
                        resultOutFileName = URLEncoder.encode(resultOutFileName);

                    File resultOutFile = new File(baseTempDirectory, resultOutFileName);
                    // The path is recorded on the item before the file is opened, so the item
                    // points at the file later used for deletion even if opening fails.
                    item.setFilePath(resultOutFile.getAbsolutePath());
                    try {
                        try {
                            openResult.output = new FileOutputStream(resultOutFile);
                        } catch (FileNotFoundException e1) {
                            // If the encoded name cannot be opened, a second name from
                            // FileStorage.getSHA_1 of the id is tried. A failure of that second
                            // open is a FileNotFoundException, which the outer IOException catch
                            // turns into DW_ERROR_FAIL_TO_CREATE_FILE.
                            String idSHa_1 = FileStorage.getSHA_1(item.getId());
                            if (idSHa_1 != null) {
                                resultOutFile = new File(baseTempDirectory, idSHa_1);
                                item.setFilePath(resultOutFile.getAbsolutePath());
                                openResult.output = new FileOutputStream(resultOutFile);
                            } else {
                                LogFactory.get().e(DownloadService.class, "Load: can`t create output file: " + resultOutFile, e1);
                                openResult.setError(DW_ERROR_FAIL_TO_CREATE_FILE, "Can`t save podcast on disk: can`t create file.");
                            }
                        }
                    } catch (IOException e) {
                        //can`t create file
                        LogFactory.get().e(DownloadService.class, "Load: can`t create output file: " + resultOutFile, e);
                        openResult.setError(DW_ERROR_FAIL_TO_CREATE_FILE, "Can`t save podcast on disk: can`t create file.");
                    }

                    // The network stream is opened only after the output file exists, so a disk
                    // failure costs no transfer.
                    if (!openResult.hasError) {
                        try {
                            openResult.input = connection.getInputStream();
                        } catch (Throwable ioError) {
                            //can`t open connection
                            LogFactory.get().e(DownloadService.class, "Load: can`t open network connection url:" + url, ioError);
                            openResult.setError(DW_ERROR_FAIL_TO_OPEN_CONNECTION, "Can`t save podcast: problems with network, can`t open connection.");
                            try {
                                // The output stream is already open at this point, so it is closed
                                // here before returning the error.
                                openResult.output.close();
                            } catch (IOException e1) {
                                LogFactory.get().e(DownloadService.class, "Load: can`t close File stream, while catch error with network.", e1);
                            }
                        }
                    }
                }
            }
        }

        return openResult;
    }

    /**
     * Returns a code and an optional message: DW_COMPLETE, DW_CANCELED, DW_WRONG_ARGS or one of
     * the negative error codes. Both streams are closed on every path that opened them.
     */
    private Pair<Integer, String> tryDownloadWithAbilityToCancel(ClosableEntity controller, DownloadItem item) {
        Pair<Integer, String> result;
        if (controller == null || item == null) {
            LogFactory.get().e(DownloadManager.class, "Some of argeumets are null");
            result = new Pair<Integer, String>(DW_WRONG_ARGS, "Some of argeumets are null");
        } else if (controller.isClosed()) {
            result = new Pair<Integer, String>(DW_CANCELED, null);
        } else {
            OpenResult openResult = openPrepareAndOpenConnections(item);
            if (openResult.hasError) {
                result = new Pair<Integer, String>(openResult.result, openResult.message);
            } else {
                byte data[] = new byte[MAX_BUFFER_SIZE];
                int count = 0;
                int total = 0;
                int notifyAmount = 0;
                while (true) {
                    // Cancel is checked before every read, so a cancel stops the transfer after at
                    // most one more buffer.
                    if (controller.isClosed()) {
                        LogFactory.get().w(DownloadService.class, "Load: canceled when try read");
                        break;
                    }
                    try {
                        // read(byte[]) blocks until some bytes arrive or the stream ends, so a
                        // slow server delays cancel until the read returns or the read timeout
                        // fires.
                        count = openResult.input.read(data);
                    } catch (IOException readError) {
                        LogFactory.get().e(DownloadService.class, "Load: Read error:", readError);
                        //close connection input and write
                        try {
                            openResult.output.close();
                            openResult.input.close();
                        } catch (IOException e) {
                            LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched Read error:", e);
                        }
                        // Read and write failures return straight away with their own code,
                        // without a final cancel check.
                        return new Pair<Integer, String>(DW_ERROR_NETWORK_EXCEPTION, "Can`t save podcast: Network error.");
                    }
                    if (count > 0) {
                        // Checked again between read and write so bytes read after a cancel are
                        // not written.
                        if (controller.isClosed()) {
                            LogFactory.get().w(DownloadService.class, "Load: canceled when try read");
                            break;
                        }
                        try {
                            openResult.output.write(data, 0, count);
                        } catch (IOException writeError) {
                            LogFactory.get().e(DownloadService.class, "Load: Write error:", writeError);
                            //close connection input and write
                            try {
                                openResult.input.close();
                                openResult.output.close();
                            } catch (IOException e) {
                                LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched write error:", e);
                            }
                            return new Pair<Integer, String>(DW_ERROR_FAIL_TO_SAVE_LOADED, "Can`t save podcast: Write error.");
                        }
                    }
                    // At end of stream count is -1, which is not counted.
                    if (count > 0) {
                        total += count;
                    }

                    // Bytes received since the last broadcast; notifyAmount moves up to total each
                    // time one is sent.
                    float notifyCurrent = (total - notifyAmount);
                    if (openResult.inputFileSize > 0) {
                        // More than 1% new data since the last broadcast sends a progress
                        // fraction. Example: with 1,000,000 bytes and full 8192-byte reads, the
                        // second read brings total to 16384, and 0.016384 > 0.01 sends progress
                        // 0.016384.
                        if (notifyCurrent / openResult.inputFileSize > 0.01f) {
                            notifyAmount = total;
                            notifyDownloadsChanged(NOTIFY_DOWNLOAD_CHANGED_PROGRESS,
                                    new Pair<String, Float>(item.getId(),
                                            (Float.valueOf(total) / Float.valueOf(openResult.inputFileSize))));
                        }
                    } else {
                        // Unknown size: after two full reads total is 16384, which is more than
                        // 10240, so an update carrying the byte count 16384 is sent.
                        if (notifyCurrent > NOTIFY_DATA_CAHNGED_INTERVAL) {
                            notifyAmount = total;
                            notifyDownloadsChanged(NOTIFY_DOWNLOAD_CHANGED_UPDATED, new Pair<String, Integer>(item.getId(), total));
                        }
                    }

                    // The end-of-stream read still passes the broadcast checks above before the
                    // loop ends here.
                    if (count <= 0) {
                        break;
                    }
                }
                // Both streams are closed before the result is chosen, so the file is complete on
                // disk when DW_COMPLETE is returned.
                try {
                    openResult.output.close();
                    openResult.input.close();
                } catch (IOException e) {
                    LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched write error:", e);
                }

                // A cancel or interrupt that arrives after the last byte but before this check
                // still makes the result DW_CANCELED.
                if (controller.isClosed()) {
                    result = new Pair<Integer, String>(DW_CANCELED, null);
                } else {
                    result = new Pair<Integer, String>(DW_COMPLETE, null);
                }
            }
        }
        return result;
    }


    /**
     * Saves the whole queue. Each caller in this class calls it while holding the manager's lock,
     * so the queue does not change during the save.
     */
    private void saveData() {
            storageDAO.backupDataToPersistence(downloadMaster);
    }

    /**
     * Worker loop started by startDownloadThread. It ends only when its thread is interrupted,
     * which in this class happens from the pause timer.
     */
    @Override
    public void run() {
        DownloadItem current;
        Pair<Integer, String> result = null;
        do {
            // File deletion comes first, while no download is running, so a file removed during
            // the last download is deleted only after its stream was closed.
            removeCanceledFiles();
            current = getFirstNotDownloadedItem();
            setCurrent(current);
            if (current != null) {
                // Runs without holding the lock, so add, remove and the pause timer can act while
                // bytes flow.
                result = tryDownloadWithAbilityToCancel(cancelCurrent, current);
                // A worker stopped by the pause timer leaves its item queued for the next thread.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                switch (result.getLeftValue().intValue()) {
                    // A cancel from removeItem has already taken the item out, so removeItemWithId
                    // returns null and nothing is saved twice.
                    case DW_CANCELED:
                        notifyDownloadsChanged(NOTIFY_CANCELED, current.getId());
                        synchronized (this) {
                            if (downloadMaster.removeItemWithId(current.getId()) != null) {
                                saveData();
                            }
                        }
                        setCurrent(null);
                        break;
                    // The same item object from the queue is flagged and saved, so
                    // getFirstNotDownloadedItem skips it from now on.
                    case DW_COMPLETE:
                        notifyDownloadsChanged(NOTIFY_COMPLETE, current.getId());
                        synchronized (this) {
                            current.setDownloadComplete(true);
                            saveData();
                        }
                        setCurrent(null);
                        break;
                    // Only codes at or below DW_START_ERROR_CODE count as failures. The item is
                    // then reported through sendError with its id and taken out of the queue so it
                    // is not tried again.
                    default:
                        if (result.getLeftValue().intValue() <= DW_START_ERROR_CODE) {
                            sendError(result.getLeftValue().intValue(), result.getRightValue(), current.getId());
                            synchronized (this) {
                                if (downloadMaster.removeItemWithId(current.getId()) != null) {
                                    current.setDownloadComplete(true);
                                    current.setHasDownloadErrors(true);
                                    saveData();
                                }
                            }
                            setCurrent(null);
                        }
                        break;
                }
            }
            try {
                // Sleeping clears the interrupt flag when it throws, so the catch must end the
                // loop itself.
                Thread.sleep(DOWNLOAD_SLEEP);
            } catch (InterruptedException e) {
                break;
            }
            // Thread.interrupted() also clears the flag, ending the loop when an interrupt arrived
            // after the sleep.
            if (Thread.interrupted()) {
                break;
            }
        } while (true);
    }

    /**
     * Used when no message or item id belongs to the error, as with a missing store directory at
     * start.
     */
    private void sendError(int errorCode) {
        sendError(errorCode, null, null);
    }

    /**
     * Broadcasts the error with its code and optional text, then shows a matching toast. Codes
     * with no mapped string send the broadcast but show no toast.
     */
    private void sendError(int errorCode, String message, String additional) {
        Intent statusIntent = new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
        statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_ERROR);
        statusIntent.putExtra(EXTRA_ERROR_CODE, errorCode);
        if (message != null) {
            statusIntent.putExtra(EXTRA_DATA, message);
        }
        if (additional != null) {
            statusIntent.putExtra(EXTRA_ADDITIONAL, additional);
        }
        // The broadcast goes out before the toast lookup, so receivers get every error even when
        // no toast follows.
        context.sendBroadcast(statusIntent);

        // Several codes share one string: a file that can't be created and a missing store
        // directory both use the SD card message, and a failed podcast load uses the open-URL
        // message.
        String message2 = null;
        if (errorCode == DW_ERROR_FAIL_TO_OPEN_CONNECTION) {
            message2 = context.getString(R.string.downloads_error_fail_to_open_connection);
        } else if (errorCode == DW_ERROR_FAIL_TO_CREATE_FILE) {
            message2 = context.getString(R.string.downloads_error_sd_card_unavalable);
        } else if (errorCode == DW_ERROR_NOT_ENOUGHT_DISK_SPACE) {
            message2 = context.getString(R.string.downloads_error_not_engoght_disk_space);
        } else if (errorCode == DW_ERROR_FAIL_TO_OPEN_URL) {
            message2 = context.getString(R.string.downloads_error_fail_to_open_url);
        } else if (errorCode == DW_ERROR_INCORRECT_PODCAST_URL) {
            message2 = context.getString(R.string.downloads_error_incorrect_podcast_url);
        } else if (errorCode == DW_ERROR_FAIL_TO_SAVE_LOADED) {
            message2 = context.getString(R.string.downloads_error_fail_to_save_loaded);
        } else if (errorCode == DW_ERROR_NETWORK_EXCEPTION) {
            message2 = context.getString(R.string.downloads_error_network_exception);
        } else if (errorCode == DW_ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY) {
            message2 = context.getString(R.string.downloads_error_sd_card_unavalable);
        } else if (errorCode == DW_ERROR_FAIL_TO_REMOVE_ITEM_NOT_FOUND) {
            message2 = context.getString(R.string.downloads_error_incorrect_podcast_url);
        } else if (errorCode == DW_ERROR_FAIL_TO_LOAD_PODCAST) {
            message2 = context.getString(R.string.downloads_error_fail_to_open_url);
        }

        // Toasts must be shown on a thread with a Looper, and this method runs on the worker,
        // loader or constructor thread, so the toast is posted to the main looper.
        if (!TextUtils.isEmpty(message2)) {
            final String toastText = message2;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sends the change without a request extra, except for the canceled and complete actions,
     * which always add one and so carry 0 here.
     */
    protected void notifyDownloadsChanged(int action, Object data) {
        notifyDownloadsChanged(action, data, 0, false);
    }

    /**
     * Adds the caller's request id so a receiver can match the broadcast to its add or remove
     * call.
     */
    private void  notifyDownloadsChanged(int action, Object data, int request) {
        notifyDownloadsChanged(action, data, request, true);
    }

    /**
     * The data type depends on the action: a String id for added, removed, canceled and complete,
     * Pair<String, Float> for progress and Pair<String, Integer> for update. Any other type causes
     * a ClassCastException.
     */
    private void  notifyDownloadsChanged(int action, Object data, int request, boolean useRequest) {
        Intent statusIntent = new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
        if(useRequest) {
            statusIntent.putExtra(COMMANDS_REQUEST_EXTRA, request);
        }
        boolean send = true;
        switch (action) {
            case NOTIFY_ADDED: {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_ADD);
                statusIntent.putExtra(COMMAND_ID, (String)data);
            }
                break;
            case NOTIFY_REMOVED:  {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_REMOVE);
                statusIntent.putExtra(COMMAND_ID, (String)data);
            }
            break;
            // A canceled download is reported with the same type as a removal, so receivers handle
            // both the same way.
            case NOTIFY_CANCELED:  {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_REMOVE);
                statusIntent.putExtra(COMMAND_ID, (String)data);
                statusIntent.putExtra(COMMANDS_REQUEST_EXTRA, request);
            }
            break;
            case NOTIFY_COMPLETE:   {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_COMPLETE);
                statusIntent.putExtra(COMMAND_ID, (String)data);
                statusIntent.putExtra(COMMANDS_REQUEST_EXTRA, request);
            }
                break;
            case NOTIFY_DOWNLOAD_CHANGED_PROGRESS: {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_PROGRESS);
                statusIntent.putExtra(COMMAND_ID, ((Pair<String, Float>) data).getLeftValue());
                statusIntent.putExtra(EXTRA_DATA, ((Pair<String, Float>) data).getRightValue().floatValue());
            }
            break;
            case NOTIFY_DOWNLOAD_CHANGED_UPDATED:  {
                statusIntent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_UPDATE);
                statusIntent.putExtra(COMMAND_ID, ((Pair<String, Integer>) data).getLeftValue());
                statusIntent.putExtra(EXTRA_DATA, ((Pair<String, Integer>) data).getRightValue().intValue());
            }
            break;
            // Unmapped actions, such as NOTIFY_ERROR, send nothing; errors go through sendError
            // instead.
            default:
                send = false;

        }
        if (send) {
            context.sendBroadcast(statusIntent);
        }
    }

   /**
    * Looks up the item by id under the lock; logs and returns null when no item matches.
    */
   public DownloadItem getOne(String itemId, int requestId) {
        return getOneItem(itemId, requestId);
    }

    private synchronized DownloadItem getOneItem(String itemId, int requestId) {
        DownloadItem item = downloadMaster.getItemById(itemId);

        if (item == null) {
            LogFactory.get().e(DownloadService.class, "SendOne: can`t find item with id=" + itemId);
        }
        return item;
    }

    public List<DownloadItem> getAll(int requestId) {
        return sendAllItems(requestId);
    }


    /**
     * Returns a new list so callers can iterate while the worker changes the queue, but its
     * elements are the same item objects the queue holds.
     */
    private synchronized List<DownloadItem> sendAllItems(int requestId) {
        ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();
        result.addAll(downloadMaster.getItems());
        return result;
    }

    /**
     * The result of the add is dropped; a rejected add is only logged and sends no broadcast.
     */
    public void addItem(DownloadItem downloadItem, int requestId) {
        addItemWithData(downloadItem, requestId);
    }
    /**
     * Rejects the item if its id matches the one downloading now or any item in the list. The
     * check and the add run under one lock hold, so two concurrent adds of the same id cannot
     * both pass the check. A copy of the item is stored, never the caller's instance.
     */
    private synchronized boolean addItemWithData(DownloadItem downloadItem, int requestId) {
        if (downloadItem == null) {
            LogFactory.get().e(DownloadManager.class, "Can`t Add item: data (download item) is empty!");
            return false;
        } else {
            waitLoaded();
            DownloadItem dublicate;
            synchronized(this) {
                if (currentDownloading != null && downloadItem.getId().equals(currentDownloading.getId())) {
                    dublicate = currentDownloading;
                } else {
                    dublicate = downloadMaster.getItemById(downloadItem.getId());
                }
            }
            if (dublicate != null) {
                LogFactory.get().e(DownloadManager.class, "Adding Problems. Items already downloaded(-ing)! id=" + dublicate.getId() +", item="+ this.toString());
                return false;
            } else {
                DownloadItem newItem = new DownloadItem(downloadItem);
                synchronized(this) {
                    downloadMaster.getItems().add(newItem);
                    saveData();
                }
                notifyDownloadsChanged(NOTIFY_ADDED, newItem.getId(), requestId);
            }
        }
        return true;
    }
    public void removeItem(String itemId, int requestId) {
        removeItemById(itemId, requestId);
    }

    /**
     * An empty id is reported as an error. Otherwise the item leaves the queue and its file is
     * queued for deletion; if it is downloading now, the cancel flag stops the worker at its next
     * check.
     */
    private void removeItemById(String itemId, int requestId) {
        if (TextUtils.isEmpty(itemId)) {
            LogFactory.get().e(DownloadManager.class, "Can`t remove item, item id is empty!");
            sendError(DW_ERROR_FAIL_TO_REMOVE_ITEM_NOT_FOUND, "Can`t remove, item is empty!", null);
        } else {
            // Waiting for the load keeps the removal from hitting the placeholder queue that the
            // loader then replaces.
            waitLoaded();
            synchronized (this) {
                if (currentDownloading != null && currentDownloading.getId().equals(itemId)) {
                    cancelCurrent.setNeed();
                }
                int index = downloadMaster.getItemIndexById(itemId);
                // A missing id changes nothing here, but the removed broadcast below is still
                // sent.
                if (index >= 0) {
                    itemsToRemoveFiles.add(downloadMaster.getItems().get(index));
                    downloadMaster.getItems().remove(index);
                    saveData();
                }
            }
            notifyDownloadsChanged(NOTIFY_REMOVED, itemId, requestId);
        }
    }

    /**
     * Starts a timer only if none is pending. Every 5 seconds, after a 1-second delay, it stops
     * the worker once no incomplete item is left or setNeedStop was called, so a plain pause lets
     * queued downloads finish first.
     */
    public void pause() {
        synchronized (this) {
            if (timer == null) {
                timer = new Timer("downloadManagerStopTimer");
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the timer thread; getFirstNotDownloadedItem and
                                // isNeedStop take the lock themselves before the stop step takes
                                // it.
                                if (getFirstNotDownloadedItem() == null || isNeedStop()) {
                                    synchronized(DownloadManager.this) {
                                        // The cancel flag and the interrupt together stop a
                                        // running transfer; run() then sees the interrupt and
                                        // exits, leaving the item queued.
                                        cancelCurrent.setNeed();
                                        if (thread != null) {
                                            thread.interrupt();
                                            thread = null;
                                        }
                                        if (timer != null) {
                                            // Cancelling the timer from inside its own task makes
                                            // this the last run, and clearing the field lets a
                                            // later pause create a new timer.
                                            timer.cancel();
                                            timer = null;
                                        }
                                    }
                                }
                            }
                        },
                        STOP_TIMER_DELAY,
                        STOP_TIMER_PRIOD
                );
            }
        }
    }

    private synchronized boolean isNeedStop() {
        return needStop;
    }

    /**
     * Makes a pending pause stop the worker at its next timer check even with downloads left;
     * resume resets it.
     */
    public synchronized void setNeedStop() {
        this.needStop = true;
    }

    /**
     * Drops any pending pause and starts a worker if the timer had stopped the last one. Before
     * loading ends, startDownloadThread does nothing, and the loader starts the worker itself.
     */
    public void resume() {
        synchronized (this) {
            needStop = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (thread == null) {
                startDownloadThread();
            }
        }
    }

    /**
     * Cancel signal passed to the download loop; its flag is guarded by the manager's monitor, not
     * by its own.
     */
    private class CancelCurrent implements ClosableEntity {
        private boolean needCancelCurrent = false;

        @Override
        public boolean isClosed() {
            synchronized (DownloadManager.this) {
                // A worker the pause timer interrupted stays stopped even after a new thread
                // clears the flag.
                return needCancelCurrent || Thread.currentThread().isInterrupted();
            }
        }

        /**
         * Set by removeItem for the current item and by the pause timer; the worker sees it at its
         * next isClosed check.
         */
        public void setNeed() {
            synchronized (DownloadManager.this) {
                needCancelCurrent = true;
            }
        }

        /**
         * Called when the worker lets go of an item and when a new worker starts, so a stale
         * cancel never hits the next item.
         */
        public void clear() {
            synchronized (DownloadManager.this) {
                needCancelCurrent = false;
            }
        }

     }

    /**
     * Result of preparing one download. hasError is set only through setError; input and output
     * are usable only when it stays false.
     */
    private class OpenResult {
        public FileOutputStream output;
        public InputStream input;
        /**
         * Greater than zero when the server gave a length, and 0 when it did not, which selects
         * byte-count updates over percentage progress.
         */
        public int inputFileSize;
        public boolean hasError;
        public String message;
        public int result;

        public void setError(int code, String message) {
            hasError = true;
            result = code;
            this.message = message;
        }
     }
}

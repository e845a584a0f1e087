/*
 * Runs a background Android service that keeps a stored queue of podcast download items and
 * fetches them one at a time into files on external storage. It takes commands as broadcasts
 * through a permission-protected receiver and answers with broadcasts. Commands run on one handler
 * thread ("DownloadThread"), while each download pass runs on a second one ("DownloadDataThread")
 * and posts the next pass until no unfinished item remains. Both threads share the queue, the
 * current item, the pending file deletions and the cancel flag, guarded by the service's own
 * monitor. A start intent must come first, since only it sets up the threads, directories,
 * receiver and stored queue. A stop command or destruction ends the threads once the running pass
 * returns.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import roboguice.service.RoboService;

/**
 * Started through startService only; onBind returns null, so all traffic with clients goes through
 * broadcasts under the action constants below.
 */
public class DownloadService extends RoboService{
	
	//VARS
	public static final String EXTRA_SERVICE_STATUS="status";
	
	/**
	 * Values sent under EXTRA_SERVICE_STATUS with the status-changed action: STARTED after the
	 * queue is loaded, RUNING when a start arrives while already started, STOPPED after the
	 * threads finish, FATAL when startup cannot get its directories.
	 */
	public static final int STATUS_SERVICE_INVAILED=-1;
	public static final int STATUS_SERVICE_STARTED=0;
	public static final int STATUS_SERVICE_RUNING=1;
	public static final int STATUS_SERVICE_STOPPED=2;
	public static final int STATUS_SERVICE_FATAL=3;
	
	public static final String EXTRA_DATA="data";
	
	/**
	 * Action of the start intent and also the one the command receiver listens for;
	 * ACTION_DOWNLOAD_SERVICE_COMMAND holds the same string, so commands are told apart only by
	 * the type extra.
	 */
	public static final String ACTION_START_DOWNLOAD_SERVICE="com.mirabex.SAMPLE_STATION.actionStartDownloadService";
	/**
	 * Status broadcasts (notifyServiceStatus, sendFatalError) use the status-changed action; every
	 * per-item reply, progress report and error reply uses the data-changed action.
	 */
	public static final String ACTION_DOWNLOAD_SERVICE_STATUS_CHANGED="com.mirabex.SAMPLE_STATION.actionDownloadServiceStatusChanged";
	public static final String ACTION_DOWNLOAD_SERVICE_DATA_CHANGED="com.mirabex.SAMPLE_STATION.actionDownloadServiceDataChanged";
	
	public static final String ACTION_DOWNLOAD_SERVICE_COMMAND="com.mirabex.SAMPLE_STATION.actionStartDownloadService";
	/** Signature permission of the app: only the app itself may send commands to the service. */
	public static final String PERMISSION_DOWNLOAD_SERVICE_COMMAND="com.mirabex.tunekast3.permission.DOWNLOAD_SERVICE_COMMAND";
	
	/**
	 * Extra keys shared by commands and replies: type holds a COMMAND_* string, request echoes the
	 * sender's int request id so it can match replies, and id holds the item id.
	 */
	public static final String COMMANDS_TYPE_EXTRA="type";	
	public static final String EXTRA_DATA_DOWNLOAD_ITEM="downloadItem";
	public static final String EXTRA_DATA_PODCAST="podcast";
	public static final String COMMANDS_REQUEST_EXTRA="request";
	
	/**
	 * Outcomes of tryDownloadWithAbilityToCancel, carried as the left value of its Pair;
	 * runProcessDownloadMaster handles only COMPLETE, CANCELED and ERROR.
	 */
	private final static int DW_CANCELED=0;
	private final static int DW_WRONG_ARGS=1;
	private final static int DW_ERROR=2;
	private final static int DW_COMPLETE=10;	
	
	/**
	 * COMMAND_* strings serve both as incoming command types and as the type of outgoing replies;
	 * progress, update, complete and error are only ever sent by the service.
	 */
	public static final String COMMAND_ADD="add";
	public static final String COMMAND_REMOVE="remove";
	public static final String COMMAND_STOP="stop";
	
	public static final String COMMAND_PROGRESS="progress";
	public static final String COMMAND_UPDATE="update";
	public static final String COMMAND_COMPLETE="complete";
	public static final String COMMAND_ERROR="error";
	public static final String COMMAND_ID="id";
	
	public static final String COMMAND_GET_ALL="getAll";
	public static final String COMMAND_GET_ONE="getOne";
	
	/**
	 * Event codes turned into COMMAND_* replies by notifyDownloadsChanged; CANCELED goes out as a
	 * remove reply, and NOTIFY_ERROR has no case there, so it sends nothing (errors go through
	 * sendError).
	 */
	public static final int NOTIFY_ADDED=0;
	public static final int NOTIFY_REMOVED=1;
	public static final int NOTIFY_DOWNLOAD_CHANGED_PROGRESS=2;
	public static final int NOTIFY_DOWNLOAD_CHANGED_UPDATED=3;
	public static final int NOTIFY_CANCELED=4;
	public static final int NOTIFY_COMPLETE=5;
	public static final int NOTIFY_ERROR=6;
	
	public static final String EXTRA_ERROR_CODE="errorCode";
	public static final String EXTRA_ERROR_MESSAGE="errorMessage";
	public static final String EXTRA_ERROR_DEBUG="errorDebug";
	
	/**
	 * Codes for EXTRA_ERROR_CODE in fatal status broadcasts, turned into user text by
	 * resloverServiceError.
	 */
	public static final int ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY=0;
	public static final int ERROR_UNKNOWN=-1;
	
	public static final String STORE_DOWNLOADED_TEMP="temp";
	/**
	 * Name of the subdirectory created under the internal files directory at startup.
	 */
	public static final String STORE_DOWNLOADED_COMPLETE="podcasts";
	
	/**
	 * Read buffer size for downloads: 8*1024 = 8192 bytes per read call at most.
	 */
	public static final int MAX_BUFFER_SIZE=8*1024;
	
	/**
	 * With an unknown content length, an update is sent once more than 10*1024 = 10240 bytes have
	 * arrived since the previous one.
	 */
	public static final int NOTIFY_DATA_CAHNGED_INTERVAL=10*1024;
	
	//END
	
	//------Download data
	private DownloadItem currentDownloading;
	/**
	 * Removed items whose files still have to be deleted; filled under the service monitor by
	 * removeItemById and drained by removeCanceledFiles at the start of each download pass.
	 */
	private ArrayList<DownloadItem> itemsToRemoveFiles=new ArrayList<DownloadItem>();
	/**
	 * Downloaded files are written here (the app's external files directory); null when external
	 * storage is unavailable, which makes Initialize stop the service.
	 */
	private File baseTempDirectory;
	private File baseCompletedDirectory;	
	
	//END
	
	//----Storing datadata
	
			@Inject
			private StorageDAO storageDAO;
	
			/**
			 * Queue of all items, finished ones included; replaced by the stored copy in
			 * loadMaster, and read or changed under the service monitor by both threads.
			 */
			private DownloadMaster downloadMaster=new DownloadMaster();
	//END
	
			
	//---Parser
			@Inject
			private ParserFactory parserFactory;
	//END
			
	//---Threads 		
			
			private HandlerThread handlerThread;
			/**
			 * Command thread: runs every received command, the queue load and the deferred adds,
			 * removes and notifications, in post order.
			 */
			private HandlerWrapper handlerWrapper;
			
			/**
			 * Download thread: runs runProcessDownloadMaster passes one after another, so at most
			 * one file downloads at a time.
			 */
			private HandlerThread downloadDataThread;
			private HandlerWrapper downloadDataHandler;
			
	//END
			
	//---DataReceiver
			private IntentFilter dataRequestsIntentFilter=new IntentFilter(ACTION_START_DOWNLOAD_SERVICE);			
			
			/**
			 * Registered in Initialize with the signature permission, so only senders holding it
			 * reach this receiver.
			 */
			private BroadcastReceiver dataRequestsRecever=new BroadcastReceiver() {
				
				@Override
				public void onReceive(final Context context,final Intent intent) {
					// onReceive runs on the main thread; handing the work to the command thread
					// keeps parsing and queue lookups off it and orders commands with the other
					// posted work.
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							doReceive(context, intent);
							
						}

					});
				}
				
				
				// Dispatches one command by its type extra; replies carry the request id, which is
				// -1 when the sender gave none.
				public void doReceive(Context context, Intent intent) {
					
					
					if(ACTION_START_DOWNLOAD_SERVICE.equals(intent.getAction())) {
						String type=intent.getStringExtra(COMMANDS_TYPE_EXTRA);						
						int requestId= intent.getIntExtra(COMMANDS_REQUEST_EXTRA, -1);
						
						
						// A missing or empty type is dropped without any reply.
						if(!TextUtils.isEmpty(type)) {
							if (COMMAND_ADD.equals(type)) {
								String downloadData=intent.getStringExtra(EXTRA_DATA_DOWNLOAD_ITEM);
								if(!TextUtils.isEmpty(downloadData)) {
									DownloadItemParser parser=new DownloadItemParser();
									// If parsing yields null, addItemWithData logs and returns
									// false, and no reply is sent.
									DownloadItem item= parser.parse(downloadData);
									
									addItemWithData(item, requestId);
								} else {									
									LogFactory.get().w(DownloadService.class, "DataReceiver: Add, but DownladData is empty!");								
								}	
							} else if (COMMAND_REMOVE.equals(type)) {
								String itemId=intent.getStringExtra(COMMAND_ID);

								// Empty ids are handled inside and answered with an error reply.
								removeItemById(itemId, requestId);	
							} else if(COMMAND_GET_ONE.equals(type)) {
								String itemId=intent.getStringExtra(COMMAND_ID);
								// Replies even for an unknown id, then with has=false.
								sendOneItem(itemId, requestId);
							} else if(COMMAND_GET_ALL.equals(type)) {
								sendAllItems(requestId);		
							} else if(COMMAND_STOP.equals(type)) {
								
								// Posting again puts the stop behind anything already queued on
								// the command thread, such as adds posted by earlier commands, so
								// those run before the stop.
								synchronized (DownloadService.this) {
									handlerWrapper.post(new Runnable() {
										
										@Override
										public void run() {
											stopDownloadsService();
										}
									});
																	
								}
															
							} else {
								String message="Unknown action type="+type;
								LogFactory.get().e(DownloadService.class, "DateReceiver: "+message);																
								// The error reply includes the request id so the sender can match
								// it.
								sendError(message,requestId,true);
							}
						}
					
					}
					
				};			
				 
			};
			
			/**
			 * Fatal status with empty debug and user texts.
			 */
			private void sendFatalError(int code) {
				sendFatalError(code, "", "");
			}
			/**
			 * Broadcasts a FATAL status; listeners read the code, debug text and user text from
			 * the error extras.
			 */
			private void sendFatalError(int code, String debugMessage, String userMessage) {
				Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_STATUS_CHANGED);
				intent.putExtra(EXTRA_SERVICE_STATUS, STATUS_SERVICE_FATAL);
				intent.putExtra(EXTRA_ERROR_CODE, code);
				intent.putExtra(EXTRA_ERROR_DEBUG, debugMessage);
				intent.putExtra(EXTRA_ERROR_MESSAGE, userMessage);
				
				sendBroadcast(intent);				
			}
			/**
			 * Runs once per start cycle from onStart; both threads must exist before loadMaster
			 * and any command post to them, and the receiver is registered only once the
			 * directories are known.
			 */
			private void Initialize(Context parentContext) {
				
				//initialize ThreadCore;
				handlerThread=new HandlerThread("DownloadThread");
				handlerThread.start();
				Handler handler= new Handler(handlerThread.getLooper());
				// The command thread's wrapper gets serviceStoppedEntity; the download thread's
				// wrapper gets cancelDownloadEntity.
				handlerWrapper=new HandlerWrapper(parentContext, handler, serviceStoppedEntity);
				
				startDownloadThread(parentContext);
				
				//initialize directories
		    	baseTempDirectory=getExternalFilesDir(null);    	
		    	// Built with new File, so it is never null; only the external directory can fail
		    	// the check below.
		    	baseCompletedDirectory=new File(getFilesDir(), STORE_DOWNLOADED_COMPLETE);
		    	
		    	if(baseTempDirectory==null || baseCompletedDirectory==null) {
		    		sendFatalError(ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY, "Can`t create directory for temp or completed files", "");
		    		// On this path no receiver is registered and no queue is loaded; onDestroy
		    		// still calls stopDownloadsService, because onStart sets started anyway.
		    		stopSelf();		    					    	
		    	} else {
		    		baseTempDirectory.mkdirs();		    		
		    		baseCompletedDirectory.mkdirs();
		    		
			 		// The receiver runs on the main thread, which is busy in this call, so no
			 		// command can reach the command thread ahead of the load posted next.
			 		registerReceiver(dataRequestsRecever, dataRequestsIntentFilter, PERMISSION_DOWNLOAD_SERVICE_COMMAND, null);
			 		loadMaster();
		    	}
			}
	///END		

	@Override
			public IBinder onBind(Intent intent) {			
				return null;
			}
			/**
			 * Whether Initialize has run for the current cycle; cleared by finishDownloadThread so
			 * a later start initializes again.
			 */
			private boolean started=false;
			
			
			@Override
			public void onStart(Intent intent, int startId) {
				super.onStart(intent, startId);
				// Intents without the start action, and the null intent of a restarted sticky
				// service, are ignored.
				if(intent == null || TextUtils.isEmpty(intent.getAction()) || !ACTION_START_DOWNLOAD_SERVICE.equals(intent.getAction())) {
					return;
				} 
				
				if(!started) {
					Initialize(getApplicationContext());
					started=true;
				} else {	
					// Already running: only the status is reported, nothing is set up again.
					notifyServiceStatus(STATUS_SERVICE_RUNING);
				}
			}
			
			@Override
			public void onDestroy() {
				if(started) {
					// Only stops threads that Initialize created; the stop completes later on the
					// download thread.
					stopDownloadsService();
				}
				super.onDestroy();
			}
			
			/**
			 * Error reply on the data-changed action; sendRequestId false leaves out the request
			 * extra, as for download errors that belong to no request.
			 */
			private void sendError(String message, int requestId, boolean sendRequestId) {
				Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
				intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_ERROR);				
				intent.putExtra(EXTRA_DATA, message);
				if(sendRequestId) {
					intent.putExtra(COMMANDS_REQUEST_EXTRA, requestId);
				}
					
				sendBroadcast(intent);
			}
			/**
			 * The whole queue as JSON under EXTRA_DATA, read under the service monitor so the
			 * download thread cannot change it during serialization.
			 */
			private synchronized void sendAllItems(int request) {
				
				
				Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
				intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_GET_ALL);
				intent.putExtra(EXTRA_DATA, downloadMaster.getJsonData());
				intent.putExtra(COMMANDS_REQUEST_EXTRA, request);				
				sendBroadcast(intent);
			}
			/**
			 * Reply for one item: has tells whether it was found, and the JSON is added only when
			 * it was.
			 */
			private synchronized void sendOneItem(String itemId, int request) {
					DownloadItem item=downloadMaster.getItemById(itemId);
					Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_GET_ONE);
					intent.putExtra(COMMAND_ID, itemId);
					intent.putExtra(COMMANDS_REQUEST_EXTRA, request);
					
					if(item!=null) {
						intent.putExtra("has", true);
						intent.putExtra(EXTRA_DATA, item.getJsonData());
					} else {
						intent.putExtra("has", false);
						LogFactory.get().e(DownloadService.class, "SendOne: can`t find item with id=" +itemId);					
					}
					
					sendBroadcast(intent);
			}
			/**
			 * Takes the item out of the queue at once, cancels it if it is downloading, and leaves
			 * deleting its file to the next download pass.
			 */
			private void removeItemById(String itemId, final int requestId) {


				if(TextUtils.isEmpty(itemId)) {
					LogFactory.get().e(DownloadService.class, "Can`t remove item, item id is empty!");
					sendError("Can`t remove, item is empty!", requestId, true);
				} else {			
							
					synchronized (this){
						// The cancel flag is set through the command thread, so it takes effect
						// after this command returns; the running download sees it at its next
						// check.
						if(currentDownloading != null && currentDownloading.getId().equals(itemId)) {
							//need cancel
							handlerWrapper.post(new Runnable() {
								
								@Override
								public void run() {
									cancelCurrent.setNeed();
									
								}
							});
						} 
						
						int index=downloadMaster.getItemIndexById(itemId);
						if(index>=0) {
							// The removed item keeps its file path, so removeCanceledFiles can
							// delete the file; that pass starts only after any running download
							// has closed its streams, since passes run one after another.
							itemsToRemoveFiles.add(downloadMaster.getItems().get(index));
							downloadMaster.getItems().remove(index);
							saveData();
							// Posts a pass so the file deletion happens even when nothing else is
							// queued.
							callProcessDownloadMaster();
						} 
					}
								
					final String removedId = itemId;
					// The removed reply is sent even when the id was not in the queue.
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							notifyDownloadsChanged(NOTIFY_REMOVED, removedId, requestId);							
						}
					});
				}
			}
		
			/**
			 * Rejects null items and ids already queued or downloading, then queues a copy on the
			 * command thread; true means only that the add was posted.
			 */
			private boolean addItemWithData(DownloadItem item, final int requestId) {
				if(item == null) {
					LogFactory.get().e(DownloadService.class, "Can`t Add item: data (download item) is empty!");
					return false;
				}
				
				DownloadItem checkItem=null;
				
				synchronized (this) {
					// The current item is checked as well as the queue.
					if(currentDownloading != null && item.getId().equals(currentDownloading.getId())) {
						checkItem=currentDownloading;
					} else {
						checkItem=downloadMaster.getItemById(item.getId());
					}
				}
				
				if(checkItem!=null) {
					LogFactory.get().e(DownloadService.class,
							"Adding Problems. Items already downloaded(-ing)! id="+checkItem.getId()
							+", item=" +toString());
					return false;
				}
				
					// The copy made here is what enters the queue.
					final DownloadItem finalItem=new DownloadItem(item);
					handlerWrapper.post(new Runnable() {
						
						@Override
						public void run() {
							// add on Handler thread							
							synchronized (DownloadService.this) {
								// Checked again under the lock: two adds for one id can both pass
								// the first check before either runs, and this drops the later one
								// without a reply.
								if(downloadMaster.getItemById(finalItem.getId())!=null) return;
								downloadMaster.getItems().add(finalItem);								
							}														
							// Notification and pass start run outside the lock; the pass itself is
							// queued on the download thread.
							notifyDownloadsChanged(NOTIFY_ADDED, finalItem.getId(), requestId);
							callProcessDownloadMaster();
						}
					});
				
				
								
				return true;			
			}
			/**
			 * Variant without a request id, used for events from the download thread; complete and
			 * canceled replies then carry request 0.
			 */
			protected void notifyDownloadsChanged(int action, Object data) {
				notifyDownloadsChanged(action, data, 0, false);
			}
			private void notifyDownloadsChanged(int action, Object data, int requestId) {
				notifyDownloadsChanged(action, data, requestId, true);
			}
			
			/**
			 * Builds the reply for an event; data must match the action: a String id for add,
			 * remove, cancel and complete, a Pair of id and value for progress and update. Any
			 * other action sends nothing.
			 */
			private void notifyDownloadsChanged(int action, Object data, int requestId, boolean sendRequest) {
				Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_DATA_CHANGED);
				
				if(sendRequest) {
					intent.putExtra(COMMANDS_REQUEST_EXTRA, requestId);
				}
				
				switch (action) {
				case NOTIFY_ADDED:
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_ADD);
					intent.putExtra(COMMAND_ID, (String) data);
					break;
				case NOTIFY_REMOVED:
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_REMOVE);
					intent.putExtra(COMMAND_ID, (String) data);
					break;
				case NOTIFY_CANCELED:
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_REMOVE);
					intent.putExtra(COMMAND_ID, (String) data);
					// Canceled and complete replies always include the request extra, even when
					// sendRequest is false.
					intent.putExtra(COMMANDS_REQUEST_EXTRA, requestId);
					break;
				case NOTIFY_COMPLETE:
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_COMPLETE);
					intent.putExtra(COMMAND_ID, (String)data);
					intent.putExtra(COMMANDS_REQUEST_EXTRA, requestId);
					break;
				case NOTIFY_DOWNLOAD_CHANGED_PROGRESS:
			
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_PROGRESS);
					
					// Progress carries the fraction downloaded, from 0 to 1, as a float.
					Pair<String, Float> pair=(Pair<String, Float>)data;
					intent.putExtra(COMMAND_ID, pair.getLeftValue());
					intent.putExtra(EXTRA_DATA, pair.getRightValue().floatValue());
					break;
				case NOTIFY_DOWNLOAD_CHANGED_UPDATED:
					intent.putExtra(COMMANDS_TYPE_EXTRA, COMMAND_UPDATE);
					// Update carries the total bytes read so far when the size is unknown.
					Pair<String, Integer> pair2=(Pair<String, Integer>)data;
					
					intent.putExtra(COMMAND_ID, pair2.getLeftValue());
					intent.putExtra(EXTRA_DATA, pair2.getRightValue().intValue());
					break;
				default:				
					intent=null;
					
				}
				
				if(intent !=null) {
					sendBroadcast(intent);
				}
			}
			
			private void validateData() {
			}
			private void notifyServiceStatus(int status) {
				Intent intent=new Intent(ACTION_DOWNLOAD_SERVICE_STATUS_CHANGED);
				intent.putExtra(EXTRA_SERVICE_STATUS, status);
				sendBroadcast(intent);
			}
			/**
			 * Loads the stored queue on the command thread; when nothing is stored, an empty queue
			 * is created and saved. Only then is STARTED broadcast and the first download pass
			 * posted.
			 */
			private void loadMaster() {			 
				handlerWrapper.post(new Runnable() {
					
					@Override
					public void run() {
						downloadMaster= storageDAO.restoreDataFromPersistence(DownloadMaster.class);
						 if(downloadMaster==null) {
								downloadMaster=new DownloadMaster();
								storageDAO.backupDataToPersistence(downloadMaster);
						}
						 validateData();
						 notifyServiceStatus(STATUS_SERVICE_STARTED);
						 callProcessDownloadMaster();
					}
				});
				
			}
			
	////Load
			boolean checkFreeStorage(int FileSize){
				// True only when external storage is mounted and its free bytes exceed FileSize; a
				// file of exactly the free size is refused.
				boolean retorno = false;
				
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {			
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());				
					// The cast comes before the multiplication so the product is long; 1,000,000
					// free blocks of 4096 bytes give 4,096,000,000, which would overflow an int.
					long bytesAvailable=(long) stat.getAvailableBlocks() * stat.getBlockSize();
					if (bytesAvailable>FileSize)
						retorno = true;
					else {
						LogFactory.get().w(DownloadService.class,"Ckeck free space: Not enough free space on SD Card. Need-"+ FileSize + ", have="+ bytesAvailable);
					}
				}
				else {
					LogFactory.get().w(DownloadService.class,"Ckeck free space: SD Card not mounted!");
				}		
				return retorno;
			}
			
			
			/**
			 * Prepares a download: opens the connection, checks free space when the length is
			 * known, sets the item's file path and opens the output and input streams. On success
			 * both streams are open and the caller must close them; the output is closed again if
			 * the input cannot be opened.
			 */
			private OpenResult openPrepareAndOpenConnections(DownloadItem item) {
				
				OpenResult result=new OpenResult();
				
				URL url=null;
				try {
					// A malformed URL is logged and leaves url null, which the check below turns
					// into an error.
					url=new URL(item.getEpisode().getAudioUrl());					
				} catch (MalformedURLException e) {	
					LogFactory.get().e(DownloadService.class, "Load: file (taken from url) is wrong, url="+ 
							item.getEpisode().getAudioUrl(), e);
				}
				
				if (url==null) {
					result.setError(DW_ERROR, "Can`t start download - Wrong url of podcast.");			
				} else {				
					new File(url.getFile()).getName();
					
					URLConnection connection=null;
					try {
						connection=url.openConnection();
					} catch (IOException e) {
						LogFactory.get().e(DownloadService.class, "Load: Can`t open connection, url="+ url, e);
						result.setError(DW_ERROR, "Can`t open url connection.");						
					}
					
					// A positive content length is checked against free space; otherwise
					// inputFileSize 0 marks the size as unknown, which makes the download report
					// byte counts instead of fractions.
					if(!result.hasError) {
						//determine file size type if available
						if (connection.getContentLength()>0) {
							//check free space
							if ( !(checkFreeStorage(connection.getContentLength())) ) {								
								LogFactory.get().e(DownloadService.class, "Load: Not enough disk space to save file.");
								result.inputFileSize=-1;
								result.setError(DW_ERROR, "Not enought disk space to save podcast.");
								
							} else {
								result.inputFileSize=connection.getContentLength();
							}
						} else {
							result.inputFileSize=0;						
						}
						
						if(!result.hasError) {																																		
							String resultOutFileName=item.getId();
							// Encoding turns the id into a single file name; characters such as
							// '/' become %2F, so the file stays directly in the temp directory.
							resultOutFileName=URLEncoder.encode(resultOutFileName);
							
							// The item gets this path before the file is opened, so
							// removeCanceledFiles can find the file later.
							File resultOutFile=new File(baseTempDirectory, resultOutFileName);							
							
							//initialize data
							item.setFilePath(resultOutFile.getAbsolutePath());
														
							//open outputFile
							try {
								result.output=new FileOutputStream(resultOutFile);
							} catch (IOException e) {
								LogFactory.get().e(DownloadService.class, "Load: can`t create output file: "+resultOutFile, e);
								result.setError(DW_ERROR, "Can`t save podcast on disk: can`t create file.");								
							}
							
							//if no errors - open connection
							if(!result.hasError) {								
								try {
									// Getting the input stream makes the request itself; on
									// failure the output opened above is closed.
									result.input=connection.getInputStream();									
								} catch (IOException e) {
									LogFactory.get().e(DownloadService.class, "Load: can`t open network connection url:"+url, e);
									result.setError(DW_ERROR, "Can`t save podcast: problems with network, can`t open connection.");										
									try {
										result.output.close();
									} catch (IOException e1) {
										LogFactory.get().e(DownloadService.class, "Load: can`t close File stream, while catch error with network.", e1);										
									}
								}
							}							
						}
					}
				}
				
				return result;
			}
			
			/**
			 * Downloads one item, checking controller.isClosed() before opening, before each read
			 * and before each write; returns the DW_* outcome with a message, which is null on
			 * completion or cancel.
			 */
			private Pair<Integer,String> tryDownloadWithAbilityToCancel (ClosableEntity controller, DownloadItem item) {
				
				int result=DW_COMPLETE;
				String errorMessage=null;
				
				if(controller == null || item== null) {
					result=DW_WRONG_ARGS;
					errorMessage="Some of argeumets are null";
				} else {
					if(controller.isClosed()) {
						result=DW_CANCELED;
					} else {
						OpenResult streams=openPrepareAndOpenConnections(item);
						if (streams.hasError) {
							result=streams.result;
							errorMessage=streams.message;
						} else {
							byte[] buffer=new byte[MAX_BUFFER_SIZE];
							int bytesReaded=0;
							int bufferReaded;
							// needSendValue is the bytes read since the last report;
							// prevNeedSendValue is the total at that report.
							int needSendValue=0;
							int prevNeedSendValue=0;
							
							while(true) {
								// A cancel leaves the loop, and the streams are closed after it,
								// leaving the partial file in place.
								if(controller.isClosed()) {
									result=DW_CANCELED;
									LogFactory.get().w(DownloadService.class, "Load: canceled when try read");
									break;									
								}										
								
								try {
									// read blocks until data arrives, so a cancel is seen only
									// after the next read returns.
									bufferReaded=streams.input.read(buffer);
								} catch (IOException e){
									LogFactory.get().e(DownloadService.class, "Load: Read error:", e);									
									try {
										streams.input.close();
										streams.output.close();
									} catch (IOException e2) {
										LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched Read error:", e2);
									}
									return new Pair<Integer,String>(DW_ERROR, "Can`t save podcast: Network error.");									
								}
								
								if(bufferReaded>0) {
									
									// Checked again after the blocking read, so data read after a
									// cancel is not written.
									if(controller.isClosed()) {
										result=DW_CANCELED;
										LogFactory.get().w(DownloadService.class, "Load: canceled when try read");
										break;									
									}										
									
									try {
										streams.output.write(buffer, 0, bufferReaded);
									} catch (IOException e) {
										LogFactory.get().e(DownloadService.class, "Load: Write error:", e);										
										try {
											streams.input.close();
											streams.output.close();
										} catch (IOException e1) {
											LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched write error:", e1);									
										}
										return new Pair<Integer,String>(DW_ERROR, "Can`t save podcast: Write error.");										
									}
								}
								
								if(bufferReaded>0) bytesReaded+=bufferReaded;
								// bytes read since the last notification
								needSendValue=bytesReaded-prevNeedSendValue;
								
								if(streams.inputFileSize>0) {
									// Reports when more than 1% arrived since the last report; for
									// 1,000,000 bytes and 8192-byte reads, the second read gives
									// 16384/1,000,000 = 0.016 > 0.01, so progress 0.016384 is
									// sent.
									if(((float)needSendValue/streams.inputFileSize)>0.01f) {
										prevNeedSendValue=bytesReaded;
										notifyDownloadsChanged(DownloadService.NOTIFY_DOWNLOAD_CHANGED_PROGRESS,
												new Pair<String, Float>(item.getId(),
														(float)bytesReaded/streams.inputFileSize));		
									}									
								} else {
									// With 8192-byte reads, 8192 is not over 10240, so the first
									// update goes out at 16384 bytes.
									if((float)needSendValue>NOTIFY_DATA_CAHNGED_INTERVAL) {
										prevNeedSendValue=bytesReaded;
										notifyDownloadsChanged(DownloadService.NOTIFY_DOWNLOAD_CHANGED_UPDATED,
												new Pair<String, Integer>(item.getId(), bytesReaded));
									}
								}
								
								// End of stream (-1) ends the loop only after the report check
								// above.
								if(bufferReaded<=0) {
									break;
								}
							}
							
							try {
								streams.input.close();
								streams.output.close();
							} catch (IOException e) {
								LogFactory.get().e(DownloadService.class, "Load: Error in Close after catched write error:", e);								
							}
							
							// A cancel arriving after the last read still makes the result
							// CANCELED, though every byte was written.
							if(controller.isClosed())
								result=DW_CANCELED;
							else 
								result=DW_COMPLETE;							
						}
					}
				}
				return new Pair<Integer,String>(result,errorMessage);
			}
			
			
			

			
			
			/**
			 * Result of openPrepareAndOpenConnections: streams on success, otherwise hasError with
			 * a DW_* code and message; inputFileSize is the content length, 0 when unknown and -1
			 * when space was short.
			 */
			private class OpenResult {
				
				public InputStream input;
				public FileOutputStream output;				
				
				public boolean hasError;
				public int result;
				public String message;
				public int inputFileSize;
				
				public void setError(int result, String message) {
					this.hasError=true;
					this.result=result;
					this.message=message;
				}
				
			}
			
			
	/////ENDLOAD
			
			private void saveData() {
				// Writes the whole queue to storage; every caller calls it while holding the
				// service monitor.
				storageDAO.backupDataToPersistence(downloadMaster);
			}
	///LOAD THREAD
			private volatile boolean isDownloadThreadStopped;
			/**
			 * Lock for isDownloadThreadStopped, which cancelDownloadEntity reports to the download
			 * thread's wrapper.
			 */
			private volatile Object downloadThreadLocker=new Object();
			/**
			 * Set by stopDownloadsService and read by the download thread after each download;
			 * finishDownloadThread clears it.
			 */
			private boolean needStop;
			
			
			private void setDownloadThreadStoped(boolean needStop) {
				synchronized (downloadThreadLocker) {
					this.isDownloadThreadStopped=needStop;
				}
			}
			
			private boolean isDownoadThreadStopped() {
				synchronized (downloadThreadLocker) {
					return isDownloadThreadStopped;
				}
			}		
			
			/**
			 * Resets both stopped flags and creates the download thread; called from Initialize,
			 * so a start after finishDownloadThread gets fresh threads.
			 */
			public void startDownloadThread(Context context) {
				setDownloadThreadStoped(false);
				setSetviceStopped(false);
				
				downloadDataThread=new HandlerThread("DownloadDataThread");
				downloadDataThread.start();
				Handler handler= new Handler(downloadDataThread.getLooper());
				downloadDataHandler=new HandlerWrapper(context, handler, cancelDownloadEntity);
			}	
			
			/**
			 * Tells the download thread's wrapper whether that thread was stopped.
			 */
			private ClosableEntity cancelDownloadEntity=new ClosableEntity() {				
				@Override
				public boolean isClosed() {					
					return isDownoadThreadStopped();
				}
			};
			
			/**
			 * First half of a stop: the receiver goes away, needStop is set and the current
			 * download is told to cancel; the download thread then ends itself through
			 * finishDownloadThread. A repeat call before that skips the unregister because
			 * needStop is already set.
			 */
			public synchronized void stopDownloadsService() {
				// the receiver is registered only when Initialize found its directories
				if(!needStop && baseTempDirectory!=null) {
					unregisterReceiver(dataRequestsRecever);
				}
				needStop=true;
				if(cancelCurrent!=null) {
					cancelCurrent.setNeed();
				} 
				// Posts a pass so the stop is carried out even when no download is running.
				callProcessDownloadMaster();							
			}
			
			
			/**
			 * Runs on the download thread at the end of the last pass; quitting drops anything
			 * still queued on both threads, and started=false lets the next start set everything
			 * up again.
			 */
			private void finishDownloadThread() {
				needStop=false;
				cancelCurrent.clear();
				setDownloadThreadStoped(true);
				setSetviceStopped(true);
				downloadDataThread.quit();
				handlerThread.quit();
				
				started=false;
				notifyServiceStatus(STATUS_SERVICE_STOPPED);
			}
			
		//ServiceStopped
			private boolean isServiceStopped=false;					
			
			/**
			 * Reported by serviceStoppedEntity to the command thread's wrapper; true once the
			 * threads finish, false again on restart.
			 */
			private void setSetviceStopped(boolean newValue) {				
				isServiceStopped=newValue;				
			}
			
			private ClosableEntity serviceStoppedEntity=new ClosableEntity() {
				
				@Override
				public boolean isClosed() {					
					return isServiceStopped;
				}
			};
						
		//END			   	
			
			private void callProcessDownloadMaster() {
					// Passes are always posted, never run inline, so they run one at a time and in
					// order on the download thread.
					downloadDataHandler.post(new Runnable() {					
						@Override
						public void run() {
							runProcessDownloadMaster();
						}
					});
				}
			
			//-----------current downloading item
			public synchronized DownloadItem getCurrent() {
				return currentDownloading;
			}
		
			private synchronized void setCurrent(DownloadItem newItem) {
				currentDownloading=newItem;
			}
			
			/**
			 * Cancel flag shared by removes, stops and the running download; it stays set until a
			 * cancel without stop is handled or the threads finish.
			 */
			private CancelCurrent cancelCurrent=new CancelCurrent();
			
			/**
			 * First item in queue order not marked complete, or null when there is none or the
			 * queue is empty.
			 */
			private synchronized DownloadItem getFirstNotDownloadedItem(){			
				DownloadItem result=null;
				
				for(DownloadItem iter: downloadMaster.getItems()) {
					if (!iter.isDownloadComplete()) {
						result=iter;
						break;
					}
				}
				return result;
			}
			/**
			 * Controller the download loop polls; its flag is guarded by the service monitor, the
			 * same lock used for the queue.
			 */
			private class CancelCurrent implements ClosableEntity {			
				private boolean needCancelCurrent=false;
				
				@Override
				public boolean isClosed() {
					synchronized (DownloadService.this) {
						return needCancelCurrent;						
					}
				}
				public void setNeed() {					
					synchronized (DownloadService.this) {	
						needCancelCurrent=true;										
					}
				}
				public void clear() {
					synchronized (DownloadService.this) {	
						needCancelCurrent=false;										
					}
				}
				
			}
			/**
			 * Deletes the files of removed items unless an item with the same id was added back
			 * since, then empties the list; items with no file path are skipped.
			 */
			private synchronized void removeCanceledFiles(){
				if (itemsToRemoveFiles.size()>0) {					
					for(DownloadItem iter: itemsToRemoveFiles) {
						if (!TextUtils.isEmpty(iter.getFilePath())) {
							if (downloadMaster.getItemById(iter.getId())==null) {
								File toRemove= new File(iter.getFilePath());
								if(toRemove.exists()) {
									if(!toRemove.delete()) {
										LogFactory.get().e(DownloadService.class, "can`t delete item path="+toRemove.toString()
												+", item="+iter.toString());
									} else {
										LogFactory.get().i(DownloadService.class, "remove saved at: "+toRemove.toString()
												+", id="+iter.getId());
									}
								}
							}
						}
					}
					itemsToRemoveFiles.clear();
				}
			}
			
			/**
			 * One download pass: delete pending files, download the first unfinished item, apply
			 * the outcome to the queue, then either finish the threads on stop or post the next
			 * pass.
			 */
			private void runProcessDownloadMaster() {
				removeCanceledFiles();
				
				boolean needLoop=false;
				
				DownloadItem itemToProcess=getFirstNotDownloadedItem();
				setCurrent(itemToProcess);				
				if(itemToProcess != null) {
					Pair<Integer,String> result= tryDownloadWithAbilityToCancel(
							cancelCurrent,
							itemToProcess);
					// Each processed item leads to another pass; the chain ends when no unfinished
					// item remains, until a later add or remove posts a new pass.
					needLoop=true;
					
					
					switch (result.getLeftValue()) {
					
						case DW_COMPLETE:	
							// Uses the variant without request id, so the completion reply carries
							// request 0.
							notifyDownloadsChanged(NOTIFY_COMPLETE, itemToProcess.getId());
							synchronized (this) {
								itemToProcess.setDownloadComplete(true);
								saveData();								
							}
							setCurrent(null);
							break;
						case DW_CANCELED:
							// a stop keeps the item queued for the next start
							if(needStop) {
								setCurrent(null);
								break;
							}
							// A cancel without a stop came from removeItemById, so the item is
							// dropped; it may already be gone from the queue, and then nothing is
							// saved.
							notifyDownloadsChanged(DownloadService.NOTIFY_CANCELED, itemToProcess.getId());
							synchronized (this) {
								DownloadItem removedItem=
										downloadMaster.removeItemWithId(itemToProcess.getId());
								if(removedItem!=null) saveData();																
							
							}
							
							// Cleared only here and in finishDownloadThread, so the next item is
							// not cancelled at once.
							cancelCurrent.clear();
							setCurrent(null);
																
							break;
							
						case DW_ERROR:
							// Download errors are sent without a request id.
							sendError(result.getRightValue(), 0, false);						
							
							synchronized (this) {	
								// A failed item leaves the queue; its flags are set only if it was
								// still there, and the save stores the queue without it.
								DownloadItem removedItem=downloadMaster.removeItemWithId(itemToProcess.getId());
								if(removedItem!=null) {
									itemToProcess.setDownloadComplete(true);
									itemToProcess.setHasDownloadErrors(true);
									saveData();
								}
								
							}
							
							
								
							setCurrent(null);
							break;
							
							default:
								
					}				
				
				}

				// Checked after the download returns, so a stop ends the threads only once the
				// running download was cancelled or finished; pending file deletions run first.
				if (needStop){
					needLoop=false;
					removeCanceledFiles();
					finishDownloadThread();
				}

				if (needLoop)
					callProcessDownloadMaster();
		}	 
		
			/**
			 * Returns a readable name of the service status.
			 */
			public static String resolverServiceStatus(int status) {
			String result;
				// STATUS_SERVICE_FATAL has no case here, so 3 yields "Unknown (3)".
				switch (status) {
					case STATUS_SERVICE_INVAILED:
						result="Invaled";
						break;
					case STATUS_SERVICE_STARTED:
						result="Started";
						break;
					case STATUS_SERVICE_RUNING:
						result="Running";
						break;
					
					case  STATUS_SERVICE_STOPPED:
						result="Stopped";
						break;
					default:
						result="Unknown ("+ status +")";
						break;
				}
			return result;
			}
			
			
			/**
			 * Turns a fatal error code into user text from the app's string resources; any other
			 * code, ERROR_UNKNOWN included, maps to the unknown-error text.
			 */
			public static String resloverServiceError(int errorCode, Context context) {
				String result;
				
				switch (errorCode) {
				case ERROR_START_UNAVALABLE_STORE_DATA_DIRECTORY:
					result=context.getString(R.string.downloads_error_sd_card_unavalable);
					break;

				default:
					result=context.getString(R.string.downloads_error_unknown);
					break;
				}
				
				return result;
			}
}

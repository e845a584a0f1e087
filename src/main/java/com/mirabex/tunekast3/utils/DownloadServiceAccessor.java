/*
 * Bridges callers to the injected DownloadManager and relays download change broadcasts to
 * registered listeners. Queries and mutations are forwarded directly, each tagged with a fresh
 * request id from a shared counter. Broadcasts with the fixed action are reposted to a main-looper
 * handler, decoded from their "type" extra, and each event is posted onto every listener's own
 * handler. initialize (context 2 or 3) opens the entity, registers the receiver and clears the
 * listeners; dispose reverses this. The listener list and the counter are guarded by the instance
 * lock.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class DownloadServiceAccessor implements ObjectManager.ManagedObject {
	@Inject
	DownloadManager downloadManager;

	@Override
	public void configure(Context context, Object params) {
		// nothing -- all configuration by Injector
	}

	/**
	 * Closed flag handed to the HandlerWrapper at construction; both accessors lock the entity
	 * itself, so a flag set in dispose is seen by reads on any thread.
	 */
	private class LocalClosableEntity implements ClosableEntity {
		private boolean isStopped = false;

		@Override
		public boolean isClosed() {
			synchronized (this) {
				return isStopped;
			}
		}

		public synchronized void setClosed(boolean isClosed) {
			isStopped = isClosed;
		}
	}

	/**
	 * Source of request ids; starts at 0, and past Integer.MAX_VALUE the int increment wraps to
	 * negative values.
	 */
	private int lastRequestId = 0;
	private IntentFilter serviceResultsIntentFilter = new IntentFilter("com.mirabex.SAMPLE_STATION.actionDownloadServiceDataChanged");
	/**
	 * onReceive does no decoding itself: it posts the intent to the main-looper handlerWrapper, so
	 * doReceive and the listener fan-out run on the main thread.
	 */
	private ReceiverWithContext serviceResultsReceiver = new ReceiverWithContext() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// broadcasts are handled on the main thread
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					doReceive(context, intent);
				}
			});
		}

		private void doReceive(final Context context, final Intent intent) {
			// Repeats the filter's action check; a null intent or another action is only logged
			// and dropped.
			if (intent != null && "com.mirabex.SAMPLE_STATION.actionDownloadServiceDataChanged".equals(intent.getAction())) {
				String command = intent.getStringExtra("type");
				if (!TextUtils.isEmpty(command)) {
					if ("add".equals(command)) {
						final String itemId = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(itemId)) {
							// Iterating under the same lock as register/unregister keeps the list
							// from changing mid-loop. Callbacks are only posted, so they run later
							// on each listener's handler, and a listener removed after the post
							// still receives the event.
							synchronized (DownloadServiceAccessor.this) {
								for (final DataChangedListener listener : dataChangedListeners) {
									listener.getHandler().post(new Runnable() {
										@Override
										public void run() {
											listener.onItemAdded(itemId);
										}
									});
								}
							}
						} else {
							LogFactory.get().e(DownloadServiceAccessor.class, "(request add) item id is empty");
						}
					} else if ("remove".equals(command)) {
						final String itemId = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(itemId)) {
							synchronized (DownloadServiceAccessor.this) {
								for (final DataChangedListener listener : dataChangedListeners) {
									listener.getHandler().post(new Runnable() {
										@Override
										public void run() {
											listener.onItemRemoved(itemId);
										}
									});
								}
							}
						} else {
							LogFactory.get().e(DownloadServiceAccessor.class, "(request remove) item id is empty");
						}
					} else if ("progress".equals(command)) {

						final String itemId = intent.getStringExtra("id");
						// A missing "data" extra yields -1. The test below needs strictly more
						// than 0, so 0.5 passes but exactly 0 is dropped and logged.
						final float progress = intent.getFloatExtra("data", -1);
						if (!TextUtils.isEmpty(itemId) && progress > 0) {
							synchronized (DownloadServiceAccessor.this) {
								for (final DataChangedListener listener : dataChangedListeners) {
									listener.getHandler().post(new Runnable() {
										@Override
										public void run() {
											listener.onItemProgress(itemId, progress);
										}
									});
								}
							}
						} else {
							LogFactory.get().e(DownloadServiceAccessor.class, "(request progress) item id is empty or Progress < 0");
						}
					} else if ("complete".equals(command)) {
						final String itemId = intent.getStringExtra("id");
						if (!TextUtils.isEmpty(itemId)) {
							synchronized (DownloadServiceAccessor.this) {
								for (final DataChangedListener listener : dataChangedListeners) {
									listener.getHandler().post(new Runnable() {
										@Override
										public void run() {
											listener.onItemComplete(itemId);
										}
									});
								}
							}
						} else {
							LogFactory.get().e(DownloadServiceAccessor.class, "(request canceled) item id is empty");
						}
					} else if ("update".equals(command)) {
						final String itemId = intent.getStringExtra("id");
						// Here 0 counts as valid (>= 0); only the -1 default for a missing extra,
						// or a negative value, is rejected.
						final int bytesReady = intent.getIntExtra("data", -1);
						if (!TextUtils.isEmpty(itemId) && bytesReady >= 0) {
							synchronized (DownloadServiceAccessor.this) {
								for (final DataChangedListener listener : dataChangedListeners) {
									listener.getHandler().post(new Runnable() {
										@Override
										public void run() {
											listener.onItemUpdated(itemId, bytesReady);
										}
									});
								}
							}
						} else {
							LogFactory.get().e(DownloadServiceAccessor.class, "(request update) item id is empty or BytesReady < 0");
						}
						}else if("error".equals(command))
					{
                        // Errors are not validated: a missing code arrives as -1 and the message
                        // or additional text may be null, and listeners get them as they are.
                        final int errorCode = intent.getIntExtra("errorCode",-1);
                        final String message = intent.getStringExtra("data");
                        final String addition = intent.getStringExtra("additional");
                        synchronized (DownloadServiceAccessor.this)
                        {
                            for(final DataChangedListener listener : dataChangedListeners)
                            {
                                listener.getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {listener.onError(errorCode, message, addition);}
                                });
                            }
                        }
                    }
					else
					{	
						LogFactory.get().e(DownloadServiceAccessor.class, "(request unknown) ununown command = " + command);
					}
					
				} else {
					LogFactory.get().e(DownloadServiceAccessor.class, "(request) empty command");
				}
			} else {
				if (intent == null) {
					LogFactory.get().e(DownloadServiceAccessor.class, "intent is null");
				} else {
					LogFactory.get().e(DownloadServiceAccessor.class, "Wrong Action=" + intent.getAction());
				}
			}
		}
	};

	/**
	 * Post-increment hands out the current value, so the first request gets 0, the next 1.
	 */
	private synchronized int getRequestId() {
		return lastRequestId++;
	}

	private LocalClosableEntity entity = new LocalClosableEntity();
	private HandlerWrapper handlerWrapper;
	private boolean initialized = false;

	public interface DataChangedListener {
		void onItemAdded(String id);

		void onItemRemoved(String id);

		void onItemUpdated(String id, int bytesReady);

		void onItemComplete(String id);

		void onItemProgress(String id, float progress);

		void onError(int errorCode,String errorMessage,String additional);

		HandlerWrapper getHandler();
	}

	public interface ServiceErrorListener {
		void onFatal(int errorCode,String errorMessage,String additional);
	}

	@Inject
	public DownloadServiceAccessor(Context context) {
		// The handler is bound to the main looper whatever thread builds this object, and the
		// entity is marked open before the wrapper receives it.
		Handler handler = new Handler(Looper.getMainLooper());
		entity.setClosed(false);
		handlerWrapper = new HandlerWrapper(context, handler, entity);
	}



	@Override
	public void initialize(Context context, int initContext) {
		// Any other context value leaves the object uninitialized with no receiver. Listeners
		// registered before this call are discarded by the clear. The receiver is registered on
		// the application context.
		if (initContext == 3 || initContext == 2) {
			entity.setClosed(false);
			serviceResultsReceiver.registerReceiver(context.getApplicationContext(), serviceResultsIntentFilter);
			dataChangedListeners.clear();
			initialized = true;
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void dispose() {
		initialized = false;
		entity.setClosed(true);
		dataChangedListeners.clear();
		serviceResultsReceiver.unregisterReceiver();
	}

	private ArrayList<DataChangedListener> dataChangedListeners = new ArrayList<DataChangedListener>();

	/**
	 * Each forwarding call below takes a new id from getRequestId, so even a repeated identical
	 * query carries a distinct id.
	 */
	public DownloadItem getOne(String id) {
		return downloadManager.getOne(id, getRequestId());

	}

	public List<DownloadItem> getAll() {
		return downloadManager.getAll(getRequestId());
	}

	public void removeItem(String id) {
		downloadManager.removeItem(id, getRequestId());
	}

	public void addItem(DownloadItem item) {
		downloadManager.addItem(item, getRequestId());
	}

	/**
	 * No duplicate check: a listener added twice gets every event twice.
	 */
	public synchronized void registerListener(DataChangedListener listener) {
		dataChangedListeners.add(listener);
	}

	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice needs two
	 * calls to stop all events.
	 */
	public synchronized void unregisterListener(DataChangedListener listener) {
		dataChangedListeners.remove(listener);
	}

	@Override
	public int getName() {
		return 3;
	}
}

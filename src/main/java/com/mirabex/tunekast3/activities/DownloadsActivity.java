/*
 * Shows the user's downloaded episodes in a searchable list, with an edit mode for deleting them
 * and an ad banner handled by the base activity. The item list comes from the injected download
 * accessor. It is kept as a master list plus a filtered copy that the adapter draws. Typing in the
 * search box restarts a 400 ms timer, and the filter is then applied on the activity's handler.
 * Removals can come from a delete confirmation or from the accessor's removal callback; both take
 * the item out of the two lists by id. onResume reloads everything and reapplies any search text
 * still in the box.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.norvazo.cache.atlas.AtlasCache;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class DownloadsActivity extends BaseAdActivity {
	/**
	 * Created again on every data load by initializeListView; null until the first load.
	 */
	private ArrayAdapter<DownloadItem> listAdapter;
	@Inject
	private DownloadServiceAccessor accessor;
	/**
	 * The full list as last returned by accessor.getAll(); filtering reads from it and never adds
	 * to it.
	 */
	private List<DownloadItem> masterItems;
	/**
	 * The rows the adapter draws. initializeListView replaces this list on every reload, so a
	 * reference to an older list is not updated.
	 */
	private List<DownloadItem> filteredItems;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so removal callbacks only reach a live
	 * activity.
	 */
	private CustomDataChangedListener listener = new CustomDataChangedListener();
	@InjectView(R.id.downloads_listview)
	private ListView listVIew;
	@InjectView(R.id.header_back_button)
	private Button buttonBack;
	@InjectView(R.id.downloads_header_button_edit)
	private Button buttonEdit;
	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;
	@InjectView(R.id.downloads_search_edit)
	private EditText editTextSearch;
	@InjectView(R.id.downloads_ic_search)
	private ImageView imageViewSearch;
	@InjectView(R.id.downloads_search_cancel)
	private Button buttonCancelSearch;
	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;
	/**
	 * True while delete areas are shown; getView reads it for every row, and item clicks are
	 * ignored while it is set.
	 */
	private boolean isEdit;
	private InputMethodManager inputMethodManager;
	@Inject
	@Named("podcasts_playlist")
	private AtlasCache atlasCache;
	/**
	 * Holds at most one pending search; each keystroke cancels the previous timer, so only the
	 * last text typed within SEARCH_DELAY ms is applied.
	 */
	private Timer searchTimer;
	private static final long SEARCH_DELAY = 400;
	/**
	 * The last filter applied. Compared case-insensitively with new text so that an unchanged
	 * filter does not rebuild the list.
	 */
	private String currentFilter = "";
	/**
	 * Number of retries after the first failed image load for one row binding, giving up to four
	 * attempts in total.
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_activity);
		accessor.registerListener(listener);
		isEdit = false;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initializeUi();
		initializeAdBanner();
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Reads the banner's request properties stored as JSON under a fixed key in the inherited
		// preferences.
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES", AdRequestProperties.class, preferences);
	}

	private void initializeUi() {
		showIndicator(indicatorImageView);
		String title = getIntent().getStringExtra("nxt_scrn_title");
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.downloads_title);
		}
		titleTextView.setText(title);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Builds the lists and adapter from the accessor's current data before the search
		// listeners below can apply a filter.
		receveAllData(accessor.getAll());
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEdit(!isEdit);
			}
		});
		buttonCancelSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops any typing-triggered search still pending, so it cannot reapply old text
				// after the reset.
				cancelSearchTimer();
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						// The filter is cleared before the text. setText("") fires
						// afterTextChanged, which schedules a search for the empty text. That
						// later call finds currentFilter already empty, so it does nothing.
						applySearchFiler("");
						editTextSearch.setText("");
						editTextSearch.setFocusable(false);
						editTextSearch.setFocusableInTouchMode(false);
						inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
						buttonCancelSearch.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageViewSearch.getLayoutParams();
						int leftMargin = params.leftMargin;
						// Fresh params are built because rules added to existing RelativeLayout
						// params accumulate. Starting over drops ALIGN_PARENT_LEFT and
						// CENTER_VERTICAL so CENTER_IN_PARENT takes effect, while the left margin
						// is carried over.
						params = new RelativeLayout.LayoutParams(params.width, params.height);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						params.leftMargin = leftMargin;
						imageViewSearch.setLayoutParams(params);
					}
				});
			}
		});
		editTextSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is made unfocusable when a search is cancelled. So the first tap only
				// switches it into typing mode: keyboard, cancel button, and the icon moved to the
				// left edge. Later taps on a focusable field do nothing here.
				if (!v.isFocusable()) {
					v.setFocusable(true);
					v.setFocusableInTouchMode(true);
					v.requestFocus();
					inputMethodManager.showSoftInput(v, 0);
					buttonCancelSearch.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageViewSearch.getLayoutParams();
					int leftMargin = params.leftMargin;
					params = new RelativeLayout.LayoutParams(params.width, params.height);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.leftMargin = leftMargin;
					imageViewSearch.setLayoutParams(params);
				}
			}
		});
		editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Called for every edit, including programmatic setText; the actual filtering is
				// deferred to startSearchTimer.
				startSearchTimer();
			}
		});
	}

	private void cancelSearchTimer() {
		if (searchTimer != null) {
			searchTimer.cancel();
			searchTimer = null;
		}
	}

	private void startSearchTimer() {
		// Cancels the previous timer so rapid typing results in one filter pass only.
		cancelSearchTimer();
		searchTimer = new Timer();
		searchTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so reading the EditText and updating
				// the adapter is posted back through handlerWrapper.
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						String filter = editTextSearch.getText().toString();
						applySearchFiler(filter);
					}
				});
			}
		}, SEARCH_DELAY);
	}

	private void setEdit(boolean editing) {
		// Acts only on a real change. notifyDataSetChanged makes getView redraw every row with or
		// without its delete area.
		if (editing != isEdit) {
			isEdit = editing;
			if (isEdit) {
				buttonEdit.setText(R.string.string_done);
			} else {
				buttonEdit.setText(R.string.string_edit);
			}
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	private synchronized void applySearchFiler(String filter) {
		// needClear means an empty filter should restore the full list; needApply means the list
		// must actually be rebuilt.
		boolean needClear;
		boolean needApply;
		if (TextUtils.isEmpty(filter)) {
			needClear = true;
			// An empty filter when none was active is a no-op. For example, the call made after
			// cancelling when currentFilter is already "".
			if (TextUtils.isEmpty(currentFilter)) {
				needApply = false;
			} else {
				needApply = true;
			}
		} else {
			needClear = false;
			// Case-insensitive, so changing "Jazz" to "jazz" skips the rebuild. currentFilter
			// still becomes "jazz".
			if (filter.equalsIgnoreCase(currentFilter)) {
				needApply = false;
			} else {
				needApply = true;
			}
		}
		currentFilter = filter;
		if (needApply) {
			filteredItems.clear();
			if (needClear) {
				filteredItems.addAll(masterItems);
			} else {
				// The search text is matched literally, ignoring case
				Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
				// Fields are checked in order: episode title, episode description, podcast name,
				// podcast description. The else-if chain stops at the first hit, so each item is
				// added at most once. Empty fields are skipped.
				for (DownloadItem downloadItem : masterItems) {
					if (!TextUtils.isEmpty(downloadItem.getEpisode().getEpisodeTitle()) && pattern.matcher(downloadItem.getEpisode().getEpisodeTitle()).find()) {
						filteredItems.add(downloadItem);
					} else if (!TextUtils.isEmpty(downloadItem.getEpisode().getEpisodeDescription()) && pattern.matcher(downloadItem.getEpisode().getEpisodeDescription()).find()) {
						filteredItems.add(downloadItem);
					} else if (!TextUtils.isEmpty(downloadItem.getPodcastName()) && pattern.matcher(downloadItem.getPodcastName()).find()) {
						filteredItems.add(downloadItem);
					} else if (!TextUtils.isEmpty(downloadItem.getPodcastDescription()) && pattern.matcher(downloadItem.getPodcastDescription()).find()) {
						filteredItems.add(downloadItem);
					}
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}

	private void receveAllData(List<DownloadItem> data) {
		// The list is taken as returned by the accessor, and initializeListView derives a new
		// filtered list and adapter from it.
		masterItems = data;
		initializeListView();
		hideIndicator(indicatorImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Always leaves edit mode on return, so delete areas are hidden until the user taps edit
		// again.
		setEdit(false);
		showIndicator(indicatorImageView);
		// Reloads data that may have changed while the activity was hidden. This resets
		// filteredItems to the full list.
		receveAllData(accessor.getAll());
		String filter = editTextSearch.getText().toString();
		if (!TextUtils.isEmpty(filter)) {
			// After the reload, currentFilter still holds the old text. applySearchFiler would
			// then see an equal filter and skip the rebuild, leaving the full list shown, so it is
			// cleared first.
			currentFilter = "";
			applySearchFiler(filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		accessor.unregisterListener(listener);
		// Prevents a pending search from posting work after the activity is gone.
		cancelSearchTimer();
		super.onDestroy();
	}

	private class CustomListAdapter extends ArrayAdapter<DownloadItem> {

		private int imageWidth;
		/**
		 * Seeded from the clock. It supplies the per-binding tokens that loadImage stores on each
		 * ImageView.
		 */
		private Random random = new Random(System.currentTimeMillis());

		public CustomListAdapter(Context context, int resource, int textViewResourceId, List<DownloadItem> objects, int imageWidth) {
			super(context, resource, textViewResourceId, objects);
			this.imageWidth = imageWidth;
		}

		private void loadImage(final DownloadItem downloadItem, final ImageView imageView, final Integer width, final Integer height) {
			// Rows are recycled, so one ImageView can be rebound before an earlier load finishes.
			// The token tagged here is compared in the callback, and a result carrying an older
			// token is dropped.
			final long randomNumber = random.nextLong();
			imageView.setTag(R.id.random_number, randomNumber);
			imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
			internalLoadImage(downloadItem, imageView, width, height, randomNumber);
		}

		private void internalLoadImage(final DownloadItem downloadItem, final ImageView imageView, final Integer width, final Integer height, final long randomNumber) {
			// Height is passed through as given; getView passes null. The callback is delivered on
			// handlerWrapper's handler, so it can touch the view directly.
			atlasCache.loadOrGetDrawable(downloadItem.getPodcastImgUrl(), null, downloadItem.getPodcastImgMd5(), width, height, true, null, new AtlasCache.LoadDrawableCallback() {
				@Override
				public void loaded(Drawable drawable, Object context) {
					if (imageView.getTag(R.id.random_number) instanceof Long) {
						long localRandomNumber = (Long) imageView.getTag(R.id.random_number);
						if (localRandomNumber == randomNumber) {
							if (drawable != null) {
								imageView.setImageDrawable(drawable);
							} else {
								LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
								boolean canRetry = false;
								// Retry trace starting at 3: a failure stores 2 and retries after
								// 500 ms, then 1, then 0. A failure seen with 0 stops, so there
								// are four attempts at most.
								if (imageView.getTag(R.id.left_tries) instanceof Integer) {
									int leftTries = (Integer) imageView.getTag(R.id.left_tries);
									if (leftTries <= 0) {
										LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
									} else {
										imageView.setTag(R.id.left_tries, leftTries - 1);
										LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
										canRetry = true;
									}
								} else {
									// If the tag is missing, it is set to 0, so exactly one more
									// attempt is made.
									LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
									imageView.setTag(R.id.left_tries, 0);
									canRetry = true;
								}
								if (canRetry) {
									DownloadsActivity.this.handlerWrapper.postDelayed(new Runnable() {
										@Override
										public void run() {
											// Reuses the same token, so the retry is still dropped
											// if the view has been rebound meanwhile.
											internalLoadImage(downloadItem, imageView, width, height, randomNumber);
										}
									}, 500);
								}
							}
						}
					}
				}
			}, handlerWrapper.getHandler());
		}

		private void refreshImageBackground(final DownloadItem downloadItem, final ImageView imageView) {
			// Clears the recycled view's old picture so it is not shown while the new image loads.
			imageView.setImageDrawable(null);
		}

		private void removeItem(DownloadItem downloadItem) {
			// Asks the accessor to remove the download, then drops the item from both local lists
			// by id. If the accessor also reports the removal through onItemRemoved, that lookup
			// finds nothing and returns null, so it removes nothing twice.
			accessor.removeItem(downloadItem.getId());
			removeItemWithId(masterItems, downloadItem.getId());
			removeItemWithId(filteredItems, downloadItem.getId());
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.podcast_downloads_item, null);
				VerticalViewAdapter.disableDrawingCaches(view);
			} else {
				view = convertView;
			}
			// Reads filteredItems directly. It is the same list passed to the adapter's
			// constructor, so positions match.
			final DownloadItem downloadItem = filteredItems.get(position);
			final ImageView podcastImageView = (ImageView) view.findViewById(R.id.podcast_imageview);
			refreshImageBackground(downloadItem, podcastImageView);
			TextView lineName = (TextView) view.findViewById(R.id.podcast_title_textview);
			AutoEllipsizedTextView lineDescription = (AutoEllipsizedTextView) view.findViewById(R.id.podcast_desc_textview);
			TextView lineEpisodeName = (TextView) view.findViewById(R.id.episode_title_textview);
			loadImage(downloadItem, podcastImageView, imageWidth, null);
			lineName.setText(downloadItem.getPodcastName());
			lineDescription.setTextWithEllipsizing(downloadItem.getPodcastDescription());
			lineEpisodeName.setText(downloadItem.getEpisode().getEpisodeTitle());
			FrameLayout podcastImageLayout = (FrameLayout) view.findViewById(R.id.podcast_image_frame_layout);
			RelativeLayout downloadsDeleteArea = (RelativeLayout) view.findViewById(R.id.download_accept_delete_area);
			downloadsDeleteArea.setOnClickListener(removeItemListener);
			// The row's delete area carries its item as a tag so that the single shared
			// removeItemListener knows what to delete.
			downloadsDeleteArea.setTag(R.id.tag_downloads_item, downloadItem);
			RelativeLayout.LayoutParams properties = (RelativeLayout.LayoutParams) podcastImageLayout.getLayoutParams();
			if (isEdit) {
				// In edit mode the image is shifted left by half its width
				properties.leftMargin = -properties.width / 2;
				downloadsDeleteArea.setVisibility(View.VISIBLE);
				buttonEdit.setText(R.string.string_done);
			} else {
				properties.leftMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
				downloadsDeleteArea.setVisibility(View.GONE);
				buttonEdit.setText(R.string.string_edit);
			}
			return view;
		}

		private View.OnClickListener removeItemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only views tagged in getView with a DownloadItem open the dialog. Removal
				// happens only when the positive button is pressed.
				if (v.getTag(R.id.tag_downloads_item) != null && v.getTag(R.id.tag_downloads_item) instanceof DownloadItem) {
					final DownloadItem itemForRemove = (DownloadItem) v.getTag(R.id.tag_downloads_item);
					AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsActivity.this);
					builder.setTitle(R.string.downloads_activity_remove_title);
					builder.setMessage(String.format(getString(R.string.downloads_activity_remove_message), itemForRemove.getEpisode().getEpisodeTitle()));
					builder.setPositiveButton(R.string.yes_button_small, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeItem(itemForRemove);
						}
					});
					builder.setNegativeButton(R.string.no_button_small, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		};
	}

	private void initializeListView() {
		int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);
		// A new list is built on each load. It starts as a full copy of masterItems, which means
		// no filter is active, whatever currentFilter says.
		filteredItems = new ArrayList<DownloadItem>();
		filteredItems.addAll(masterItems);
		listAdapter = new CustomListAdapter(this, R.layout.podcast_show, 0, filteredItems, imageWidth);
		listVIew.setScrollingCacheEnabled(false);
		listVIew.setAdapter(listAdapter);
		listVIew.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!isEdit) {
					// Ignores positions outside the current filtered list, and does nothing at all
					// while in edit mode.
					if (position >= 0 && position < filteredItems.size()) {
						DownloadItem downloadItem = filteredItems.get(position);
						if (downloadItem != null && downloadItem.getEpisode() != null) {
							Intent activityIntent = new Intent();
							activityIntent.setClass(DownloadsActivity.this, EpisodeActivity.class);
							activityIntent.setPackage(getPackageName());
							// The episode screen receives a downloads flag and the item serialized
							// to JSON, keyed by the DownloadItem class's simple name.
							activityIntent.putExtra("EXTRA_USE_DOWNLOADS", true);
							String json = downloadItem.getJson().toString();
							activityIntent.putExtra(DownloadItem.class.getSimpleName(), json);
							MirabexAppUtils.openActivity(DownloadsActivity.this, EpisodeActivity.class, activityIntent);
						} else {
							CustomToast.showToast(DownloadsActivity.this, "This Episode was removed");
						}
					}
				}
			}
		});
	}

	private class CustomDataChangedListener implements DownloadServiceAccessor.DataChangedListener {

		@Override
		public HandlerWrapper getHandler() {
			// The accessor gets the activity's handler wrapper through this method.
			return DownloadsActivity.this.handlerWrapper;
		}

		@Override
		public void onItemAdded(String itemId) {
			LogFactory.get().i(DownloadsActivity.class, "added item id=" + itemId);
		}

		@Override
		public void onItemRemoved(String itemId) {
			final String toRemove = itemId;
			// The list change is posted to handlerWrapper, so the lists and adapter are changed on
			// that handler and not directly in the callback.
			DownloadsActivity.this.handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					removeItemWithId(masterItems, toRemove);
					removeItemWithId(filteredItems, toRemove);
					listAdapter.notifyDataSetChanged();
				}
			});			
			LogFactory.get().i(DownloadsActivity.class, "removed item id=" + itemId);
		}

		@Override
		public void onItemProgress(String itemId, float value) {
		}

		@Override
		public void onItemUpdated(String itemId, int bytes) {
			LogFactory.get().i(DownloadsActivity.class, "updated item id=" + itemId);
		}

		@Override
		public void onError(int errorCode, String message, String addition) {
		}

		@Override
		public void onItemComplete(String itemId) {
			LogFactory.get().i(DownloadsActivity.class, "complete item id=" + itemId);
		}
	}

	/**
	 * Linear scan returning the first index whose id equals the given one. Returns -1 for a null
	 * id or when no item matches.
	 */
	public int getItemIndexById(List<DownloadItem> items, String id) {
		if (id != null) {
			for (int i = 0; i < items.size(); i++) {
				if (id.equals(items.get(i).getId())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Removes only the first item with that id and returns it, or returns null and leaves the list
	 * unchanged when there is none.
	 */
	public DownloadItem removeItemWithId(List<DownloadItem> items, String id) {
		int index = getItemIndexById(items, id);
		if (index >= 0) {
			return items.remove(index);
		} else {
			return null;
		}
	}
}

/*
 * Adapts a list of BlockLine rows into list rows. Each distinct pair of content type and element
 * count gets its own small integer view type. A recycled row view is reused only when its stored
 * type matches the row's type. Calls to notifyDataSetChanged are batched: they set a flag, and a
 * one-second Timer posts the real refresh through the activity's handler, hiding ad views while it
 * runs. resume and pause start and stop that timer. getItem returns a placeholder line for
 * out-of-range positions, so getItemViewType and getView still get a row to work with.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.norvazo.logging.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {
	/**
	 * Passed to each block's createView whenever getView has to build a new row view.
	 */
	private VerticalViewFactory viewFactory;
	/**
	 * Null when no refresh timer is running; notifyDataSetChanged starts a timer only in that
	 * case.
	 */
	private Timer updateTimer;
	/**
	 * Set by notifyDataSetChanged and consumed by the timer task, so several calls within one tick
	 * lead to a single refresh.
	 */
	private volatile boolean needUpdate = false;
    /**
     * Returned by getItem for any position outside 0..getCount()-1.
     */
    private BlockLine errorFakeBlockLine;
    /**
     * Taken from the activity. The refresh is posted through it instead of running on the Timer's
     * own thread.
     */
    private HandlerWrapper handlerWrapper;
    /**
     * Its descendants are walked during each refresh to hide and then show ad views.
     */
    private ListView listView;

    public static final int TAG_ITEM = 0;
    public static final int TAG_VIEW_BLOCK = 1;

    /**
     * Resource-id key under which getView stores a row view's local view type, so later calls can
     * tell whether a recycled view fits.
     */
    public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
    public static final int INVALID_LOCAL_ITEM_TYPE = -1;

    /**
     * Next local type to hand out. Types are numbered 0, 1, 2, … in order of first appearance.
     */
    private int lastLocalType = 0;

    /**
     * Reusable lookup key, overwritten for every row in updateViewTypesCount. Only copies of it
     * are stored in the map.
     */
    private ShortPair pair = new ShortPair();
    /**
     * Maps a (content type, elements in view) pair to its local view type. Its size is what
     * getViewTypeCount reports.
     */
    private HashMap<ShortPair, Integer> itemTypes;

	/**
	 * Mutable pair of shorts used as a HashMap key. The int overloads narrow by cast, so
	 * out-of-range values wrap; for example, 65537 becomes 1.
	 */
	@SuppressWarnings("unused")
	public static class ShortPair {
        public ShortPair(int key, int value) {
            this.key = (short)key;
            this.value = (short)value;
        }
        public void set(short key, short value) {
            this.key = key;
            this.value = value;
        }
        public void set(int key, int value) {
            this.key = (short)key;
            this.value = (short)value;
        }
	    public ShortPair() {
            this.key = 0;
            this.value = 0;
        }
        public int getKey() {
			return key;
		}
		public void setKey(int key) {
			this.key = (short)key;
		}
		public int getValue() {
			return value;
		}
		public void setValue(int value) {
			this.value = (short)value;
		}
		private short key;
		private short value;
		public String toString() {
			return "{ key : " + key + ", value : " + value + " }";
		}
		/**
		 * For a short key, key >> 16 is 0 when the key is non-negative and -1 when it is negative.
		 * Key 5 with value 3 hashes to 3, and key -2 with value 3 hashes to 2.
		 */
		public int hashCode() {
			return (key >> 16) + value;
		}
		/**
		 * Null and non-ShortPair arguments fall through to Object identity equality. Two pairs are
		 * equal when both their keys and their values match.
		 */
		public boolean equals(Object o) {
			if ((o == null) || !(o instanceof ShortPair)) {
				return super.equals(o);
			}
			ShortPair check = (ShortPair) o;
			return (check.getKey() == getKey()) && (check.getValue() == getValue());
		}
	}

	
	/**
	 * The type map is created before updateViewTypesCount runs, so every initial row has a local
	 * id before the list asks for view types.
	 */
	public VerticalViewAdapter(MainActivity context,int resource, List<BlockLine> objects, VerticalViewFactory viewFactory, BlockLine errorFakeBlockLine, ListView listView) {
		super(context, resource, objects);
		this.handlerWrapper =  context.getHandler();
		this.viewFactory = viewFactory;
        this.itemTypes = new HashMap<ShortPair, Integer>();
        this.errorFakeBlockLine = errorFakeBlockLine;
        this.listView = listView;
        updateViewTypesCount();
	}

	/**
	 * Does not notify the list directly. It only marks a refresh as pending and starts the timer
	 * if none is running, including while paused.
	 */
	public void notifyDataSetChanged() {
        needUpdate = true;
		if (updateTimer == null) startUpdateTimer();
	}
	/**
	 * Cancelling first keeps at most one timer alive. The task first runs after 1000 ms and then
	 * every 1000 ms, so refreshes happen at most about once per second.
	 */
	private void startUpdateTimer() {
		cancelUpdateTimer();
		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The flag is volatile: it is read and cleared on the timer thread, while writers
				// run elsewhere; a set between the read and the clear is shown by the refresh
				// posted after it.
				if (needUpdate) {
					needUpdate = false;
					// The adapter notification and the visibility changes run from the handler,
					// not from the Timer thread.
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							update(listView, View.INVISIBLE);
							// Calls the ArrayAdapter method directly. Calling this class's own
							// override here would only set the flag again and never notify the
							// list.
							VerticalViewAdapter.super.notifyDataSetChanged();
							update(listView, View.VISIBLE);
						}


                        // Depth-first walk: ad views get the new visibility and are not searched
                        // further, while other ViewGroups are searched recursively.
                        void update(ViewGroup viewGroup, int visibility){
                            for(int iView=0; iView<viewGroup.getChildCount(); ++iView){
                                View view = viewGroup.getChildAt(iView);
                                if(view instanceof AdMarvelView){
                                    view.setVisibility(visibility);
                                }else if(view instanceof ViewGroup) {
                                    update((ViewGroup) view, visibility);
                                }
                            }
                        }
					});
				}
			}
		}, 1000, 1000);
	}

	/**
	 * Clearing the field lets a later notifyDataSetChanged or resume start a fresh timer.
	 */
	private void cancelUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}
	/**
	 * Always restarts the timer. A refresh left pending from before pause runs on the first tick
	 * after resume.
	 */
	public void resume() {
		startUpdateTimer();
	}
	
	public void pause() {
		cancelUpdateTimer();
	}
	
	/**
	 * Gives each row a local type for its (content type, elements in view) pair. For example, rows
	 * with pairs (1,2), (3,1), (1,2) get types 0, 1, 0, and the map then holds two entries.
	 * Entries are never removed, so the type count only grows.
	 */
	public synchronized void updateViewTypesCount() {
		for (int i = 0; i < this.getCount(); i++) {
			BlockLine item = this.getItem(i);

            pair.key = item.getViewContentType();
            pair.value = item.getElementsInView();

            Integer localType = itemTypes.get(pair);
            if(localType == null){
                // Add new type
                localType = lastLocalType;
                // Stores a fresh copy, because the shared pair is overwritten for the next row.
                itemTypes.put( new ShortPair(pair.key,pair.value), localType );
                lastLocalType++;
            }

            item.setLocalViewId( localType);
		}
	}
	@Override
	public int getViewTypeCount() {
		// Null check covers calls made from the superclass constructor, before the map is
		// assigned. A list view needs at least one type, even for an empty list.
		return itemTypes != null ? Math.max(itemTypes.size(), 1) : 1;
	}

    /**
     * Out-of-range positions yield the placeholder line instead of throwing. With a count of 5,
     * position 5 returns errorFakeBlockLine.
     */
    @Override
    public BlockLine getItem(int position) {
        if( position < this.getCount() && position>=0 )
            return super.getItem(position);
        else{
            return errorFakeBlockLine;
        }
    }

    /**
     * Returns the local id set by updateViewTypesCount. ListView expects it to lie within
     * 0..getViewTypeCount()-1.
     */
    @Override
	public int getItemViewType(int position) {
		BlockLine block = this.getItem(position);
        return block.getLocalViewId();
	}

	/**
	 * Reuses convertView only when its TAG_LOCAL_ID tag equals the row's local id. Otherwise the
	 * row's block builds a new view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Only logs the problem; getItem then supplies the placeholder line.
        if(position >= this.getCount()){
            LogFactory.get().e(VerticalViewAdapter.class, "GetView Index is out of bound! Get view pos="+position+", count="+this.getCount());
        }

        boolean needCreate = false;

		BlockLine block = this.getItem(position);
        if(convertView == null){
            LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
            needCreate = true;
        }else{
            // view not null
            // compare blocks

            Integer localId = (Integer)convertView.getTag(TAG_LOCAL_ID);
            // A view with no tag cannot be matched to a type, so a new view is built.
            if(localId ==null || !(localId instanceof Integer)){
                LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
                needCreate = true;
            }else{
                int localID = localId;
                // A different local type means a different layout, so the recycled view is not
                // used.
                if(block.getLocalViewId() != localID ){
                    needCreate = true;
                    LogFactory.get().i(VerticalViewAdapter.class, "Have view and id, but not equals: view="+localID+", line="+block.getLocalViewId());
                }else{
                    LogFactory.get().i(VerticalViewAdapter.class, "View and line are equals: view="+localID+", line="+block.getLocalViewId());
                }
            }
        }
		
        VerticalItemView result = null;
        if(needCreate){
            // The block builds its own view through the factory, and drawing caches are then
            // switched off across the whole new tree.
            result = block.getBlock().createView(viewFactory, block);
            disableDrawingCaches(result);
            LogFactory.get().i(VerticalViewAdapter.class, "Create view = " + VerticalItemView.logViewTypes(result));
        }else{
            result = (VerticalItemView) convertView;
            LogFactory.get().i(VerticalViewAdapter.class, "Set view = " + VerticalItemView.logViewTypes(result));

            // Removes the previous row's data before setupView fills in the new row.
            result.clearBlockData();
        }

		if (result != null) {
			block.getBlock().setupView(block, result);
            // The tag is written after setup so the next getView call can match this view against
            // its row.
            result.setTag(TAG_LOCAL_ID, block.getLocalViewId());
		}
		// If createView returns null, the incoming convertView is returned unchanged, which may
		// itself be null.
		return result != null ? result : convertView;
	}

    /**
     * Recurses through every descendant, not just the top view.
     */
    public static void disableDrawingCaches(View view){
        view.setDrawingCacheEnabled(false);
        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup)view;
            for(int iChild=0; iChild<viewGroup.getChildCount(); ++iChild){
                disableDrawingCaches(viewGroup.getChildAt(iChild));
            }
        }
    }
}

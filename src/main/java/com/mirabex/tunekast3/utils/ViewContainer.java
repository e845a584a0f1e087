package com.mirabex.tunekast3.utils;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Looks up the views under one root by id and keeps them, so repeated updates of a player layout
 * do not search the tree again. The setters skip ids that the layout does not have. Lookups are
 * synchronized, since a player's loader thread looks its views up while the main thread does.
 */
public class ViewContainer {

	private final View root;

	private final SparseArray<View> views = new SparseArray<View>();

	private final SparseBooleanArray touchListenerSet = new SparseBooleanArray();

	public ViewContainer(View root) {
		this.root = root;
	}

	/**
	 * @return the view with this id under the root, or null when there is none
	 */
	public synchronized View getView(int id) {
		View view = views.get(id);
		// Only views that were found are cached, so a missing id is searched again on every call.
		// A null root always yields null.
		if (view == null && root != null) {
			view = root.findViewById(id);
			if (view != null) {
				views.put(id, view);
			}
		}
		return view;
	}

	public ImageView getImageView(int id) {
		View view = getView(id);
		// A view of another type under this id yields null, the same as a missing id.
		return view instanceof ImageView ? (ImageView) view : null;
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		View view = getView(id);
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Sets the touch listener only the first time it is asked for this id; later calls keep the
	 * first listener.
	 */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		View view = getView(id);
		// The flag is set only when the view was found, so a call made before the view exists does
		// not use up the first time.
		if (view != null && !touchListenerSet.get(id)) {
			view.setOnTouchListener(listener);
			touchListenerSet.put(id, true);
		}
	}

	public void setVisibility(int id, int visibility) {
		View view = getView(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public void setText(int id, CharSequence text) {
		View view = getView(id);
		// A missing id and a view that is not a TextView are both skipped.
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}
}

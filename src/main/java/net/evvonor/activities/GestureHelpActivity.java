/*
 * Dialog that lists the gestures stored in a raw-resource gesture library, each with a rendered
 * thumbnail, title, category and notes. Tapping an entry passes its action name to the listener
 * and dismisses the dialog. onCreate builds the list and adapter, loads the library if needed, and
 * starts a GesturesLoadTask. Off the UI thread, the task walks GestureLibrarian.Gesture, fetches
 * the stored gestures for each default action, renders bitmaps into the adapter's thumbnail map,
 * and publishes entries. On the UI thread, those entries are added and re-sorted by category
 * weight, then action weight.
 */
package net.evvonor.activities;

import android.app.Dialog;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.evvonor.App;
import net.evvonor.gestures.GestureLibrarian;
import net.evvonor.license.R;

public class GestureHelpActivity extends Dialog {
	private static final String TAG = "GestureHelpDialog";
	
	/**
	 * Pixel sizes for the thumbnails, scaled through App.dpiScale once when the class loads.
	 */
	private static int THUMBNAIL_INSET = App.dpiScale(10);
	private static int THUMBNAIL_SIZE = App.dpiScale(64);
	
	/**
	 * Possible results of doInBackground: cancelled before starting, loaded, or library failed to
	 * load.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_CANCELLED = 1;
	private static final int STATUS_NOT_LOADED = 3;

	private GesturesLoadTask mTask;
	private GesturesAdapter mAdapter;

	/**
	 * Built in onCreate only while still null, so a repeated onCreate on the same dialog reuses
	 * the library object.
	 */
	private GestureLibrary sStore;
	
	public interface OnGestureSelectedListener {
		void gestureSelected(String action);
	}
	
	private OnGestureSelectedListener mListener;

	public GestureHelpActivity(Context context, OnGestureSelectedListener listener) {
		super(context);
		mListener = listener;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mAdapter.clear();
	}

	/**
	 * An unfinished earlier task is cancelled first, so two tasks do not fill the adapter at once.
	 * The background loop checks isCancelled between gestures.
	 */
	private void loadGestures() {
		if (mTask != null && mTask.getStatus() != GesturesLoadTask.Status.FINISHED) {
			mTask.cancel(true);
		}
		mTask = (GesturesLoadTask) new GesturesLoadTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.gestures_list);
		
		TextView title = (TextView) this.findViewById(R.id.GestureHelpTitle);
		title.setText(R.string.gestures_dialog_title);
		
		TextView text = (TextView) this.findViewById(R.id.GestureHelpText);
		text.setText(R.string.gestures_dialog_text);
		

		mAdapter = new GesturesAdapter(getContext());
		final ListView gestures = (ListView) findViewById(R.id.GestureHelpList);
		gestures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				final NamedGesture namedGesture = (NamedGesture) mAdapter.getItem(position);
				// The listener is called before dismiss and receives the default action name, not
				// the display title.
				mListener.gestureSelected(namedGesture.name);
				dismiss();
			}
		});
		gestures.setAdapter(mAdapter);

		if (sStore == null) {
			sStore = GestureLibraries.fromRawResource(getContext(), R.raw.gestures);
		}

		loadGestures();
	}

	/**
	 * Cached in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView subText;
		TextView category;
		TextView thumbnail;
	}

	/**
	 * name is the action passed to the listener. The two weights drive the sort order in mSorter.
	 */
	static class NamedGesture {
		Gesture gesture;
		String name;
		String title;
		String category;
		String notes;
		int categoryWeight;
		int actionWeight;
	}

	private class GesturesAdapter extends ArrayAdapter<NamedGesture> {
		/**
		 * Synchronized because addBitmap runs on the loader's background thread while getView
		 * reads on the UI thread.
		 */
		private final Map<Long, Drawable> mThumbnails = Collections.synchronizedMap(
				new HashMap<Long, Drawable>());

		private final LayoutInflater mInflater;

		public GesturesAdapter(Context context) {
			super(context, 0);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Keyed by Gesture.getID(), which getView uses to find the row's thumbnail.
		 */
		void addBitmap(Long id, Bitmap bitmap) {
			mThumbnails.put(id, new BitmapDrawable(bitmap));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gestures_item, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.GestureHelpTitle);
				holder.subText = (TextView) convertView.findViewById(R.id.GestureHelpSubText);
				holder.thumbnail = (TextView) convertView.findViewById(R.id.GestureHelpThumbnail);
				holder.category = (TextView) convertView.findViewById(R.id.GestureHelpCategoryText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			NamedGesture gesture = getItem(position);

			holder.title.setText(gesture.title);
			holder.subText.setText(gesture.notes);
			holder.category.setText(gesture.category);
			// A gesture with no entry in the map gets a null drawable here, which shows no
			// thumbnail.
			holder.thumbnail.setCompoundDrawablesWithIntrinsicBounds(
					mThumbnails.get(gesture.gesture.getID()), null, null, null);

			return convertView;
		}
	}

	private class GesturesLoadTask extends AsyncTask<Void, NamedGesture, Integer> {
		private int mThumbnailInset;
		private int mPathColor;
		private int mThumbnailSize;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. It takes the sizes and colour, then
			// empties the adapter with auto-notify off so the list starts from nothing.
			super.onPreExecute();
			mPathColor = Color.YELLOW;
			mThumbnailInset = THUMBNAIL_INSET;
			mThumbnailSize = THUMBNAIL_SIZE;

			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (isCancelled()) return STATUS_CANCELLED;

			final GestureLibrary store = sStore;

			// If the library fails to load, STATUS_NOT_LOADED is returned and the list stays
			// empty.
			if (store.load()) {
				for (net.evvonor.gestures.GestureLibrarian.Gesture eGesture : GestureLibrarian.Gesture
						.values()) {

					if (isCancelled()) {
						break;
					}
					final String name = eGesture.getDefaultAction();
					final ArrayList<Gesture> gestures = store.getGestures(name);

					if (gestures != null) {
						for (Gesture gesture : gestures) {
							Bitmap bitmap = null; 
							try{
							// If rendering runs out of memory, bitmap stays null and the entry is
							// still published.
							bitmap = gesture.toBitmap(mThumbnailSize, mThumbnailSize, mThumbnailInset,
									mPathColor);
							}catch(OutOfMemoryError e){
								e.printStackTrace();
							}
							final NamedGesture namedGesture = new NamedGesture();
							namedGesture.gesture = gesture;
							namedGesture.category = eGesture.getCategory().getTitle(getContext());
							namedGesture.title = eGesture.getTitle(getContext());
							namedGesture.name = name;
							
							namedGesture.categoryWeight = eGesture.getCategory().getWeight();
							namedGesture.actionWeight = eGesture.getWeight();

							// Notes join the direction and the mnemonic with ". ", as "<direction
							// label>: <direction>. <mnemonic>". With only a mnemonic, the notes
							// are just that text. With neither, notes stay null.
							if (eGesture.getDirection() != GestureLibrarian.UNDEFINED) {
								String directionPrompt = getContext().getResources().getString(
										R.string.gestures_direction);
								namedGesture.notes = directionPrompt + ": "
										+ getContext().getResources().getString(eGesture.getDirection());
							}
							if (eGesture.getMnemomic() != GestureLibrarian.UNDEFINED) {
								if (namedGesture.notes != null) {
									namedGesture.notes += ". ";
								} else {
									namedGesture.notes = "";
								}

								namedGesture.notes += getContext().getResources().getString(
										eGesture.getMnemomic());
							}

							// The thumbnail is stored before the entry is published, so it is in
							// the map when the row first draws.
							mAdapter.addBitmap(namedGesture.gesture.getID(), bitmap);
							publishProgress(namedGesture);
						}
					}

				}
				return STATUS_SUCCESS;
			}

			return STATUS_NOT_LOADED;
		}

		@Override
		protected void onProgressUpdate(NamedGesture... values) {
			super.onProgressUpdate(values);

			GesturesAdapter adapter = mAdapter;
			adapter.setNotifyOnChange(false);
			for (NamedGesture gesture : values) {
				adapter.add(gesture);
			}
			adapter.sort(mSorter);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Orders by categoryWeight, and by actionWeight only within the same category. For example,
	 * category 1 with action 5 sorts before category 2 with action 0. Plain comparisons are used
	 * instead of subtraction, so extreme weights cannot overflow.
	 */
	private final Comparator<NamedGesture> mSorter = new Comparator<NamedGesture>() {
		@Override
		public int compare(NamedGesture object1, NamedGesture object2) {
			int result;
			
			if (object1.categoryWeight == object2.categoryWeight){
				result = object1.actionWeight < object2.actionWeight ? -1 : object1.actionWeight > object2.actionWeight ? 1 : 0;
			} else {
				result = object1.categoryWeight < object2.categoryWeight ? -1 : object1.categoryWeight > object2.categoryWeight ? 1 : 0;
			}
			
			return result;
		}
	};
}

/*
 * Counts one extra row past the wrapped adapter while more pages may exist. Requesting a view
 * starts one background load, and its result decides whether the extra row stays.
 */
package hk.obvotix.fullmark;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 包住另一個 ListAdapter, 在最後加一行 "載入中", 顯示時在背景下載下一頁 (cacheInBackground),
 * 完成後在 UI thread 加入 (appendCachedData); cacheInBackground 回傳 false 即沒有下一頁.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final android.widget.ListAdapter wrapped;
	/**
	 * While true, getCount adds the pending row; onPostExecute sets it from the last
	 * cacheInBackground result, so once it is false no load row is counted again.
	 */
	private boolean keepOnAppending = true;
	private View pendingView = null;

	public EndlessAdapter(android.widget.ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	public android.widget.ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// For example, 20 wrapped rows with more pages to come gives 21.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// IGNORE_ITEM_VIEW_TYPE keeps the list from recycling the pending view into a data row.
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// pendingView doubles as the in-flight flag: only a call made while it is null creates the
		// view and starts an AppendTask, so repeated getView calls start no second load until
		// onPostExecute clears it.
		if (pendingView == null) {
			pendingView = getPendingView(parent);
			new AppendTask().execute();
		}
		return pendingView;
	}

	class AppendTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return cacheInBackground();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			// appendCachedData runs on the UI thread before notifyDataSetChanged, so the list
			// rereads its count only after the new rows are in.
			keepOnAppending = more;
			pendingView = null;
			appendCachedData();
			notifyDataSetChanged();
		}
	}
}

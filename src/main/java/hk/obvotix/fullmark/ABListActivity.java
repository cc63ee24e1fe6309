/*
 * Activity base whose list helpers find the layout's view with id android.R.id.list and give it an
 * adapter.
 */
package hk.obvotix.fullmark;

import android.widget.ListAdapter;
import android.widget.ListView;

public class ABListActivity extends ABActivity {

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
}

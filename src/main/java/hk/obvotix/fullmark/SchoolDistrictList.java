/*
 * Lists school districts fetched as an XML feed, and opens SchoolList with the tapped district's
 * "dcode". InitTask downloads into the temporary arrays dDcode and dName on a worker thread. On
 * the UI thread, appendRecord moves them into the lists mDcode and mName, which persist. The rows
 * come from an EndlessAdapter that wraps an ArrayAdapter of row indexes, while each row's text is
 * read from mName by position.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchoolDistrictList extends ABListActivity {
	private Activity activity;
	InitTask initTask;
	/**
	 * Static; set in doInBackground and used by ListAdapter.getView to inflate rows.
	 */
	private static LayoutInflater inflater = null;

	/**
	 * Parallel lists: index i in both, and list position i, belong to the same district.
	 */
	ArrayList<String> mDcode = new ArrayList<String>();
	ArrayList<String> mName = new ArrayList<String>();

	/**
	 * Per-download buffers. appendRecord copies them into the lists and then sets them to null.
	 */
	private String[] dDcode;
	private String[] dName;

	/**
	 * recordStart grows by each appended batch. recordCount is compared with lastCount in
	 * getPendingView.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.schooldistrictlist);

		TopBar.add(this, "SchoolDistrictList", Language.MyLocalizedString(this,
				R.string.School_Network));

		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}

	@Override
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Each <result> element becomes index i in both arrays. A result without a non-empty dcode or
	 * name leaves null there, which appendRecord turns into "". lastCount is reset to 0 first, so
	 * a failure leaves nothing to append.
	 */
	public boolean downloadXML(int recordStart, int recordCount) {
		boolean flag = false;
		lastCount = 0;
		try {
			URL url = new URL("https://api.example/"
					+ getResources().getString(R.string.app_agent_dir)
					+ "/rss/school_district.php?lang="
					+ Language.getLang(this) + "&os=android");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parse(db, url);
			doc.getDocumentElement().normalize();
			NodeList items = doc.getElementsByTagName("result");
			int total_result = items.getLength();
			lastCount = total_result;

			dDcode = new String[total_result];
			dName = new String[total_result];

			for (int i = 0; i < total_result; i++) {
				NodeList item = items.item(i).getChildNodes();

				for (int j = 0; j < item.getLength(); j++) {
					Node node = item.item(j);
					if (node.getFirstChild() == null) continue;
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("dcode")) {
						dDcode[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("name")) {
						dName[i] = node.getFirstChild().getNodeValue().trim();
					}
				}
			}
			flag = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return flag;

	}

	/**
	 * Must run on the UI thread only after a successful download, and at most once per download,
	 * since it reads the buffers it then nulls.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; i++) {
			if (dDcode[i] != null) {
				mDcode.add(dDcode[i].toString());
			} else {
				mDcode.add("");
			}

			if (dName[i] != null) {
				mName.add(dName[i].toString());
			} else {
				mName.add("");
			}
		}
		recordStart += lastCount;
		dDcode = null;
		dName = null;
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		// update the UI from Worker Thread
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		// fires if the thread get canceled
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected String doInBackground(Context... params) {
			inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			if (!downloadXML(recordStart, recordCount)) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// After a failure lastCount is still 0, so the no-record layout appears beneath the
			// dialog.
			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord)
						.setVisibility(View.VISIBLE);
			} else {

				final ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				// The wrapped adapter holds only the indexes 0 to lastCount-1; for 18 districts
				// that is [0..17]. getView draws the text from mName.
				final ArrayList<Integer> fakedata = new ArrayList<Integer>();
				if (lastCount > 0) {

					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						fakedata.add(i);
					}
				}
				final ListAdapter listAdapter = new ListAdapter(fakedata);
				setListAdapter(listAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Ignores taps on positions past the loaded districts, such as the pending
						// row.
						if (position < mDcode.size()) {
							Intent intent = new Intent(activity,
									SchoolList.class);
							Bundle bundle = new Bundle();
							bundle.putString("dcode", mDcode.get(position));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView textName;

	}

	/**
	 * Endless list adapter showing the school district names.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(SchoolDistrictList.this,
					R.layout.schooldistrictlistitem, R.id.textName, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = SchoolDistrictList.this.getLayoutInflater().inflate(
					R.layout.schooldistrictlistitem, null);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			return (row);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions inside the wrapped adapter are drawn from mName; any later position is
			// handled by EndlessAdapter.
			if (position < getWrappedAdapter().getCount()) {
				View vi = convertView;
				ViewHolder holder;

				if (convertView == null) {
					vi = inflater
							.inflate(R.layout.schooldistrictlistitem, null);
					holder = new ViewHolder();
					holder.textName = (TextView) vi.findViewById(R.id.textName);
					vi.setTag(holder);
				} else {
					holder = (ViewHolder) vi.getTag();
				}
				holder.textName.setText(mName.get(position).toString());

				Utils.adjustTextWidth(holder.textName,
						184 );

				return (vi);
			}
			return super.getView(position, convertView, parent);
		}

		@Override
		protected boolean cacheInBackground() {
			lastCount = 0;
			return (false);
		}

		@Override
		protected void appendCachedData() {
			if (lastCount > 0) {

				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				// New indexes continue from the current count: with 20 rows and a batch of 20, it
				// adds 20 to 39.
				int currentCount = a.getCount();
				for (int i = 0; i < lastCount; i++) {
					a.add(currentCount + i);
				}
			}
		}
	}

}

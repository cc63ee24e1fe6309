/*
 * Shows a paged list of articles fetched as XML for the author code passed in the launching
 * intent, and opens a tapped article in WebViewer. InitTask downloads the first page off the UI
 * thread, then on the UI thread copies it into the m-lists and installs ListAdapter, whose paging
 * hooks fetch later pages the same way. Each download fills the d-arrays and lastCount, and
 * appendRecord must then move those rows into the m-lists and advance recordStart before the next
 * download. The wrapped adapter only holds row indexes, and row text is read from mWritedate and
 * mTitle by position.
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

public class ArtList extends ABListActivity {
	private Activity activity;
	InitTask initTask;
	
	/**
	 * Static, and set inside InitTask before the adapter exists so getView can inflate rows; it is
	 * null until the first task runs.
	 */
	private static LayoutInflater inflater = null;

	/**
	 * Scratch arrays for one download, one slot per result element and sized to lastCount;
	 * appendRecord copies them out and sets them to null.
	 */
	private String dPid[];
	private String dAuthor_code[];
	private String dWritedate[];
	private String dTitle[];
	private String dLink[];

	/**
	 * Rows gathered across all pages, kept in step so index i in each list describes the same
	 * article and matches its list position.
	 */
	ArrayList<String> mPid = new ArrayList<String>();
	ArrayList<String> mAuthor_code = new ArrayList<String>();
	ArrayList<String> mWritedate = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();

	private String searchInfoAuthor_code;

	public static class ViewHolder {
		public TextView textWritedate;
		public TextView textTitle;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the screen and starts the first download; the author code from the intent extras goes
	 * into every request.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.artlist);

		TopBar.add(this, "ArtList", Language.MyLocalizedString(this, R.string.Property_News));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			searchInfoAuthor_code = extras.getString("author_code");
		}
		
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
	 * Paging state: recordStart is the offset for the next request, recordCount the page size, and
	 * lastCount the number of results in the latest download.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;

	/**
	 * Fetches one page and parses the pid, author_code, writedate, title and link children of each
	 * result element into the d-arrays. It returns true only if the whole parse finished without
	 * an exception.
	 */
	public boolean downloadXML(int start, int count) {
		int childNodeExist = 0;

		// Reset first, so a download that fails before counting results leaves zero rows for
		// callers that check lastCount.
		lastCount = 0;

		try {
			URL url = new URL("https://app.example/agent/rss/article_search.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&author_code=" + this.searchInfoAuthor_code + "&start=" + start + "&count=" + count);

			// create the factory
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// create a document builder
			DocumentBuilder builder = factory.newDocumentBuilder();
			// use the parser
			Document doc = Utils.parse(builder, url);
			doc.getDocumentElement().normalize();

			NodeList resultNode = doc.getElementsByTagName("result");
			lastCount = resultNode.getLength();

			this.dPid = new String[lastCount];
			this.dAuthor_code = new String[lastCount];
			this.dWritedate = new String[lastCount];
			this.dTitle = new String[lastCount];
			this.dLink = new String[lastCount];

			for (int i = 0; i < lastCount; ++i) {
				Node resultItem = resultNode.item(i);
				NodeList resultItemChild = resultItem.getChildNodes();

				for (int j = 0; j < resultItemChild.getLength(); ++j) {
					Node resultItemNode = resultItemChild.item(j);
					// Skips text nodes and empty elements that have no child; a field missing from
					// a result stays null in its array.
					if (resultItemNode.getFirstChild() == null) continue;

					String nodeName = resultItemNode.getNodeName();

					if (nodeName.equalsIgnoreCase("pid")) {
						this.dPid[i] = resultItemNode.getFirstChild().getNodeValue().trim();

					} else if (nodeName.equalsIgnoreCase("author_code")) {
						this.dAuthor_code[i] = resultItemNode.getFirstChild().getNodeValue().trim();

					} else if (nodeName.equalsIgnoreCase("writedate")) {
						this.dWritedate[i] = resultItemNode.getFirstChild().getNodeValue().trim();

					} else if (nodeName.equalsIgnoreCase("title")) {
						this.dTitle[i] = resultItemNode.getFirstChild().getNodeValue().trim();

					} else if (nodeName.equalsIgnoreCase("link")) {
						this.dLink[i] = resultItemNode.getFirstChild().getNodeValue().trim();
					}
				}
			}

			childNodeExist = 1;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

		if (childNodeExist == 0) {
			return false;

		} else {
			return true;
		}
	}

	/**
	 * Copies lastCount rows from the d-arrays into the m-lists, putting "" for a missing pid or
	 * writedate and "--" for a missing author code, title or link, then moves recordStart on. For
	 * example, after a first page of 20 rows recordStart becomes 20, so the next request asks for
	 * start=20.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; ++i) {
			if (this.dPid[i] != null) {
				mPid.add(this.dPid[i]);
			} else {
				mPid.add("");
			}

			if (this.dAuthor_code[i] != null) {
				mAuthor_code.add(this.dAuthor_code[i]);
			} else {
				mAuthor_code.add("--");
			}

			if (this.dWritedate[i] != null) {
				mWritedate.add(this.dWritedate[i]);
			} else {
				mWritedate.add("");
			}

			if (this.dTitle[i] != null) {
				mTitle.add(this.dTitle[i]);
			} else {
				mTitle.add("--");
			}

			if (this.dLink[i] != null) {
				mLink.add(this.dLink[i]);
			} else {
				mLink.add("--");
			}
		}

		this.recordStart += lastCount;

		this.dPid = null;
		this.dAuthor_code = null;
		this.dWritedate = null;
		this.dTitle = null;
		this.dLink = null;
	}

	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(ArtList.this, R.layout.artlistitem, R.id.textTitle, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.artlistitem, parent, false);

			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

			// Shows the loading indicator only when the last page was full, meaning 20 rows, equal
			// to recordCount; after a shorter page the pending row stays blank.
			if (lastCount == 20) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}

			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Positions below the wrapped adapter's count are real rows, and anything past that is
			// handed to EndlessAdapter's own view.
			if (position < getWrappedAdapter().getCount()) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.artlistitem, parent, false);

					holder = new ViewHolder();
					holder.textWritedate = (TextView) convertView.findViewById(R.id.textWritedate);
					holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);

					convertView.setTag(holder);

				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.textWritedate.setText(mWritedate.get(position));

				holder.textTitle.setText(mTitle.get(position));
				Utils.adjustTextSizeToFit(holder.textTitle, 280, 16, mTitle.get(position));

				return convertView;

			} else {
				return super.getView(position, convertView, parent);
			}
		}

		/**
		 * Runs the next page download and reports whether any rows came back.
		 */
		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);

			return (lastCount > 0);
		}

		/**
		 * Adds the new rows to the m-lists first, then appends their indexes to the wrapped
		 * adapter, continuing from its current count. With 20 rows shown and 20 new ones, indexes
		 * 20 to 39 are added.
		 */
		@Override
		protected void appendCachedData() {
			if (lastCount > 0) {
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();

				appendRecord();

				int index = a.getCount();
				for (int i = 0; i < lastCount; ++i) {
					a.add(index + i);
				}
			}
		}
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// Set here, before onPostExecute creates the adapter that uses it.
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (downloadXML(recordStart, recordCount) == false) {
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String msg) {
			super.onPostExecute(msg);

			// A failed download shows the connection dialog, then the rest still runs on whatever
			// lastCount holds.
			if (msg.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);

			} else {
				ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);

				// Seeds the adapter with indexes 0 to lastCount-1 for the first page, after
				// appendRecord has filled the m-lists.
				ArrayList<Integer> list = new ArrayList<Integer>();
				if (lastCount > 0) {
					appendRecord();

					for (int i = 0; i < lastCount; ++i) {
						list.add(i);
					}
				}

				setListAdapter(new ListAdapter(list));

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Ignores taps at or beyond the number of loaded articles, such as the
						// pending row at the end.
						if (position < mPid.size()) {
							Intent i = new Intent(ArtList.this, WebViewer.class);

							Bundle b = new Bundle();
							b.putString("title", mTitle.get(position));
							b.putString("link", mLink.get(position));
							b.putInt("pagewidth", 570);
							i.putExtras(b);

							startActivity(i);
						}
					}
				});
			}
		}
	}
}

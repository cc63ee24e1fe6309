/*
 * Loads a property list from a remote XML feed and shows it in a horizontal scroll strip. When the
 * view is created, the fragment hides the enlarged-image view and starts InitTask. The task's
 * worker thread fills seven parallel arrays, where index s in every array describes the s-th
 * <item> element. onPostExecute then reads the thumbnail and building arrays on the UI thread to
 * build the strip's adapter. The arrays are shared between the two threads without locking. The
 * handoff relies on AsyncTask running onPostExecute only after doInBackground has returned.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OneFragment extends Fragment {
    /**
     * One slot per <item>, all sized together in doInBackground; a slot stays null when that item
     * lacks the matching child tag.
     */
    private String[] dRef;
    private String[] dDistrict;
    private String[] dBuilding;
    private String[] dSize;
    private String[] dPrice;
    private String[] dRent;
    private String[] dThumbnail;
    private List<String> mDatas = new ArrayList<String>(
            Arrays.asList(
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg",
                    "http://imgs.listing-site.example/prop/cimg/midPhotos/2016/0/8/d/05741e53debb7c37078242bfcfea8f36.jpg"
            ));
    private Activity activity;
    private MyHorizontalScrollView mHorizontalScrollView;
    private HorizontalScrollViewAdapter mAdapter;
    private ImageView mImg;
    OneFragment.InitTask initTask;
    View rootView;
    public PropListImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_one, container, false);

        return this.rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("One Fragment");
        imageLoader = new PropListImageLoader(getContext());

        final ImageView imgBigger = (ImageView) this.rootView.findViewById(R.id.imageBigger);
        // The enlarged-image view starts hidden; nothing in this class makes it visible.
        imgBigger.setVisibility(View.GONE);


        initTask = new OneFragment.InitTask();
        // The argument is handed to doInBackground, which never reads params and builds its own
        // URL instead.
        initTask.execute(activity);

    }

    /**
     * The background result is the marker string "COMPLETE" or "XMLERROR", and onPostExecute uses
     * it to decide whether to build the strip.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            try {
                // The feed path is inserted between the host and the rss script from a string
                // resource, so each build can point at its own directory.
                String PROP_LIST_URL = "https://app.listing-site.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlist_test.php?os=android";
                URL url = new URL(PROP_LIST_URL);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references stay as reference nodes in the DOM instead of being replaced
                // by their text.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = Utils.parse(db, url);

                doc.getDocumentElement().normalize();
                // getElementsByTagName matches item elements at any depth, in document order,
                // which fixes the index each item gets in the arrays.
                NodeList nodeList = doc.getElementsByTagName("item");

                int NodeCount = nodeList.getLength();
                // The arrays are sized once from the item count, so a feed with zero items yields
                // empty arrays and a strip with nothing in it.
                dRef = new String[NodeCount];
                dDistrict = new String[NodeCount];
                dBuilding = new String[NodeCount];
                dSize = new String[NodeCount];
                dPrice = new String[NodeCount];
                dRent = new String[NodeCount];
                dThumbnail = new String[NodeCount];

                // 循环遍历每一个<item>节点
                for (int s = 0; s < NodeCount; s++)
                {
                    Node feedItemNode = nodeList.item(s);
                    NodeList childNodeList = feedItemNode.getChildNodes();
                    // 循环遍历每个<item>内的节点
                    for (int c = 0; c < childNodeList.getLength(); c++)
                    {
                        Node childItemNode = childNodeList.item(c);
                        // Whitespace text nodes between tags and empty elements such as <size/>
                        // have no first child and are skipped, leaving that slot null.
                        if (childItemNode.getFirstChild() == null) continue;
                        String nodeName = childItemNode.getNodeName();
                        // Tag names match case-insensitively; if an item repeats a tag, the later
                        // value overwrites the earlier one.
                        if (nodeName.equalsIgnoreCase("building"))
                            dBuilding[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("ref"))
                            dRef[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("district"))
                            dDistrict[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("size"))
                            dSize[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("price"))
                            dPrice[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("rent"))
                            dRent[s] = childItemNode.getFirstChild().getNodeValue().trim();
                        else if (nodeName.equalsIgnoreCase("thumbnail"))
                            dThumbnail[s] = childItemNode.getFirstChild().getNodeValue().trim();
                    }
                }
            } catch(Exception e) {
                // Any exception stops the whole parse, and the arrays may be left partly filled;
                // returning XMLERROR makes onPostExecute leave the strip unbuilt.
                System.out.println("XML Pasing Excpetion = " + e);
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On the error marker, the method returns before touching any view.
            if (result == "XMLERROR") return;
            mHorizontalScrollView = (MyHorizontalScrollView) rootView.findViewById(R.id.id_horizontalScrollView);
            // Thumbnails and building names are passed as parallel arrays, so position n in the
            // strip pairs dThumbnail[n] with dBuilding[n].
            mAdapter = new HorizontalScrollViewAdapter(getActivity(), dThumbnail, dBuilding);

            mHorizontalScrollView.setCurrentImageChangeListener(new MyHorizontalScrollView.CurrentImageChangeListener() {
                @Override
                public void onCurrentImgChanged(int position, View viewIndicator) {
                }
            });
            mHorizontalScrollView.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The ARGB color is a translucent blue; nothing here resets it, so every
                    // clicked item stays highlighted.
                    view.setBackgroundColor(Color.parseColor("#AA024DA4"));
                }
            });

            // initDatas is called last, after both listeners are registered.
            mHorizontalScrollView.initDatas(mAdapter);
        }
    }
}

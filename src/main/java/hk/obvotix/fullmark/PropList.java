/*
 * Shows a paged list of property listings fetched as XML from a search endpoint, with filter
 * panels for district, price or rent, layout, usage, area and a green-form checkbox. Filter state
 * lives in the searchInfo fields, which arrive first as Intent extras and then change through the
 * panel handlers. Each handler updates those fields and calls reloadActivity, which clears the
 * accumulated rows and starts a new InitTask. InitTask rebuilds the query with createQueryString
 * and fetches one page with downloadXML into the d arrays. appendRecord then formats those arrays
 * into the parallel m lists that ListAdapter draws, and ListAdapter fetches later pages as the
 * user scrolls.
 */
package hk.obvotix.fullmark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropList extends ABActivity implements
        android.widget.RadioGroup.OnCheckedChangeListener {

    /**
     * Holds only the filter parameters, rebuilt by createQueryString before each first-page load.
     * Every parameter starts with "&", so downloadXML can append the string directly after its
     * fixed parameters; an empty string adds no filter.
     */
    private String queryString;
    /**
     * Set to this in onChangeLocale and used as the Context inside the background task, the
     * adapter and the click listeners.
     */
    private Activity activity;
    /**
     * The task for the current first-page load. reloadActivity cancels it and replaces it, and
     * appendCachedData checks its status before appending later pages.
     */
    private InitTask initTask;
    /**
     * Raw values from the last page that downloadXML parsed, indexed 0 to lastCount-1, one array
     * per XML field. A null slot means the element was missing or empty. appendRecord reads these
     * arrays and then sets them to null, so each parsed page is consumed once.
     */
    private String[] dRef;
    private String[] dThumbnail;
    private String[] dAddress;
    private String[] dGross;
    private String[] dSaleable;
    private String[] dPrice;
    private String[] dOldprice;
    private String[] dFloor;
    private String[] dRent;
    private String[] dUpdate;
    private String[] dStockno;
    private String[] dCestate;
    private String[] dRooms;
    private String[] dGreenform;
    private String[] dHosprice;
    /**
     * Formatted rows for every page loaded since the last reload, kept parallel by index. A
     * position in the list adapter indexes all of them at once, and position i in mRef and
     * mCestate identifies the listing opened on a click.
     */
    ArrayList<String> mRef = new ArrayList<String>();
    ArrayList<String> mThumbnail = new ArrayList<String>();
    ArrayList<String> mAddress = new ArrayList<String>();
    ArrayList<String> mGross = new ArrayList<String>();
    ArrayList<String> mSaleable = new ArrayList<String>();
    ArrayList<String> mPrice = new ArrayList<String>();
    ArrayList<String> mOldprice = new ArrayList<String>();
    ArrayList<String> mFloor = new ArrayList<String>();
    ArrayList<String> mRent = new ArrayList<String>();
    ArrayList<String> mUpdate = new ArrayList<String>();
    ArrayList<String> mStockno = new ArrayList<String>();
    ArrayList<String> mCestate = new ArrayList<String>();
    ArrayList<String> mShowarea = new ArrayList<String>();
    ArrayList<String> mRooms = new ArrayList<String>();
    ArrayList<String> mGreenform = new ArrayList<String>();
    ArrayList<String> mHosprice = new ArrayList<String>();

    /**
     * History is stored under keys made of this prefix plus 0 to 8 in the default
     * SharedPreferences, with the newest entry at index 0.
     */
    final String propSearchHisPrefix = "propsearchhis_record";
    /**
     * Offset of the next page to request. appendRecord advances it by the number of rows appended,
     * and reloadActivity resets it to 0; for example, after two full pages it is 40.
     */
    int recordStart = 0;
    /**
     * Page size sent as the count parameter. A page that returns exactly this many rows makes
     * getPendingView show a loading indicator, because more rows may follow.
     */
    final int recordCount = 20;
    /**
     * Number of result elements in the most recent page. downloadXML sets it to 0 before fetching,
     * so a failed download reads the same as an empty page.
     */
    int lastCount = 0;
    private final ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * Stays false until the first reloadActivity call, which only sets it; every later call
     * performs a real reload.
     */
    boolean isReload = false;

    /**
     * Format patterns for money: "$#,##0" turns 1234567.0 into "$1,234,567", and the three-decimal
     * form turns 6.5 into "$6.500".
     */
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");
    DecimalFormat amount2dFormat = new DecimalFormat("$#,##0.00");
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");
    ListAdapter proplistadapter;
    ListView proplistview;
    View proplistlayout;
    /**
     * Lets onCheckedChanged tell the first sale-type selection made during setup apart from a
     * choice the user makes later.
     */
    boolean isFirstLoad = true;
    /**
     * Comma-free text blob read from preferences on each row bind; getView matches a listing by
     * finding its ref as a substring.
     */
    String favoriteList = "";

    TextView distText, priceText;
    EditText listGross1, listGross2;
    EditText listGdn1, listGdn2;
    EditText listPrice1, listPrice2;
    EditText listRent1, listRent2;
    TextView listMoreState;
    TextView roomTextView, moreTextView;
    SegmentedRadioGroupColor segmenttype;
    ArrayAdapter<String> distAdapter;
    ArrayAdapter<String> roomAdapter;
    ArrayAdapter<String> priceItemAdapter;
    ArrayAdapter<String> rentItemAdapter;
    ArrayAdapter<String> moreAdapter;
    ArrayAdapter<String> usageItemAdapter;
    ArrayAdapter<String> grossItemAdapter;
    ArrayAdapter<String> gdnItemAdapter;
    String[] roomItemData;
    String[] priceItemData;
    String[] rentItemData;
    String[] distData;
    String[] distKeyData;
    String[] moreData;
    String[] usageItemData;
    String[] grossItemData;
    String[] gdnItemData;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    ListView listDist, listRoomItem, listPriceItem, listRentItem, listUsageItem,
            listMore, listGrossItem, listGdnItem;
    View viewMoreGrossInput, viewMoreGdnInput;
    /**
     * After onChangeLocale, each of these is "" rather than null when the filter is unset. The
     * range pairs hold decimal text as typed or as picked from the preset lists.
     */
    private String searchInfoKeyword, searchInfoWebselect, searchInfoSaleType,
            searchInfoGdn1, searchInfoGdn2, searchInfoGross1,
            searchInfoGross2, searchInfoPrice1, searchInfoPrice2,
            searchInfoRent1, searchInfoRent2, enterPage;
    /**
     * District, room and usage hold list positions, where -1 or 0 means no filter. isGfChecked is
     * 1 when the checkbox is on. shearchViewShow is 1 while a filter panel is open.
     */
    private int searchInfoDistrict, searchInfoRoom, searchInfoUsage,
            priceSelectId, isGfChecked, shearchViewShow, requestCode,
            moretype;
    /**
     * Sort key sent as the sort parameter; empty means no sort parameter is added.
     */
    private String searchInfoOrder = "";
    TextView searchtitle;
    ImageView keyword_icon_delete;
    private Locale locale;
    /**
     * The filter panel currently shown, or null when none is open; showView hides it before
     * opening another.
     */
    View viewShow = null;
    CheckBox gfCheckBox;

    /**
     * Only forwards to the superclass; the layout, the listeners and the first load are all set up
     * in onChangeLocale.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        // Setting the content view creates fresh views, so every view reference, adapter and
        // listener below is looked up or built again in this method.
        setContentView(R.layout.proplist);

        activity = this;

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        segmenttype = (SegmentedRadioGroupColor) this
                .findViewById(R.id.segmentGroup1);
        // The listener is registered before the sale-type radio button is checked further down, so
        // that check can reach onCheckedChanged.
        segmenttype.setOnCheckedChangeListener(this);
        listGross1 = (EditText) findViewById(R.id.editTextGross1);
        listGross2 = (EditText) findViewById(R.id.editTextGross2);
        listGdn1 = (EditText) findViewById(R.id.editTextGdn1);
        listGdn2 = (EditText) findViewById(R.id.editTextGdn2);
        listPrice1 = (EditText) findViewById(R.id.editTextPrice1);
        listPrice2 = (EditText) findViewById(R.id.editTextPrice2);
        listRent1 = (EditText) findViewById(R.id.editTextRent1);
        listRent2 = (EditText) findViewById(R.id.editTextRent2);
        proplistview = (ListView) findViewById(android.R.id.list);
        proplistlayout = findViewById(R.id.layoutList);
        gfCheckBox = (CheckBox) findViewById(R.id.gf_box);
        listMoreState = (TextView) findViewById(R.id.listMoreState);


        Bundle extras = getIntent().getExtras();
        // Int extras default to -1, meaning no filter, except priceSelectId, which becomes 0 when
        // absent. Without any extras the ints keep their field default of 0 and the strings stay
        // null until the checks below.
        if (extras != null) {
            searchInfoDistrict = extras.getInt("district", -1);
            searchInfoUsage = extras.getInt("usage", -1);
            searchInfoRoom = extras.getInt("room", -1);
            searchInfoGdn1 = extras.getString("gdn1");
            searchInfoGdn2 = extras.getString("gdn2");
            searchInfoSaleType = extras.getString("saletype");
            searchInfoKeyword = extras.getString("keyword");
            searchInfoWebselect = extras.getString("webselect");
            searchInfoGross1 = extras.getString("gross1");
            searchInfoGross2 = extras.getString("gross2");
            searchInfoPrice1 = extras.getString("price1");
            searchInfoPrice2 = extras.getString("price2");
            priceSelectId = extras.getInt("priceSelectId");
            searchInfoRent1 = extras.getString("rent1");
            searchInfoRent2 = extras.getString("rent2");
            enterPage = extras.getString("enterpage");
            isGfChecked = extras.getInt("isGfChecked", -1);
        }
        moreTextView = (TextView) findViewById(R.id.moreTextVeiw);

        // Each null string filter becomes "" so later length() and equals() calls need no null
        // test. A non-null range value is also written into its EditText so the open panel shows
        // the incoming range.
        if (searchInfoSaleType == null) {
            searchInfoSaleType = "";
        }
        if (searchInfoKeyword == null) {
            searchInfoKeyword = "";
        }
        // The subtitle appears only for a non-empty webselect code; getSubTitle gives "" for a
        // code it does not know, and the view is still made visible in that case.
        if (searchInfoWebselect == null) {
            searchInfoWebselect = "";
        } else {
            TextView subTitleView = (TextView) findViewById(R.id.subTitleTextVeiw);
            if (searchInfoWebselect.length() > 0) {
                subTitleView.setVisibility(View.VISIBLE);
                subTitleView.setText(getSubTitle(searchInfoWebselect));
            } else {
                subTitleView.setVisibility(View.GONE);
            }
        }
        if (searchInfoGdn1 == null) {
            searchInfoGdn1 = "";
        } else {
            listGdn1.setText(searchInfoGdn1);
        }
        if (searchInfoGdn2 == null) {
            searchInfoGdn2 = "";
        } else {
            listGdn2.setText(searchInfoGdn2);
        }
        if (searchInfoGross1 == null) {
            searchInfoGross1 = "";
        } else {
            listGross1.setText(searchInfoGross1);
        }
        if (searchInfoGross2 == null) {
            searchInfoGross2 = "";
        } else {
            listGross2.setText(searchInfoGross2);
        }
        if (searchInfoPrice1 == null) {
            searchInfoPrice1 = "";
        } else {
            listPrice1.setText(searchInfoPrice1);
        }
        if (searchInfoPrice2 == null) {
            searchInfoPrice2 = "";
        } else {
            listPrice2.setText(searchInfoPrice2);
        }
        if (searchInfoRent1 == null) {
            searchInfoRent1 = "";
        } else {
            listRent1.setText(searchInfoRent1);
        }
        if (searchInfoRent2 == null) {
            searchInfoRent2 = "";
        } else {
            listRent2.setText(searchInfoRent2);
        }
        if (enterPage == null) {
            enterPage = "";
        }
        // Only the value 1 ticks the checkbox. Context.getColor(int) exists from API 23 (M), so
        // older devices read the color through Resources.getColor; the same split recurs
        // throughout the class.
        if (isGfChecked == 1) {
            gfCheckBox.setChecked(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(this.getColor(
                        R.color.colorPrimary));
            }
        }

        searchtitle = (TextView) findViewById(R.id.SearchTitle);
        keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);
        // An incoming keyword becomes the title, is pushed to the front of the search history and
        // makes the delete icon visible.
        if (searchInfoKeyword.length() > 0) {
            searchtitle.setText(searchInfoKeyword);
            savePropSearchHis(searchInfoKeyword);
            keyword_icon_delete.setVisibility(View.VISIBLE);
        }
        keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);
        listPriceItem = (ListView) findViewById(R.id.listPrice);

        priceItemData = getResources().getStringArray(R.array.prop_price_list);
        priceItemAdapter = new ArrayAdapter<String>(this,
                R.layout.searchlistitem, priceItemData);
        listPriceItem.setAdapter(priceItemAdapter);

        listPriceItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setPriceItem(position);
            }
        });
        priceText = (TextView) findViewById(R.id.priceTextVeiw);
        // In rent mode the label shows the rent range as given. Otherwise a sale price shows the
        // preset label at priceSelectId. A rent range that arrives without sale type "R" switches
        // the type to "R", so the rent button gets checked below. For example, saletype "", rent1
        // "5000" and rent2 "10000" give the label "5000-10000" and type "R".
        if (searchInfoSaleType.equals("R")) {
            if (searchInfoRent1.length() > 0) {
                priceText.setText(searchInfoRent1 + "-" + searchInfoRent2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    priceText.setTextColor(getResources().getColor(
                            R.color.colorPrimary));
                } else {
                    priceText.setTextColor(this.getColor(R.color.colorPrimary));
                }
            }
        } else {
            if (searchInfoPrice1.length() > 0) {
                // priceSelectId must be a valid index into the prop_price_list array; with the
                // default of 0 this shows the first entry.
                priceText.setText(priceItemData[priceSelectId]);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    priceText.setTextColor(getResources().getColor(
                            R.color.colorPrimary));
                } else {
                    priceText.setTextColor(this.getColor(R.color.colorPrimary));
                }
            } else {
                if (searchInfoRent1.length() > 0) {
                    priceText.setText(searchInfoRent1 + "-" + searchInfoRent2);
                    searchInfoSaleType = "R";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        priceText.setTextColor(getResources().getColor(
                                R.color.colorPrimary));
                    } else {
                        priceText.setTextColor(this.getColor(
                                R.color.colorPrimary));
                    }
                }
            }
        }

        listDist = (ListView) findViewById(R.id.listDist);

        distData = getResources().getStringArray(R.array.prop_district_list);
        distAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem,
                distData);
        listDist.setAdapter(distAdapter);
        // The list position is stored as the district filter. createQueryString maps only
        // positions 1 to 10 to a district code, so position 0 searches all districts.
        listDist.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                searchInfoDistrict = position;
                distSearch(position);
                reloadActivity();
            }
        });
        distText = (TextView) findViewById(R.id.distTextVeiw);
        // Only a positive district highlights the tab label; distSearch also closes any open
        // panel.
        if (searchInfoDistrict > 0) {
            distSearch(searchInfoDistrict);
        } else {
            distText.setText(Language.MyLocalizedString(this,
                    R.string.District));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                distText.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                distText.setTextColor(this.getColor(
                        R.color.proplisttagtext));
            }
        }

        listRentItem = (ListView) findViewById(R.id.listRent);

        rentItemData = getResources().getStringArray(R.array.prop_rent_list);
        rentItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem,
                rentItemData);
        listRentItem.setAdapter(rentItemAdapter);

        listRentItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setRentItem(position);
            }
        });

        listRoomItem = (ListView) findViewById(R.id.listRoom);
        roomItemData = getResources().getStringArray(R.array.prop_room_list);


        roomTextView = (TextView) findViewById(R.id.roomTextVeiw);
        // A positive room index picks its label from prop_room_list, and the same index is later
        // sent as room=N.
        if (searchInfoRoom > 0) {
            roomTextView.setText(roomItemData[searchInfoRoom]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                roomTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                roomTextView.setTextColor(this.getColor(
                        R.color.colorPrimary));
            }
        }

        roomAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem,
                roomItemData);
        listRoomItem.setAdapter(roomAdapter);

        listRoomItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setRoomItem(position);
            }
        });

        listMore = (ListView) findViewById(R.id.listMore);
        moreData = getResources().getStringArray(R.array.more_search_list);
        usageItemData = getResources().getStringArray(R.array.prop_usage_list);
        grossItemData = getResources().getStringArray(R.array.prop_gross_list);
        gdnItemData = getResources().getStringArray(R.array.prop_gross_list);
        viewMoreGrossInput = findViewById(R.id.moreGrossInput);
        viewMoreGdnInput = findViewById(R.id.moreGdnInput);

        moreAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem,
                moreData);
        listMore.setAdapter(moreAdapter);
        listMore.setFocusable(true);
        listMore.setSelection(0);
        // Positions 0, 1 and 2 show the usage, gross-area and saleable-area sub-lists
        // respectively; any other position changes nothing.
        listMore.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position == 0) {
                    listUsageItem.setVisibility(View.VISIBLE);
                    listGrossItem.setVisibility(View.GONE);
                    listGdnItem.setVisibility(View.GONE);

                } else if (position == 1) {
                    listUsageItem.setVisibility(View.GONE);
                    listGrossItem.setVisibility(View.VISIBLE);
                    listGdnItem.setVisibility(View.GONE);
                } else if (position == 2) {
                    listUsageItem.setVisibility(View.GONE);
                    listGrossItem.setVisibility(View.GONE);
                    listGdnItem.setVisibility(View.VISIBLE);
                }
            }
        });

        // Wires the three sub-lists before setMore renders the summary of any area or usage
        // filters that arrived in the extras.
        moreListChange();

        setMore();

        // Checking a button fires onCheckedChanged only if it changes the group's selection. Its
        // reloadActivity call then only sets isReload, so no second load starts next to the
        // InitTask launched below.
        if (searchInfoSaleType.equals("R")) {
            RadioButton toogleButton = (RadioButton) findViewById(R.id.btnRent);
            toogleButton.setChecked(true);
        } else if (searchInfoSaleType.equals("S")) {
            RadioButton toogleButton = (RadioButton) findViewById(R.id.btnBuy);
            toogleButton.setChecked(true);
        } else {
            RadioButton toogleButton = (RadioButton) findViewById(R.id.btnAll);
            toogleButton.setChecked(true);
        }

        // Starts the first-page load; the background step reads the filter fields as they stand at
        // this point.
        initTask = new InitTask();
        initTask.execute(this);
        locale = Language.getLocale(this);
    }

    /**
     * Gives the usage, gross-area and saleable-area lists their adapters and click handlers. Each
     * handler ends by storing its choice, refreshing the More summary, reloading and closing the
     * panels.
     */
    public void moreListChange() {
        listUsageItem = (ListView) findViewById(R.id.listUsageItem);
        usageItemAdapter = new ArrayAdapter<String>(this,
                R.layout.searchlistitem, usageItemData);
        listUsageItem.setAdapter(usageItemAdapter);

        listUsageItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Usage position 0 means any usage, so the More label goes back to the tag color;
                // any other position highlights it. The position is stored as-is and mapped to a
                // usage code in createQueryString.
                if (position > 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        moreTextView.setTextColor(getResources().getColor(
                                R.color.colorPrimary));
                    } else {
                        moreTextView.setTextColor(getColor(
                                R.color.colorPrimary));
                    }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        moreTextView.setTextColor(getResources().getColor(
                                R.color.proplisttagtext));
                    } else {
                        moreTextView.setTextColor(getColor(
                                R.color.proplisttagtext));
                    }
                }
                searchInfoUsage = position;
                setMore();
                reloadActivity();
                hiddenView();
            }
        });

        listGrossItem = (ListView) findViewById(R.id.listGrossItem);
        grossItemAdapter = new ArrayAdapter<String>(this,
                R.layout.searchlistitem, grossItemData);
        listGrossItem.setAdapter(grossItemAdapter);

        listGrossItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setGrossItem(position);
            }
        });

        listGdnItem = (ListView) findViewById(R.id.listGdnItem);
        gdnItemAdapter = new ArrayAdapter<String>(this,
                R.layout.searchlistitem, gdnItemData);
        listGdnItem.setAdapter(gdnItemAdapter);

        listGdnItem.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                setGdnItem(position);
            }
        });
    }

    /**
     * Called with the checkbox view. It stores 1 or 0 in isGfChecked, which controls the
     * greenform=1 parameter, recolors the More label, reloads and closes the panels.
     */
    public void gfClicked(View v) {
        if (((CheckBox) v).isChecked() == true) {
            isGfChecked = 1;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }

        } else {
            isGfChecked = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        }
        reloadActivity();
        hiddenView();
    }

    /**
     * Restarts the search from the first page. It shows the loading layout, clears every row list
     * so adapter positions start at 0 again, resets recordStart and starts a new InitTask. The
     * very first call only sets isReload, so setup code can call it without starting a duplicate
     * load.
     */
    private void reloadActivity() {
        if (isReload != false) {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            proplistlayout.setVisibility(View.GONE);

            mRef.clear();
            mThumbnail.clear();
            mAddress.clear();
            mGross.clear();
            mSaleable.clear();
            mPrice.clear();
            mOldprice.clear();
            mFloor.clear();
            mRent.clear();
            mUpdate.clear();
            mStockno.clear();
            mCestate.clear();
            mShowarea.clear();
            mRooms.clear();
            mGreenform.clear();
            mHosprice.clear();

            recordStart = 0;
            // cancel(false) does not interrupt a download already running, but AsyncTask then
            // skips onPostExecute for the old task, so only the new task rebuilds the list.
            initTask.cancel(false);
            initTask = new InitTask();
            initTask.execute(activity);
        } else {
            isReload = true;
        }
    }

    /**
     * Rebuilds queryString from the current filter fields, adding one "&name=value" pair per
     * active filter. Text values are URL-encoded and price values are rescaled. UTF-8 is a charset
     * every Java platform must support, so the UnsupportedEncodingException branches do not run in
     * practice.
     */
    @SuppressLint("DefaultLocale")
    public void createQueryString() {
        queryString = "";
        if (searchInfoDistrict > 0) {
            // Positions 1 to 10 each add one district code; 0, -1 and any position above 10 add
            // nothing.
            switch (searchInfoDistrict) {
                case 1:
                    queryString = queryString + "&district=KWT";
                    break;
                case 2:
                    queryString = queryString + "&district=KDH";
                    break;
                case 3:
                    queryString = queryString + "&district=KNC";
                    break;
                case 4:
                    queryString = queryString + "&district=KWH";
                    break;
                case 5:
                    queryString = queryString + "&district=KSP";
                    break;
                case 6:
                    queryString = queryString + "&district=KKB";
                    break;
                case 7:
                    queryString = queryString + "&district=KKC";
                    break;
                case 8:
                    queryString = queryString + "&district=KLT";
                    break;
                case 9:
                    queryString = queryString + "&district=KYT";
                    break;
                case 10:
                    queryString = queryString + "&district=OTH";
                    break;
            }
        }
        // Usage 0 passes the -1 test but matches no case, so it also adds nothing.
        if (searchInfoUsage != -1) {
            switch (searchInfoUsage) {
                case 1:
                    queryString = queryString + "&usage=R";
                    break;
                case 2:
                    queryString = queryString + "&usage=P";
                    break;
                case 3:
                    queryString = queryString + "&usage=C";
                    break;
            }
        }

        // The sale-type switch adds a bare lower bound that limits results to rent or sale
        // listings. The comparison ignores case, so "r" and "s" work too.
        if (searchInfoSaleType.length() > 0) {
            if (searchInfoSaleType.equalsIgnoreCase("R")) {
                queryString = queryString + "&rent1=1";
            } else if (searchInfoSaleType.equalsIgnoreCase("S")) {
                queryString = queryString + "&price1=0.001";
            }
        }
        // The room list position is sent unchanged, for example room=3 for position 3.
        if (searchInfoRoom > 0) {
            queryString = queryString + "&room=" + searchInfoRoom;
        }
        // The saleable-area bounds come from the Gdn fields and the gross bounds from the Gross
        // fields. They are sent as typed after encoding, for example "401" becomes saleable1=401.
        if (searchInfoGdn1.length() > 0) {
            try {
                String searchInfoGdn1a = searchInfoGdn1;
                searchInfoGdn1a = URLEncoder.encode(searchInfoGdn1a, "UTF-8");
                queryString = queryString + "&saleable1=" + searchInfoGdn1a;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (searchInfoGdn2.length() > 0) {
            try {
                String searchInfoGdn2a = searchInfoGdn2;
                searchInfoGdn2a = URLEncoder.encode(searchInfoGdn2a, "UTF-8");
                queryString = queryString + "&saleable2=" + searchInfoGdn2a;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (searchInfoGross1.length() > 0) {
            try {
                String searchInfoGross1a = searchInfoGross1;
                searchInfoGross1a = URLEncoder.encode(searchInfoGross1a, "UTF-8");
                queryString = queryString + "&area1=" + searchInfoGross1a;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (searchInfoGross2.length() > 0) {
            try {
                String searchInfoGross2a = searchInfoGross2;
                searchInfoGross2a = URLEncoder.encode(searchInfoGross2a, "UTF-8");
                queryString = queryString + "&area2=" + searchInfoGross2a;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Prices are divided by 100 and sent as Java float text: "500" becomes 5.0, giving
        // &price1=5.0. The text must parse as a float, or Float.valueOf throws
        // NumberFormatException.
        if (searchInfoPrice1.length() > 0) {
            float price1 = Float.valueOf(searchInfoPrice1).floatValue();
            price1 = price1 / 100;
            queryString = queryString + "&price1=" + price1;
        }
        if (searchInfoPrice2.length() > 0) {
            float price2 = Float.valueOf(searchInfoPrice2).floatValue();
            price2 = price2 / 100;
            queryString = queryString + "&price2=" + price2;
        }
        // Rent is sent unscaled but still goes through float, so "5000" is sent as &rent1=5000.0.
        if (searchInfoRent1.length() > 0) {
            float rent1 = Float.valueOf(searchInfoRent1).floatValue();
            queryString = queryString + "&rent1=" + rent1;
        }
        if (searchInfoRent2.length() > 0) {
            float rent2 = Float.valueOf(searchInfoRent2).floatValue();
            queryString = queryString + "&rent2=" + rent2;
        }
        // The keyword is sent as bldg; URLEncoder turns spaces into "+" and non-ASCII characters
        // into percent-encoded UTF-8 bytes.
        if (searchInfoKeyword.length() > 0) {
            try {
                String searchInfoKeyworda = searchInfoKeyword;

                searchInfoKeyworda = URLEncoder.encode(searchInfoKeyworda,
                        "UTF-8");
                queryString = queryString + "&bldg=" + searchInfoKeyworda;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (searchInfoWebselect.length() > 0) {
            try {
                String searchInfoWebselecta = searchInfoWebselect;
                searchInfoWebselecta = URLEncoder.encode(searchInfoWebselecta,
                        "UTF-8");
                queryString = queryString + "&webselect=" + searchInfoWebselecta;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Only a positive isGfChecked adds the parameter, so both 0 and -1 leave it out.
        if (isGfChecked > 0) {
            queryString = queryString + "&greenform=1";
        }
        if (searchInfoOrder.length() > 0) {
            queryString = queryString + "&sort=" + searchInfoOrder;
        }
    }

    /**
     * Caches the subviews of one list row. getView stores it with setTag, so a recycled row is
     * rebound without repeated findViewById calls.
     */
    public static class ViewHolder {
        public ImageView iconMyfav;
        public ImageView imageThumbnail;
        public TextView textAddress;
        public TextView textGross;
        public TextView textSaleable;
        public TextView textPrice;
        public TextView textOldprice;
        public TextView textFloor;
        public TextView textRent;
        public TextView textRooms;
        public TextView textUpdate;
        public TextView textStockno;
        public TextView textHosprice;
        public View tableRowArea;
    }

    /**
     * Set in InitTask.doInBackground and used by ListAdapter.getView to create rows, so rows can
     * be built only after a first-page task has run.
     */
    private LayoutInflater inflater;

    /**
     * Loads the first page: the query build and the download run off the UI thread, then
     * onPostExecute on the UI thread turns the parsed page into rows and a new adapter. The result
     * string tells onPostExecute whether the download succeeded.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected String doInBackground(Context... params) {
            inflater = (LayoutInflater) activity
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            // The query is rebuilt on every load, so any filter field changed before
            // reloadActivity is included in this request.
            createQueryString();
            if (!downloadXML(recordStart, recordCount)) {
                return "XMLERROR";
            } else {
                return "COMPLETE";
            }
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

        /**
         * On failure it shows the connection dialog. Because downloadXML resets lastCount to 0 at
         * its start, the no-record layout is shown as well. Otherwise appendRecord formats the
         * page and a new adapter is installed with one entry per row.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == "XMLERROR") {
                Dialog.connectionFailed(activity);
            }
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            View noRecLay = findViewById(R.id.layoutNoRecord);
            if (lastCount == 0) {
                noRecLay.setVisibility(View.VISIBLE);
                proplistlayout.setVisibility(View.GONE);
            } else {
                noRecLay.setVisibility(View.GONE);
                proplistlayout.setVisibility(View.VISIBLE);

                // After a reload the m lists are empty, so the positions 0 to lastCount-1 added
                // here line up with the rows appendRecord has just added.
                ArrayList<Integer> records = new ArrayList<Integer>();
                int startFrom = 0;
                if (lastCount > 0) {
                    appendRecord();
                    int endAt = lastCount;
                    for (int i = startFrom; i < endAt; i++) {
                        records.add(i);
                    }
                }
                ListAdapter adapter = new ListAdapter(records);
                proplistview.setAdapter(adapter);
                // pos below mRef.size() leaves out the trailing pending row. Utils.isGms(activity)
                // chooses PropDetail or PropDetail_hms, and both receive the listing's ref and
                // cestate.
                proplistview.setOnItemClickListener(new OnItemClickListener() {
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int pos, long arg3) {
                        if (pos < mRef.size()) {
                            Intent i;
                            if (Utils.isGms(activity)) {
                                i = new Intent(activity, PropDetail.class);
                            } else {
                                i = new Intent(activity, PropDetail_hms.class);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("ref", mRef.get(pos));
                            bundle.putString("cestate", mCestate.get(pos));
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches one page and parses it into the d arrays. It returns true only when the fetch and
     * the parse both finish without an exception, and the rows found are left in lastCount. It
     * runs on background threads (InitTask and cacheInBackground) and writes fields that the UI
     * thread reads later in appendRecord, so each page must be appended before the next download
     * starts.
     */
    public boolean downloadXML(int start, int count) {
        boolean downloadResult = false;
        lastCount = 0;
        try {
            URL url = null;
            // The English locale uses a separate endpoint; both requests carry the language, the
            // os, the agent code resource, the device info, the filters and the paging window
            // start/count.
            if (Language.getLocale(this).equals(Locale.ENGLISH)) {
                url = new URL(
                        "https://app.listings.example/agent/rss/property_search_en.php?lang=" + Language.getLang(this) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(this) + queryString + "&start=" + start + "&count=" + count);

            } else {
                url = new URL(
                        "https://app.listings.example/agent/rss/property_search.php?lang=" + Language.getLang(this) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(this) + queryString + "&start=" + start + "&count=" + count);
            }
            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Keep the parser from resolving external entities in the downloaded feed
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Parser does not support these features
            }
            // Utils.parse fetches and parses the URL with this builder; it sits inside the try, so
            // network and parse errors both end in the catch below.
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = Utils.parse(db, url);
            doc.getDocumentElement().normalize();
            // Each result element is one listing; lastCount and all the d arrays are sized from
            // how many there are.
            NodeList nodeListDescription = doc.getElementsByTagName("result");

            lastCount = nodeListDescription.getLength();
            dRef = new String[lastCount];
            dThumbnail = new String[lastCount];
            dAddress = new String[lastCount];
            dGross = new String[lastCount];
            dSaleable = new String[lastCount];
            dPrice = new String[lastCount];
            dOldprice = new String[lastCount];
            dFloor = new String[lastCount];
            dRent = new String[lastCount];
            dUpdate = new String[lastCount];
            dStockno = new String[lastCount];
            dRooms = new String[lastCount];
            dCestate = new String[lastCount];
            dGreenform = new String[lastCount];
            dHosprice = new String[lastCount];

            for (int i = 0; i < lastCount; i++) {
                Node item = nodeListDescription.item(i);

                NodeList properties = item.getChildNodes();

                // Whitespace text nodes and empty elements have no first child and are skipped, so
                // their slot stays null and appendRecord later gives it a default.
                for (int j = 0; j < properties.getLength(); j++) {
                    Node property = properties.item(j);
                    if (property.getFirstChild() == null) continue;
                    String name = property.getNodeName();
                    // Element names match without regard to case, and unknown names are ignored.
                    // Only the first child's text is kept, trimmed. If a name repeats within one
                    // result, the later value overwrites the earlier one.
                    if (name.equalsIgnoreCase("ref")) {
                        dRef[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("thumbnail")) {
                        dThumbnail[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("address")) {
                        dAddress[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("gross")) {
                        dGross[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("saleable")) {
                        dSaleable[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("price")) {
                        dPrice[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("oldprice")) {
                        dOldprice[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("floor")) {
                        dFloor[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("rent")) {
                        dRent[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("update")) {
                        dUpdate[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("stockno")) {
                        dStockno[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("rooms")) {
                        dRooms[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("cestate")) {
                        dCestate[i] = property.getFirstChild().getNodeValue().trim();
                    } else if (name.equalsIgnoreCase("greenform")) {
                        dGreenform[i] = property.getFirstChild().getNodeValue()
                                .trim();
                    } else if (name.equalsIgnoreCase("hosprice")) {
                        dHosprice[i] = property.getFirstChild().getNodeValue()
                                .trim();
                    }
                }
            }
            // Reached only after every result has been read; any exception above skips it and the
            // method returns false.
            downloadResult = true;
        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
        }
        return downloadResult;

    }

    /**
     * Wraps an ArrayAdapter of Integer positions. Real rows are drawn from the m lists by
     * position, and rows past the wrapped count go to the EndlessAdapter base class, which shows
     * the pending view while the next page loads.
     */
    class ListAdapter extends EndlessAdapter {

        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem,
                    R.id.textAddress, list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.proplistitem, null);
            View listItemLayout = row.findViewById(R.id.layoutListItem);
            listItemLayout.setVisibility(View.GONE);
            if (lastCount == recordCount) {
                View lLay = row.findViewById(R.id.layoutLoading);
                lLay.setVisibility(View.VISIBLE);
            }
            return (row);
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions inside the wrapped adapter are real listings indexed into the m lists; any
            // other position is handled by the base class.
            if (position < getWrappedAdapter().getCount()) {
                final int pos = position;
                ViewHolder holder;
                // A new row gets its subviews looked up once and stored as a tag; a recycled row
                // reuses the stored holder.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.proplistitem, null);
                    holder = new ViewHolder();
                    holder.imageThumbnail = (ImageView) convertView
                            .findViewById(R.id.imageThumbnail);
                    holder.textAddress = (TextView) convertView
                            .findViewById(R.id.textAddress);
                    holder.textGross = (TextView) convertView.findViewById(R.id.textGross);
                    holder.textSaleable = (TextView) convertView
                            .findViewById(R.id.textSaleable);
                    holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
                    holder.textOldprice = (TextView) convertView
                            .findViewById(R.id.textOldprice);
                    holder.textFloor = (TextView) convertView.findViewById(R.id.textFloor);
                    holder.textRooms = (TextView) convertView.findViewById(R.id.textRooms);
                    holder.textRent = (TextView) convertView.findViewById(R.id.textRent);
                    holder.textUpdate = (TextView) convertView
                            .findViewById(R.id.textUpdate);
                    holder.tableRowArea = convertView
                            .findViewById(R.id.tableRowArea);
                    holder.textHosprice = (TextView) convertView.findViewById(R.id.textHosprice);
                    holder.iconMyfav = (ImageView) convertView
                            .findViewById(R.id.icon_myfav);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.textAddress.setText(mAddress.get(pos));
                holder.textGross.setText(mGross.get(pos));
                holder.textSaleable.setText(mSaleable.get(pos));
                holder.textUpdate.setText(mUpdate.get(pos));
                holder.textRooms.setText(mRooms.get(pos));
                holder.textFloor.setText(mFloor.get(pos));

                // Price and home-ownership price are hidden when their formatted text is empty, so
                // a recycled row never shows a stale value.
                if (mPrice.get(pos).length() > 0) {
                    holder.textPrice.setText(mPrice.get(pos));
                    holder.textPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.textPrice.setVisibility(View.GONE);
                }

                if (mHosprice.get(pos).length() > 0) {
                    holder.textHosprice.setText(mHosprice.get(pos));
                    holder.textHosprice.setVisibility(View.VISIBLE);
                } else {
                    holder.textHosprice.setVisibility(View.GONE);
                }
                // The old price is reset to hidden on every bind. When present it is struck
                // through and the rent line is hidden; otherwise the rent line shows only when a
                // rent string exists.
                holder.textOldprice.setVisibility(View.GONE);
                if (mOldprice.get(pos).length() > 0) {
                    strikeThrough(holder.textOldprice, mOldprice.get(pos));
                    holder.textOldprice.setVisibility(View.VISIBLE);
                    holder.textRent.setVisibility(View.GONE);
                } else if (mRent.get(pos).length() > 0) {
                    holder.textRent.setText(mRent.get(pos));
                    holder.textRent.setVisibility(View.VISIBLE);
                } else {
                    holder.textRent.setVisibility(View.GONE);
                }
                // An empty thumbnail string shows the placeholder drawable; otherwise
                // ImageDownloader loads the URL into this row's image view.
                if (mThumbnail.get(pos) != "") {
                    imageDownloader.download(mThumbnail.get(pos),
                            holder.imageThumbnail);
                } else {
                    holder.imageThumbnail
                            .setImageResource(R.drawable.placeholder);
                }
                holder.imageThumbnail.setVisibility(View.VISIBLE);

                // The favorites string is read again for each bound row, and a listing counts as a
                // favorite when its ref appears anywhere in that string.
                favoriteList = myFavUtility.getStringFromPreferences(activity,
                        "", "favorites");
                if (favoriteList.indexOf(mRef.get(pos)) != -1) {
                    holder.iconMyfav
                            .setImageResource(R.drawable.icon_proplist_fav_on);

                } else {
                    holder.iconMyfav
                            .setImageResource(R.drawable.icon_proplist_fav_off);
                }

                final ViewHolder hold = holder;
                // The click goes through myFavUtility.addFavoriteItem; a true result shows the off
                // icon and false shows the on icon, with no reload of the list.
                holder.iconMyfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myFavUtility.addFavoriteItem(activity, mRef.get(pos))) {
                            hold.iconMyfav
                                    .setImageResource(R.drawable.icon_proplist_fav_off);
                        } else {
                            hold.iconMyfav
                                    .setImageResource(R.drawable.icon_proplist_fav_on);
                        }

                    }
                });

                // A greenform value of "Y", in any case, colors the price with the green-form
                // color; anything else, including the "" stored for a missing value, uses the
                // normal price color.
                if (mGreenform.get(pos).equalsIgnoreCase("Y")) {
                    holder.textPrice.setTextColor(getResources().getColor(
                            R.color.gfPriceTextColor));
                } else {
                    holder.textPrice.setTextColor(getResources().getColor(
                            R.color.priceTextColor));
                }

                return (convertView);
            }
            // Past the real rows, the base class supplies the pending view.
            return (super.getView(position, convertView, parent));
        }

        @Override
        protected boolean cacheInBackground() {
            downloadXML(recordStart, recordCount);
            return lastCount > 0;
        }

        @Override
        protected void appendCachedData() {
            if (lastCount > 0 && initTask.getStatus() == AsyncTask.Status.FINISHED) {
                @SuppressWarnings("unchecked")
                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
                appendRecord();
                int endAt = a.getCount() + lastCount;
                for (int i = a.getCount(); i < endAt; i++) {
                    a.add(i);
                }
            }
        }
    }

    /**
     * Turns the d arrays of the last page into display strings and appends them to the m lists in
     * order. Each row adds one entry to every list that getView and the row click read, so a list
     * position indexes the same listing in all of them. Missing values become "" or "--", and
     * numeric fields must parse as doubles, or Double.parseDouble throws NumberFormatException.
     */
    public void appendRecord() {
        for (int i = 0; i < lastCount; i++) {
            if (dRef[i] != null) {
                mRef.add(dRef[i]);
            } else {
                mRef.add("");
            }
            if (dThumbnail[i] != null) {
                mThumbnail.add(dThumbnail[i]);
            } else {
                mThumbnail.add("");
            }
            if (dAddress[i] != null) {
                mAddress.add(dAddress[i]);
            } else {
                mAddress.add("");
            }

            // Gross area becomes label, value and unit, for example "<label> 650 <sq_ft>"; a
            // missing value shows the label followed by " --".
            if (dGross[i] != null) {
                mGross.add(Language.MyLocalizedString(activity,
                        R.string.GFA__CO)
                        + " "
                        + dGross[i]
                        + " "
                        + Language.MyLocalizedString(activity, R.string.sq_ft));
            } else {
                mGross.add(Language.MyLocalizedString(activity,
                        R.string.GFA__CO) + " --");
            }

            if (dSaleable[i] != null) {
                mSaleable.add(Language.MyLocalizedString(activity,
                        R.string.SA__CO)
                        + " "
                        + dSaleable[i]
                        + " "
                        + Language.MyLocalizedString(activity, R.string.sq_ft));
            } else {
                mSaleable.add(Language.MyLocalizedString(activity,
                        R.string.SA__CO) + " --");
            }

            // A green-form listing uses the green-form price label; every other listing uses the
            // normal price label. The greenform value itself is kept, or "" when absent, for the
            // price color in getView.
            if (dGreenform[i] != null) {
                if (dPrice[i] != null) {
                    // English shows the price divided by 100 with three decimals: "650" becomes
                    // 6.5 and then "$6.500". Other locales format the raw value, so "650" becomes
                    // "$650". Both add the _10T suffix string.
                    if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                        Double p = Double.parseDouble(dPrice[i]);
                        p = p * (0.01);
                        mPrice.add(Language.MyLocalizedString(activity,
                                R.string.Greenform_List)
                                + " "
                                + amount3dFormat.format(p)
                                + Language.MyLocalizedString(activity,
                                R.string._10T));
                    } else {
                        Double p = Double.parseDouble(dPrice[i]);
                        mPrice.add(Language.MyLocalizedString(activity,
                                R.string.Greenform_List)
                                + " "
                                + amountFormat.format(p)
                                + Language.MyLocalizedString(activity,
                                R.string._10T));
                    }
                } else {
                    mPrice.add("");
                }
                mGreenform.add(dGreenform[i]);
            } else {
                if (dPrice[i] != null) {
                    if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                        Double p = Double.parseDouble(dPrice[i]);
                        p = p * (0.01);
                        mPrice.add(Language.MyLocalizedString(activity,
                                R.string.Price__CO)
                                + " "
                                + amount3dFormat.format(p)
                                + Language.MyLocalizedString(activity,
                                R.string._10T));
                    } else {
                        Double p = Double.parseDouble(dPrice[i]);
                        mPrice.add(Language.MyLocalizedString(activity,
                                R.string.Price__CO)
                                + " "
                                + amountFormat.format(p)
                                + Language.MyLocalizedString(activity,
                                R.string._10T));
                    }
                } else {
                    mPrice.add("");
                }
                mGreenform.add("");
            }
            // The home-ownership price follows the same locale rule as the main price; a missing
            // value stores "" so getView hides the line.
            if (dHosprice[i] != null) {
                if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                    Double p = Double.parseDouble(dHosprice[i]);
                    p = p * (0.01);
                    mHosprice.add(Language.MyLocalizedString(activity,
                            R.string.Price_HP)
                            + " "
                            + amount3dFormat.format(p)
                            + Language.MyLocalizedString(activity,
                            R.string._10T));
                } else {
                    Double p = Double.parseDouble(dHosprice[i]);
                    mHosprice.add(Language.MyLocalizedString(activity,
                            R.string.Price_HP)
                            + " "
                            + amountFormat.format(p)
                            + Language.MyLocalizedString(activity,
                            R.string._10T));
                }
            } else {
                mHosprice.add("");
            }


            if (dOldprice[i] != null) {
                mOldprice.add(dOldprice[i]);
            } else {
                mOldprice.add("");
            }
            // Rent is formatted without scaling, so "12000" becomes "<Rent label> $12,000".
            if (dRent[i] != null) {
                Double r = Double.parseDouble(dRent[i]);
                mRent.add(Language.MyLocalizedString(activity,
                        R.string.Rent__CO)
                        + " " + amountFormat.format(r));
            } else {
                mRent.add("");
            }
            // A missing floor or room count shows "--" instead of an empty field.
            if (dFloor[i] != null) {
                mFloor.add(dFloor[i]);
            } else {
                mFloor.add("--");
            }
            if (dUpdate[i] != null) {
                mUpdate.add(dUpdate[i]);
            } else {
                mUpdate.add("");
            }
            if (dRooms[i] != null) {
                mRooms.add(dRooms[i]);
            } else {
                mRooms.add("--");
            }
            if (dCestate[i] != null) {
                mCestate.add(dCestate[i]);
            } else {
                mCestate.add("");
            }
            // Records "0" when the listing has neither area value and "1" otherwise.
            if ((dGross[i] == null) && (dSaleable[i] == null)) {
                mShowarea.add("0");
            } else {
                mShowarea.add("1");
            }
        }

        // Moves the paging offset past the rows just added; for example, 20 rows from offset 0
        // make the next request start at 20.
        recordStart = recordStart + lastCount;

        // Clearing the arrays releases the parsed page; downloadXML allocates new ones for the
        // next page.
        dRef = null;
        dThumbnail = null;
        dAddress = null;
        dGross = null;
        dSaleable = null;
        dPrice = null;
        dOldprice = null;
        dFloor = null;
        dRent = null;
        dUpdate = null;
        dStockno = null;
        dCestate = null;
        dGreenform = null;
        dHosprice = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets the district tab label to the chosen district's name in the highlight color, or back to
     * the generic District label in the tag color for 0 or below, then closes all panels. It does
     * not start a reload itself.
     */
    public void distSearch(int distkey) {
        viewShow = findViewById(R.id.DistView);
        TextView distText = (TextView) findViewById(R.id.distTextVeiw);
        if (distkey > 0) {
            distText.setText(distData[distkey]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                distText.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                distText.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        } else {
            distText.setText(Language.MyLocalizedString(this,
                    R.string.District));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                distText.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                distText.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        }
        hiddenView();
    }

    /**
     * Hides all six filter and sort panels, clears the open-panel markers and resets the tab
     * backgrounds.
     */
    public void hiddenView() {
        viewShow = findViewById(R.id.DistView);
        viewShow.setVisibility(View.GONE);
        viewShow = findViewById(R.id.PriceView);
        viewShow.setVisibility(View.GONE);
        viewShow = findViewById(R.id.RoomView);
        viewShow.setVisibility(View.GONE);
        viewShow = findViewById(R.id.MoreView);
        viewShow.setVisibility(View.GONE);
        viewShow = findViewById(R.id.RentView);
        viewShow.setVisibility(View.GONE);
        viewShow = findViewById(R.id.SortView);
        viewShow.setVisibility(View.GONE);
        shearchViewShow = 0;
        viewShow = null;
        resetTab();
    }

    /**
     * Sets every tab background to "#00ffffff", whose zero alpha makes it fully transparent, so no
     * tab looks selected.
     */
    public void resetTab() {
        LinearLayout itemDist = (LinearLayout) findViewById(R.id.itemDist);
        TextView distTextVeiw = (TextView) findViewById(R.id.distTextVeiw);
        itemDist.setBackgroundColor(Color.parseColor("#00ffffff"));
        LinearLayout itemPrice = (LinearLayout) findViewById(R.id.itemPrice);
        itemPrice.setBackgroundColor(Color.parseColor("#00ffffff"));
        TextView priceTextVeiw = (TextView) findViewById(R.id.priceTextVeiw);
        LinearLayout itemRoom = (LinearLayout) findViewById(R.id.itemRoom);
        itemRoom.setBackgroundColor(Color.parseColor("#00ffffff"));
        TextView roomTextVeiw = (TextView) findViewById(R.id.roomTextVeiw);
        LinearLayout itemMore = (LinearLayout) findViewById(R.id.itemMore);
        itemMore.setBackgroundColor(Color.parseColor("#00ffffff"));
        TextView moreTextVeiw = (TextView) findViewById(R.id.moreTextVeiw);
    }

    /**
     * Opens filter panel num: 0 district, 1 price or rent, 2 layout, 3 more. Any open panel, the
     * sort panel and the tab highlights are cleared first. -1 only clears them; the callers in
     * this class pass only -1 to 3.
     */
    public void showView(int num) {
        if (viewShow != null) {
            viewShow.setVisibility(View.GONE);
            shearchViewShow = 0;
        }
        hiddenSortView();
        resetTab();
        if (num > -1) {
            switch (num) {
                case 0:
                    viewShow = findViewById(R.id.DistView);
                    LinearLayout itemDist = (LinearLayout) findViewById(R.id.itemDist);
                    itemDist.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
                // The price tab opens the rent panel when the sale type is "R" and the sale-price
                // panel otherwise, so the panel matches the ranges that createQueryString will
                // send.
                case 1:
                    if (searchInfoSaleType.equals("R")) {
                        viewShow = findViewById(R.id.RentView);
                    } else {
                        viewShow = findViewById(R.id.PriceView);
                    }
                    LinearLayout itemPrice = (LinearLayout) findViewById(R.id.itemPrice);
                    itemPrice.setBackgroundColor(Color.parseColor("#ffffff"));
                    TextView priceTextVeiw = (TextView) findViewById(R.id.priceTextVeiw);
                    break;
                case 2:
                    viewShow = findViewById(R.id.RoomView);
                    LinearLayout itemRoom = (LinearLayout) findViewById(R.id.itemRoom);
                    itemRoom.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
                case 3:
                    viewShow = findViewById(R.id.MoreView);
                    LinearLayout itemMore = (LinearLayout) findViewById(R.id.itemMore);
                    itemMore.setBackgroundColor(Color.parseColor("#ffffff"));
                    break;
            }
            shearchViewShow = 1;
            viewShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the district filter to -1, resets the label and its list selection, closes the panels
     * and reloads. The View parameter is unused.
     */
    public void resetDist(View v) {
        listDist.setAdapter(distAdapter);
        TextView distText = (TextView) findViewById(R.id.distTextVeiw);
        distText.setText(Language.MyLocalizedString(this, R.string.District));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            distText.setTextColor(getResources().getColor(
                    R.color.proplisttagtext));
        } else {
            distText.setTextColor(getColor(
                    R.color.proplisttagtext));
        }
        searchInfoDistrict = -1;
        hiddenView();
        reloadActivity();
    }

    /**
     * Clears the layout filter to -1 and restores the generic Layout label before closing the
     * panels and reloading.
     */
    public void resetRoom(View v) {
        listRoomItem.setAdapter(roomAdapter);
        roomTextView.setText(Language.MyLocalizedString(this, R.string.Layout));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            roomTextView.setTextColor(getResources().getColor(
                    R.color.proplisttagtext));
        } else {
            roomTextView.setTextColor(getColor(
                    R.color.proplisttagtext));
        }
        searchInfoRoom = -1;
        hiddenView();
        reloadActivity();
    }

    /**
     * Clears every More filter, both the text fields and the stored ranges, along with usage and
     * the green-form flag. It puts the More panel back to its usage sub-list, refreshes the
     * summary, and then closes the panels and reloads.
     */
    public void resetMore(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            moreTextView.setTextColor(getResources().getColor(
                    R.color.proplisttagtext));
        } else {
            moreTextView.setTextColor(getColor(
                    R.color.proplisttagtext));
        }
        listGross1.setText("");
        listGross2.setText("");
        listGdn1.setText("");
        listGdn2.setText("");
        listUsageItem.setAdapter(usageItemAdapter);
        listGrossItem.setAdapter(grossItemAdapter);
        listGdnItem.setAdapter(gdnItemAdapter);
        listMore.setAdapter(moreAdapter);
        listUsageItem.setVisibility(View.VISIBLE);
        listGrossItem.setVisibility(View.GONE);
        listGdnItem.setVisibility(View.GONE);
        viewMoreGrossInput.setVisibility(View.GONE);
        viewMoreGdnInput.setVisibility(View.GONE);
        gfCheckBox.setChecked(false);
        searchInfoUsage = -1;
        searchInfoGdn1 = "";
        searchInfoGdn2 = "";
        searchInfoGross1 = "";
        searchInfoGross2 = "";
        isGfChecked = 0;
        setMore();
        hiddenView();
        reloadActivity();
    }

    /**
     * Clears both price and rent ranges through changePrice, then closes the panels and reloads.
     */
    public void resetPrice(View v) {
        changePrice();
        hiddenView();
        reloadActivity();
    }

    /**
     * Clears the sale and rent ranges, their input boxes and the label without reloading, so
     * callers decide whether to reload. onCheckedChanged uses it because a range typed for one
     * sale type does not carry over to the other.
     */
    public void changePrice() {
        listPriceItem.setAdapter(priceItemAdapter);
        listRentItem.setAdapter(rentItemAdapter);
        searchInfoPrice1 = "";
        searchInfoPrice2 = "";
        searchInfoRent1 = "";
        searchInfoRent2 = "";
        listPrice1.setText("");
        listPrice2.setText("");
        listRent1.setText("");
        listRent2.setText("");
        priceText.setText(Language.MyLocalizedString(this, R.string.Prices));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            priceText.setTextColor(getResources().getColor(
                    R.color.proplisttagtext));
        } else {
            priceText.setTextColor(getColor(
                    R.color.proplisttagtext));
        }
    }

    /**
     * Takes the typed price range in the same hundreds scale as the preset list, so "300" is sent
     * as 3.0. It reloads only when at least one bound is non-empty. Two empty boxes still clear
     * the stored range, but leave the label and the list unchanged.
     */
    public void priceSearch(View v) {
        searchInfoPrice1 = listPrice1.getText().toString();
        searchInfoPrice2 = listPrice2.getText().toString();
        listPriceItem.setAdapter(priceItemAdapter);
        if ((searchInfoPrice1.length() > 0) || (searchInfoPrice2.length() > 0)) {
            priceText.setText(searchInfoPrice1 + " - " + searchInfoPrice2);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                priceText.setTextColor(getColor(
                        R.color.colorPrimary));
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listPrice2.getWindowToken(), 0);
            hiddenView();
            reloadActivity();
        }
    }

    /**
     * Takes the typed rent range, which is sent unscaled. As with prices, it reloads only when at
     * least one bound was entered.
     */
    public void rentSearch(View v) {
        searchInfoRent1 = listRent1.getText().toString();
        searchInfoRent2 = listRent2.getText().toString();
        listRentItem.setAdapter(rentItemAdapter);
        if ((searchInfoRent1.length() > 0) || (searchInfoRent2.length() > 0)) {
            priceText.setText(searchInfoRent1 + " - " + searchInfoRent2);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                priceText.setTextColor(getColor(
                        R.color.colorPrimary));
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(listRent2.getWindowToken(), 0);
            hiddenView();
            reloadActivity();
        }
    }

    /**
     * Hides only the sort panel; showView calls it so the sort and filter panels are never open
     * together.
     */
    public void hiddenSortView() {
        View viewShow = findViewById(R.id.SortView);
        viewShow.setVisibility(View.GONE);
    }

    /**
     * Toggles the sort panel between shown and hidden.
     */
    public void openSortView(View v) {
        View viewShow = findViewById(R.id.SortView);
        if (viewShow.getVisibility() == View.VISIBLE) {
            viewShow.setVisibility(View.GONE);
        } else {
            viewShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the tapped sort arrow's id to a sort key; any other view clears the sort. All arrows
     * are reset to the neutral background and the chosen one is highlighted. The Sorting button
     * text color shows whether a sort is active, and the list then reloads with the new sort
     * parameter.
     */
    public void sortList(View v) {
        boolean isSort = true;
        switch (v.getId()) {
            case R.id.sortPrice1:
                searchInfoOrder = "price1";
                break;
            case R.id.sortPrice2:
                searchInfoOrder = "price2";
                break;
            case R.id.sortSprice1:
                searchInfoOrder = "sprice1";
                break;
            case R.id.sortSprice2:
                searchInfoOrder = "sprice2";
                break;
            case R.id.sortRent1:
                searchInfoOrder = "rent1";
                break;
            case R.id.sortRent2:
                searchInfoOrder = "rent2";
                break;
            case R.id.sortGross1:
                searchInfoOrder = "gross1";
                break;
            case R.id.sortGross2:
                searchInfoOrder = "gross2";
                break;
            case R.id.sortGdn1:
                searchInfoOrder = "gdn1";
                break;
            case R.id.sortGdn2:
                searchInfoOrder = "gdn2";
                break;
            case R.id.sortDate1:
                searchInfoOrder = "date1";
                break;
            case R.id.sortDate2:
                searchInfoOrder = "date2";
                break;
            default:
                searchInfoOrder = "";
                isSort = false;
                break;
        }
        // The sort arrows are looked up on each call because onChangeLocale can replace the
        // layout.
        Button sorting = (Button) findViewById(R.id.sorting);
        ImageView sortPrice1 = (ImageView) findViewById(R.id.sortPrice1);
        ImageView sortPrice2 = (ImageView) findViewById(R.id.sortPrice2);
        ImageView sortRent1 = (ImageView) findViewById(R.id.sortRent1);
        ImageView sortRent2 = (ImageView) findViewById(R.id.sortRent2);
        ImageView sortGross1 = (ImageView) findViewById(R.id.sortGross1);
        ImageView sortGross2 = (ImageView) findViewById(R.id.sortGross2);
        ImageView sortGdn1 = (ImageView) findViewById(R.id.sortGdn1);
        ImageView sortGdn2 = (ImageView) findViewById(R.id.sortGdn2);
        ImageView sortSprice1 = (ImageView) findViewById(R.id.sortSprice1);
        ImageView sortSprice2 = (ImageView) findViewById(R.id.sortSprice2);
        ImageView sortDate1 = (ImageView) findViewById(R.id.sortDate1);
        ImageView sortDate2 = (ImageView) findViewById(R.id.sortDate2);
        sortPrice1.setBackgroundColor(Color.parseColor("#555555"));
        sortPrice2.setBackgroundColor(Color.parseColor("#555555"));
        sortRent1.setBackgroundColor(Color.parseColor("#555555"));
        sortRent2.setBackgroundColor(Color.parseColor("#555555"));
        sortGross1.setBackgroundColor(Color.parseColor("#555555"));
        sortGross2.setBackgroundColor(Color.parseColor("#555555"));
        sortGdn1.setBackgroundColor(Color.parseColor("#555555"));
        sortGdn2.setBackgroundColor(Color.parseColor("#555555"));
        sortSprice1.setBackgroundColor(Color.parseColor("#555555"));
        sortSprice2.setBackgroundColor(Color.parseColor("#555555"));
        sortDate1.setBackgroundColor(Color.parseColor("#555555"));
        sortDate2.setBackgroundColor(Color.parseColor("#555555"));
        // In the sort case the tapped view is cast to ImageView, so every sort id in the switch
        // must belong to an ImageView.
        if (isSort != false) {
            ImageView img = (ImageView) v;
            img.setBackgroundColor(Color.parseColor("#e55107"));
            sorting.setTextColor(Color.parseColor("#ffba00"));
        } else {
            sorting.setTextColor(Color.parseColor("#ffffff"));
        }
        hiddenSortView();
        reloadActivity();
    }

    /**
     * Closes all panels when the user taps outside them.
     */
    public void hidSearchView(View v) {
        hiddenView();
        shearchViewShow = 0;
    }

    /**
     * Maps a tapped tab to its panel index for showView; any other view closes all panels.
     */
    public void fadeinout(View v) {
        switch (v.getId()) {
            case R.id.itemRoom:
                showView(2);
                break;
            case R.id.itemPrice:
                showView(1);
                break;
            case R.id.itemDist:
                showView(0);
                break;
            case R.id.itemMore:
                showView(3);
                break;
            default:
                showView(-1);
                break;
        }

    }

    /**
     * Maps the segment buttons to sale type "" (all), "S" or "R" and reloads. After the first
     * selection made during setup, changing the type also clears the price and rent ranges and
     * closes the panels, because the price tab swaps between the sale and rent panels.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == segmenttype) {
            if (checkedId == R.id.btnAll) {
                searchInfoSaleType = "";
            } else if (checkedId == R.id.btnBuy) {
                searchInfoSaleType = "S";
            } else if (checkedId == R.id.btnRent) {
                searchInfoSaleType = "R";
            }
            if (isFirstLoad) {
                isFirstLoad = false;
            } else {
                changePrice();
                hiddenView();
            }
            reloadActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 888) {
                String keyword = data.getStringExtra("keyword");
                if (keyword.length() > 0) {
                    searchtitle.setText(keyword);
                    savePropSearchHis(keyword);
                    keyword_icon_delete.setVisibility(View.VISIBLE);
                } else {
                    searchtitle.setText(Language.MyLocalizedString(this,
                            R.string.Bldg_Street_Search));
                    keyword_icon_delete.setVisibility(View.GONE);
                }
                searchInfoKeyword = keyword;
                reloadActivity();
            }
        }
    }

    /**
     * Opens SearchActivity for a result under request code 888, which onActivityResult checks; the
     * same code also goes into the extras as text.
     */
    public void openKeywordSearch(View v) {
        requestCode = 888;

        Intent i = new Intent(this, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("requestcode", "888");
        i.putExtras(bundle);
        startActivityForResult(i, requestCode);
    }

    /**
     * Clears the keyword filter, restores the default title, hides the delete icon and reloads.
     */
    public void keywordDelete(View v) {
        searchInfoKeyword = "";
        searchtitle.setText(Language.MyLocalizedString(this,
                R.string.Bldg_Street_Search));
        keyword_icon_delete.setVisibility(View.GONE);
        reloadActivity();
    }

    /**
     * Acts only when the screen was entered with enterpage "map", returning to it with
     * onBackPressed; from any other entry point the tap does nothing.
     */
    public void btnMapsearchOnClick(View v) {
        if (enterPage.equals("map")) {
            onBackPressed();
        }
    }

    /**
     * Moves newValue to the front of a history of up to nine entries in the default
     * SharedPreferences; an empty value is ignored. Reads go through app_preferences and writes
     * through the editor, and apply() stores them all at the end. Every read therefore sees the
     * values as they were before this call.
     */
    public void savePropSearchHis(String newValue) {
        if (newValue.length() > 0) {
            int fullRecordIndex = -1;
            int duplicateRecordIndex = -1;
            String record_name = "";
            String record_name2 = "";
            int max_size = 9;
            app_preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Finds the first empty slot among indices 0 to 8; if all nine are filled, the shift
            // length becomes 9.
            for (int i = 0; i < max_size; i++) {
                record_name = app_preferences.getString(propSearchHisPrefix + i, "");
                if (record_name.length() == 0) {
                    fullRecordIndex = i;
                    break;
                }
            }
            if (fullRecordIndex == -1)
                fullRecordIndex = max_size;
            // A value already in history is moved rather than repeated: the shift stops at its old
            // index.
            for (int i = 0; i < max_size; i++) {
                record_name2 = app_preferences.getString(propSearchHisPrefix + i, "");
                if (record_name2.equals(newValue)) {
                    duplicateRecordIndex = i;
                    break;
                }
            }
            // The number of slots to shift down by one. For [a,b,c] plus "d" it is 3, giving
            // [d,a,b,c]. For [a,b,c] plus "b" it is 1, giving [b,a,c].
            int tmp_size = 0;
            if (duplicateRecordIndex != -1) {
                tmp_size = duplicateRecordIndex;
            } else {
                tmp_size = fullRecordIndex;
            }
            editor = app_preferences.edit();

            // Copies slot i-1 into slot i from the end backwards. With nine full slots it writes
            // index 9, which is beyond the 0 to 8 range this method reads.
            for (int i = tmp_size; i >= 1; i--) {
                record_name = app_preferences.getString(propSearchHisPrefix + (i - 1), "");
                editor.putString(propSearchHisPrefix + i, record_name);
            }
            editor.putString(propSearchHisPrefix + 0, newValue);
            editor.apply();

        }
    }

    public void goBack(View v) {
        finish();
    }

    public void openMapSearch(View v) {
        Intent mapSearchIntent = new Intent(this,
                MapSearchActivity.class);
        startActivity(mapSearchIntent);
    }

    /**
     * Maps a webselect code to its localized subtitle; codes not listed give "".
     */
    public String getSubTitle(String val) {
        String subTitle = "";
        switch (val) {
            case "A":
                subTitle = Language.MyLocalizedString(this,
                        R.string.Home_SAgent);
                break;
            case "C":
                subTitle = Language.MyLocalizedString(this, R.string.Nav_Shop);
                break;
            case "D":
                subTitle = Language.MyLocalizedString(this, R.string.Nav_GF);
                break;
            case "E":
                subTitle = Language.MyLocalizedString(this,
                        R.string.Nav_ClubEst);
                break;
            case "H":
                subTitle = Language.MyLocalizedString(this, R.string.Nav_HOS);
                break;
            case "I":
                subTitle = Language.MyLocalizedString(this,
                        R.string.Nav_Carpark);
                break;
            case "P":
                subTitle = Language.MyLocalizedString(this,
                        R.string.Home_Special);
                break;
            case "R":
                subTitle = Language.MyLocalizedString(this, R.string.Nav_Rent);
                break;
            case "T":
                subTitle = Language.MyLocalizedString(this,
                        R.string.Nav_Tonglau);
                break;
            case "Y":
                subTitle = Language.MyLocalizedString(this, R.string.Nav_Start);
                break;
            case "reduce":
                subTitle = Language
                        .MyLocalizedString(this, R.string.Home_Reduce);
                break;
            default:
                break;
        }
        return subTitle;
    }

    /**
     * Maps a preset price list position to a range in the hundreds scale that createQueryString
     * divides by 100. For example, position 4 sets "300" to "500", which is sent as
     * price1=3.0&price2=5.0. Positions 1 and 10 leave one side open, and 0 clears both.
     */
    public void setPriceItem(int val) {
        switch (val) {
            case 0:
                searchInfoPrice1 = "";
                searchInfoPrice2 = "";
                break;
            case 1:
                searchInfoPrice1 = "";
                searchInfoPrice2 = "100";
                break;
            case 2:
                searchInfoPrice1 = "100";
                searchInfoPrice2 = "200";
                break;
            case 3:
                searchInfoPrice1 = "200";
                searchInfoPrice2 = "300";
                break;
            case 4:
                searchInfoPrice1 = "300";
                searchInfoPrice2 = "500";
                break;
            case 5:
                searchInfoPrice1 = "500";
                searchInfoPrice2 = "800";
                break;
            case 6:
                searchInfoPrice1 = "800";
                searchInfoPrice2 = "1000";
                break;
            case 7:
                searchInfoPrice1 = "1000";
                searchInfoPrice2 = "1200";
                break;
            case 8:
                searchInfoPrice1 = "1200";
                searchInfoPrice2 = "1500";
                break;
            case 9:
                searchInfoPrice1 = "1500";
                searchInfoPrice2 = "2000";
                break;
            case 10:
                searchInfoPrice1 = "2000";
                searchInfoPrice2 = "";
                break;
        }
        // Position 0 restores the generic Prices label; other positions show their preset label. A
        // position above 10 keeps the previous range but still indexes priceItemData.
        if (val == 0) {
            priceText.setText(Language.MyLocalizedString(activity,
                    R.string.Prices));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                priceText.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        } else {
            priceText.setText(priceItemData[val]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                priceText.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        }
        hiddenView();
        reloadActivity();
    }

    /**
     * Maps a preset rent position to a range sent unscaled. For example, position 2 gives
     * rent1=5000.0&rent2=10000.0. Position 1 has no lower bound, position 8 has no upper bound,
     * and 0 clears both.
     */
    public void setRentItem(int val) {
        switch (val) {
            case 0:
                searchInfoRent1 = "";
                searchInfoRent2 = "";
                break;
            case 1:
                searchInfoRent1 = "";
                searchInfoRent2 = "4999";
                break;
            case 2:
                searchInfoRent1 = "5000";
                searchInfoRent2 = "10000";
                break;
            case 3:
                searchInfoRent1 = "10000";
                searchInfoRent2 = "15000";
                break;
            case 4:
                searchInfoRent1 = "15000";
                searchInfoRent2 = "20000";
                break;
            case 5:
                searchInfoRent1 = "20000";
                searchInfoRent2 = "30000";
                break;
            case 6:
                searchInfoRent1 = "30000";
                searchInfoRent2 = "50000";
                break;
            case 7:
                searchInfoRent1 = "50000";
                searchInfoRent2 = "100000";
                break;
            case 8:
                searchInfoRent1 = "100001";
                searchInfoRent2 = "";
                break;
        }
        if (val == 0) {
            priceText.setText(Language.MyLocalizedString(activity,
                    R.string.Prices));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                priceText.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        } else {
            priceText.setText(rentItemData[val]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                priceText.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                priceText.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        }
        hiddenView();
        reloadActivity();
    }

    /**
     * Maps a preset gross-area position to a range: position 2 gives "401" to "600", sent as
     * area1=401&area2=600. Position 11 leaves the top open and 0 clears both. The More label is
     * recolored, then the summary is refreshed, the list reloads and the panels close.
     */
    public void setGrossItem(int val) {
        switch (val) {
            case 0:
                searchInfoGross1 = "";
                searchInfoGross2 = "";
                break;
            case 1:
                searchInfoGross1 = "1";
                searchInfoGross2 = "400";
                break;
            case 2:
                searchInfoGross1 = "401";
                searchInfoGross2 = "600";
                break;
            case 3:
                searchInfoGross1 = "601";
                searchInfoGross2 = "800";
                break;
            case 4:
                searchInfoGross1 = "801";
                searchInfoGross2 = "1000";
                break;
            case 5:
                searchInfoGross1 = "1001";
                searchInfoGross2 = "1200";
                break;
            case 6:
                searchInfoGross1 = "1201";
                searchInfoGross2 = "1500";
                break;
            case 7:
                searchInfoGross1 = "1501";
                searchInfoGross2 = "2000";
                break;
            case 8:
                searchInfoGross1 = "2001";
                searchInfoGross2 = "3000";
                break;
            case 9:
                searchInfoGross1 = "3001";
                searchInfoGross2 = "5000";
                break;
            case 10:
                searchInfoGross1 = "5001";
                searchInfoGross2 = "10000";
                break;
            case 11:
                searchInfoGross1 = "10001";
                searchInfoGross2 = "";
                break;
        }
        if (val == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        }
        setMore();
        reloadActivity();
        hiddenView();
    }

    /**
     * Same table as setGrossItem, but it fills the saleable-area range sent as saleable1 and
     * saleable2.
     */
    public void setGdnItem(int val) {
        switch (val) {
            case 0:
                searchInfoGdn1 = "";
                searchInfoGdn2 = "";
                break;
            case 1:
                searchInfoGdn1 = "1";
                searchInfoGdn2 = "400";
                break;
            case 2:
                searchInfoGdn1 = "401";
                searchInfoGdn2 = "600";
                break;
            case 3:
                searchInfoGdn1 = "601";
                searchInfoGdn2 = "800";
                break;
            case 4:
                searchInfoGdn1 = "801";
                searchInfoGdn2 = "1000";
                break;
            case 5:
                searchInfoGdn1 = "1001";
                searchInfoGdn2 = "1200";
                break;
            case 6:
                searchInfoGdn1 = "1201";
                searchInfoGdn2 = "1500";
                break;
            case 7:
                searchInfoGdn1 = "1501";
                searchInfoGdn2 = "2000";
                break;
            case 8:
                searchInfoGdn1 = "2001";
                searchInfoGdn2 = "3000";
                break;
            case 9:
                searchInfoGdn1 = "3001";
                searchInfoGdn2 = "5000";
                break;
            case 10:
                searchInfoGdn1 = "5001";
                searchInfoGdn2 = "10000";
                break;
            case 11:
                searchInfoGdn1 = "10001";
                searchInfoGdn2 = "";
                break;
        }
        if (val == 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.proplisttagtext));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        }
        setMore();
        reloadActivity();
        hiddenView();
    }

    /**
     * Stores the layout position as the room filter; 0 restores the generic Layout label, and
     * createQueryString then sends no room parameter.
     */
    public void setRoomItem(int val) {
        if (val == 0) {
            roomTextView
                    .setText(Language.MyLocalizedString(activity, R.string.Layout));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                roomTextView.setTextColor(getResources().getColor(
                        R.color.proplisttagtext));
            } else {
                roomTextView.setTextColor(getColor(
                        R.color.proplisttagtext));
            }

        } else {
            roomTextView.setText(roomItemData[val]);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                roomTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                roomTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
        }
        searchInfoRoom = val;
        hiddenView();
        reloadActivity();
    }

    /**
     * Builds the More summary line from the gross range, the saleable range and the usage, in that
     * order, separated by ", ". For gross 401 to 600 and usage 1 it reads "<gross
     * label>401-600<unit>, <usage 1 name>". It only highlights the More label; turning it back to
     * the tag color is left to the callers.
     */
    public void setMore() {
        String moreState = "";
        if (searchInfoGross1.length() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
            moreState += Language.MyLocalizedString(activity, R.string.Gross_Area_CO)
                    + searchInfoGross1 + "-" + searchInfoGross2
                    + Language.MyLocalizedString(activity, R.string.Area_Unit);
        }
        if (searchInfoGdn1.length() > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
            // moreState still refers to the empty literal it started with until a part is
            // appended, so the comma goes in only between parts.
            if (moreState != "") {
                moreState += ", ";
            }
            moreState += Language.MyLocalizedString(activity, R.string.Saleable_Area_CO)
                    + searchInfoGdn1 + "-" + searchInfoGdn2
                    + Language.MyLocalizedString(activity, R.string.Area_Unit);
        }
        if (searchInfoUsage > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                moreTextView.setTextColor(getResources().getColor(
                        R.color.colorPrimary));
            } else {
                moreTextView.setTextColor(getColor(
                        R.color.colorPrimary));
            }
            if (moreState != "") {
                moreState += ", ";
            }
            moreState += usageItemData[searchInfoUsage];
        }
        // The summary line is hidden when no area or usage filter is set.
        if (moreState != "") {
            listMoreState.setVisibility(View.VISIBLE);
        } else {
            listMoreState.setVisibility(View.GONE);
        }
        listMoreState.setText(moreState);
    }

    /**
     * Shows text in the view with a strikethrough span over its whole length, which getView uses
     * for the previous price.
     */
    public void strikeThrough(TextView view, String text) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new StrikethroughSpan(), 0, text.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        view.setText(spannableString);
    }
}

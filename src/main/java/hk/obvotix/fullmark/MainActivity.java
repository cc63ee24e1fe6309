/*
 * Hosts the app's home screen: a toolbar, a navigation drawer and a content area filled with
 * HomeFragment, plus many click handlers that each open another activity, a page inside WebViewer,
 * an external browser page, a share chooser or a chat link. The layout is inflated in
 * onChangeLocale rather than onCreate, so each call to it rebuilds the views and puts a fresh
 * HomeFragment in place. Most handlers take a View and switch on its id, so one method serves many
 * buttons, and WebViewer pages receive their title, address and page width as Bundle extras. Back
 * presses first close an open drawer; otherwise two presses within three seconds are needed to
 * leave.
 */
package hk.obvotix.fullmark;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

/**
 * Extends ABActivity; onCreate and onChangeLocale both call into the base class first and then add
 * this screen's own work.
 */
public class MainActivity  extends ABActivity {

    /**
     * Toolbar favourites icon, looked up again on each changeMyfavbtn call so it points at the
     * current view tree after onChangeLocale replaces the layout.
     */
    ImageView myfav;
    /**
     * Fragment that setFragment places in R.id.flContent; while it is null, setFragment does
     * nothing.
     */
    Fragment fragment = null;
    /**
     * Whether the drawer submenu is expanded; openSubmenu flips it on each call, and because it
     * starts false the first call expands the submenu.
     */
    boolean navsubmenuopen=false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Only the base setup runs here; the layout, toolbar and drawer wiring are done in
        // onChangeLocale.
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onChangeLocale(){

        // The base call runs before setContentView below replaces the whole view tree.
        super.onChangeLocale();
        // Inflating again drops every earlier view, so each lookup and listener below must be
        // redone after this line, and any view reference kept from before, such as myfav, refers
        // to views no longer shown.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // No navigation icon is shown, so the logo button wired below is what opens the drawer
        // from the toolbar.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        // Declared final so the anonymous click listener below can capture it.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.logobtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gravity.START opens the drawer on the leading edge, which is the left side in
                // left-to-right layouts.
                drawer.openDrawer(Gravity.START);
            }
        });


        // A new HomeFragment is made on every call, and setFragment replaces whatever flContent
        // held, so after a locale change the home page is built again in the new language.
        fragment = new HomeFragment();
        setFragment();

    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        // Refreshes the favourites icon each time the screen comes back to the front, so changes
        // made in MyFavList show after returning here.
        changeMyfavbtn();
    }

    /**
     * Click handler with the View signature needed for layout-wired handlers; it ignores v and
     * opens the favourites list.
     */
    public void openMyfav(View v){
        checkMyfav();
    }

    /**
     * Shared by the toolbar, home screen and drawer entries that all lead to MyFavList.
     */
    public void checkMyfav(){
        Intent newIntent = new Intent(MainActivity.this, MyFavList.class);
        startActivity(newIntent);
    }

    public void changeMyfavbtn(){
        // Any exception thrown below, for example from a missing view or from an array with no
        // first element, is caught and ignored, so the icon simply keeps whatever image it had.
        try {

            String[] myfav_items = myFavUtility.getFavoriteList(MainActivity.this);

            myfav = (ImageView) findViewById(R.id.toolbar_myfav);

            // Only the first entry decides the icon: a non-empty first string shows the added
            // icon, an empty one the plain icon. E.g. a list of {""} gives the plain icon, while
            // {"A12"} gives the added one.
            if (myfav_items[0].length()>0){

                myfav.setImageResource(R.drawable.toobar_icon_fav_added);

            }
            else{

                myfav.setImageResource(R.drawable.toobar_icon_fav);
            }

        }
        catch (Exception e) {

        }
    }

    public void setFragment(){


        // With no fragment set, no transaction is begun and flContent keeps its current content.
        if (fragment!=null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace removes any fragment currently attached to flContent before adding this one.
            fragmentTransaction.replace(R.id.flContent, fragment);
            // commit schedules the change instead of running it at once, and because the
            // transaction is not added to the back stack, pressing Back does not undo it.
            fragmentTransaction.commit();

        }

    }

    /**
     * Each of these small handlers starts one activity with no extras.
     */
    public void openKeywordSearch(View v)
    {
        Intent newIntent = new Intent(MainActivity.this, SearchActivity.class);
        startActivity(newIntent);
    }

    public void openMapSearch(View v)
    {
        Intent newIntent = new Intent(MainActivity.this, MapSearchActivity.class);
        startActivity(newIntent);
    }

    public void openProplist(View v){

        Intent newIntent = new Intent(MainActivity.this, PropList.class);
        startActivity(newIntent);
    }

    public void openPropSearcher(View v){

        Intent newIntent = new Intent(MainActivity.this, PropSearcher.class);
        startActivity(newIntent);
    }

    /**
     * Handler for the home screen's buttons; the clicked view's id picks the destination, and an
     * id with no case falls through and does nothing. newIntent, bundle and intent are shared
     * across cases since only one case runs per click.
     */
    public void openProplistSearch(View v) {
        Intent newIntent;
        Bundle bundle;
        Intent intent;

        switch (v.getId()) {

            case R.id.btn_myfav:
                checkMyfav();
                break;

            case R.id.btn_hotlist:
                newIntent = new Intent(MainActivity.this, HotList.class);
                startActivity(newIntent);
                break;

            // The proplistSearch cases differ only in the one-letter code passed to PropList as
            // the webselect extra.
            case R.id.btn_start:
                proplistSearch("Y");
                break;

            case R.id.btn_clubhouse:
                proplistSearch("E");
                break;

            case R.id.btn_shop:
                proplistSearch("C");
                break;

            case R.id.btn_hos:
                proplistSearch("D");
                break;

            case R.id.btn_rent:
                proplistSearch("R");
                break;

            case R.id.btn_hosfree:
                proplistSearch("H");
                break;

            case R.id.btn_carprak:
                proplistSearch("I");
                break;

            case R.id.btn_tonglau:
                proplistSearch("T");
                break;

            case R.id.btn_haunter:
                newIntent = new Intent(MainActivity.this, HauntedSearcher.class);
                startActivity(newIntent);
                break;

            case R.id.btn_news:
                newIntent = new Intent(MainActivity.this, NewsList.class);
                startActivity(newIntent);
                break;

            case R.id.btn_tran:

                newIntent = new Intent(MainActivity.this, TranSearcher.class);
                startActivity(newIntent);
                break;

            case R.id.btn_mortgage:

                newIntent = new Intent(MainActivity.this, MortCalEx.class);
                startActivity(newIntent);
                break;

            // WebViewer cases build a Bundle holding the localized title, the page address with
            // the current language as its lang query value, and a pagewidth number; some also add
            // overrideUrlLoading or urlpage, whose effect is decided inside WebViewer.
            case R.id.btn_returncal:
                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Nav_Returncal));
                // E.g. when Language.getLang returns X, the link ends in lang=X, so the page
                // follows the app's language setting.
                bundle.putString("link", "http://agency.example/m/return_calculator.php?var=apps&lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 520);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_stamp:
                // ACTION_VIEW with an https Uri hands the page to whatever app handles web links,
                // outside this activity.
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.gov.hk/tc/residents/taxes/stamp/stamp_duty_rates.htm"));
                startActivity(newIntent);
                break;

            case R.id.btn_fh:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Firsthand));
                // This case also sends urlpage and overrideUrlLoading, which the return calculator
                // case does not.
                bundle.putString("link","http://agency.example/firsthand_app.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 320);
                bundle.putString("urlpage", "firsthand");
                bundle.putBoolean("overrideUrlLoading", true);

                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_mortgage2:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Mortgage_Afford));
                bundle.putString("link","http://agency.example/m/mortgage_affordability.php?var=apps&lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 520);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_mortgageinfo:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Mortgage_Info));
                bundle.putString("link", "http://agency.example/m/mortgage_info.php?var=apps&lang="+ Language.getLang(MainActivity.this));
                bundle.putBoolean("overrideUrlLoading", true);
                bundle.putInt("pagewidth", 520);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_localschool:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.School_Local));
                // The path segment comes from the app_agent_dir string resource, so builds with
                // different resources point at different folders on the same host.
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/school.php?lang="+ Language.getLang(MainActivity.this));

                bundle.putInt("pagewidth", 520);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_traffic:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Traffic_Route));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/traffic.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 520);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_floorplan:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Floor_Plan));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/floorplan.php?lang="+ Language.getLang(MainActivity.this));

                bundle.putBoolean("overrideUrlLoading", true);
                bundle.putInt("pagewidth", 320);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_branch:
                newIntent = new Intent(MainActivity.this, BranchList.class);
                startActivity(newIntent);
                break;

            case R.id.btn_school:
                newIntent = new Intent(MainActivity.this, SchoolDistrictList.class);
                startActivity(newIntent);
                break;

            // Opens the same chat link as the drawer and floating buttons; see openwpenquiry.
            case R.id.btn_wpenquiry:
                openwpenquiry();
                break;

        }

    }

    /**
     * Starts PropList with a single webselect string extra; e.g. proplistSearch("R") sends
     * webselect=R.
     */
    public void proplistSearch(String search) {

        Intent intent = new Intent(MainActivity.this, PropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("webselect", search);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Handler for drawer, bottom bar and several home screen views. Some cases list two ids so a
     * home button and a bottom bar item share one action, and an id with no case does nothing.
     */
    public void navBtnClick(View v){

        Intent newIntent;
        Bundle bundle;
        Intent intent;

        switch (v.getId()) {
            case R.id.navbtn_myfav:
                checkMyfav();
                break;

            case R.id.navbtn_hotlist:
                newIntent = new Intent(MainActivity.this, HotList.class);
                startActivity(newIntent);
                break;

            // The drawer's hot entries map to the same codes as the home buttons but in a
            // different order, e.g. hot1 sends E while hot7 sends Y.
            case R.id.navbtn_hot1:
                proplistSearch("E");
                break;

            case R.id.navbtn_hot2:
                proplistSearch("C");
                break;

            case R.id.navbtn_hot3:
                proplistSearch("D");
                break;

            case R.id.navbtn_hot4:
                proplistSearch("R");
                break;

            case R.id.navbtn_hot5:
                proplistSearch("H");
                break;

            case R.id.navbtn_hot6:
                proplistSearch("I");
                break;

            case R.id.navbtn_hot7:
                proplistSearch("Y");
                break;

            // Unlike the other hot entries, hot8 opens PropList with no webselect extra.
            case R.id.navbtn_hot8:
                newIntent = new Intent(MainActivity.this, PropList.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_news:

                newIntent = new Intent(MainActivity.this, NewsList.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_tran:

                newIntent = new Intent(MainActivity.this, TranSearcher.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_mortgage:

                newIntent = new Intent(MainActivity.this, MortCalEx.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_branch:

                newIntent = new Intent(MainActivity.this, BranchList.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_b_search:
                newIntent = new Intent(MainActivity.this, PropSearcher.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_b_wpenquiry:
                openwpenquiry();
                break;

            case R.id.navbtn_propsearch:
                newIntent = new Intent(MainActivity.this, PropSearcher.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_fh:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Firsthand));
                bundle.putString("link","http://agency.example/firsthand_app.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 320);
                bundle.putString("urlpage", "firsthand");
                bundle.putBoolean("overrideUrlLoading", true);
                intent.putExtras(bundle);
                startActivity(intent);

                break;

            case R.id.navbtn_floorplan:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Floor_Plan));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/floorplan.php?lang="+ Language.getLang(MainActivity.this));

                bundle.putInt("pagewidth", 320);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.navbtn_aboutus:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Nav_Aboutus));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/aboutus.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 500);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            // Home only closes the drawer, because this activity is already showing the home
            // fragment.
            case R.id.navbtn_home:
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);

                break;

            case R.id.navbtn_b_setting:
                newIntent = new Intent(MainActivity.this, Setting.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_b_fb:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Fullmark_Facebook));
                bundle.putString("link","https://m.facebook.com/pages/Example-Agency/000000000000000");
                bundle.putInt("pagewidth", 320);

                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.navbtn_mapsearch:
                newIntent = new Intent(MainActivity.this, MapSearchActivity.class);
                startActivity(newIntent);
                break;

            case R.id.navbtn_wpenquiry:
                openwpenquiry();
                break;

            // ArtList gets a fixed author_code extra; the btn_pnews case further down sends the
            // same value.
            case R.id.nav_bottom_news:

                newIntent = new Intent(MainActivity.this, ArtList.class);

                Bundle mBundle = new Bundle();
                mBundle.putString("author_code", "PHK_NEWSPROP");
                newIntent.putExtras(mBundle);
                startActivity(newIntent);

                break;

            // The page is chosen by comparing the whole Locale with equals, so language and
            // country must both match: Locale.ENGLISH matches only language en with no country,
            // Locale.CHINA only zh_CN, and every other locale, en_US included, gets the chi page.
            case R.id.btn_stamp:
            case R.id.nav_bottom_stamp:

                String url = "";

                if (Language.getLocale(this)
                        .equals(Locale.ENGLISH))
                    url = "http://www.ird.gov.hk/eng/ese/sd_comp/sdpt.htm";
                else if (Language.getLocale(this)
                        .equals(Locale.CHINA))
                    url = "http://www.ird.gov.hk/chs/ese/sd_comp/csdpt.htm";
                else
                    url = "http://www.ird.gov.hk/chi/ese/sd_comp/csdpt.htm";

                // Opened through ACTION_VIEW, so the page shows in an outside browser rather than
                // in WebViewer.
                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(newIntent);

                break;

            case R.id.btn_youtube:
            case R.id.nav_bottom_movie:
                newIntent = new Intent(MainActivity.this, YoutubeList.class);
                startActivity(newIntent);

                break;

            case R.id.btn_rate:
            case R.id.nav_bottom_rate:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Mortgage_Rate));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/mortgage_rate.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 570);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_val:
            case R.id.nav_bottom_valuation:
                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Bank_Valuation));
                // The valuation link carries no lang parameter, unlike the other app_agent_dir
                // pages.
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/val.php");
                bundle.putInt("pagewidth", 410);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_jobs:
            case R.id.nav_bottom_jobs:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Recruit));
                bundle.putString("link", "https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/recruit.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 320);
                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.btn_rentstamp:
            case R.id.nav_bottom_rentstamp:
                // Same three-way locale choice as the stamp case above, here picking the rental
                // stamp duty page.
                String url1 = "";

                if (Language.getLocale(this)
                        .equals(Locale.ENGLISH))
                    url1 = "http://www.ird.gov.hk/eng/ese/sd_comp/sdta.htm";
                else if (Language.getLocale(this)
                        .equals(Locale.CHINA))
                    url1 = "http://www.ird.gov.hk/chs/ese/sd_comp/csdta.htm";
                else
                    url1 = "http://www.ird.gov.hk/chi/ese/sd_comp/csdta.htm";

                newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
                startActivity(newIntent);

                break;


            case R.id.nav_bottom_hos:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.HOS));
                bundle.putString("link","https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/hos.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 330);

                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.nav_bottom_share:
                String shareBody = Language.MyLocalizedString(MainActivity.this, R.string.Share_Msg);

                // ACTION_SEND with text/plain and an empty subject; createChooser lets the user
                // pick the receiving app under a localized chooser title.
                Intent intent_share = new Intent(Intent.ACTION_SEND);
                intent_share.setType("text/plain");
                intent_share.putExtra(Intent.EXTRA_SUBJECT, "");
                intent_share.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(intent_share, Language.MyLocalizedString(MainActivity.this, R.string.Share_via)));

                break;

            case R.id.btn_school:
            case R.id.nav_bottom_school:
                newIntent = new Intent(MainActivity.this, SchoolDistrictList.class);
                startActivity(newIntent);
                break;

            case R.id.mylisting:
                openwpenquiry();
                break;

            case R.id.mylistinge:
                openwpenquiry();
                break;

            case R.id.htranmore:
                newIntent = new Intent(MainActivity.this, TranSearcher.class);
                startActivity(newIntent);
                break;

            // Sends the same share message as nav_bottom_share, reached from a different view.
            case R.id.btn_shareto:

                String shareBody2 = Language.MyLocalizedString(MainActivity.this, R.string.Share_Msg);

                Intent intent_share2 = new Intent(Intent.ACTION_SEND);
                intent_share2.setType("text/plain");
                intent_share2.putExtra(Intent.EXTRA_SUBJECT, "");
                intent_share2.putExtra(Intent.EXTRA_TEXT, shareBody2);
                startActivity(Intent.createChooser(intent_share2, Language.MyLocalizedString(MainActivity.this, R.string.Share_via)));

                break;

            // In this handler btn_haunter opens BranchList, while openProplistSearch sends the
            // same id to HauntedSearcher; which one runs depends on which handler the view is
            // wired to.
            case R.id.btn_haunter:
                newIntent = new Intent(MainActivity.this, BranchList.class);
                startActivity(newIntent);
                break;

            case R.id.btn_hosinfo:
            case R.id.hosbanner:

                intent = new Intent(this, WebViewer.class);
                bundle = new Bundle();

                bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.HOS));
                bundle.putString("link","https://app.listings.example/" + getResources().getString(R.string.app_agent_dir)+"/rss/hos.php?lang="+ Language.getLang(MainActivity.this));
                bundle.putInt("pagewidth", 330);

                intent.putExtras(bundle);
                startActivity(intent);
                break;

            case R.id.fnewsmore:
                newIntent = new Intent(MainActivity.this, NewsList.class);
                startActivity(newIntent);
                break;

            case R.id.btn_pnews:

                newIntent = new Intent(MainActivity.this, ArtList.class);

                bundle = new Bundle();
                bundle.putString("author_code", "PHK_NEWSPROP");
                newIntent.putExtras(bundle);
                startActivity(newIntent);

                break;


        }



    }

    /**
     * Builds a chat link whose phone parameter is 852 followed by the string stored by
     * whatsappUtility; e.g. a stored value D gives phone=852D. The stored value is appended as it
     * is, with no change to its format.
     */
    public void openwpenquiry(){

        Uri webpage = Uri.parse("https://api.whatsapp.com/send?phone=852"+whatsappUtility.getStringFromPreferences(MainActivity.this));
        Intent newIntent = new Intent(Intent.ACTION_VIEW, webpage);
        // ACTION_VIEW lets the system pick the app that handles this https link.
        startActivity(newIntent);

    }


    /**
     * Opens the same WebViewer page with the same extras as the btn_fh and navbtn_fh cases.
     */
    public void openfh(View v){

        Intent intent = new Intent(this, WebViewer.class);
        Bundle bundle = new Bundle();

        bundle.putString("title",Language.MyLocalizedString(MainActivity.this, R.string.Firsthand));
        bundle.putString("link","http://agency.example/firsthand_app.php?lang="+ Language.getLang(MainActivity.this));
        bundle.putInt("pagewidth", 320);
        bundle.putString("urlpage", "firsthand");
        bundle.putBoolean("overrideUrlLoading", true);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Toggles the drawer submenu: collapsing shows the up arrow, while expanding shows the close
     * icon and scrolls scrollView1 to the bottom so the newly shown items come into view.
     */
    public void openSubmenu(View v){
        final View submenu = findViewById(R.id.nav_submenu);

        final ImageView opensubbutton = (ImageView) findViewById(R.id.nav_submenu_open);


        final ScrollView sc = (ScrollView) findViewById(R.id.scrollView1);

        if(navsubmenuopen){
            submenu.setVisibility(View.GONE);
            opensubbutton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.proplist_sortbtn_arrow_up));
            navsubmenuopen=false;
        }
        else{
            submenu.setVisibility(View.VISIBLE);
            opensubbutton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nav_submenu_close));
            navsubmenuopen=true;

            // Posted so the scroll runs after the layout pass that measures the now visible
            // submenu; scrolling at once would use the old content height and stop short.
            sc.post(new Runnable() {
                @Override
                public void run() {
                    sc.fullScroll(View.FOCUS_DOWN);
                }
            });
        }


    }

    /**
     * Swaps the large chat prompt for the small one; this method never shows the large one again.
     */
    public void closeWsp(View v){

        final View wbig = findViewById(R.id.whatsapp_enquiry_big);
        final View wsmall = findViewById(R.id.whatsapp_enquiry_small);

        wbig.setVisibility(View.GONE);
        wsmall.setVisibility(View.VISIBLE);

    }

    /**
     * Same swap as closeWsp, for the pair of views ending in _e.
     */
    public void closeWsp_e(View v){

        final View wbig = findViewById(R.id.whatsapp_enquiry_big_e);
        final View wsmall = findViewById(R.id.whatsapp_enquiry_small_e);

        wbig.setVisibility(View.GONE);
        wsmall.setVisibility(View.VISIBLE);

    }

    public void closePopup(View v){

    }

    /**
     * Opens HotList with no extras, the same target as the btn_hotlist and navbtn_hotlist cases.
     */
    public void openhostlist(View v)
    {
        Intent newIntent = new Intent(MainActivity.this, HotList.class);
        startActivity(newIntent);
    }

    /**
     * Opens PropList with no extras, so no filter is passed.
     */
    public void propertylist(View v){

        Intent newIntent = new Intent(MainActivity.this, PropList.class);
        startActivity(newIntent);
    }


    /**
     * Maps each bname view to a localized building name and opens PropList with it as the keyword
     * extra; an id outside bname1 to bname8 leaves bName empty and sends that empty keyword.
     */
    public void bnamesearch(View v)
    {
        Bundle bundle;
        Intent intent;

        String bName = "";

        intent = new Intent(this, PropList.class);
        bundle = new Bundle();

        switch (v.getId()) {
            case R.id.bname1:
                bName =Language.MyLocalizedString( MainActivity.this, R.string.FOREST_HILLS);
                break;
            case R.id.bname2:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.LIONS_RISE);
                break;
            case R.id.bname3:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.GALAZIA);
                break;
            case R.id.bname4:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.ARIA);
                break;
            case R.id.bname5:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.LATITUDE);
                break;
            case R.id.bname6:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.SCENIC_VIEW);
                break;
            case R.id.bname7:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.BEL_AIR);
                break;
            case R.id.bname8:
                bName  =Language.MyLocalizedString( MainActivity.this, R.string.HILL_TOP);
                break;
        }

        bundle.putString("keyword", bName);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Maps dist1 to dist6 to the integers 1 to 6 as the district extra; e.g. a tap on dist4 sends
     * district=4, and any other id sends the starting value 0.
     */
    public void distsearch(View v)
    {
        Bundle bundle;
        Intent intent;

        int district = 0;

        intent = new Intent(this, PropList.class);
        bundle = new Bundle();

        switch (v.getId()) {
            case R.id.dist1:
                district = 1;
                break;
            case R.id.dist2:
                district = 2;
                break;
            case R.id.dist3:
                district = 3;
                break;
            case R.id.dist4:
                district = 4;
                break;
            case R.id.dist5:
                district =5;
                break;
            case R.id.dist6:
                district =6;
                break;
        }

        bundle.putInt("district", district);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    /**
     * Click handler that only forwards to openwpenquiry, so layout views can open the chat link.
     */
    public void openwp(View v){

        openwpenquiry();
    }

    //back double press to exit

    private boolean doubleBackToExitPressedOnce = false;

    /**
     * An open drawer is closed and nothing else happens. Otherwise the first press sets
     * doubleBackToExitPressedOnce, shows a toast and starts a 3000 ms timer that clears the flag,
     * and a second press while the flag is set calls the default back handling.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            // Set before the toast and timer so a second press arriving at any point in the window
            // is seen as the exit press.
            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(this, Language.MyLocalizedString(this, R.string.Click_More_Once_Exit), Toast.LENGTH_SHORT).show();

            // Handler() binds to the looper of the calling thread, here the main thread, so the
            // reset runs on the UI thread. E.g. presses at 0 s and 2 s leave the screen, while
            // presses at 0 s and 3.5 s only show the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 3000);

        }

    }


}

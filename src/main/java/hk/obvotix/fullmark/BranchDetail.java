/*
 * Shows one branch's details handed in through intent extras: names, addresses, phone, fax, a
 * photo and a map image, with the name and address chosen by the current locale. onChangeLocale
 * reads the extras and starts InitTask, whose background step does no work, so the views are
 * filled in its onPostExecute on the UI thread. Tapping the phone row asks for confirmation, then
 * call() checks the CALL_PHONE permission; when the permission has to be requested,
 * onRequestPermissionsResult calls call() again once it is granted. shareOnClick sends a
 * plain-text summary built by exportToText.
 */
package hk.obvotix.fullmark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

public class BranchDetail extends ABActivity {
    /**
     * Request code for the phone permission, matched in onRequestPermissionsResult to pick out
     * this request's result.
     */
    final static int REQUEST_PERMISSIONS_PHONE_CALL = 0x65;

    InitTask initTask;
    private Activity activity;

    /**
     * Branch fields copied from the intent extras. They stay null when no extras were given, and
     * the display code calls length() on several of them, so the launching intent has to supply
     * them.
     */
    private String pCname;
    private String pEname;
    private String pCaddress;
    private String pEaddress;
    private String pTel;
    private String pFax;

    private String pPhoto;
    private String pMap;

    private final ImageDownloader imageDownloader = new ImageDownloader();

    int lastCount = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the layout and title bar, reads the extras and starts InitTask, which fills the new
     * views.
     */
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.branchdetail);

        TopBar.add(this, "BranchDetail", Language.MyLocalizedString(this, R.string.Branch_Detail));

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pPhoto = extras.getString("photo");
            pCname = extras.getString("cname");
            pEname = extras.getString("ename");
            pCaddress = extras.getString("caddress");
            pEaddress = extras.getString("eaddress");
            pTel = extras.getString("tel");
            pFax = extras.getString("fax");
            pMap = extras.getString("map");
        }

        activity = this;

        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows defaultString when string is empty and string itself otherwise; string must be
     * non-null because length() is called on it. The two setters below behave the same way.
     */
    public void setHeaderTextView(int id, String string, String defaultString) {
        TextView textview = findViewById(id);

        if (string.length() == 0) {
            textview.setText(defaultString);
        } else {
            textview.setText(string);
        }
    }

    public void setDetailTextViewMultiLine(int id, String string, String defaultString) {
        TextView textview = findViewById(id);

        if (string.length() == 0) {
            textview.setText(defaultString);
        } else {
            textview.setText(string);
        }
    }

    public void setDetailTextView(int id, String string, String defaultString) {
        TextView textview = findViewById(id);
        if (string.length() == 0) {
            textview.setText(defaultString);
        } else {
            textview.setText(string);
        }

    }

    /**
     * Places a call to pTel only when CALL_PHONE is already granted. Otherwise it only requests
     * the permission and returns, leaving onRequestPermissionsResult to call again. An empty
     * number does nothing, and any exception from starting the call is ignored.
     */
    public void call() {
        String tel = pTel;

        // Check if the permission is not granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
        } else {
            // Permission has already been granted
            try {
                if (!"".equals(tel)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + tel));
                    startActivity(callIntent);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the share text line by line: the agency name, then pEname and pEaddress when the
     * locale is English or pCname and pCaddress otherwise, then telephone and fax with their
     * localized labels. The fax line ends without a newline.
     */
    public String exportToText() {
        String exportString = "";

        exportString += Language.MyLocalizedString(this, R.string.Fullmark_Property_Agency) + "\n";

        if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
            exportString += pEname + "\n";
            exportString += Language.MyLocalizedString(this, R.string.Address_CO) + pEaddress + "\n";

        } else {
            exportString += pCname + "\n";
            exportString += Language.MyLocalizedString(this, R.string.Address_CO) + pCaddress + "\n";
        }


        exportString += Language.MyLocalizedString(this, R.string.Tel_CO) + pTel + "\n";
        exportString += Language.MyLocalizedString(this, R.string.Fax_CO) + pFax;

        return exportString;
    }

    public void shareOnClick(View view) {
        String exportString = exportToText();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Plain text with an empty subject; the chooser lets the user pick the receiving app.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, exportString);
        startActivity(Intent.createChooser(sendIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored. grantResults is empty when the request is
        // cancelled, so the length check comes before reading the first entry.
        if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
            // If the permission has been granted...
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // ... try calling again...
                call();
            } else {
                // ... otherwise, tell the user that they denied permission to use the facility
                Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }

    protected class InitTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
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

            // Starts the photo download only for a non-empty photo URL; otherwise the photo view
            // keeps whatever the layout gives it.
            if (pPhoto.length() > 0) {
                ImageView imageView = findViewById(R.id.imagePhoto);
                if (pPhoto.length() > 0) {
                    imageDownloader.download(pPhoto, imageView);
                } else {
                    imageView.setImageResource(R.drawable.placeholder);
                }
            }

            // The first address view shows the address in the locale's language and the second
            // shows the other one, so in English pEaddress comes first.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                setHeaderTextView(R.id.textHeaderLine1, pEname, "");

                setDetailTextViewMultiLine(R.id.textCaddress, pEaddress, "--");
                setDetailTextViewMultiLine(R.id.textEaddress, pCaddress, "--");

            } else {
                setHeaderTextView(R.id.textHeaderLine1, pCname, "");

                setDetailTextViewMultiLine(R.id.textCaddress, pCaddress, "--");
                setDetailTextViewMultiLine(R.id.textEaddress, pEaddress, "--");
            }

            setDetailTextView(R.id.textTel, pTel, "--");
            setDetailTextView(R.id.textFax, pFax, "--");

            // Confirms before calling: the dialog title reads the localized Call word, a space,
            // the locale's branch name and "?". The negative button, labelled OK, runs call(), and
            // the positive button, labelled Cancel, only closes the dialog.
            findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Using an Alert Dialog box with OK & Cancel button
                    AlertDialog.Builder prompt = new AlertDialog.Builder(BranchDetail.this);

                    if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                        prompt.setTitle(Language.MyLocalizedString(activity, R.string.Call) + " " + pEname + "?");

                    } else {
                        prompt.setTitle(Language.MyLocalizedString(activity, R.string.Call) + " " + pCname + "?");
                    }

                    prompt.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            call();
                        }
                    });
                    prompt.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);

                    prompt.create().show();
                }
            });

            // The map section is made visible only when a map URL is present; otherwise layoutMap
            // keeps its layout visibility.
            if (pMap.length() > 0 || !pMap.equals("")) {
                ImageView imageView = findViewById(R.id.imageMap);
                if (pMap.length() > 0) {
                    imageDownloader.download(pMap, imageView);
                } else {
                    imageView.setImageResource(R.drawable.placeholder);
                }

                findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
            }

            // Swaps the loading view for the detail view only after every field has been set.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
        }
    }
}

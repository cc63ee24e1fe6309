/*
 * Keeps its own back stack of activity controllers, each with the request code it was started for.
 * After every command act() runs, settle() idles the looper, draws, pushes and pops activities,
 * and reports finished page loads. print() then writes the top screen, any showing dialog, a new
 * toast and the intents aimed outside the app. Outside intents are described rather than run, and
 * the latest is kept so that a photo, Allow or Deny command can answer it. The loop ends when
 * input ends or the stack empties.
 */
package hk.obvotix.fullmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Starts the app under Robolectric as its host would (SplashScreen, the launcher activity), then reads commands
 * from standard input and acts as the user's finger, printing the screen after each (see README, "Start").
 * Run by ./start through JUnitCore; not a test (surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rHK")
public class Launcher {

	/**
	 * Action of the intent that a runtime permission request starts; it is printed as a prompt the
	 * user answers with tap Allow or Deny.
	 */
	private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
	/**
	 * stack and requestCodes are parallel lists, so entry i is an activity and the request code it
	 * was started with, which is -1 for the splash.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	/**
	 * Descriptions of outside intents seen since the last print; print() lists them and clears the
	 * list.
	 */
	private final List<String> outside = new ArrayList<>();
	private Intent asked; // the last request for another app (camera, gallery...), which "photo <file>" answers
	/**
	 * Last URL each WebView was seen to load, so that loaded() reports progress only once for each
	 * new URL; weak keys let destroyed pages go.
	 */
	private final Map<WebView, String> pages = new WeakHashMap<>();
	/**
	 * Activities covered by another and already stopped; finishing one of them skips a second
	 * pause and stop, and returning to one restarts it.
	 */
	private final Set<Activity> stopped = new HashSet<>();
	private PrintStream out;
	/**
	 * Toast count already printed, so each toast is printed once.
	 */
	private int toasts;
	/**
	 * Names and request code of a permission request that has not been answered yet; they are
	 * cleared once Allow or Deny is tapped.
	 */
	private String[] askedPermissions;
	private int askedCode;

	@Test
	public void run() throws Exception {
		// Writes UTF-8 to the process's standard output descriptor with autoflush, so Chinese text
		// is printed as UTF-8 and each screen appears before the next command is read.
		out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		out.println();
		feedstub.FeedServer.start();
		// The splash is started with the MAIN/LAUNCHER intent and request code -1, so no result is
		// delivered anywhere when it finishes.
		push(Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)), -1);
		idle();
		print();
		// the splash waits 2.5 s on its own thread before it opens the home screen
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms until the splash is finishing or shows a dialog, or until 10 s have
		// passed; settle() then takes over whatever the splash started.
		while (top() instanceof SplashScreen && !top().isFinishing() && dialog() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		settle();
		print();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Reading stops once the stack is empty, so commands after the app closes are ignored;
		// blank lines and lines starting with # are skipped.
		for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			out.println("> " + line);
			// A failing command is printed with its exception and the loop goes on, so one bad id
			// does not end the session.
			try {
				act(line);
			} catch (Exception e) {
				out.println("! " + e);
			}
			settle();
			print();
		}
		if (stack.isEmpty()) out.println("(the app has closed)");
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Only the latest dialog is considered, and only while it is showing; an older dialog still
	 * open beneath it is not found.
	 */
	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void act(String line) {
		// The line is split into at most three words so that typed text keeps its spaces: 'type
		// editTextBuilding 龍翔 花園' sets '龍翔 花園'.
		String[] w = line.split("\\s+", 3);
		String cmd = w[0], arg = w.length > 1 ? w[1] : "";
		Dialog d = dialog();
		// Commands act on the showing dialog when there is one, and otherwise on the top
		// activity's window.
		View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		switch (cmd) {
			case "back":
				// Back goes to the dialog, or to the activity as a down and up key pair so that
				// its key handling runs.
				if (d != null) d.onBackPressed();
				else for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) top().dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_BACK));
				break;
			case "tap":
				if (askedPermissions != null && (arg.equals("Allow") || arg.equals("Deny"))) {
					// the system's permission prompt: grant or refuse, and hand the answer to the activity that asked
					int[] r = new int[askedPermissions.length];
					// Every requested permission gets the same answer; Allow also grants them on
					// the application shadow, so later permission checks see them.
					Arrays.fill(r, arg.equals("Allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
					if (arg.equals("Allow")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(askedPermissions);
					Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", askedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", r);
					askedPermissions = null;
					// The answer reaches Activity's dispatchRequestPermissionsResult through
					// reflection, using the code recorded when the prompt was started.
					ReflectionHelpers.callInstanceMethod(Activity.class, top(), "dispatchRequestPermissionsResult", ClassParameter.from(int.class, askedCode), ClassParameter.from(Intent.class, answer));
					break;
				}
				View v = find(root, arg);
				while (v != null && !v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
				if (v == null) throw new IllegalArgumentException("nothing to tap: " + arg);
				// A row that is not clickable itself gets the list's item click, with its adapter
				// position and item id.
				if (!v.isClickable() && v.getParent() instanceof AdapterView) { // a row of a list: the list's item click
					AdapterView<?> rows = (AdapterView<?>) v.getParent();
					int p = rows.getPositionForView(v);
					rows.performItemClick(v, p, rows.getItemIdAtPosition(p));
				} else v.performClick();
				break;
			case "type":
				((EditText) need(root, arg)).setText(w.length > 2 ? w[2] : "");
				break;
			case "enter":
				TextView t = (TextView) need(root, arg);
				// Sends the field's own IME action, or DONE when none is set, as pressing the
				// keyboard's action key would.
				int action = t.getImeOptions() & EditorInfo.IME_MASK_ACTION;
				t.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
				break;
			case "seek":
				((SeekBar) need(root, arg)).setProgress(Integer.parseInt(w[2]));
				break;
			case "item":
				// The list is the dialog's list when an AlertDialog shows, the named view when a
				// third word is given, and otherwise the first visible AdapterView.
				AdapterView<?> list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : w.length > 2 ? (AdapterView<?>) need(root, w[2]) : first(root, AdapterView.class);
				if (list == null) throw new IllegalArgumentException("no list on screen");
				int n = Integer.parseInt(arg);
				// The position is made relative to the first visible row: n = 12 with rows 10 to
				// 15 on screen uses child 2, and a row off screen is built from the adapter so
				// that the click still has a view.
				int shown = n - list.getFirstVisiblePosition();
				View row = shown >= 0 && shown < list.getChildCount() ? list.getChildAt(shown) : list.getAdapter().getView(n, null, list);
				list.performItemClick(row, n, list.getAdapter().getItemId(n));
				break;
			case "link":
				WebView web = first(root, WebView.class);
				if (web == null) throw new IllegalArgumentException("no web page on screen");
				WebViewClient client = shadowOf(web).getWebViewClient();
				// The page's WebViewClient may take the link itself; the URL is loaded only when
				// there is no client or the client declines it.
				if (client == null || !client.shouldOverrideUrlLoading(web, arg)) web.loadUrl(arg);
				break;
			case "marker": // a tap on the info window of the map's marker n
				// Marker indices are the ones print() lists for the map on screen.
				map().tapInfoWindow(map().markers.get(Integer.parseInt(arg)));
				break;
			case "photo": // the camera or gallery answers with the image file the user names
				java.io.File f = new java.io.File(arg);
				// A camera request is answered by serving the file at the EXTRA_OUTPUT uri the app
				// supplied; camera and gallery alike then get RESULT_OK with the file's uri as
				// data.
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction()))
					shadowOf(top().getContentResolver()).registerInputStreamSupplier(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> { try { return new java.io.FileInputStream(f); } catch (java.io.IOException e) { throw new RuntimeException(e); } });
				shadowOf(top()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
				break;
			default:
				throw new IllegalArgumentException("commands: tap <id>, type <id> <text>, enter <id>, seek <id> <n>, item <n>, marker <n>, link <url>, photo <file>, back");
		}
	}

	/** a shown view with this id name (the app's or android's), else one showing this text */
	private View find(View root, String name) {
		// All visible views are tried by id before any is tried by text, each pass in depth-first
		// order, so an id beats a label with the same words.
		List<View> all = new ArrayList<>();
		collect(root, all);
		int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "hk.obvotix.fullmark");
		int aid = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "android");
		for (View v : all) if (v.getId() != View.NO_ID && (v.getId() == id || v.getId() == aid)) return v;
		for (View v : all) if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(name)) return v;
		return null;
	}

	private View need(View root, String name) {
		View v = find(root, name);
		if (v == null) throw new IllegalArgumentException("not on screen: " + name);
		return v;
	}

	private static void collect(View v, List<View> into) {
		// Invisible and gone views are skipped together with their subtrees, so hidden screens
		// cannot be matched, and WebView children are not entered.
		if (v.getVisibility() != View.VISIBLE) return;
		into.add(v);
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
	}

	private static <T> T first(View root, Class<T> type) {
		List<View> all = new ArrayList<>();
		collect(root, all);
		for (View v : all) if (type.isInstance(v)) return type.cast(v);
		return null;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the app until its background tasks are done, then starts or finishes the activities it asked for */
	private void settle() throws Exception {
		// Runs passes until ten in a row change nothing and find no busy AsyncTask thread, or
		// until 20 s pass; each pass advances the clock by 100 ms and sleeps 30 ms so that
		// background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			idle();
			draw();
			// The || means loaded() is skipped in a pass where navigate() moved something, and is
			// tried again on the next pass.
			boolean moved = navigate() || loaded();
			if (moved || busy()) quiet = 0;
			else quiet++;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/** draws the current screen, as the device does each frame (scrolls and drawer slides advance while drawing) */
	private void draw() {
		if (stack.isEmpty()) return;
		View decor = top().getWindow().getDecorView();
		// A window that has not been laid out yet has zero size, and creating a zero-sized bitmap
		// would throw, so such a window is not drawn.
		if (decor.getWidth() > 0 && decor.getHeight() > 0)
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** a web page asked for has finished loading: the page engine reports full progress (pages are not fetched) */
	private boolean loaded() {
		if (stack.isEmpty()) return false;
		List<View> all = new ArrayList<>();
		// Unlike collect(), all() also walks hidden views and WebView children.
		all(top().getWindow().getDecorView(), all);
		boolean any = false;
		for (View v : all) {
			if (!(v instanceof WebView)) continue;
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			if (url == null || url.equals(pages.get(v))) continue;
			pages.put((WebView) v, url);
			WebChromeClient chrome = shadowOf((WebView) v).getWebChromeClient();
			// Full progress is reported once for each new URL, so the app's chrome client reacts
			// as it would after a finished load.
			if (chrome != null) chrome.onProgressChanged((WebView) v, 100);
			any = true;
		}
		return any;
	}

	private static void all(View v, List<View> into) {
		into.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), into);
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only live threads named AsyncTask count; one whose stack contains getTask is idle in
			// the pool waiting for work, and any other is running a task, which keeps settle()
			// going.
			if (!t.getName().startsWith("AsyncTask") || t.getState() == Thread.State.TERMINATED) continue;
			boolean waiting = false;
			for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("getTask")) waiting = true;
			if (!waiting) return true;
		}
		return false;
	}

	private boolean navigate() {
		boolean moved = false;
		if (stack.isEmpty()) return false;
		ShadowActivity.IntentForResult next;
		// Drains every start the top activity has made: app activities are pushed, and all others
		// are recorded as outside requests.
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			Class<? extends Activity> c = appActivity(next.intent);
			if (c == null) {
				if (PERMISSIONS.equals(next.intent.getAction())) {
					askedPermissions = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
					askedCode = next.requestCode;
				}
				outside.add(describe(next.intent));
				// Each outside intent replaces asked, so photo always answers the latest one.
				asked = next.intent;
				continue;
			}
			ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
			// A covering start pauses and stops the old top; an activity that is already finishing
			// is left to the removal pass below.
			if (!current.get().isFinishing()) {
				current.pause();
				stopped.add(current.get());
			}
			// The new activity is set up before the old one stops, which keeps the order of pause,
			// new resume, then stop.
			push(Robolectric.buildActivity(c, next.intent), next.requestCode);
			if (stopped.contains(current.get())) current.stop();
			moved = true;
		}
		// Walks from the top down, so removing an entry does not shift entries still to visit;
		// every finishing activity is destroyed, not only the top one.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) continue;
			boolean wasTop = i == stack.size() - 1;
			ActivityController<? extends Activity> done = stack.remove(i);
			int code = requestCodes.remove(i);
			Activity a = done.get();
			// An activity already stopped is only destroyed; any other is paused and stopped
			// first.
			if (!stopped.remove(a)) done.pause().stop();
			done.destroy();
			// Only when the top activity finished does the one below come back: restart, then a
			// result if the code is 0 or more, then resume.
			if (wasTop && i > 0 && !stack.get(i - 1).get().isFinishing()) {
				ActivityController<? extends Activity> back = stack.get(i - 1);
				stopped.remove(back.get());
				back.restart();
				if (code >= 0) shadowOf(back.get()).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				back.resume();
			}
			moved = true;
		}
		return moved;
	}

	/**
	 * Both lists grow together, so their indices stay aligned.
	 */
	private void push(ActivityController<? extends Activity> c, int requestCode) {
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> appActivity(Intent intent) {
		// Implicit intents, unknown classes and classes that are not activities give null and are
		// treated as other apps.
		if (intent.getComponent() == null) return null;
		try {
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Turns an outside intent into one line by checking for a chooser, a permission prompt, send,
	 * mail, dialer, camera, gallery, WhatsApp and browser in that order, so a mailto view reads
	 * 'mail:' rather than 'browser:'.
	 */
	private static String describe(Intent i) {
		String a = String.valueOf(i.getAction()), data = i.getDataString();
		if (Intent.ACTION_CHOOSER.equals(a)) {
			Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
			return "share (chooser \"" + i.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\"): " + in.getType() + " " + in.getStringExtra(Intent.EXTRA_TEXT)
				+ (in.hasExtra(Intent.EXTRA_EMAIL) ? " to " + Arrays.toString(in.getStringArrayExtra(Intent.EXTRA_EMAIL)) : "");
		}
		if (PERMISSIONS.equals(a)) return "permission prompt: " + Arrays.toString(i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (tap Allow or Deny)";
		if (Intent.ACTION_SEND.equals(a)) return "share: " + i.getType() + " " + i.getStringExtra(Intent.EXTRA_TEXT);
		if (data != null && data.startsWith("mailto:")) return "mail: " + data;
		if (data != null && data.startsWith("tel:")) return "dialer: " + data;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(a)) return "camera";
		if (Intent.ACTION_PICK.equals(a) || Intent.ACTION_GET_CONTENT.equals(a)) return "gallery: " + i.getType();
		if (Intent.ACTION_VIEW.equals(a) && data != null && data.startsWith("whatsapp:")) return "WhatsApp: " + data;
		if (Intent.ACTION_VIEW.equals(a) && data != null) return "browser: " + data;
		return a + (data != null ? " " + data : "");
	}

	private void print() {
		Activity a = top();
		if (a != null) {
			out.println("== " + a.getClass().getSimpleName());
			List<String> lines = new ArrayList<>();
			texts(a.getWindow().getDecorView(), lines, "");
			for (String s : lines) out.println("  " + s);
			HuaweiMap map = map();
			// Marker titles are printed with the indices that the marker command takes.
			for (int i = 0; map != null && i < map.markers.size(); i++) out.println("  marker " + i + ": " + map.markers.get(i).getTitle());
		}
		Dialog d = dialog();
		if (d != null) {
			out.println("-- dialog:");
			List<String> lines = new ArrayList<>();
			texts(d.getWindow().getDecorView(), lines, "");
			for (String s : lines) out.println("  " + s);
		}
		// Only a toast newer than the last one printed is shown.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (String s : outside) out.println("-- outside app: " + s);
		outside.clear();
	}

	/** the map shown on the current screen (the Huawei map stand-in draws nothing, so its markers are printed) */
	private HuaweiMap map() {
		// Walks fragments breadth-first by appending each added fragment's children to the same
		// list; a visible map fragment hands its map through getMapAsync into the one-slot array,
		// which the lambda can write.
		List<Fragment> fragments = top() instanceof FragmentActivity ? new ArrayList<>(((FragmentActivity) top()).getSupportFragmentManager().getFragments()) : new ArrayList<>();
		HuaweiMap[] map = new HuaweiMap[1];
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (f instanceof SupportMapFragment && f.isVisible()) ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
			if (f.isAdded()) fragments.addAll(f.getChildFragmentManager().getFragments());
		}
		return map[0];
	}

	private static String idName(View v) {
		// Views without an id, or whose id has no resource name, are printed without a label.
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** visible texts in layout order, each with its view's id name; list rows numbered */
	private static void texts(View v, List<String> into, String row) {
		// Hidden subtrees are skipped, and a WebView is printed as its last loaded URL instead of
		// its contents.
		if (v.getVisibility() != View.VISIBLE) return;
		String id = idName(v);
		if (v instanceof WebView) {
			into.add("(web page" + (id != null ? " " + id : "") + ": " + shadowOf((WebView) v).getLastLoadedUrl() + ")");
			return;
		}
		if (v instanceof TextView) {
			String text = ((TextView) v).getText().toString().trim();
			// Edit fields are printed in brackets, with the hint when empty, so an empty field
			// with hint X prints '[] (X)'.
			if (v instanceof EditText) text = "[" + text + "]" + (text.isEmpty() && ((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : "");
			// Check boxes and radio buttons are printed with (x) or ( ) in front.
			if (v instanceof Checkable) text = (((Checkable) v).isChecked() ? "(x) " : "( ) ") + text;
			if (!text.isEmpty()) into.add(row + (id != null ? id + ": " : "") + text.replace("\n", " / "));
		} else if (v instanceof ImageView && id != null && (v.isClickable() || v.hasOnClickListeners())) {
			into.add(row + "[" + id + "]");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children of a list get 'item n: ' with their adapter position, the number the item
			// command takes, and views deeper in a row keep that prefix.
			for (int i = 0; i < g.getChildCount(); i++)
				texts(g.getChildAt(i), into, v instanceof AdapterView ? "item " + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + ": " : row);
		}
	}
}

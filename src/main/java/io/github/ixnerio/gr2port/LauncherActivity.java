/*
 * Runs the launcher: a home screen with Play and Settings, a first-run sequence, and a settings
 * browser built in code from JSON pages that native methods supply. prepare drives first run. It
 * stops at the first missing step (All files access, a pending userdata move, a userdata folder,
 * loading libmain) and is called again when that step's dialog or picker resolves; the asking flag
 * keeps it from stacking prompts. Once the library loads, rows are rendered from the pages array,
 * every edit goes through nativeChange, and the JSON it returns replaces pages before the rows are
 * rebuilt. Worker threads move the userdata, install drivers and fetch updates, handing their
 * results back through runOnUiThread.
 */
package io.github.ixnerio.gr2port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LauncherActivity extends Activity {
	private static final String TAG = "GR2port";
	/**
	 * Colors are packed ARGB; TEXT_DIM is white at alpha 0xB3 (about 70%), LINE at 0x40 (25%) and
	 * RIPPLE at 0x33 (20%).
	 */
	private static final int BACKGROUND = 0xFF000000;
	private static final int TEXT = 0xFFFFFFFF;
	private static final int TEXT_DIM = 0xB3FFFFFF;
	private static final int RIPPLE = 0x33FFFFFF;
	private static final int LINE = 0x40FFFFFF;
	/** Request code for choosing the userdata folder. */
	private static final int PICK_USER_FOLDER = 2;
	/**
	 * Authority of the platform's external storage documents provider; folderPath accepts only
	 * tree URIs from it, and openFolder builds document URIs against it.
	 */
	private static final String STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
	/**
	 * onActivityResult routes results by request code, so PICK_FOLDER (1), PICK_USER_FOLDER (2)
	 * and PICK_DRIVER (3) must stay distinct.
	 */
	private static final int PICK_DRIVER = 3;
	/**
	 * Intent extra that carries a settings page index across restart; prepare removes it after
	 * reading so a later recreate does not reopen settings.
	 */
	private static final String SETTINGS_PAGE = "settings_page";

	/**
	 * Built once in onCreate and kept, so closeSettings can put the same view back instead of
	 * rebuilding it.
	 */
	private FrameLayout home;
	private ScrollView scroll;
	private LinearLayout rows;
	private LinearLayout rail;
	private TextView pageTitle;
	private Button defaults;
    /**
     * Set once libmain loads; until then prepare keeps running on each resume and the Settings
     * button stays disabled.
     */
    private boolean loaded;
	private Button homeSettings;
	/**
	 * Non-null from openSettings until closeSettings, including while the layout editor covers it;
	 * many methods test it to tell which screen is up.
	 */
	private View settings;
	/**
	 * Non-null while the on-screen control editor is the content view; Back and the shoulder
	 * buttons check it first.
	 */
	private View editor;
	
	/**
	 * Index into pages of the page shown; styleRail, fillRows and change all read it.
	 */
	private int page;
	/**
	 * Last JSON taken from native code: an array of page objects, each with a title and a rows
	 * array. It is replaced as a whole after every change.
	 */
	private JSONArray pages;
	/**
	 * Registered on the settings tree in openSettings and removed in closeSettings.
	 */
	private final ViewTreeObserver.OnTouchModeChangeListener touchMode =
		new ViewTreeObserver.OnTouchModeChangeListener() {
			@Override public void onTouchModeChanged(boolean touch) {
				// The rail looks different in touch mode.
				if (settings != null)
					styleRail();
			}
		};
    /** The views a key may land on, in row order, null for rows that take no focus. */
    private final ArrayList<View> targets = new ArrayList<>();
	/** The page the folder choice was made for, kept through the access prompt. */
	private int folderPage;
	/** The row to hand the folder chosen to, -1 when nothing asked for it. */
	private int folderRow = -1;
	/** Whether a first-run question is open, and whether All files access was asked for. */
    private boolean asking, askedAccess;
	/** Whether the activity is in front. */
	private boolean resumed;
	/** The release found and not yet offered. */
	private Updater.Release update;
	/** Whether the update finished downloading while the activity was not in front. */
	private boolean updateDownloaded;
	/** The row that asked for a driver, -1 when nothing did. */
	private int driverRow = -1;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
		// Short-edges cutout mode, together with setDecorFitsSystemWindows(false), lets the splash
		// image cover the cutout area as well.
		getWindow().getAttributes().layoutInDisplayCutoutMode =
			WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		// Draw edge to edge, into the cutout too.
		getWindow().setDecorFitsSystemWindows(false);
		setContentView(home = buildHome());
		hideSystemBars();
    }

    /** Runs whatever first run still has to be done before the lists open. */
    private void prepare() {
		// Called from onResume and after each first-run dialog settles. loaded makes it return at
		// once when setup is done, and asking does the same while a prompt or picker is up, so
		// coming back from a picker does not open a second prompt.
		if (loaded || asking)
			return;
		// Each failing check starts its own prompt and returns; the prompt's outcome leads back
		// here, so the checks rerun from the top in this order.
		if (!Environment.isExternalStorageManager()) {
			askAccess();
			return;
		}
		// A pending move of the userdata comes first.
		String moving = UserFolder.moveTo(this);
		// The destination recorded by pickedUserFolder. The source is the chosen folder, or the
		// older location when none was chosen yet.
		if (moving != null) {
			String chosen = UserFolder.chosen(this);
			moveUserFolder(chosen != null ? new File(chosen) : UserFolder.old(this),
				new File(moving));
			return;
		}
		String userdata = UserFolder.chosen(this);
		// A chosen folder that no longer exists as a directory is asked for again, just like an
		// unset one.
		if (userdata == null || !new File(userdata).isDirectory()) {
			askUserFolder();
			return;
		}
		GR2portActivity.nameFolders(this);
		try {
			// The native methods below work only after this succeeds. On failure, loaded stays
			// false, Settings stays disabled, and the next resume tries again.
			System.loadLibrary("main");
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "libmain.so could not be loaded", e);
			return;
		}
		homeSettings.setEnabled(true);
		checkForUpdate();
		// -1 means no page was carried over. A carried page reopens settings on that page, but
		// only if the reread pages still have that index.
		int page = getIntent().getIntExtra(SETTINGS_PAGE, -1);
		if (page >= 0) {
			// Carried over a restart.
			getIntent().removeExtra(SETTINGS_PAGE);
			openSettings();
			if (settings != null && page < pages.length())
				showPage(page, true);
			return;
		}
		// Otherwise first run ends with the game folder question, which leads on to the update
		// offer.
		askGameFolder(null);
	}

	/**
	 * Saves the settings and starts the app again, on the given settings page when it
	 * is not negative.
	 */
	private void restart(int page) {
		// Saving comes first because the process exits right below, and onPause may not get the
		// chance to save.
		save();
		// The restart intent clears the task and starts the launcher fresh. Exiting the process
		// means libmain is loaded again in the new process.
		Intent again = Intent.makeRestartActivityTask(
			new ComponentName(this, LauncherActivity.class));
		if (page >= 0)
			again.putExtra(SETTINGS_PAGE, page);
		startActivity(again);
		Runtime.getRuntime().exit(0);
	}

	/** Asks for All files access, or quits. */
    private void askAccess() {
		// asking stays set until onResume sees askedAccess and clears it; Quit finishes the
		// activity instead.
		asking = true;
		show(new AlertDialog.Builder(this)
			.setTitle("All Files Access")
			.setMessage("Gravity Rush 2 keeps its userdata and reads the game in folders of your "
				+ "choice, which needs All files access. Turn it on in the page that opens, " +
				"then come back.")
			.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					// Tells onResume that the user went to the system page, so it re-checks on
					// return.
					askedAccess = true;
					startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())));
				}
			})
			.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.create());
	}

	/** Asks for the folder the game keeps its userdata in. */
	private void askUserFolder() {
		asking = true;
		// Picks the wording: when the older folder exists, the message says its contents move into
		// the choice.
		boolean has = UserFolder.old(this).isDirectory();
		show(new AlertDialog.Builder(this)
			.setTitle("Userdata Folder")
			.setMessage(has
				? "Choose where Gravity Rush 2 keeps its settings, saves and logs. They move "
					+ "there from the app's folder."
				: "Choose where Gravity Rush 2 keeps its settings, saves and logs.")
			.setPositiveButton("Choose Folder", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					pickUserFolder();
				}
			})
			.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					finish();
				}
			})
			.setCancelable(false)
			.create());
	}

	/** Asks the system which folder to put the userdata in. */
	private void pickUserFolder() {
		// asking stays set across the system picker. onActivityResult, which runs before the
		// onResume that follows, clears it.
		asking = true;
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_USER_FOLDER);
	}

	/** Notes the chosen userdata folder; the move itself happens in prepare, after a restart once loaded. */
	private void pickedUserFolder(String path) {
		// The source is where the userdata is now: the chosen folder, or the older location when
		// none was chosen.
		String chosen = UserFolder.chosen(this);
		File from = chosen != null ? new File(chosen) : UserFolder.old(this);
		// The picked path goes through UserFolder.of first, and all the checks below use the
		// folder it returns.
		File to = UserFolder.of(new File(path));
		// inside is tested in both directions; two folders that each contain the other count as
		// the same folder.
		boolean same = UserFolder.inside(to, from) && UserFolder.inside(from, to);
		// A target inside the current userdata folder, other than the folder itself, is refused
		// with a toast.
		if (UserFolder.inside(to, from) && !same) {
			Toast.makeText(this, "Choose a folder outside the userdata folder.",
				Toast.LENGTH_LONG).show();
			return;
		}
		// Once loaded, picking the current folder again changes nothing. During first run it is
		// still recorded, so prepare can finish setup through moveUserFolder.
		if (loaded && same)
			return;
		// Only recorded here. Before loading, the onResume after the picker runs the move through
		// prepare. After loading, restart reruns the app, so prepare meets the pending move before
		// the library loads.
		UserFolder.setMoveTo(this, to);
		if (loaded)
			restart(-1);
	}

	/** Puts the userdata over from one place to the other. */
	private void moveUserFolder(File from, File to) {
		// asking holds prepare off while the copy runs on its own thread; each way the result is
		// handled ends by clearing it and calling prepare again.
		asking = true;
		// Equal folders skip the copy and report MOVED, so the bookkeeping below still runs.
		boolean same = UserFolder.inside(from, to) && UserFolder.inside(to, from);
		// Checked before the move, so the warnings mention the old folder only when there was one.
		boolean existed = from.isDirectory();
		AlertDialog busy = progress("Userdata Folder", "Moving the userdata...");
		new Thread(() -> {
			UserFolder.Moved moved = same ? UserFolder.Moved.MOVED : UserFolder.move(from, to);
			runOnUiThread(() -> {
				busy.dismiss();
				// Receives every outcome, FAILED included, before any warning is shown.
				UserFolder.moved(this, to, moved);
				String warn = null;
				// FAILED warns and names the old location when one existed. KEPT means a folder
				// was already at the target and the game uses it now; that is worth telling only
				// if an old folder also existed. MOVED shows nothing.
				if (moved == UserFolder.Moved.FAILED)
					warn = "The userdata could not be moved to\n" + to.getPath()
						+ (existed ? "\nIt stays at\n" + from.getPath() : "");
				else if (moved == UserFolder.Moved.KEPT && existed)
					warn = "A userdata folder was already at\n" + to.getPath()
						+ "\nThe game uses it now. The folder at\n" + from.getPath()
						+ "\nstays where it is.";
				if (warn == null) {
					asking = false;
					prepare();
					return;
				}
				AlertDialog note = new AlertDialog.Builder(this)
					.setTitle("Userdata Folder")
					.setMessage(warn)
					.setPositiveButton("OK", null)
					.setCancelable(false)
					.create();
				// prepare resumes only after the warning is dismissed, so the next prompt does not
				// overlap it.
				note.setOnDismissListener(d -> {
					asking = false;
					prepare();
				});
				show(note);
			});
		}, "GR2port:UserFolder").start();
	}

	/** Shows a dialog with a running progress bar, which the caller dismisses. */
	private AlertDialog progress(String title, String message) {
		// A horizontal bar in indeterminate mode gives a thin running strip, tinted with TEXT.
		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		bar.setIndeterminateTintList(ColorStateList.valueOf(TEXT));
		FrameLayout holder = new FrameLayout(this);
		holder.setPadding(dp(24), dp(8), dp(24), 0);
		holder.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setView(holder)
			.setCancelable(false)
			.create();
		show(dialog);
		return dialog;
	}

	/** Asks for the zip a driver comes in, and hands it to the unpacking when it has one. */
	private void pickDriver(int row) {
		// Kept in a field because the result arrives in onActivityResult, which clears it.
		driverRow = row;
		Intent ask = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		ask.addCategory(Intent.CATEGORY_OPENABLE);
		ask.setType("application/zip");
		startActivityForResult(ask, PICK_DRIVER);
	}

	/** Unpacks the chosen driver off the UI thread. */
	private void installDriver(int row, Uri zip) {
		AlertDialog busy = progress("Install Driver", "Installing the driver...");
		new Thread(() -> {
			String driver = null;
			String warn = null;
			try {
				// Runs off the UI thread. It returns the value to hand to the row, or throws an
				// IOException whose message becomes the toast.
				driver = DriverPackage.install(this, zip);
			} catch (IOException e) {
				Log.e(TAG, "The driver could not be installed", e);
				warn = e.getMessage();
			}
			// Copied into effectively final locals so the UI lambda can capture them.
			String unpacked = driver;
			String caught = warn;
			runOnUiThread(() -> {
				busy.dismiss();
				// The value is applied only while settings are open; otherwise it is dropped. A
				// null result without an exception shows nothing.
				if (unpacked != null && settings != null)
					change(row, unpacked, true);
				else if (caught != null)
					Toast.makeText(this, caught, Toast.LENGTH_LONG).show();
			});
		}, "GR2port:Driver").start();
	}
    
	/** Whether the game folder question or its picker is open. */
    private boolean askingGame;

	/**
	 * Asks for the folder the game lives in, unless the game is already found.
	 *
	 * @param missed the folder the last asking came up empty at, null the first time.
	 */
	private void askGameFolder(String missed) {
		// Cleared first, so the early return below leaves askUpdate unblocked.
		askingGame = false;
		// When the game is already found, the scan is skipped. Otherwise the first row with action
		// folder says where the answer is stored; with no such row there is nothing to ask, and
		// the update offer follows.
		int[] row = nativeHoldsGame() ? null : gameFolderRow(parse(nativePages()));
		if (row == null) {
			askUpdate();
			return;
		}
		askingGame = true;
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Game Folder")
			.setMessage(missed != null
				? "No game or update was found in\n" + missed
					+ "\n\nChoose the folder that holds Gravity Rush 2 and its 1.11 update."
				: "Choose the folder that holds Gravity Rush 2 and its 1.11 update.")
			.setPositiveButton("Choose Folder", (d, w) -> {
				// The settings view is not up, so page is not set; onActivityResult passes
				// folderPage to nativeChange instead.
				folderPage = row[0];
				chooseFolder(row[1]);
			})
			.setNegativeButton("Not Now", null)
			.create();
		// Runs after either button, and after the positive click handler. When Choose Folder set
		// folderRow, the picker flow owns askingGame; otherwise the update may be offered now.
		dialog.setOnDismissListener(d -> {
			if (folderRow < 0) {
				askingGame = false;
				askUpdate();
			}
		});
		show(dialog);
	}

	/** The page and row of the first row that asks for a folder, null when there is none. */
	private static int[] gameFolderRow(JSONArray pages) {
		// Pages are scanned in order, and the rows within each page in order. If row 5 of page 2
		// is the first folder button, the result is {2, 5}.
		for (int p = 0; pages != null && p < pages.length(); p++) {
			JSONArray rows = pages.optJSONObject(p).optJSONArray("rows");
			for (int r = 0; rows != null && r < rows.length(); r++)
				if ("folder".equals(rows.optJSONObject(r).optString("action")))
					return new int[] { p, r };
		}
		return null;
	}

	/** Opens a folder in a file app. */
	private void openFolder(String path) {
		// Builds a document URI for the directory so a file app that handles the storage provider
		// can open it. A path on no volume, or no app to open it, ends in a toast with the path.
		String document = documentId(path);
		if (document != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(DocumentsContract.buildDocumentUri(
				STORAGE_DOCUMENTS, document), DocumentsContract.Document.MIME_TYPE_DIR);
			try {
				startActivity(intent);
				return;
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No app opens " + path, e);
			}
		}
		Toast.makeText(this, "No file app opened\n" + path, Toast.LENGTH_LONG).show();
	}

	/** The external storage document id of a path, null when it is on no volume. */
	private String documentId(String path) {
		// Maps a path back to a document id. With a primary volume at /storage/emulated/0,
		// /storage/emulated/0/Games/X gives primary:Games/X, and the root itself gives primary:
		// with an empty relative part.
		for (StorageVolume volume : getSystemService(StorageManager.class).getStorageVolumes()) {
			File directory = volume.getDirectory();
			String root = directory == null ? null : directory.getPath();
			// Requiring root plus a slash keeps /storage/emulated/0 from matching a sibling such
			// as /storage/emulated/01.
			if (root == null || (!path.equals(root) && !path.startsWith(root + "/")))
				continue;
			// min keeps the index in range when the path is the root itself.
			String relative = path.substring(Math.min(path.length(), root.length() + 1));
			return (volume.isPrimary() ? "primary" : volume.getUuid()) + ":" + relative;
		}
		return null;
	}
    
    @Override
    public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Dialogs and other windows taking focus can bring the bars back, so they are hidden again
		// whenever focus returns.
		if (focus)
			hideSystemBars();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// resumed gates both the update offer and the install. save runs on every pause.
		resumed = false;
		save();
	}

    @Override
    protected void onResume() {
		super.onResume();
		// Reread the settings when coming back to them.
		if (settings != null) {
			// The pages are reread from native code and the rows are refilled, keeping focus on
			// the same row index.
			JSONArray fresh = parse(nativePages());
			if (fresh != null) {
				pages = fresh;
				fillRows(focusedRow());
			}
		}
		// Coming back from the All files access page. With no folder pending, this was the
		// first-run request, so asking is cleared and prepare checks again. With a folder pending,
		// the picker opens only if access was granted.
		if (askedAccess) {
			askedAccess = false;
			if (folderRow < 0)
				asking = false;
			else if (Environment.isExternalStorageManager())
				pickFolder();
			else {
				folderRow = -1;
				Toast.makeText(this, "Without All files access the game is read from the app's own folder.",
					Toast.LENGTH_LONG).show();
			}
		}
		resumed = true;
		// prepare and askUpdate each return early when their conditions are not met, so both can
		// run on every resume.
		prepare();
		askUpdate();
		// A download that finished while the activity was paused is installed here, once it is in
		// front.
		if (updateDownloaded) {
			updateDownloaded = false;
			Updater.install(this);
		}
	}

	/** Looks for a newer release in the background. */
	private void checkForUpdate() {
		// Called only from prepare after the library loaded, since nativeBuild is native. Its
		// bytes are decoded as UTF-8 and passed on as the local build.
		String local = new String(nativeBuild(), StandardCharsets.UTF_8);
		new Thread(() -> {
			Updater.Release found = Updater.check(this, local);
			// No newer release: nothing is posted back.
			if (found == null)
				return;
			runOnUiThread(() -> {
				// Stored on the UI thread, so askUpdate can offer it now or the next time its
				// conditions hold.
				update = found;
				askUpdate();
			});
		}, "GR2port:Updater").start();
	}

	/**
	 * Offers the release found, once the activity is in front, on the home screen and
	 * not asking for the game folder.
	 */
	private void askUpdate() {
		Updater.Release found = update;
		// update holds at most one release and is cleared only when the dialog is built. A release
		// found during settings or the game folder question waits for closeSettings, onResume or
		// the end of that question.
		if (found == null || !resumed || settings != null || askingGame)
			return;
		update = null;
		// The message is the release name in bold, a blank line, the HTML notes with trailing
		// whitespace cut, then the question.
		SpannableStringBuilder notes = new SpannableStringBuilder(found.name);
		notes.setSpan(new StyleSpan(Typeface.BOLD), 0, notes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Spanned details = Html.fromHtml(found.notes, Html.FROM_HTML_MODE_COMPACT
			| Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST);
		int end = details.length();
		// Trailing whitespace of the converted notes is cut, so only the two newlines below
		// separate them from the question.
		while (end > 0 && Character.isWhitespace(details.charAt(end - 1)))
			end--;
		notes.append("\n\n").append(details, 0, end).append("\n\nDo you want to update now?");
		// Replace the list bullets with ones sized for the dialog.
		BulletSpan[] bullets = notes.getSpans(0, notes.length(), BulletSpan.class);
		for (BulletSpan bullet : bullets) {
			// The new bullet has an 8 dp gap, the TEXT color and a 2 dp radius. It keeps the old
			// span's range and flags.
			notes.setSpan(new BulletSpan(dp(8), TEXT, dp(2)), notes.getSpanStart(bullet),
				notes.getSpanEnd(bullet), notes.getSpanFlags(bullet));
			notes.removeSpan(bullet);
		}
		show(new AlertDialog.Builder(this)
			.setTitle("Update Available")
			.setMessage(notes)
			.setPositiveButton("Update", (d, w) -> installUpdate(found))
			.setNegativeButton("Not Now", null)
			.create());
	}

	/** Downloads the release behind a cancellable progress dialog, then installs it. */
	private void installUpdate(Updater.Release found) {
		// Shared with the worker thread. Cancel sets stopped, and the worker fills size and
		// received, which the poller below reads.
		Updater.Download download = new Updater.Download();
		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setIndeterminate(true);
		bar.setProgressTintList(ColorStateList.valueOf(TEXT));
		bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x4DFFFFFF));
		bar.setIndeterminateTintList(ColorStateList.valueOf(TEXT));
		FrameLayout holder = new FrameLayout(this);
		holder.setPadding(dp(24), dp(8), dp(24), 0);
		holder.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		AlertDialog fetching = new AlertDialog.Builder(this)
			.setTitle("Update Available")
			.setMessage("Downloading the update...")
			.setView(holder)
			.setNegativeButton("Cancel", (d, w) -> download.stopped = true)
			.setCancelable(false)
			.create();
		show(fetching);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override public void run() {
				// Stops the polling loop once the dialog is gone, whether Cancel or the worker
				// dismissed it.
				if (!fetching.isShowing())
					return;
				// Polls every 100 ms. A size of 0 or less keeps the bar indeterminate. Values are
				// in KiB so a large file fits an int: 300 MiB gives a max of 307200.
				long size = download.size;
				bar.setIndeterminate(size <= 0);
				if (size > 0) {
					bar.setMax((int) (size / 1024));
					bar.setProgress((int) (download.received / 1024));
				}
				handler.postDelayed(this, 100);
			}
		});
		new Thread(() -> {
			boolean got = Updater.download(this, found, download);
			runOnUiThread(() -> {
				fetching.dismiss();
				// A failure after Cancel stays silent; any other failure shows the failure dialog.
				if (!got) {
					if (!download.stopped)
						updateFailed();
					return;
				}
				// The installer starts only while the activity is in front; otherwise the flag
				// defers it to onResume.
				if (resumed)
					Updater.install(this);
				else
					// Installed in onResume.
					updateDownloaded = true;
			});
		}, "GR2port:Updater").start();
	}

	/** Tells that the update failed. */
	private void updateFailed() {
		show(new AlertDialog.Builder(this)
			.setTitle("Update Available")
			.setMessage("The update could not be installed.")
			.setPositiveButton("OK", null)
			.create());
	}

	/** Asks for the folder the game files lie in, asking for All files access first when needed. */
	private void chooseFolder(int row) {
		// Set before the access check, so onResume knows after the access page that a picker is
		// wanted.
		folderRow = row;
		if (Environment.isExternalStorageManager()) {
			pickFolder();
			return;
		}
		show(new AlertDialog.Builder(this)
			.setTitle("All Files Access")
			.setMessage("To read the game from a folder of your choice, Gravity Rush 2 needs "
				+ "All files access. Turn it on in the page that opens, then come back.")
			.setPositiveButton("Open", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					askedAccess = true;
					startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())));
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					// Cancel drops the pending row, so onResume and later results ignore it.
					folderRow = -1;
				}
			})
			.create());
	}

	/** Asks the system for the game folder. */
	private void pickFolder() {
		// The result comes back under PICK_FOLDER in onActivityResult.
		startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
	}

	private static final int PICK_FOLDER = 1;

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Driver results are handled on their own path. The row is cleared first, so a stale row
		// cannot be used by a later result.
		if (request == PICK_DRIVER) {
			int row = driverRow;
			driverRow = -1;
			if (result == RESULT_OK && data != null && data.getData() != null && row >= 0)
				installDriver(row, data.getData());
			return;
		}
		// Both folder pickers share the path conversion below; the row is taken and cleared either
		// way.
		if (request != PICK_FOLDER && request != PICK_USER_FOLDER) return;
		int row = folderRow;
		folderRow = -1;
		String path = null;
		if (result == RESULT_OK && data != null && data.getData() != null)
			path = folderPath(data.getData());
		// A confirmed pick that converts to no path is a folder outside the storage provider. A
		// cancelled picker stays silent.
		if (path == null && result == RESULT_OK)
			Toast.makeText(this, "Choose a folder on the phone's storage or an SD card.",
				Toast.LENGTH_LONG).show();
		// For the userdata folder, asking is cleared here, before the onResume that follows, so
		// prepare can act on the recorded move.
		if (request == PICK_USER_FOLDER) {
			asking = false;
			if (path != null)
				pickedUserFolder(path);
		} else if (path != null && row >= 0) {
			// From settings, the row on the shown page is changed. During first run, folderPage
			// from askGameFolder is used instead, and askGameFolder runs again with the path, so
			// it asks once more if the game still is not found.
			if (settings != null) {
				change(row, path, true);
			} else {
				pages = parse(nativeChange(folderPage, row, path.getBytes(StandardCharsets.UTF_8)));
				askGameFolder(path);
			}
		} else if (askingGame) {
			askingGame = false;
			askUpdate();
		}
	}

	/** The path under a chosen tree, null when it isn't on a storage volume. */
	private String folderPath(Uri uri) {
		// Tree document ids have the form volume:subpath, such as primary:Games/X or a volume UUID
		// followed by its subpath. This reverses documentId.
		if (!STORAGE_DOCUMENTS.equals(uri.getAuthority()))
			return null;
		String document = DocumentsContract.getTreeDocumentId(uri);
		int colon = document.indexOf(':');
		if (colon < 0) return null;
		String volumeId = document.substring(0, colon);
		String subpath = document.substring(colon + 1);
		for (StorageVolume volume : getSystemService(StorageManager.class).getStorageVolumes()) {
			boolean match = "primary".equals(volumeId) ? volume.isPrimary()
				: volumeId.equals(volume.getUuid());
			if (!match)
				continue;
			File root = volume.getDirectory();
			if (root == null)
				continue;
			// An empty subpath means the volume root itself was picked.
			return subpath.isEmpty() ? root.getPath() : new File(root, subpath).getPath();
		}
		return null;
	}
    
    private void hideSystemBars() {
		WindowInsetsController controller = getWindow().getInsetsController();
		if (controller != null) {
			controller.hide(WindowInsets.Type.systemBars());
			// With the bars hidden, a swipe shows them briefly over the content.
			controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Gamepad A selects and B goes back; the shoulder buttons switch settings pages.
		switch (event.getKeyCode()) {
		// A becomes a D-pad center event with the same timing, action and repeat count, so focused
		// views click on it.
		case KeyEvent.KEYCODE_BUTTON_A:
			return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER,
				event.getRepeatCount()));
		// B becomes BACK and reaches onBackPressed with its step-by-step behavior.
		case KeyEvent.KEYCODE_BUTTON_B:
			return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_BACK,
				event.getRepeatCount()));
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_R1:
			// Pages cycle with wraparound, and adding pages.length before the modulo keeps the
			// index non-negative: with 5 pages, L1 on page 0 gives (0 - 1 + 5) % 5 = 4. Only
			// key-down acts, yet both up and down are consumed.
			if (settings != null && editor == null && pages != null
					&& event.getAction() == KeyEvent.ACTION_DOWN)
				showPage((page + (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : -1)
					+ pages.length()) % pages.length(), true);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back unwinds one level at a time. The editor closes with a null layout and no row
		// changes. Focus on a row goes back to the rail. Focus on the rail returns to home. On
		// home, the default behavior runs.
		if (editor != null)
			closeEditor(-1, null);
		else if (settings != null) {
			// From a row, back goes to the rail first.
			View focused = getCurrentFocus();
			if (focused == null || inRail(focused))
				closeSettings();
			else
				rail.getChildAt(page).requestFocus();
		} else
			super.onBackPressed();
	}

	private boolean inRail(View view) {
		// Walks up through parents; a parent that is not a View ends the walk.
		for (; view != null; view = view.getParent() instanceof View p ? p : null)
			if (view == rail)
				return true;
		return false;
	}

	/**
	 * Rounds density-independent pixels to whole pixels: at density 2.75, dp(24) is 66.
	 */
	private int dp(float value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			value, getResources().getDisplayMetrics()));
	}

	private Bitmap asset(String name) {
		// Any failure to open or decode returns null, which leaves the ImageView empty.
		try (InputStream in = getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e(TAG, "No " + name, e);
			return null;
		}
	}

	/** The colors of the checked and unchecked states. */
	private static ColorStateList checkedColors(int on, int off) {
		// A state list uses the first entry that matches, so the checked entry must come before
		// the empty catch-all.
		return new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_checked }, new int[] {} },
			new int[] { on, off });
	}

	/** A rounded button background with a ripple. */
	private Drawable buttonBackground(int fill, int border, float corner) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(corner);
		if (border != 0)
			shape.setStroke(dp(2), border);
		GradientDrawable mask = new GradientDrawable();
		mask.setColor(0xFFFFFFFF);
		mask.setCornerRadius(corner);
		// The ripple is dark on a white fill and light otherwise, so it stays visible. The white
		// mask keeps the ripple inside the same rounded corners.
		return new RippleDrawable(ColorStateList.valueOf(fill == TEXT ? 0x33000000 : RIPPLE),
			shape, mask);
	}

	/** Shows a dialog in which the gamepad's A button works like the D-pad center. */
	private static void show(AlertDialog dialog) {
		// A dialog takes its own key events, so the activity's dispatchKeyEvent mapping does not
		// reach it; this repeats the A-to-center rewrite for the dialog.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override public boolean onKey(DialogInterface d, int code, KeyEvent event) {
				if (code != KeyEvent.KEYCODE_BUTTON_A)
					return false;
				// superDispatchKeyEvent hands the event straight to the dialog's views without
				// going back through this listener.
				return dialog.getWindow().superDispatchKeyEvent(new KeyEvent(
					event.getDownTime(), event.getEventTime(), event.getAction(),
					KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount()));
			}
		});
		dialog.show();
	}

	/**
	 * The stroke is drawn only when border is non-zero.
	 */
	private static GradientDrawable rounded(int fill, int border, int width, float corner) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(fill);
		shape.setCornerRadius(corner);
		if (border != 0)
			shape.setStroke(width, border);
		return shape;
	}

	/** The background of a settings row, outlined when focused. */
	private Drawable rowBackground() {
		// Only the focused state has a drawable, so an unfocused row has no background. The mask
		// keeps the ripple inside the 12 dp rounded shape.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_focused },
			rounded(0x14FFFFFF, TEXT, dp(2), dp(12)));
		return new RippleDrawable(ColorStateList.valueOf(RIPPLE), states,
			rounded(TEXT, 0, 0, dp(12)));
	}

	/** An outlined button that fills white when it takes the focus. */
	private void outlined(Button button, float corner) {
		// When focused, the button is a filled white pill with BACKGROUND text; otherwise it is a
		// BACKGROUND pill with a 2 dp white border and white text.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_focused },
			rounded(TEXT, 0, 0, corner));
		states.addState(new int[] {},
			rounded(BACKGROUND, TEXT, dp(2), corner));
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE),
			states, rounded(TEXT, 0, 0, corner)));
		button.setTextColor(new ColorStateList(
			new int[][] { new int[] { android.R.attr.state_focused }, new int[] {} },
			new int[] { BACKGROUND, TEXT }));
		// Without a state list animator, the button does not change elevation on press.
		button.setStateListAnimator(null);
	}

	private FrameLayout buildHome() {
		FrameLayout home = new FrameLayout(this);
		home.setBackgroundColor(BACKGROUND);

		ImageView photo = new ImageView(this);
		photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo.setImageBitmap(asset("launcher/splash.jpg"));
		home.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		// Darkens the right side behind the buttons.
		View fade = new View(this);
		// The three colors are spaced evenly, so the left half stays clear and the darkening rises
		// to alpha 0xC0 at the right edge.
		fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { 0x00000000, 0x00000000, 0xC0000000 }));
		home.addView(fade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		// Darkens the bottom behind the logo.
		View shade = new View(this);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0x00000000, 0xB0000000 }));
		home.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, dp(160), Gravity.BOTTOM));

		ImageView logo = new ImageView(this);
		logo.setImageBitmap(asset("launcher/logo.png"));
		logo.setAdjustViewBounds(true);
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(dp(300), WRAP_CONTENT,
			Gravity.BOTTOM | Gravity.START);
		logoParams.setMargins(dp(32), 0, 0, dp(24));
		home.addView(logo, logoParams);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.VERTICAL);

		Button play = homeButton("Play", true);
		play.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { play(); }
		});

		Button settings = homeButton("Settings", false);
		// Kept so prepare can enable it after loading and closeSettings can return focus to it.
		homeSettings = settings;
		settings.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { openSettings(); }
		});
		// The settings open only once the native library is loaded.
		settings.setEnabled(loaded);

		// Play is the default focus so a gamepad can start at once; the requestFocus below also
		// sets it now.
		play.setFocusedByDefault(true);
		buttons.addView(play);
		LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(dp(240), dp(56));
		second.topMargin = dp(14);
		buttons.addView(settings, second);

		FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
			Gravity.CENTER_VERTICAL | Gravity.END);
		frame.setMargins(0, 0, dp(56), 0);
		home.addView(buttons, frame);

		play.requestFocus();
		return home;
	}

	private Button homeButton(String text, boolean primary) {
		Button button = new Button(this);
		button.setText(text);
		button.setAllCaps(false);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		button.setTextColor(primary ? BACKGROUND : TEXT);
		button.setBackground(primary
			? buttonBackground(TEXT, 0, dp(28))
			: buttonBackground(0xCC000000, TEXT, dp(28)));
		button.setStateListAnimator(null);
		button.setFocusable(true);
		button.setLayoutParams(new LinearLayout.LayoutParams(dp(240), dp(56)));
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean focused) {
				// A focused button grows 6% over 120 ms, showing where D-pad or gamepad focus is.
				v.animate().scaleX(focused ? 1.06f : 1f).scaleY(focused ? 1.06f : 1f)
					.setDuration(120).start();
			}
		});
		return button;
	}

	private void play() {
		// Saves, then starts the game activity and finishes the launcher.
		save();
		startActivity(new Intent(this, GR2portActivity.class));
		finish();
	}

	private void openSettings() {
		// The pages are read again on every open. A null result, from missing bytes or unreadable
		// JSON, leaves home up and shows a toast.
		pages = parse(nativePages());
		if (pages == null) {
			Toast.makeText(this, "The settings could not be read.", Toast.LENGTH_LONG).show();
			return;
		}
		// Built from the current pages, with one rail entry per page.
		setContentView(settings = buildSettings());
		settings.getViewTreeObserver().addOnTouchModeChangeListener(touchMode);
		showPage(0, true);
	}

	private void closeSettings() {
		save();
		// The listener is removed before the view is dropped. settings becomes null so askUpdate
		// and the other checks see home.
		settings.getViewTreeObserver().removeOnTouchModeChangeListener(touchMode);
		settings = null;
		setContentView(home);
		homeSettings.requestFocus();
		// An update found while the settings were open is offered now.
		askUpdate();
	}

	/** Saves the settings once they were read, telling when that fails. */
	private void save() {
		// pages stays null until native pages were taken, which needs the library, so save does
		// not call native code before loading.
		if (pages != null && !nativeSave())
			Toast.makeText(this, "The settings could not be saved.", Toast.LENGTH_LONG).show();
	}

	private static JSONArray parse(byte[] bytes) {
		// Missing bytes and malformed JSON both become null; callers treat null as a failed read.
		if (bytes == null) {
			return null;
		}
		try {
			return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			Log.e(TAG, "Unreadable settings", e);
			return null;
		}
	}

	private View buildSettings() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setBackgroundColor(BACKGROUND);

		LinearLayout sidebar = new LinearLayout(this);
		sidebar.setOrientation(LinearLayout.VERTICAL);
		sidebar.setBackgroundColor(BACKGROUND);
		sidebar.setPadding(dp(12), dp(12), dp(12), dp(12));

		TextView back = new TextView(this);
		back.setText("←  Settings");
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		back.setTextColor(TEXT);
		back.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setPadding(dp(12), 0, dp(12), 0);
		back.setBackground(rowBackground());
		back.setFocusable(true);
		back.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				closeSettings();
			}
		});
		sidebar.addView(back, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));

		
		rail = new LinearLayout(this);
		rail.setOrientation(LinearLayout.VERTICAL);
		// One rail entry per page. The generated IDs let rows point left focus at them.
		for (int i = 0; i < pages.length(); i++) {
			TextView page = new TextView(this);
			page.setText(pages.optJSONObject(i).optString("title"));
			page.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			page.setGravity(Gravity.CENTER_VERTICAL);
			page.setPadding(dp(16), 0, dp(16), 0);
			page.setFocusable(true);
			page.setId(View.generateViewId());

			final int index = i;
			page.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override public void onFocusChange(View v, boolean focused) {
					// Focus arriving on another entry switches to its page without moving focus.
					// Focus on the current entry, or losing focus, only restyles the rail.
					if (focused && index != LauncherActivity.this.page)
						showPage(index, false);
					else
						styleRail();
				}
			});
			page.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showPage(index, false);
					// In touch mode focus stays put; with a D-pad or gamepad, clicking an entry
					// jumps into its first row.
					if (!v.isInTouchMode())
						focusFirstRow();
				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
			params.topMargin = dp(4);
			rail.addView(page, params);
		}
		ScrollView longRail = new ScrollView(this);
		longRail.addView(rail);
		sidebar.addView(longRail, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		root.addView(sidebar, new LinearLayout.LayoutParams(dp(220), MATCH_PARENT));

		View divider = new View(this);
		divider.setBackgroundColor(LINE);
		root.addView(divider, new LinearLayout.LayoutParams(dp(1), MATCH_PARENT));

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(24), dp(12), dp(16), dp(4));

		pageTitle = new TextView(this);
		pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		pageTitle.setTextColor(TEXT);
		header.addView(pageTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

		defaults = new Button(this);
		defaults.setText("Restore Defaults");
		defaults.setAllCaps(false);
		outlined(defaults, dp(22));
		defaults.setPadding(dp(20), 0, dp(20), 0);
		// The generated ID lets the first row point up focus at this button.
		defaults.setId(View.generateViewId());
		defaults.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { askDefaults(); }
		});
		header.addView(defaults, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));

		content.addView(header);

		scroll = new ScrollView(this);
		rows = new LinearLayout(this);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setPadding(0, 0, 0, dp(24));
		scroll.addView(rows);
		content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		root.addView(content, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
		return root;
	}

	private void askDefaults() {
		show(new AlertDialog.Builder(this)
			.setTitle("Restore Defaults")
			.setMessage("Every setting but the online account goes back to its default.")
			.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int which) {
					// nativeDefaults returns the whole reset set of pages. The same page is
					// redrawn from it without moving focus to the rail.
					JSONArray fresh = parse(nativeDefaults());
					if (fresh != null) {
						pages = fresh;
						showPage(page, false);
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.create());
	}

	/** Marks the page shown in the rail, filled when focused or in touch mode. */
	private void styleRail() {
		for (int i = 0; i < rail.getChildCount(); i++) {
			TextView page = (TextView) rail.getChildAt(i);
			boolean current = i == this.page;
			// The current entry is filled white when it has focus or in touch mode. When focus is
			// elsewhere it is only outlined, marking where a left move lands.
			boolean highlighted = current && (page.isFocused() || page.isInTouchMode());
			page.setFocusedByDefault(current);
			page.setTextColor(highlighted ? BACKGROUND : TEXT);
			page.setTypeface(Typeface.create(
				current ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
			// A fill of 0 is transparent, and rounded draws no stroke for a border of 0.
			GradientDrawable shape = rounded(highlighted ? TEXT : 0,
				current && !highlighted ? TEXT : 0, dp(2), dp(24));
			page.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE),
				shape, rounded(TEXT, 0, 0, dp(24))));
		}
	}

	/** Opens the editor of the on-screen controls for a layout row. */
	private void editLayout(int row, JSONObject spec) {
		// The editor replaces the settings view. Its callback goes to closeEditor with this row
		// and the new layout string.
		setContentView(editor = new OnScreenEditor(this, BACKGROUND,
			spec.optString("layout"), spec.optInt("size", 100),
			layout -> closeEditor(row, layout)));
	}

	private void closeEditor(int row, String layout) {
		editor = null;
		// The same settings view comes back, with its rows and scroll as they were. Only a
		// non-null layout goes through change.
		setContentView(settings);
		if (layout != null)
			change(row, layout, true);
	}

	/** Focuses the first row of the page that takes focus. */
	private void focusFirstRow() {
		// Null entries are headings, notes and unknown kinds, which take no focus.
		for (View view : targets)
			if (view != null) {
				view.requestFocus();
				return;
			}
	}

	private void showPage(int index, boolean focus) {
		// page must be set before styleRail and fillRows, which both read it.
		page = index;
		styleRail();
		JSONObject spec = pages.optJSONObject(index);
		pageTitle.setText(spec.optString("title"));
		fillRows(-1);
		scroll.scrollTo(0, 0);
		// When focus is true, the rail entry takes focus, as when settings open or a shoulder
		// button is pressed. Rail focus changes pass false, so focus stays where it is.
		if (focus)
			rail.getChildAt(index).requestFocus();
	}

	/**
	 * Lays out the rows of the page shown, keeping the scroll position.
	 *
	 * @param was the row to focus afterwards, -1 for none.
	 */
	private void fillRows(int was) {
		// Taken before the rows are removed and applied again once the new rows are laid out.
		int top = scroll.getScrollY();
		rows.removeAllViews();
		// Rebuilt in step with rows: rowView adds exactly one entry per row, so targets index i is
		// row i.
		targets.clear();
		JSONArray specs = pages.optJSONObject(page).optJSONArray("rows");
		for (int i = 0; i < specs.length(); i++) {
			rows.addView(rowView(i, specs.optJSONObject(i)));
		}

		// Left goes to the rail, up from the first row to Restore Defaults.
		int first = -1;
		for (View target : targets) {
			if (target == null)
				continue;
			// IDs are generated on every fill because the views are new.
			target.setId(View.generateViewId());
			target.setNextFocusLeftId(rail.getChildAt(page).getId());
			// A target whose parent is not rows is a control inside a row frame, such as a button,
			// text field or slider.
			if (target.getParent() != rows)
				// A control inside a row brings its whole row on screen.
				target.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override public void onFocusChange(View v, boolean focused) {
						View row = (View) v.getParent();
						if (focused)
							row.post(new Runnable() {
								@Override public void run() {
									row.requestRectangleOnScreen(
										new Rect(0, 0, row.getWidth(), row.getHeight()), false);
								}
							});
					}
				});
			// The first focusable row also points up to Restore Defaults. Its ID is the target for
			// right from the rail and down from Restore Defaults. With no focusable row, first
			// stays -1, which equals View.NO_ID.
			if (first == -1) {
				target.setNextFocusUpId(defaults.getId());
				first = target.getId();
			}
		}
		for (int i = 0; i < rail.getChildCount(); i++)
			rail.getChildAt(i).setNextFocusRightId(first);
		defaults.setNextFocusDownId(first);
		defaults.setNextFocusLeftId(rail.getChildAt(page).getId());

		// Restored once the new rows are laid out.
		scroll.post(new Runnable() {
			@Override public void run() {
				scroll.scrollTo(0, top);
			}
		});
		// was is a row index. It is refocused only if that row still exists and takes focus.
		if (was >= 0 && was < targets.size() && targets.get(was) != null)
			targets.get(was).requestFocus();
	}

	/** The row the focus is in, -1 when it isn't in this page. */
	private int focusedRow() {
		View view = getCurrentFocus();
		// Climbs from the focused view to the direct child of rows, so a focused button inside a
		// row gives that row's index.
		while (view != null && view.getParent() != rows)
			view = view.getParent() instanceof View p ? p : null;
		return view == null ? -1 : rows.indexOfChild(view);
	}

	/**
	 * Hands a row's new value to the native settings and takes back the pages.
	 *
	 * @param refill whether to lay out the rows again even when only this row changed.
	 */
	private void change(int row, String value, boolean refill) {
		// Focus and the old rows are taken before nativeChange, because pages is replaced and the
		// comparison below needs the old rows.
		int was = focusedRow();
		JSONArray specs = pages.optJSONObject(page).optJSONArray("rows");
		JSONArray fresh = parse(nativeChange(page, row, value.getBytes(StandardCharsets.UTF_8)));
		if (fresh == null) {
			Toast.makeText(this, "The setting could not be changed.", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject spec = specs == null ? null : specs.optJSONObject(row);
		pages = fresh;
		// The restart flag is read from the row as it was before the change.
		if (spec != null && spec.optBoolean("restart")) {
			// Rows marked restart take effect after a restart.
			restart(page);
			return;
		}
		// Text fields and sliders pass refill false, so their views stay while typing or dragging,
		// unless another row changed; a refill would replace the edited view.
		if (refill || othersChanged(specs, row))
			fillRows(was);
	}

	/** Whether the change altered any row besides the given one. */
	private boolean othersChanged(JSONArray specs, int row) {
		JSONArray now = pages.optJSONObject(page).optJSONArray("rows");
		// Any change in row count counts as changed. Otherwise every row except the given one is
		// compared by its JSON text, so a change that alters another row's spec forces a refill.
		if (specs == null || now == null || specs.length() != now.length())
			return true;
		for (int i = 0; i < now.length(); i++)
			if (i != row && !String.valueOf(specs.opt(i)).equals(String.valueOf(now.opt(i))))
				return true;
		return false;
	}

	private TextView text(String value, int sp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		return view;
	}

	private LinearLayout rowFrame(int orientation, View target) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(orientation);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(dp(64));
		row.setPadding(dp(12), dp(10), dp(12), dp(10));
		row.setBackground(rowBackground());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.setMargins(dp(12), dp(2), dp(12), dp(2));
		row.setLayoutParams(params);
		// Without a control, the whole row is the focus and click target. With one, the row only
		// copies the control's states, so its outline shows the control's focus.
		if (target == null) {
			row.setFocusable(true);
			targets.add(row);
		} else {
			// The row shows the focus of its control.
			row.setAddStatesFromChildren(true);
			targets.add(target);
		}
		return row;
	}

	private void pick(int row, String title, JSONArray choices, int current, int picks) {
		// Only the first picks choices are offered.
		int usable = Math.min(picks, choices.length());
		String[] items = new String[usable];
		for (int i = 0; i < usable; i++)
			items[i] = choices.optString(i);
		show(new AlertDialog.Builder(this)
			.setTitle(title)
			.setSingleChoiceItems(items, current < usable ? current : -1,
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface d, int which) {
						d.dismiss();
						// Picking the current choice again only closes the dialog.
						if (which != current)
							change(row, Integer.toString(which), true);
					}
				})
			.setNegativeButton("Cancel", null)
			.create());
	}

	private View rowView(int index, JSONObject spec) {
		String label = spec.optString("label");
		// Each kind adds exactly one entry to targets, null for kinds that take no focus, which
		// keeps targets aligned with the rows.
		switch (spec.optString("kind")) {
			case "heading": {
				TextView heading = text(label.toUpperCase(), 13, TEXT);
				heading.setLetterSpacing(0.08f);
				heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				heading.setPadding(dp(24), dp(20), dp(24), dp(4));
				targets.add(null);
				return heading;
			}

			case "note": {
				TextView note = text(label, 14, TEXT_DIM);
				note.setPadding(dp(24), dp(8), dp(24), dp(8));

				note.setAutoLinkMask(Linkify.WEB_URLS);
				note.setText(label); // the mask takes effect on the next setText
				note.setLinkTextColor(TEXT);
				note.setTextIsSelectable(false);
				targets.add(null);
				return note;
			}

			case "switch": {
				LinearLayout row = rowFrame(LinearLayout.HORIZONTAL, null);
				row.addView(text(label, 16, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

				final Switch toggle = new Switch(this);
				toggle.setChecked(spec.optBoolean("on"));
				toggle.setThumbTintList(checkedColors(TEXT, 0xFF8C8C8C));
				toggle.setTrackTintList(checkedColors(0x99FFFFFF, LINE));
                // The switch only shows the state; the row handles the click, so a press anywhere
                // on the row toggles it.
                toggle.setFocusable(false);
                toggle.setClickable(false);
				row.addView(toggle);

				row.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						toggle.setChecked(!toggle.isChecked());
						// A switch value goes to native code as 1 or 0.
						change(index, toggle.isChecked() ? "1" : "0", true);
					}
				});
				return row;
			}

			case "choice": {
				LinearLayout row = rowFrame(LinearLayout.VERTICAL, null);
				row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

				final JSONArray choices = spec.optJSONArray("choices");
				final int current = spec.optInt("choice");
				// picks defaults to every choice. A choice index past the list shows an empty
				// value.
				final int picks = spec.optInt("picks", choices.length());
				row.addView(text(label, 16, TEXT));
				TextView value = text(choices.optString(current, ""), 14, TEXT_DIM);
				value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				row.addView(value);

				row.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						pick(index, label, choices, current, picks);
					}
				});
				return row;
			}

			case "button": {
				Button button = new Button(this);
				LinearLayout row = rowFrame(LinearLayout.HORIZONTAL, button);
                // A button row has no frame background; the outlined button shows the focus
                // itself.
                row.setBackground(null);
				button.setText(label);
				button.setAllCaps(false);
				outlined(button, dp(22));
				button.setPadding(dp(24), 0, dp(24), 0);
				final String action = spec.optString("action");
				// The action decides the click: folder, user_folder, install_driver, open_folder
				// or layout. Any other action sends an empty value through change.
				final boolean picks = "folder".equals(action);
				final JSONObject layout = "layout".equals(action) ? spec : null;
				final String opens = "open_folder".equals(action) ? spec.optString("path") : null;
				button.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						if (picks)
							chooseFolder(index);
						else if ("user_folder".equals(action))
							pickUserFolder();
						else if ("install_driver".equals(action))
							pickDriver(index);
						else if (opens != null)
							openFolder(opens);
						else if (layout != null)
							editLayout(index, layout);
						else
							change(index, "", true);
					}
				});
				row.addView(button, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
				return row;
			}

			case "text": {
				EditText input = new EditText(this);
				LinearLayout row = rowFrame(LinearLayout.VERTICAL, input);
				row.addView(text(label, 16, TEXT));
				input.setText(spec.optString("text"));
				input.setTextColor(TEXT);
				input.setSingleLine(true);
				// Secret fields mask their input; other fields turn off suggestions.
				input.setInputType(spec.optBoolean("secret")
					? InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT
					: InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
				input.setBackgroundTintList(ColorStateList.valueOf(TEXT));
				// Added after setText, so filling the field does not send a change. Each keystroke
				// then sends the whole text without a refill, unless another row changed.
				input.addTextChangedListener(new TextWatcher() {
					@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
					@Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
					@Override public void afterTextChanged(Editable s) {
						change(index, s.toString(), false);
					}
				});
				row.addView(input, new LinearLayout.LayoutParams(dp(360), WRAP_CONTENT));
				return row;
			}

			case "binding": {
				LinearLayout row = rowFrame(LinearLayout.VERTICAL, null);
				row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				row.addView(text(label, 16, TEXT));
				TextView value = text(PadCapture.text(spec), 14, TEXT_DIM);
				value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
				row.addView(value);
				// together is passed to PadCapture, and the string it hands back becomes the row's
				// new value.
				final boolean together = spec.optBoolean("together");
				row.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						new PadCapture(LauncherActivity.this, label, together,
							new PadCapture.Done() {
								@Override public void onDone(String value) {
									change(index, value, true);
								}
							}).show();
					}
				});
				return row;
			}

			case "slider": {
				final SeekBar seek = new SeekBar(this);
				LinearLayout row = rowFrame(LinearLayout.VERTICAL, seek);

				final int low = spec.optInt("low");
				final int high = spec.optInt("high");
				final String unit = spec.optString("unit");
				final int fallback = spec.optInt("fallback");
				// Shown in place of 0 when given.
				final String zero = spec.optString("zero");
				LinearLayout labelRow = new LinearLayout(this);
				labelRow.setOrientation(LinearLayout.HORIZONTAL);
				labelRow.addView(text(label, 16, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
				final TextView value = text("", 16, TEXT_DIM);
				labelRow.addView(value);
				row.addView(labelRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

				// The bar runs from 0 to high - low and is offset by low: with low -10, high 10
				// and value 3, max is 20 and progress is 13.
				seek.setMax(high - low);
				seek.setProgress(spec.optInt("value") - low);
				seek.setPadding(dp(4), dp(8), dp(4), dp(4));
				seek.setFocusable(true);
				seek.setProgressTintList(ColorStateList.valueOf(TEXT));
				seek.setThumbTintList(ColorStateList.valueOf(TEXT));
				seek.setProgressBackgroundTintList(ColorStateList.valueOf(0x4DFFFFFF));

				final Runnable show = new Runnable() {
					@Override public void run() {
						int now = seek.getProgress() + low;
						// Shows the zero text when the value is 0 and one is given, else the value
						// with its unit, plus "(default)" when it equals fallback. For example, 60
						// with unit % and fallback 60 shows 60% and (default).
						value.setText((now == 0 && !zero.isEmpty() ? zero : now + unit)
							+ (now == fallback ? "  (default)" : ""));
					}
				};
				show.run();
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// A drag hands over its value once, when it is let go.
					private boolean dragging;

					@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
						show.run();
						// Key presses send each step at once. A drag sends only on release, with
						// refill false, so the slider is not rebuilt while it is being dragged.
						if (user && !dragging)
							change(index, Integer.toString(progress + low), false);
					}

					@Override public void onStartTrackingTouch(SeekBar bar) {
						dragging = true;
					}

					@Override public void onStopTrackingTouch(SeekBar bar) {
						dragging = false;
						change(index, Integer.toString(bar.getProgress() + low), false);
					}
				});
				row.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
				return row;
			}

			default:
				// An unknown kind becomes an empty view, so row indexes still line up with the
				// native rows.
				targets.add(null);
				return new View(this);
		}
	}

	/** The settings pages as JSON. */
	private static native byte[] nativePages();

	/** Saves the settings, false when that failed. */
	private static native boolean nativeSave();

	/** The pages with the settings put back to their defaults. */
	private static native byte[] nativeDefaults();

	/** Changes one setting and returns the pages anew. */
	private static native byte[] nativeChange(int page, int row, byte[] value);

	/** Whether the game is found, so that its folder need not be asked for. */
	private static native boolean nativeHoldsGame();

	/** The build of the app, for the update check. */
	private static native byte[] nativeBuild();
}

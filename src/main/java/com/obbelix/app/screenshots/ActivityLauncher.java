/*
 * Shows the saved screenshot thumbnails in a grid, with a settings panel that slides in and a
 * selection mode for sharing and deleting items. onCreate registers one local broadcast receiver,
 * builds the state and views in a fixed order, then loads the thumbnails folder through
 * returnHome. Selection is stored in its own SharedPreferences file under keys "is_selected_<grid
 * position>". Share and select-all read and write those keys, and leaving selection mode clears
 * them. The back button closes things in turn: first the settings panel, then selection mode, then
 * a non-home view, and only then the activity itself.
 */
package com.obbelix.app.screenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ActivityLauncher extends Activity {

	/**
	 * Sets the size of optionLayouts (5 rows). optionCheckBoxes holds one fewer (4), because the
	 * contact row at index 4 has no checkbox.
	 */
	private final int maxLayouts = 5;
	/**
	 * Equal to thirdOption. showFiles declares a local variable with the same name that hides this
	 * field.
	 */
	private final int multiIndex = 2;

	private final int longIntervalMs = 5000;
	private final int shortIntervalMs = 3000;
	private final boolean editBeforeSaveDefault = false;
	private final boolean playSoundDefault = true;
	
	private final String emptyText = "";
	private RootScreenGrabber helper;

	int listIndex = 0;
	private final int countLimitHigh = 5;
	private final int countStep = 4;
	private final int firstOption = 0;
	private final int secondOption = 1;
	private final int thirdOption = 2;
	private final int fourthOption = 3;
	private final int fifthOption = 4;

	private GridView screenshotGrid;
	private ImageView noShotsView;

	private LinearLayout stickyButtonsLayout, scribeButtonsLayout;
	
	private Button lessCountButton, moreCountButton, lessIntervalButton, moreIntervalButton;
	
	private RelativeLayout[] optionLayouts;
	CheckBox[] optionCheckBoxes;
	RelativeLayout multiSettingsLayout, promoAppsLayout, deleteProgressLayout;
	TextView intervalText, countText, deleteProgressText;

	SharedPreferences appPrefs, selectionPrefs;
	FileGridAdapter adapter;

	boolean atHome, settingsShown, settingsLocked, selectionMode;
	long shotCount;
	String currentPath;
	private String thumbsPath;
	private Menu optionsMenu;

	private Animation slideInAnimation, slideOutAnimation;
	ScrollView settingsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new RootScreenGrabber(this);

		// A single receiver handles both "file_saved" and "finish"; onDestroy removes both
		// registrations with one unregister call.
		LocalBroadcastManager.getInstance(this).
		registerReceiver(receiver, new IntentFilter("file_saved"));
		LocalBroadcastManager.getInstance(this).
		registerReceiver(receiver, new IntentFilter("finish"));

		setContentView(R.layout.activity_launcher);
		
		// The order matters: initState creates the arrays, animations and prefs that bindViews
		// fills, loadCheckboxes reads and bindListeners attaches to.
		initState();
		bindViews();
		loadCheckboxes();
		bindListeners();

		returnHome();

	}
	
	private void bindListeners() {
		slideOutAnimation.setAnimationListener(new LauncherFlyOutListener(this));
		
		slideInAnimation.setAnimationListener(new LauncherFlyInListener(this));
		
		// Covers all five option rows, including the contact row, which has no checkbox.
		for (int i = 0; i < maxLayouts; i++) {
			optionLayouts[i].setOnClickListener(clickListener);
		}
		
		// Only four checkboxes exist (maxLayouts - 1), at indices 0 to 3.
		for (int i = 0; i < maxLayouts - 1; i++) {
			optionCheckBoxes[i].setOnCheckedChangeListener(checkChangeListener);
		}
		
		lessCountButton.setOnClickListener(clickListener);
		moreCountButton.setOnClickListener(clickListener);
		lessIntervalButton.setOnClickListener(clickListener);
		moreIntervalButton.setOnClickListener(clickListener);
	
		stickyButtonsLayout.setOnClickListener(clickListener);
		scribeButtonsLayout.setOnClickListener(clickListener);
	}

	private void loadCheckboxes() {
		// If nothing has been stored yet, edit-before-save starts unchecked and the shutter sound
		// starts checked.
		optionCheckBoxes[firstOption].setChecked(appPrefs.getBoolean("edit_before_save", editBeforeSaveDefault));
		optionCheckBoxes[secondOption].setChecked(appPrefs.getBoolean("play_shutter_sound", playSoundDefault));
	}
	
	private void initState() {
		atHome = true;
		settingsShown = false;
		settingsLocked = false;
		selectionMode = false;
		shotCount = 0;
		
		appPrefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		selectionPrefs =	getSharedPreferences("selection_prefs", Context.MODE_PRIVATE);
		
		optionLayouts = new RelativeLayout[maxLayouts];
		optionCheckBoxes = new CheckBox[maxLayouts - 1];
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_top);
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.out_to_top);
		
		// The thumbnails folder is ".thumbs" inside the saved path, or inside
		// externalStorage/appName when no path is stored. For example, a save_path of
		// "/sdcard/Shots" gives "/sdcard/Shots/.thumbs".
		thumbsPath = appPrefs.getString("save_path", Environment.getExternalStorageDirectory().getAbsolutePath() + 
				"/" + getString(R.string.app_name)) + "/" + ".thumbs";
		
		File thumbDir = new File(thumbsPath);
		
		if (!thumbDir.exists()) {
			thumbDir.mkdir();
		}
		
	}
	
	private void bindViews() {
		screenshotGrid = findViewById(R.id.gvScreenshots);
		noShotsView = findViewById(R.id.ivNoShots);
		settingsView = findViewById(R.id.svSettings);
		
		optionLayouts[firstOption] = findViewById(R.id.rlEditBeforeSave);
		optionLayouts[secondOption] = findViewById(R.id.rlPlaySound);
		optionLayouts[multiIndex] = findViewById(R.id.rlMultiMode);
		// Rows are stored by index, not in assignment order: contact goes in slot 4 and promo in
		// slot 3.
		optionLayouts[fifthOption] = findViewById(R.id.rlContact);
		optionLayouts[fourthOption] = findViewById(R.id.rlPromo);
		
		optionCheckBoxes[firstOption] = findViewById(R.id.cbEditBeforeSave);
		optionCheckBoxes[secondOption] = findViewById(R.id.cbPlaySound);
		optionCheckBoxes[multiIndex] = findViewById(R.id.cbMultiMode);
		optionCheckBoxes[fourthOption] = findViewById(R.id.cbPromo);
		
		multiSettingsLayout = findViewById(R.id.rlMultiSettings);
		promoAppsLayout = findViewById(R.id.rlPromoApps);
		
		stickyButtonsLayout = findViewById(R.id.llSticky);
		scribeButtonsLayout = findViewById(R.id.llScribe);
		
		lessCountButton = findViewById(R.id.btnLessCount);
		moreCountButton = findViewById(R.id.btnMoreCount);
		lessIntervalButton = findViewById(R.id.btnLessInterval);
		moreIntervalButton = findViewById(R.id.btnMoreInterval);
		
		countText = findViewById(R.id.tvCount);
		intervalText = findViewById(R.id.tvInterval);
		
		deleteProgressLayout = findViewById(R.id.rlDeleteProgress);
		deleteProgressText = findViewById(R.id.tvDeleteProgress);
		
	}

	/**
	 * Field initializers run before onCreate, so these listeners hold the activity before any view
	 * exists.
	 */
	private View.OnClickListener clickListener = new SettingsClickListener(this); 
	
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new SettingsCheckListener(this);
	
	/**
	 * The placeholder image can only be clicked while it is visible; hiding it also removes its
	 * listener.
	 */
	private void showEmpty(boolean show) {
		if (show) {
			noShotsView.setVisibility(View.VISIBLE);
			noShotsView.setOnClickListener(new LauncherClickListener(this));
		}
		else {
			noShotsView.setVisibility(View.GONE);
			noShotsView.setOnClickListener(null);
		}
	}

	final void openServiceButtons() {
		startService(new Intent(ActivityLauncher.this, ServiceButtons.class));
		// The activity closes once the button service has started.
		finish();
	}

	/**
	 * If the folder is missing, it is created and the empty placeholder is shown. Otherwise the
	 * current path is recorded, the files are listed, the "multi_thumb.png" entry is removed, and
	 * the rest are sorted and passed to a new adapter.
	 */
	public void showFiles(File dir) {

		if (!dir.exists()) {
			dir.mkdir();
			screenshotGrid.setAdapter(null);
			showEmpty(true);
			return;
		}
		else {
			File[] imageList = null;
			currentPath = dir.getAbsolutePath();
			
			File[] allFiles = dir.listFiles();
			
			if (allFiles.length > 0) {
				
				// The multi-shot thumbnail is left out of the grid
				int multiIndex = -1;
	            
				for (int i = 0; i < allFiles.length; i++) {
					// Only the first path containing the name is removed. For example, with 4
					// files and the match at index 1, imageList gets length 3 and holds indices 0,
					// 2 and 3.
					if (allFiles[i].getAbsolutePath().contains("multi_thumb.png")) {
						multiIndex = i;
						imageList = new File[allFiles.length - 1];
						break;
					}
				}
				
				if (multiIndex != -1) {
					int imgIndex = 0;
					for (int i = 0; i < allFiles.length; i++) {
						if (i != multiIndex) {
							imageList[imgIndex] = allFiles[i];
							imgIndex++;
						}
					} 
				}
				else {
					imageList = allFiles;
				}
				
				Arrays.sort(imageList, new FileNameComparator(this));			

				adapter = new FileGridAdapter(imageList, this);
				
				showEmpty(false);
				screenshotGrid.setAdapter(adapter);
			}
			else {
				showEmpty(true);
				screenshotGrid.setAdapter(null);
				return;				
			}

			// The click listener receives the same sorted array as the adapter, so a grid position
			// points to the same file in both.
			screenshotGrid.setOnItemClickListener(new GridItemClickListener(this, imageList));

			screenshotGrid.setOnItemLongClickListener(new GridItemLongClickListener(this));

		}

	}
	
	/**
	 * While settingsLocked is set, nothing happens. Opening makes the view visible before the
	 * slide-in starts; closing here only starts the slide-out animation.
	 */
	private void toggleSettings() {
		if (!settingsLocked) {
			if (settingsView.getVisibility() == View.GONE) {
				settingsView.setVisibility(View.VISIBLE);
				settingsView.startAnimation(slideInAnimation);
			}
			else {
				settingsView.startAnimation(slideOutAnimation);
				
			}
		}
		
	}

	/**
	 * Entering selection mode sets the title to one selected item and swaps in the selection menu.
	 * Leaving it clears every selection key and restores the normal menu.
	 */
	final void setSelectionMode(boolean show) {
		selectionMode = show;
		if (show) {
			getActionBar().setTitle("1 " + getString(R.string.selected_count));
			
			// optionsMenu stays null until onCreateOptionsMenu has run, so the menu swap is
			// skipped before then.
			if (optionsMenu != null) {
				optionsMenu.clear();
				getMenuInflater().inflate(R.menu.selection, optionsMenu);
			}
			
		}
		else {
			selectionPrefs.edit().clear().commit();
			getActionBar().setTitle(getString(R.string.app_name));
			
			if (optionsMenu != null) {
				optionsMenu.clear();
				getMenuInflater().inflate(R.menu.activity_launcher, optionsMenu);
			}
			
		}
		// The adapter is redrawn so every cell shows the new mode.
		adapter.setSelectionMode(show);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The reference is kept so setSelectionMode can replace the menu items later.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.activity_launcher, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			toggleSettings();
			return true;
		}
		else if (id == R.id.action_add) {
			openServiceButtons();
			return true;
		}
		else if (id == R.id.action_delete) {
			showDeleteDialog();
			return true;
		}
		else if (id ==  R.id.action_share) {
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			
			ArrayList<Uri> uris = new ArrayList<Uri>();
			
			ArrayList<String> paths = new ArrayList<String>();
			
			int pathCount = 0;
						
			// Each selected position adds its own path. A selected folder instead adds the files
			// directly inside it. For example, a selected file plus a selected folder holding 3
			// files gives 4 paths.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (selectionPrefs.getBoolean("is_selected_" + String.valueOf(i), false)) {
					String path = adapter.getFullFilePath(i);
					
					File toShare = new File(path);
					
					if (toShare.isDirectory()) {
						File[] files = toShare.listFiles();
						
						for (int j = 0; j < files.length; j++) {
							// pathCount always equals paths.size(), so each add appends to the
							// end.
							paths.add(pathCount, files[j].getAbsolutePath());
							pathCount++;
						}
					}
					else {
						paths.add(pathCount, path);
						pathCount++;
					}
					
				}
			}
			String[] files = paths.toArray(new String[paths.size()]);
			
			for(String file : files) {
				uris.add(Uri.fromFile(new File(file)));
			}
			
			// Every stream is marked image/png, whatever file it is.
			shareIntent.setType("image/png");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.intent_chooser_share)));

			// Selection mode ends as soon as the chooser has been launched.
			setSelectionMode(false);
			return true;
		}
		else if (id == R.id.action_select_all) {
			// Every grid position is marked selected, and shotCount is updated so the title shows
			// the total.
			shotCount = adapter.getCount();
			
			for (int i = 0; i < shotCount; i++) {
				// Each key is committed on its own, so selecting all writes to storage once per
				// item.
				selectionPrefs.edit().putBoolean("is_selected_" + String.valueOf(i), true).commit();
			}

			getActionBar().setTitle(String.valueOf(shotCount) + " " + getString(R.string.selected_count));
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * Confirming hands the deletion to ConfirmStartClickListener; cancelling goes to the dismiss
	 * listener.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
		.setMessage(getString(R.string.dialog_delete__selected_items_mssg))
		.setPositiveButton(R.string.dialog_delete_ok, new ConfirmStartClickListener(this))
		.setNegativeButton(R.string.dialog_delete_cancel, new LauncherDismissDialogListener(this));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Back closes one layer at a time, in this order.
	 */
	@Override
	public void onBackPressed() {
		if (settingsShown) {
			toggleSettings();
		}
		else if (selectionMode) {
			setSelectionMode(false);
		}
		else if (!atHome) {
			returnHome();
		} else {
			super.onBackPressed();
		}

	}
	
	final void saveListIndex() {
		// Stores the grid's first visible position under "list_index".
		appPrefs.edit().putInt("list_index", screenshotGrid.getFirstVisiblePosition()).commit();
	}
	
	/**
	 * Marks the view as home and reloads the grid from the thumbnails folder.
	 */
	private void returnHome() {
		atHome = true;
		showFiles(new File(thumbsPath));
	}
	
	private BroadcastReceiver receiver = new LauncherReceiver(this);

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// This undoes both registrations made in onCreate, so no broadcasts reach the receiver
		// after the activity is destroyed.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}

}

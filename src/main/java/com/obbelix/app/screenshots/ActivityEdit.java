package com.obbelix.app.screenshots;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Editor for a screenshot: draw-mode strokes are merged into the bitmap before cropping, rotating
 * or saving. toolButtons indices 0..17 must all be bound in bindViews, because initListeners
 * touches every one of them.
 */
public class ActivityEdit extends Activity {
	
	private ImageButton[] toolButtons;
	private int[][] toolSlots;
	private DrawingView drawingView;
	private CropImageView cropView;
	
	private LinearLayout drawToolsLayout;
	LinearLayout colorPaletteLayout;
	LinearLayout sizeBarLayout;
	RelativeLayout saveProgressLayout;
	
	private Menu optionsMenu;
	
	Bitmap bitmap;
	
	private int menuResId;
	int mode;
	private String title;
	private int toolIndex;
	private final int NO_SLOT = -1;
	
	String filePath;
	String thumbPath;
	boolean isNewImage;
	boolean cropApplied;
	boolean rotated;
	
	//edit modes
	private final int
		MODE_CROP = 0,
		MODE_DRAW = 1;
	
	//tools, toolSlots dimensions and button indices
	private final int
		PEN_TOOL = 0,
		TOOL_COUNT = 3,
		SLOT_COUNT = 3,
		TOOL_BUTTON_COUNT = 18,
		CROP_BUTTON = 0,
		COLOR_SLOT_1 = 1,
		COLOR_SLOT_2 = 2,
		COLOR_SLOT_3 = 3,
		COLOR_SLOT_4 = 4,
		COLOR_SLOT_5 = 5,
		ROTATE_LEFT_BUTTON = 6,
		ROTATE_RIGHT_BUTTON = 7,
		DRAW_BUTTON = 8,
		SIZE_SLOT_1 = 11,
		SIZE_SLOT_2 = 12,
		SIZE_SLOT_3 = 13,
		SIZE_SLOT_4 = 14,
		SIZE_BUTTON = 16,
		COLOR_BUTTON = 17;
		
	/**
	 * Listens for click events on edit buttons.
	 */
	private View.OnClickListener clickListener = new EditButtonListener(this);
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit);
		// The arrays must exist before bindViews fills toolButtons, and the views must be bound
		// before initListeners uses them.
		initState();
		bindViews();
		initListeners();
	}
	
	/**
	 * Setup button OnClickListener and initialize drawing and cropping views.
	 */
	private void initListeners() {
		drawingView.setBitmap(bitmap);
		
		for (int i = 0; i < TOOL_BUTTON_COUNT; i++) {
			toolButtons[i].setOnClickListener(clickListener);
		}
		
		updateColorButtons();
		
		// optionsMenu is still null here, so this only stores the title and menu resource that
		// onCreateOptionsMenu later applies.
		setMode(mode);
	}
	
	/**
	 * Assign all buttons, views and layouts to programatically accessible values.
	 */
	private void bindViews() {
		drawingView = findViewById(R.id.ivDrawing);
		cropView = findViewById(R.id.ivCrop);
		toolButtons[ROTATE_LEFT_BUTTON] = findViewById(R.id.btnRotateLeft);
		toolButtons[ROTATE_RIGHT_BUTTON] = findViewById(R.id.btnRotateRight);
		toolButtons[CROP_BUTTON] = findViewById(R.id.btnCrop);
		toolButtons[9] = findViewById(R.id.btnPen);
		toolButtons[10] = findViewById(R.id.btnMarker);
		toolButtons[COLOR_BUTTON] = findViewById(R.id.btnColor);
		toolButtons[SIZE_BUTTON] = findViewById(R.id.btnSize);
		toolButtons[15] = findViewById(R.id.btnEraser);
		toolButtons[DRAW_BUTTON] = findViewById(R.id.btnDraw);
		toolButtons[COLOR_SLOT_1] = findViewById(R.id.btnColor1);
		toolButtons[COLOR_SLOT_2] = findViewById(R.id.btnColor2);
		toolButtons[COLOR_SLOT_3] = findViewById(R.id.btnColor3);
		toolButtons[COLOR_SLOT_4] = findViewById(R.id.btnColor4);
		toolButtons[COLOR_SLOT_5] = findViewById(R.id.btnColor5);
		toolButtons[SIZE_SLOT_1] = findViewById(R.id.btnSize1);
		toolButtons[SIZE_SLOT_2] = findViewById(R.id.btnSize2);
		toolButtons[SIZE_SLOT_3] = findViewById(R.id.btnSize3);
		toolButtons[SIZE_SLOT_4] = findViewById(R.id.btnSize4);
		
		drawToolsLayout = findViewById(R.id.llDrawTools);
		colorPaletteLayout = findViewById(R.id.llColorPalette);
		sizeBarLayout = findViewById(R.id.llSizeBar);
		saveProgressLayout = findViewById(R.id.rlSaveProgress);
	}
	
	private void initState() {
 		toolButtons = new ImageButton[TOOL_BUTTON_COUNT];
		toolSlots = new int[TOOL_COUNT][SLOT_COUNT];
		mode = MODE_DRAW;
		menuResId = R.menu.activity_edit;
		title = getString(R.string.activity_edit_title_draw);
		toolIndex = PEN_TOOL;
		
		//per tool (pen, marker, eraser): button indices of its tool icon, color and size
		toolSlots[PEN_TOOL][0] = 9;
		toolSlots[PEN_TOOL][1] = COLOR_SLOT_1;
		toolSlots[PEN_TOOL][2] = SIZE_SLOT_1;
		toolSlots[1][0] = 10;
		toolSlots[1][1] = COLOR_SLOT_1;
		toolSlots[1][2] = SIZE_SLOT_2;
		toolSlots[2][0] = 15;
		toolSlots[2][1] = NO_SLOT;
		toolSlots[2][2] = SIZE_SLOT_3;
		
		//retrieve image data
		Intent intent = this.getIntent();
		filePath = intent.getStringExtra("extra_item_click_file");
		cropApplied = false;
		rotated = false;
		
		if (filePath != null) {
			isNewImage = false;
			bitmap = BitmapFactory.decodeFile(filePath);
			
			thumbPath = intent.getStringExtra("extra_item_click_thumb");
		}
		else {
			isNewImage = true;
			bitmap = ServiceButtons.getLastScreenshot();
			
			filePath = intent.getStringExtra("filepath");
			thumbPath = intent.getStringExtra("thumbpath");
		}
	}
	
	/**
	 * Switch between edit modes (e.g. crop and draw) using this method.
	 * @param newMode Mode of type int that should be switched to.
	 */
	void setMode(int newMode) {
		String newTitle;
		int menuResId = R.menu.activity_edit;
		
		mode = newMode;
		
		switch (newMode) {
		case MODE_DRAW:
			newTitle = getString(R.string.activity_edit_title_draw);
			showCropView(false);
			break;
			
		case MODE_CROP:
			newTitle = getString(R.string.activity_edit_title_crop);
			menuResId = R.menu.crop;
			showCropView(true);
			break;
			
		default:
			newTitle = getString(R.string.activity_edit_title_draw);
			showCropView(false);
			break;
		}
		
		setTitleAndMenu(newTitle, menuResId);
	}
	
	/**
	 * Shows or hides the crop view.
	 * @param show Whether the crop view should be shown.
	 */
	void showCropView(boolean show) {
		if (show) {
			// Strokes are merged first so the crop view shows them and the crop result keeps them.
			saveEditedImage();
			cropView.setImageBitmap(bitmap);
			cropView.setVisibility(View.VISIBLE);
		}
		else {
			cropView.setImageBitmap(null);
			cropView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Toggle visibility of the first layout and hide the second one when the first is shown.
	 *
	 * @param setVisible Layout to (show if hidden and) set visible.
	 * @param hideLayout Layout to hide.
	 */
	void toggleLayout(LinearLayout setVisible, LinearLayout hideLayout) {
		if (setVisible.getVisibility() == View.VISIBLE) {
			setVisible.setVisibility(View.GONE);
		}
		else {
			setVisible.setVisibility(View.VISIBLE);
			// Opening one layout closes the other. Closing it leaves the other untouched.
			if (hideLayout.getVisibility() == View.VISIBLE)
				hideLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called when a tool, color or size has been selected.
	 * @param selectedButtonID Index of the toolbar button that shows the selection.
	 * @param replacementSlot Index of the selected button whose icon is shown.
	 * @param buttonGroup Group which is affected by the change.
	 */
	final void selectOption(final int selectedButtonID, final int replacementSlot, final int buttonGroup) {
		//hide open palettes
		hideDrawTools(false);
		
		// The previously chosen button is shown again, its icon is copied to the toolbar button,
		// and the new choice is hidden from its list.
		toolButtons[toolSlots[toolIndex][buttonGroup]].setVisibility(View.VISIBLE);
		toolButtons[selectedButtonID].setImageDrawable(toolButtons[replacementSlot].getDrawable());
		toolButtons[replacementSlot].setVisibility(View.GONE);
		
		// Only color and size are remembered per tool. The tool icon itself becomes current
		// through toolIndex in selectTool.
		if (buttonGroup != 0) {
			toolSlots[toolIndex][buttonGroup] = replacementSlot;
			drawingView.applyToolResource(replacementSlot, buttonGroup);
		}
	}
	
	/**
	 * Update interface and switch tool using this method.
	 * @param newToolIndex Int value of tool that should be switched to.
	 */
	void selectTool(int newToolIndex) {
		// This runs before toolIndex changes, so it re-shows the button of the tool being left.
		selectOption(DRAW_BUTTON, toolSlots[newToolIndex][0], 0);
		toolIndex = newToolIndex;
		drawingView.selectTool(toolIndex);
		
		updateToolIcons();
		// This must follow updateToolIcons, which makes every color and size button visible. This
		// call hides the current choices again.
		updateColorButtons();
		hideDrawTools(true);
	}
	
	private void updateToolIcons() {
		String colorPrefix;
		String sizePrefix;
		
		switch (toolIndex) {
			case 2:
				// The eraser reuses the pen color icons.
				colorPrefix = "pen_color_";
				sizePrefix = "eraser_size_";
				break;
			case 1:
				colorPrefix = "marker_color_";
				sizePrefix = "marker_size_";
				break;
			case PEN_TOOL:
			default:
				colorPrefix = "pen_color_";
				sizePrefix = "pen_size_";
		}
		
		for (int i = COLOR_SLOT_1; i <= COLOR_SLOT_5; i++) {
			toolButtons[i].setVisibility(View.VISIBLE);
			toolButtons[i].setImageResource(getResources().getIdentifier(colorPrefix + i, "drawable", getPackageName()));
		}
		
		for (int i = SIZE_SLOT_1; i <= SIZE_SLOT_4; i++) {
			toolButtons[i].setVisibility(View.VISIBLE);
			// i % 10 maps indices 11..14 to 1..4, so index 13 with the pen loads "pen_size_3".
			toolButtons[i].setImageResource(getResources().getIdentifier(sizePrefix + (i % 10), "drawable", getPackageName()));
		}
	}
	
	/**
	 * Update currently selected toolbar buttons and disable color button if needed.
	 */
	private void updateColorButtons() {
		if (toolIndex != 2) {
			toolButtons[COLOR_BUTTON].setEnabled(true);
			toolButtons[COLOR_BUTTON].setAlpha(1.0f);
			toolButtons[COLOR_BUTTON].setImageDrawable(toolButtons[toolSlots[toolIndex][1]].getDrawable());
			toolButtons[toolSlots[toolIndex][1]].setVisibility(View.GONE);
		}
		else {
			toolButtons[COLOR_BUTTON].setEnabled(false);
			toolButtons[COLOR_BUTTON].setImageResource(R.drawable.ic_cancel_white_36dp);
			toolButtons[COLOR_BUTTON].setAlpha(0.8f);
		}
		
		toolButtons[SIZE_BUTTON].setImageDrawable(toolButtons[toolSlots[toolIndex][2]].getDrawable());
		toolButtons[toolSlots[toolIndex][2]].setVisibility(View.GONE);
	}
	
	/**
	 * Toggles whether the drawing tools (size bar etc) are shown.
	 */
	final void toggleDrawTools() {
		//hide tools if shown
		if (drawToolsLayout.getVisibility() == View.VISIBLE) {
			//close all open tool layouts
			if (colorPaletteLayout.getVisibility() == View.VISIBLE)
				colorPaletteLayout.setVisibility(View.GONE);
			if (sizeBarLayout.getVisibility() == View.VISIBLE)
				sizeBarLayout.setVisibility(View.GONE);
			drawToolsLayout.setVisibility(View.GONE);
		}
		//show tools if hidden
		else {
			drawToolsLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides all currently open tool dropdowns/popups, including the
	 * dropdown itself if desired.
	 * @param hideDropdown Whether the drawing tools dropdown should also be hidden.
	 */
	private void hideDrawTools(boolean hideDropdown) {
		//only close layouts if dropdown is shown
		if (drawToolsLayout.getVisibility() == View.VISIBLE) {
			if (colorPaletteLayout.getVisibility() == View.VISIBLE)
				colorPaletteLayout.setVisibility(View.GONE);
			if (sizeBarLayout.getVisibility() == View.VISIBLE)
				sizeBarLayout.setVisibility(View.GONE);
			if (hideDropdown)
				drawToolsLayout.setVisibility(View.GONE);
		}
	}
	
	private void setTitleAndMenu(final String newTitle, final int resId) {
		getActionBar().setTitle(newTitle);
		menuResId = resId;
		title = newTitle;
		
		if (optionsMenu != null) {
			optionsMenu.clear();
			getMenuInflater().inflate(resId, optionsMenu);
		}
	}
	
	/**
	 * Rotates bitmap based on given degrees. Positive values rotate clockwise, negative
	 * values rotate counter clockwise.
	 * @param rotDegrees Degrees that the image should be rotated.
	 */
	final void rotateBitmap(final int rotDegrees) {
		// Strokes are merged first so they rotate with the image.
		saveEditedImage();
		
		//create and rotate bitmap
		Matrix matrix = new Matrix();
		matrix.postRotate(rotDegrees);
		Bitmap rotated = Bitmap.createBitmap(
				bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		//assign bitmap and update views
		drawingView.setBitmap(rotated);
		// The old bitmap is recycled only after the view holds the rotated copy.
		bitmap.recycle();
		bitmap = rotated;
		
		this.rotated = true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu; //for changing the menu at runtime
		
		getMenuInflater().inflate(menuResId, menu);
		getActionBar().setTitle(title);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		int itemID = item.getItemId();
		
		switch (itemID) {
		case R.id.action_done:
			// The path is cleared before the cropped bitmap is set, so old strokes are not
			// reapplied to the new area. The old bitmap is recycled after it is replaced.
			cropApplied = true;
			Bitmap crop = cropView.getCroppedBitmap();
			drawingView.clearPath();
			drawingView.setBitmap(crop);
			bitmap.recycle();
			bitmap = crop;
			setMode(MODE_DRAW);
			break;
		case R.id.action_cancel:
			setMode(MODE_DRAW);
			break;
		
		default:
			if (itemID == R.id.action_delete) {
				showConfirmDialog(R.string.dialog_delete_mssg, true);
			}
			else if (itemID == R.id.action_save) {
				(new EditSaveTask(this, false)).execute();
			}
			else if (itemID == R.id.action_share) {
				// An existing file is shared directly. Otherwise it is saved first, with the share
				// flag set.
				File file = new File(filePath);
				
				if (file.exists()) {
					shareFile(file);
				}
				else {
					(new EditSaveTask(this, true)).execute();
				}
			}
			else {
				flag = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return flag;
	}
	
	/**
	 * Shows confirm dialog to avoid accidentally deleting files or quitting editor.
	 * @param messageId Int value of the resource representing the confirm message for the dialog.
	 * @param delete Passed to the confirm listener; true when the dialog confirms deleting files.
	 */
	private void showConfirmDialog(final int messageId, final boolean delete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_delete_ok, new DeleteFilesClickListener(this, delete))
				.setNegativeButton(R.string.dialog_delete_cancel, new DismissDialogListener(this));
		builder.create().show();
	}
	
	/**
	 * Shares specified file.
	 * @param file Share-able file.
	 */
	void shareFile(File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		intent.setType("image/png");

		Intent chooser = Intent.createChooser(intent, getString(R.string.intent_chooser_share));
		startActivity(chooser);
	}
	
	/**
	 * Merges the current drawing into the bitmap.
	 * @return Whether there was a drawing to merge.
	 */
	public boolean saveEditedImage() {
		// The image is rebuilt only when something was drawn. Otherwise the bitmap is left as it
		// is and false is returned.
		boolean hasDrawing = drawingView.isDrawn();
		
		if (hasDrawing) {
			//render the drawing alone into the drawing cache
			drawingView.setImageBitmap(null);
			drawingView.buildDrawingCache();
			
			//temp file in the app's own cache for the pixel data
			File tmp = new File(getCacheDir(), "temp.txt");
			tmp.getParentFile().mkdirs();
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			try {
				//create random access file
				RandomAccessFile file = new RandomAccessFile(tmp, "rw");
				FileChannel channel = file.getChannel();
				
				//create byte buffer
				MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
				
				//copy pixel data to buffer
				bitmap.copyPixelsToBuffer(buffer);
				// The pixels are moved to the mapped file and the bitmap is recycled before a new
				// one is allocated, so both full-size bitmaps never sit in memory at once.
				bitmap.recycle();
				
				//create new, empty bitmap with size of screenshot
				try {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
					//keep every second pixel of every second row, so the half-size bitmap gets the whole image
					for (int y = 0; y < height >> 1; y++)
						for (int x = 0; x < width >> 1; x++)
							buffer.putInt((y * (width >> 1) + x) * 4, buffer.getInt((2 * y * width + 2 * x) * 4));
					width = width >> 1;
					height = height >> 1;
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
				
				//assign pixel data to empty bitmap
				buffer.position(0);
				bitmap.copyPixelsFromBuffer(buffer);
				
				//draw previously loaded bitmap
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(bitmap, 0, 0, null);
				
				//resize drawingCahe to match bitmap and draw it to canvas
				Bitmap cache = drawingView.getDrawingCache();
				// The view's cache size differs from the bitmap's, so it is scaled to the bitmap's
				// pixel size before drawing on top.
				cache = Bitmap.createScaledBitmap(cache, width, height, true);
				canvas.drawBitmap(cache, 0, 0, null);
				
				drawingView.destroyDrawingCache();
				drawingView.setImageBitmap(bitmap);
				drawingView.clearPath();
				
				channel.close();
				file.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				drawingView.setImageBitmap(bitmap);
			} catch (IOException e) {
				e.printStackTrace();
				drawingView.setImageBitmap(bitmap);
			}
			
			tmp.delete();
		}
		
		return hasDrawing;
	}
	
	/**
	 * Scales the bitmap to fit the specified dimensions while maintaining its aspect ratio.
	 * @param original Original bitmap to be scaled.
	 * @return Bitmap which fits view preserving aspect ratio.
	 */
	static Bitmap scaleBitmap(final Bitmap original, int reqWidth, int reqHeight) {
		// Requested sizes of zero or less return the original object unscaled.
		Bitmap bitmap = original;
		
		if (reqHeight > 0 && reqWidth > 0) {
			final int origWidth = original.getWidth();
			final int origHeight = original.getHeight();
			float ratioWidthByHeight = (float)origWidth / origHeight;
			float viewRatio = (float)reqWidth / reqHeight;
			
			//a target wider than the image keeps its height, else its width
			if (viewRatio > ratioWidthByHeight) {
				reqWidth = (int)(ratioWidthByHeight * reqHeight);
			}
			else {
				reqHeight = (int)(reqWidth / ratioWidthByHeight);
			}
			bitmap = Bitmap.createScaledBitmap(original, reqWidth, reqHeight, true);
		}
		
		return bitmap;
	}
	
	/**
	 * Check for drawn or cropped bitmap or if image has been rotated.
	 * @return TRUE if bitmap/image has been edited, else FALSE
	 */
	private boolean hasChanges() {
		return this.drawingView.isDrawn() || this.cropApplied || this.rotated;
	}
	
	@Override
	public void onBackPressed() {
		if (mode == MODE_CROP) {
			//switch back to draw mode
			setMode(MODE_DRAW);
		}
		//check for drawing
		else if (hasChanges() || isNewImage) {
			// A new image always asks before leaving. The false flag tells the listener this is
			// discarding, not deleting.
			showConfirmDialog(isNewImage ? R.string.dialog_discard_mssg : R.string.dialog_discard_changes_mssg, false);
		}
		else {
			//finish activity normally
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Sent locally on every destroy, so receivers learn the editor has closed.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("edit_finished"));
		super.onDestroy();
	}
	
}

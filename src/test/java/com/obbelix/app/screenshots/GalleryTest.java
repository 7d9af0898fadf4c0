/*
 * Drives ActivityLauncher under Robolectric against a small storage layout that setUp writes
 * through Host: one single shot and a multi folder of two, each with a full file and a thumbnail.
 * Each test acts through the grid, menu, dialogs and settings views. It then checks the adapter's
 * entries, the action bar title, preferences, files on disk and the intents or services the
 * activity started. Helpers wrap the grid clicks, and after each step whose effect is posted they
 * let the main looper run, so the assertions see finished work.
 */
package com.obbelix.app.screenshots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Built anew for each test, so each test starts with a fresh broadcast manager and records
     * only its own multi_count_changed broadcasts.
     */
    private Host host;
    /**
     * Replaced through launch() in tests that change the files, because the listing is loaded when
     * the activity starts.
     */
    private ActivityLauncher gallery;

    /** A single shot and a multi-shot folder of two, full files and thumbnails. */
    @Before
    public void setUp() throws IOException {
        // Listening starts before the launch, so every broadcast the activity sends during a test
        // is recorded.
        host = new Host().listen("multi_count_changed");
        for (String name : new String[]{"single_100.png", "multi_200/1.png", "multi_200/2.png"}) {
            Host.write(Host.marked(8, 8, 0, 0), new File(host.save, name));
            // Thumbnails mirror the full file paths, but shots inside a multi folder take a .jpeg
            // name: multi_200/1.png becomes multi_200/1.jpeg, while single_100.png keeps its name.
            Host.write(Host.marked(4, 4, 0, 0), new File(host.thumbs, name.replace(".png", name.startsWith("multi") ? ".jpeg" : ".png")));
        }
        // An extra thumbnail for the folder itself; the folder view is expected to list only
        // 1.jpeg and 2.jpeg, not this file.
        Host.write(Host.marked(4, 4, 0, 0), new File(host.thumbs, "multi_200/multi_thumb.png"));
        gallery = launch();
    }

    private static ActivityLauncher launch() {
        ActivityLauncher launched = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
        // Runs 100 ms of posted main-looper work so the startup loading has filled the grid before
        // a test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return launched;
    }

    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Only the last name segment is kept, so a folder entry reads as multi_200 and a shot
        // inside it as 1.jpeg.
        for (int i = 0; i < gallery.adapter.getCount(); i++) names.add(new File(gallery.adapter.getFilePath(i)).getName());
        return names;
    }

    private GridView grid() {
        return gallery.findViewById(R.id.gvScreenshots);
    }

    private void click(int position) {
        // No item view is passed, and the position doubles as the row id.
        grid().performItemClick(null, position, position);
    }

    private void longPress(int position) {
        // The long-click listener is called directly, with the grid as parent, no view, and the
        // position as id.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
    }

    private String title() {
        return String.valueOf(gallery.getActionBar().getTitle());
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // Idling lets the work the button posts, such as the deletion, finish before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Takes the next service start the activity requested off the queue, so each call sees a
        // later one.
        return shadowOf(gallery).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void openListsThumbnailsByNameAndEmptyFolderStartsButtons() {
        assertNull(ShadowAlertDialog.getLatestDialog());
        // Entries sort by name, so the folder multi_200 comes before single_100.png.
        assertEquals(List.of("multi_200", "single_100.png"), shown());

        // Removing every thumbnail, while the full files stay, is enough to make the relaunched
        // gallery empty.
        for (File file : host.thumbs.listFiles()) Host.delete(file);
        gallery = launch();
        View empty = gallery.findViewById(R.id.ivNoShots);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(ServiceButtons.class.getName(), nextStarted());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aFolderShowsItsShotsAndBackReturnsHome() throws IOException {
        click(0);
        assertEquals(List.of("1.jpeg", "2.jpeg"), shown());
        gallery.onBackPressed();
        assertEquals(List.of("multi_200", "single_100.png"), shown());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());

        // a folder whose name ends in "g" is entered too
        Host.write(Host.marked(4, 4, 0, 0), new File(host.thumbs, "trip_to_hamburg/1.jpeg"));
        gallery = launch();
        // Names sort as multi_200, single_100.png, trip_to_hamburg, so the new folder sits at
        // position 2.
        click(2);
        assertEquals(List.of("1.jpeg"), shown());
    }

    @Test
    public void aShotOpensInTheEditorOnItsFullFile() {
        click(0);
        // Inside multi_200, position 1 is 2.jpeg; the editor gets both that thumbnail's path and
        // the matching full PNG under the save folder.
        click(1);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ActivityEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(host.save, "multi_200/2.png").getPath(), edit.getStringExtra("extra_item_click_file"));
        assertEquals(new File(host.thumbs, "multi_200/2.jpeg").getPath(), edit.getStringExtra("extra_item_click_thumb"));
    }

    @Test
    public void selectionCountsClicksAndEndsWithTheLastItem() {
        RoboMenu menu = new RoboMenu(gallery);
        // The menu is built before selection starts, so the test can see it switch from the
        // selection items back to action_add.
        gallery.onCreateOptionsMenu(menu);
        longPress(0);
        assertEquals("1 selected", title());
        assertNotNull(menu.findItem(R.id.action_select_all));
        // A fresh item view is built for position 0 to read the check mark drawn for a selected
        // entry.
        ImageView check = gallery.adapter.getView(0, null, grid()).findViewById(R.id.cb);
        assertEquals(R.drawable.ic_selected_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
        click(1);
        assertEquals("2 selected", title());
        click(1);
        assertEquals("1 selected", title());
        // Unselecting the last selected entry ends selection mode instead of leaving zero
        // selected.
        click(0);
        assertFalse(gallery.selectionMode);
        assertEquals("Screenshots", title());
        assertNotNull(menu.findItem(R.id.action_add));
    }

    @Test
    public void selectAllInAFolderCountsItsShotsAndBackLeaves() {
        click(0);
        longPress(0);
        shadowOf(gallery).clickMenuItem(R.id.action_select_all);
        assertEquals("2 selected", title());
        // Selection state is kept in preferences by position, here is_selected_1 for the second
        // shot.
        assertTrue(gallery.selectionPrefs.getBoolean("is_selected_1", false));
        click(1);
        click(0);
        assertFalse(gallery.selectionMode);

        longPress(1);
        // The first back press leaves selection, clears its preferences and stays inside the
        // folder.
        gallery.onBackPressed();
        assertFalse(gallery.selectionMode);
        assertTrue(gallery.selectionPrefs.getAll().isEmpty());
        assertEquals(List.of("1.jpeg", "2.jpeg"), shown());
    }

    @Test
    public void deleteRemovesFullFilesAndThumbnailsAfterConfirm() {
        longPress(0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        // The negative button leaves the files in place, and the same menu item is then clicked
        // again without a new long press.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(host.save, "multi_200").exists());

        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The selected folder counts as one deleted item, although it held two shots.
        assertEquals("1 files deleted", ((TextView) gallery.findViewById(R.id.tvDeleteProgress)).getText().toString());
        // Deleting a folder entry removes both the full-file folder and its thumbnail folder.
        assertFalse(new File(host.save, "multi_200").exists());
        assertFalse(new File(host.thumbs, "multi_200").exists());
        assertEquals(List.of("single_100.png"), shown());
    }

    @Test
    public void deleteInAFolderRemovesTheFullShotToo() {
        click(0);
        longPress(0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(host.save, "multi_200/1.png").exists());
        assertFalse(new File(host.thumbs, "multi_200/1.jpeg").exists());
        assertEquals(List.of("2.jpeg"), shown());
    }

    private Set<Uri> sharedStreams() {
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The share goes through a chooser whose wrapped intent carries the streams; collecting
        // them in a set makes their order irrelevant.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return new HashSet<>(send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareSendsTheFullFilesOfTheSelection() {
        longPress(0);
        click(1);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        // Selecting the folder shares both of its full PNGs, and with the single shot that gives
        // three URIs; the thumbnails are not sent.
        assertEquals(Set.of(Uri.fromFile(new File(host.save, "multi_200/1.png")), Uri.fromFile(new File(host.save, "multi_200/2.png")),
                Uri.fromFile(new File(host.save, "single_100.png"))), sharedStreams());
        assertFalse(gallery.selectionMode);

        click(0);
        longPress(1);
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        assertEquals(Set.of(Uri.fromFile(new File(host.save, "multi_200/2.png"))), sharedStreams());
    }

    private void clickView(int id) {
        gallery.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) gallery.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSlideInAndOutAndAreSaved() {
        View settings = gallery.findViewById(R.id.svSettings);
        shadowOf(gallery).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // One second of looper time lets the slide-in finish, after which settingsShown is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(gallery.settingsShown);

        clickView(R.id.rlEditBeforeSave);
        clickView(R.id.rlPlaySound);
        SharedPreferences prefs = gallery.appPrefs;
        assertTrue(prefs.getBoolean("edit_before_save", false));
        // Each row click toggles its preference: edit before save turns on, and the shutter sound,
        // read with a default of on, turns off.
        assertFalse(prefs.getBoolean("play_shutter_sound", true));

        prefs.edit().putInt("multi_count", 4).putInt("multi_interval", 5000).commit();
        clickView(R.id.rlMultiMode);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlMultiSettings).getVisibility());
        assertEquals("4", text(R.id.tvCount));
        // The interval is stored in milliseconds and shown in seconds, so 5000 shows as 5.
        assertEquals("5", text(R.id.tvInterval));
        clickView(R.id.btnMoreCount);
        clickView(R.id.btnLessInterval);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getInt("multi_count", 0));
        // One click each moves the count from 4 to 5 and the interval from 5000 to 4000, in steps
        // of one and of 1000 ms.
        assertEquals(4000, prefs.getInt("multi_interval", 0));
        // Only the count change is broadcast; the interval change sends nothing that the host
        // listens for.
        assertEquals(List.of("multi_count_changed"), host.broadcasts);

        clickView(R.id.rlPromo);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlPromoApps).getVisibility());
        clickView(R.id.rlPromo);
        assertEquals(View.GONE, gallery.findViewById(R.id.rlPromoApps).getVisibility());

        clickView(R.id.rlContact);
        Intent mail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        clickView(R.id.llSticky);
        assertEquals("market", shadowOf(gallery).getNextStartedActivity().getData().getScheme());
        // With this check on, an intent that no activity resolves fails, so the llScribe link
        // falls back to a toast.
        shadowOf(gallery.getApplication()).checkActivities(true);
        clickView(R.id.llScribe);
        assertEquals("No application found to open this link.", ShadowToast.getTextOfLatestToast());

        gallery.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, settings.getVisibility());
        // After the relaunch, the check boxes show the values read back from the saved
        // preferences.
        gallery = launch();
        assertTrue(((android.widget.CheckBox) gallery.findViewById(R.id.cbEditBeforeSave)).isChecked());
        assertFalse(((android.widget.CheckBox) gallery.findViewById(R.id.cbPlaySound)).isChecked());
    }

    @Test
    public void multiSettingsStayWithinTheirLimits() {
        gallery.appPrefs.edit().putInt("multi_count", 2).putInt("multi_interval", 3000).commit();
        clickView(R.id.rlMultiMode);
        clickView(R.id.btnLessCount);
        clickView(R.id.btnLessInterval);
        assertEquals("2", text(R.id.tvCount));
        // At the lower limits, a count of 2 and an interval of 3 seconds, a minus click changes
        // nothing.
        assertEquals("3", text(R.id.tvInterval));
        for (int i = 0; i < 4; i++) {
            clickView(R.id.btnMoreCount);
            clickView(R.id.btnMoreInterval);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, gallery.appPrefs.getInt("multi_count", 0));
        assertEquals(5000, gallery.appPrefs.getInt("multi_interval", 0));
        // The count goes 2 to 3, 4, 5 and then stays at its upper limit of 5, while the interval
        // goes 3 to 4, 5 and stays; only the three real count changes are broadcast.
        assertEquals(3, host.broadcasts.size());
    }

    @Test
    public void addStartsTheButtonsAndClosesTheGallery() {
        shadowOf(gallery).clickMenuItem(R.id.action_add);
        assertEquals(ServiceButtons.class.getName(), nextStarted());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void fileSavedReloadsAndFinishCloses() throws IOException {
        Host.write(Host.marked(4, 4, 0, 0), new File(host.thumbs, "single_300.png"));
        // The file_saved broadcast makes the gallery reload, so the new thumbnail appears after
        // single_100.png in name order.
        LocalBroadcastManager.getInstance(gallery).sendBroadcast(new Intent("file_saved"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("multi_200", "single_100.png", "single_300.png"), shown());
        LocalBroadcastManager.getInstance(gallery).sendBroadcast(new Intent("finish"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void noRootDialogClosesTheGalleryAndStopsTheButtons() {
        // The service is started through the host so the test can check afterwards that it stopped
        // itself.
        ServiceButtons buttons = host.start(ServiceButtons.class).get();
        new RootScreenGrabber(gallery).showErrorDialog(gallery.getString(R.string.no_root_title),
                gallery.getString(R.string.no_root_mssg), "finish");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("No root access", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(gallery.isFinishing());
        assertTrue(shadowOf(buttons).isStoppedBySelf());
    }
}

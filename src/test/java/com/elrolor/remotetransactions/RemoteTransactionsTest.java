/*
 * Robolectric tests that drive the app's launcher activity through its screen the way a user
 * would: typing codes and pressing Enter, tapping list rows, answering dialogs and pressing
 * buttons. After each action they check the list, the status line, toasts, started intents and the
 * files under RegitData on external storage. Each test starts from launch(); tests that need
 * stored state seed it with write() before launching, so the app reads those files at start-up.
 * The static helpers hold no state of their own.
 */
package com.elrolor.remotetransactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteTransactionsTest {

    //Launches the app's launcher activity as the phone does: resolved from the manifest
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so the test follows whatever the
        // manifest marks as launcher instead of naming an activity class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible, so views are laid
        // out and any dialog shown at start-up already exists when the test looks.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static Activity scan(Activity activity, String... codes) {
        EditText field = activity.findViewById(R.id.editText_barCode);
        for (String code : codes) {
            field.setText(code);
            // Only an Enter key-up is sent, so the tests expect the field to add its text on
            // key-up alone.
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        }
        return activity;
    }

    static List<String> list(Activity activity) {
        ListView listView = activity.findViewById(R.id.listView);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            // Rows are cast to String, so an adapter holding any other item type fails here with
            // ClassCastException.
            items.add((String) listView.getItemAtPosition(i));
        }
        return items;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button click queued, so list, label and toast
        // changes are in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static File regit(String name) {
        // Every file the tests check lives in RegitData under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "RegitData/" + name);
    }

    static List<String> read(String name) throws Exception {
        // readAllLines drops line terminators, \r\n included, so expected lists hold bare codes
        // even though seeds are written with \r\n.
        return Files.readAllLines(regit(name).toPath());
    }

    static void write(String name, String content) throws Exception {
        // Making the parent first lets a test seed files before the app has created the folder.
        // For an empty name the parent is the storage root, and the written file is RegitData
        // itself.
        regit(name).getParentFile().mkdirs();
        Files.write(regit(name).toPath(), content.getBytes());
    }

    //Job 1
    @Test
    public void launch_showsEmptyListAndFirstBatch() throws Exception {
        Activity activity = launch().get();
        assertEquals(0, list(activity).size());
        // A fresh install starts at batch #1 with nothing listed.
        assertEquals("#1 -- Items In List: 0", text(activity, R.id.textView_result));
        assertTrue(activity.findViewById(R.id.editText_barCode).hasFocus());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With no storage permission granted, the app asks for it through this dialog.
        assertEquals("User Permission Required", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void launch_withStoragePermissionShowsNoDialog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // A null latest dialog means no dialog was built at all, not merely that one was
        // dismissed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    //Job 2
    @Test
    public void scan_addsEachCodeOnEnter() throws Exception {
        Activity activity = scan(launch().get(), "A1", " B2 ");
        // " B2 " is stored as "B2", so entries are trimmed before they are added.
        assertEquals(Arrays.asList("A1", "B2"), list(activity));
        assertEquals("#1 -- Items In List: 2", text(activity, R.id.textView_result));
        // The same button reads Clear while the list has items and Recall Last while it is empty.
        assertEquals("Clear", text(activity, R.id.button_trans));
        assertEquals("", text(activity, R.id.editText_barCode));
    }

    //Blank entry, Save and Send with an empty list
    @Test
    public void emptyList_addsSavesAndSendsNothing() throws Exception {
        // A code that is blank after trimming adds nothing, so the list and button label stay as
        // on launch.
        Activity activity = scan(launch().get(), "   ");
        assertEquals(0, list(activity).size());
        assertEquals("Recall Last", text(activity, R.id.button_trans));
        click(activity, R.id.button_file);
        assertEquals("No Data to Save!", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.button_Delete);
        assertEquals("No Data to Send!", ShadowToast.getTextOfLatestToast());
        assertFalse(regit("1.rmt").exists());
        assertFalse(regit("sequence.txt").exists());
        // No file is written and no intent is started for an empty list.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    //Job 3
    @Test
    public void removeItem_yesRemovesTappedItem() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        ListView listView = activity.findViewById(R.id.listView);
        // Position 1 is the second row, B2, and the dialog message names it.
        listView.performItemClick(null, 1, 1);
        assertEquals("Do You Want To Remove Item:\nB2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A1"), list(activity));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("#1 -- Items In List: 1", text(activity, R.id.textView_result));
        assertEquals("Clear", text(activity, R.id.button_trans));
        listView.performItemClick(null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list(activity).size());
        // Removing the last row switches the button back to Recall Last.
        assertEquals("Recall Last", text(activity, R.id.button_trans));
    }

    @Test
    public void removeItem_noKeepsList() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // No closes the dialog and leaves both rows in place.
        assertFalse(answer(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertEquals(Arrays.asList("A1", "B2"), list(activity));
    }

    //Job 4
    @Test
    public void clearAll_yesEmptiesList() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        click(activity, R.id.button_trans);
        // With items listed, the button asks before it clears anything.
        assertEquals("Clear List", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list(activity).size());
        assertEquals("#1 -- Items In List: 0", text(activity, R.id.textView_result));
        assertEquals("Recall Last", text(activity, R.id.button_trans));
    }

    //Job 5
    @Test
    public void recallLast_reloadsLastSavedBatch() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        click(activity, R.id.button_file);
        // Saving emptied the list, so the button now recalls the saved batch.
        click(activity, R.id.button_trans);
        assertEquals(Arrays.asList("A1", "B2"), list(activity));
        // Recall reloads the codes but keeps the new batch number, #2, instead of going back to
        // #1.
        assertEquals("#2 -- Items In List: 2", text(activity, R.id.textView_result));
        assertEquals("Clear", text(activity, R.id.button_trans));
    }

    //Job 6
    @Test
    public void save_writesNumberedFileAndStartsNextBatch() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        click(activity, R.id.button_file);
        // The batch file is named after the new sequence number, and lastfile.txt keeps a copy of
        // the batch for Recall Last.
        assertEquals(Arrays.asList("A1", "B2"), read("1.rmt"));
        assertEquals(Arrays.asList("A1", "B2"), read("lastfile.txt"));
        assertEquals(Arrays.asList("1"), read("sequence.txt"));
        assertEquals(0, list(activity).size());
        assertEquals("#2 -- Items In List: 0", text(activity, R.id.textView_result));
        assertEquals("Recall Last", text(activity, R.id.button_trans));
        assertEquals("File Saved As:  RegitData/1.rmt", ShadowToast.getTextOfLatestToast());
    }

    //Job 7
    @Test
    public void send_savesBatchAndSharesItOverBluetooth() throws Exception {
        Activity activity = scan(launch().get(), "A1", "B2");
        click(activity, R.id.button_Delete);
        // Send saves the batch first, so the file offered is the one just written.
        assertEquals(Arrays.asList("A1", "B2"), read("1.rmt"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share is aimed at the Bluetooth package and wrapped in a chooser.
        assertEquals("com.android.bluetooth", send.getPackage());
        assertEquals(Uri.fromFile(regit("1.rmt")), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void send_withoutBluetoothSaysSo() throws Exception {
        // With Bluetooth reported unsupported, Send shows a toast and starts nothing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity activity = scan(launch().get(), "A1");
        click(activity, R.id.button_Delete);
        assertEquals("Bluetooth is not supported on this device.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    //Save and Send when the RegitData folder can't be made: the list stays and no file is offered
    @Test
    public void saveAndSend_unwritableStorageKeepsList() throws Exception {
        write("", ""); //a plain file where the folder should be
        Activity activity = scan(launch().get(), "A1");
        click(activity, R.id.button_file);
        assertEquals("Cannot write to External Storage.", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.button_Delete);
        assertEquals("Cannot write to External Storage.", ShadowToast.getTextOfLatestToast());
        // Because the folder can't be made, neither Save nor Send clears the list.
        assertEquals(Arrays.asList("A1"), list(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    //Job 8
    @Test
    public void pause_keepsListForNextLaunch() throws Exception {
        ActivityController<Activity> first = launch();
        scan(first.get(), "A1", "B2");
        first.pause().stop().destroy();
        // Going through pause, stop and destroy writes the current list to currentrmt.txt.
        assertEquals(Arrays.asList("A1", "B2"), read("currentrmt.txt"));
        Activity activity = launch().get();
        // The next launch restores that list. The batch stays #1 because nothing was saved, so
        // sequence.txt was never advanced.
        assertEquals(Arrays.asList("A1", "B2"), list(activity));
        assertEquals("#1 -- Items In List: 2", text(activity, R.id.textView_result));
        assertEquals("Clear", text(activity, R.id.button_trans));
    }

    //Job 9
    @Test
    public void housekeeping_keepsLastTenBatchesAndWrapsAfter9999() throws Exception {
        // A stored sequence of 20 makes the next save write 21.rmt.
        write("sequence.txt", "20\r\n");
        write("11.rmt", "old\r\n");
        write("12.rmt", "kept\r\n");
        Activity activity = scan(launch().get(), "A1", "B2");
        click(activity, R.id.button_file);
        // Ten batches are kept: saving 21 removes 11 but leaves 12, so 12 through 21 remain.
        assertFalse(regit("11.rmt").exists());
        assertTrue(regit("12.rmt").exists());
        assertTrue(regit("21.rmt").exists());

        write("sequence.txt", "9999\r\n");
        activity = launch().get();
        // A stored sequence of 9999 wraps to batch #1 at launch, and the old numbered files are
        // removed then.
        assertEquals("#1 -- Items In List: 0", text(activity, R.id.textView_result));
        assertFalse(regit("12.rmt").exists());
        assertFalse(regit("21.rmt").exists());
        click(scan(activity, "C3"), R.id.button_file);
        assertEquals(Arrays.asList("C3"), read("1.rmt"));
        // After the wrap the first save is 1.rmt, and sequence.txt holds 1 again.
        assertEquals(Arrays.asList("1"), read("sequence.txt"));
    }
}

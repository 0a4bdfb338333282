/*
 * Collects scanned codes into an on-screen list, then saves the list as a numbered .rmt batch file
 * under RegitData on external storage, and can also share it through the Bluetooth app. The batch
 * number comes from sequence.txt: getNextSequence reads the stored value and adds one, so seqInt
 * and seqString hold the number the next batch will use, and putNextSequence stores that number
 * once the batch is written. The in-progress list is written to currentrmt.txt on every pause and
 * read back in onCreate. lastfile.txt keeps a copy of the most recently saved batch so the Recall
 * button can reload it. The click handlers, dialogs and file helpers all share listItems, its
 * adapter, the static sequence fields, place and savedFileName.
 */
package com.elrolor.remotetransactions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class remote_transactions extends Activity {
    /**
     * Number of the batch being built: the stored sequence plus one, kept in the range 1 to 9999
     * by the wrap in getNextSequence.
     */
    public static int seqInt;
    /**
     * Decimal text of seqInt, used both in the header text and as the .rmt file name.
     */
    public static String seqString;
    private static final int REQUEST_BLU = 1;
    private static final int DISCOVER_DURATION = 300;
    /**
     * Index of the item awaiting a delete confirmation, or -1 when the pending confirmation is for
     * clearing the whole list; the shared YES handler branches on it.
     */
    public int place;
    public static String barCode;
    public static String dialogMessage;
    /**
     * Holds the bare name (for example "42.rmt") while writeToFile runs, then gets the RegitData/
     * prefix so shareSavedFile can resolve it against the external storage root.
     */
    public static String savedFileName;
    ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter; every change must be followed by adapter.notifyDataSetChanged()
     * for the ListView to redraw.
     */
    ArrayList<String> listItems;
    ListView listView;

    //Called only when created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the activity to portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_remote_transactions);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listView = findViewById(R.id.listView);
        listItems = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                listItems);
        listView.setAdapter(adapter);

        final EditText scannedCode = findViewById(R.id.editText_barCode);
        final TextView displayText = findViewById(R.id.textView_result);
        //Buttons
        final Button showText = findViewById(R.id.button_trans);
        final Button sendButton = findViewById(R.id.button_Delete);
        final Button fileWrite = findViewById(R.id.button_file);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        final AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        // Gives the code field focus at start so typed or scanned text goes straight into it.
        scannedCode.setFocusableInTouchMode(true);
        scannedCode.requestFocus();
        // Only shows an advisory dialog and does not request the permission; the rest of onCreate
        // runs either way.
        if (!isStoragePermissionGranted()) {
            builder2.setTitle("User Permission Required");
            builder2.setMessage("Your Android Device Requires that you Set this App's Storage Permissions to ON (Application Manager Setting).");
            builder2.setCancelable(true);
            builder2.setNeutralButton("OK", null);
            builder2.show();

        }
        // Loads the sequence before the header is drawn; with no sequence.txt the header reads "#1
        // -- Items In List: 0".
        getNextSequence();
        displayText.setText("#" + seqString + " -- Items In List: " + 0);
        // Restores the unsent list that onPause wrote; readCurrentFile empties the list first, so
        // nothing is duplicated.
        readCurrentFile("currentrmt.txt");
        adapter.notifyDataSetChanged();
        // The first button has two modes: "Clear" while the list holds items and "Recall Last"
        // while it is empty; a restored list switches it to Clear mode.
        if (listItems.size() != 0) {
            showText.setText("Clear");
            showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2, 0, 0, 0);
            showText.setCompoundDrawablePadding(8);
            displayText.setText("#" + seqString + " -- Items In List: " + listItems.size());
        }

        showText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Empty list: reload the last saved batch from lastfile.txt. A missing file leaves
                // the list empty, but the button still switches to Clear mode.
                if (listItems.size() == 0) { //recall last
                    getNextSequence();
                    readLastFile();
                    adapter.notifyDataSetChanged();
                    showText.setText("Clear");
                    showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2, 0, 0, 0); //change button
                    showText.setCompoundDrawablePadding(8);
                    displayText.setText("#" + seqString + " -- Items In List: " + listItems.size());

                } else { //Delete All
                    // -1 tells the shared YES handler to clear every item rather than remove one.
                    place = -1;
                    dialogMessage = "Do You Want To Clear All Items?\n\n";
                    dialogMessage += "(To delete individual items, Tap that item on the list.)";
                    builder.setTitle("Clear List");
                    builder.setMessage(dialogMessage);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        });
        // Despite its id, this button saves the batch and then shares it.
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listItems.size() == 0) {
                    Toast.makeText(getApplicationContext(), "No Data to Send!", Toast.LENGTH_SHORT).show();
                } else {
                    //first check dir
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "RegitData");
                    // mkdir creates only the final folder; writeToFile later tries mkdirs and
                    // reports failure itself.
                    if (!folder.exists()) { //Not exist
                        folder.mkdir();
                    }
                    //Delete old files
                    deleteOldRmtFiles();
                    //then do save
                    savedFileName = seqString + ".rmt";
                    if (!writeToFile(savedFileName)) { //keep the list when the batch isn't written
                        return;
                    }
                    // Order matters: lastfile.txt must be copied before the list is cleared, and
                    // putNextSequence stores "42" so the following getNextSequence reads 42 and
                    // yields 43 for the next batch.
                    saveLastFile();
                    putNextSequence();
                    // Prefix needed because shareSavedFile builds the path from the external
                    // storage root, not from RegitData.
                    savedFileName = "RegitData/" + savedFileName;
                    getNextSequence();
                    //clear listview
                    displayText.setText("");
                    listItems.clear();
                    adapter.notifyDataSetChanged();
                    // Writing the now-empty list truncates currentrmt.txt, so a restart does not
                    // restore a batch already saved.
                    writeToFile("currentrmt.txt");//clear currentfile
                    showText.setText("Recall Last");
                    showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recall, 0, 0, 0);
                    showText.setCompoundDrawablePadding(8);
                    displayText.setText("#" + seqString + " -- Items In List: " + 0);

                    // Runs after the UI reset and relies on savedFileName already carrying the
                    // RegitData/ prefix.
                    sendViaBluetooth(); //Runs Bluetooth
                }
            }
        });

        //Saves the list to a numbered file
        fileWrite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listItems.size() == 0) {
                    Toast.makeText(getApplicationContext(), "No Data to Save!", Toast.LENGTH_SHORT).show();
                } else {
                    // Same save sequence as the send button, but ends with a toast instead of
                    // sharing.
                    File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "RegitData");
                    if (!folder.exists()) { //Not exist
                        folder.mkdir();
                    }

                    deleteOldRmtFiles();

                    savedFileName = seqString + ".rmt";
                    if (!writeToFile(savedFileName)) { //keep the list when the batch isn't written
                        return;
                    }
                    saveLastFile();
                    putNextSequence();
                    savedFileName = "RegitData/" + savedFileName;
                    getNextSequence();
                    //clear listview
                    displayText.setText("");
                    listItems.clear();
                    adapter.notifyDataSetChanged();
                    writeToFile("currentrmt.txt");//clear currentfile
                    showText.setText("Recall Last");
                    showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recall, 0, 0, 0); //change button
                    showText.setCompoundDrawablePadding(8);
                    displayText.setText("#" + seqString + " -- Items In List: " + 0);
                    // Shows the path relative to external storage, for example "RegitData/42.rmt".
                    Toast.makeText(getApplicationContext(), "File Saved As:  " + savedFileName, Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "File Saved As:  " + savedFileName, Toast.LENGTH_LONG).show();
                }
            }
        });


        //Adds the scanned code to the list on Enter
        scannedCode.setOnKeyListener(new View.OnKeyListener() {
            // Acts only on the key-up of Enter, so each press adds one item; the key-down and all
            // other keys fall through unhandled.
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Perform action on key press
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        barCode = scannedCode.getText().toString();
                        barCode = barCode.trim();
                        // Blank or whitespace-only input is discarded and not added.
                        if (barCode.equals("")) {
                            scannedCode.setText("");
                            return false;
                        }
                        // Re-reads sequence.txt; the number stays the same unless a save has run
                        // since the last read.
                        getNextSequence();
                        // Computed before the add, so it equals the list size afterwards.
                        int itemsize = listItems.size() + 1; //get size
                        listItems.add(barCode);
                        adapter.notifyDataSetChanged();
                        displayText.setText("#" + seqString + " -- Items In List: " + itemsize);
                        scannedCode.setText("");
                        showText.setText("Clear");
                        showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete2, 0, 0, 0);
                        showText.setCompoundDrawablePadding(8);
                        // Consuming Enter stops the field from handling the key itself.
                        return true;
                    }
                }
                return false;
            }
        });
        // Stores the tapped index in place and reuses the same builder as Clear, so the YES
        // handler tells single delete from clear-all by place.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialogMessage = listItems.get(position);
                place = position;
                dialogMessage = "Do You Want To Remove Item:\n" + dialogMessage;
                builder.setTitle("Deleting Item");
                builder.setMessage(dialogMessage);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Buttons are set here, after the listeners, which still works because builder.create()
        // runs only when a dialog is shown on click.
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (place != -1) {
                    scannedCode.setText("");
                    // Removes by index, using the position captured when the item was tapped.
                    listItems.remove(place);
                    adapter.notifyDataSetChanged();
                    int itemsize = listItems.size();
                    displayText.setText("#" + seqString + " -- Items In List: " + itemsize);
                    Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // If single deletes empty the list, the button returns to Recall Last mode.
                    if (itemsize == 0) {
                        showText.setText("Recall Last");
                        showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recall, 0, 0, 0); //change button
                        showText.setCompoundDrawablePadding(8);
                    }
                } else { //Make it -1 for delete all
                    // Clear-all branch, reached when place is -1.
                    listItems.clear();
                    adapter.notifyDataSetChanged();
                    displayText.setText("#" + seqString + " -- Items In List: " + 0);
                    dialog.dismiss();
                    showText.setText("Recall Last");
                    showText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recall, 0, 0, 0); //change button
                    showText.setCompoundDrawablePadding(8);
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder2.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        //Dialog Builder 3
        builder3.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            // Clears the list and resets the count but leaves the first button's text and icon
            // unchanged.
            public void onClick(DialogInterface dialog, int which) {
                listItems.clear();
                adapter.notifyDataSetChanged();
                displayText.setText("#" + seqString + " -- Items In List: " + 0);
                dialog.dismiss();
            }
        });
        builder3.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }


    /**
     * Checks whether write access to external storage is already granted; it never shows a
     * permission request.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    //Saves the current list when paused
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when the share chooser opens, so the current list
        // survives the activity being destroyed.
        writeToFile("currentrmt.txt");
    }

    //Writes the current list to the given file
    public boolean writeToFile(String fileName) {
        // Overwrites the named file in RegitData with one item per line, each ended by CRLF; an
        // empty list yields an empty file. Shows a toast and returns false if the folder cannot be
        // made or an IOException occurs.
        try {

            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/");
            // mkdirs is tried only when the folder is absent; its false result is treated as a
            // failure.
            if (!dir.exists() && !dir.mkdirs()) { //Unable to create directory
                Toast.makeText(this, "Cannot write to External Storage.", Toast.LENGTH_LONG).show();
                return false;
            } else { //Create Report File
                File myFile = new File(dir, fileName);
                if (!myFile.exists()) {
                    myFile.createNewFile();
                }
                // FileWriter without an append flag truncates, so the file holds only the current
                // list.
                FileWriter writer = new FileWriter(myFile);
                Iterator<String> iterator = listItems.iterator();
                while (iterator.hasNext()) {
                    String str = iterator.next();
                    writer.write(str + "\r\n");
                }
                writer.close();
            }
        } catch (IOException ex) {
            Toast.makeText(this, "Cannot write to External Storage.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    //Reads the current file
    public void readCurrentFile(String fileName) {
        // Empties the list first so the file replaces its contents rather than adding to them.
        if (listItems.size() > 0) { //clear data first
            listItems.clear();
            adapter.notifyDataSetChanged();
        }
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/";
        File myFile = new File(sdCardPath, fileName);
        // A missing file leaves the list empty. A read error is ignored and keeps any lines
        // already read.
        if (myFile.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(new File(sdCardPath + fileName));
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = null;
                // readLine strips the CRLF that writeToFile adds, so the items round-trip
                // unchanged.
                while ((line = bufferedReader.readLine()) != null) {
                    listItems.add(line);
                }
                fileInputStream.close();
                bufferedReader.close();
                adapter.notifyDataSetChanged();
            } catch (IOException ex) {
            }
        }
    }

    //Last File Saved
    public void saveLastFile() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                }
            }

            File myFile = new File(dir, "lastfile.txt");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            FileWriter writer = new FileWriter(myFile);
            Iterator<String> iterator = listItems.iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                writer.write(str + "\r\n");
            }
            writer.close();

        } catch (IOException ex) {
            return;
        }
    }

    //Reads the last file
    public void readLastFile() {
        // Clears the list, then loads lastfile.txt. A missing file throws FileNotFoundException,
        // which is caught, so the list stays empty. The caller must call notifyDataSetChanged
        // after the load.
        if (listItems.size() > 0) {
            listItems.clear();
            adapter.notifyDataSetChanged();
        }
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/";

        try {
            FileInputStream fileInputStream = new FileInputStream(new File(sdCardPath + "lastfile.txt"));
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                listItems.add(line);
            }
            fileInputStream.close();
            bufferedReader.close();
        } catch (IOException ex) {
            return;
        }
    }


    public void sendViaBluetooth() {  //Bluetooth
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null when the device has no Bluetooth hardware.
        if (btAdapter == null) { //Device not bt capable
            Toast.makeText(this, "Bluetooth is not supported on this device.",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            //Share the saved file
            shareSavedFile();
        }
    }

    //Shares the saved file through Bluetooth
    protected void shareSavedFile() {
        // ACTION_SEND limited by setPackage to the Bluetooth package, so the chooser offers only
        // that target.
        Intent sharingIntent  = new Intent(Intent.ACTION_SEND);
        // savedFileName must already hold the RegitData/ prefix, because the path is built from
        // the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), savedFileName);
        sharingIntent.setType("text/plain");
        sharingIntent.setPackage("com.android.bluetooth");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(sharingIntent, "Share file"));
    }

    //Deletes rmt files older than the last ten sequence numbers
    private void deleteOldRmtFiles() {
        // Keeps numbered batches within ten of the current one. For example, with seqInt 25 files
        // numbered below 16 are deleted, which keeps 16 to 24 plus 25, the batch about to be
        // written. A missing folder makes list() return null and the loop is skipped.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/RegitData/");
        String[] children = myDir.list();
        for (int i = 0; children != null && i < children.length; i++) {
            // Matches on the last three characters, then drops four (".rmt") to get the number
            // part.
            String ext = children[i].substring(
                    children[i].length() - 3);
            if (ext.equals("rmt")) {
                int len = children[i].length();
                len = len - 4;
                String numOnly = children[i].substring(0, len);
                try {
                    int currentInt = Integer.parseInt(numOnly);
                    if (currentInt < (seqInt - 9)) {
                        new File(myDir, children[i]).delete();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //Loads the next batch sequence number
    public void getNextSequence() {
            // Reads sequence.txt, where the last line wins, and adds one without writing anything
            // back, so repeated calls return the same number until putNextSequence runs. A missing
            // or unreadable file starts the sequence at 1.
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/";
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(sdCardPath + "sequence.txt"));
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) { //should only be one line here
                seqString = line;
                seqInt = Integer.parseInt(line);
            }
            fileInputStream.close();
            bufferedReader.close();
            seqInt++;
            seqString = Integer.toString(seqInt);
            // For example, a stored 9999 becomes 10000, which wraps to 1 and removes every .rmt
            // file so old numbers cannot collide with the new ones.
            if (seqInt >= 10000) { //wrap around and remove old files
                seqInt = 1;
                seqString = "1";
                deleteAllrmt();
            }
        } catch (IOException ex) {
            seqString = "1";
            seqInt = 1;
        }

    }

    /**
     * Overwrites sequence.txt with the current seqString as a single CRLF-terminated line. Errors
     * are ignored, so a failed write makes the next getNextSequence reuse the old number.
     */
    public void putNextSequence() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RegitData/");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                }
            }
            File myFile = new File(dir, "sequence.txt"); //always the same file
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            FileWriter writer = new FileWriter(myFile);
            writer.write(seqString + "\r\n");
            writer.close();

        } catch (IOException ex) {
            return;
        }
    }

    //Deletes all rmt files in the RegitData folder
    public void deleteAllrmt() {
        // Deletes every file in RegitData whose name ends in rmt, whatever its number; other files
        // stay.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/RegitData/");
        String[] children = myDir.list();
        for (int i = 0; i < children.length; i++) {
            String ext = children[i].substring(
                    children[i].length() - 3);
            if (ext.equals("rmt")) {
                new File(myDir, children[i]).delete();
            }
        }
    }
}

/*
 * Loads one still image and turns it into one gray byte per pixel for a CamaraPreview, which sits
 * under an OverlayView. The image comes from a content picker when the app is opened from the
 * launcher, or from a send or view intent. onCreate sets up the preferences, the current PGN file
 * and the demo counter, and onActivityResult loads the image on the picker path. onResume rebuilds
 * the views and wires the preview on every resume, and onPause undoes that. The options menu
 * passes the clipboard text to other apps and manages the PGN file through dialog listeners that
 * write back into this activity.
 */
package com.rentenia.chessocrpict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

public class CamaraView extends Activity {
    /**
     * Resource app name, used as the folder under external storage; the new and rename listeners
     * rebuild the same folder path from it.
     */
    String appName;
    /**
     * PGN file in current use; the new and rename listeners replace it, and onResume hands it to
     * the preview.
     */
    File pgnFile;
    /**
     * Target file built by the new and rename listeners before it is copied into pgnFile.
     */
    File newPgnFile;
    /**
     * Default shared preferences holding the settings screen values, such as toastHelp and
     * immediateRecog; separate from the activity-private preferences below.
     */
    SharedPreferences settings;
    private static ClipboardManager clipboard;
    private static SharedPreferences preferences;
    /**
     * Static and package-visible so the dialog listeners can store the chosen PGN name under
     * "recogpgns".
     */
    static SharedPreferences.Editor prefsEditor;
    private static Context appContext;
    private Activity activity;
    /**
     * True only for an ACTION_MAIN start; passed to the preview as its debug mode.
     */
    private boolean mainLaunch;
    private boolean showTouchToast;
    /**
     * True while a picker result is pending; onResume then gives the preview no background and no
     * frame data.
     */
    private boolean awaitingPick;
    private boolean resultOk;
    private static Typeface chessFont;
    
    /**
     * Image size and gray buffer, filled by onCreate or onActivityResult and handed to the preview
     * in onResume.
     */
    private int imageWidth;
    private int imageHeight;
    private byte[] pixelData;
    private Bitmap bitmap;
    /**
     * False only when the signature check in onCreate matches.
     */
    private static boolean demoMode = false;
    /**
     * Remaining demo recognitions, backed by the "demo_count" preference.
     */
    private static int demoCount;	
    /**
     * Stays null outside demo mode, so the preview then receives null from setDemoFile.
     */
    File statsFile;

    /**
     * Matched against the request code in onActivityResult.
     */
    final int pickRequestCode = 1;   //request code for picking an image
    private Uri imageUri;

    private String clipboardText = null;

    /**
     * Help lines that the overlay draws; the other strings feed the dialogs and the info message.
     */
    private String[] helpArray;
    private String helpMessage;
    private String clearMessage;
    private String deleteMessage;
    private String renameMessage;
    private String newMessage;
    private String okLabel;
    private String cancelLabel;
    private String deleteLabel;
    private String keepLabel;
    private String savingInText;
    private String whichContainsText;
    private String figuresText;

    /**
     * All three are recreated in each onResume and set to null in onPause.
     */
    FrameLayout overlayLayout;
    CamaraPreview preview = null;
    OverlayView overlay = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Resources res = getResources();
        appName = res.getString(R.string.app_name);
        helpArray = res.getStringArray(R.array.help_array);
        helpMessage= res.getString(R.string.help_message);
        clearMessage = res.getString(R.string.clear_message);
        deleteMessage = res.getString(R.string.delete_message);
        renameMessage = res.getString(R.string.rename_message);
        newMessage = res.getString(R.string.new_message);
        okLabel = res.getString(R.string.dialog_ok);
        cancelLabel = res.getString(R.string.dialog_cancel);
        deleteLabel = res.getString(R.string.dialog_delete);
        keepLabel = res.getString(R.string.dialog_keep);
        savingInText = res.getString(R.string.saving_in_text);
        whichContainsText = res.getString(R.string.which_contains_text);
        figuresText = res.getString(R.string.figures_text);

        // Static font, set on each new overlay in onResume.
        chessFont = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/ChessCases.ttf");

        // Find out if this is launched from the main activity rather than via
        // ACTION_SEND or ACTION_VIEW
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
            mainLaunch = true;
        else
            mainLaunch = false;

        clipboard=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // getPreferences gives preferences private to this activity; they hold the PGN name and
        // the demo count.
        if((preferences = this.getPreferences(MODE_PRIVATE)) == null){
            finish();
        }
        if((prefsEditor = preferences.edit()) == null){
            finish();
        }

        // With readAgain false, the defaults from the preference XML are applied only on first use
        // and never overwrite values the user has changed.
        PreferenceManager.setDefaultValues(this, R.xml.preference, false);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(settings == null){
            finish();
        }

        appContext = getApplicationContext();
        activity = this;

        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // All PGN files and the stats file live in <external storage>/<appName>; mkdirs also
        // creates missing parent folders.
        String dirPath = storagePath + "/" + appName;
        File appDir = new File(dirPath);
        if(!appDir.isDirectory()){
            appDir.mkdirs();
        }

        // The PGN base name persists under "recogpgns". On first run it is stored as recogFigs,
        // which gives recogFigs.pgn in the app folder.
        String pgnName = preferences.getString("recogpgns", null);
        if(pgnName  == null){
            pgnName = "recogFigs";
            prefsEditor.putString("recogpgns", pgnName);
            prefsEditor.commit();    	
        }
        pgnFile = new File(dirPath + "/" + pgnName + ".pgn");
        try {
            // Creates the file empty if it is missing, so open, share and info have a file to use;
            // a failure is only printed.
            if(!pgnFile.exists()){
                pgnFile.createNewFile();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        preferences = this.getPreferences(MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // Check the app signature, and set the demo flag accordingly
        int result = getPackageManager().checkSignatures(
                getPackageName(), "com.example.chessocrpro");

        demoMode = result != PackageManager.SIGNATURE_MATCH;

        // A different title for the pro app
        if(!demoMode)
            setTitle(res.getString(R.string.pro_app_name));

        // Initialise the number of demo recognitions remaining
        // A file is used to store the current value
        if(demoMode){
            // A value of -1 means the preference is unset, so the first demo run stores 25. Later
            // runs read the stored value, and a count of 0 switches the title to the demo name.
            demoCount = preferences.getInt("demo_count", -1);
            if(demoCount == -1){
                demoCount = 25;
                prefsEditor.putInt("demo_count", demoCount);
                prefsEditor.commit();
            }
            else if(demoCount == 0)
                setTitle(res.getString(R.string.demo_app_name));

            // Store the current demo count value in a file
            statsFile = new File(dirPath + "/stats");
            try {
                // Written only when the file does not yet exist. write(int) stores just the low 8
                // bits as a single byte, so a count of 25 becomes one byte of value 25.
                if(!statsFile.exists()){
                    statsFile.createNewFile();

                    FileOutputStream demoOut = new FileOutputStream(statsFile, false);

                    demoOut.write(demoCount);
                    demoOut.close();    
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Controls whether the touch-screen toast is shown once an image is loaded.
        showTouchToast = settings.getBoolean("toastHelp", false);


        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_VIEW.equals(action)) Log.e("ChessOcrPict", "Action is view");
        if (Intent.ACTION_SEND.equals(action)) Log.e("ChessOcrPict", "Action is send");
        if (Intent.ACTION_MAIN.equals(action)) Log.e("ChessOcrPict", "Action is main");

        awaitingPick = false;

        // For a launcher start, the image is loaded later in onActivityResult. Until then
        // awaitingPick keeps onResume away from the still empty image fields.
        if (Intent.ACTION_MAIN.equals(action)) {
        	// Prompt user to choose photo
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.setType("image/*");
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Choose image to process"), pickRequestCode);
            awaitingPick = true;
        } else { 
	        // SEND carries the image URI in EXTRA_STREAM, while VIEW carries it as the intent
	        // data.
	        if (Intent.ACTION_SEND.equals(action) && type.startsWith("image")) {
	        	imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	        	Log.e("ChessOcrPict", "Send extra stream");
	        } else if (Intent.ACTION_VIEW.equals(action) && type.startsWith("image")) {
	            imageUri = Uri.parse(intent.getDataString());
	            Log.e("ChessOcrPict", "data string: " + intent.getDataString());
	        }
	        try {
	            // Decodes at full size through the content resolver. Without a URI, a readable
	            // stream or an image in it, the activity says so and closes, and awaitingPick keeps
	            // onResume away from the empty image fields.
	            if (imageUri == null) throw new FileNotFoundException("no image URI");
	            InputStream imageStream = appContext.getContentResolver().openInputStream(imageUri);
	            bitmap = BitmapFactory.decodeStream(imageStream);
	            imageStream.close();
	            if (bitmap == null) throw new IOException("no image in " + imageUri);
	            // rowBytes times height is at least width times height, so the buffer has room for
	            // one gray byte per pixel.
	            int size = bitmap.getRowBytes() * bitmap.getHeight();
	            imageWidth = bitmap.getWidth();
	            imageHeight = bitmap.getHeight();
	            pixelData = new byte[size];
	
	            toGrayscale(bitmap, pixelData);
	        } catch (IOException e) {
	            e.printStackTrace();
	            Toast.makeText(appContext, R.string.no_image_toast, Toast.LENGTH_LONG).show();
	            awaitingPick = true;
	            finish();
	            return;
	        }
	        if(showTouchToast)
	        	Toast.makeText(appContext, R.string.touch_screen_toast, Toast.LENGTH_SHORT).show();
	        // Now handle the image, set up as frame data to recognise, in onresume
        }



    }

    /**
     * Writes one byte per pixel in row-major order, so row i, column j lands at index i*width+j.
     * Each byte is the plain average of red, green and blue, and only the first width*height
     * entries are used. For example, RGB (200, 100, 30) gives 330/3 = 110. Averages above 127
     * become negative signed bytes, so 200 is stored as -56.
     */
    private static void toGrayscale(Bitmap bmp, byte[] pixels){
        int gray, grayIndex, i, j;
        int R, G, B;

        grayIndex = 0;
        for(i = 0; i < bmp.getHeight(); i++){
            for(j = 0; j < bmp.getWidth(); j++){
                // getPixel takes x and then y, so j is the column and i the row.
                gray = bmp.getPixel(j, i);
                R = Color.red(gray);
                G = Color.green(gray);
                B = Color.blue(gray);

                pixels[grayIndex++] = (byte)(( R + G + B) / 3);
            }
        }
    }

    /**
     * In the Android lifecycle this runs before the onResume that follows the picker closing, so
     * the image fields are ready when onResume wires the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch(requestCode) {
        case pickRequestCode:
            // Any result other than RESULT_OK, such as the user backing out of the picker, closes
            // the activity.
            if(resultCode == RESULT_OK){  
                imageUri = imageReturnedIntent.getData();
                imageUri.getPath();
                // awaitingPick is cleared only after a successful decode; a stream that can't be
                // read or holds no image closes the activity with a toast.
                try {
                    InputStream imageStream = appContext.getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    if (bitmap == null) throw new IOException("no image in " + imageUri);
                    int size = bitmap.getRowBytes() * bitmap.getHeight();
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    pixelData = new byte[size];

                    toGrayscale(bitmap, pixelData);
                    if(showTouchToast)
                    	Toast.makeText(appContext, R.string.touch_screen_toast, Toast.LENGTH_SHORT).show();
                    // Now handle the image, set up as frame data to recognise, in onresume
                    awaitingPick = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.no_image_toast, Toast.LENGTH_LONG).show();
                    finish();
                }

            }         
            else {
                // no image chosen
            	finish();
            }

            break;
        }
    }

    /**
     * Before leaving, returns the clipboard text as EXTRA_TEXT with RESULT_OK if the preview
     * reports a finished recognition, and RESULT_CANCELED otherwise. onPause and the exit menu
     * item repeat the same logic.
     */
    @Override
    public void onBackPressed() {
        resultOk = preview.isResultReady();
        if(resultOk){
            Intent recogNotify = new Intent();
            // A clipboard without text yields an empty string, so the extra is always present on
            // RESULT_OK.
            if(clipboard.hasText())
                clipboardText = clipboard.getText().toString();
            else
                clipboardText = "";

            recogNotify.putExtra(Intent.EXTRA_TEXT, clipboardText);
            setResult(RESULT_OK, recogNotify);
        }
        else 
            setResult(RESULT_CANCELED);
        // The result must be set before this call, because the default back handling finishes the
        // activity.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are added in stacking order: the preview first, with the overlay drawn on top.
        overlayLayout = new FrameLayout(this);
        // The layout fills the window.
        overlayLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        preview = new CamaraPreview(this);     
        overlayLayout.addView(preview);
        overlay = new OverlayView(this);
        overlayLayout.addView(overlay);
        overlay.setLines(helpArray);
        overlay.setTypeface(chessFont);
        // The picked image is shown as the overlay background only once it has been loaded.
        if (!awaitingPick) {
            overlay.setBackground(bitmap);
            overlay.setBackgroundVisible(true);        	
        }

        // Wires the overlay as controller and all shared resources into the preview; onPause
        // clears these same references.
        preview.setActivity(activity);
        preview.setController(overlay);
        preview.setClipboard(clipboard);
        preview.setContext(appContext);
        preview.setDebugMode(mainLaunch);
        preview.setPrefs(preferences);
        preview.setSettings(settings);
        preview.setPgnFile(pgnFile);
        preview.setDemoFile(statsFile);
        preview.setDemoMode(demoMode);
        // Frame data and size are set together because the preview needs the width and height to
        // read the gray buffer.
        if (!awaitingPick) {
	        preview.setFrameData(pixelData);
	        preview.setFrameSize(imageWidth, imageHeight);        	        	
        }

        setContentView(overlayLayout);

        // If immediate recognition is enabled, start recognition now.
        // Checking of the recognition enabled settings is deferred to the preview onclick function 
        if (!awaitingPick && settings.getBoolean("immediateRecog", false))
        	preview.performClick();
    }

    /**
     * Sets the activity result, stops the camera and detaches the preview and overlay from their
     * resources, then drops the views. The next onResume therefore always starts from new objects.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // preview is null after this method runs, and the check keeps the detach steps from
        // running on a preview that no onResume has built.
        if(preview != null){
            resultOk = preview.isResultReady();
            if(resultOk){
                Intent recogNotify = new Intent();
                if(clipboard.hasText())
                    clipboardText = clipboard.getText().toString();
                else
                    clipboardText = "";

                recogNotify.putExtra(Intent.EXTRA_TEXT, clipboardText);
                setResult(RESULT_OK, recogNotify);
            }
            else 
                setResult(RESULT_CANCELED);
            preview.release();
            preview.setController(null);
            preview.setClipboard(null);
            preview.setContext(null);
            preview.setPrefs(null);
            preview.setSettings(null);
            preview.setPgnFile(null);
            preview.setDemoFile(null);
            preview.setActivity(null);

        }

        if (overlay != null) {
        	overlay.setLines(null);
        	overlay.setTypeface(null);
        }
        	

        preview = null;
        overlay = null;
        overlayLayout = null;
    }

    /**
     * Item ids match the cases in onOptionsItemSelected: 2 analyse, 12 the FEN database option,
     * then in the PGN submenu 6 open, 13 share, 7 info, 8 new, 9 clear and 10 rename, and finally
     * 3 settings, 4 help and 5 exit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 0, R.string.analyse_option).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 12, 0, R.string.chessbase_option).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        SubMenu subMenu = menu.addSubMenu(R.string.pgn_option);
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        subMenu.add(0, 6, 0, R.string.open_option);
        subMenu.add(0, 13, 0, R.string.share_option);
        subMenu.add(0, 7, 0, R.string.info_option);
        subMenu.add(0, 8, 0, R.string.new_option);
        subMenu.add(0, 9, 0, R.string.clear_option);
        subMenu.add(0, 10, 0, R.string.rename_option);
        menu.add(0, 3, 0, R.string.settings_option);
        menu.add(0, 4, 0, R.string.help_option);
        menu.add(0, 5, 0, R.string.exit_option);
        return true;
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Returns true for every handled id and false for anything else, so the framework can pass
     * unknown items on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch(item.getItemId()) {
        case 2: 
            // Sends the clipboard text unchanged, or an empty string, with the FEN MIME type. The
            // resolveActivity check avoids starting an intent that no app handles, which would
            // throw ActivityNotFoundException.
            String fenUriStr = "";
            if(clipboard.hasText()){
                fenUriStr = clipboard.getText().toString();
            }
            Intent analyseIntent = new Intent(Intent.ACTION_SEND);
            analyseIntent.setType("application/x-chess-fen");
            analyseIntent.putExtra(Intent.EXTRA_TEXT, fenUriStr);
            // NEW_TASK is needed because the intent is started from the application context rather
            // than from an activity.
            analyseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   		
            if (analyseIntent.resolveActivity(appContext.getPackageManager()) != null) {
                appContext.startActivity(analyseIntent);
            } else {
                Toast.makeText(appContext,     			
                        R.string.no_fen_app, Toast.LENGTH_LONG).show();
            }
            retval = true;
            break;
        case 3:
            startActivity(new Intent("com.example.chessocrpict.PREFERENCE"));
            retval = true;
            break;
        case 4:
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            helpBuilder.setTitle(R.string.full_app_name).setMessage(R.string.about_message);
            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();
            ((TextView)helpDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            retval = true;
            break;
        case 5:
            // Same result logic as onBackPressed, followed by finish().
            resultOk = preview.isResultReady();
            if(resultOk){
                Intent recogNotify = new Intent();
                if(clipboard.hasText())
                    clipboardText = clipboard.getText().toString();
                else
                    clipboardText = "";

                recogNotify.putExtra(Intent.EXTRA_TEXT, clipboardText);
                setResult(RESULT_OK, recogNotify);
            }
            else 
                setResult(RESULT_CANCELED);
            finish();
            retval = true;
            break;
        case 6:    		
            Intent pgnIntent = new Intent(Intent.ACTION_VIEW);
            pgnIntent.setDataAndType(Uri.fromFile(pgnFile),"application/x-chess-pgn");
            if (pgnIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(pgnIntent);
            } else {
                Toast.makeText(appContext,     			
                        R.string.no_pgn_app, Toast.LENGTH_LONG).show();
            }
            retval = true;
            break;
        case 7:
            //count games (lines containing "ChessOcr")
            int eventCount = 0;
            FileInputStream fis;
            String myline;
            try {
                fis = new FileInputStream(pgnFile);
                DataInputStream in = new DataInputStream(fis);

                BufferedReader dataIO = new BufferedReader(new InputStreamReader(in));

                while( (myline = dataIO.readLine()) != null){ 
                    if(myline.contains("ChessOcr"))
                        eventCount ++;
                }
                dataIO.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String fileName = pgnFile.getName();
            AlertDialog infoDialog = new AlertDialog.Builder(this).create();
            infoDialog.setTitle(R.string.info_title);
            // Built by concatenation, for example savingInText + "recogFigs.pgn" +
            // whichContainsText + 3 + figuresText, so the resource strings must carry their own
            // spacing.
            infoDialog.setMessage(savingInText + fileName + whichContainsText + eventCount +
                    figuresText);
            infoDialog.setButton(okLabel, new InfoOkListener(this));
            infoDialog.setIcon(R.drawable.icon);
            infoDialog.show();

            retval = true;
            break;
        case 8:
            //create a new pgn file
            AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
            newDialog.setTitle(R.string.new_title);
            newDialog.setMessage(newMessage);
            final EditText input = new EditText(this);
            newDialog.setView(input);
            // The listener reads the EditText only when OK is pressed, then switches this activity
            // and the preview to the new file.
            newDialog.setPositiveButton(okLabel, new NewPgnListener(this, input));
            newDialog.setNegativeButton(cancelLabel, new NewCancelListener(this));
            newDialog.setIcon(R.drawable.icon);
            newDialog.show();
            retval = true;
            break;
        case 9:
            //clear pgn file
            AlertDialog.Builder pgnClearDialog = new AlertDialog.Builder(this);
            pgnClearDialog.setTitle(R.string.clear_title);
            pgnClearDialog.setMessage(clearMessage);
            // OK truncates the current PGN file, and cancel leaves it untouched.
            pgnClearDialog.setPositiveButton(okLabel, new ClearPgnListener(this));
            pgnClearDialog.setNegativeButton(cancelLabel, new ClearCancelListener(this));
            pgnClearDialog.setIcon(R.drawable.icon);
            pgnClearDialog.show();
            retval = true;
            break;
        case 10:
            //rename pgn file
            AlertDialog.Builder renameDialog = new AlertDialog.Builder(this);
            renameDialog.setTitle(R.string.rename_title);
            renameDialog.setMessage(renameMessage);
            final EditText rename_input = new EditText(this);
            renameDialog.setView(rename_input);
            // On a successful rename, the listener updates pgnFile and the preview.
            renameDialog.setPositiveButton(okLabel, new RenamePgnListener(this, rename_input));
            renameDialog.setNegativeButton(cancelLabel, new RenameCancelListener(this));
            renameDialog.setIcon(R.drawable.icon);
            renameDialog.show();
            retval = true;
            break;
        case 12: 
            //send fen to ChessDB
            String chessDBUriStr = "";
            boolean chessDbInstalled = false;
            if(clipboard.hasText()){
                chessDBUriStr = clipboard.getText().toString();
            }

            String chessDBUri = "fen://";

            try {
                Intent chessDBIntent = Intent.parseUri(chessDBUri + chessDBUriStr, Intent.URI_INTENT_SCHEME);
                chessDBIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager packageManager = appContext.getPackageManager();

                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, which leaves the flag false and opens the store listing instead.
                    packageManager.getPackageInfo("chessbase.android.chessdb", PackageManager.GET_ACTIVITIES);
                    chessDbInstalled = true;
                } catch( PackageManager.NameNotFoundException e ) {
                }
                if(!chessDbInstalled){  
                    Intent goChessDBintent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
                    goChessDBintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(goChessDBintent);
                } else {
                    appContext.startActivity(chessDBIntent);
                }
            } catch (URISyntaxException e) {
                // A URI that cannot be parsed is only printed, and nothing is started.
                e.printStackTrace();
            }
            retval = true;
            break;
        case 13:
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Shares the PGN file as a file URI stream with a text/plain type, through a chooser.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pgnFile));
            startActivity(Intent.createChooser(shareIntent, "Share pgn as text via"));
            retval = true;
            break;
        default:
            break;
        }
        return retval;
    }


}

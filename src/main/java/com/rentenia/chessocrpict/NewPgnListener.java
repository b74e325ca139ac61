/*
 * Handles OK in the new-file dialog: stores the typed name, creates <name>.pgn in the app folder
 * if it is missing, and makes that file current.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// create new pgn file
final class NewPgnListener implements DialogInterface.OnClickListener {
	final CamaraView view;
	private final EditText input;	
	
	NewPgnListener(CamaraView view, EditText input) {
		this.view = view;
		this.input = input;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    		 // Get file name from edit text & create file here!
    		 String pgnName = input.getText().toString();
    		 // The pgn file name will be stored in the preferences file
         	 // When first run the name will default to recogFigs.   		 
     		CamaraView.prefsEditor.putString("recogpgns", pgnName);
     		CamaraView.prefsEditor.commit();
    		 String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    		 String dirPath = storagePath + "/" + view.appName;
       		 // The same path rule as onCreate, so typing "club" gives club.pgn beside the other
       		 // PGN files.
       		 view.newPgnFile = new File(dirPath + "/" + pgnName + ".pgn");
    		 try {
				// An existing file with that name is reused with its content kept, and creation
				// errors are only printed.
				if(!view.newPgnFile.exists()){
					view.newPgnFile.createNewFile();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
     		 // The switch happens even if creation failed, so the activity and the preview both
     		 // point at the new path.
     		 view.pgnFile = view.newPgnFile;
    		 view.preview.setPgnFile(view.pgnFile);    		 
     }

}

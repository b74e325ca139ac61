/*
 * Handles OK in the rename dialog: stores the typed name as the PGN name preference, then renames
 * the current file within the app folder.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

final class RenamePgnListener implements DialogInterface.OnClickListener {
	final CamaraView view;
	private final EditText input;	

	RenamePgnListener(CamaraView view, EditText input) {
		this.view = view;
		this.input = input;
	}
	
     @Override
     public final void onClick(DialogInterface dialog, int whichButton) {
    		 // Get file name from edit text & rename file here!
		
    		 // The pgn file name will be stored in the preferences file
    		 // When first run the name will default to recogFigs.   		 
     		String pgnName = input.getText().toString();
     		CamaraView.prefsEditor.putString("recogpgns", pgnName);
     		// The preference is committed before renameTo is tried, so it holds the typed name
     		// whether or not the rename works.
     		CamaraView.prefsEditor.commit();
    		String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    		String dirPath = storagePath + "/" + view.appName;
     		view.newPgnFile = new File(dirPath + "/" + pgnName + ".pgn");
     		// Only a successful rename moves the activity and the preview to the new file; for
     		// example, typing "games" targets games.pgn.
     		boolean success = view.pgnFile.renameTo(view.newPgnFile);
     		if(success){
     			view.pgnFile = view.newPgnFile;
     			view.preview.setPgnFile(view.pgnFile);
     		}
     }
}

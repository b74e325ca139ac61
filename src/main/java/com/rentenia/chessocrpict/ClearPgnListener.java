/*
 * Handles OK in the clear dialog by emptying the activity's current PGN file in place.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;

import java.io.FileOutputStream;
import java.io.IOException;

//clear pgn
final class ClearPgnListener implements DialogInterface.OnClickListener {
	final CamaraView view;

	ClearPgnListener(CamaraView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// clear pgn here!    		 
		//a file can be overwritten by creating a stream with append param false
		try {
			// The pgnFile reference is unchanged, so later saves go to the same now-empty file; an
			// IOException is only printed.
			FileOutputStream pgnOut = new FileOutputStream(view.pgnFile, false);
			pgnOut.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}

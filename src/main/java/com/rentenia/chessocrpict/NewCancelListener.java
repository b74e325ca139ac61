/*
 * Handles cancel in the new-file dialog; it does nothing, so the current PGN file stays in use.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;

final class NewCancelListener implements DialogInterface.OnClickListener {
	final CamaraView view;
	
	NewCancelListener(CamaraView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// keep current pgn file    		 
	}
}

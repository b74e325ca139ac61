/*
 * Handles cancel in the rename dialog; it does nothing, and the dialog closes itself, keeping the
 * current name.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;

final class RenameCancelListener implements DialogInterface.OnClickListener {
	final CamaraView view;

	RenameCancelListener(CamaraView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// pgn file should not be renamed    		 
	}
}

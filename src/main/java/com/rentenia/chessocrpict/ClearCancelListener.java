/*
 * Handles cancel in the clear dialog; the dialog closes itself and the PGN file is kept.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;

final class ClearCancelListener implements DialogInterface.OnClickListener {
	final CamaraView view;

	ClearCancelListener(CamaraView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// pgn file should not be cleared    		 
	}
}

/*
 * Handles OK in the info dialog; there is no action, and the dialog closes itself.
 */
package com.rentenia.chessocrpict;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {
	final CamaraView view;

	InfoOkListener(CamaraView view) {
		this.view = view;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {  		 
	}
}

/*
 * Shows the app's settings screen, built from the preference XML resource.
 */
package com.rentenia.chessocrpict;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class preference extends PreferenceActivity { 
   @Override 
   protected void onCreate(Bundle savedInstanceState) { 
     super.onCreate(savedInstanceState); 
     addPreferencesFromResource(R.xml.preference); 
   } 
}

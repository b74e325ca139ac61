/*
 * Camera preview surface that turns taps into chess position recognition and hands the result on.
 * A click with no overlay shown passes the current frame to the native add routine, decodes the
 * leading side and castling flags, and shows the board through the OverlayView; a click on a shown
 * overlay hides it instead. On a shown board, a tap on the right half either reverses the
 * placement string (top third) or completes the fen with side to move and castling, copies it to
 * the clipboard and may append it to a PGN file. A long press sends the clipboard fen to another
 * app. The touch and long-press handlers do nothing until controller, activity, context, prefs,
 * clipboard and settings are all set, and the handlers share the fen, side and castling flags
 * through fields.
 */
package com.rentenia.chessocrpict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

public class CamaraPreview extends SurfaceView implements SurfaceHolder.Callback, View.OnClickListener,
																									View.OnLongClickListener, View.OnTouchListener {
	
	private Activity activity;
	
	OverlayView controller;
	
	/**
	 * Static, so the constructor, setContext and release all act on one context shared by every
	 * instance; release sets it to null, which makes onTouch and onLongClick return early.
	 */
	private static Context context;
	/**
	 * Set by a top-right tap to the character-reversed placement string, which also replaces fen.
	 */
	public static String reversedFen;
	/**
	 * Placement string left after onClick strips the five flag characters; onTouch extends it in
	 * place to a full fen.
	 */
	public String fen;
	
	/**
	 * Set in surfaceChanged; onTouch splits taps into halves and thirds of these values.
	 */
	int surfaceWidth;
	int surfaceHeight;
	
	/**
	 * Passed unchanged to the native add call together with frameData.
	 */
	int frameWidth;
	int frameHeight;
	
	private SurfaceHolder surfaceHolder;

	
   static {
     System.loadLibrary("chess_reader_pict");
   }
   
   /**
    * Implemented in the library loaded above; onClick reads its result as one flag character and
    * four castling characters followed by the placement, or as a single status character when no
    * board is found.
    */
   public static native String add(int width, int height, int demoMode, byte[] input);
   
   SharedPreferences settings;
   
   
   /**
    * Demo counter kept under demo_count in prefs, with a copy kept as one byte in demoFile;
    * onClick takes the smaller of the two and writes it back to both.
    */
   private static int demoCount;
   private static int fileDemoCount;
   private static boolean showToastHelp;
   private long recogStartMillis;
   private long recogEndMillis;
   private float elapsedSeconds;
   private int recogCount;

   private float totalDuration;
   
   File pgnFile;
   File demoFile;
   private static boolean suppressClick = false;
   
   private final String defaultFen = "r2qr1k1/p4pbp/bp3np1/3p4/8/BPN1P1P1/P1Q1NnBP/R2R2K1 w KQkq - 0 1";
  
   /**
    * Set by a completing tap when directReturnCaller is on; the next onClick then returns the
    * clipboard fen as the activity result and finishes the activity.
    */
   private static boolean directReturnPending = false;
   
  
   private static SharedPreferences prefs; 
   
   /**
    * Decoded from characters 1 to 4 of the native result in onClick and written back as the
    * castling field in onTouch.
    */
   private static boolean whiteKingCastle;
   private static boolean whiteQueenCastle;
   private static boolean blackKingCastle;
   private static boolean blackQueenCastle;
    
   /**
    * Both stay false when the flag character is neither B nor W.
    */
   private static boolean blackToMove = false;
   private static boolean whiteToMove = false;
   
   private static SharedPreferences.Editor prefsEditor;

   
   private static ClipboardManager clipboard;
 
   private boolean cameraBusy;
  
   private byte[] frameData;

   private boolean recognizing = false;

   private boolean surfaceActive = false;

   private boolean resultReady = false;

   private static int demoMode = 1;
   
   private boolean debugMode = false;

   public CamaraPreview(Context context) {

     super(context);

     
     // Assigns the static field, so a new instance replaces the context seen by all instances.
     this.context = context;
     
     this.setOnTouchListener(this);
     this.setOnClickListener(this);
     this.setOnLongClickListener(this);

     try{
       surfaceHolder = this.getHolder();
     }
     catch (Exception e){
       e.printStackTrace();
     }

     surfaceHolder.addCallback(this);
     surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
     
     
     // check whether running on an armeabi-v7a device (result is not used)
     
     boolean armeabiV7aDevice;
          
     if ((Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) || (Build.CPU_ABI2.equalsIgnoreCase("armeabi-v7a"))) {
     	armeabiV7aDevice = true;
     }
     else{
     	armeabiV7aDevice = false;
     }
     
     cameraBusy = false;
 
     resultReady = false;
     blackToMove = false;
     whiteToMove = false;
     recognizing = false;
     surfaceActive = false;
     debugMode = false;
     // Overrides any earlier setDemoMode call because the field is static, so setDemoMode must be
     // called after each construction to take effect.
     demoMode = 1;
     
   }
   
   public static void setContext(Context contextIn) {
   	context = contextIn;
   	
   }
   
   public static void setPrefs(SharedPreferences prefsIn) {
   	
   	prefs = prefsIn;
   }
   
   public static void setClipboard(ClipboardManager clipboardIn) {
   	clipboard = clipboardIn;
   }
   
   public static void setDemoMode(boolean demoModeIn) {
   	
   	if (demoModeIn) {
   		demoMode = 1;
   	}
   	else {
   		demoMode = 0;
   	}
   	
   }
   
   public final void setFrameSize(int width, int height) {
   	
   	frameWidth = width;
   	frameHeight = height;
   }
   
   
   
   public final void setActivity(Activity activityIn) {
   	activity = activityIn;
   }
   
   public final void setController(OverlayView controllerIn) {
   	controller = controllerIn;
   	
   }
   
   public final void setPgnFile(File pgnFileIn) {
   	
   	pgnFile = pgnFileIn;
   }
   
   
   /**
    * Keeps the array reference; the next onClick passes whatever the array then holds to the
    * native call.
    */
   public final void setFrameData(byte[] data) {
   	this.frameData = data;
   	}
   
 
   
   public final boolean isResultReady() {
   	return resultReady;
   }

/**
 * Afterwards surfaceChanged returns at once because the holder is null, and the touch and
 * long-press handlers return early because the context is null.
 */
public final void release() {

		surfaceActive = false;
		
		surfaceHolder = null;
		context = null;
		
  }

public final void setSettings(SharedPreferences settingsIn) {
	
	settings = settingsIn;
	
	
}

public final void setDemoFile(File demoFileIn) {
	demoFile = demoFileIn;
}  

public final void setDebugMode(boolean debugModeIn) {
	debugMode = debugModeIn;
}

  
@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
  if ((surfaceHolder == null) || (surfaceHolder.getSurface() == null)){
    return;
  }  
  
  this.surfaceWidth = width;
  this.surfaceHeight = height;
	
	if (controller != null) {
		controller.setViewSize(this.surfaceHeight, this.surfaceWidth);
	}
}



@Override
public void surfaceCreated(SurfaceHolder holder) {
}

@Override
public void surfaceDestroyed(SurfaceHolder holder) {
}


@Override
public void onClick(View v) {
	
	// first check if screen touched to return directly to caller
	if (directReturnPending) {
		directReturnPending = false;
		String fen = clipboard.getText().toString();
		Intent returnIntent = new Intent();
		returnIntent.putExtra(Intent.EXTRA_TEXT,fen);
		activity.setResult(android.app.Activity.RESULT_OK,returnIntent);
		activity.finish();
	}
	
	showToastHelp = settings.getBoolean("toastHelp", false);
	// Set by a right-half touch so the click delivered after that touch leaves the board shown.
	if (suppressClick) {
		suppressClick = false;
		return;
	}
	
	// Each click that is not suppressed does one thing: hide the lines, else hide the board and
	// show the background, else run a new recognition, so a shown result takes one click to clear
	// before the next capture.
	if (controller.isLinesVisible()) {
		controller.hideLines();
		return;
	}
  
	if (controller.isBoardVisible()) {
		controller.setBoardVisible(false);
   		 controller.setBackgroundVisible(true);
   		 return;
	}
	
	// load recognition statistics
	recogCount = prefs.getInt("totalRecogs",0);
	totalDuration = prefs.getFloat("totalDuration",0);
	
	recogStartMillis = System.currentTimeMillis();
	
	blackToMove = false;
	whiteToMove = false;
   // Synchronous native call inside the click handler; the time measured around it feeds the
   // average shown in the help toast.
   this.fen = add(frameWidth, frameHeight, demoMode, frameData);
   // first char is a status or side flag, the next four are castling flags
   
   char ch = this.fen.charAt(0);
   if (this.fen.length() == 1) {
   	// only a status flag returned, no board found
   	if (ch=='N') {
   		Toast.makeText(context, R.string.no_figure_found, Toast.LENGTH_SHORT).show();
   		activity.finish();
   	}
   	else {
   		activity.finish();
   	}
   }
   else {
   	
   	// valid fen
   	if (ch == 'B') {
   		blackToMove = true;
   	}
   	else if (ch == 'W') {
   		whiteToMove = true;
   	}
   	
   	// check castle rights
   	if (this.fen.charAt(1) == 'K') {
   		whiteKingCastle = true;
   	}
   	else {
   		whiteKingCastle = false;
   	}
   	if (this.fen.charAt(2) == 'Q') {
   		whiteQueenCastle = true;
   	}
   	else {
   		whiteQueenCastle = false;
   	}
   	if (this.fen.charAt(3) == 'k') {
   		blackKingCastle = true;
   	}
   	else {
   		blackKingCastle = false;
   	}
   	if (this.fen.charAt(4) == 'q') {
   		blackQueenCastle = true;
   	}	
   	else {
   		blackQueenCastle = false;   		
   	}
   	// Drops the five flag characters, leaving the placement field that the controller draws.
   	this.fen = this.fen.substring(5);
   	
   	controller.setFen(this.fen);
   	controller.setBoardVisible(true);
   	controller.setBackgroundVisible(false);
   	
   	// demo transfer: decrement the demo counters kept in prefs and in the demo file
   	if ((demoMode ==1) && (ch == 'S')) {
   		
	   	// A missing key gives -1.
	   	demoCount = prefs.getInt("demo_count", -1);
   		
	   	try {
	   		FileInputStream demoInputStream = new FileInputStream(demoFile);
       	// read() returns the first byte as 0 to 255, or -1 for an empty file; an IOException
       	// leaves the previous static value in place.
       	fileDemoCount = demoInputStream.read();
       	demoInputStream.close();
       } catch 
       	(IOException ioe) { ioe.printStackTrace(); }
       
  	  	// Both counters end at the lower value: prefs 5 and file 3 give 3 in both, then 2 after
  	  	// the decrement below; at 0 neither is decremented.
  	  	if (fileDemoCount < demoCount) {
   			demoCount = fileDemoCount;
   		}
   		
   		else {
   			fileDemoCount = demoCount;
   		}
   		
   		if (demoCount == 0) {
	   		// update title to note expiry of demo mode
	   		activity.getActionBar().setTitle(R.string.demo_app_name);
	   	}
   		else { 
   			demoCount--;
   			fileDemoCount--;  // add matching decrements for both
   		}
       
   		prefsEditor = prefs.edit();
   		prefsEditor.putInt("demo_count", demoCount);      	
   		prefsEditor.commit();
   		
   		// save the file counter
   		try {
   			FileOutputStream demoOutStream = new FileOutputStream(demoFile,false);
           // write(int) stores only the low eight bits, one byte, matching the single read()
           // above.
           demoOutStream.write(fileDemoCount);
           demoOutStream.close();
      	 }		    	 
   		catch (FileNotFoundException fnf) { fnf.printStackTrace(); }
   		catch (IOException ioe) { ioe.printStackTrace(); }
  		
	   	if (demoCount !=0) {
   			// provide text indication of current demo status
   			Resources res = getResources();
   			Toast.makeText(context, res.getString(R.string.transferring_toast) + demoCount, Toast.LENGTH_LONG).show();
	   	}
   		else {
   			
   			// demo used up: replace the result with the default fen and open the store page
   			this.fen = defaultFen;
   			
   			Intent intent = new Intent(Intent.ACTION_VIEW)
               .setData(Uri.parse("market://details?id=com.example.chessocrpro"));
       		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   			context.startActivity(intent);
}
   	}
 
   }
   recogEndMillis = System.currentTimeMillis();
   
   // Seconds with their fraction, so a recognition under one second still counts.
   elapsedSeconds = (recogEndMillis - recogStartMillis) / 1000f;
   totalDuration = totalDuration + elapsedSeconds;
   recogCount = recogCount + 1;
   
   
   if (showToastHelp) {
	   	// recogCount was just incremented from a stored value defaulting to 0, so 1 is the first
	   	// recognition.
	   	if (recogCount == 1) {
	   		Toast.makeText(context, R.string.attempt_recog_two_toast, Toast.LENGTH_SHORT).show();
	   	}
	   	else {
	   		// Example: six recognitions totalling 9.0 seconds show 1.5.
	   		float averageRecogTime = (totalDuration/recogCount);
	   		Resources res = getResources();
	   		Toast.makeText(context,res.getString(R.string.when_autofocus_stops_toast) + averageRecogTime+ res.getString(R.string.seconds_toast), Toast.LENGTH_SHORT).show();
	   	}
   }
	
}

@Override
public boolean onLongClick (View v)  {
	
	// check all instance variables are initialised before proceeding
	if (controller == null) {
		return true;
	}
	if (activity == null) {
		return true;
	}
	if (context == null) {
		return true;
	}
	if (prefs == null) {
		return true;
	}
	if (clipboard == null) {
		return true;
	}
	if (settings == null) {
		return true;
	}

	// Acts only on a shown board; returning true here and below consumes the long press, so no
	// click follows it.
	if (!controller.isBoardVisible()) {
		return true;
	}
	
	// save recognition statistics to shared prefs
	prefsEditor = prefs.edit();
	if (prefsEditor == null) {
		return true;
	}
	
	// Saves the counters that onClick loaded and incremented, so the next onClick starts from
	// them.
	prefsEditor.putInt("totalRecogs", recogCount);
	prefsEditor.putFloat("totalDuration", totalDuration);
	prefsEditor.commit();

	controller.setBoardVisible(false);
	
	// Reads the fen that a completing right-half tap copied; if no tap completed this recognition,
	// it is whatever the clipboard held before.
	String fen = clipboard.getText().toString();
	
	// Defaults to xfenintent; any value other than the two handled below only saves statistics and
	// hides the board.
	String colourLongPressAction = settings.getString("longpresscolouraction", "xfenintent");
	
	if (colourLongPressAction.equals("xfenintent")) {
		
		// send the fen to an app handling chess fen text, else open the store page
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setDataAndType(Uri.parse(fen),"application/x-chess-pgn");
		// setType replaces the type and clears the data set on the line before, so the fen travels
		// only as EXTRA_TEXT.
		intent.setType("application/x-chess-fen");
		intent.putExtra(Intent.EXTRA_TEXT, fen);
	   	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// resolveActivity returns null when no installed activity accepts the intent, and a store
		// page opens instead.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
		 // App available for intent
				context.startActivity(intent);
	   	 	}
	   	 else {
	  
			Intent intentMarket = new Intent(Intent.ACTION_VIEW)
	 		.setData(Uri.parse("market://details?id=org.scid.android"));
			intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
			context.startActivity(intentMarket);
	   	 }
	}
   	 
  
	else if (colourLongPressAction.equals("urifenintent")) {
		try {
     		
     		// A parse failure goes to the catch below, which opens the same store page as a
     		// missing app.
     		Intent intent = Intent.parseUri("fen://" + fen,Intent.URI_INTENT_SCHEME);
	   		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	 	
	   		PackageManager pm = context.getPackageManager();
	   		boolean cbAppInstalled = false;
	   		try {
	   			// Checks that one specific package is installed; NameNotFoundException leaves the
	   			// flag false.
	   			pm.getPackageInfo("chessbase.android.chessdb",PackageManager.GET_ACTIVITIES);
	   			cbAppInstalled = true;
	   		}
	   		catch (PackageManager.NameNotFoundException e) {
	   			
	   		}
	   		
	   		if (cbAppInstalled) {
	   			// App available for intent
	   			context.startActivity(intent);
	   	 	}
	   	 	else {
	   	 	
	   				Intent intentMarket = new Intent(Intent.ACTION_VIEW)
	   		 		.setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
	   				intentMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   			
	   				context.startActivity(intentMarket);
	   	 	}
	   	}
	   	catch (URISyntaxException use) {
	   		
	   		Intent intent = new Intent(Intent.ACTION_VIEW)
	 		.setData(Uri.parse("market://details?id=chessbase.android.chessdb"));
	   		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
			context.startActivity(intent); 
	 
	   	}
		
		
	}
	
	

	return true; 
	
}


@Override
public boolean onTouch (View v, MotionEvent event) {
    
	int action = event.getAction();  
	
	// Check all instance variables are initialised before proceeding
	
	if (controller == null) {
		return false;
	}
	if (activity == null) {
		return false;
	}
	if (context == null) {
		return false;
	}
	if (prefs == null) {
		return false;
	}
	if (clipboard == null) {
		return false;
	}
	if (settings == null) {
		return false;
	}

	// make sure on action down
	
	if ((action != MotionEvent.ACTION_DOWN)) {
		return false;
	}
	
	if (!controller.isBoardVisible()) {
		return false;
	}
	
	float touchXPosition, touchYPosition;
	touchXPosition = event.getX();
	touchYPosition = event.getY();
	
	// what touch region are we in
	
	boolean leftHalf;
	
	// ignore touches in the left half
	leftHalf = (touchXPosition < (this.surfaceWidth / 2));
	if (leftHalf) {
		return false;
	}
	
	// top right: reverse the fen
	boolean topBand;
	// The top band includes y equal to height/3; height 1000 gives bands y ≤ 333, 333 < y ≤ 666
	// and y > 666.
	topBand =(touchYPosition <= (this.surfaceHeight / 3)) && (touchXPosition >= this.surfaceWidth / 2);
	if (topBand) {
		// Reverses every character, so rank order and file order both flip: 8/8/8/8/8/8/8/R3K2r
		// becomes r2K3R/8/8/8/8/8/8/8, the board turned half a turn.
		StringBuffer reverser = new StringBuffer(this.fen);
		reversedFen = reverser.reverse().toString();
		this.fen = reversedFen;
		// suppress the onClick that follows this touch
		suppressClick = true;
		
		controller.setFen(this.fen);
	   controller.setBoardVisible(true);
	   return false;
	}
	
	// Statistics are saved on every completing tap, before the fen is extended.
	prefsEditor = prefs.edit();
	// save recognition statistics to shared prefs
	prefsEditor.putInt("totalRecogs", recogCount);
	prefsEditor.putFloat("totalDuration", totalDuration);
  	prefsEditor.commit();

	// middle and bottom rows append the side to move
	
	 boolean middleBand, bottomBand;
	 
	 middleBand = ((touchYPosition > (this.surfaceHeight / 3)) && 
	 		         (touchYPosition <= (this.surfaceHeight * 2 / 3)) &&
	 		         (touchXPosition >= this.surfaceWidth / 2)
	 		        );
	 // The middle band follows the black flag and the bottom band follows the white flag, so they
	 // differ only when the native result set neither: middle then appends w and bottom appends b.
	 if (middleBand) {
		if (blackToMove) {
			this.fen = this.fen + " b ";
		}
		else {
			this.fen = this.fen + " w ";
		}
		
	 }
	 
	 bottomBand = ((touchYPosition > (this.surfaceHeight * 2/ 3)) &&
	 		          (touchXPosition >= this.surfaceWidth / 2)
	 		         );
	 if (bottomBand) {
	   
	if (this.whiteToMove) {
		this.fen = this.fen + " w ";
	}
	else {
		this.fen = this.fen + " b ";
	}
	
	}
	
	// Finally check that castling rights exist before adding them
	if ((CamaraPreview.whiteKingCastle == false) && (whiteQueenCastle == false) &&
		 (blackKingCastle == false) && (blackQueenCastle == false)) {
		
		// Example: placement P with " w " becomes "P w - - 0 1"; with K and q set it becomes "P w
		// Kq - 0 1", the castling field followed by no en-passant square, halfmove 0 and move 1.
		this.fen = this.fen + "- - 0 1";
	}
	else {  
		if (CamaraPreview.whiteKingCastle) {
			this.fen = this.fen + "K";
		}
	
		if (whiteQueenCastle) {
			this.fen = this.fen + "Q";
		}
	
		if (blackKingCastle) {
			this.fen = this.fen + "k";
		}
	
		if (blackQueenCastle) {
			this.fen = this.fen + "q";
		}
	
		this.fen = this.fen + " - 0 1";
	}
  
	// Exposed through isResultReady.
	resultReady = true;
	// suppress the onClick that follows this touch, so the completed board stays shown
	suppressClick = true;
    
	// The clipboard is where onLongClick and the direct return in onClick read the fen from.
	clipboard.setText(this.fen);
	
	  // Appends one PGN game with a SetUp and FEN header and an empty move list to pgnFile, on by
	  // default; write failures are only printed.
	  if (settings.getBoolean("savePgn", true)) {
	  	 
       try {      	
      	// HH is the 24-hour field, so morning and evening times of the same date differ in the
      	// event tag.
      	String textToSave =    "[Event \"ChessOcr" + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + "\"]\n";       	       	
      	textToSave = textToSave +    "[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n";
        textToSave = textToSave +    "[White \"?\"]\n[Black \"?\"]\n[Result \"?\"]\n";
        textToSave = textToSave +    "[SetUp \"1\"]\n[FEN \"";
       	textToSave = textToSave +    this.fen;
       
       	textToSave = textToSave + "\"]\n[Annotator \"Robin\"]\n\n*\n\n";
			byte[] fenBytes = textToSave.getBytes();
			FileOutputStream pgnOutputStream = new FileOutputStream(this.pgnFile, true);
	       pgnOutputStream.write(fenBytes);
	       pgnOutputStream.close();
      }
       catch (IOException ioe) { ioe.printStackTrace(); }
  
	  }
	// now let us see if return mode should operate
		boolean directReturn;
		directReturn = settings.getBoolean("directReturnCaller",false );
		if (directReturn) {
			directReturnPending = true;
		}

		return false;
	
}



}

/*
 * Lets the user pick one of seven alarm-clock icon colors in a dialog, stores the choice as an int
 * under "iconColor" in the "MathAlarmClockPrefs" preferences, and maps that stored int to 48- or
 * 25-size drawables. showIconPicker builds the dialog and wires each icon view to setIconColor.
 * setIconColor saves the value, refreshes an optional registered ImageView, closes the dialog and
 * then offers a home-screen shortcut through createHomeIconDialog. The dialog, its context and the
 * registered view live in static fields, so a second showIconPicker call replaces the first one's
 * state, and setUpdateImageView must follow showIconPicker because showIconPicker clears the view.
 */
package com.av.pickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.av.mac.MAC;
import com.av.mac.R;

public class IconPicker {

	/**
	 * Stored values of the "iconColor" preference; getIcon and getIconSmall map each to a
	 * drawable, and any other stored number is drawn as red.
	 */
	public static final int ICON_RED = 0;
    public static final int ICON_BLUE = 1;
    public static final int ICON_BLACK = 2;
    public static final int ICON_GREEN = 3;
    public static final int ICON_ORANGE = 4;
    public static final int ICON_PINK = 5;
    public static final int ICON_PURPLE = 6;
    public static int currentIconColor;
	
	/**
	 * Set by showIconPicker and read later by setIconColor and the shortcut button, so click
	 * handlers act on whatever these hold when the click happens.
	 */
	static Dialog ipDialog;
	static Context parentCtx;
	static ImageView ivUpdate;
	
	/**
	 * Creates a new Dialog on every call and clears ivUpdate, so a view registered before this
	 * call is forgotten.
	 */
	public static void showIconPicker(final Context ctx) {
        parentCtx = ctx;
        ivUpdate = null;
        ipDialog = new Dialog(parentCtx);

        ipDialog.setContentView(R.layout.icon_picker);
        ipDialog.setTitle(R.string.choose_icon_color);
        // Lookups go through the dialog after setContentView, since before it the dialog has no
        // layout to search. Each of the seven views passes its own ICON_ constant to setIconColor.
        ImageView ivRedIcon = (ImageView) ipDialog
                .findViewById(R.id.ivRedIcon);
        ivRedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_RED);
            }

        });

        ImageView ivBlueIcon = (ImageView) ipDialog
                .findViewById(R.id.ivBlueIcon);
        ivBlueIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_BLUE);
            }

        });

        ImageView ivBlackIcon = (ImageView) ipDialog
                .findViewById(R.id.ivBlackIcon);
        ivBlackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_BLACK);
            }

        });

        ImageView ivGreenIcon = (ImageView) ipDialog
                .findViewById(R.id.ivGreenIcon);
        ivGreenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_GREEN);
            }

        });

        ImageView ivOrangeIcon = (ImageView) ipDialog
                .findViewById(R.id.ivOrangeIcon);
        ivOrangeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_ORANGE);
            }

        });

        ImageView ivPinkIcon = (ImageView) ipDialog
                .findViewById(R.id.ivPinkIcon);
        ivPinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_PINK);
            }

        });

        ImageView ivPurpleIcon = (ImageView) ipDialog
                .findViewById(R.id.ivPurpleIcon);
        ivPurpleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setIconColor(ICON_PURPLE);
            }

        });

        ipDialog.show();
    }
	
	protected static void setIconColor(int iconColor) {
		// commit writes synchronously, so the getIcon call below and the shortcut built in
		// createHomeIconDialog both already read the new color.
		SharedPreferences settings = parentCtx.getSharedPreferences("MathAlarmClockPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		editor.putInt("iconColor", iconColor);
		editor.commit();
		// Only a view registered through setUpdateImageView after showIconPicker gets the new
		// 48-size icon.
		if (ivUpdate != null) {
			 ivUpdate.setImageResource(IconPicker.getIcon(parentCtx));
		}
		// Each showIconPicker call builds a fresh dialog, so this one is dismissed, not hidden.
		ipDialog.dismiss();
		// Ask user if they want to create a Home Screen icon for the changed setting
		createHomeIconDialog();
	}
	
	 /**
	  * Registers a view to be refreshed on the next pick; call it after showIconPicker, which
	  * resets this field to null.
	  */
	 public static void setUpdateImageView(ImageView ivUpdateIn) {
		 ivUpdate = ivUpdateIn;
	 }
	 
	 /**
	  * Reads the stored color on each call. Example: a stored 4 (ICON_ORANGE) returns orange_48; a
	  * missing key gives ICON_RED, and a stored 9 reaches the default branch, both returning
	  * red_48.
	  */
	 public static int getIcon(Context ctx) {
		 SharedPreferences settings = ctx.getSharedPreferences("MathAlarmClockPrefs", Context.MODE_PRIVATE);
	     int iconColor = settings.getInt("iconColor", ICON_RED);
	     int retValue = R.drawable.red_48;
    	 switch (iconColor) {
	     case ICON_RED:
	     default:
	    	 retValue = R.drawable.red_48;
	    	 break;
	     case ICON_BLUE:
	    	 retValue = R.drawable.blue_48;
	    	 break;
	     case ICON_BLACK:
	    	 retValue = R.drawable.black_48;
	    	 break;
	     case ICON_GREEN:
	    	 retValue = R.drawable.green_48;
	    	 break;
	     case ICON_ORANGE:
	    	 retValue = R.drawable.orange_48;
	    	 break;
	     case ICON_PINK:
	    	 retValue = R.drawable.pink_48;
	    	 break;
	     case ICON_PURPLE:
	    	 retValue = R.drawable.purple_48;
	    	 break;
	     }
		 return retValue;
	 }
	 
	 /**
	  * Same mapping as getIcon with the 25-size drawables, e.g. a stored 1 returns blue_25 and an
	  * unknown value red_25.
	  */
	 public static int getIconSmall(Context ctx) {
		 SharedPreferences settings = ctx.getSharedPreferences("MathAlarmClockPrefs", Context.MODE_PRIVATE);
	     int iconColor = settings.getInt("iconColor", ICON_RED);
	     int retValue = R.drawable.red_25;
    	 switch (iconColor) {
	     case ICON_RED:
	     default:
	    	 retValue = R.drawable.red_25;
	    	 break;
	     case ICON_BLUE:
	    	 retValue = R.drawable.blue_25;
	    	 break;
	     case ICON_BLACK:
	    	 retValue = R.drawable.black_25;
	    	 break;
	     case ICON_GREEN:
	    	 retValue = R.drawable.green_25;
	    	 break;
	     case ICON_ORANGE:
	    	 retValue = R.drawable.orange_25;
	    	 break;
	     case ICON_PINK:
	    	 retValue = R.drawable.pink_25;
	    	 break;
	     case ICON_PURPLE:
	    	 retValue = R.drawable.purple_25;
	    	 break;
	     }
		 return retValue;
	 }
	 
	 /**
	  * Shown after each pick. The negative button, labeled with the platform OK string and given
	  * no listener, only closes the prompt, while the positive button broadcasts a launcher
	  * shortcut request.
	  */
	 private static void createHomeIconDialog() {
		 new AlertDialog.Builder(parentCtx)
         .setTitle(R.string.home_screen_icon)
         .setMessage(R.string.home_screen_icon_text)

         .setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface d, int w) {
            	// create an intent that, when broadcast, will add the
// alias to the Android Home screen .
            	 Intent intent = new Intent( ); 
            	 // we'll pass the intent that will be applied when the alias is
// selected from the home screen on the android intent
            	 Intent intentS = new Intent(parentCtx, MAC.class);
            	 // The nested intent, aimed at MAC, is the one the shortcut fires when tapped.
            	 intent.putExtra( "android.intent.extra.shortcut.INTENT", intentS);
            	 // add the name
            	 intent.putExtra("android.intent.extra.shortcut.NAME", parentCtx.getResources().getString(R.string.app_label));
            	 // add the icon for the shortcut
            	 Parcelable iconResource = Intent.ShortcutIconResource.fromContext(parentCtx, getIcon(parentCtx));
            	 // The icon comes from getIcon, so it reflects the color just committed in
            	 // setIconColor.
            	 intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
            	 // now, send the broadcast so it can be added to
//the Android home screen
            	 intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            	 // The broadcast carries the INSTALL_SHORTCUT launcher action; a launcher that
            	 // handles it reads the INTENT, NAME and ICON_RESOURCE extras set above.
            	 parentCtx.sendBroadcast(intent); 
             }
         })
         .setNegativeButton(android.R.string.ok, null)
         .show();
	 }
}

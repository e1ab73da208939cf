/*
 * Unity host activity that links the app lifecycle to the plugin. onCreate starts
 * SunNotificationService. On Android 13 and later it creates the background playback service only
 * once the notification permission is granted, either at once or after the request; earlier
 * versions create it in every onStart. onResume marks the app as foreground, reports a
 * notification tap to the Unity object PlatformAPIs and stops background playback, and onStop
 * clears the foreground flag. Activity results and new intents are forwarded to Unity as messages.
 */
package com.dorvora.sunscoolplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverrideUnityActivity extends UnityPlayerActivity 
{
	final int PERMISSION_REQUEST_CODE = 112;
	/**
	 * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
	 */
	final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

	/**
	 * Built during field initialisation, before onCreate runs; KeybP only stores the reference
	 * when it is constructed.
	 */
	public KeybP keyb = new KeybP(this);	
	String LOGTAG = "OverrAct";
    MemoryBoss mMemoryBoss;
    private String resumedUri;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(LOGTAG, "onCreate called!");

		startService(new Intent(this, SunNotificationService.class));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			checkAndRequestPermissions();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			Log.d(LOGTAG, "SDK<33 call CreatePlaybackService()");
			BackGroundPlayer.getInstance().CreatePlaybackService();
		}
	}


	/**
	 * When the permission is already granted, it creates the playback service directly and returns
	 * true. It returns false after launching a request; the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	private boolean checkAndRequestPermissions()
	{
		int notificationPermission;
		List<String> listPermissionsNeeded = new ArrayList<>();

		notificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
		if (notificationPermission != PackageManager.PERMISSION_GRANTED) {
			Log.d(LOGTAG, "Need request permission: POST_NOTIFICATIONS");
			listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
		} else if (notificationPermission == PackageManager.PERMISSION_GRANTED){
			Log.d(LOGTAG, "notification PERMISSION_GRANTED  ===> CreatePlaybackService()");
			BackGroundPlayer.getInstance().CreatePlaybackService();
		} else {
			Log.d(LOGTAG, "notificationPermission CODE = "+notificationPermission);
		}

		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(
					this,
					listPermissionsNeeded.toArray(new String[0]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Below Android 13, onStart already creates the service, so results are ignored here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}

		if (requestCode != REQUEST_ID_MULTIPLE_PERMISSIONS) {
			return;
		}
		Map<String, Integer> dataPermissionsResult = new HashMap<>();

		Log.d(LOGTAG, " grantResults.length = " + grantResults.length);
		// An empty grantResults means the request was interrupted; nothing is created then.
		if (grantResults.length > 0) {
			// Results are keyed by permission name, so the check below does not depend on array
			// order.
			for (int i = 0; i < permissions.length; i++) {
				dataPermissionsResult.put(permissions[i], grantResults[i]);
				Log.d(LOGTAG, " permissions["+i+"] = " + permissions[i] +" gr = " + grantResults[i]);
			}
			if (dataPermissionsResult.containsKey(Manifest.permission.POST_NOTIFICATIONS) &&
					(dataPermissionsResult.get(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
				Log.d(LOGTAG, "NOTIFY Allow call CreatePlaybackService()");
				BackGroundPlayer.getInstance().CreatePlaybackService();
			} else {
				Log.d(LOGTAG, "onCreate NOTIFY Deny");
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
			
		Log.d(LOGTAG, "onDestroy called!");
	}
	

	@Override
	protected void onStop() 
	{
		super.onStop();
		
        // Static flag shared with KeybP; onResume sets it back to true.
        KeybP.isForeground = false;
		
		Log.d(LOGTAG, "onStop called! isForeground = false");	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		Log.d(LOGTAG, "onResume() , set isForeground = true");

		KeybP.isForeground = true;
	    
        // getIntent still returns the intent that started the activity, because onNewIntent does
        // not call setIntent.
        Intent intent = getIntent();        
        if(intent != null)
        {
        	if(intent.getExtras() != null)
        	{
        		if(intent.getExtras().containsKey("ID_KEY"))
        		{
        		// A launch restored from recents carries the old extras, so it is skipped rather
        		// than reported as a new tap.
        		if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)  == 0)
					{
					int notificationId = intent.getExtras().getInt("ID_KEY");
					// Only positive ids are reported: e.g. an ID_KEY of 7 sends "7" to
					// OnNotificationTap.
					if(notificationId > 0)
					{
						Log.d("LOCAL_NOTIFICATION:", "WOW !!!!!!!!!!!! ID_KEY = " + notificationId); 

						// reset so the same tap is not reported again on the next resume
						intent.putExtra("ID_KEY", 0);

						UnityPlayer.UnitySendMessage("PlatformAPIs", "OnNotificationTap", "" + notificationId);
					}
        		}
        		}
        }
    }

	// Runs on every resume, after the notification check: when the player reports it is ready,
	// background playback stops because the activity is in front.
	if(BackGroundPlayer.getInstance().isPlayerReady) BackGroundPlayer.getInstance().StopPlay();
	};
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    	
    	Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);

    	super.onActivityResult(requestCode, resultCode, data);
    	
    	
    	// Request codes 55 and 56 go to separate Unity callbacks, with the result code as text.
    	// Any other code goes to OnShareRes with the request code in the message.
    	if(requestCode == 55)
    	{
    		UnityPlayer.UnitySendMessage("PlatformAPIs", "OnSharePictureRes", "" + resultCode);
    	}
    	else if(requestCode == 56)
    	{
    		UnityPlayer.UnitySendMessage("PlatformAPIs", "OnShareRes", "" + resultCode);
    	}
		else
		{
    		UnityPlayer.UnitySendMessage("PlatformAPIs", "OnShareRes", "##### requestCode = " + requestCode);
		}
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
		// Intents without an action are not forwarded, and the message carries only the action
		// string, not the extras.
		if(newIntent == null) return;
		
		super.onNewIntent(newIntent);
		
		String action = newIntent.getAction();
		
		if(action == null) return;
		
		UnityPlayer.UnitySendMessage("PlatformAPIs", "OnNewIntent", action);
    }
}

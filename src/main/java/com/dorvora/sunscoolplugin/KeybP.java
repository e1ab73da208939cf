/*
 * Shows a text-entry field for Unity in a title-less dialog pinned to the bottom of the screen,
 * tracks whether the soft keyboard is open, and offers a few extra helpers: email, music volume
 * and dp/px conversion. OpenKeyboard stores the style fields, registers a global layout listener
 * once, and queues createEditText on the UI thread. createEditText builds the dialog and stores it
 * in setDialog. When the listener sees the keyboard close, hideDialog dismisses the dialog, so the
 * next OpenKeyboard call builds a new one. setDialog, dialogQueued, wasOpened and bActive are
 * shared between the calling thread and UI-thread callbacks.
 */
package com.dorvora.sunscoolplugin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeybP
{
	/**
	 * When true, the input row is built 1 px tall, and the height queries stop adding or
	 * subtracting editText_Height_px.
	 */
	boolean hideInput = false;
    /**
     * Set once AddIsKeybShownOnGlobalLayoutListener succeeds, so OpenKeyboard never registers a
     * second listener.
     */
    boolean isListener = false;
	 int idLay;
	 /**
	  * Text handed from setText to the UI-thread Runnable setStrEditText.
	  */
	 String setStrText = "";

	/**
	 * Static, so it is shared by every instance; OverrideUnityActivity writes it in onResume and
	 * onStop.
	 */
	public static boolean isForeground = false; //os pause resume

    public UnityPlayerActivity unityActivity;  //MainActivity
	 EditText setEditText;	 
	 /**
	  * Height in pixels of the input row. It is used as the LinearLayout height and is subtracted
	  * from or added to the measured heights while the row is visible.
	  */
	 int editText_Height_px = 0;
	 int editText_sizeFont_dp = 30;
	 /**
	  * Set true by KeybVisibilityChanged when the keyboard appears and false by hideDialog.
	  */
	 boolean bActive = false;
	 int editTextColorF = Color.BLACK;
	 int editTextColorB = Color.WHITE;
	
	public boolean isActive() 
	{
		return bActive;
	}
	
	
	  /**
	   * Returns an empty string while no dialog exists. Otherwise it returns a filtered copy of
	   * the field's text: e.g. "a©b" gives "ab", since © is an OTHER_SYMBOL char.
	   */
	  public String getText()
	{
		String res = "";
		
		if(setDialog != null) 
		{
			String str = setEditText.getText().toString();
			
			// Filters one char at a time, so both halves of a surrogate pair are dropped, e.g. an
			// emoji disappears completely. OTHER_SYMBOL chars are dropped too; every other char
			// keeps its order.
			for(int i=0; i < str.length(); i++)
			{			 
				char c = str.charAt(i);
				int t = Character.getType(c);

				if(t != Character.SURROGATE) //19 выбросить
				{
					if(t != Character.OTHER_SYMBOL)
					{								
						res +=  c;	
					};
				} 
			 }
		}
		return res;
	}

		
   /**
    * Only stores the activity; no views or listeners are created until OpenKeyboard is called.
    */
   public KeybP(UnityPlayerActivity _unityActivity)
	{	

		 unityActivity = _unityActivity;	

	}


	    /**
	     * Last keyboard state seen by isKeyboardShown; a layout pass acts only when the new state
	     * differs from it. hideKeyboard resets it to false.
	     */
	    private boolean wasOpened = false;
		/**
		 * Outcome text of the last run of setStrEditText, read back by setText.
		 */
		private String sResSetText = "no set";

		 /**
		  * Runs on the UI thread, where the EditText may be changed. It moves the cursor to the
		  * end of the new text: e.g. "hello" puts the selection at index 5.
		  */
		 private Runnable setStrEditText = new Runnable() 
		{
			 public void run() 
			{
				if(setEditText != null) 
				{
					 setEditText.setText(setStrText);
                     setEditText.setSelection(setStrText.length());
					 sResSetText = "ok";
			    }	
				else
				{
					sResSetText = "setEditText == null";
				}
			 }		
		}; 	 
	
	  /**
	   * Returns "setDialog == null" when no dialog exists. Otherwise it queues setStrEditText.
	   * runOnUiThread runs it at once only when called on the UI thread, so a call from another
	   * thread returns the outcome of an earlier run ("no set" before the first). Exceptions come
	   * back as their toString, and types not listed first get " ?error" appended.
	   */
	  public String setText(String setStrText0)
	{
	  try
	  {
			if(setDialog != null) 
			{				
				setStrText = setStrText0;
				
				unityActivity.runOnUiThread(setStrEditText);
				
				return sResSetText; //вовзаращаем ошибку
			}
			else return "setDialog == null";
		}
		catch( NullPointerException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( ClassCastException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( IllegalStateException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( IllegalThreadStateException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( SecurityException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( TypeNotPresentException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( UnsupportedOperationException e ) 
	    {  
	         return e.toString();  
	    }  
	    catch( Exception e ) 
	    {  
	         return e.toString() + " ?error";  
	    } 	  
	}

	
	  /**
	   * Height in pixels of the visible window area above the input row: e.g. a visible frame of
	   * 1200 px and an editText_Height_px of 100 give 1100. With hideInput the row is not
	   * subtracted. Returns -2 when there is no decor view.
	   */
	  public int getViewHeight()
	{
        final View rootView = unityActivity.getWindow().getDecorView();

        if (rootView == null) return -2;
		       
		       Rect rect = new Rect();
			   
			   rootView.getWindowVisibleDisplayFrame(rect);
			
		if(!hideInput)
		{		
		 return (rect.height() - editText_Height_px);
		}
		else
		{
		 return (rect.height());
		}
	}

	
	
	   /**
	    * Counts the part of the decor view below the visible frame as keyboard: e.g. a decor
	    * height of 2000 and a visible height of 1200 give 800. While the row is visible
	    * editText_Height_px is added, so a 100 px row gives 900.
	    */
	   public int getKeyboardHeight()
	{
		 final View rootView = unityActivity.getWindow().getDecorView();
		 Rect rect = new Rect();
		 rootView.getWindowVisibleDisplayFrame(rect);
			
		 int h = rootView.getHeight();
			
		if(!hideInput) return h - rect.height() + editText_Height_px;
		else return h - rect.height();
	}
	
	
	
	
	 /**
	  * Current music-stream volume as a fraction of its maximum: e.g. 5 of 15 gives about 0.33.
	  */
	 public float getMusicVolume()
	{
		AudioManager af = (AudioManager)unityActivity.getSystemService(Context.AUDIO_SERVICE);
		
		return ((float)af.getStreamVolume(AudioManager.STREAM_MUSIC)) / af.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
		
	
	 /**
	  * The dialog being shown, or null. It is non-null only from the end of createEditText until
	  * hideDialog dismisses it; getText and setText test it.
	  */
	 private Dialog setDialog;
	 // True from OpenKeyboard queueing createEditText until it runs; hideDialog clears it to cancel.
	 private boolean dialogQueued = false;
	 
	 /**
	  * The dismiss listener does nothing, so clearing setDialog is left to hideDialog.
	  */
	 private void SetDialog(Dialog setDialog0) 
	{
		setDialog = setDialog0;
		
		setDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{						
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
			}
		}); 
	}
	

	 /**
	  * Runs on the UI thread. It builds a horizontal LinearLayout holding one EditText, puts it in
	  * a title-less Dialog anchored to the bottom, shows the dialog with the keyboard forced
	  * visible, and finally records it through SetDialog.
	  */
	 private Runnable createEditText = new Runnable() 
		{
			public void run()
			{
				// Returns at once if hideDialog cleared the flag between queueing and running, so
				// a hide that arrives first wins.
				if (!dialogQueued) return;
				dialogQueued = false;

		        final View rootView = unityActivity.getWindow().getDecorView();

                if (rootView == null) return; //проверка еще раз, в другом потоке запускаем.


                Rect rect = new Rect();

				rootView.getWindowVisibleDisplayFrame(rect);
				
                int h;
			if(!hideInput) 	
			{
				 // The row height is editText_Height_px when the field is visible, and 1 px when
				 // hideInput is set, so the field stays in the window but takes almost no space.
				 h = editText_Height_px;
			}
			else 
			{
				 h = 1;
			}	

			LinearLayout ll = new LinearLayout(unityActivity);	
	
            // Width is the visible frame width minus 2, e.g. 1080 gives 1078, and the weight is
            // 80. The same params object is later given to the EditText.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(rect.width() - 2,h, 80);

            ll.setOrientation(LinearLayout.HORIZONTAL);				
            ll.setLayoutParams(param);

			 EditText editText = new EditText(unityActivity);

			if(hideInput) 
			{
				 changeInputType(editText, InputType.TYPE_CLASS_TEXT 
												| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
												| InputType.TYPE_TEXT_FLAG_MULTI_LINE
												| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                                              );
			}
            else
			{
				changeInputType(editText, InputType.TYPE_CLASS_TEXT 
												| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
												| InputType.TYPE_TEXT_FLAG_MULTI_LINE
												| InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
			}
			
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText_sizeFont_dp);
			
			editText.setTextColor(editTextColorF);            
			editText.setBackgroundColor(editTextColorB);
			
			
			editText.setHint("");
			// Because param is shared, these margins also change the layout's own params.
			param.setMargins(1, 1, 1, 1);
			editText.setGravity(Gravity.TOP);	
			editText.setLayoutParams(param);			
			
			 setEditText = editText;
	
			ll.addView(editText);	

			
		 Dialog dialog = new Dialog(unityActivity);											
										
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		Window window = dialog.getWindow();
		
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the Unity view behind it.
		// Clearing FLAG_DIM_BEHIND keeps the game from being darkened.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);			

		window.setGravity(Gravity.BOTTOM);


		ColorDrawable colorDrawable = new ColorDrawable();	
			
			if(hideInput)	colorDrawable.setAlpha(10);
			else colorDrawable.setAlpha(0xff);
			
		window.setBackgroundDrawable(colorDrawable);
	
		dialog.setContentView(ll);			
			
		editText.setFocusableInTouchMode(true);
			
			// The keyboard is forced visible only when the field actually took focus.
			if(editText.requestFocus())
			{
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);		
			}
	
		dialog.show();	
		

		// setDialog is set only after show(), so until this point getText and setText still report
		// that there is no dialog.
		SetDialog(dialog);				
			}
		};
	
	
	 private void ShareMy(String imageFile) 
	{	
		File imageFileToShare = new File(imageFile);

		 FileProvider.getUriForFile(unityActivity.getApplicationContext(), unityActivity.getPackageName() + ".fileprovider", imageFileToShare);	
	}	
	
	
	
	/**
	 * True when at least one activity can handle ACTION_SEND for the given MIME type, e.g.
	 * "text/plain".
	 */
	public boolean isMailClientPresent(String type)
	{
		//  Here we create a look up
	   Intent intent = new Intent(Intent.ACTION_SEND);
	   intent.setType(type); // Set the MIME type
	   PackageManager packageManager = unityActivity.getApplicationContext().getPackageManager();
	  
	   return (packageManager.queryIntentActivities(intent, 0).size() > 0);
	}
		
		
	/**
	 * Opens a chooser for a text/plain ACTION_SEND carrying one recipient, a subject and a body.
	 */
	public void SendEmail(String toWho, String subject_, String contentMsg)
	{
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	  
		emailIntent.setType("text/plain");  
			
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toWho});

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject_);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentMsg);
			
		unityActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));		
	}	
	 
	/**
	 * Logs the message under the title as tag, then shows an alert that can't be cancelled by back
	 * or outside taps; its single button closes it.
	 */
	private void ShowAlert(String title, String message)
	{
		Log.d(title , message);
		AlertDialog.Builder adb=new AlertDialog.Builder(unityActivity);
		adb.setTitle(title);
		adb.setMessage(message);
		adb.setCancelable(false);				
		adb.setNegativeButton("\u041e\u041a", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog2, int which) 
			{
				dialog2.cancel();
			}
		});

		adb.create().show();
	}	
	/**
	 * Copies the data in 2048-byte chunks until read returns 0 or -1, then closes both streams in
	 * finally. Errors are reported through ShowAlert and are not rethrown.
	 */
	private void copyInputStreamToFile( InputStream in, File file ) 
	{
        OutputStream out = null;
    
        try 
		{
            out = new FileOutputStream( file );
            byte[] buf = new byte[ 2048 ];
            int len;
            while((len=in.read(buf))>0)
			{
                out.write(buf,0,len);
            }
        } catch (Exception e) 
		{
				 ShowAlert("copyInputStreamToFile", e.toString());
				 e.printStackTrace();
        }
		finally 
		{
            // Ensure that the InputStreams are closed even if there's an exception.
            try 
			{
                if ( out != null ) 
				{
                    out.close();
                }
    
                // The input stream is closed here as well, so the caller must not reuse it
                // afterwards.
                in.close();
            }
            catch ( IOException e ) 
			{
				 ShowAlert("copyInputStreamToFile", e.toString());
				 e.printStackTrace();
            }
        }
    }
	
	/**
	 * Adds a listener on the decor view that re-checks keyboard visibility after every layout
	 * pass. It returns false without registering when there is no decor view, so OpenKeyboard
	 * tries again on its next call.
	 */
	private boolean AddIsKeybShownOnGlobalLayoutListener()
	{
		final View rootView = unityActivity.getWindow().getDecorView();

        if (rootView == null) return false;
		
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
	        @Override
	        public void onGlobalLayout() 
			{
				isKeyboardShown(unityActivity.getWindow().getDecorView());
	        }
		});

		return true;
	};
 
    
	/**
	 * Treats the keyboard as shown when the decor view is taller than the visible frame by at
	 * least 100 dp, plus 48 dp on Lollipop and later. For example, at density 2 the threshold is
	 * 148 dp = 296 px, so an 800 px gap counts as shown and a 100 px gap does not. Only a change
	 * from wasOpened reaches KeybVisibilityChanged. The returned string is diagnostic text for
	 * GetKeybHeightDefault.
	 */
	private String isKeyboardShown(View rootView)
    {
        final int softKeyboardHeight = 100;

        int navigationBar = 0;

        final DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
         navigationBar = 48;
        }

        final int totalHeight = navigationBar + softKeyboardHeight;

        final int keyboardOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, totalHeight, dm);

        ///////////////////////

        Rect r = new Rect();        
        
        rootView.getWindowVisibleDisplayFrame(r);


        // r.bottom - r.top is the height of the visible frame.
        int heightDiff = rootView.getHeight() - (r.bottom - r.top);
        
        boolean isShown = heightDiff >= keyboardOffset;
    
        // Layout passes fire often; a pass that sees the same state again only logs.
        if (isShown == wasOpened)
        {
            Log.d("Keyboard state", "Ignoring global layout change...");
            return "heightDiff=" + heightDiff + "  estimatedKeyboardHeight=" + keyboardOffset + "  isShown=" + isShown + "  wasOpened=" + wasOpened;
        }
        
        wasOpened = isShown;

        KeybVisibilityChanged(isShown);

        return "heightDiff=" + heightDiff + "  estimatedKeyboardHeight=" + keyboardOffset + "  isShown=" + isShown + "  wasOpened=" + wasOpened;
    };
  
    
    /**
     * A hide closes the dialog through hideDialog; a show only sets bActive.
     */
    private void KeybVisibilityChanged(boolean isShown) 
    {		
        if (!isShown)
		{
           hideDialog();
        }	
		else
		{
		  bActive = true;
		};
    };	
	

	 /**
	  * Runs the same check as the layout listener, so the call itself can trigger
	  * KeybVisibilityChanged when the state differs from wasOpened.
	  */
	 public String GetKeybHeightDefault()
	{
		final View rootView = unityActivity.getWindow().getDecorView();
		
		return isKeyboardShown(rootView);
	};
			
	  /**
	   * Stores the style arguments first, so that createEditText reads them when it runs on the UI
	   * thread. Returns "ok" once the work is queued, not once the dialog is shown; exceptions are
	   * returned as text.
	   */
	  public String OpenKeyboard(boolean hideInput0, int editTextColorF0, int editTextColorB0, int editText_Height_px0, int editText_sizeFont_dp0)
	{
		try
		{	
		
		hideInput = hideInput0;
			
		editTextColorF = editTextColorF0;
		editTextColorB = editTextColorB0;
		editText_Height_px = editText_Height_px0;
		editText_sizeFont_dp = editText_sizeFont_dp0;				
        
        // Registration is retried on each call until it succeeds once.
        if (!isListener) isListener = AddIsKeybShownOnGlobalLayoutListener();
		
			// A new dialog is created only when none exists or is queued. A dialog that is already
			// open keeps its old colours and sizes.
			if (setDialog == null && !dialogQueued)
			{
				dialogQueued = true;
				unityActivity.runOnUiThread(createEditText);
			}
			
			return "ok";
		}
		catch( NullPointerException e ) 
	      {  
	           return e.toString();  
	      }  
	      catch( ClassCastException e ) 
	      {  
	           return e.toString();  
	      }  
	      catch( IllegalStateException e ) 
	      {  
	           return e.toString();  
	      }  
	      catch( IllegalThreadStateException e ) 
	      {  
	           return e.toString();  
	      }  
	      catch( SecurityException e ) 
	      {  
	           return e.toString();  
	      }  
	      catch( TypeNotPresentException e ) 
	      {  
	           return e.toString();  
	      }  
	     catch( UnsupportedOperationException e ) 
	     {  
	          return e.toString();  
	     }  
	     catch( Exception e ) 
	     {  
	          return e.toString() + " ?error";  
	     } 
	}
	
	  /**
	   * Resetting wasOpened makes the next keyboard appearance count as a change, so bActive is
	   * set again. Always returns 0.
	   */
	  public int hideKeyboard()
	{		
		wasOpened = false;
        hideDialog();
			
	return 0;
	}

	
	  /**
	   * Dismisses the dialog and clears setDialog, so the next OpenKeyboard builds a new one. A
	   * dialog that is queued but not yet built is cancelled.
	   */
	  private void hideDialog() 
	{		
		 bActive = false;
		 dialogQueued = false;
		if(setDialog != null) 
		{					
			setDialog.dismiss();
			setDialog = null;
		}; 
	}
	
	
	  /**
	   * Scales by the horizontal physical dpi over 160, not by the density bucket: e.g. an xdpi of
	   * 320 turns 10 dp into 20 px.
	   */
	  public int dpToPx(int dp) 
	{
		DisplayMetrics displayMetrics = unityActivity.getWindow().getDecorView().getResources().getDisplayMetrics();
			
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));  //160
					
		return px;
	}
	
	
	  /**
	   * Inverse of dpToPx with the same xdpi/160 factor: e.g. 20 px at an xdpi of 320 gives 10 dp.
	   * The int is divided by a float, so the fraction is kept until Math.round.
	   */
	  public int pxToDp(int px) 
	{
		DisplayMetrics displayMetrics = unityActivity.getWindow().getDecorView().getResources().getDisplayMetrics();
			
		int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));  //160
			
		return dp;
	}
	
	
	private void changeInputTypeAndImeOptions(EditText editText, int newType, int newImeOptions) 
	{
	     int inputType;
	  
	     if (newType != 0) 
		 {
	    	 inputType = newType;
	     } 
		 else 
		 {
	         inputType = editText.getInputType();
	     }

	     editText.setImeOptions(newImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
	
	     editText.setInputType(inputType);
		
		
	     InputMethodManager imm = (InputMethodManager)unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	     
		 if (imm != null)
	     {
		   imm.restartInput(editText);
	     }
	}
 	 
 	 
   /**
    * A newType of 0 keeps the field's current input type. restartInput makes a keyboard that is
    * already attached pick up the new type.
    */
   private void changeInputType(EditText editText, int newType) 
	{
	     int inputType;
	  
	     if (newType != 0) 
		 {
	    	 inputType = newType;
	     } 
		 else 
		 {
	         inputType = editText.getInputType();
	     }
	
	     editText.setInputType(inputType);
		
		
	     InputMethodManager imm = (InputMethodManager)unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	     
		 if (imm != null)
	     {
		   imm.restartInput(editText);
	     }
	}

	 private int showSoftKeyboard()
	{	
		View view = unityActivity.getCurrentFocus();
			
		if (view == null) 
		{
            view = new View(unityActivity);
        };
			
		InputMethodManager mgr = (InputMethodManager) unityActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
		
		mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		
		return 1;	
	}

}

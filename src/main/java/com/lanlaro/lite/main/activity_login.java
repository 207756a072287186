package com.lanlaro.lite.main;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanlaro.lite.R;
import com.lanlaro.lite.fingerprint.FingerprintAuth;
import com.lanlaro.lite.images.EncDecFileService;
import com.lanlaro.lite.orm.MConfig;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;
import com.lanlaro.lite.util.BackupManager;
import com.lanlaro.lite.util.PasswordHash;

import java.io.IOException;
import java.io.InputStream;

import wei.mark.standout.StandOutWindow;

/*
 * Modos ("modo"):
 * 1 = cambiar password, 2 = crear cuenta, 3 = login,
 * 4 = login cargando la llave, 5 = password de la nube
 */
public class activity_login extends Activity {
	private Boolean importPhotosMode = false;
	private EditText passwordField = null;
	private CardFormatter store = null;
	private String previousPassword = null;
	private MediaPlayer alarmPlayer;
	private AssetManager assets;
	private InputStream assetStream = null;
	SharedPreferences prefs = null;
	private ImageView fingerprintIcon = null;
	/**
	 * Values follow the mode list above the class. It stays 0 when the intent has no extras, and
	 * verifyPassword may change it to 4.
	 */
	private int mode = 0;
	private static int actionNone=0;  
	private static int actionFinish=1;
	 private String firstPassword =null,confirmPassword=null;
	ProgressDialog progressDialog;
	/**
	 * Read from the change_old_pass extra and true by default. It is left null when the intent
	 * carries no extras.
	 */
	private Boolean changeOldPass;
	
	
	/**
	 * Request 130 starts EncDecFileService in modo 2 unless SyncManager.imageServiceState is 1. In
	 * that case only the wait_enc_process_running message is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent i;
		 switch(requestCode) { 
	         case 130: 
		
		        	 	if(SyncManager.imageServiceState != 1)
		        	 	{
		
		   			 	i = new Intent(this, EncDecFileService.class);
		       			i.putExtra("modo", 2);
		   			 	startService(i); 
		   			 	
		        		 }else{
		        			Toast.makeText(this, AppUtils.getStringByName(this, "wait_enc_process_running", "string"), Toast.LENGTH_LONG).show();
		        		 }
		        	   				 	
		             break; 
		     } 
		
	}

		
	/**
	 * Modes 1 and 2 unlock the session again, since onCreate locked it. Only mode 1 closes the
	 * screen. Every other mode sends the whole task to the background, so Back never shows the
	 * activity under the login.
	 */
	@Override
public void onBackPressed() {

if(mode == 1
		|| mode == 2 )	  AppSettings.sessionUnlocked=true;
	if(mode==1){
		finish();
	}else{
		
	    //go to Home
	    moveTaskToBack(true);
	}
	   
}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
	    ScreenSecurity.getInstance(this);
        ScreenSecurity.setSecure(this);
        
		Bundle b =getIntent().getExtras();
		if(b != null)
		 {
			mode = b.getInt("modo");
			importPhotosMode = b.getBoolean("importFotosMode", false);
			changeOldPass = b.getBoolean("change_old_pass",true);
		 }
		
		// The session stays locked while this screen is up. It is unlocked after a successful login,
		// a password change or creation, or when leaving in modes 1 and 2.
		AppSettings.sessionUnlocked=false;
		assets = getAssets();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ActionBar actionBar = getActionBar();
		StandOutWindow.closeAll(activity_login.this,LogPassPanelBox.class);

		passwordField = (EditText)findViewById(R.id.editTextLoggin);
		// Typed passwords are capped at 50 characters.
		passwordField.setFilters(new InputFilter[] {
			    new InputFilter.LengthFilter(50)
			});
		
		if(mode == 1)
		{
			// Keeps the password set at the last successful login before it is replaced.
			// handleResult hands it to SyncManager as cloudPassword.
			previousPassword = CardRepository.sessionPassword;
		}
		
		
		// Modes that enter a new value (change, create, cloud) get an up button and a plain gray
		// background. Login modes get the theme and fingerprint unlock instead.
		if(mode == 2 || mode == 1 
				|| mode == 5)
		{
			 if(mode == 1){
				 passwordField.setHint(AppUtils.getStringByName(this, "enter_new_password_title", "string"));
			 } else if(mode == 5){
				 passwordField.setHint(AppUtils.getStringByName(this, "enter_passw_cloud", "string"));
			 } else {	
				passwordField.setHint(AppUtils.getStringByName(this, "enter_new_password_title","string"));
			 }
		 
			 actionBar.setDisplayHomeAsUpEnabled(true);
		
			applyBackgroundColor(Color.LTGRAY);
		}
		else
		{
			passwordField.setHint(AppUtils.getStringByName(this, "enter_password_title", "string"));
			actionBar.setDisplayHomeAsUpEnabled(false);
			
			
			
			//backgroud themes
			loadBackground();
		}
		//listener con el return, Enter Key Action
		passwordField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
			        // If the event is a key-down event on the "enter" button
			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			          // Perform action on key press
			        	submitPassword(null);
			        	// Consuming the key keeps Enter from reaching the field.
			        	return true;
			        }
			        return false;
			    }
			});
		 if( mode != 2 && mode != 1 && mode != 5)
		 {
			 if(prefs.getBoolean("fingerprint_unlock_option", false) == true)
			 {
				// In login modes the fingerprint prompt opens at once. The icon below lets the
				// user open it again.
				startFingerprintAuth();
			 }
		 }
		 
		// Show the fingerprint icon when fingerprint unlock is enabled
	    	  if( mode != 2 && mode != 1 && mode != 5)
			   if(prefs.getBoolean("fingerprint_unlock_option", false) == true)
	       {
	            fingerprintIcon = (ImageView) findViewById(R.id.fingerprint_icon_login);

	            // The three-argument getDrawable needs API 21, so older devices get no icon
	            // listener.
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (fingerprintIcon != null))
	            {
	                fingerprintIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_fp_40px, getApplicationContext().getTheme()));

	                fingerprintIcon.setOnClickListener(new View.OnClickListener()
	                {
	                    @Override
	                    public void onClick(View v)
	                    {
	                    	startFingerprintAuth();
	                    }
	                });
		        }
	        }
	          
	        
	}
	    
	 private void startFingerprintAuth()
	 {
		 // Rechecks the preference, so an icon tap does nothing once fingerprint unlock is off.
		 if(prefs.getBoolean("fingerprint_unlock_option", false))
		 {
				new FingerprintAuth(this);
				
				FingerprintAuth.prepare();
				
      			FingerprintAuth.authenticate(2, AppUtils.getStringByName(this, "sign_in", "string"));
		 }
	 }
	    
	
	/**
	 * Tiles lockthemes/<screen_lock_themes>.png (white_leather by default) across the login
	 * layout. If the asset cannot be opened, the layout falls back to light gray.
	 */
	public void loadBackground()
	{
		   LinearLayout l =(LinearLayout) getWindow().getDecorView().findViewById(R.id.layaut_login) ;
		   
	        try 
	        {
	            // get input stream
	            String themePath = ("lockthemes/" + prefs.getString ("screen_lock_themes", "white_leather")  + ".png");
				assetStream = assets.open(themePath);
	            
	            // load image as Drawable
	            Bitmap bitmap = BitmapFactory.decodeStream(assetStream);
	            assetStream.close();
	            
	            // set image to Drawable
	            BitmapDrawable  drawable =  new BitmapDrawable(this.getResources(), bitmap);
	            drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
	            // setBackground only exists from API 16.
	            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	            {
	            	l.setBackgroundDrawable(drawable);
	            }else{
	            	l.setBackground(drawable);
	            }
	            

	            } catch (IOException e) {
	            	applyBackgroundColor(Color.LTGRAY );
	            }	
	}
	public void applyBackgroundColor(int color) {
		LinearLayout l =(LinearLayout) getWindow().getDecorView().findViewById(R.id.layaut_login) ;
		l.setBackgroundColor(color);
		
	}
		
	
	/**
	 * The dialog cannot be cancelled. With actionFinish, OK sets result 5 in mode 1 or RESULT_OK
	 * in mode 2 and then closes; other modes close with no result. The upgrade dialog shows on
	 * every OK.
	 */
	private void showDialog(int titulo, int icon, String msg, int nombreBtnpositivo, final int actionfinish)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titulo);
		builder.setIcon(icon);
		builder.setCancelable(false);
		builder.setMessage(msg);
		
		//boton ok
		builder.setPositiveButton(nombreBtnpositivo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
					if(actionfinish==actionFinish){
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result","resultado");
						if(mode == 1)
						{	
						setResult(5,returnIntent);
						 	
						}
						if(mode == 2)
						{	
						setResult(RESULT_OK);
						 	
						}
						
						finish();
					}
				AppUtils.showUpgradeDialog(activity_login.this);
	            dialog.cancel();
	           
			}
		});
		
		builder.show();
	}

	/**
	 * A non-null p replaces the field text first. An empty field does nothing.
	 */
	public void submitPassword(String p)
	{
		if(p != null)
		{
			passwordField.setText(p);
		}
		
		if(!passwordField.getText().toString().isEmpty())
		{
			// Modes 1 and 2 take the new password twice. The first entry is validated and kept in
			// firstPassword; the second must equal it. A mismatch starts over at the first entry.
			if(mode == 2 || mode == 1)
			{
				String passwordError="";
				// Only the first entry is validated, so the confirmation leaves passwordError empty.
				if(firstPassword==null)
					passwordError=validatePassword(passwordField.getText().toString()); 
				
				if(passwordError.isEmpty())
				{
					
					if(firstPassword==null)
					{
						firstPassword=passwordField.getText().toString();
						passwordField.setText("");
						passwordField.setHint(AppUtils.getStringByName(this, "confirm_password_title","string"));
						
					} else {
						
						confirmPassword=passwordField.getText().toString();
						
						if(firstPassword.equals(confirmPassword))
						{
								AppSettings.outsideScreenOpen=true;
								progressDialog = new ProgressDialog(activity_login.this );
								if(mode == 2)
								{
									 // Mode 2 opens the database here, on the UI thread, before
									 // the task writes the new account.
									 CardRepository.ensureDatabaseOpen(this);
								}
								new PasswordTask().execute(firstPassword);
								
						} else {
							
							showDialog(R.string.error_title, R.drawable.alert, AppUtils.getStringByName(this, "passwords_do_not_match_error", "string"), R.string.ok_button, actionNone);
							passwordField.setText("");
							firstPassword=null;
							passwordField.setHint(AppUtils.getStringByName(this, "enter_new_password_title", "string"));
						}
					}
					
				} else{
					
					showDialog(R.string.error_title, R.drawable.alert, passwordError, R.string.ok_button, actionNone);
					passwordField.setText("");
				}
				
			} else if(mode == 5){
				
				   // Mode 5 runs no task. The typed cloud password goes to
				   // SyncManager.cloudPassword and the caller gets result 5.
				   SyncManager.useCloudPassword = true;
				   SyncManager.cloudPassword = passwordField.getText().toString();
				   setResult(5);
				   finish();
				
			} else {
				
				
				verifyPassword();
				
			}
		}
	}

private void takePhoto()
{
	if(SyncManager.imageServiceState != 1)
 	{
		 AppUtils.dispatchTakePicture(this);
	 }else{
		Toast.makeText(this, AppUtils.getStringByName(this, "wait_enc_process_running", "string"), Toast.LENGTH_LONG).show();
	 }
 	
}
	 /**
	  * 
	  * @param pass
	  * @return message error
	  */
	 private String validatePassword(String pass)
	 {
		// Each failing rule overwrites the message, so only the last failure is reported. For
		// example, "aa" fails length and repetition and yields easy_password_error. An empty
		// result means the password is valid.
		String passwordError="";
		 
		/*RULES FOR A PASSWORD
		 * -Min length is 4
		 * -Dont accept whitespaces
		 * -Does not accept repeated characters like 11111 or aaaaaa
		 * -Does not accept common passwords like 1234
		 */
		if(pass.length()<4){
			   	  // dialog to inform about password length 
			passwordError = AppUtils.getStringByName(activity_login.this, "minimum_password_length_error", "string");
			   	   	 
		} 
		   
		
		if(containsWhitespace(pass)){
				  
			passwordError=AppUtils.getStringByName(activity_login.this, "whitespace_password_length_error","string");
		}
				
		//chek for secure passw
		//2.- Does not accept repeated characters like 11111 or aaaaaa
		if(isRepeatedChar(pass) || isCommonPassword(pass) ) {
				  
			passwordError=AppUtils.getStringByName(activity_login.this, "easy_password_error", "string");
			   					
	  		}          
		   	   
				
		  return passwordError;
	 }
	 
	 
	 
	 /**
	  * Removes every copy of the first character; if nothing remains, the string is one repeated
	  * character. "1111" becomes "", and 4-0 equals the length, so it is repeated. "1121" becomes
	  * "2", and 3 is not 4, so it is not. Any single character counts as repeated. pass must be
	  * non-empty, because substring(0,1) throws on "".
	  */
	 private boolean isRepeatedChar(String pass)
	 {
		  Boolean repeated=false;
		  
		  
		  String ficha = pass.substring(0,1);
		  String subs=pass.replace(ficha, "");
		  
		  int difer= pass.length()-subs.length();
		  
		  if(difer==pass.length()) repeated=true;
		  
		 return repeated;
	 }
	 
	 /**
	  * Only exact matches count, so "01234" or "4321" pass.
	  */
	 private boolean isCommonPassword(String pass)
	 {
		  Boolean common=false;
		 
		  String[] commonPasw={"1234","12345","123456","1234567","12345678","123456789","1234567890"};
		  
		  for(int i=0;i<commonPasw.length;i++){
		  
			  if(pass.equals(commonPasw[i])) {
				  
				  common=true;
				  break;
			  }	  
		  }
		 return common;
	 }
	 
	 /**
	  * null counts as having no whitespace.
	  */
	 private boolean containsWhitespace(String sequence){
		 
	        if(sequence != null){
	            for(int i = 0;i < sequence.length(); i++){
	                if(Character.isWhitespace(sequence.charAt(i))){
	                    return true;
	                }
	            }
	        }
	        return false;
	    }

	
	
	 @Override
		public boolean onCreateOptionsMenu(Menu menu) {
		
		 // The camera item (id 3) appears only when a password is already held in sessionPassword
		 // and the device has a camera.
		 if(CardRepository.sessionPassword != null)
		 
		{
			 if(AppUtils.hasCamera()){
			menu.add(0, 3, 0, R.string.take_photo_message)
			.setIcon(R.drawable.ic_action_device_access_camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			 }
		}
		 return true;
		
	}
		 
 	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		if (item.getItemId() == android.R.id.home) {
			
		
			if(mode == 1 || mode == 2 )
			  AppSettings.sessionUnlocked=true;
		
					             
     			finish();
     			return true;
		         
		} else if(item.getItemId() == 3) {
			
			// Storage permission comes first. Request code 1 is answered in
			// onRequestPermissionsResult, which takes the photo when granted.
			if (ContextCompat.checkSelfPermission(this,
				    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				        // No explanation needed, we can request the permission.
				        ActivityCompat.requestPermissions(this,
				                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                1);
				       	   
				   
				} else {
					
					takePhoto();
					
				}
			
	   
		
		} return super.onOptionsItemSelected(item);

	}
 	
 	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	takePhoto();
                   
                }
                return;
            }
        }
    }

 	 
	/**
	 * Config "0" holds the saved value that PasswordHash.checkPassword compares against. When it is
	 * null the error dialog closes the screen. Without a loaded secret key the login runs as mode
	 * 4, which also derives the keys.
	 */
	private void verifyPassword()
	{
		//Obtenemos bd
		
		CardRepository.ensureDatabaseOpen(this);
		
		//cargar la seccion de password (siempre es el 0)
		MConfig passwordConfig = CardRepository.getConfig("0");
			
		//formato de base de datos incorrecto
		if(passwordConfig == null)
		{
			showDialog(R.string.error_title, R.drawable.infor_alert, AppUtils.getStringByName(this, "wrong_database_format_error", "string"), R.string.ok_button, actionFinish);
				
		}
		else
		{
			store = CardFormatter.getInstance();
			
			//si no hay key cargada, se hace el login completo cargando la llave
			
			if(store.getSecretKey() == null)
			{
				mode = 4;
			}
			
			//estos metodos son largos, asi que se usa un AsyncTask
			progressDialog = new ProgressDialog(activity_login.this );
		    
			// progressDialog must exist before execute, because onPreExecute shows it.
			new PasswordTask().execute(passwordConfig.getDataPassword());
			
		}				
	}
		
	
	private void handleResult(Boolean logged)
	{
		// Only login modes count attempts. The counter is updated first so the checks below see
		// this attempt. A success resets it to 0, which keeps the alarm from starting.
		if(mode == 3 || mode == 4)
		 {
			    
				updateAttemptCount(logged);
				 //autodestruction
				Boolean attemptLimitExceeded = false;
	       // A value of 0 turns self-delete off. After a successful wipe the app is reset.
	       if(AppSettings.selfDeleteAfter != 0)
				{
					if((attemptLimitExceeded = isAttemptLimitReached()) == true)
					{
						if(BackupManager.getInstance(this).wipeData(this)){
						  AppSettings.outsideScreenOpen=true;
						  MyApplication.getInstance().resetApp(activity_login.this);
						}
					}
				}
				
				
				 //spawn Alarm if failed count>x
				if(AppSettings.activateAlarmAfter != 0)
				{
					//solo si no se cumplio con el limite de intentos
					if(attemptLimitExceeded != true)
					{
						// The alarm starts once the count reaches activateAlarmAfter. With 3, the
						// third failure stores "3" and starts it. It is skipped when the
						// self-delete limit was just reached, and 0 turns it off.
						String countA = CardRepository.getFailedLoginCount();
						
						//convertir attempts a numero
						int attemptCount;
						try {
							attemptCount= Integer.parseInt(countA);
						
							if(attemptCount >= AppSettings.activateAlarmAfter)
							{
								startAlarm();
							}
							
						}catch(NumberFormatException ex){
						  //ignorar valor no numerico
					   }
					}
				}
			}
			
			switch(mode)
			{
			
			case 1:
				String msg="";
				
				// The message key depends on cloud sign-in and on changeOldPass.
				if(CloudManager.getInstance(this).isAuthenticated()&&changeOldPass)
				msg="you_must_change_pass_all_dev";
				else msg="password_change_ok";
				
				AppSettings.outsideScreenOpen=false;
				AppSettings.sessionUnlocked=true;

				showDialog(R.string.success_title, R.drawable.infor_alert, AppUtils.getStringByName(this, msg, "string"), R.string.ok_button, actionFinish);
				
				// Fingerprint unlock is switched off after a password change.
				if(prefs.getBoolean("fingerprint_unlock_option", false) == true)
				  FingerprintAuth.setFingerprintEnabled(false,this);
				
				if(CloudManager.getInstance(this).isAuthenticated()&&changeOldPass)
				{
				  // The password from before the change goes to SyncManager as cloudPassword
				  // before sync starts.
				  SyncManager.useCloudPassword = true;
	              SyncManager.cloudPassword = previousPassword;
					
					SyncManager.getInstance(this);
					SyncManager.startSyncService();
				}
	              
				break;
			case 2:
				
				AppSettings.outsideScreenOpen=false;
				AppSettings.sessionUnlocked=true;
				showDialog(R.string.success_title, R.drawable.infor_alert, AppUtils.getStringByName(this, "password_create_ok", "string"), R.string.ok_button, actionFinish);
				
				break;
			case 4:
				if(logged)
				{
					
					stopAlarm();

					AppSettings.sessionUnlocked=true;
					AppUtils.showUpgradeDialog(this);
					
					// In import mode the screen only closes and returns to its caller instead of
					// opening StartActivity.
					if(importPhotosMode)
					{
						finish();
					}
					else
					{
						Intent startIntent = new Intent(this, StartActivity.class);
						this.startActivity(startIntent);
						
						if(CloudManager.getInstance(this).isAuthenticated())
						{
							SyncManager.getInstance(this);
							SyncManager.startSyncService();   
						}
						finish();
					}
				}
				else
				{
					showDialog(R.string.error_title, R.drawable.alert, AppUtils.getStringByName(this, "error_password_message", "string"), R.string.ok_button, actionNone);
					passwordField.setText("");
				}
				break;
				
			case 3:
				
				if(logged)
				{
					
					stopAlarm();
					
					AppSettings.sessionUnlocked=true;
					AppUtils.showUpgradeDialog(this);
					
					if(CloudManager.getInstance(this).isAuthenticated())
					{
						SyncManager.getInstance(this);
						SyncManager.startSyncService();
					}
					// Mode 3 just closes and returns to the screen underneath.
					finish();
				}
				else
				{
					showDialog(R.string.error_title, R.drawable.alert, AppUtils.getStringByName(this, "error_password_message", "string"), R.string.ok_button, actionNone);
					
					passwordField.setText("");
				}
				break;
				
			default:
				break;
			}
		
			
	}
	
	// reinicia el contador de intentos fallidos o lo incrementa
	private void updateAttemptCount(Boolean logged)
	{
		// The count is kept as a decimal string. A stored value that does not parse is left as it
		// is, so it never grows and neither the alarm nor self-delete fires.
		if(logged)
		{
			CardRepository.setFailedLoginCount("0");
		}
		else
		{
			String countA = CardRepository.getFailedLoginCount();
			try {
				CardRepository.setFailedLoginCount(String.valueOf(Integer.parseInt(countA) + 1));
			}catch(NumberFormatException ex){
				//ignorar valor no numerico
			}
		}
	}
	
	private Boolean isAttemptLimitReached()
	{
		// A value of 0 turns this off. With selfDeleteAfter at 5, the fifth failure in a row
		// reaches it.
		Boolean reached = false;
		String countA = CardRepository.getFailedLoginCount();
		try {
			int attemptCount = Integer.parseInt(countA);
			if(AppSettings.selfDeleteAfter != 0 && attemptCount >= AppSettings.selfDeleteAfter)
			{
				reached = true;
			}
		}catch(NumberFormatException ex){
			//ignorar valor no numerico
		}
		return reached;
	}
	
	private void stopAlarm()
	{
	    // The player is released and nulled so startAlarm can create a new one.
	    if(alarmPlayer != null)
	    {
	           alarmPlayer.stop();
	           alarmPlayer.release();
	           alarmPlayer = null;
	       }
	}
	
	private void startAlarm()
	{
	       // Only one player exists at a time. Music is unmuted and set to full volume, and the
	       // alarm loops until stopAlarm runs on a successful login.
	       if(alarmPlayer == null)
	       {	
	           restoreVolume();
	           alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
	           alarmPlayer.setLooping(true);
	           alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	           alarmPlayer.start();
	       }
	}
	
	private void restoreVolume()
	{
	      AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	      audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	      // Flag 0 changes the volume without showing any volume UI.
	      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
	                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}
	
	
	
	/**
	 * Runs on the task's background thread. Config "1" holds the salt, the IV and the saved key
	 * encrypted under the login password. A key derived from the typed password decrypts it. The
	 * store is then derived again from the decrypted key, so it ends on the saved key. A null
	 * decrypt reports failure.
	 */
	private Boolean unlockWithPassword(String savedPassword)
	{
		Boolean logged = PasswordHash.checkPassword(passwordField.getText().toString(), savedPassword);
		
		//password correcta
		if(logged)
		{
			//guardamos el password en una variable global para poder cargar los datos encriptados
			CardRepository.sessionPassword = passwordField.getText().toString();
			
			//obtenemos el dataConfig
			MConfig dc = CardRepository.getConfig("1");
			
			store = CardFormatter.getInstance();
			
			//asignamos password para el private key
			store.setSalt(dc.getSalt());
			store.setPassword(CardRepository.sessionPassword);
			store.deriveKey();
			
			//desencriptar la llave guardada
			String savedKey = CardFormatter.decrypt(dc.getDataPassword(), dc.getIv());
			
			if(savedKey != null)
			{
				store.setSalt(dc.getSalt());
				store.setPassword(savedKey);
				store.deriveKey();
			}
			else
			{
				//error leyendo llave
				logged = false;
			}
		}
		return logged;
	}
	
	/**
	 * Re-encrypts the saved key under newPassword. tmpKey is read before the store is switched,
	 * and getIv is read after encrypt, next to its output. The store is then derived from tmpKey
	 * again so the session keeps using the saved key.
	 */
	private void saveNewPassword(String newPassword)
	{
		CardRepository.ensureDatabaseOpen(this);
		
		//obtener la configuracion (salt) de la llave
		MConfig dc = CardRepository.getConfig("1");
		
		//obtener llave actual, para encriptarla con el nuevo password
		String tmpKey = CardFormatter.getPassword();
		
		CardFormatter.setSalt(dc.getSalt());
		
		//mandar nuevo password
		CardFormatter.setPassword(newPassword);
		CardFormatter.deriveKey();
		
		//encriptar la llave actual con el nuevo password y salvar en base de datos
		String privateKeyHex = CardFormatter.encrypt(tmpKey);
		
		
		CardRepository.saveConfig(CardFormatter.getIv(), dc.getSalt(), privateKeyHex, 1);
		
		
		//restaurar la llave actual
		CardFormatter.setSalt(dc.getSalt());
		CardFormatter.setPassword(tmpKey);
		CardFormatter.deriveKey();
		
		//ahora guardamos tambien en la cuenta general
		CardRepository.savePasswordHash(newPassword, 1);
		
		CardRepository.sessionPassword = newPassword;
	}

	@Override public void onUserInteraction() { 
	    // Any touch restarts the inactivity lock timer.
	    InactivityLock.getInstance().trackActivity(this);       
	    super.onUserInteraction(); 
	} 
	
	@Override
	public void onStart(){
	   super.onStart();
	  
		   // loginScreenVisible is true only while this screen is visible; onStop clears it.
		   AppSettings.loginScreenVisible=true;

	} 
	  	
	
	@Override
	public void onStop() {
		super.onStop();
	AppSettings.loginScreenVisible=false;
	
	}
	/** Called when returning from the paused state */
	@Override
	public void onResume(){
	    super.onResume();
	}

	
	
	
	//Clase de tipo WokerTask, para mostrar algun progreso
	  private class PasswordTask extends AsyncTask<String, Integer, Boolean>
		{
			/**
			 * progressDialog is built by the caller before execute. The loader layout is set after
			 * show.
			 */
			@Override
			protected void onPreExecute() 
			{
				 super.onPreExecute();
		    	AppUtils.lockOrientation(activity_login.this);
			  	                          
		    	progressDialog.setIndeterminate(true);
			 	progressDialog.setCancelable(false);
			  	progressDialog.show();
			  	progressDialog.setContentView(R.layout.loader);
				
			}

			
			 @Override
		    protected void onProgressUpdate(Integer... values)
				{
					updateProgress(values);
				}
			protected void updateProgress(Integer... values)
			{
		    	
			}
			
			/**
			 * Runs on the UI thread. handleResult runs before the dialog is dismissed.
			 */
			protected void onTaskResult(Boolean result)
			{
				// This is executed on the UI thread after doInBackground completes
				
				//aqui se manda el valor de regreso del doInBackground
				super.onPostExecute(result);
				handleResult(result);
				progressDialog.dismiss();
				
			}
			
			

			/**
			 * Runs in the background. params[0] is the new password in modes 1 and 2, and the
			 * saved password value in modes 3 and 4. Modes 1 and 2 always return false;
			 * handleResult does not use the flag for them.
			 */
			protected Boolean processPassword(String... params)
			{
				Boolean logged = false;
				String newPassword = params[0];
				
				switch(mode)
				{
				case 2:
					
					//grabar el password en cuenta general de usuario en base de datos
					CardRepository.savePasswordHash(newPassword, 2);
					CardRepository.createDatabase(activity_login.this,newPassword);
					CardRepository.sessionPassword = newPassword;
				
					break;
				case 3:
					logged = PasswordHash.checkPassword(passwordField.getText().toString(), newPassword);
					//password correcta
					if(logged)
					{
						//guardamos el password en una variable global para poder cargar los datos encriptados
						CardRepository.sessionPassword = passwordField.getText().toString();
					}
					break;
				case 4:
					logged = unlockWithPassword(newPassword);
					break;
					
				case 1:
					saveNewPassword(newPassword);
					break;
					
				default:
					break;
				}
				
				return logged;
			}
			
			
							
			@Override
			protected Boolean doInBackground(String... params) {
				
				
				return processPassword(params);
			}
		        		
			@Override
		    protected void onPostExecute(Boolean result)
		    {
		       onTaskResult(result);
		    }
		
		}
}

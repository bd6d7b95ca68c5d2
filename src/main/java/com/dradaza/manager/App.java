/*
 * Runs the login screen. It restores the saved user from the private "UserInfo" preferences and,
 * on each resume, either forwards a signed-in user to Dashboard or shows the login form and
 * fetches the latest version info. Typed login and fingerprint login both end in ValidateLogin.
 * When online it posts the credentials and device details to the server; when offline and the
 * typed credentials match the stored ones, it replays the last saved login response. A successful
 * response is cached to a file and copied into preferences before Dashboard opens. Fingerprint
 * login needs intiFingerPrint to have created the keystore key, then cipherInit, then a local
 * "FINGERPRINT_LOGIN" broadcast carrying Login=Y. A location listener keeps the static coordinates
 * current and posts them while a user is signed in.
 */
package com.dradaza.manager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

// APP
public class App extends Activity {
	
	// Constants
	public static final String SERVER = "https://app-client.vendor.example/";
	public static final String SUPPORT_SERVER = "http://support.vendor.example/app/";
	public static final String SUPPORT_FILES_URL = "http://support.vendor.example/content/attachments/";

	public static final String LOG_TAG = "Quonda";
	public static final String APP_DIR = "quonda";
	public static final String REPORT_TYPE = "46";
	/**
	 * Request code passed to requestPermissions in onCreate and matched again in
	 * onRequestPermissionsResult.
	 */
	public static final int PERMISSIONS_DIALOG_BOX = 99999;
	public static final int LOCATION_PERMISSION_REQUEST = 9002;
	public static final String TIME_ZONE = "GMT+05:00";
	public static final int DEFECT_IMG_MAX_SIZE = 800;
	public static final int DEFECT_IMG_QUALITY = 90;
	public static final int PACKING_IMG_MAX_SIZE = 1600;
	public static final int PACKING_IMG_QUALITY = 80;
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, the minimum time between location updates; it is used
	 * together with the 100 m minimum distance below.
	 */
	public static final long MINIMUM_TIME_BETWEEN_UPDATES = 30 * 60 * 1000;
	public static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 100L;
	public static final int NOTIFICATION_ID = 1;
	/**
	 * Name of the private preferences file that holds the session user, the stored credentials,
	 * the saved app version code and the lists copied from the login response.
	 */
	public static final String USER_INFO = "UserInfo";
	public static final int REQUEST_ENABLE_LOCATION = 9001;

	// Global Variables
	public static ArrayList<String> alRequests = new ArrayList<String>();
	public static boolean bServiceRunning = false;
	public static boolean bDebugBluetooth = false;
	public static boolean bTapeConnected = false;
	/**
	 * An empty string means nobody is signed in; onResume and the location listener both branch on
	 * this.
	 */
	public static String sUser = "";
	public static String sUserType = "";
	public static String sEmail = "";
    public static int iAuditorType = 0;
	public static String sCurrentActivity = "App";
	/**
	 * Cleared on each checkUserLocation call and when the provider is disabled, so an empty string
	 * means there is no current fix.
	 */
	public static String LATITUDE = "";
	public static String LONGITUDE = "";
	/**
	 * Filled asynchronously by the messaging token callback in onCreate; it stays empty if the
	 * token task fails or has not finished when a login is sent, and it is sent as it stands.
	 */
	public static String sRegistrationId = "";

	// Variables
	private String sAuditCode = "";
	private SharedPreferences spSettings;
	/**
	 * Shown by login() and by the fingerprint receiver; dismissed at the end of
	 * ValidateLogin.onPostExecute.
	 */
	private ProgressBox pbLoading;
	
	protected LocationManager objLocationManager;
	
	private FingerprintManager objFingerprintManager;
	/**
	 * Set in generateKey and read in cipherInit, so cipherInit depends on generateKey having run
	 * first.
	 */
	private KeyStore objKeyStore;
	/**
	 * Alias of the AES key in the Android keystore, shared by generateKey and cipherInit.
	 */
	private static final String KEY_NAME = "QuondaApp";
	private Cipher objCipher;
	private FingerprintHandler objFingerprintLogin;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);

	    FirebaseApp.initializeApp(this);

	    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

	    // Keep Screen On
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Together these flags let the login screen turn the display on, keep it on, and appear
		// over the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
	    spSettings = getSharedPreferences(App.USER_INFO, Context.MODE_PRIVATE);

	    // Loading the session into the statics here lets other code read it before onResume
	    // reloads it.
	    sUser = spSettings.getString("User", "");
	    sUserType = spSettings.getString("UserType", "");
	    sEmail = spSettings.getString("Email", "");
        iAuditorType = spSettings.getInt("AuditorType", 0);

		// getData() is null when the activity starts without a URI, and get(1) throws when the
		// path has fewer than two segments; the catch leaves sAuditCode empty in both cases.
		try {
            sAuditCode = getIntent().getData().getPathSegments().get(1).toString();
        }
        catch (Exception e1) {}
        
		// The topic name is the app's own package name.
		FirebaseMessaging.getInstance().subscribeToTopic(getApplicationContext().getPackageName());

		// The token arrives asynchronously; a failed task leaves sRegistrationId unchanged.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> objTask) {
				if (!objTask.isSuccessful()) {
					return;
				}
				
				// Save the new FCM registration token
				sRegistrationId = objTask.getResult();
			}
		});

	    ((EditText)findViewById(R.id.etPassword)).setOnKeyListener(new View.OnKeyListener() {
			// Enter in the password field submits the form through login(null). Only the key-down
			// event is consumed, so one press starts one login.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    if (event.getAction() == KeyEvent.ACTION_DOWN) {
			      switch (keyCode) {
			      case KeyEvent.KEYCODE_ENTER:
			        login(null);
			        return true;
			      default:
			        break;
			      }
			    }
			    return false;
			  }
	    });
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	    
		// Set Default Value
		SharedPreferences.Editor speEditor = spSettings.edit();
		// The SyncService flag is reset to "N" each time this activity is created.
		speEditor.putString("SyncService", "N");
	    speEditor.commit();
			
		// FingerPrint Login
	    intiFingerPrint();
	    
	    // Unregistered in onDestroy; the receiver reacts to the local "FINGERPRINT_LOGIN"
	    // broadcast.
	    LocalBroadcastManager.getInstance(this).registerReceiver(brFingerprintLogin, new IntentFilter("FINGERPRINT_LOGIN"));
	    
	    // Check Required Permissions
	    if (ContextCompat.checkSelfPermission(App.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
	    		|| ContextCompat.checkSelfPermission(App.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(App.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(App.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(App.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ) {

	    	// All five permissions are requested whenever any one of them is missing.
	    	ActivityCompat.requestPermissions(App.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.USE_FINGERPRINT, Manifest.permission.CAMERA}, PERMISSIONS_DIALOG_BOX);
	    }

	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
		case PERMISSIONS_DIALOG_BOX:
			// Only grantResults[0] is examined, which in the order requested in onCreate is fine
			// location.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// User Allowed Permissions
				finish();
				// On grant, the activity finishes and starts itself again, so onCreate reruns the
				// fingerprint setup with the permissions in place.
				Log.e(LOG_TAG, "Permissions Granted");
				startActivity(new Intent(getApplicationContext(), App.class));

				
			}
			else {

				// User Denied Permissions
				Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
				// Without the permissions the screen simply closes.
				finish();
			}
			return;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume(); 

		// Location updates are requested again on every resume, after the previous coordinates are
		// cleared.
		checkUserLocation();
		
		// Get Saved Version Code
		int iSavedCode = spSettings.getInt("AppVersion", Integer.MIN_VALUE);
		int iCurrentCode = getAppVersionCode(getBaseContext());

		// On a version change or first run, the session is wiped: preferences are cleared, cached
		// view files are deleted, the statics are reset and the activity restarts. The "Username"
		// and "Password" keys are not cleared, so offline and fingerprint login keep working after
		// an update.
		if (iSavedCode != iCurrentCode) {

			SharedPreferences.Editor speEditor = spSettings.edit();
			speEditor.putInt("AppVersion", iCurrentCode);
			speEditor.putString("SyncService", "N");
			speEditor.putString("User", "");
			speEditor.putString("UserType", "");
			speEditor.putString("Email", "");
			speEditor.putInt("AuditorType", 0);
			speEditor.commit();
			
			// Clear All Temp Files
			String sAppPath = Environment.getExternalStorageDirectory().toString() + File.separator + App.APP_DIR + File.separator;
			File spDir = new File(sAppPath);
			spDir.mkdirs();
			File spFile = null;

			spFile = new File(getFilesDir(), App.APP_DIR + File.separator + "login.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			spFile = new File(sAppPath, "tabular-view.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			spFile = new File(sAppPath, "calendar-view.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			spFile = new File(sAppPath, "user-audits.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			spFile = new File(sAppPath, "manager-schedule.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			spFile = new File(getFilesDir(), App.APP_DIR + File.separator + "dashboard.txt");
			if (spFile.exists()) {
				spFile.delete();
			}
			
			// Reset User Info
			sUser = "";
			sUserType = "";
			sEmail = "";
			iAuditorType = 0;
			
			// The rest of onResume still runs in this call. With sUser now empty, it falls into
			// the login-form branch.
			finish();
			Intent intent = new Intent(getApplicationContext(), App.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// Read again on each resume, so a login saved by ValidateLogin, or the reset above, is
		// picked up.
		sUser = spSettings.getString("User", "");
		sUserType = spSettings.getString("UserType", "");
		sEmail = spSettings.getString("Email", "");
        iAuditorType = spSettings.getInt("AuditorType", 0);

		// A non-empty stored user skips the form entirely and opens Dashboard, carrying the audit
		// code from the launching URI when there is one.
		if (!sUser.equalsIgnoreCase("")) {

			// User has already 'Login' previously, so it will be redirected to the 'Dashboard' Activity
			Intent intent = new Intent(getApplicationContext(), Dashboard.class);
			if (!sAuditCode.equalsIgnoreCase("")) {
				intent.putExtra("AuditCode", sAuditCode);
				intent.putExtra("AuditReport", "Y");
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {

			final EditText etUsername = findViewById(R.id.etUsername);
			final EditText etPassword = findViewById(R.id.etPassword);
			Button btnLogin = findViewById(R.id.btnLogin);

			// The username is pre-filled from the last successful login, and focus goes to the
			// password whenever a username is known.
			String sUsername = spSettings.getString("Username", "");
			etUsername.setText(sUsername);
			etPassword.setText("");
			if (sUsername.equalsIgnoreCase("")) {
				etUsername.requestFocus();
			}
			else {
				etPassword.requestFocus();
			}
			
			btnLogin.setEnabled(true);
			btnLogin.setText(" Login ");

			// Get Latest Application Version
            new GetVersion().execute();
		}
		
		// Crash reports are tagged with the current user, which is empty when signed out.
		FirebaseCrashlytics customCrashlytics = FirebaseCrashlytics.getInstance();
		customCrashlytics.setCrashlyticsCollectionEnabled(true);
		customCrashlytics.setUserId(sUser);
		customCrashlytics.setCustomKey("UserType", sUserType);
		customCrashlytics.setCustomKey("Email", sEmail);

		// Audits are synced on every resume, whether or not anyone is signed in.
		Common.syncAudits(getBaseContext(), App.this);
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(brFingerprintLogin);
		super.onDestroy();
	}
	
	public void login(View v) {

		final EditText etUsername = findViewById(R.id.etUsername);
		final EditText etPassword = findViewById(R.id.etPassword);
		Button btnLogin = findViewById(R.id.btnLogin);
		String sUsername = etUsername.getText().toString();
		String sPassword = etPassword.getText().toString();
		
		// An empty field shows a toast and gets focus; the request is not sent.
		if (sUsername.length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your Username", Toast.LENGTH_LONG).show();
			etUsername.requestFocus();
			return;
		}
		if (sPassword.length() == 0) {
			Toast.makeText(getBaseContext(), "Please enter your Password", Toast.LENGTH_LONG).show();
			etPassword.requestFocus();
			return;
		}
		
		// The button stays disabled while the request runs. onPostExecute re-enables it only on
		// the error paths, because success leaves this screen.
		btnLogin.setEnabled(false);
		// Dismissed at the end of ValidateLogin.onPostExecute, whatever the outcome.
		pbLoading = ProgressBox.show(App.this);
		
		// Validate User Login
        new ValidateLogin().execute(sUsername, sPassword);
	}
	
	public void playStore(View v) {
		// Uses the market: scheme with this app's package id; startActivity throws
		// ActivityNotFoundException if no app handles that scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dradaza.manager"));
		startActivity(intent);
	}
	
	private void checkUserLocation() {
			
		LATITUDE = "";
		LONGITUDE = "";

		// GPS is preferred, the network provider is used only when GPS is off, and a toast appears
		// when neither is enabled.
		objLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
		// Without location permission, requestLocationUpdates throws SecurityException; it is
		// swallowed, and the coordinates stay empty.
		try {
			if (objLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				   
				// Get GPS Location Updates
				objLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, objLocationListner);
		    } 
			else {
		    	if (objLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			    	
		    		// Get Network Location Updates
			        objLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, objLocationListner);
		    	}
		    	else {
		    		Toast.makeText(getBaseContext(), "Please enable the GPS (Location) Feature on your device.", Toast.LENGTH_LONG).show();
		    	}
		    }
		}
		catch (SecurityException e) {}
	}

	/**
	 * Returns the stored "RegistrationId" only while the saved app version code matches the
	 * installed one. It returns empty when nothing is stored or after an update.
	 */
	private String getRegistrationId(Context context) {
		// Get Registration Id
		String registrationId = spSettings.getString("RegistrationId", "");
		if (registrationId.isEmpty()) {
			return "";
		}
		
		// Check if App Version has Changed
		int iSavedCode = spSettings.getInt("AppVersion", Integer.MIN_VALUE);
		int iCurrentCode = getAppVersionCode(context);
		if (iSavedCode != iCurrentCode) {
			return "";
		}

		return registrationId;

	}
	
	
	/**
	 * versionName of the installed package, or empty if the package lookup fails.
	 */
	private static String getAppVersion(Context context) {
		
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e1) {
			return "";
		}
	}
	
	
	/**
	 * versionCode of the installed package, or 0 if the lookup fails; onResume compares this with
	 * the saved "AppVersion".
	 */
	private static int getAppVersionCode(Context context) {
		
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e1) {
			return 0;
		}
	}

	/**
	 * Needs the Username and Password saved by an earlier successful login, because the
	 * fingerprint receiver logs in with exactly those values.
	 */
	public void fingerprint(View v) {
		String sUsername = spSettings.getString("Username", "");
		String sPassword = spSettings.getString("Password", "");

		if (sUsername.equalsIgnoreCase("") || sPassword.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), "Please Login once to enable this Feature.", Toast.LENGTH_LONG).show();
		}
		else {

			((LinearLayout)findViewById(R.id.llFingerPrint)).setVisibility(View.VISIBLE);
			((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.INVISIBLE);

			// When cipherInit returns false because the key was invalidated, the panel is shown
			// but no authentication starts.
			if (cipherInit()) {
				FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(objCipher);
				objFingerprintLogin = new FingerprintHandler(App.this);
				objFingerprintLogin.startAuth(objFingerprintManager, cryptoObject);
			}
		}
	}
	
	/**
	 * Reverses the panel swap made by fingerprint() and cancels authentication if it was started.
	 */
	public void closeFingerprint(View v) {

		((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.llFingerPrint)).setVisibility(View.GONE);

		if (objFingerprintLogin != null) {
			objFingerprintLogin.cancel();
		}
	}
	
	
	/**
	 * Hides the fingerprint icon when the API level is below 23, there is no hardware, the
	 * permission is missing, no fingerprints are enrolled, or the lock screen is not secure. Only
	 * when every check passes does it call generateKey. It runs on each onCreate, so the key under
	 * KEY_NAME is regenerated each time.
	 */
	public void intiFingerPrint() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

			KeyguardManager objKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			objFingerprintManager = (FingerprintManager)getSystemService(FINGERPRINT_SERVICE);
			
			if (objFingerprintManager != null && objFingerprintManager.isHardwareDetected()) {
			
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				    
					// Hide Icon
					((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.GONE);
				}
				else if (!objFingerprintManager.hasEnrolledFingerprints()) {
				
					// Hide Icon
					((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.GONE);
				} 
				else if (!objKeyguardManager.isKeyguardSecure()) {
					
					// Hide Icon
					((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.GONE);
				}
				else {
					generateKey();
				}
			}
			else {
				
				// Hide Icon
				((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.GONE);
			}
		}
		else {
			
			// Hide Icon
			((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.GONE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	protected void generateKey() {
		try {
			objKeyStore = KeyStore.getInstance("AndroidKeyStore");
		} 
		catch (Exception e) {}

		KeyGenerator objKeyGenerator;
		try {
			objKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		} 
		catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			
			throw new RuntimeException("Failed to get KeyGenerator instance", e);
		}

		try {
			// An AndroidKeyStore instance must be loaded before use; it takes no input stream,
			// hence null.
			objKeyStore.load(null);
			objKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
			        .setUserAuthenticationRequired(true)
			        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
			        .build());

			// Generating under an alias that already exists replaces the earlier key.
			objKeyGenerator.generateKey();
		} 
		catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
		        | CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean cipherInit() {

		try {
			objCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
			        + KeyProperties.BLOCK_MODE_CBC + "/"
			        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} 
		catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}
		
		try {
			objKeyStore.load(null);
			SecretKey objKey = (SecretKey) objKeyStore.getKey(KEY_NAME, null);
			// The cipher is only passed to FingerprintManager as a CryptoObject here, so
			// authentication is bound to the keystore key.
			objCipher.init(Cipher.ENCRYPT_MODE, objKey);
			return true;
		} 
		catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} 
		catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
		        | NoSuchAlgorithmException | InvalidKeyException e) {
			           
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}


	/**
	 * Each fix updates the shared coordinates, and the position is posted to the server only while
	 * a user is signed in.
	 */
	private final LocationListener objLocationListner = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location location) {
	    	
			LATITUDE = String.valueOf(location.getLatitude());
			LONGITUDE = String.valueOf(location.getLongitude());

	   		Log.e(LOG_TAG, "Latitude: "+ LATITUDE +"  , Longitude: "+ LONGITUDE);

	   		if (!sUser.equalsIgnoreCase("")) {
		   		// Save Location Updates
                new SaveLocation().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
	   		}
	    }
	    
	    @Override
	    public void onProviderDisabled(String provider) {

	    	// With the provider off, the coordinates are cleared so that nothing reports a stale
	    	// position.
	    	LATITUDE = "";
	    	LONGITUDE = "";

	    }
	    
	    @Override
	    public void onProviderEnabled(String provider) {}
	    
	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	
	
	// SAVE LOCATION POST DATA TO SERVER
    private class SaveLocation extends AsyncTask<String, Void, String> {

        /**
         * Returns an empty string without a connection. Otherwise it posts Latitude, Longitude and
         * DeviceId to location.php.
         */
        @Override
        protected String doInBackground(String... sParams) {

			boolean bConnected = Common.checkInternetConnection(getBaseContext());
	        if (bConnected == false) {
	        	// No Connection
	        	return "";
	        }
	        
        	String sDeviceId = "";
			try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                // getDeviceId throws SecurityException without phone-state permission, and
                // DeviceId is then sent empty.
                sDeviceId = telephonyManager.getDeviceId();
            }
			catch (SecurityException e1) {
			    // User Permission DENIED
			}
			
			// POST values
			ContentValues cvValues = new ContentValues();
			cvValues.put("Latitude", sParams[0]);
			cvValues.put("Longitude", sParams[1]);
			cvValues.put("DeviceId", sDeviceId);

			return API.POST("location.php", cvValues);
        }

        /**
         * The server's reply to a location post is ignored.
         */
        @Override
        protected void onPostExecute(String sResponse) {
        }
    }

    
	// GET LATEST APP VERSION
    private class GetVersion extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			// Posted with no values; the reply is expected to be JSON with Status, Version and
			// Code.
			return API.POST("version.php", null);
		}

        @Override
        protected void onPostExecute(String sResponse) {
			
			try {
				// A non-OK Status leaves the version text untouched, and a JSON parse failure
				// turns it red.
				JSONObject jData = new JSONObject(sResponse);

				String sStatus = jData.getString("Status");
				if (sStatus.equalsIgnoreCase("OK")) {
					// OK
					String sLatestVersion = jData.getString("Version");
					int iLatestCode = Integer.parseInt(jData.getString("Code"));

					String sInstalledVersion = "";
					int iInstalledCode = 0;
					try {
						sInstalledVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						iInstalledCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					}
					catch (PackageManager.NameNotFoundException e) {}
					
					// COMPARE INSTALLED AND LATEST APP VERSION
					if (iInstalledCode > 0 && iLatestCode > 0 && iInstalledCode >= iLatestCode) {
						// Latest Version Installed
						((TextView)findViewById(R.id.tvVersion)).setText("Version: "+ sLatestVersion);
						((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#6f9017"));
					}
					else {
						// Not Latest Version
						((TextView)findViewById(R.id.tvVersion)).setText("Installed Version: "+ sInstalledVersion +"\nLatest     Version: "+ sLatestVersion);
						((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));														
					}
				}
			}
			catch (JSONException e) {
				// Error
				((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
			}

			((ProgressBar)findViewById(R.id.pbVersion)).setVisibility(View.GONE);
        }
    }


    // VALIDATE USER LOGIN
    private class ValidateLogin extends AsyncTask<String, Void, String> {
        /**
         * Saved in doInBackground so that onPostExecute, which AsyncTask always runs after it, can
         * store the credentials that were used.
         */
        private String[] sCredentials;

        @Override
        protected String doInBackground(String... sParams) {
            sCredentials = sParams;

			// Offline path: when the typed credentials match the stored ones, it returns the
			// cached login.txt, so onPostExecute treats it like a live server reply.
			boolean bConnected = Common.checkInternetConnection(getBaseContext());
	        if (bConnected == false) {

	        	// No Connection
	        	
	        	// Compare with stored Credentials
                String sUsername = spSettings.getString("Username", "");
                String sPassword = spSettings.getString("Password", "");
                
                // The username is compared case-insensitively and the password case-sensitively,
                // and both stored values must be non-empty.
                if (!sUsername.equalsIgnoreCase("") && sUsername.equalsIgnoreCase(sParams[0]) && !sPassword.equalsIgnoreCase("") && sPassword.equals(sParams[1])) {
					// Check if Last Login Response is saved Locally
                    String sAppPath = getFilesDir().toString() + File.separator + App.APP_DIR + File.separator;
					File spDir = new File(sAppPath);
                	spDir.mkdirs();
					File spFile = new File(sAppPath, "login.txt");
					
					try {
						StringBuilder sbText = new StringBuilder("");
						BufferedReader bReader = new BufferedReader(new FileReader(spFile));
						String sLine;
						// Lines are appended without separators, which a single-line JSON response
						// survives unchanged.
						while ((sLine = bReader.readLine()) != null) {
							sbText.append(sLine);
				        }
				        bReader.close();
				        if (!sbText.toString().equalsIgnoreCase("")) {
				        	return sbText.toString();
				        }
					} catch (Exception e) {}
                }
	        	// Single-quoted JSON, which org.json accepts, so onPostExecute parses it and shows
	        	// the Message in a toast.
	        	return "{'Status':'ERROR','Message':'Unable to Login, no Internet Connection found!'}";
	        }

        	String sSimOperator = "";
        	String sManufacturer = "";
        	String sModel = "";
        	String sOsVersion = "";
        	String sApiLevel = "";
        	String sDeviceId = "";
			try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        	    sSimOperator = telephonyManager.getSimOperatorName();
        	    sManufacturer = android.os.Build.MANUFACTURER;
        	    sModel = android.os.Build.MODEL;
        	    sOsVersion = android.os.Build.VERSION.RELEASE;
        	    sApiLevel = String.valueOf(Build.VERSION.SDK_INT);
				// getDeviceId comes last, so when it throws SecurityException the fields gathered
				// before it are still sent.
				sDeviceId = telephonyManager.getDeviceId();
            }
			catch (SecurityException e1) {
			    // User Permission DENIED
			}
			
			// POST values
			ContentValues cvValues = new ContentValues();
			cvValues.put("Username", sParams[0]);
			cvValues.put("Password", sParams[1]);
			cvValues.put("RegistrationId", sRegistrationId);
			cvValues.put("ImeiNo", sDeviceId);
			cvValues.put("SimOperator", sSimOperator);
			cvValues.put("Manufacturer", sManufacturer);
			cvValues.put("Model", sModel);
			cvValues.put("OsVersion", sOsVersion);
			cvValues.put("ApiLevel", sApiLevel);
			// The version code and name let the server see which build is logging in.
			cvValues.put("AppCode", String.valueOf(getAppVersionCode(getApplicationContext())));
			cvValues.put("AppVersion", getAppVersion(getApplicationContext()));

			return API.POST("login.php", cvValues);
        }

        @Override
        protected void onPostExecute(String sResponse) {

        	try {
        	    // Every key below is read with getString or getInt; a missing key throws
        	    // JSONException and is handled as a server error.
        	    JSONObject jData = new JSONObject(sResponse);

        	    String sStatus = jData.getString("Status");
        	    if (sStatus.equalsIgnoreCase("OK")) {
					// Login SUCCESS
					sUser = jData.getString("User");
					sUserType = jData.getString("UserType");
					sEmail = jData.getString("Email");
					iAuditorType = jData.getInt("AuditorType");
					
					// An offline replay also arrives here, and this check stops it from rewriting
					// the cache file.
					if (Common.checkInternetConnection(getBaseContext())) {
						// Save Response Locally
	                    String sAppPath = getFilesDir().toString() + File.separator + App.APP_DIR + File.separator;
	                	File spDir = new File(sAppPath);
	                	spDir.mkdirs();
	                	File spFile = new File(sAppPath, "login.txt");
						
	                	try {
					        BufferedWriter bWriter = new BufferedWriter(new FileWriter(spFile));
					        bWriter.write(sResponse);
					        bWriter.close();
						} 
	                	catch (Exception e) {}
					}

					// The credentials stored here are what offline login and fingerprint login
					// reuse later.
					SharedPreferences.Editor spEditor = spSettings.edit();
					spEditor.putString("Username", sCredentials[0]);
					spEditor.putString("Password", sCredentials[1]);
					spEditor.putString("User", sUser);
				    spEditor.putString("Email", jData.getString("Email"));
					spEditor.putString("UserType", jData.getString("UserType"));
					spEditor.putInt("AuditorType", iAuditorType);
					spEditor.putString("Countries", jData.getString("Countries"));
					spEditor.putString("Vendors", jData.getString("Vendors"));
					spEditor.putString("Units", jData.getString("Units"));
					spEditor.putString("VendorUnits", jData.getString("VendorUnits"));
					spEditor.putString("Brands", jData.getString("Brands"));
					spEditor.putString("BrandVendors", jData.getString("BrandVendors"));
					spEditor.putString("Reports", jData.getString("Reports"));
					spEditor.putString("Results", jData.getString("Results"));
					spEditor.putString("DefectTypes", jData.getString("DefectTypes"));
					spEditor.putString("DefectCodes", jData.getString("DefectCodes"));
					spEditor.putString("DefectAreas", jData.getString("DefectAreas"));
					spEditor.putString("DefectRates", jData.getString("DefectRates"));
					spEditor.putString("AuditsManager", jData.getString("AuditsManager"));
					spEditor.putString("Auditors", jData.getString("Auditors"));
					spEditor.putString("AuditorTypes", jData.getString("AuditorTypes"));
                    spEditor.putString("AuditStages", jData.getString("AuditStages"));
	            	spEditor.commit();
	            	
		    		// Open 'Dashboard' Activity
					Intent intent = new Intent(getApplicationContext(), Dashboard.class);
					if (!sAuditCode.equalsIgnoreCase("")) {
						intent.putExtra("AuditCode", sAuditCode);
						intent.putExtra("AuditReport", "Y");
					}
					startActivity(intent);

					// Location updates and audit sync are restarted because onResume ran while no
					// one was signed in.
					checkUserLocation();
					Common.syncAudits(getBaseContext(), App.this);
        	    }
        	    else {
        	    	// LOGIN ERROR
					Toast.makeText(getBaseContext(), jData.getString("Message"), Toast.LENGTH_LONG).show();

					((EditText)findViewById(R.id.etUsername)).requestFocus();
					((Button)findViewById(R.id.btnLogin)).setEnabled(true);
        	    }
        	}
        	catch (JSONException e) {
        		// SERVER ERROR
        		((Button)findViewById(R.id.btnLogin)).setEnabled(true);
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
        	}

        	try {
        		// Wrapped in try because the dialog may already be gone; any failure is ignored.
        		pbLoading.hide();
        	    pbLoading.dismiss();
        	}
        	catch (Exception error) {}
        }
    }

    
    // FINGERPRINT LOGIN
    private BroadcastReceiver brFingerprintLogin = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		
			// Acts only on Login=Y and only while the fingerprint panel is visible, so a broadcast
			// that arrives after closeFingerprint is ignored.
			String sFingerprintStatus = intent.getStringExtra("Login");
			if (sFingerprintStatus != null && sFingerprintStatus.equalsIgnoreCase("Y")) {

				if (((LinearLayout)findViewById(R.id.llFingerPrint)).getVisibility() == View.VISIBLE) {

					// Stop Fingerprint Login
					objFingerprintLogin.cancel();
				
		            // Unlike login(), this path does not disable the login button before starting
		            // the request.
		            pbLoading = ProgressBox.show(App.this);

					// Show Fingerprint Icon and Login after 1 second
					new Handler().postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	
							((ImageButton)findViewById(R.id.ibFingerPrint)).setVisibility(View.VISIBLE);
							((LinearLayout)findViewById(R.id.llFingerPrint)).setVisibility(View.GONE);

		                    // After the 1000 ms delay the icon is restored, and ValidateLogin runs
		                    // with the stored credentials, the same path a typed login takes.
		                    String sUsername = spSettings.getString("Username", "");
		                    String sPassword = spSettings.getString("Password", "");

		                    // Login User with stored Credentials
		                    new ValidateLogin().execute(sUsername, sPassword);
					    }
					}, 1000);
				}
			}
		}
	};
}

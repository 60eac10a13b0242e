/*
 * Startup screen that decides whether to ask for GDPR consent before moving on to LoadingActivity.
 * It first guesses from the telephony country code, saves that guess, and initializes the MoPub
 * SDK. If MoPub's gdprApplies answer is available, it replaces the guess. A five-second timeout
 * races the SDK callback, and mopubTimedOut plus TimerTask.cancel let only one of them continue.
 * Non-GDPR users get NONE_EU_USER saved and go straight on. GDPR users with a saved yes or no also
 * go straight on. Everyone else sees the dialog, whose answer is saved and passed to MoPub.
 * Results live in SharedPreferences, and static helpers let other code read them.
 */
package com.caltaro.claphandsphonefinder.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.caltaro.claphandsphonefinder.LoadingActivity;
import com.caltaro.claphandsphonefinder.R;
import com.caltaro.claphandsphonefinder.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentListener{

	/**
	 * Starts as the telephony-based guess and may be overwritten by MoPub's answer in
	 * resolveGdprStatus.
	 */
	boolean isGdprCountry = false;
	/**
	 * Set on the timer thread when the timeout fires; resolveGdprStatus then does nothing.
	 */
	boolean mopubTimedOut = false;

	/**
	 * Static, holding whichever dialog was built last.
	 */
	private static ConsentDialog consentDialog;

	/**
	 * Lowercase two-letter ISO codes, compared exactly against getUserCountryCode's lowercased
	 * result.
	 */
	private static final String[] gdprCountries = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de",
			"gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt",
			"ro", "sk", "si", "es", "se", "gb"};

	String[] loadingTexts;
	TextView loadingText;
	Timer rotationTimer;
    Timer mopubTimeoutTimer;
    TimerTask mopubTimeoutTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdprcheck);

		loadingTexts = getResources().getStringArray(R.array.loading_txt);
		loadingText = findViewById(R.id.txt_loading_gdpr);

		isGdprCountry = checkGdprCountry();
		// Saved at once so readGdprStatus has a value even if MoPub never answers.
		saveGdprStatus(this, isGdprCountry);
		Logger.log("Are we are in GDPR country?=" + isGdprCountry);

		initMopub();
	}

	@Override
	protected void onStart() {
		super.onStart();

		rotationTimer = new Timer();
		// First change after 500 ms, then every 500 ms. A new Timer is made on each start because
		// the one cancelled in onStop cannot be reused.
		rotationTimer.schedule(new RotateTextTask(), 500, 500);
	}

	@Override
	protected void onStop() {
		if (rotationTimer != null) {
			rotationTimer.cancel();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending timeout from continuing the flow after the activity is gone.
		if (mopubTimeoutTimer != null ) {
			mopubTimeoutTimer.cancel();
		}
        mopubTimeoutTimer = null;
	}

	//rotate loading texts
	class RotateTextTask extends TimerTask {
		/**
		 * Starts at -1 so the first tick shows entry 0; with three texts the display cycles 0, 1,
		 * 2, 0.
		 */
		private int rotationIndex = -1;
		@Override
		public void run() {
			// The TimerTask runs on the timer's thread, so the view update is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					rotationIndex++;
					if (rotationIndex > loadingTexts.length - 1) {
						rotationIndex = 0;
					}
					loadingText.setText(loadingTexts[rotationIndex]);	
				}
			});				
		}
	}

	//check if we are in GDPR country from sim or network country
	private boolean checkGdprCountry() {
		// Null when no usable country code is found, which falls through to false.
		String userCountry = GDPRCheckActivity.getUserCountryCode(this);
		if (userCountry != null) {
			for (int i=0; i<gdprCountries.length; i++) {
				if (userCountry.compareTo(gdprCountries[i]) == 0){
					return true;
				}
			}
		}

		return false;
	}

	//we will get if we are in GDPR country or not from Mopub SDK
	private void initMopub() {
		if (!MoPub.isSdkInitialized()) {
			Logger.log("Initializing mopub...");
			SdkConfiguration sdkConfiguration =
					new SdkConfiguration.Builder(getString(R.string.mopub_interstitial_phone_id)).build();
			// The callback may arrive after the timeout has fired; resolveGdprStatus checks for
			// that.
			MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
				@Override
				public void onInitializationFinished() {
					resolveGdprStatus();
				}
			});

            mopubTimeoutTimer = new Timer();
            mopubTimeoutTask = new MopubTimeoutTask();
            // One-shot: fires once after 5000 ms unless cancelled by resolveGdprStatus or
            // onDestroy.
            mopubTimeoutTimer.schedule(mopubTimeoutTask, 5000);
		} else {
			Logger.log("Mopub already initialized.");
            resolveGdprStatus();
        }
	}

    class MopubTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer's thread; showConsentDialog handles that case by posting the
            // dialog to the UI thread.
            Logger.log("Initializing mopub timeout... We are not checking gdpr country from mopub.");

            mopubTimedOut = true;

            if (isGdprCountry) {
                checkSavedConsent();
            } else {
                skipConsent();
            }
        }
    }

	private void resolveGdprStatus() {

        // Once the timeout has fired, this does nothing and leaves the flow to the timeout task.
        if (!mopubTimedOut) {
            // Cancelling stops the timeout task from starting a second path. Once that task has
            // started, cancel() fails and the task alone continues the flow.
            if (mopubTimeoutTimer != null) {
                if (!mopubTimeoutTask.cancel()) {
                    return;
                }
                mopubTimeoutTimer.cancel();
            }

            final PersonalInfoManager mopubPersonalInfoManager = MoPub.getPersonalInformationManager();
            // gdprApplies is a Boolean; null means MoPub cannot tell, so the telephony guess
            // stands, and the unboxing below is reached only after this check.
            if (mopubPersonalInfoManager.gdprApplies() != null) {
                boolean isGdpr = mopubPersonalInfoManager.gdprApplies();
                Logger.log("Are we are in GDPR country by Mopub? " + isGdpr);
                isGdprCountry = isGdpr;
                saveGdprStatus(this, isGdprCountry);
            }

            if (isGdprCountry) {
                checkSavedConsent();
            } else {
                skipConsent();
            }
        }
	}

    private void skipConsent() {
        // Overwrites any earlier answer with the non-EU marker.
        saveConsentAnswer(this, ConsentAnswer.NONE_EU_USER);
        launchLoadingActivity();
    }

	//if we are in gdpr, check what user answered previously
	private void checkSavedConsent() {
		Logger.log("We are in GDPR country for sure! Cheecking consent=" + getConsentAnswer(this));
		int answer = getConsentAnswer(this);
		// NONE_EU_USER is treated like UNKNOWN here, so a user first seen outside the EU and later
		// detected inside it is asked again.
		if (answer==ConsentAnswer.UNKNOWN ||
				answer==ConsentAnswer.NONE_EU_USER) {
			showConsentDialog(this, this);
		} else {
			launchLoadingActivity();
		}
	}
	
	//GDPR dialog
	public static void showConsentDialog(final Activity activity, final ConsentListener listener) {

		// The dialog must be built on the main thread; from the timer thread it is posted, so the
		// log below can run before the build.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			buildConsentDialog(activity, listener);
		} else {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					buildConsentDialog(activity, listener);
				}
			});
		}

		Logger.log("Building GDPR dialog...");
	}
	
	private static void buildConsentDialog(Activity activity, final ConsentListener listener) {
		// Replaces the static reference on every call.
		consentDialog = new ConsentDialog(activity);
		consentDialog.setAgreeButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
	        public void onClick(View v) {
	            listener.onConsentAnswer(ConsentAnswer.EXPLICITY_YES);
	        }
	    });
		
		consentDialog.setDisagreeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
	        public void onClick(View v) {
	        	listener.onConsentAnswer(ConsentAnswer.EXPLICITY_NO);
	        }
	    });
		
		consentDialog.setMessage(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));
		
		Logger.log("GDPR dialog show...");
		//dont show dialog if app is finishing
		if (!activity.isFinishing()) {
			consentDialog.show();
		}
	}
	
	@Override
	public void onConsentAnswer(int answer) {
		
		// Saved before MoPub is updated and before navigating away, so the answer persists even if
		// later steps fail.
		saveConsentAnswer(this, answer);		

		final PersonalInfoManager mopubPersonalInfoManager = MoPub.getPersonalInformationManager();
		if (mopubPersonalInfoManager != null) {
			// Any answer other than EXPLICITY_YES revokes consent.
			if (answer == ConsentAnswer.EXPLICITY_YES) {
				mopubPersonalInfoManager.grantConsent();
			} else {
				mopubPersonalInfoManager.revokeConsent();
			}
		} 

		launchLoadingActivity();
	}

	/**
	 * Empty on purpose, so back presses cannot leave this screen before the flow picks a path.
	 */
	@Override
	public void onBackPressed() {
	}

	private void launchLoadingActivity() {

		Logger.log("continuing to app...");
		
		//jump to loading activity
		Intent intent = new Intent(GDPRCheckActivity.this, LoadingActivity.class);
		// CLEAR_TASK with NEW_TASK removes this activity from the task, so going back from
		// LoadingActivity cannot return here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	/**
	 * Returns a lowercase two-letter ISO code. On non-CDMA phones it uses only the network
	 * country, and on CDMA phones only the SIM country. Any other length, a null, or any
	 * exception, such as a missing telephony service, gives null.
	 */
	public static String getUserCountryCode(final Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				final String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) {
					Logger.log("User country by networkCountry=" + networkCountry.toLowerCase(Locale.US));
					return networkCountry.toLowerCase(Locale.US);
				}
			}
			else if (simCountry != null && simCountry.length() == 2) {
				Logger.log("User country by simCountry=" + simCountry.toLowerCase(Locale.US));
				return simCountry.toLowerCase(Locale.US);
			}
		}
		catch (Exception e) {}
		return null;
	}

	private void saveGdprStatus(Context context, boolean isGdpr){
		SharedPreferences prefs = context.getSharedPreferences("shared_gdpr_info_claphands", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shared_gdpr_info.isgdprcountry", isGdpr);
		// commit writes synchronously, so the flag is stored before onCreate continues.
		editor.commit();
	}  

	public static boolean readGdprStatus(Context context){
		SharedPreferences prefs = context.getSharedPreferences("shared_gdpr_info_claphands", Context.MODE_PRIVATE);
		// Defaults to false when nothing has been saved yet.
		return prefs.getBoolean("shared_gdpr_info.isgdprcountry", false);
	}

	private void saveConsentAnswer(Context context, int answer){
		SharedPreferences prefs = context.getSharedPreferences("shared_gdpr_info_claphands", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("shared_gdpr_info.consentAnswer", answer);
		// Also records when the answer was given, in epoch milliseconds.
		editor.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
		Logger.log("Saving in memory consent answer=" + ConsentAnswer.toConsentName(answer));
		editor.commit();
	}
	
	public static int getConsentAnswer(Context context){
		SharedPreferences prefs = context.getSharedPreferences("shared_gdpr_info_claphands", Context.MODE_PRIVATE);
		Logger.log("Getting from memory consent answer=" + ConsentAnswer.toConsentName(prefs.getInt("shared_gdpr_info.consentAnswer", ConsentAnswer.UNKNOWN)));
		// Defaults to UNKNOWN when no answer has been saved, which makes checkSavedConsent show
		// the dialog.
		return prefs.getInt("shared_gdpr_info.consentAnswer", ConsentAnswer.UNKNOWN);
	}
	
	/**
	 * Clears only the answer, leaving its time and the GDPR flag stored; in a GDPR country the
	 * next check shows the dialog again.
	 */
	public static void resetConsentAnswer(Context context){
		SharedPreferences prefs = context.getSharedPreferences("shared_gdpr_info_claphands", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("shared_gdpr_info.consentAnswer", ConsentAnswer.UNKNOWN);
		editor.commit();
	}
}

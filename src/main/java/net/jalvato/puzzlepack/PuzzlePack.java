package net.jalvato.puzzlepack;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class PuzzlePack extends Activity {
	static final String TAG = "PuzzlePack";

	static final String INTENT_DATA_JALVATO_APP_GOOGLE = "market://details?id=net.jalvato";
	static final String INTENT_DATA_JALVATO_APP_AMAZON = "amzn://apps/android?p=net.jalvato";
	static final String grl_package = "net.jalvato";

	/**
	 * Set to true on the intent that launches the main app.
	 */
	public static final String INTENT_EXTRA_DO_PUZZLE_PACK_SCAN = grl_package+".doPuzzlePackScan";

	static final String packageName = PuzzlePack.class.getPackage().getName();
	/**
	 * Item MIME type built from this class's package name.
	 */
	public static final String mimeType_puzzlePack = ContentResolver.CURSOR_ITEM_BASE_TYPE+'/'+packageName;

	static final String copyrightNoteRegexp = "Copyright 20[1234][1234567890], puzzlesite.example, John Sample, all rights reserved.";

	/**
	 * Null, empty, "default", or any name starting with "free" in any letter case counts as free;
	 * "FreeSet" is free, "myfree" is not.
	 */
	public static boolean isFreePuzzlePack(String p_puzzlePack) {
		return p_puzzlePack == null || p_puzzlePack.equals("") ||
				p_puzzlePack.equals("default") ||
				p_puzzlePack.toLowerCase(Locale.US).startsWith("free");
	}

	/**
	 * Pattern.matches requires the whole note to match, and null gives false.
	 */
	public static boolean verifyCopyright(String p_copyrightNote) {
		return p_copyrightNote != null &&
				Pattern.matches(copyrightNoteRegexp, p_copyrightNote);
	}

	/**
	 * Text changes only when the alternative store is detected, and null passes through.
	 */
	public static String appstorize(Context p_context, String p_str) {
		return p_str == null || !isAmazonAppStore(p_context) ? p_str : p_str.replace("Google Play", "AppStore");
	}

	/**
	 * Cached on the first isAmazonInjected call and reused for the rest of the process.
	 */
	public static boolean _isAmazonInjected = false;
	public static boolean _isAmazonInjectedValid = false;

	/**
	 * When true, inverts the results of both isAmazonInjected and isKindleFire.
	 */
	public static boolean _isAmazonHack = false;
	public static boolean isAmazonInjected(Context p_context) {
		if (!_isAmazonInjectedValid) {
			/* any Amazon AppStore class present means the app was injected */
			Class<?> injectedClass = null;
			// A failed lookup throws before the assignment, so a class found earlier is not
			// overwritten with null; any one of the three being present is enough.
			try {
				injectedClass = Class.forName("com.amazon.android.a");
			} catch (ClassNotFoundException e) {}
			try {
				injectedClass = Class.forName("com.amazon.android.Kiwi");
			} catch (ClassNotFoundException e) {}
			try {
				injectedClass = Class.forName("com.amazon.venezia.command.Command");
			} catch (ClassNotFoundException e) {}
			_isAmazonInjected = (injectedClass != null);
			_isAmazonInjectedValid = true;
		}
		return _isAmazonHack ? !_isAmazonInjected : _isAmazonInjected;
	}

	public static boolean isKindleFire() {
		boolean isKindleFire =
				Build.MANUFACTURER.equals("Amazon") &&
				(Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
		return _isAmazonHack ? !isKindleFire : isKindleFire;
	}

	public static boolean isAmazonAppStore(Context p_context) {
		return isAmazonInjected(p_context) || isKindleFire();
	}

	@Override
	public void onCreate(Bundle p_savedInstanceState) {
		Log.d(TAG, "onCreate("+p_savedInstanceState+")");
		super.onCreate(p_savedInstanceState);
		PackageInfo myInfo;
		ApplicationInfo myInfoApp;
		int myMinVersionCode = 1;
		Bundle myInfoMetaData;
		Set<String> mySignatures;
		try {
			// If these lookups fail, mySignatures stays null and the main app is never launched.
			// minVersionCode defaults to 1 when absent.
			myInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			myInfoApp = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			myInfoMetaData = myInfoApp == null ? null : myInfoApp.metaData;
			if (myInfoMetaData != null) myMinVersionCode = myInfoMetaData.getInt("minVersionCode", 1);
			Log.d(TAG, " package:"+myInfo.packageName+" minVersion:"+myMinVersionCode);
			mySignatures = new HashSet<String>();
			for (Signature sign : myInfo.signatures) {
				mySignatures.add(sign.toCharsString());
			}
		} catch (PackageManager.NameNotFoundException e1) {
			mySignatures = null;
			e1.printStackTrace();
		}


		Intent grl_intent = null;
		try {
			// Handing off needs versionCode at least myMinVersionCode and one signature matching
			// this package. A missing package leaves grl_intent null.
			PackageInfo grl_info = getPackageManager().getPackageInfo(grl_package, PackageManager.GET_SIGNATURES);
			if (grl_info.versionCode >= myMinVersionCode) {
				for (Signature sign : grl_info.signatures) {
					if (mySignatures != null && mySignatures.contains(sign.toCharsString())) {
						// getLaunchIntentForPackage returns null when the package has no launcher
						// activity, which also leads to the store screen.
						grl_intent = getPackageManager().getLaunchIntentForPackage(grl_info.packageName);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// finish removes this activity so Back does not return to it. If the launch fails, the
		// store screen is shown instead.
		if (grl_intent != null) {
			try {
				grl_intent.putExtra(INTENT_EXTRA_DO_PUZZLE_PACK_SCAN, true);
				startActivity(grl_intent);
				finish();
				return;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}


		setContentView(R.layout.puzzlepack);
		View btn_puzzlePack_goGooglePlay = findViewById(R.id.puzzlePack_goGooglePlayJalvato);
		View btn_puzzlePack_goAppStore = findViewById(R.id.puzzlePack_goAmazonAppStoreJalvato);
		// Exactly one store button is shown, chosen by the same detection used for the link.
		if (btn_puzzlePack_goGooglePlay != null && btn_puzzlePack_goAppStore != null) {
			boolean isAmazonAppStore = isAmazonAppStore(getApplicationContext());
			btn_puzzlePack_goAppStore.setVisibility(isAmazonAppStore ? View.VISIBLE : View.GONE);
			btn_puzzlePack_goGooglePlay.setVisibility(isAmazonAppStore ? View.GONE : View.VISIBLE);
		}
	}


	@SuppressWarnings("unused")
	public void onButtonClick(View p_view) {
		// Both buttons call the same method, which picks the store link by detection, not by the
		// button pressed.
		if (p_view.getId() == R.id.puzzlePack_goGooglePlayJalvato ||
				p_view.getId() == R.id.puzzlePack_goAmazonAppStoreJalvato) {
			openGooglePlayJalvato();
		} else {
			Log.e(TAG, "onClickButton("+p_view+") id:"+p_view.getId()+" unhandled");
		}
	}


	void openGooglePlayJalvato() {
		String dataUri = isAmazonAppStore(this) ?
				INTENT_DATA_JALVATO_APP_AMAZON :
				INTENT_DATA_JALVATO_APP_GOOGLE;
		Intent market_intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(dataUri));
		// With no app to handle the store URI, the exception is only logged and nothing opens.
		try {
			startActivity(market_intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Fills a set of ImageViews with icons of promoted apps that are not installed, and opens the
 * tapped app through AppLauncher. All state is static, and initialize must run before showApps to
 * set the view ids and the launcher. showApps advances a persisted start index when more than two
 * minutes have passed since the last saved rotation. It then refreshes each app's install flag and
 * walks the list circularly from that index. Uninstalled apps are placed into the views in order.
 * The rotation time and index persist in SharedPreferences, so the rotation carries across
 * launches.
 */
package com.caltaro.claphandsphonefinder.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class AppRotation {

	/**
	 * Must be set by initialize before showApps, which reads its length straight away.
	 */
	static int[] viewIds;
	/**
	 * Array order is the rotation order; each id maps to package names through getPrimaryPackage
	 * and getAlternatePackage.
	 */
	public static final AppItem[] apps = { 
		new AppItem(402), new AppItem(401), new AppItem(400), new AppItem(419), new AppItem(410), new AppItem(405),
		new AppItem(1), new AppItem(404), new AppItem(408), new AppItem(412), new AppItem(409), new AppItem(201),
		new AppItem(403), new AppItem(407), new AppItem(411), new AppItem(413), new AppItem(415)};
	/**
	 * Rebuilt on every showApps call with just the apps bound to a view.
	 */
	static ArrayList<AppItem> visibleApps;
	static AppLauncher launcher;

	public static void initialize(Context context, int[] adViewIds) {
		viewIds = adViewIds;
		launcher = AppLauncher.getInstance(context);
	}

	/**
	 * An app counts as installed if either its primary or its alternate package is present. The
	 * flags are written into the shared static items, and showApps relies on them rather than on
	 * the returned count.
	 */
	private static int countMissingApps(Context context) {
        int missingTotal = 0;
		for (int j = 0; j < apps.length; j++) {
			apps[j].isInstalled = AppLauncher.isAppInstalled(getPrimaryPackage(apps[j].appId), context);

			if (!apps[j].isInstalled)
				apps[j].isInstalled = AppLauncher.isAppInstalled(getAlternatePackage(apps[j].appId), context);
			if (!apps[j].isInstalled)
				missingTotal++;
		}
        return missingTotal;
	}

	public static void showApps(final Activity activity) {
		
		long lastRotationTime = getLastRotationTime(activity);
		// Long.MIN_VALUE marks that no time was ever saved; the first run stores the current time,
		// so no rotation happens at once.
		if (lastRotationTime == Long.MIN_VALUE) {
			lastRotationTime = System.currentTimeMillis();
			saveRotationTime(activity);
		}
		int rotationIndex = getRotationIndex(activity);
		
		//rotate banners every 2 min, running in bg or not.
		if (System.currentTimeMillis() - lastRotationTime > 120000) {
			// Advances by one less than the view count and resets to 0 past the end rather than
			// wrapping. With 17 apps and 4 views, 14 becomes 17, which exceeds 16 and becomes 0,
			// while 12 becomes 15 and stays.
			rotationIndex += viewIds.length - 1;
			if (rotationIndex > apps.length - 1) {
				rotationIndex = 0;
			}
			saveRotationIndex(activity, rotationIndex);
			saveRotationTime(activity);
		}
		
		// Refreshes the isInstalled flags the loop below depends on.
		countMissingApps(activity);

		visibleApps = new ArrayList<AppItem>();
		
		// Hiding every view first leaves views without an app hidden.
		for (int i = 0; i < viewIds.length; i++) {
			ImageView iconImage = activity.findViewById(viewIds[i]);
			if (iconImage != null) {
				iconImage.setVisibility(View.INVISIBLE);
			}
		}
		
		int displayed = 0;
		// At most apps.length steps, so each app is visited once even when fewer uninstalled apps
		// exist than views.
		for (int i = 0; i < apps.length; i++) {
			if (displayed >= viewIds.length) {
				break;
			}
			// Circular walk: from index 15 with 17 apps the visits go 15, 16, 0, 1 and so on.
			if (rotationIndex > apps.length - 1) {
				rotationIndex = 0;
			}
			final AppItem item = apps[rotationIndex];

			// Installed apps are skipped without using up a view.
			if (!item.isInstalled){
				ImageView iconImage = activity.findViewById(viewIds[displayed]);
				if (iconImage != null) {
					visibleApps.add(item);
					iconImage.setImageResource(item.getIconResId(activity));
					iconImage.setVisibility(View.VISIBLE);
					iconImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// item is final per iteration, so each listener opens the app it was
							// bound to.
							launcher.openApp(activity, getPrimaryPackage(item.appId), getAlternatePackage(item.appId));
						}
					});
					item.imageViewId = viewIds[displayed];
				}
				// Counted even when the view is missing from the layout, so that slot is skipped
				// rather than filled by the next app.
				displayed++;
			}
			rotationIndex++;
		} 
	}

	public final static long getLastRotationTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE);
		// Long.MIN_VALUE is returned when no rotation time has been stored.
		return prefs.getLong("thermalcamera.othergamesrotationtime", Long.MIN_VALUE);
	}

	public final static void saveRotationTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("thermalcamera.othergamesrotationtime", System.currentTimeMillis());
		editor.commit();
	}
	
	public final static int getRotationIndex(Context context){
		SharedPreferences prefs = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE);
		// Starts from index 0 when none has been stored.
		return prefs.getInt("thermalcamera.othergamesrotationindex", 0);
	}

	public final static void saveRotationIndex(Context context, int index){
		SharedPreferences prefs = context.getSharedPreferences("thermalcamera.shared.name", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("thermalcamera.othergamesrotationindex", index);
		editor.commit();
	}

	/**
	 * Maps an id to its main package name; ids without a case, including any not in the switch,
	 * give the literal string "null".
	 */
	public final static String getPrimaryPackage(int id) {
		switch (id) { 
		case 400: return "com.caltaro.megazoomcamera";
		case 401: return "com.caltaro.whistlephonefinder";
		case 402: return "com.caltaro.transparentphone";
		case 403: return "com.caltaro.thermalcamera";
		case 404: return "com.caltaro.nightvisioncamera";
        case 405: return "com.caltaro.antimosquitoprank";
        case 406: return "com.caltaro.claphandsphonefinder";
        case 407: return "com.caltaro.thermometer";
        case 408: return "com.caltaro.metaldetectorhd";
        case 409: return "com.caltaro.fakecall";
        case 410: return "com.caltaro.soundmeterhd";
        case 411: return "com.caltaro.fireworks2015";
        case 412: return "com.caltaro.cartooncamera";
        case 413: return "com.caltaro.flashlight";
        case 414: return "com.caltaro.dogwhistle";
        case 415: return "com.caltaro.voice";
        case 416: return "com.caltaro.santavoice";
		case 417: return "com.caltaro.dogvision";
		case 418: return "com.caltaro.hacktheworld";
		case 419: return "com.caltaro.fakegpslocationpro";
		case 1: return "com.just4fun.snakeonscreen";
		case 201: return "com.just4funmobile.catwalksinphone";
		default: return "null";
		}  
	}

	/**
	 * Second package name tried when the primary one is not installed; for some ids both names are
	 * the same.
	 */
	public final static String getAlternatePackage(int id) {
		switch (id) {
		case 400: return "com.sam.megazoomcamera";
		case 401: return "com.sam.whistlephonefinder";
		case 402: return "com.sam.transparentphone";
		case 403: return "com.sam.thermalcamera";
		case 404: return "com.sam.nightvisioncamera";
        case 405: return "com.sam.antimosquito";
        case 406: return "com.caltaro.claphandsphonefinder";
        case 407: return "com.samsung.thermometer";
        case 408: return "com.samsung.metaldetectorhd";
        case 409: return "com.caltaro.fakecall";
        case 410: return "com.sam.soundmeterhd";
        case 411: return "com.sam.fireworks2015";
        case 412: return "com.sam.cartooncamera";
        case 413: return "com.sam.flashlight";
        case 414: return "com.samsung.dogwhistle";
        case 415: return "com.sam.voice";
        case 416: return "com.sam.santavoice";
		case 417: return "com.sam.dogvision";
		case 418: return "com.sam.hacktheworld";
		case 419: return "com.caltaro.fakegpslocationpro";
        case 1: return "com.just4fun.snakeonscreen";
		case 201: return "com.just4funmobile.catwalksinphone";
		default: return "null";
		}  
	}
}

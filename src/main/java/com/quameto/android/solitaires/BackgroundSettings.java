/*
 * Lets the player set the table background: on, off with a colour chosen in ColorPickerActivity,
 * or a gallery picture. Picking a picture disables the screen. Its result starts a worker thread
 * that fits the image to the screen, saves it as a private PNG and sets the flags, while a
 * non-cancelable progress dialog waits for it.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.InputStream;

public class BackgroundSettings extends PreferenceActivity implements ColorPickerActivity.OnColorPickedListener {
	/**
	 * Set before the worker starts; applyCustomBackground reads the picked image URI from it.
	 */
	Intent	resultIntent;

	void applyCustomBackground() {
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Committed before any work, so a failed decode or save leaves the custom flag off.
		prefs.putBoolean("backgroundCustom", false);
		prefs.commit();
		// Load original image pixel size
		
		Uri selectedImageUri = resultIntent.getData();  
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			float screenWidth = displayMetrics.widthPixels;
			float screenHeight = displayMetrics.heightPixels;

			InputStream input = getContentResolver().openInputStream(selectedImageUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Reads only the size; the stream is closed and reopened below because this pass
			// consumed it.
			BitmapFactory.decodeStream(input, null, options);

			double ratio, imageRatio = (float) options.outWidth / (float) options.outHeight;

			double screenRatio = screenWidth / screenHeight;
			// Ratio uses the side that will fill the screen exactly: a 3000 by 2000 image on a 480
			// by 800 screen is wider, so ratio is 2000/800 = 2.5.
			if (screenRatio < imageRatio)
				ratio = options.outHeight / screenHeight;
			else
				ratio = options.outWidth / screenWidth;

			// Decode with a sample size matching the screen
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Takes the largest of 8, 4 and 2 not above ratio, so 2.5 decodes at half size, 1500
			// by 1000, which still covers the screen.
			if (ratio >= 8.0) {
				options.inSampleSize = 8;
			} else if (ratio >= 4.0) {
				options.inSampleSize = 4;
			} else if (ratio >= 2.0) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}

			input.close();
			InputStream inputX = getContentResolver().openInputStream(selectedImageUri);
			Bitmap bitmapOrg = BitmapFactory.decodeStream(inputX, null, options);
			inputX.close();
			// Crop and resize image
			double startX, startY;
			if (screenRatio < imageRatio) {
				ratio = screenHeight / bitmapOrg.getHeight();
			} else {
				ratio = screenWidth / bitmapOrg.getWidth();
			}

			// The excess on the other side is split evenly: scale 800/1000 = 0.8 and startX 1500 -
			// 480/0.8 = 900, so the crop starts at x 450, is 600 by 1000 and scales to 480 by 800.
			startX = bitmapOrg.getWidth() - screenWidth / ratio;
			startY = bitmapOrg.getHeight() - screenHeight / ratio;

			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			
			// resize:  scale the Bitmap up or down
			matrix.preScale((float) ratio, (float) ratio);
			
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, (int) (startX / 2), (int) (startY / 2), (int) (bitmapOrg.getWidth() - startX),
					(int) (bitmapOrg.getHeight() - startY), matrix, true);
			try {
				FileOutputStream out = openFileOutput("customBackground.png", MODE_PRIVATE);
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
				prefs.putBoolean("backgroundCustom", true);
				prefs.putBoolean("backgroundOn", true);
				prefs.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a failure, so the progress dialog always closes and the screen is
		// enabled again.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				removeDialog(1);
				getPreferenceScreen().setEnabled(true);
			}
		});
	}

	@Override
	public void onColorPicked(int color) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		resultIntent = data;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			showDialog(1);
			new Thread() {
				public void run() {
					applyCustomBackground();
				}
			}.start();
		} else {
			// A cancelled pick or any other result just re-enables the screen that the click
			// disabled.
			getPreferenceScreen().setEnabled(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backprefs);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 1) {
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Processing background image");
			dialog.setCancelable(false);
			((ProgressDialog) dialog).setIndeterminate(true);
		}
		return dialog;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		// A null or unknown key returns false, leaving the click to the default preference
		// handling.
		if (key == null) {
			return false;
		} else if (key.equals("backgroundCustom")) {
			getPreferenceScreen().setEnabled(false);
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1);
			return true;
		} else {
			SharedPreferences.Editor prefs = null;
			if (key.equals("backgroundOn")) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putBoolean("backgroundCustom", false);
				prefs.putBoolean("backgroundOn", true);
			} else if (key.equals("backgroundOff")) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putBoolean("backgroundCustom", false);
				prefs.putBoolean("backgroundOn", false);
				// Opens the colour picker; this screen still finishes below, leaving the picker in
				// front.
				startActivity(new Intent(this, ColorPickerActivity.class));
			} else {
				return false;
			}
			prefs.commit();
			finish();
			return true;
		}
	}
}

/*
 * Lets the user pick a background from a grid of drawables whose first cell starts a gallery pick.
 * A preset tap stores its grid position under "BACKGROUNG_IMAGE_NO" and closes the screen. A
 * gallery result (request 1) is copied to a new JPEG in the CallerPick folder of external storage
 * and sent to CropImage (request 5) with a 3:5 aspect. The returned crop path is stored under
 * "VIDEO_PATH" and kept in the static imagePath, and the image number is set to 0.
 */
package com.ixlevex.autoearpickupcall.activites;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import adapters.GridAdapter;
import com.ixlevex.autoearpickupcall.R;
import com.ixlevex.image.rb.crop.CropImage;
import util.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackgroundActivity extends AppCompatActivity {

	/**
	 * Set to the activity on each onCreate, so it refers to the most recently created screen.
	 */
	public static Activity instance;
	/**
	 * Replaced by a millisecond timestamp name on every gallery pick, so the initial value is used
	 * only until then.
	 */
	public static String croppedFileName = "croppedphoto.jpg";
	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	/**
	 * Grid position equals array index: position 0 is the add tile, and tapping position 3 stores
	 * 3 and means bg3, so preset numbers match their drawable names.
	 */
	int[] backgroundIds = 
		{ R.drawable.add, R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
				R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10, R.drawable.bg11, R.drawable.bg12, R.drawable.bg13 };
	/**
	 * Both read the same key with default 1, so with nothing saved bg1 is the selection.
	 */
	int savedImageNo, selectedIndex;
	GridView gridView;
	InputStream inputStream = null;
	String folderPath;
	File imageFile;
	BufferedInputStream croppedInput;
	private ImageView backButton;
	public static String imagePath;
	Uri imageUri;

	/**
	 * Copies in 1024-byte chunks until read returns -1. A failed read or write is rethrown, so
	 * the caller does not crop a partial copy.
	 */
	private static void copyStream(InputStream input, FileOutputStream output) throws IOException {
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sets image number 0, the add tile's position, to mark that a custom image rather than a
	 * preset is in use; commit writes synchronously before the toast.
	 */
	private void saveImagePath(String imagePath) {
		Log.e("Crop Image Path..", imagePath);
		BackgroundActivity.imagePath = imagePath;
		editor = prefs.edit();
		editor.putString("VIDEO_PATH", imagePath);
		editor.putInt("BACKGROUNG_IMAGE_NO", 0);
		editor.commit();
		ToastHelper.show(this, "Image set successfully!");

	}

	/**
	 * Crops the file imageFile points at; request code 5 routes the result back to the branch that
	 * stores the crop path.
	 */
	private void launchCropper() {

		Intent intent = new Intent(BackgroundActivity.this, CropImage.class);
		intent.putExtra("image-path", imageFile.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 5);

		startActivityForResult(intent, 5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnFromThisActivity) {

		// Cancelled or failed results skip all handling, including the super call at the end.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:

					try {
						folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "CallerPick";
						croppedFileName = System.currentTimeMillis() + ".jpg";
						File photoFile = new File(folderPath + "/" + croppedFileName);
						// A name clash from the same millisecond is resolved by removing the older
						// file.
						if (photoFile.exists()) {
							photoFile.delete();
						}

						File direct = new File(folderPath);

						if (!direct.exists()) {
							direct.mkdirs();
						}

						imageFile = new File(folderPath, croppedFileName);
						// Both streams are closed even when copying fails; an IOException then
						// skips the cropper and is caught below.
						try (InputStream inputStream = getContentResolver().openInputStream(returnFromThisActivity.getData());
								FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
							copyStream(inputStream, fileOutputStream);
						}

						launchCropper();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;

				case 2:
					try {
						inputStream = new FileInputStream(new File(imageUri.getPath()));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					croppedInput = new BufferedInputStream(inputStream);

					launchCropper();
					break;
				// Requests 4 and 5 both store the "image-path" extra returned by the cropper; a
				// missing path returns early and skips the super call.
				case 4:
					try {
						if (resultCode == RESULT_OK) {
							final String imagePath = returnFromThisActivity.getStringExtra("image-path");
							if (imagePath == null) {

								return;
							}

							saveImagePath(imagePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;

				case 5:
					if (resultCode == RESULT_OK) {
						try {
							final String imagePath = returnFromThisActivity.getStringExtra("image-path");
							if (imagePath == null) {

								return;
							}

							saveImagePath(imagePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					break;

				default:
					break;
			}
			super.onActivityResult(requestCode, resultCode, returnFromThisActivity);
		}
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK to the caller, whatever was chosen.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		instance = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		selectedIndex = prefs.getInt("BACKGROUNG_IMAGE_NO", 1);
		savedImageNo = prefs.getInt("BACKGROUNG_IMAGE_NO", 1);

		gridView = findViewById(R.id.gridView1);
		GridAdapter gAdapter = new GridAdapter(BackgroundActivity.this, backgroundIds, selectedIndex);

		gridView.setAdapter(gAdapter);

		gridView.setOnItemClickListener(new GridItemClickListener());

		backButton = findViewById(R.id.iv_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	final class GridItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			if (position == 0) {
				// First cell opens the gallery to pick a custom background
				Intent galleryIntent;
				// From Android P, setAction replaces ACTION_PICK with ACTION_GET_CONTENT, while
				// earlier versions keep ACTION_PICK. Both limit results to images and return under
				// request 1.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					galleryIntent = new Intent(Intent.ACTION_PICK);
					galleryIntent.setType("image/*");
					galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				} else {
					galleryIntent = new Intent(Intent.ACTION_PICK);
					galleryIntent.setType("image/*");
				}

				startActivityForResult(galleryIntent, 1);
			} else {
				// Finishes without setResult, so the caller gets RESULT_CANCELED here, unlike the
				// back paths.
				editor = prefs.edit();
				editor.putInt("BACKGROUNG_IMAGE_NO", position);
				editor.commit();
				finish();
			}
		}
	}
}

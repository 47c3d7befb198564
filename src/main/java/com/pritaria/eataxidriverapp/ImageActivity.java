/*
 * Displays one image named by the launching intent and, for a freshly picked image, stores a PNG
 * copy of it. onCreate reads the extras image_path, image_name and new_image, binds the views, and
 * then init shows the progress bar and makes sure Utils.IMAGE_DIRECTORY exists. When new_image is
 * set, image_path is a URI string: Picasso loads the URI, and the resolved file is decoded and
 * written under image_name in that directory. Otherwise image_path is a file path, which is loaded
 * only if the file exists and without Picasso's memory cache.
 */
package com.pritaria.eataxidriverapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pritaria.eataxidriverapp.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * Activity to show selected image.
 * 
 */

public class ImageActivity extends Activity{

	private ImageView profileImage;
	/**
	 * Holds a URI string when new_image is true, and init then replaces it with the file path
	 * resolved from that URI.
	 */
	private String image_path = null;
	private String img_name;
	private static final String TAG = "ImageActivity";
	private ProgressBar pBar;
	private boolean new_image = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_image);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			image_path = bundle.getString("image_path");
			img_name = bundle.getString("image_name");
			new_image = bundle.getBoolean("new_image");
			Utils.showLog(TAG, image_path);
		}
		
		// Views must be bound first, since init changes their visibility and hands profileImage to
		// Picasso.
		bindComponents();
		init();
	}

	private void init() {
		
		// Both Picasso callbacks reveal the image and hide the bar, so a failed load also ends the
		// spinner.
		pBar.setVisibility(View.VISIBLE);
		profileImage.setVisibility(View.GONE);
		
		File dir = new File(Utils.IMAGE_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}else{
			Utils.showLog(TAG, "Directory already exists");
		}
		
		if (image_path != null) {
			
			if (new_image) {
				
				// Parsing the image and displaying on the imageview
				Uri uri = Uri.parse(image_path);
				
				// Only image_path changes here; the uri itself is still what Picasso loads just
				// below.
				image_path = Utils.getImagePath(this, uri);
				
				Picasso.with(this)
				.load(uri)
				.into(profileImage,new Callback() {
					
					@Override
					public void onSuccess() {
						profileImage.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}
					
					@Override
					public void onError() {
						profileImage.setVisibility(View.VISIBLE);
						pBar.setVisibility(View.GONE);
					}
				});
				
				// Saving the image to the image directory, when the picked file decodes to one
				Bitmap bm = BitmapFactory.decodeFile(image_path);
				// decodeFile yields null when the file can't be decoded, and then nothing is
				// written; try-with-resources closes the stream, and PNG ignores the quality
				// value.
				if (bm != null) try (FileOutputStream out = new FileOutputStream(
						new File(Utils.IMAGE_DIRECTORY,img_name))) {
					
					bm.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					
					Utils.showLog(TAG, "Image Saved");
					
				} catch (FileNotFoundException e) {
					Utils.showLog(TAG, e.getLocalizedMessage());
				} catch (IOException e) {
					Utils.showLog(TAG, e.getLocalizedMessage());
				}	
				
			}else{
				
				File img = new File(image_path);
				if (img.exists()) {
					// Parsing the image and displaying on the imageview
					final Uri uri = Uri.fromFile(img);
					
					Picasso.with(this)
					.load(uri)
					.skipMemoryCache()
					.into(profileImage, new Callback() {
						
						@Override
						public void onSuccess() {
							profileImage.setVisibility(View.VISIBLE);
							pBar.setVisibility(View.GONE);
						}
						
						@Override
						public void onError() {
							profileImage.setVisibility(View.VISIBLE);
							pBar.setVisibility(View.GONE);
						}
					});
					
				}
			}
			
			
			
		}
		
	}

	private void bindComponents() {
		profileImage = findViewById(R.id.ivProfile);
		pBar = findViewById(R.id.pBar);
	}
}

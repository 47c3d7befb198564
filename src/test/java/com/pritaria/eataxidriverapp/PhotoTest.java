/*
 * Tests the driver photo flow on the home screen. With no saved picture, the driver-number button
 * shows a no-image dialog. The status dialog's add-photo button starts a gallery pick for a
 * result. Robolectric content resolver cursors stand in for the media store, so a picked content
 * URI resolves to a real file path. A picked PNG is saved under the driver number and afterwards
 * shown as an existing image. A picked file that decodes to no bitmap is never saved.
 */
package com.pritaria.eataxidriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pritaria.eataxidriverapp.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class PhotoTest extends HostTest {

	/* The gallery's part: the media store's address of a picture file */
	private Uri inGallery(int id, File picture) {
		// The cursor is registered for this exact URI, with only the DATA column, so a query on it
		// yields the picture's file path.
		Uri uri = Uri.parse("content://media/external/images/media/" + id);
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { picture.getPath() } });
		shadowOf(app.getContentResolver()).setCursor(uri, cursor);
		return uri;
	}

	@Test
	public void pickedPhotoIsSavedAndShownFromTheDriverNumber() throws Exception {
		HomeActivity home = home();
		nextStarted();
		// The saved picture's name is the driver number, 11, plus ".png".
		File saved = new File(Utils.IMAGE_DIRECTORY + "11.png");
		// Removed first so the first click finds no picture and the later existence check proves
		// the save.
		saved.delete();
		home.findViewById(R.id.btnDriverNo).performClick();
		assertEquals(app.getString(R.string.no_image_found),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		home.findViewById(R.id.btnDriverStatus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAddPhoto).performClick();
		// The pick is started for a result, so the test answers it below through receiveResult.
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The gallery's part: a picture in the media store
		File picture = File.createTempFile("picked", ".png");
		// A real PNG from the app's resources is copied so the picked file decodes to a bitmap.
		Files.copy(Paths.get("src/main/res/drawable/ic_launcher.png"), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Uri uri = inGallery(7, picture);
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

		// The result starts the image screen, which is built here and saves the picture.
		launchNext();
		assertTrue(saved.exists());
		home.findViewById(R.id.btnDriverNo).performClick();
		Intent show = nextStarted();
		assertEquals(saved.getPath(), show.getStringExtra("image_path"));
		// The default true means this passes only if the extra is present and false, so the image
		// is shown as an existing one.
		assertFalse(show.getBooleanExtra("new_image", true));
	}

	@Test
	public void pickedFileThatIsNoImageIsNotSaved() throws Exception {
		// It decodes to no bitmap, as on a phone
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File saved = new File(Utils.IMAGE_DIRECTORY + "0.png");
		saved.delete();
		File notAnImage = File.createTempFile("picked", ".png");
		Files.write(notAnImage.toPath(), "not an image".getBytes());
		Uri uri = inGallery(8, notAnImage);
		// The image screen is built directly with the extras a pick would give it: the content URI
		// as the path, the target name, and the new-image flag.
		Intent intent = new Intent(app, ImageActivity.class).putExtra("image_path", uri.toString())
				.putExtra("image_name", "0.png").putExtra("new_image", true);
		Robolectric.buildActivity(ImageActivity.class, intent).setup();
		assertFalse(saved.exists());
	}
}

/*
 * Drives ImagePickerHelper end to end under Robolectric. A fragment registers the media picker
 * when its view is created, and the test installs an observer and launches the picker. It then
 * answers the recorded request twice, once with a picked URI and once cancelled. The shadow
 * content resolver serves that URI as PNG bytes, so the observer receives a path in the cache
 * directory ending in .png, and the file there decodes to the source width. The fragment is
 * committed with commitNow before any launch, so the picker is registered before launchMediaPicker
 * is called.
 */
package com.norbetra.antiradar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** A picture picked for an object's card: copied next to the cache, compressed in its own format, its path handed on. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerHelperTest {

    /** Registers the pickers as the card's pager fragment does when its view is made. */
    public static class CardHost extends Fragment {
        /**
         * Registration is tied to view creation, so the picker exists only once this fragment's
         * view has been made.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ImagePickerHelper.registerMediaPicker(this);
        }

        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle state) {
            // A bare View is enough here, because the registration in onViewCreated needs only a
            // view to exist, not a layout.
            return new View(requireContext());
        }
    }

    @Test
    public void pickedPictureIsCopiedCompressedAndItsPathHandedOn() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the fragment through view creation before it returns, so the picker is
        // registered by the time the test launches it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CardHost()).commitNow();

        // A real 40×30 PNG is encoded so the copied file can be decoded and its width compared;
        // the supplier builds a fresh stream from the bytes on each open of the URI.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/road.png");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        // The one-element array lets the lambda store the path, and the "none" start value tells a
        // callback that never came apart from a null delivered on cancel.
        String[] picked = {"none"};
        ImagePickerHelper.setMediaPickerObserver(path -> picked[0] = path); // as CardPageViewPictures opens the picker
        ImagePickerHelper.launchMediaPicker(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // Answering the recorded request with RESULT_OK and the URI as its data delivers the
        // picked image to the helper. Idling the main looper then lets the copy and the observer
        // call finish before the asserts.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(picked[0]);
        assertTrue(picked[0].startsWith(SystemHelper.getCacheDirPath()) && picked[0].endsWith(".png"));
        // A file that decodes to width 40 shows the picked bytes were copied as a readable image,
        // not just given a name.
        assertEquals(40, BitmapFactory.decodeFile(picked[0]).getWidth());

        ImagePickerHelper.launchMediaPicker(new PickVisualMediaRequest());       // closed without a choice
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data makes the helper pass null to the observer, which
        // overwrites the path stored by the first pick.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, picked[0]);
    }
}

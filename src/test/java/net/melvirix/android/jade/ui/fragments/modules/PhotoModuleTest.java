/*
 * Takes a picture through the photo module fragment with a shadowed device camera and a test media
 * store provider. It checks that DataProvider then records exactly one photo, lying in DCIM/Camera
 * and not empty. The module is built in code and made the only one of scenario s1 so that the
 * fragment can look it up by id.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.camera.CameraSourcePreview;
import net.melvirix.android.jade.camera.ShadowDeviceCamera;
import net.melvirix.android.jade.camera.TestMediaStore;
import net.melvirix.android.jade.models.modules.PhotoModule;
import net.melvirix.android.jade.provider.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class PhotoModuleTest {

    @Test
    public void keepsTheTakenPictureWhereTheMediaStoreStoredIt() {
        DataProvider.resetProgression();
        // The camera shadow, the "media" provider and the permissions are all set up before the
        // host activity is built.
        ShadowDeviceCamera.install();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoModule module = new PhotoModule();
        module._id = "m1";
        ModuleHostActivity.addToScenario(module);

        ModuleHostActivity host = Robolectric.buildActivity(ModuleHostActivity.class).setup().get();
        host.show(PhotoModuleFragment.newInstance("s1", "m1"));
        // The preview's surface is reported as created by hand before the shutter is clicked.
        ShadowDeviceCamera.surfaceCreated((CameraSourcePreview) host.findViewById(R.id.camera_preview));
        host.findViewById(R.id.fab_shutter).performClick();
        // The main looper is idled between the shutter and continue, so work posted by the capture
        // runs first.
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.fab_continue).performClick();

        List<String> photos = DataProvider.getPhotos();
        assertEquals(1, photos.size());
        File picture = new File(photos.get(0));
        // The path recorded must be in the Camera folder under public external DCIM.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), picture.getParentFile());
        // A length over 0 shows that picture bytes were written to the file.
        assertTrue(picture.length() > 0);
    }
}

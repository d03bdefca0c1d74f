/*
 * Finds the app's launcher activity through the package manager and checks that it plays the
 * project's movie from external storage. On the first launch the activity must ask for the storage
 * permission and start playing once the test grants it. On a second launch, with the permission
 * already granted, it must play straight away.
 */
package com.pelsavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Activity launch() throws Exception {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        // Loads the activity class by the name given in the launch intent, so the test depends on
        // the manifest and not on a fixed subclass.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private static void assertPlaysTheMovie(Activity aActivity) {
        // The VideoView is the content view's first child because the activity passes it directly
        // to setContentView.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) aActivity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Oculus/itvr2/itvr2.mp4").getPath(), video.getVideoPath());
        // The START state shows that start() was called after the path was set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void launcherPlaysTheProjectMovieOnceStorageMayBeRead() throws Exception {
        Activity asking = launch();
        String[] asked = shadowOf(asking).getLastRequestedPermission().requestedPermissions;
        // Answers the activity's own permission request with a grant, which takes the path through
        // onRequestPermissionsResult.
        asking.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertPlaysTheMovie(asking);

        // With the permission already held, a fresh launch plays from onCreate without asking.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertPlaysTheMovie(launch());
    }
}

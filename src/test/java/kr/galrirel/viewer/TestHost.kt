package kr.galrirel.viewer

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.gun0912.tedpermission.provider.TedPermissionProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the device does for the app before its first screen, and a clean space/ folder. */
object TestHost {
    fun prepare() {
        // The host creates the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(TedPermissionProvider::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        App.SPACE_FOLDER.deleteRecursively()
        App.ensureFolderStructure()
        App.deviceID = ""
        App.apiKey = ""
        App.mgrID = ""
        App.layoutList.clear()
    }

    /** Every activity the given one has started, oldest first. */
    fun startedBy(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()
}

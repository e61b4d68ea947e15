/*
 * Checks the boot path. The manifest must request RECEIVE_BOOT_COMPLETED, and a boot broadcast
 * opens MainActivity only once the auto startup preference is true. The activity is started with
 * FLAG_ACTIVITY_NEW_TASK set.
 */
package com.fenletor.pickupnumberinput

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupIntentReceiverTest {
    @Test
    fun bootOpensMainActivityOnlyWhenStartOnBootIsOn() {
        val app = Host.app
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        assertTrue(info.requestedPermissions!!.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED))

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Broadcast receivers run on the main looper, so it is idled before checking what was
        // started.
        shadowOf(Looper.getMainLooper()).idle()
        // With the preference unset, the broadcast starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        app.getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(app.getString(R.string.pref_auto_startup), true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Masking with the flag checks only that NEW_TASK is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

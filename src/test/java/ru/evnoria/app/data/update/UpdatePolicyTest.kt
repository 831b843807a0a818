/*
 * Pins down which APK file names yield a version and when one dotted version counts as newer than
 * another.
 */
package ru.evnoria.app.data.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    @Test
    fun versionIsTakenOnlyFromTheAppsApkName() {
        assertEquals("1.4.2", UpdatePolicy.versionFromName("evnoria-android-1.4.2.apk"))
        assertEquals("1.4", UpdatePolicy.versionFromName("evnoria-android-1.4.apk"))
        assertEquals("1.4.2.10", UpdatePolicy.versionFromName("evnoria-android-1.4.2.10.apk"))
        // Each of these names must give no version: one part, five parts, a trailing extension,
        // another prefix, a non-numeric part and an empty name. The name doubles as the assertion
        // message.
        for (name in listOf(
            "evnoria-android-1.apk", "evnoria-android-1.2.3.4.5.apk", "evnoria-android-1.4.2.apk.exe",
            "other-android-1.4.2.apk", "evnoria-android-1.4.beta.apk", "",
        )) {
            assertNull(name, UpdatePolicy.versionFromName(name))
        }
    }

    @Test
    fun onlyAHigherVersionIsNewer() {
        assertTrue(UpdatePolicy.newer("0.3.2", "0.3.1"))
        // Parts compare as numbers, not as text, so 10 beats 9.
        assertTrue(UpdatePolicy.newer("1.10", "1.9"))
        assertTrue(UpdatePolicy.newer("0.3.1.1", "0.3.1"))
        assertFalse(UpdatePolicy.newer("0.3.1", "0.3.1"))
        assertFalse(UpdatePolicy.newer("0.3.1.0", "0.3.1"))
        assertFalse(UpdatePolicy.newer("0.3.0", "0.3.1"))
        assertFalse(UpdatePolicy.newer("0.2.9", "0.3"))
    }
}

/*
 * Tests getHardwareProfile and supports64Bit by setting Robolectric's device values and reading
 * back the buckets the module reports. The values set are manufacturer, total memory, screen
 * width, UI mode, fingerprint and 64-bit ABIs. The totalMem helper rewrites the ActivityManager's
 * memory info, which the profile reads on each call, so each assertion sees the values set just
 * before it.
 */
package expo.modules.digitvadeviceinfo

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.melvinex.digitvacollect.plus.Host
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DigitvaDeviceInfoModuleTest {
  private fun profile() = Host.call("DigitvaDeviceInfo", "getHardwareProfile") as Map<*, *>

  private fun totalMem(bytes: Long) {
    val manager = Host.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = bytes })
  }

  @Test
  fun hardwareProfileIsBucketedFromTheDevice() {
    ShadowBuild.setManufacturer("samsung")
    // 5,905,580,032 bytes is 5.5 GiB (5.5 × 1,073,741,824), which falls in the 4_5 bucket.
    totalMem(5_905_580_032)
    val cores = Runtime.getRuntime().availableProcessors()
    // The expected core bucket comes from the host machine's real processor count, since that
    // count cannot be set here.
    val coreBucket = when {
      cores <= 2 -> "1_2"
      cores <= 4 -> "3_4"
      cores <= 8 -> "5_8"
      else -> "9plus"
    }
    assertEquals(
      mapOf("device_type" to "phone", "ram_bucket" to "4_5", "core_bucket" to coreBucket, "manufacturer" to "samsung"),
      profile(),
    )
  }

  @Test
  fun hardwareProfileWithoutAContextIsThePlaceholder() {
    // A module whose app context has no React context answers with placeholder values for every
    // field.
    val module = ModuleHolder(DigitvaDeviceInfoModule().apply { appContext = AppContext(null) })
    assertEquals(
      mapOf("device_type" to "other", "ram_bucket" to "unknown", "core_bucket" to "unknown", "manufacturer" to "unknown"),
      module.call("getHardwareProfile").value,
    )
  }

  @Test
  fun supports64BitFollowsTheAbis() {
    ShadowBuild.setSupported64BitAbis(arrayOf("arm64-v8a"))
    assertEquals(true, Host.call("DigitvaDeviceInfo", "supports64Bit"))
    ShadowBuild.setSupported64BitAbis(arrayOf())
    assertEquals(false, Host.call("DigitvaDeviceInfo", "supports64Bit"))
  }

  @Test
  fun bucketBoundaries() {
    // The pairs sit on bucket edges: 1.9 GiB gives lt2, 2.0 starts 2_3, 7.9 stays in 6_7 and 8.0
    // starts 8_11, while zero memory gives unknown.
    for ((gib, bucket) in listOf(0.0 to "unknown", 1.9 to "lt2", 2.0 to "2_3", 4.0 to "4_5", 7.9 to "6_7", 8.0 to "8_11", 12.0 to "12plus")) {
      // 1L shl 30 is 1,073,741,824, so 1.9 GiB becomes 2,040,109,465 bytes after toLong drops the
      // fraction.
      totalMem((gib * (1L shl 30)).toLong())
      assertEquals("$gib GiB", bucket, profile()["ram_bucket"])
    }
    // Some makers share another maker's bucket: Redmi reports xiaomi, LENOVO reports motorola, and
    // an unlisted maker such as HUAWEI reports other.
    for ((maker, bucket) in listOf("Redmi" to "xiaomi", "LENOVO" to "motorola", "HUAWEI" to "other", "OnePlus" to "oneplus")) {
      ShadowBuild.setManufacturer(maker)
      assertEquals(maker, bucket, profile()["manufacturer"])
    }
    // The order matters, because each signal set here overrides the one before. sw600dp gives
    // tablet, then a television UI mode gives other despite the width. An emulator fingerprint
    // then wins over both.
    RuntimeEnvironment.setQualifiers("sw600dp")
    assertEquals("tablet", profile()["device_type"])
    shadowOf(Host.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
      .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    assertEquals("other", profile()["device_type"])
    ShadowBuild.setFingerprint("google/sdk_gphone64/emulator64:15")
    assertEquals("emulator", profile()["device_type"])
  }
}

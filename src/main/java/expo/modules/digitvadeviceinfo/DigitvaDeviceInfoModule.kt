package expo.modules.digitvadeviceinfo

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

/**
 * DigitVA device-info module. Sync functions returning a bucketed device profile.
 *
 * Returns a fresh map on every call. No identifying fields are ever populated — no serial,
 * Android ID, advertising ID, IMEI/IMSI, phone number, account name, or raw
 * manufacturer/model/brand strings.
 */
class DigitvaDeviceInfoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DigitvaDeviceInfo")

    Function("getHardwareProfile") {
      val context = appContext.reactContext
      // Without a context, the result is a placeholder map with the same four keys.
      if (context == null) {
        return@Function mapOf(
          "device_type" to "other",
          "ram_bucket" to "unknown",
          "core_bucket" to "unknown",
          "manufacturer" to "unknown",
        )
      }
      mapOf(
        "device_type" to deviceType(context),
        "ram_bucket" to ramBucket(context),
        "core_bucket" to coreBucket(),
        "manufacturer" to manufacturerBucket(),
      )
    }

    Function("supports64Bit") {
      // This is true if the device lists at least one 64-bit ABI.
      Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()
    }
  }

  /** BUCKETED manufacturer — a handful of string labels, NEVER the raw Build.MANUFACTURER value. */
  private fun manufacturerBucket(): String {
    val raw = Build.MANUFACTURER.lowercase(Locale.ROOT)
    // The first matching branch wins, and contains matches substrings anywhere in the lowercased
    // value.
    return when {
      raw.contains("samsung") -> "samsung"
      raw.contains("google") -> "google"
      raw.contains("xiaomi") || raw.contains("redmi") -> "xiaomi"
      raw.contains("oneplus") -> "oneplus"
      raw.contains("motorola") || raw.contains("lenovo") -> "motorola"
      raw.contains("oppo") -> "oppo"
      raw.contains("vivo") -> "vivo"
      raw.contains("apple") -> "apple"
      else -> "other"
    }
  }

  /** Buckets total RAM in GiB. */
  private fun ramBucket(context: Context): String {
    return try {
      val memInfo = ActivityManager.MemoryInfo()
      val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return "unknown"
      manager.getMemoryInfo(memInfo)
      // totalMem is in bytes, divided by 2^30. For example, 5,905,580,032 bytes is 5.5 GiB, which
      // gives "4_5". Exactly 4.0 GiB also gives "4_5".
      val gb = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
      when {
        gb <= 0 -> "unknown"
        gb < 2 -> "lt2"
        gb < 4 -> "2_3"
        gb < 6 -> "4_5"
        gb < 8 -> "6_7"
        gb < 12 -> "8_11"
        else -> "12plus"
      }
    } catch (e: Exception) {
      "unknown"
    }
  }

  /** Buckets the number of available processors. */
  private fun coreBucket(): String {
    return try {
      // A count of zero or less falls through to the else branch and is reported as "unknown".
      when (val cores = Runtime.getRuntime().availableProcessors()) {
        in 1..2 -> "1_2"
        in 3..4 -> "3_4"
        in 5..8 -> "5_8"
        else -> if (cores > 8) "9plus" else "unknown"
      }
    } catch (e: Exception) {
      "unknown"
    }
  }

  /** Classifies the device as emulator, TV ("other"), tablet or phone. */
  private fun deviceType(context: Context): String {
    val fingerprint = Build.FINGERPRINT.lowercase(Locale.ROOT)
    // The emulator check runs first, so an emulator is never reported as tablet, phone or TV.
    if (fingerprint.contains("generic") ||
      fingerprint.contains("emulator") ||
      Build.MODEL.lowercase(Locale.ROOT).contains("sdk")
    ) {
      return "emulator"
    }
    return try {
      val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
      // A null manager makes isTv false.
      val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
      if (isTv) return "other"
      val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
      // The cutoff is 600dp. For example, 411 gives "phone" and 600 gives "tablet".
      if (smallestWidthDp >= 600) "tablet" else "phone"
    } catch (e: Exception) {
      "other"
    }
  }
}

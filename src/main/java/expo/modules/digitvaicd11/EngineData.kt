package expo.modules.digitvaicd11

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installs the bundled engine data into filesDir as a streaming copy of the
 * individual assets.
 *
 * The copy runs in a staging directory renamed into place on success, so a
 * partial copy never leaves half-copied WHO files to be mistaken for a
 * finished install.
 */
object EngineData {
  const val DATA_VERSION = "2026-01-17-doris-1.2.0-v4"
  private const val ASSET_ROOT = "digitva-icd11"
  private const val DIR_PREFIX = "icd11-"
  private const val DONE_MARKER = ".copied"
  private const val SHIPPED_MANIFEST = "who-files.json"

  fun root(context: Context): File = File(context.filesDir, "$DIR_PREFIX$DATA_VERSION")

  private fun setupFile(context: Context): File =
    File(context.filesDir, "$DIR_PREFIX$DATA_VERSION.setup.json")
  private fun refreshFile(context: Context): File =
    File(context.filesDir, "$DIR_PREFIX$DATA_VERSION.refresh")

  /** Copies the engine data if the marker is missing; the version is part of
   *  the directory name so an update re-copies. Calls onPercent as files
   *  land. */
  fun ensureCopied(context: Context, onPercent: (Int) -> Unit = {}): File {
    val root = root(context)
    // The marker is written last in the staging copy, so its presence means every file landed.
    if (File(root, DONE_MARKER).exists()) return root

    // Runs before the copy so old versions' space is freed first.
    removeOtherVersions(context)

    val staging = File(context.filesDir, "$DIR_PREFIX$DATA_VERSION.partial")
    // Discards staging left by an interrupted run.
    staging.deleteRecursively()
    staging.mkdirs()

    val total = countAssets(context, ASSET_ROOT)
    var done = 0
    copyDir(context, ASSET_ROOT, staging, staging) {
      // Integer percent, so 3 of 8 files reports 37. With no assets, onPercent is never called.
      done++
      if (total > 0) onPercent(done * 100 / total)
    }
    File(staging, DONE_MARKER).writeText(DATA_VERSION)

    // A root without the marker is incomplete. It is cleared so the rename can land.
    root.deleteRecursively()
    if (!staging.renameTo(root)) {
      throw IOException("engine data rename failed")
    }
    return root
  }

  /** Drops the install; the next ensureCopied() re-copies. */
  fun discard(context: Context) {
    root(context).deleteRecursively()
  }

  // On-disk records carry a leading state, so an unrecognisable file is an
  // abandoned attempt, never a shipped pass.

  fun setupRecord(context: Context): JSONObject? {
    val file = setupFile(context)
    if (!file.exists()) return null
    // An unparsable record counts as an abandoned attempt.
    return try { JSONObject(file.readText()) } catch (e: Exception) { JSONObject().put("state", "attempt") }
  }

  fun markAttempt(context: Context) = writeAtomic(setupFile(context), JSONObject().put("state", "attempt").toString())

  fun writeRecord(context: Context) = writeAtomic(
    setupFile(context),
    JSONObject().put("state", "shipped").put("files", JSONArray()).toString(),
  )

  fun markFailed(context: Context, failures: Int, build: Long) =
    writeAtomic(setupFile(context), failedRecord(failures, build).toString())

  fun failedRecord(failures: Int, build: Long): JSONObject =
    JSONObject().put("state", "failed").put("failures", failures).put("build", build)

  /**
   * Failures carry over only from a failed record of the same build. Any other record starts the
   * count at zero.
   */
  fun priorFailures(record: JSONObject?, build: Long): Int =
    if (record != null && record.optString("state") == "failed" && record.optLong("build") == build)
      record.optInt("failures") else 0

  // Relative WHO path to its shipped size.

  fun shippedWho(context: Context): Map<String, WhoFile> {
    val text = context.assets.open("$ASSET_ROOT/$SHIPPED_MANIFEST").bufferedReader().use { it.readText() }
    return parse(JSONArray(text))
  }

  class WhoFile(val size: Long)

  class Repair(val repaired: List<String>)

  /** A recorded WHO file the install is missing, or whose size has changed,
   *  re-copied from the bundle in place. */
  fun repair(context: Context, root: File, shipped: Map<String, WhoFile>): Repair {
    val repaired = mutableListOf<String>()
    for ((relPath, who) in shipped) {
      val out = File(root, relPath)
      // Only presence and size are checked, not content.
      if (out.isFile && out.length() == who.size) continue
      repaired.add(relPath)
      // Assets carry a .bin suffix that the installed copy drops.
      copyAsset(context, "$ASSET_ROOT/$relPath.bin", out, root)
    }
    return Repair(repaired)
  }

  /** A mode and the WHO-file list, as JSON. */
  fun summary(mode: String, files: Map<String, WhoFile>): String {
    val listed = JSONArray()
    for ((relPath, who) in files) listed.put(JSONObject().put("path", relPath).put("size", who.size))
    return JSONObject().put("mode", mode).put("files", listed).toString()
  }

  /** Whether a refresh was requested, clearing the request. */
  fun takeRefresh(context: Context): Boolean = refreshFile(context).delete()

  private fun parse(listed: JSONArray): Map<String, WhoFile> {
    val files = LinkedHashMap<String, WhoFile>()
    for (i in 0 until listed.length()) {
      val entry = listed.getJSONObject(i)
      files[entry.getString("path")] = WhoFile(entry.getLong("size"))
    }
    return files
  }

  // Keeps the live version and this build's setup record.
  private fun removeOtherVersions(context: Context) {
    // The setup record shares DIR_PREFIX and would be deleted without this.
    val keep = setOf(root(context).name, setupFile(context).name)
    context.filesDir.listFiles()?.forEach { file ->
      if (file.name.startsWith(DIR_PREFIX) && file.name !in keep) file.deleteRecursively()
    }
  }

  private fun writeAtomic(file: File, text: String) {
    // The temp file sits in the same directory so the rename stays on one filesystem.
    val tmp = File(file.parentFile, "${file.name}.tmp")
    tmp.writeText(text)
    if (!tmp.renameTo(file)) {
      tmp.delete()
      throw IOException("engine data rename failed")
    }
  }

  private fun countAssets(context: Context, assetDir: String): Int {
    var count = 0
    for (entry in context.assets.list(assetDir) ?: emptyArray<String>()) {
      // Anything not ending in .bin is treated as a directory, matching copyDir, so the percent
      // reaches 100.
      count += if (entry.endsWith(".bin")) 1 else countAssets(context, "$assetDir/$entry")
    }
    return count
  }

  private fun copyDir(context: Context, assetDir: String, target: File, engineDir: File, onFile: () -> Unit) {
    for (entry in context.assets.list(assetDir) ?: emptyArray<String>()) {
      val assetPath = "$assetDir/$entry"
      if (entry.endsWith(".bin")) {
        copyAsset(context, assetPath, File(target, entry.removeSuffix(".bin")), engineDir)
        onFile()
      } else {
        File(target, entry).mkdirs()
        copyDir(context, assetPath, File(target, entry), engineDir, onFile)
      }
    }
  }

  // Streamed copy beside out, renamed over it, so a failed copy never leaves
  // a truncated file at out.

  private fun copyAsset(context: Context, assetPath: String, out: File, engineDir: File) {
    if (out.isDirectory) {
      // An existing directory would block the rename. It is deleted only if it lies strictly
      // inside engineDir, and the trailing separator stops sibling names that share the prefix
      // from matching.
      if (!out.canonicalPath.startsWith(engineDir.canonicalPath + File.separator)) {
        throw IOException("engine data path is a directory outside the engine data")
      }
      out.deleteRecursively()
    }
    out.parentFile?.mkdirs()
    val tmp = File(out.parentFile, "${out.name}.tmp")
    context.assets.open(assetPath).use { input ->
      FileOutputStream(tmp).use { output -> input.copyTo(output, 1 shl 20) }
    }
    if (!tmp.renameTo(out)) {
      tmp.delete()
      throw IOException("engine data rename failed")
    }
  }
}

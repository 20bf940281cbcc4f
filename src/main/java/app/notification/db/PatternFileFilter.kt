package app.notification.db

import java.io.File
import java.io.FileFilter
import java.util.regex.Pattern

/**
 * Accepts files whose name matches the pattern.
 */
class PatternFileFilter(
    private val pattern : Pattern) : FileFilter {
  /**
   * Uses matches(), so the whole file name, without its path, must fit.
   */
  override fun accept(file: File): Boolean {
    return pattern.matcher(file.name).matches()
  }
}

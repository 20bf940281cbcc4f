/*
 * Mutable holder for a theme name, which starts out null.
 */
package app.theme

class ThemeModel {
  var name: String? = null
}

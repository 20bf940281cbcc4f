/*
 * Single shared object of type d.b<Any?>, declaring no members itself.
 */
package app.util

import m.h.d

object DefaultCallback : d.b<Any?> {
}

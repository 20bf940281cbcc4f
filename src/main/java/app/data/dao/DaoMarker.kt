/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package app.data.dao

abstract class DaoMarker {
}

/*
 * Declares an empty internal abstract class with no members.
 */
package app.data.dao

internal abstract class BaseDao {

}

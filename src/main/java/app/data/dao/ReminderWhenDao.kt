/*
 * Abstract data access type whose only operation returns a row count.
 */
package app.data.dao

abstract class ReminderWhenDao {
  abstract fun count(): Int
}

package app.data.dao

import app.notification.db.entity.Event

/**
 * Counts come back as nullable Int, so callers must handle null as well as zero. Only countLive
 * returns an observable LiveData instead of a single value.
 */
abstract class EventDao {

  /**
   * Returns the number of events for a given date.
   * @param date The given date.
   * @return The events count.
   */
  abstract fun countByDate(date: java.util.Date): Int?

  /**
   * Returns the number of events for a given date.
   * @param date The given date.
   * @return The events count.
   */
  abstract fun countLive(date: java.util.Date): androidx.lifecycle.LiveData<Int>

  /**
   * Returns the number of events for a given date.
   * @param id The event identifier.
   * @param date The given date.
   * @return The events count.
   */
  abstract fun countByIdAndDate(id: Int, date: java.util.Date): Int?

  /**
   * Returns an event with the given identifier.
   * @param id
   *        The given identifier.
   * @return The corresponding event.
   */
  abstract fun getById(id: Int): Event?

  /**
   * Gets events for a given date.
   * @param date The given date.
   * @return Event list.
   */
  abstract fun getByDate(date: java.util.Date): List<Event>

  /**
   * Gets all the events
   * @return Event list.
   */
  abstract fun getAll(): List<Event>
}

package app.event.dao

import androidx.lifecycle.LiveData
import app.notification.db.entity.detail.EventDetail
import java.util.Date

abstract class EventDetailDao {

  /**
   * Null when no event matches, like EventDao.getById.
   */
  abstract fun getFirst(): EventDetail?

  /**
   * Find an event by its [id].
   * @param id The event identifier.
   */
  abstract fun getById(id: Int): EventDetail?

  /**
   * Get live events corresponding to a date.
   * @param date Date to filter the events by
   */
  abstract fun getLiveByDate(date: Date): LiveData<List<EventDetail>>

  /**
   * Also takes a date; results are observed through LiveData.
   */
  abstract fun getLiveUntilDate(date: Date): LiveData<List<EventDetail>>
}

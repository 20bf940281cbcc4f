/*
 * Loads the event with the given id from the data DAO and posts it into EventViewModel.event.
 */
package app.ui.viewmodel

internal class FetchEventTask(private val parent: EventViewModel,
                              private val eventId: Int) : () -> Unit {
    override fun invoke() {
        parent.event.postValue(parent.repository.database.dataDao().getById(eventId))
    }
}

/*
 * Posts an event detail into EventLoaderViewModel.events, looked up by eventId or, when eventId is
 * 0 or less, by the id of the settings DAO's first entry.
 */
package app.ui.viewmodel

internal class FetchLastEventIdTask(private val parent: EventLoaderViewModel,
                                    private val eventId: Int) : () -> Unit {
    override fun invoke() {
        // With eventId 0 and no first entry, id 0 is queried.
        parent.events.postValue(parent.repository.database
                .settingsDao().getById(if (eventId > 0) eventId else parent
                .repository.database.settingsDao().getFirst()?.event?.id ?: 0))
    }
}

/*
 * Shows the event list, with a null header at position 0, and deletes an event after the user
 * confirms. onViewCreated wires up the refresh, swipe-to-delete and observers. The ViewModel's
 * LiveData feeds PastEventsObserver, which calls showEvents, and showEvents builds a new adapter
 * on every update. Swipes and adapter requests end in confirmDelete, which runs the deletion in
 * the background and updates the adapter when a Boolean result arrives. The global
 * CountDownView.enabled flag is turned off while a dialog or the detail screen is open and turned
 * back on afterwards.
 */
package app.ui.activeevents

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.notification.db.entity.detail.EventDetail
import app.toast.ShowToastRunnable
import app.concurrent.BackgroundExecutor
import app.ui.dialog.SafeAlertDialogBuilder
import app.ui.events.list.PastEventsAdapter
import app.ui.viewmodel.tab.DeleteEventFromTabTask
import app.ui.viewmodel.tab.TabActCurrentEventsViewModel
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.countview.CountDownView

class TabPastEventsFragment : Fragment() {

    companion object {
        /**
         * This value is both the index where the header null goes and the bound for the size and
         * position checks.
         */
        const val DEFAULT_FLAG = 0
    }

    /**
     * Holds the last snackbar shown, so the next showEvents call and SnackbarCloseListener can
     * dismiss it. It stays null until a non-empty list arrives.
     */
    var snackbar: Snackbar? = null

    /**
     * This is set in onViewCreated. observeEvents and PastEventsRefreshListener read it, so they
     * must not run before then.
     */
    lateinit var viewModel: TabActCurrentEventsViewModel

    /**
     * This changes the given list by putting null at index 0. For example, [e1, e2] becomes [null,
     * e1, e2], so adapter positions 1 and 2 are the events. The view must exist.
     */
    fun showEvents(events: MutableList<EventDetail?>) {

        // The size is checked before the header is added. An empty list therefore shows only the
        // header, with no snackbar and no hidden add button.
        if (events.size > DEFAULT_FLAG) {
            // 0a. Show small Alert
            if (snackbar != null) snackbar!!.dismiss()
            snackbar = Snackbar.make(
                requireView().findViewById<CoordinatorLayout>(R.id.viewSnack),
                getString(R.string.snackbar_details_and_delete_message),
                Snackbar.LENGTH_LONG
            )
            // 3000 ms replaces LENGTH_LONG. ShowFabTask runs at 3900 ms, so the add button comes
            // back 900 ms after the snackbar times out.
            snackbar!!.duration = 3000
            snackbar!!.setAction(R.string.answer_close_caps, SnackbarCloseListener(this))
            snackbar!!.show()

            // 0b. Hide FAB
            try {
                // The cast assumes the host is MainActivity. Any failure is caught, so the list is
                // still built.
                if (activity != null) {
                    val fabAdd =
                        (activity as MainActivity).findViewById<FloatingActionButton>(R.id.fabAdd)
                    fabAdd.visibility = View.GONE
                }
            } catch (ex: Exception) {
            }

            // 0c. Show FAB ater timeout
            Handler().postDelayed(ShowFabTask(this), 3900)
        }

        // 1. Add header to list
        events.add(DEFAULT_FLAG, null)

        // 2. Create list adapter
        val rvEvents = requireView().findViewById<RecyclerView>(R.id.rvResult)
        // A new layout manager and adapter are set on every call. Both handlers get the same list
        // instance that the adapter holds.
        rvEvents.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        rvEvents.adapter = PastEventsAdapter(
            events,
            requireContext(),
            EventClickHandler(this, events),
            PastEventsDeleteRequestHandler(this, events)
        )
    }

    /**
     * Points the list at loadCurrentEvents() and shows it. onViewCreated calls this, and so does
     * each pull-to-refresh.
     */
    fun observeEvents() {
        // 1. Observe
        viewModel.events.removeObservers(viewLifecycleOwner)
        // Observers on viewModel.events owned by viewLifecycleOwner are removed first, including
        // the one from onViewCreated, so refreshes don't pile up observers there.
        viewModel.loadCurrentEvents().observe(viewLifecycleOwner, PastEventsObserver(this))

        // 2. Hide Progress
        requireView().findViewById<ViewGroup>(R.id.rvResult).visibility = View.VISIBLE
        // onViewCreated has just shown the progress bar and hidden the list, so this undoes that
        // in the same pass. It does not wait for data.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult).isRefreshing = false
    }

    /**
     * Only positions above 0 go on, because position 0 is the header. For example,
     * confirmDelete(0) does nothing and leaves the counter running.
     */
    fun confirmDelete(adapterPosition: Int) {
        if (adapterPosition > DEFAULT_FLAG) {
            // 0a. Disable counter
            CountDownView.enabled = false
            Log.e("CDT", "Update counter = ${CountDownView.enabled}")

            // 0b. Alert confirm deletion
            val alertDialog: AlertDialog = SafeAlertDialogBuilder(requireContext())
                .setTitle(" " + getString(R.string.delete_event_title))
                .setMessage(getString(R.string.DELETE_EVENT_MESSAGE))
                .setIcon(R.drawable.ic_warning)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.answer_yes_caps), null)
                .setNegativeButton(getString(R.string.answer_cancel_caps)) { dialog, _ ->
                    // 1. Get the list adapter and list position
                    val rvEvents = requireView().findViewById<RecyclerView>(R.id.rvResult)
                    // On cancel, the whole list is redrawn so the swiped row is drawn again, and
                    // then the counter is switched back on.
                    val adapter =
                        rvEvents.adapter as PastEventsAdapter

                    // 2. Hide swipe action
                    adapter.notifyDataSetChanged()

                    // 3. Cancell deletion
                    dialog.dismiss()

                    // 4. Enable counter
                    CountDownView.enabled = true
                    Log.e("CDT", "Update counter = ${CountDownView.enabled}")
                }.create()

            // 0c. Check if user want to show checkbox
            val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // The preference defaults to false. When it is true, the dialog gets a checkbox that
            // must be ticked before deleting.
            if (preferences.getBoolean(getString(R.string.pref_delete_confirmation_id), false)) {
                val checkbox = View.inflate(requireContext(), R.layout.view_checkbox_confirmation, null)
                alertDialog.setView(checkbox)
            }

            // Buttons exist only once the dialog is shown, so Yes gets its listener here.
            // Replacing its OnClickListener stops the automatic dismiss, so an unticked box leaves
            // the dialog open.
            alertDialog.setOnShowListener { dialog ->
                // 1. Modify the yes button callback
                val yesButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                // The dialog is stored in the tag so the click handler can reach the checkbox
                // through yesView.
                yesButton.tag = alertDialog // Pass alertDialog to click handler

                yesButton.setOnClickListener { yesView ->

                    // 1. Check if user confirm the action
                    val confirm: Boolean = if (preferences.getBoolean(
                            getString(R.string.pref_delete_confirmation_id),
                            false
                        )
                    ) {

                        // Despite its name, this holds the dialog. The checkbox is looked up in
                        // the dialog's content.
                        val checkbox = yesView.tag as AlertDialog
                        checkbox.findViewById<CheckBox>(R.id.ckConfirmation).isChecked

                    } else {
                        // Without the preference, tapping Yes confirms at once.
                        true
                    }

                    if (confirm) {

                        // 1. Get the list adapter and list position
                        val rvEvents = requireView().findViewById<RecyclerView>(R.id.rvResult)
                        val adapter =
                            rvEvents.adapter as PastEventsAdapter

                        // 2. Get the event from the list
                        val eventDetail = adapter.getEvent(adapterPosition)?.event
                        // On every confirmed path the dialog is dismissed when Yes is tapped. A
                        // pending deletion therefore reports its result through the list and a
                        // toast, not the dialog.
                        if (eventDetail != null) {

                            // 3. Delete from database
                            val liveDelete = MutableLiveData<Boolean>()
                            // The task gets the ViewModel, the event and liveDelete. Its result is
                            // observed below.
                            BackgroundExecutor.runInBackground(
                                DeleteEventFromTabTask(
                                    viewModel,
                                    eventDetail,
                                    liveDelete
                                )
                            )

                            // 4. Observe service response
                            liveDelete.observe(requireActivity(), object : Observer<Boolean?> {
                                // This observer uses the activity as its lifecycle owner, not the
                                // fragment's view.
                                override fun onChanged(response: Boolean?) {

                                    // On true, the row is removed. For example, with
                                    // adapter.events of size 4 and position 3, 4 > 3, so item 3 is
                                    // removed and the size becomes 3. The guard skips removal when
                                    // the list is too short.
                                    if (response!!) {

                                        // 1. Delete from adapter
                                        if (adapter.events.size > adapterPosition) {
                                            adapter.events.removeAt(adapterPosition)
                                            adapter.notifyItemRemoved(adapterPosition)
                                        }
                                        // A full redraw follows the single-item removal, so every
                                        // remaining row is rebound.
                                        adapter.notifyDataSetChanged()

                                        // 2. Show toast confirmation
                                        val msg = getString(R.string.DELETE_EVENT_SUCCESSFULLY)
                                        // The toast goes through the current activity only when
                                        // that activity exists and isn't finishing. Exceptions are
                                        // logged under "Toaster".
                                        val activity = Application.currentActivity
                                        if (activity != null && !activity.isFinishing) {
                                            try {
                                                activity.runOnUiThread(
                                                    ShowToastRunnable(
                                                        activity,
                                                        msg,
                                                        Toast.LENGTH_LONG
                                                    )
                                                )
                                            } catch (ex: Exception) {
                                                Log.e(
                                                    "Toaster",
                                                    "Error to show toast in main thread (#2): " + ex.message,
                                                    ex
                                                )
                                            }
                                        }

                                        // 3. Close dialog
                                        dialog.dismiss()

                                    } else {

                                        // 1. Hide events, to show counter values
                                        adapter.notifyDataSetChanged()

                                        // 2. Close dialog
                                        dialog.dismiss()
                                    }

                                }
                            })

                            // 5. Enable counter
                            CountDownView.enabled = true
                            // The counter is switched on as soon as the task is queued, without
                            // waiting for liveDelete. On the not-found and unticked paths it stays
                            // off.
                            Log.e("CDT", "Update counter = ${CountDownView.enabled}")

                        } else {

                            // 1. Show error in log
                            Log.e("TabPastEventsFrag", "Error deleting event. Event not found.")

                            // 2. Hide events, to show counter values
                            adapter.notifyDataSetChanged()

                            // 3. Close dialog
                            dialog.dismiss()
                        }

                        // 4. Release dialog view
                        yesView.tag = null

                        // 4. Release alertDialog view
                        dialog.dismiss()

                    } else {

                        // Show message
                        val msg = getString(R.string.DELETE_EVENT_EXTRA_CHECK_REQUIRED)
                        // With the box unticked, only a toast is shown. The dialog stays open and
                        // nothing is deleted.
                        val activity = Application.currentActivity
                        if (activity != null && !activity.isFinishing) {
                            try {
                                activity.runOnUiThread(
                                    ShowToastRunnable(
                                        activity,
                                        msg,
                                        Toast.LENGTH_LONG
                                    )
                                )
                            } catch (ex: Exception) {
                                Log.e(
                                    "Toaster",
                                    "Error to show toast in main thread (#2): " + ex.message,
                                    ex
                                )
                            }
                        }
                    }
                }
            }
            // Shown last, so the show listener set above replaces the Yes button's handler.
            alertDialog.show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_tab_past_events, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The ViewModel is scoped to this fragment, but the observers follow the activity's lifecycle,
     * so PastEventsObserver checks isAdded.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // 1. Initialize ViewModel
        viewModel = ViewModelProvider(this).get(TabActCurrentEventsViewModel::class.java)

        // 2. Show Progress
        requireView().findViewById<ViewGroup>(R.id.rvResult).visibility = View.GONE

        // 3. Add dividers to the list
        val rvEvents = requireView().findViewById<RecyclerView>(R.id.rvResult)
        // The divider is added once per view. showEvents replaces only the adapter, so refreshes
        // don't stack dividers.
        rvEvents.addItemDecoration(
            DividerItemDecoration(
                requireActivity(),
                DividerItemDecoration.VERTICAL
            )
        )

        // 4. Show Progress
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.VISIBLE

        // 5. Refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult).setColorSchemeColors(
            (ContextCompat.getColor(requireActivity(), R.color.colorAccent))
        )
        // Pull-to-refresh re-runs observeEvents and switches the counter back on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult).setOnRefreshListener(
            PastEventsRefreshListener(this)
        )

        // 6. Swipe to delete
        val swipeHandler =
            SwipeToDeleteCallback(this, requireContext())
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        // Swipes now go to SwipeToDeleteCallback, which calls confirmDelete.
        itemTouchHelper.attachToRecyclerView(rvEvents)

        // 7. Observe ViewModel Events
        viewModel.events.observe(viewLifecycleOwner, PastEventsObserver(this))

        // 8. Observe actual to the list
        observeEvents()
    }
}

/*
 * Shows the active events in a swipe-to-refresh list and handles deleting them. onViewCreated
 * wires up the list, the refresh and swipe handlers, then observeEvents swaps viewModel.list for
 * the LiveData returned by the repository. Each emitted list goes through showResults, which adds
 * a null header entry and builds a new adapter whose click and delete handlers call back into this
 * fragment. Swipes and delete requests reach confirmDelete, which pauses CountDownView, asks for
 * confirmation and runs DeleteEventTask in the background, then updates the adapter when the
 * result LiveData fires. Toasts go through Application.currentActivity, which ThemeActivity keeps
 * current.
 */
package app.ui.activeevents

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import app.concurrent.BackgroundExecutor
import app.notification.db.entity.detail.EventDetail
import app.toast.ShowToastRunnable
import app.ui.dialog.SafeAlertDialogBuilder
import app.ui.events.list.ActiveEventsAdapter
import app.ui.viewmodel.tab.DeleteEventTask
import app.ui.viewmodel.tab.TabActEventsListViewModel as TabActEventsViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.countview.CountDownView

class ActiveEventsFragment : Fragment() {
    /**
     * Assigned in onViewCreated; observeEvents, confirmDelete and RefreshListener read it, and
     * reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: TabActEventsViewModel

    /**
     * Holds the snackbar most recently shown by showResults, so the next call can dismiss it and
     * SnackbarActionListener can close it.
     */
    var snackbar : Snackbar? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    companion object {
        /**
         * Index of the null header entry that showResults puts in front of the events.
         */
        public const val DEFAULT_INDEX = 0

        /**
         * Changes the list it is given: for three events it holds four entries afterwards, with
         * the header at 0 and the events at 1 to 3. The same list goes to the adapter and both
         * handlers, so the adapter positions they receive index it directly. A new layout manager
         * and adapter are set on each call.
         */
        fun showResults(act: ActiveEventsFragment, result: MutableList<EventDetail?>) {
            if(result.size > 0) {
                act.snackbar?.dismiss()
                act.snackbar = Snackbar.make(act.requireView().findViewById<CoordinatorLayout>(R.id.viewSnack),
                    act.getString(R.string.snackbar_details_and_delete_message),
                    Snackbar.LENGTH_LONG)
                // This replaces LENGTH_LONG with a fixed 3000 ms, which the 3900 ms delay below is
                // timed against.
                act.snackbar!!.duration = 3000

                act.snackbar!!.setAction(R.string.answer_close_caps, SnackbarActionListener(act)).show()

                // The cast fails unless the host is a MainActivity; any exception is swallowed and
                // the add button keeps its visibility.
                try {
                    if(act.activity != null)
                        (act.activity as MainActivity).findViewById<FloatingActionButton>(R.id.fabAdd)!!.visibility = View.GONE
                }
                catch (ex: Exception) { }

                // The runnable shows the add button again 900 ms after the snackbar's 3000 ms run
                // ends.
                Handler().postDelayed(SnackbarDismissRunnable(act), 3900)
            }

            // Placeholder for the list header at position 0
            result.add(DEFAULT_INDEX, null)

            // The handlers get the same list as the adapter, so a position one of them reports
            // indexes that list directly.
            act.requireView().findViewById<RecyclerView>(R.id.rvResult)!!.apply {
                layoutManager = LinearLayoutManager(act.requireContext(), LinearLayoutManager.VERTICAL, false)
                adapter = ActiveEventsAdapter(result,
                    act.requireContext(),
                    ItemClickHandler(act, result),
                    DeleteRequestHandler(act, result)
                )
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here; the fragment manager adds it.
        return inflater.inflate(R.layout.fragment_tab_active_events, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view model is scoped to this fragment, so it is kept across view re-creation for as
        // long as the fragment lives.
        viewModel = ViewModelProvider(this).get(TabActEventsViewModel::class.java)

        val recyclerView: RecyclerView = requireView().findViewById(R.id.rvResult)!!
        // The list stays hidden and the progress bar shown until observeEvents switches them.
        recyclerView.visibility = View.GONE

        // add space between items (divider)
        recyclerView.addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))

        val progressBar: ProgressBar = requireView().findViewById(R.id.progressBar)!!
        progressBar.visibility = View.VISIBLE

        requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult)!!.setColorSchemeColors(
            ContextCompat.getColor(requireActivity(), R.color.colorAccent)
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult)!!.setOnRefreshListener(RefreshListener(this))

        // add swipe handler
        val swipeCallback = SwipeCallback(
            this@ActiveEventsFragment,
            requireContext()
        )
        // Swipes on list rows go to SwipeCallback, which passes the row's adapter position to
        // confirmDelete.
        ItemTouchHelper(swipeCallback).attachToRecyclerView(requireView().findViewById(R.id.rvResult))

        // Observers are tied to the view's lifecycle, and attach to whichever LiveData
        // viewModel.list holds at that moment.
        viewModel.list.observe(viewLifecycleOwner, EventsObserver(this))

        // This runs straight after the observer above is registered, removes it, and switches to
        // the LiveData from the repository.
        observeEvents()
    }

    fun observeEvents() {
        // Each call replaces the LiveData and registers a new observer on it, after removing this
        // view's observers from the one it replaces.
        viewModel.list.removeObservers(viewLifecycleOwner)
        // RefreshListener reaches this too, so each pull-to-refresh swaps in the value returned
        // here.
        viewModel.list = viewModel.repository.getActiveEvents()

        viewModel.list.observe(viewLifecycleOwner, object: Observer<MutableList<EventDetail?>> {
            override fun onChanged(t: MutableList<EventDetail?>?) {
                // Updates are skipped while the fragment is detached, because showResults needs
                // the fragment's view and context.
                if(isAdded)
                    showResults(
                        this@ActiveEventsFragment,
                        t!!
                    )
            }

        })

        val recyclerView: RecyclerView = requireView().findViewById(R.id.rvResult)!!
        // The list is shown, the progress bar hidden and the spinner stopped as soon as the
        // observer is registered, without waiting for data.
        recyclerView.visibility = View.VISIBLE

        val progressBar: ProgressBar = requireView().findViewById(R.id.progressBar)!!
        progressBar.visibility = View.GONE

        val swipeRefresh = requireView().findViewById<SwipeRefreshLayout>(R.id.srlResult)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Only positions of 1 or more are handled: 0 is the header entry and -1 is what a swiped
     * holder reports once it has no adapter position. Counters stay paused while the dialog is
     * open.
     */
    fun confirmDelete(position: Int) {
        if(position > 0) {
            CountDownView.enabled = false
            Log.e("CDT", "Update counter = ${CountDownView.enabled}")

            val builderSingle = SafeAlertDialogBuilder(requireContext())
            builderSingle.setTitle(" " + getString(R.string.delete_event_title))
            builderSingle.setMessage(getString(R.string.DELETE_EVENT_MESSAGE))
            // Back presses and outside taps can't close the dialog, so it only ends through its
            // buttons.
            builderSingle.setCancelable(false)

            builderSingle.setIcon(R.drawable.ic_warning)
            // The null listener is replaced in onShow, which keeps the dialog open on a tap until
            // the code closes it.
            builderSingle.setPositiveButton(getString(R.string.answer_yes_caps), null)
            builderSingle.setNegativeButton(getString(R.string.answer_cancel_caps),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        //Reset adapter
                        val adp = requireView().findViewById<RecyclerView>(R.id.rvResult).adapter as ActiveEventsAdapter
                        // A full redraw puts back a row that was swiped away before the user
                        // cancelled.
                        adp.notifyDataSetChanged()

                        dialog.dismiss()

                        CountDownView.enabled = true
                        Log.e("CDT", "Update counter = ${CountDownView.enabled}")
                    }

            })

            val dialog = builderSingle.create()

            //Inflate extra layout
            if(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(getString(R.string.pref_delete_confirmation_id), false)) {
                val codeView = View.inflate(requireContext(), R.layout.view_checkbox_confirmation, null)
                dialog.setView(codeView)
            }

            dialog.setOnShowListener(object : DialogInterface.OnShowListener {

                override fun onShow(dlgInterface: DialogInterface?) {
                    val button = (dlgInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    // The dialog is stored on the button so the click handler can reach it, and
                    // the tag is cleared once the delete is started.
                    button.tag = dialog

                    button.setOnClickListener(object : View.OnClickListener {

                        override fun onClick(btnView: View) {
                            val builderSingle = btnView.tag as AlertDialog

                            var ok = true
                            // The preference is read again here; with it off, ok stays true and no
                            // checkbox is needed.
                            if(PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(getString(R.string.pref_delete_confirmation_id), false)) {
                                val ckConfirmation = builderSingle.findViewById<View>(R.id.ckConfirmation)!! as CheckBox
                                ok = ckConfirmation!!.isChecked
                            }

                            if(ok) {
                                //Continue delete action
                                val act = requireView().findViewById<RecyclerView>(R.id.rvResult).adapter as ActiveEventsAdapter
                                // The event at the given position is null when there is none, for
                                // example when the position is past the end of the adapter's list.
                                val event = act.getEvent(position)?.event

                                if(event == null) {
                                    Log.e("TabActEventsFrag", "Error deleting event. Event not found.")
                                    act.notifyDataSetChanged()

                                    builderSingle.dismiss()
                                }
                                else {
                                    // The background task reports its outcome through this
                                    // LiveData.
                                    val successLiveData = MutableLiveData<Boolean>()
                                    BackgroundExecutor.runInBackground(
                                        DeleteEventTask(
                                            viewModel,
                                            event,
                                            successLiveData
                                        )
                                    )

                                    // The observer is bound to the activity rather than the view,
                                    // so it keeps working after the dialog closes, and LiveData
                                    // delivers its callback on the main thread.
                                    successLiveData.observe(requireActivity(), object : Observer<Boolean> {
                                        override fun onChanged(result: Boolean?) {
                                            // A null result throws here.
                                            if(result!!) {
                                                // Removal is skipped when the list has become
                                                // shorter than the position, for example position 4
                                                // with only 3 entries left.
                                                if (position < act.events.count()) {
                                                    act.events.removeAt(position)
                                                    act.notifyItemRemoved(position)
                                                }
                                                act.notifyDataSetChanged()

                                                val toast = getString(R.string.DELETE_EVENT_SUCCESSFULLY)

                                                // The toast uses the activity last recorded by
                                                // ThemeActivity, and is skipped when there is none
                                                // or it is finishing.
                                                val currentActivity = Application.currentActivity
                                                if (currentActivity != null && !currentActivity.isFinishing) {
                                                    try {
                                                        currentActivity.runOnUiThread(
                                                            ShowToastRunnable(
                                                                currentActivity,
                                                                toast,
                                                                Toast.LENGTH_LONG
                                                            )
                                                        )
                                                    } catch (ex: Exception) {
                                                        Log.e("Toaster", "Error to show toast in main thread (#2): ${ex.message}", ex)
                                                    }
                                                }

                                                builderSingle.dismiss()
                                            } else {
                                                // When the delete fails the full redraw restores the
                                                // swiped row.
                                                act.notifyDataSetChanged()

                                                builderSingle.dismiss()
                                            }
                                        }
                                    })

                                    // Counters are turned back on right after the task is started,
                                    // before its result arrives.
                                    CountDownView.enabled = true
                                    Log.e("CDT", "Update counter = ${CountDownView.enabled}")
                                }

                                btnView.tag = null
                                // The dialog closes without waiting for the deletion result.
                                builderSingle.dismiss()
                            }
                            else
                            {
                                // With the box unchecked the dialog stays open, because this click
                                // listener never closes it by itself.
                                val toast = getString(R.string.DELETE_EVENT_EXTRA_CHECK_REQUIRED)

                                val currentActivity = Application.currentActivity
                                if (currentActivity != null && !currentActivity.isFinishing) {
                                    try {
                                        currentActivity.runOnUiThread(
                                            ShowToastRunnable(
                                                currentActivity,
                                                toast,
                                                Toast.LENGTH_LONG
                                            )
                                        )
                                    } catch (ex: Exception) {
                                        Log.e("Toaster", "Error to show toast in main thread (#2): ${ex.message}", ex)
                                    }
                                }
                            }
                        }

                    })
                }

            })

            // Showing the dialog fires the onShow listener, which installs the positive button's
            // handler.
            dialog.show()
        }
    }
}

/*
 * Adapts EventDetail rows for the past events RecyclerView: position 0 is a header titled from
 * lbl_past_events and every later position is a past event row. The view type chosen by position
 * decides which holder onCreateViewHolder builds, and onBindViewHolder binds it and sets click and
 * long-click callbacks that check the list again when they fire. Exceptions while binding are
 * reported and swallowed, so a bad row is left partly bound rather than crashing the list.
 */
package app.ui.events.list

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.notification.db.entity.detail.EventDetail
import lib.core.shared.app.monitoring.crash.ErrorReporter
import tech.torbevik.cdt.R

/**
 * Element 0 stands for the header and is never handed to a row holder, so it may be null.
 */
class PastEventsAdapter  constructor(
    var list: MutableList<EventDetail?>,
    private val context: Context,
    private val onItemClickListener: ((EventDetail) -> Unit)? = null,
    private val onItemLongClickListener: ((Int) -> Unit)? = null,
    private var countdownEnabled: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private val eventViewType = 1

    /** The rows, the header first, as the lists' fragments edit them. */
    val events get() = list

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Type 0 for the header at position 0, eventViewType for all others; onCreateViewHolder treats
     * any type other than eventViewType as a header.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            0
        } else {
            eventViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is PastEventViewHolder) {
                // Null from getEvent, for a null element or a stale position, skips binding and
                // listener setup, so a recycled holder keeps its old row's content and callbacks.
                getEvent(position)?.let {
                    holder.bind(it, context)

                    // Uses the position captured at bind time, re-checked against the current
                    // list, and reports instead of calling back when the event is gone.
                    holder.itemView.setOnClickListener {
                        val event = getEvent(position)
                        if (event != null) {
                            Log.d(
                                "AEventsAdapter",
                                "EventAdapter click: Position = $position," +
                                        " List size = ${list.size}."
                            )
                            onItemClickListener?.invoke(event)

                        } else {
                            ErrorReporter.report(
                                Exception(
                                    "Event not found (EventAdapter click)." +
                                            " Position = $position, " +
                                            "List size = ${list.size}."
                                )
                            )
                        }
                    }

                    // Checks only the index against list.size, not the element, before passing the
                    // index on; returning true consumes the press so no click follows.
                    holder.itemView.setOnLongClickListener {
                        if (position < list.size) {
                            Log.d(
                                "AEventsAdapter",
                                "EventAdapter long click: Position = $position," +
                                        " List size = ${list.size}."
                            )
                            onItemLongClickListener?.invoke(position)

                        } else {
                            ErrorReporter.report(
                                Exception(
                                    "Event not found (EventAdapter long click)." +
                                            " Position = $position, " +
                                            "List size = ${list.size}."
                                )
                            )
                        }

                        return@setOnLongClickListener true
                    }
                }
            } else if (holder is PastHeaderViewHolder) {
                val title = context.resources.getString(R.string.lbl_past_events)
                holder.titleView?.text = title
            }
        }catch (e: Exception) {
            ErrorReporter.report(Exception("EventAdapter: Error on onBindViewHolder.", e))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == eventViewType) {
            PastEventViewHolder(inflater, parent)
        } else {
            PastHeaderViewHolder(inflater, parent)
        }
    }

    /**
     * Returns null for a position at or past list.size and also for a null element, so callers
     * treat both the same.
     */
    fun getEvent(position: Int): EventDetail? {
        return if (position < list.size) {
            list[position]
        } else {
            null
        }
    }
}

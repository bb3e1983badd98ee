/*
 * Shows agencies in a RecyclerView, keeping them ordered by region title and then title, ignoring
 * case, through AgencyComparator. Every add overload inserts one agency at a time into that order;
 * the array and collection overloads hold back per-item notices and refresh the whole list once.
 * Row colors are read from the first parent context seen in onCreateViewHolder and used during
 * binding only when alternation is on. Row ids come from each agency's tag hash, to go with the
 * stable-id setting.
 */
package com.github.galsalio.leavebustracker.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.galsalio.leavebustracker.nextbus.Agency

import galsalio.leave.app.R

class AgencyRecyclerAdapter(val onClickListener: (position: Int) -> Unit = {}) : RecyclerView.Adapter<AgencyViewHolder>() {
    private val comparator = AgencyComparator()
    // Assigning or editing this list directly skips both the sorted insert and the change notices.
    var agencies: MutableList<Agency> = ArrayList()

    private var color0: Int? = null
    private var color1: Int? = null
    private var alternate = false
    private var context: Context? = null

    init {
        setHasStableIds(true)
    }

    fun add(agenciesArray: Array<Agency>, notify: Boolean = true) {
        for (i in agenciesArray.indices) {
            val agency = agenciesArray[i]
            this.add(agency, false)
        }

        if (notify) {
            // Inserted agencies can land anywhere in the sorted list, so the whole list is
            // reported as changed.
            notifyDataSetChanged()
        }
    }

    fun add(agenciesList: Collection<Agency>, notify: Boolean = true) {
        for (agency in agenciesList) {
            this.add(agency, false)
        }

        if (notify) {
            notifyDataSetChanged()
        }
    }

    // Linear scan: the agency goes before the first entry it compares strictly less than, so equal
    // keys land after existing equals. Example: with [A, C], adding B gives compare(B, A) > 0 and
    // then compare(B, C) < 0, so B is inserted at index 1.
    fun add(agency: Agency, notify: Boolean = true) {
        // insert the agency in the correct place
        var inserted = false

        for (i in agencies.indices) {
            val cagency = agencies[i]
            // if the comparator returns a negative number for comparing the new agency against an existing agency
            // the cagency should be after the new agency
            if (comparator.compare(agency, cagency) < 0) {
                agencies.add(i, agency)
                inserted = true
                if (notify) {
                    // Reported as an insert, so the rows after it move down by one.
                    notifyItemInserted(i)
                }
                break
            }
        }

        if (!inserted) {
            agencies.add(agency)
            if (notify) {
                notifyItemInserted(agencies.size - 1)
            }
        }
    }

    fun itemAt(position: Int): Agency {
        return agencies[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgencyViewHolder {
        var view: View = LayoutInflater.from(parent.context).inflate(R.layout.view_listtext, parent, false)
        // Colors are loaded only once, from the first parent context.
        if (context == null) {
            context = parent.context
            val context = context
            if (context != null) {
                color0 = context.resources.getColor(R.color.item_color_0)
                color1 = context.resources.getColor(R.color.item_color_1)
            }
        }
        return AgencyViewHolder(view, view.findViewById(R.id.text) as TextView, onClickListener)
    }

    override fun onBindViewHolder(holder: AgencyViewHolder, position: Int) {
        holder.view?.text = agencies[position].title
        if (context != null && alternate) {
            // Even positions take color0 and odd positions take color1.
            if (position % 2 == 0) {
                if (color0 != null) {
                    holder.view.setBackgroundColor(color0!!)
                }
            } else if (color1 != null) {
                holder.view.setBackgroundColor(color1!!)
            }
        }
    }

    override fun getItemCount(): Int = agencies.size

    override fun getItemId(position: Int): Long {
        return agencies[position].tag.hashCode().toLong()
    }
}

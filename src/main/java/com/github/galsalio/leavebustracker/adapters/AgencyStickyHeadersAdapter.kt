/*
 * Supplies sticky section headers for a list whose rows come from AgencyRecyclerAdapter, looking
 * up each row's regionTitle by position. A header is an inflated TextView with a dark primary
 * background that shows the region title, and its id is derived from that title.
 */
package com.github.galsalio.leavebustracker.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter

import galsalio.leave.app.R

class AgencyStickyHeadersAdapter(val mainAdapter : AgencyRecyclerAdapter) : StickyHeadersAdapter<AgencyViewHolder> {
    override fun onCreateViewHolder(parent: ViewGroup?): AgencyViewHolder {
        val root = LayoutInflater.from(parent!!.context).inflate(R.layout.view_listheader, parent, false) as TextView
        root.setBackgroundColor(parent.context.resources.getColor(R.color.primary_dark))
        // The same TextView serves as both the root and the text view, and the click callback
        // keeps its default, which does nothing.
        return AgencyViewHolder(root, root)
    }

    override fun onBindViewHolder(holder: AgencyViewHolder?, position: Int) {
        holder?.view?.text = mainAdapter.itemAt(position).regionTitle
    }

    // Items sharing a region title are grouped under the same header.
    override fun getHeaderId(position: Int) : Long {
        // Two different titles with equal hash codes would get the same header id.
        return mainAdapter.itemAt(position).regionTitle.hashCode().toLong()
    }
}

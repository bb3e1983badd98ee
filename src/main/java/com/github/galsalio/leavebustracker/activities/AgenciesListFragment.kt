/*
 * Shows agencies as a list with sticky headers, as one step of stop selection. The list is fetched
 * once through ssa's nextbus, and the clicked agency is posted on ssa's bus. Once agencies are
 * loaded, onSaveInstanceState writes them as JSON along with the first visible row.
 * onViewStateRestored runs before onStart and reads both back, so onStart skips the fetch and
 * scrolls back to that row.
 */
package com.github.galsalio.leavebustracker.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration
import com.github.galsalio.leavebustracker.adapters.AgencyRecyclerAdapter
import com.github.galsalio.leavebustracker.adapters.AgencyStickyHeadersAdapter
import com.github.galsalio.leavebustracker.nextbus.Agency
import galsalio.leave.app.R

class AgenciesListFragment : StopSelectionPage(){

	var layoutManager : LinearLayoutManager? = null
	/**
	 * Set once the adapter holds agencies, either from the fetch or from restored state. It gates
	 * both saving and refetching.
	 */
	private var initializedAgencies = false
	var adapter = AgencyRecyclerAdapter(this::onItemClicked)
	var decoration: StickyHeadersItemDecoration? = null
	private val TAG = "LeaveBusTracker#AgenciesListFragment"
	var returnPosition: Int? = null

	override fun onSaveInstanceState(outState: Bundle?) {
		super.onSaveInstanceState(outState)
		if (initializedAgencies){
			// layoutManager is only assigned in onStart, so this relies on onStart having run
			// before any agencies were loaded.
			returnPosition = layoutManager!!.findFirstVisibleItemPosition()
			outState?.putString("agencies", ssa?.mapper?.writeValueAsString(adapter.agencies))
			if (returnPosition != null && outState != null) {
				outState.putInt("listPosition", returnPosition!!)
			}
		}
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("agencies")) {
				// Marking agencies as initialized here makes onStart reuse the restored list
				// instead of calling getAgencyList again.
				adapter.add(ssa?.mapper?.readValue(savedInstanceState.getString("agencies"), Array<Agency>::class.java)!!, false)
				initializedAgencies = true
			}
			if (savedInstanceState.containsKey("listPosition")) {
				returnPosition = savedInstanceState.getInt("listPosition");
			}
		}
	}

	override fun onStart() {
		super.onStart()
		ssa?.bus?.register(this)

		recyclerView.adapter = adapter
		layoutManager = LinearLayoutManager(ssa)
		recyclerView.layoutManager = layoutManager

		// onStart can run many times, so the previous decoration is removed to avoid stacking
		// sticky-header decorations.
		if (decoration != null) recyclerView.removeItemDecoration(decoration)
		decoration = StickyHeadersBuilder()
			.setAdapter(adapter)
			.setRecyclerView(recyclerView)
			.setStickyHeadersAdapter(AgencyStickyHeadersAdapter(adapter))
			.build()
		recyclerView.addItemDecoration(decoration)

		setHeaderText(R.string.agency)
		if (!initializedAgencies){
			ssa?.nextbus?.getAgencyList(
				{ list ->
					adapter.add(list)
					initializedAgencies = true
				},
				{ error ->
					ssa?.bus?.post(error)
				}
			)
		} else if (returnPosition != null) {
			// The saved position is used once and then cleared, so a later onStart keeps the
			// current scroll.
			recyclerView.scrollToPosition(returnPosition!!)
			returnPosition = null
		}
	}

	fun onItemClicked(position: Int){
		val agency = adapter.itemAt(position)
		ssa?.bus?.post(agency)
	}
}

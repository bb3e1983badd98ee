// Stand-in for KotterKnife's view binding, which no reachable registry serves: each property
// looks its view up by id when it is read.
package butterknife

import android.app.Activity
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty

/**
 * Unlike KotterKnife's lazy binding, nothing is cached between reads.
 */
@Suppress("UNCHECKED_CAST")
private fun <T, V : View> finder(find: T.(Int) -> View?, id: Int): ReadOnlyProperty<T, V> =
        ReadOnlyProperty { thisRef, property ->
            thisRef.find(id) as V? ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
        }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = finder({ findViewById<View>(it) }, id)

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = finder({ view?.findViewById(it) }, id)

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        finder({ itemView.findViewById(it) }, id)

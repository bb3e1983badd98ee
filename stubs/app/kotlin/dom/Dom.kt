// Stand-in for the pre-1.0 Kotlin standard library's DOM helpers, which later releases dropped.
package kotlin.dom

import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

private fun NodeList.elementList(): List<Element> = (0 until length).map { item(it) }.filterIsInstance<Element>()

/** Every element below the document with that tag name, in document order. */
fun Document.elements(name: String): List<Element> = getElementsByTagName(name).elementList()

/** Every element below this one with that tag name, in document order. */
fun Element.elements(name: String): List<Element> = getElementsByTagName(name).elementList()

/** The direct child elements of this element. */
fun Element.childElements(): List<Element> = childNodes.elementList()

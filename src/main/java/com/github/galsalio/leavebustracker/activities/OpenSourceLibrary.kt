/*
 * Immutable pair of a library's display name and its license link.
 */
package com.github.galsalio.leavebustracker.activities

data class OpenSourceLibrary(val name: String, val licenseLink: String)

/*
 * Shows a screen listing open source libraries under a toolbar with a back arrow; tapping a row
 * asks whether to open that library's license link in a browser.
 */
package com.github.galsalio.leavebustracker.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.ActionBarActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.ListView

import butterknife.bindView

import galsalio.leave.app.R

class AboutActivity : ActionBarActivity() {
    val toolbar by bindView<Toolbar>(R.id.toolbar)
    val list by bindView<ListView>(R.id.list)
    val adapter: OpenSourceLicensesAdapter = OpenSourceLicensesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before toolbar and list are used, since bindView looks them up in
        // it.
        setContentView(R.layout.activity_about)
        setSupportActionBar(toolbar)
        // The !! throws if no support action bar exists, so setSupportActionBar must run first.
        with(getSupportActionBar()!!) {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        with(list) {
            // The qualified this is needed because inside with, this is the ListView.
            setAdapter(this@AboutActivity.adapter)
            setOnItemClickListener { adapterView, view, i, l ->
                openLibraryLink(this@AboutActivity.adapter.getItem(i))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item makes the comparison false and falls through to the superclass.
        if (item?.getItemId() == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun openLibraryLink(lib: OpenSourceLibrary) {

        AlertDialog.Builder(this)
                .setMessage(R.string.open_lib_license_in_browser)
                .setPositiveButton(R.string.yes, { d, x ->
                    if (x == AlertDialog.BUTTON_POSITIVE) {
                        // Hands licenseLink to whatever app handles ACTION_VIEW for that URI.
                        var browse = Intent(Intent.ACTION_VIEW, Uri.parse(lib.licenseLink))
                        startActivity(browse)
                    }
                })
                .setNegativeButton(R.string.no, { d, x -> })
                .show()
    }
}

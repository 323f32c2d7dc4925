/*
 * Shows one row per paired reader, in pairedReaders order, saying whether its tag is in the SDK's
 * connectedReaders map. A tap on a row toggles that reader. Connecting registers it with the
 * gratuity and installment managers and adds it to the map; forgetting removes it from all three.
 * show then rebuilds the list.
 */
package com.zalsavel.payments.android.ui.readers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalsavel.payments.android.payment.R
import com.zalsavel.payments.android.sdk.ZalsaVelSDK

/**
 * Lists the paired readers and whether each is connected; a tap connects a reader or forgets it.
 */
class CardReadersActivity : Activity() {
    private val sdk = ZalsaVelSDK.Instance
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        setContentView(ListView(this).apply {
            adapter = this@CardReadersActivity.adapter
            setOnItemClickListener { _, _, position, _ -> toggle(position) }
        })
        show()
    }

    private fun toggle(position: Int) {
        // Rows are built from pairedReaders in the same order, so a row position is an index into
        // it.
        val reader = sdk.pairedReaders[position]
        // remove returns the reader only if its tag was connected, so one call both tests and
        // disconnects.
        if (sdk.connectedReaders.remove(reader.tag) != null) {
            sdk.gratuityManager.forget(reader.tag)
            sdk.installmentManager.forget(reader.tag)
        } else {
            // The managers learn of the reader before it joins the map that the payment screen
            // reads.
            sdk.gratuityManager.register(reader.tag, reader.model, reader)
            sdk.installmentManager.register(reader.tag, reader.model, reader)
            sdk.connectedReaders[reader.tag] = reader
        }
        show()
    }

    private fun show() {
        // The whole list is rebuilt after each change.
        adapter.clear()
        adapter.addAll(sdk.pairedReaders.map {
            getString(if (sdk.connectedReaders.containsKey(it.tag)) R.string.reader_connected else R.string.reader_not_connected, it.tag)
        })
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, CardReadersActivity::class.java)
    }
}

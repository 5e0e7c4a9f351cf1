/*
 * Popup grid of the player's inventory, rebuilt from the shared State each time the view is
 * created: one cell per multiplier entry followed by one ticket cell, laid out three per row by
 * LockerListAdapter.
 */
package com.branenex.penaltystrike.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.Adapters.LockerListAdapter
import com.branenex.penaltystrike.ApiGateway.Models.LockerModel
import com.branenex.penaltystrike.Helpers.State
import com.branenex.penaltystrike.R

class LockerFragment : DialogFragment() {
    private lateinit var listLocker: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.popupDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_locker, container, false)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        listLocker = view.findViewById(R.id.listLocker)
        setupData()
        return view
    }

    private fun setupData() {
        val modelList = ArrayList<LockerModel>()
        // Keeps the inventory's order; an empty multiplier list leaves only the ticket cell.
        for(multiplier in State.inventoryModel.multiplier) {
            val model = LockerModel(multiplier.type, multiplier.amount, multiplier.description)
            modelList.add(model)
        }
        // Always the last cell, with an empty description.
        modelList.add(LockerModel("Ticket", State.inventoryModel.ticket, ""))
        // Three columns, so four multipliers plus the ticket make five cells: a full row of three
        // and a row of two.
        listLocker.layoutManager = GridLayoutManager(listLocker.context, 3)
        listLocker.adapter = LockerListAdapter(modelList)
    }
}

/*
 * Shows a list of announcements in a RecyclerView, one row per AnnouncementModel, with title,
 * date, summary and an unread marker. The adapter holds the list, one shared date formatter, the
 * context and the fragment manager, and passes them to ViewHolder.bind for each row. Tapping a row
 * opens AnnouncementDetailFragment as a dialog through the fragment manager and hides that row's
 * unread marker.
 */
package com.branenex.penaltystrike.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.branenex.penaltystrike.ApiGateway.Models.AnnouncementModel
import com.branenex.penaltystrike.Fragments.AnnouncementDetailFragment
import com.branenex.penaltystrike.R
import java.text.SimpleDateFormat
import java.util.Locale

class AnnouncementListAdapter(private val list: List<AnnouncementModel>, private val context: Context, private val fm: FragmentManager )
    : RecyclerView.Adapter<AnnouncementListAdapter.ViewHolder>() {
    /**
     * One formatter serves every row, with day and month zero-padded and a four-digit year, fixed
     * to Locale.US so the digits do not follow the device language.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position], dateFormat, context, fm)
    }

    override fun getItemCount() = list.size

    /**
     * Each position gets its own view type, so a holder is only reused for the same row, and bind
     * never has to undo state such as a visible unread marker left by another item.
     */
    override fun getItemViewType(position: Int) = position


    class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
        inflater.inflate(R.layout.list_announcement, parent, false)
    ) {
        private var mTitle: TextView = itemView.findViewById(R.id.title)
        private var mDate: TextView = itemView.findViewById(R.id.date)
        private var mSummary: TextView = itemView.findViewById(R.id.summary)
        private var mNotif: ImageView = itemView.findViewById(R.id.notif)
        private var lytListContainer: LinearLayout = itemView.findViewById(R.id.lytListContainer)


        fun bind(announcement: AnnouncementModel, dateFormat: SimpleDateFormat, context: Context, fm: FragmentManager ) {
            mTitle.text = announcement.title
            mDate.text = dateFormat.format(announcement.date)
            mSummary.text = announcement.summary
            // Only unread items turn the marker on; read ones keep the visibility the layout gives
            // it.
            if(!announcement.hasRead)
                mNotif.visibility = ImageView.VISIBLE

            lytListContainer.setOnClickListener {
                val fragment = AnnouncementDetailFragment(context, announcement)

                fragment.isCancelable = true
                fragment.retainInstance = true
                // showNow commits the dialog transaction at once instead of queuing it.
                fragment.showNow(fm, "fragment_announcement_detail")

                mNotif.visibility = ImageView.GONE
            }
        }
    }
}

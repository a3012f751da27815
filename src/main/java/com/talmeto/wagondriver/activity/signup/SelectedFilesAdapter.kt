/*
 * Lists file URL strings in a RecyclerView, previewing image files and letting each row's close
 * button drop its entry. Removals edit the urls list passed in, in place, then refresh the whole
 * list.
 */
package com.talmeto.wagondriver.activity.signup

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.talmeto.wagondriver.R
import kotlinx.android.synthetic.main.list_item_select_file.view.*

class SelectedFilesAdapter(var urls :ArrayList<String>) :
    RecyclerView.Adapter<SelectedFilesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind( url : String) {

            // Only image files get a preview
            if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")) {
                // The match is a case-sensitive substring test anywhere in the URL, so a name like
                // photo.JPG gets no preview.
                itemView.imageViewFile.setImageURI(Uri.parse(url))
            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_select_file, parent, false)
        )
    }

    override fun getItemCount() = urls.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = urls[position]
        holder.bind(item)

        holder.itemView.imageViewClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Uses the position captured at bind time; notifyDataSetChanged then rebinds all
                // rows with fresh positions.
                urls.removeAt(position)
                notifyDataSetChanged()
            }
        })
    }
}

/*
 * Shows Photo entries as rows, each with its name, an upload button and a success marker. The
 * adapter owns its list; updatePhotoList replaces the contents and asks the view to redraw.
 * Tapping upload passes that row's Photo to the PhotoUploadClicked listener, and rows whose picUrl
 * is non-empty show the success marker in place of upload.
 */
package com.peltanex.activity

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.peltanex.data.Photo
import java.util.ArrayList

class PhotoListViewAdapter(private val listener: PhotoUploadClicked) : BaseAdapter() {
    private val photoList: ArrayList<Photo> = ArrayList()
    private lateinit var photoName : TextView
    private lateinit var uploadButton: ImageButton
    private lateinit var checkButton: ImageButton


    /**
     * Inflates a new row on every call without using convertView, so each row starts from the
     * layout's default visibilities.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = LayoutInflater
            .from(parent!!.context).inflate(R.layout.recycler_photo_view, parent, false)

        photoName = view.findViewById(R.id.photoNameTextView)
        uploadButton = view.findViewById(R.id.uploadPhotoImageButton)

        checkButton = view.findViewById(R.id.successImageButton)


        uploadButton.setOnClickListener {
            listener.onUploadClicked(photoList[position])
        }
        photoName.setText(photoList[position].picName)


        // Only this case changes visibility; because each row is freshly inflated, other rows keep
        // the layout defaults.
        if(photoList[position].picUrl.isNotEmpty()){
            uploadButton.visibility = View.INVISIBLE
            checkButton.visibility = View.VISIBLE
        }

        return view
    }

    /**
     * Returns the position itself, the same number getItemId gives as a Long.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }

    override fun getCount(): Int {
        return photoList.size
    }

    /**
     * Copies the given entries into the private list after clearing it, so later changes to the
     * caller's list do not reach the adapter until the next call.
     */
    fun updatePhotoList(photos: ArrayList<Photo>) {
        photoList.clear()
        photoList.addAll(photos)
        notifyDataSetChanged()
    }
}

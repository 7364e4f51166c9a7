/*
 * PhotoUploadActivity implements this one-method callback to start capture and upload for a Photo.
 */
package com.peltanex.activity

import com.peltanex.data.Photo

interface PhotoUploadClicked {
    fun onUploadClicked(photo : Photo)
}

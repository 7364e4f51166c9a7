package com.peltanex.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.peltanex.data.Photo
import com.peltanex.util.alertMessage
import com.peltanex.util.portalUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray

class PhotoUploadActivity : AppCompatActivity(), PhotoUploadClicked {

    //Define required component for this activity
    var mCurrentPhotoPath: String? = null
    lateinit var listView:ListView
    private lateinit var mAdapter: PhotoListViewAdapter
    private var mLastLocation: Location? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    private var mLocationObject: CurrentLocation? = null
    private lateinit var progressBar: ProgressBar
    private var imageUri : Uri? = null

    var photoFile: File? = null
    /**
     * A token from a source that is never cancelled, so a getCurrentLocation call is not cut
     * short.
     */
    private val cancelToken: CancellationToken = CancellationTokenSource().token
    var mLatitude: String=""
    var mLongitude: String=""
    var picid:String? = null
    private var locationTask: Task<Location>? = null

    // Call when activity is launched first time
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_upload)

        //Settings for Action bar
        val actionBar = supportActionBar
        actionBar?.title = "Photo"
        actionBar?.setDisplayHomeAsUpEnabled(true)

        //Service to get the location of device
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationObject = CurrentLocation(this)
        // A photo taken while this screen was recreated comes back to the restored file and item.
        mCurrentPhotoPath = savedInstanceState?.getString("photoPath")
        photoFile = mCurrentPhotoPath?.let { File(it) }
        picid = savedInstanceState?.getString("picid")
        listView = findViewById(R.id.uploadListView)
        progressBar = findViewById(R.id.progress_bar)

        fetchData()

        //This class used for customizing listview as per requirement
        mAdapter = PhotoListViewAdapter(this)
        // Attach the adapter to the listView to populate the item list
        listView.adapter = mAdapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photoPath", mCurrentPhotoPath)
        outState.putString("picid", picid)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    //Method to list out photo,which needs to be uploaded
    private fun fetchData(){
        val uid=SessionManager(this).uid
        val token=SessionManager(this).token
        val parcode = SessionManager(this).parcode

        var photos:ArrayList<Photo> = arrayListOf()
        // Each query value is URL-encoded, so tokens containing '&', '=' or '+' survive.
        var url = portalUrl() + "/Api/gis/BindPhoto?UserName=" + URLEncoder.encode(uid, "utf-8") + "&Token=" + URLEncoder.encode(token, "utf-8") + "&PARCode="+URLEncoder.encode(parcode, "utf-8")

        progressBar.visibility = View.VISIBLE
        // Request a json response from the provided URL.
        val jsonArrayRequest = object : JsonArrayRequest(Method.POST, url, null, com.android.volley.Response.Listener { response ->
            // Handle response here..
            // A response that is an empty array leaves the adapter with an empty list.
            for (i in 0..(response.length()-1)) {
                val itemobj = response.getJSONObject(i)
                val id = itemobj.getString("ID")
                val picid = itemobj.getString("PIC_ID")
                val picname = itemobj.getString("PIC_NAME")
                val pic_url = itemobj.getString("PIC_URL")
                // The key is read exactly as spelled here and must match the server's JSON.
                // getString throws JSONException on a missing key.
                val is_mandatory = itemobj.getString("MANADATORY")
                val path = itemobj.getString("StoragePath")
                val latitude = itemobj.getString("Latitude")
                val longitude = itemobj.getString("Longitude")

                val photoData = Photo(id, picid, picname,  pic_url, is_mandatory, path, latitude, longitude )
                photos.add(photoData)
            }
            mAdapter.updatePhotoList(photos)
            progressBar.visibility = View.GONE
        }, com.android.volley.Response.ErrorListener { error ->
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Something gone wrong!", Toast.LENGTH_LONG).show()
        })
        {
            override fun parseNetworkResponse(response: NetworkResponse): com.android.volley.Response<JSONArray> {
                return super.parseNetworkResponse(response)
            }
        }
        jsonArrayRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(jsonArrayRequest)
    }

    //Use to acknowledge click event of upload button
    override fun onUploadClicked(photo:Photo) {

        // This is stored in a field because the camera result comes back through onActivityResult,
        // and getParams reads it at send time.
        picid = photo.id
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if(mLocationObject!!.isLocationEnabled()){

                // The location fetch runs while the camera is open; the upload waits for it.
                captureImage()

                locationTask = getFreshLocation()
            }
            else{
                alertMessage(this,"Please check GPS is enable or not!")
            }
        }
        else {
            // No retry follows the grant here, so the user has to tap upload again.
            mLocationObject!!.requestLocationPermission()
        }
    }

    //Call when result of camera activity received
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 must match the one passed to startActivityForResult in takePhoto. With
        // EXTRA_OUTPUT set, the camera writes the image to photoFile, so the result Intent is not
        // read.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            // decodeFile returns null if the file cannot be decoded, and passing that to
            // encodeBitmap would throw.
            val bitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath)
            val encodedImage: String = encodeBitmap(bitmap)
            // A screen recreated meanwhile has lost the fetch, so it asks for a fix again.
            (locationTask ?: getFreshLocation()).addOnCompleteListener { sendPhoto(encodedImage) }
        }
    }

    //Method to get the current location of the device
    private fun getFreshLocation(): Task<Location> {
        // A failed fix leaves the coordinates empty rather than those of an earlier upload.
        mLatitude = ""
        mLongitude = ""
        return fusedLocationClient!!.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancelToken)
            .addOnCompleteListener {task->
                if(task.isSuccessful&&task.result!=null){
                    mLastLocation = task.result
                    mLatitude = mLastLocation!!.latitude.toString()
                    mLongitude = mLastLocation!!.longitude.toString()
                }
            }
    }

    //This method checks whether permission is enabled or not
    private fun captureImage(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            // Request code 0 is matched in onRequestPermissionsResult. Only the first grant
            // result, CAMERA, is checked there, so a refused storage permission does not stop the
            // capture.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),0)
        }
        else{
            takePhoto()
        }
    }

    //Overriding onRequestPermissionsResult.
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        //Checking the request code of our request.
        if (requestCode == 0) {
            //If permission is granted
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The fresh location is not requested again on this path, so coordinates come from
                // the call made in onUploadClicked.
                takePhoto()
            }
        }
    }

    // This method use to open default camera application in android
    private fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // resolveActivity returns null when no app handles ACTION_IMAGE_CAPTURE.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            try {
                photoFile = createImageFile()
                if (photoFile != null) {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "com.peltanex.activity.fileprovider",
                        photoFile!!
                    )

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, 100)
                }
            }
            catch (e: Exception){
                displayMessage(baseContext, e.message.toString())
            }
        }
        else {
            displayMessage(baseContext, "Null")
        }
    }

    // Use to toast message
    private fun displayMessage(context: Context, message: String){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    //Create a file to save captured image
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // This is app-specific external storage, so writing here needs no storage permission. It
        // returns null when the storage is unavailable, and createTempFile then uses the default
        // temp directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters between prefix and suffix, so two captures in the
        // same second still get distinct names.
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Remember the path of the created file
            mCurrentPhotoPath = absolutePath
        }
    }

    // Method use to encode bitmap
    private fun encodeBitmap(bitmap: Bitmap) : String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Quality 80 on a 0–100 scale trades size for fidelity. The bitmap is full camera
        // resolution, so the string can still be several megabytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
        // NO_WRAP keeps the output on one line, so the data URI built in sendPhoto has no embedded
        // newlines.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
    }

    // Use to upload the photo to server
    private fun sendPhoto(encodedBitmap: String)
    {
        val uid=SessionManager(this).uid
        val token=SessionManager(this).token
        val parcode = SessionManager(this).parcode

        // The server receives the image as a data URI in the PIC_URL form field.
        var b64 = "data:image/jpeg;base64,$encodedBitmap"
        progressBar.visibility = View.VISIBLE
        var url = portalUrl() + "/Api/gis/Photo"

        // Request a string response from the provided URL.
        val stringRequest = object: StringRequest(Method.POST, url,
            com.android.volley.Response.Listener<String>
                { response: String? ->
                    fetchData()
                    Toast.makeText(this, "Photo uploaded successfully", Toast.LENGTH_LONG).show()

                },
            com.android.volley.Response.ErrorListener
            {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "Something gone wrong!", Toast.LENGTH_LONG).show()
                })
        {
            //use this method to post data from form
            override fun getParams(): MutableMap<String, String> {
                val params = LinkedHashMap<String, String>()
                // These non-null assertions throw if a session value is null. getString returns
                // the empty default when a key is missing, so null appears only if null was
                // stored.
                params["UserName"] = uid!!
                params["Token"] = token!!
                params["PIC_ID"] = picid!!
                params["PIC_URL"] = b64
                params["PARCode"] = parcode!!
                params["Latitude"] = mLatitude
                params["Longitude"] = mLongitude
                return params
            }
        }
        // The 30 second timeout is longer than fetchData's 10 seconds because the body carries the
        // whole encoded image. Retries may resend that body.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest)
    }

}

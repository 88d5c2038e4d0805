package com.obdaro.android.mln.audio.data

import android.os.Parcel
import android.os.Parcelable
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri

/**
 * One item of the audio service's playlist: the stream or file to play, what the notification and
 * the dashboard show for it, the names its analytics events carry and the screen it belongs to.
 */
data class PlayableAudioEntry(
    val audioUrl: String,
    val imageUrl: String?,
    val author: String?,
    val title: String?,
    val categoryName: String,
    val subCatName: String,
    val locationUri: MlnUri
) : Parcelable {

    /**
     * The category and subcategory names are taken from [subcategory], which itself is not
     * parcelable.
     */
    constructor(
        audioUrl: String,
        imageUrl: String?,
        author: String?,
        title: String?,
        subcategory: Subcategory,
        locationUri: MlnUri
    ) : this(audioUrl, imageUrl, author, title, subcategory.parent.name, subcategory.name, locationUri)

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readSerializable() as MlnUri
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(audioUrl)
        parcel.writeString(imageUrl)
        parcel.writeString(author)
        parcel.writeString(title)
        parcel.writeString(categoryName)
        parcel.writeString(subCatName)
        parcel.writeSerializable(locationUri)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PlayableAudioEntry> {
        override fun createFromParcel(parcel: Parcel): PlayableAudioEntry = PlayableAudioEntry(parcel)

        override fun newArray(size: Int): Array<PlayableAudioEntry?> = arrayOfNulls(size)
    }
}

/*
 * Holds a group of overlay screens under one ID, together with its size, gravity, background
 * colour and a display limit. Screens are added in order with addScreen and kept in setList.
 * Setting displayLimit also stores 0 under the ID in shared user preferences when no value has
 * been stored there yet.
 */
package se.norsazo.duo.helpers.overlay

import android.view.Gravity
import se.norsazo.duo.R
import se.norsazo.duo.helpers.SharedUserPrefs

open class OverlaySetBase @JvmOverloads constructor(sID: String, private val bIsCancelable: Boolean, private val mShouldHaveCloseButton: Boolean = bIsCancelable) {

    val setList = ArrayList<OverlayScreen>()
    var screenDimension: OverlayDimension? = null
    var gravity = Gravity.CENTER
    var backgroundColor = R.color.white
    val iD = sID

    var displayLimit: Int = 0
    set(iLimit) {
        field = iLimit
        val oSPM = SharedUserPrefs.getInstance()
        // -9999 marks a key that has never been stored
        if (oSPM.getInt(iD) == -9999) {
            oSPM.putInt(iD, 0)
        }
    }

    fun isCancelable(): Boolean {
        return bIsCancelable
    }

    fun updateScreenDimension(width: String, height: String) {
        // Nothing happens while screenDimension is null, so this call only replaces a dimension
        // that is already set.
        screenDimension?.let {
            screenDimension = it.parseDimensionUpdate(width, height)
        }
    }

    fun addScreen(dd: OverlayScreen) {
        setList.add(dd)
    }

    fun shouldHaveCloseButton(): Boolean {
        return mShouldHaveCloseButton
    }
}

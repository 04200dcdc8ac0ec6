/*
 * Looks up an overlay set's style in the OverlayManager singleton, using the set's ID.
 */
@file:JvmName("OverlaySetBaseKt")

package se.norsazo.duo.helpers.overlay

import se.norsazo.duo.fragments.overlays.OverlayStyle

fun OverlaySetBase.getStyle(): OverlayStyle =
    OverlayManager.getInstance().getStyleForId(iD)

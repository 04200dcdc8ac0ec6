/*
 * Declares no fields or methods; OverlayManager's callbacks use its nested OnOverlayResultListener
 * interface.
 */
package se.norsazo.duo.helpers.overlay;

public class OverlayOnResultListener {
}

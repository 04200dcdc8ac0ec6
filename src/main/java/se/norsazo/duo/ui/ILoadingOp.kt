/*
 * Contract for objects that report whether loading has finished.
 */
package se.norsazo.duo.ui

interface ILoadingOp {
    fun hasFinishedLoading(): Boolean
}

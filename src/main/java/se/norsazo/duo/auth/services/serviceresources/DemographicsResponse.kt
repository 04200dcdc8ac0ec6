/*
 * Top-level response holding nullable demographics, so callers must handle a missing data field.
 */
package se.norsazo.duo.auth.services.serviceresources

import java.io.Serializable

data class DemographicsResponse (var data : Demographics?) : Serializable

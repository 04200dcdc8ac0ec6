/*
 * One name-value pair in a demographics list, with both parts non-null strings.
 */
package se.norsazo.duo.auth.services.serviceresources

import java.io.Serializable

data class Property (val prop : String, val value : String): Serializable

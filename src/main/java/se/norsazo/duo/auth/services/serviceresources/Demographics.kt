/*
 * Wraps the list of name-value properties that a demographics response carries.
 */
package se.norsazo.duo.auth.services.serviceresources

data class Demographics (var demographics : List<Property>)

package se.norsazo.duo.auth.services.serviceresources

/** The Facebook Graph `me` fields the app asks for. */
data class FBProfile(val id: String?, val name: String?, val first_name: String?, val last_name: String?, val email: String?)

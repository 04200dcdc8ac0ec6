package se.norsazo.datacollector

/**
 * Where the user came from to a view, as a URL.
 */
class Referrer(val url: String)

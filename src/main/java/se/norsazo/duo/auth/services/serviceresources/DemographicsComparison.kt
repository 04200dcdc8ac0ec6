package se.norsazo.duo.auth.services.serviceresources

/** True when this holds a property (name and value) that [other] lacks, or [other] is null. */
fun Demographics.containsUniqueDemographicsComparedTo(other: Demographics?): Boolean =
    other == null || !other.demographics.containsAll(demographics)

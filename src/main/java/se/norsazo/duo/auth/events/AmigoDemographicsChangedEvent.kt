/*
 * Event carrying new demographics and the previous ones, which may be null.
 */
package se.norsazo.duo.auth.events

import se.norsazo.duo.auth.services.serviceresources.Demographics

data class AmigoDemographicsChangedEvent(val demographics: Demographics, val oldDemographics: Demographics?)

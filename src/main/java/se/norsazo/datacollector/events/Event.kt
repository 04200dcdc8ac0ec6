package se.norsazo.datacollector.events

import se.norsazo.datacollector.session.Session

/** What the tracker's parts tell each other through a Dispatcher. */
abstract class Event

class NewSessionEvent(val sessionNumber: Int, val timeSinceLastSession: Long) : Event()

class SessionRestoredEvent(val sessionNumber: Int, val timeSinceLastSession: Long) : Event()

class SessionEndedEvent(val session: Session, val timeInBackground: Long) : Event()

/** Handlers add what must survive the process to map, which is then stored. */
class TakeSnapshotRequest(val map: MutableMap<String, String>) : Event()

class RestoreSnapshotRequest(val map: Map<String, Any?>, val sessionNumber: Int, val timeSinceLastSession: Long) : Event()

class ScreenOffEvent : Event()

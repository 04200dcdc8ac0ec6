package se.norsazo.duo.connect.websocket

/**
 * EventBus event for one message from the Duo Connect WebSocket; web screens pass it on to their
 * page.
 */
class DuoConnectMessageEvent(val message: Message)

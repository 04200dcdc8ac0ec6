package se.norsazo.duo.web.duocom.event

/**
 * This sealed class contains all events that can be sent from the host app to DuoCom.
 */
sealed class DuoComEvent private constructor(val name: String) {

    /**
     * The view has come into focus (e.g. the Android window that the WebView lives in has come
     * into focus, or if the WebView has been revealed from another part of the UI.
     */
    object ViewFocus: DuoComEvent("view:focus")

    /**
     * The view has become hidden, e.g. the other view is focused
     */
    object ViewHidden: DuoComEvent("view:blur")

    /**
     * The back button has been pressed by the user
     */
    object AndroidBackButtonPressed: DuoComEvent("android:back-pressed")

    /**
     * Each name string is the event identifier DuoCom receives, so renaming an object is harmless
     * but changing a string changes what the page sees.
     */
    object AvatarDataChanged: DuoComEvent("avatar:change")

    object AchievementUnlocked: DuoComEvent("achievement:unlocked")

    /**
     * Sent as a pair to tell DuoCom whether the app is in the foreground or background.
     */
    object LifecycleInForeground: DuoComEvent("duo:foreground");
    object LifecycleInBackground: DuoComEvent("duo:background");

    object UserChanged: DuoComEvent("user:change");

    object AmigoDemographicsChanged: DuoComEvent("amigodemographics:change");

    /**
     * An event under a name of the sender's own: Duo Connect messages, sub-app app events and
     * the events of sendEvents.
     */
    class Custom(name: String): DuoComEvent(name)
}

typealias CustomDuoComEvent = DuoComEvent.Custom

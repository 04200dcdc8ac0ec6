/*
 * Receives each player event; the position timer registers itself as one through the player's
 * addListener.
 */
package se.norsazo.player.event;

public interface VideoPlayerEventListener {
    void handle(VideoPlayerEvent event);
}

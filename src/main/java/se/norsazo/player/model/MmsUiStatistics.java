package se.norsazo.player.model;

/** Statistics labels a screen hands to a load; kept with the session that the load starts. */
public class MmsUiStatistics {
}

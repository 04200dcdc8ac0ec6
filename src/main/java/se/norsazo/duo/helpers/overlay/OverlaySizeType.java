/*
 * Lists three kinds of overlay size: percentage float, fixed int, or default.
 */
package se.norsazo.duo.helpers.overlay;

public enum OverlaySizeType {
    PERCENT_FLOAT,
    FIXED_INT,
    DEFAULT
}

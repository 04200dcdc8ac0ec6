/*
 * Holds one global flag, false until some code sets enabled.
 */
package app.kit.internal.core.logging

/**
 * Whether the kit logs its internal errors.
 */
object DebugLogger {
    var enabled: Boolean = false
}

package app.core

/**
 * Marker for the objects that drive a recorder through its lifecycle (the recorder actions).
 */
interface RecorderLifecycle

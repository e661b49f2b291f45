package audiorec.com.gui.cloud.tasks

/**
 * Marker interface.
 */
interface UploadMarker {
}

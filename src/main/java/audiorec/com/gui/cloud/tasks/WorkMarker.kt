/*
 * Declares WorkMarker, an empty interface with no members to implement.
 */
package audiorec.com.gui.cloud.tasks

interface WorkMarker {
}

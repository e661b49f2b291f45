/*
 * Callbacks a CloudProvider sends when its account connects or disconnects.
 */
package cloud.dalvetec

interface CloudProviderListener {
    fun onConnected(cloudProvider: CloudProvider)
    fun onDisconnected(cloudProvider: CloudProvider)
}

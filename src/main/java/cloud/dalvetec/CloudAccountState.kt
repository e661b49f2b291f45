package cloud.dalvetec

/**
 * A mutable holder that starts disconnected, with upload disabled, zero retries and a zero last
 * sync time.
 */
class CloudAccountState {
    var accountName:String? = null
    var accountId:String? = null
    var connected:Boolean = false
    var uploadEnabled:Boolean = false
    var retryCount: Int = 0
    var token:String? = null
    var lastSyncTime: Long = 0
}

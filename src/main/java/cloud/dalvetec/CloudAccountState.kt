package cloud.dalvetec

/**
 * The outcome of one upload, as a row of the upload history or of the pending uploads: starts
 * not uploaded, not deleted locally, with cloud id 0 and nothing written.
 */
class CloudAccountState {
    var filePath:String? = null
    var uploadedDate:String? = null
    var uploaded:Boolean = false
    var deletedLocally:Boolean = false
    var cloudId: Int = 0
    var sessionId:String? = null
    var writtenSize: Long = 0
}

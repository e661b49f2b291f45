package cloud.dalvetec

import java.io.File

/**
 * A pending upload: the local file with the session id and byte count of an upload already begun.
 */
class CloudFileEntry(val file:File, val sessionId:String?, val writtenSize:Long)

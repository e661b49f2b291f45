package cloud.dalvetec

import java.io.File

/**
 * Pairs a local file with an optional name and a size value.
 */
class CloudFileEntry(val file:File, val name:String?, val size:Long)

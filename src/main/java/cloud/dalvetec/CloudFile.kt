/*
 * A cloud file as a name plus an extra data string, compared by value.
 */
package cloud.dalvetec

data class CloudFile(val name:String, val extraData: String)

/*
 * A Throwable with no message, visible only inside its module.
 */
package cloud.dalvetec

internal class CloudException : Throwable()

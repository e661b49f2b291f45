package app.audio.recording

import java.nio.ByteBuffer

/**
 * Buffer helpers.
 */
class BufferUtils {
    companion object {
        /**
         * Copies the remaining bytes of the buffer into a new buffer with the same capacity,
         * direction and order. The bytes keep their offsets, and the copy takes the position and
         * limit that the original had; the copy moves the original's position to its limit.
         *
         * @param original buffer to be copied
         * @return the new buffer
         */
        @JvmStatic
        fun copyBuffer(original: ByteBuffer): ByteBuffer {
            val copy: ByteBuffer = if (original.isDirect) ByteBuffer.allocateDirect(original.capacity())
            else ByteBuffer.allocate(original.capacity())

            // Cannot overflow, because the copy starts at the same position in the equal
            // capacity. E.g. position 2, limit 10: 8 bytes land at 2-9, then the copy gets
            // position 2 and limit 10.
            val position = original.position()
            copy.position(position)
            copy.put(original)
            copy.position(position)
            copy.limit(original.limit())
            // Order only affects multi-byte reads and writes, so setting it after the raw put() is
            // fine.
            copy.order(original.order())
            return copy
        }

        /**
         * Tests a `flags` value to see if a given `flag` is set.
         *
         * @param flags a flags value
         * @param flag the flag value to test.
         * @return true if the `flag` is set in `flags`, false otherwise.
         */
        @JvmStatic
        fun hasFlags(flags: Int, flag: Int): Boolean {
            // Infix and binds tighter than ==, so this reads (flags and flag) == flag; every bit
            // of flag must be set, and flag 0 always gives true.
            return flags and flag == flag
        }
    }
}

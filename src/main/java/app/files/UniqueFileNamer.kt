package app.files

import java.io.File

/**
 * Util to fix the file name.
 */
class UniqueFileNamer {
    companion object {
        /**
         * Fixes the given file name to be unique within the specified folder.
         *
         * @param folder folder in which the file should be created
         * @param proposedFileName initial file name
         */
        fun uniqueFileName(folder: File, proposedFileName: String): String {
            if (proposedFileName.isBlank()) {
                // Blank names are returned unchanged.
                return proposedFileName
            }
            var newFileName = proposedFileName
            var nameTaken = isNameTaken(newFileName, folder)
            var counter = 0
            while (nameTaken) {
                counter++
                val lastDotIndex = newFileName.lastIndexOf('.').takeIf { it != -1 } ?: newFileName.length
                val firstNumberIndex = newFileName.indexOf('(')
                val lastNumberIndex = newFileName.indexOf(')')
                // Numbered only when ')' sits right before the extension, e.g. "a(1).m4a"; then
                // just the number is swapped, giving "a(2).m4a".
                val numbered = lastNumberIndex == lastDotIndex - 1 && firstNumberIndex > -1
                        && lastNumberIndex > firstNumberIndex

                // The first clash turns "take.m4a" into "take(1).m4a"; later loops only raise the
                // number inside the brackets.
                newFileName = (if (numbered) newFileName.substring(0, firstNumberIndex + 1)
                else newFileName.substring(0, lastDotIndex)) + // name to append any count with
                        (if (numbered) counter.toString()
                        else "($counter)") +    // file count
                        if (numbered) newFileName.substring(lastNumberIndex, newFileName.length)
                        else newFileName.substring(lastDotIndex, newFileName.length)
                nameTaken = isNameTaken(newFileName, folder)
            }
            return newFileName
        }

        /**
         * Checks if the specified file name already exists in the specified folder.
         *
         * @param fileName file name to check
         * @return true if the name is already taken, false otherwise
         */
        fun isNameTaken(fileName: String, folder: File): Boolean {
            // A missing folder, or a path that is not a folder, holds no names, so any name counts
            // as free.
            if (!folder.exists() || !folder.isDirectory) {
                return false
            }
            val files = folder.listFiles()
            return containsName(fileName, files)
        }

        fun containsName(fileName: String, files: Array<File>): Boolean {
            for (file in files) {
                // Case is ignored, so "A.mp3" blocks "a.mp3".
                if (file.name.equals(fileName, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }
    }
}

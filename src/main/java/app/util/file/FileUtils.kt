/*
 * Provides file helpers that share no state: copying a file or creating a directory in its place,
 * recursive deletion, a URI authority check, copying a content URI into a fresh directory, and
 * flat zipping. copyUriToFile relies on deleteRecursive to empty its target first.
 */
package app.util.file

import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlin.io.FileAlreadyExistsException
import kotlin.io.FileSystemException
import kotlin.io.NoSuchFileException

class FileUtils {
    /**
     * Copies a single file's bytes, or for a directory only creates the destination directory; a
     * missing source or a blocked destination raises a kotlin.io exception.
     */
    fun copyFile(inputFile: File, outputFile: File, overwrite: Boolean = true) {
        if (!inputFile.exists())
            throw NoSuchFileException(
                file = inputFile,
                reason = "The source file doesn't exist."
            )

        // With overwrite false an existing destination is an error; with true it is deleted first,
        // which succeeds only for files or empty directories.
        if (outputFile.exists()) {
            if (!overwrite)
                throw FileAlreadyExistsException(
                    file = inputFile,
                    other = outputFile,
                    reason = "The destination file already exists."
                )
            else if (!outputFile.delete())
                throw FileAlreadyExistsException(
                    file = inputFile,
                    other = outputFile,
                    reason = "Tried to overwrite the destination, but failed to delete it."
                )
        }

        if (inputFile.isDirectory) {
            if (!outputFile.mkdirs())
                throw FileSystemException(
                    file = inputFile,
                    other = outputFile,
                    reason = "Failed to create target directory."
                )
        } else {
            // Creating the parent folders lets the copy go to a new path, and the result is
            // ignored because opening the output stream throws if the folder is still missing.
            outputFile.parentFile?.mkdirs()

            inputFile.inputStream().use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    // If you want to delete the outer directory too, pass it as your variable (fileOrDirectory)
    fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.exists()) {
            // Children go before their parent since delete only works on an empty directory; a
            // null listFiles result counts as no children.
            if (fileOrDirectory.isDirectory) {
                (fileOrDirectory.listFiles() ?: emptyArray()).forEach {
                    deleteRecursive(it)
                }
            }

            fileOrDirectory.delete()
        }
    }

    /**
     * Returns true only for three fixed provider authorities, and logs the authority on each call.
     */
    fun isVirtualFile(uri: Uri): Boolean {
        Log.i("FileUtils", "isVirtualFileAuthorityCheck = ${uri.authority}")

        return if ("com.google.android.apps.docs.storage.legacy" == uri.authority
            || "com.microsoft.skydrive.content.external" == uri.authority
            || "com.dropbox.android.FileCache" == uri.authority
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Copies the content behind uri into fileName inside _targetLocation and returns that file, or
     * returns null when no input stream could be opened.
     */
    fun copyUriToFile(
        context: Context,
        uri: Uri,
        _targetLocation: String,
        fileName: String,
        mimeTypeFilter: String
    ): File? {
        // getStreamTypes returns null or an empty array when the provider offers no type matching
        // mimeTypeFilter, and both cases fall back to openInputStream.
        val mimeTypes = context.contentResolver.getStreamTypes(uri, mimeTypeFilter)
        val inputStream = if (mimeTypes?.isEmpty() == false) {
            // Each mime type in the list are acceptable for providing the input stream, for now
            // we take the first one.
            val stream = mimeTypes.let { mTypes ->
                context.contentResolver.openTypedAssetFileDescriptor(
                    uri,
                    mTypes[0], null
                )
            }

            stream?.createInputStream()
        } else {
            context.contentResolver.openInputStream(uri)
        }

        if (inputStream != null) {
            // Copy the content of the file to the file we just created
            val size = inputStream.available()
            val inputDirectory = File(_targetLocation)
            val targetFile = File(_targetLocation, fileName)

            // The whole target directory is deleted and recreated, so files left by an earlier
            // call do not remain beside the new one.
            if (inputDirectory.exists())
                deleteRecursive(inputDirectory)

            inputDirectory.mkdirs()

            BufferedInputStream(inputStream).use { bis ->
                BufferedOutputStream(FileOutputStream(targetFile, false)).use { bos ->
                    val buf = ByteArray(if (size > 0) size else 8192)

                    // available() is only an estimate and may be 0, in which case the buffer is
                    // 8192 bytes; the loop reads until -1 whatever the buffer size.
                    var count = bis.read(buf)

                    while (count != -1) {
                        bos.write(buf, 0, count)
                        count = bis.read(buf)
                    }

                    bos.flush()
                }
            }

            return targetFile
        }

        return null
    }

    /**
     * Writes each existing file in _files as one entry of zipFile and returns true, or returns
     * false after logging if any exception occurs.
     */
    fun zipFiles(_files: Array<File>, zipFile: File): Boolean {
        val bufferSize = 1024

        try {
            val dest = FileOutputStream(zipFile)
            ZipOutputStream(BufferedOutputStream(dest)).use { out ->
                val data = ByteArray(bufferSize)

                for (file in _files) {
                    Log.v("FileUtils", "Adding: ${file.name}")

                    if (!file.exists()) {
                        Log.v("FileUtils", "File not added. ${file.path} doesn't exist.")
                        continue
                    }

                    val fi = FileInputStream(file)
                    BufferedInputStream(fi, bufferSize).use { origin ->
                        // The entry is stored flat under the file's own name, as the restore unzips it.
                        val entry = ZipEntry(file.name)
                        out.putNextEntry(entry)

                        var count: Int

                        count = origin.read(data, 0, bufferSize)
                        while (count != -1) {
                            out.write(data, 0, count)
                            count = origin.read(data, 0, bufferSize)
                        }
                    }
                }
            }

            Log.d("FileUtils", "zip: Job done.")
            return true
        } catch (e: Exception) {
            Log.e("FileUtils", "Error on zip method.", e)
        }

        return false
    }
}

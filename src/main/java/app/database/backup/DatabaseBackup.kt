/*
 * Stages a backup archive picked by the user into cacheDir/userBackup and copies the staged
 * database files over the live database. It can also copy database files from the top of cacheDir
 * back in place. saveUserBackup must run before restoreUserBackup, because the restore reads
 * CDTDatabase.db from the folder that saveUserBackup fills. Both copy paths close the shared
 * AppDatabase singleton and set AppDatabase.instance to null before writing, so the open
 * connection does not keep using the files being replaced.
 */
package app.database.backup

import android.app.Application
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.util.Log
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.util.file.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

class DatabaseBackup(context: Application) {
    val appContext: Application

    init {
        appContext = context
    }

    /**
     * The steps run in a fixed order: backupDatabase, deleteDatabase, closing the singleton, then
     * copying. If backupDatabase or deleteDatabase returns false, nothing is copied and the result
     * is false. A copy exception is logged rather than thrown, and the result is false.
     */
    @Throws(IOException::class)
    fun restoreUserBackup(): Boolean {
        val myAppContext = appContext
        var result = false
        val backupDone: Boolean = AppDatabase.backupDatabase(myAppContext)
        if (backupDone) {
            val deleted: Boolean = AppDatabase.deleteDatabase(myAppContext)
            if (deleted) {
                // Close the open database before its files are replaced
                if (AppDatabase.instance != null) {
                    val dl = AppDatabase.getInstance(myAppContext)
                    if (dl != null) {
                        dl.close()
                    }
                    // Clearing the reference means later checks of AppDatabase.instance, such as
                    // the one in rollbackDatabase, no longer find the closed connection.
                    AppDatabase.instance = null
                }
                var srcPath = myAppContext.cacheDir.canonicalPath + "/userBackup"
                val src_db = File(srcPath, "CDTDatabase.db")
                val src_shm = File(src_db.parent, "CDTDatabase.db-shm")
                val src_wal = File(src_db.parent, "CDTDatabase.db-wal")
                val destDbPath = myAppContext.applicationInfo.dataDir + "/databases"
                // The source Files above were already built from the staged folder, so reusing
                // srcPath for the destination does not change them.
                srcPath = destDbPath
                val dest_db = File(srcPath, "CDTDatabase.db")
                val dest_shm = File(dest_db.parent, "CDTDatabase.db-shm")
                val dest_wal = File(dest_db.parent, "CDTDatabase.db-wal")
                try {
                    val fu = FileUtils()
                    fu.copyFile(src_db, dest_db)
                    // The main file is always copied. The -shm and -wal files are copied only when
                    // present, so a backup that has only CDTDatabase.db still counts as restored.
                    if (src_shm.exists()) fu.copyFile(src_shm, dest_shm)
                    if (src_wal.exists()) fu.copyFile(src_wal, dest_wal)
                    result = true
                } catch (e: Exception) {
                    result = false
                    Log.e("AppDatabase", "Error performing restoreDB method.", e)
                }
                // The staged files are removed only after a successful copy. A failed copy leaves
                // them in cacheDir/userBackup.
                if (result) {
                    Log.d("AppDatabase", "restoreDBs: cleaning user backup files...")
                    AppDatabase.deleteUserBackup(myAppContext)
                    Log.d("AppDatabase", "restoreDB: Job done.")
                }
            } else {
                result = false
                Log.e(
                    "AppDatabase",
                    "Database folder couldn't be deleted. Restore operation can't continue."
                )
            }
        } else {
            Log.e("AppDatabase", "Database backup couldn't be done.")
        }
        return result
    }

    /**
     * Uses the same copy as restoreUserBackup, but the sources sit directly in cacheDir instead of
     * its userBackup folder. No backup or delete step runs first, and only the close of an open
     * singleton comes before the copy.
     */
    @Throws(IOException::class)
    fun rollbackDatabase(): Boolean {
        val myAppContext = appContext
        var result = false
        if (AppDatabase.instance != null) {
            val dl = AppDatabase.getInstance(myAppContext)
            dl?.close()
            AppDatabase.instance = null
        }
        val cache = myAppContext
        var srcPath = cache.cacheDir.canonicalPath
        val src_db = File(srcPath, "CDTDatabase.db")
        val src_shm = File(src_db.parent, "CDTDatabase.db-shm")
        val src_wal = File(src_db.parent, "CDTDatabase.db-wal")
        val destDbPath = cache.applicationInfo.dataDir + "/databases"
        srcPath = destDbPath
        val dest_db = File(srcPath, "CDTDatabase.db")
        val dest_shm = File(dest_db.parent, "CDTDatabase.db-shm")
        val dest_wal = File(dest_db.parent, "CDTDatabase.db-wal")
        try {
            val fu = FileUtils()
            fu.copyFile(src_db, dest_db)
            if (src_shm.exists()) fu.copyFile(src_shm, dest_shm)
            if (src_wal.exists()) fu.copyFile(src_wal, dest_wal)
            result = true
        } catch (e: Exception) {
            result = false
            Log.e("AppDatabase", "Error performing rollbackDB method.", e)
        }
        if (result) Log.d("AppDatabase", "rollbackDB: Job done.")
        return result
    }

    /**
     * Clears any earlier user backup and resolves the URI to a File whose name is used for the
     * staged copy. It then writes the URI's content under that name, unzips the first zip found in
     * the folder into the same folder, and returns whether CDTDatabase.db now exists there.
     */
    @Throws(IOException::class)
    fun saveUserBackup(userBackupUri: Uri): Boolean {
        val ac = appContext
        AppDatabase.deleteUserBackup(ac)
        val backupPath = ac.cacheDir.canonicalPath + "/userBackup"
        val backup = File(backupPath)
        if (!backup.exists()) {
            backup.mkdir()
        }
        val contentResolver = ac.contentResolver
        var isVirtualFile = false
        val fu = FileUtils()
        var file: File? = null
        if (DocumentsContract.isDocumentUri(ac, userBackupUri)) {
            val cursor = contentResolver.query(userBackupUri, arrayOf("flags"), null, null, null)
            // An empty cursor yields flags 0, which counts as not virtual on API 24 and above.
            val flags = if (cursor!!.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            isVirtualFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0
            } else {
                fu.isVirtualFile(userBackupUri)
            }
        }
        // Virtual documents have no usable path, so they are copied into the cache first
        if (isVirtualFile || fu.isVirtualFile(userBackupUri)) {
            val out = fu.copyUriToFile(
                ac,
                userBackupUri,
                ac.cacheDir.canonicalPath + "/userBackup/virtualFiles",
                "tmp_vf.zip",
                "file/*.zip"
            )
            file = if (out != null) File(out.path.replace("/root_path/", "/")) else null
        } else if (userBackupUri.path != null) {
            // The "/root_path/" segment is removed. For example, /root_path/storage/x/backup.zip
            // becomes /storage/x/backup.zip, which gives the name backup.zip.
            val uriPath = userBackupUri.path!!.replace("/root_path/", "/")
            file = File(uriPath)
            // A path that does not exist on disk is reported and then handled like a virtual
            // document, by copying it into the cache.
            if (!file.exists()) {
                ErrorReporter.report(Exception("Trying to restore a non-mapped virtual file: uri.authority = " + userBackupUri.authority))
                val out = fu.copyUriToFile(
                    ac,
                    userBackupUri,
                    ac.cacheDir.canonicalPath + "/userBackup/virtualFiles",
                    "tmp_vf.zip",
                    "file/*.zip"
                )
                file = if (out == null) null else File(out.path.replace("/root_path/", "/"))
            }
        }
        // The content is always read from the URI itself. The resolved File only supplies the
        // name, so backup.zip is written to cacheDir/userBackup/backup.zip.
        val inputStream: InputStream? = contentResolver.openInputStream(userBackupUri)
        // If either the File or the stream is null, nothing is written, but the zip search below
        // still runs on the folder.
        if (file != null && inputStream != null) {
            Log.d("AppDatabase", "saveUserBackup: Preparing to copy userBK files to $backupPath")
            val dbFile = File(backupPath, file.name)
            if (dbFile.exists()) // delete existing database file
                dbFile.delete()
            inputStream.use { input -> FileOutputStream(dbFile).use { outStream -> input.copyTo(outStream) } }
        } else {
            inputStream?.close()
            Log.e("AppDatabase", "saveUserBackup: File is null. Check getFileFromUri method. $file")
        }
        val bkFiles = AppDatabase.getDBZipFiles(ac.cacheDir.canonicalPath + "/userBackup")
        // Only the first zip that getDBZipFiles returns is extracted.
        val zip = bkFiles?.get(0)

        if (zip != null) {
            val targetPath: String = ac.cacheDir.canonicalPath + "/userBackup"
            val unzipFile = zip
            val tf = File(targetPath)
            if (!tf.exists()) {
                tf.mkdir()
            }
            try {
                val fis = FileInputStream(unzipFile)
                ZipInputStream(fis).use { zis ->
                    var ze: ZipEntry? = zis.nextEntry
                    while (ze != null) {
                        if (ze.isDirectory) {
                            val f = File(targetPath, ze.name)
                            val canonicalPath = f.canonicalPath
                            val destinationDirectory = targetPath
                            // An entry whose canonical path does not start with the target folder
                            // stops the unzip with a SecurityException, which the catch below
                            // turns into false.
                            if (!canonicalPath.startsWith(destinationDirectory)) {
                                throw SecurityException("Zip Path Traversal Vulnerability")
                            }
                            if (!f.exists()) {
                                f.mkdir()
                            }
                        } else {
                            // File entries are written flat under targetPath plus the entry name.
                            val fn = targetPath + "/" + ze.name
                            if (!File(fn).canonicalPath.startsWith(targetPath)) {
                                throw SecurityException("Zip Path Traversal Vulnerability")
                            }
                            FileOutputStream(fn).use { fos ->
                                var d = zis.read()
                                while (d != -1) {
                                    fos.write(d)
                                    d = zis.read()
                                }
                                zis.closeEntry()
                            }
                        }
                        ze = zis.nextEntry
                    }
                }
                Log.d("FileUtils", "unzip: Job done.")
            } catch (e: Exception) {
                // A rejected entry or a read error stops the unzip and fails the import, so a
                // partly written database is never restored.
                Log.e("FileUtils", "Error on unzip method.", e)
                return false
            }
        }
        val backupDir = appContext.cacheDir.canonicalPath + "/userBackup"
        val backupFiles: Array<File> = arrayOf(
            File(backupDir, "CDTDatabase.db"),
            File(backupDir, "CDTDatabase.db-shm"),
            File(backupDir, "CDTDatabase.db-wal")
        )
        // Only the main file decides the result. If the chosen file was CDTDatabase.db itself
        // rather than a zip, the copy at 167 already makes this true.
        return backupFiles[0].exists()
    }

}

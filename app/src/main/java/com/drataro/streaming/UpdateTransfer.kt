/*
 * Copies an update package from a stream into a temporary .part file while hashing it, and rejects
 * it unless its byte count and SHA-256 match the release. It then renames the file to .apk and
 * passes it to a caller-supplied archive check. Failures are raised as UpdateTransferException
 * with a problem category, and updateFailureMessage turns any exception into text for the user.
 */
package com.drataro.streaming

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Locale

/**
 * SocketTimeoutException is an IOException, so it must be tested first or timeouts would show the
 * network message.
 */
fun updateFailureMessage(error: Exception): String = when (error) {
    is UpdateTransferException -> error.problem.explanation
    is SocketTimeoutException -> UpdateProblem.TIMEOUT.explanation
    is IOException -> UpdateProblem.NETWORK.explanation
    else -> "Não foi possível preparar a atualização. Nenhuma instalação foi iniciada. Tente novamente pela página Download."
}

/**
 * Returns the verified APK or throws; an exception from active, which runs before every read,
 * aborts the transfer and removes both files.
 */
fun stageVerifiedApk(
    release: AppRelease,
    directory: File,
    input: InputStream,
    active: () -> Unit = {},
    progress: (Long) -> Unit = {},
    verifyArchive: (File) -> Unit
): File {
    if (!directory.isDirectory && !directory.mkdirs()) throw UpdateTransferException(UpdateProblem.STORAGE)

    val temporary = try {
        File.createTempFile("drataro-update-${release.versionCode}-", ".part", directory)
    } catch (error: IOException) {
        throw UpdateTransferException(UpdateProblem.STORAGE, error)
    }
    // The unique temp name gives a unique APK name, e.g. drataro-update-42-123.part becomes
    // drataro-update-42-123.apk.
    val destination = File(directory, temporary.name.removeSuffix(".part") + ".apk")

    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var downloadedBytes = 0L
        var lastProgressAt = 0L
        val stream = try {
            temporary.outputStream().buffered(DISK_BUFFER_SIZE)
        } catch (error: IOException) {
            throw UpdateTransferException(UpdateProblem.STORAGE, error)
        }
        stream.use { output ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                active()
                val count = input.read(buffer)
                if (count < 0) break
                if (count == 0) continue
                downloadedBytes += count
                // Checked per chunk, so an oversized stream fails before the extra bytes are
                // written; with release.bytes 1000, a total reaching 1024 stops here.
                if (downloadedBytes > release.bytes) throw UpdateTransferException(UpdateProblem.INCOMPLETE)
                digest.update(buffer, 0, count)
                try {
                    output.write(buffer, 0, count)
                } catch (error: IOException) {
                    throw UpdateTransferException(UpdateProblem.STORAGE, error)
                }
                val now = System.nanoTime()
                // Limits progress callbacks to one per 200 ms; the call after the loop still
                // delivers the final total.
                if (now - lastProgressAt >= PROGRESS_INTERVAL_NANOS) {
                    progress(downloadedBytes)
                    lastProgressAt = now
                }
            }
        }
        progress(downloadedBytes)
        if (downloadedBytes != release.bytes) {
            throw UpdateTransferException(UpdateProblem.INCOMPLETE)
        }
        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
        // The expected hash is lowercased to match the lowercase hex built above, so an uppercase
        // release hash still matches.
        if (checksum != release.sha256.lowercase(Locale.ROOT)) throw UpdateTransferException(UpdateProblem.CHECKSUM)
        if (!temporary.renameTo(destination)) throw UpdateTransferException(UpdateProblem.STORAGE)
        verifyArchive(destination)
        temporary.delete()
        return destination
    } catch (error: Exception) {
        // Any failure, including one from verifyArchive after the rename, deletes the APK so no
        // unverified file is left.
        destination.delete()
        throw error
    } finally {
        temporary.delete()
    }
}

private const val BUFFER_SIZE = 64 * 1024
private const val DISK_BUFFER_SIZE = 256 * 1024
private const val PROGRESS_INTERVAL_NANOS = 200_000_000L

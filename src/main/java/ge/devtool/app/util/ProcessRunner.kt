package ge.devtool.app.util

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration

/** Starts host tools with a PATH that also covers the usual Homebrew and /usr/local folders. */
object ProcessRunner {
    class Result(val exitCode: Int, val output: String, val errorOutput: String) {
        val isSuccess: Boolean get() = exitCode == 0
        val combinedOutput: String get() = output + errorOutput
    }

    fun searchPath(): String =
        ((System.getenv("PATH") ?: "").split(File.pathSeparator) + listOf("/usr/local/bin", "/opt/homebrew/bin"))
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(File.pathSeparator)

    /** The first executable named [name] on [searchPath], else [name] itself. */
    fun resolveCommand(name: String): String =
        searchPath().split(File.pathSeparator)
            .map { File(it, name) }
            .firstOrNull { it.isFile && it.canExecute() }
            ?.path ?: name

    fun prepare(builder: ProcessBuilder): ProcessBuilder =
        builder.apply { environment()["PATH"] = searchPath() }

    /** Runs [cmd] to its end; a run still going after [timeout] is killed and fails. */
    fun runBlocking(cmd: List<String>, cwd: File?, timeout: Duration, redirectErrorStream: Boolean): Result {
        val process = prepare(ProcessBuilder(cmd).directory(cwd).redirectErrorStream(redirectErrorStream)).start()
        process.outputStream.close()
        val output = StringBuilder()
        val errorOutput = StringBuilder()
        val readers = listOf(
            drain(process.inputStream, output),
            drain(process.errorStream, errorOutput),
        )
        if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly().waitFor()
            readers.forEach { it.join() }
            return Result(-1, output.toString(), "$errorOutput\n${cmd.first()} timed out after $timeout")
        }
        readers.forEach { it.join() }
        return Result(process.exitValue(), output.toString(), errorOutput.toString())
    }

    /** Starts [args] and hands each line of its merged output to [onLine] on a daemon thread. */
    fun runStreaming(args: List<String>, onLine: (String) -> Unit): Process {
        val process = prepare(ProcessBuilder(args).redirectErrorStream(true)).start()
        thread(isDaemon = true, name = "process-output-${process.pid()}") {
            process.inputStream.bufferedReader().forEachLine(onLine)
        }
        return process
    }

    private fun drain(stream: InputStream, into: StringBuilder): Thread =
        thread(isDaemon = true) { into.append(stream.bufferedReader().readText()) }
}

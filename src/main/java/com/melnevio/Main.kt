/*
 * Starts the desktop app: it sets the macOS appearance, installs Sentry error reporting, logs OS
 * and Java details, removes leftover cookie files, then sets the Swing look and feel and launches
 * the Compose application. Any throwable that escapes startup is sent to Sentry, written with its
 * stack trace to svd-error.log in the home directory and shown in an error dialog. Native folder
 * picking and folder opening are also provided for the desktop UI.
 */
package com.melnevio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.melnevio.data.CookieArgs
import com.melnevio.data.DebugLog
import com.melnevio.data.YtDlpDownloader
import com.melnevio.ui.loadBundledFonts
import com.melnevio.version.VersionCheckResult
import com.melnevio.version.VersionService
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.UIManager
import kotlinx.coroutines.launch

// Read from the svd.sentry.dsn setting; empty when unset, which turns Sentry off.
private val SENTRY_DSN = System.getProperty("svd.sentry.dsn") ?: ""

fun main() {
    val os = System.getProperty("os.name").lowercase()

    // Follow the OS light/dark appearance on macOS.
    if (os.contains("mac")) {
        // The value "system" lets AWT windows follow the OS light or dark mode, so it has to be
        // set before any window is created.
        System.setProperty("apple.awt.application.appearance", "system")
    }

    // Install the Sentry crash-reporting handler first so it catches any init failure below.
    initSentry()

    // Written after Sentry is set up, so the OS and Java versions appear in the debug log for
    // every run.
    DebugLog.log(
        "App",
        "SVD ${VersionService.CURRENT_VERSION} starting. os=${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
            "java=${System.getProperty("java.version")}",
    )
    DebugLog.log("App", "Debug log path: ${DebugLog.path}")

    // Remove cookie files left over from earlier runs
    CookieArgs.cleanupLeftovers()

    // The log path is resolved before the try block so the catch block can write to it.
    val errorLog = File(System.getProperty("user.home"), "svd-error.log")
    try {
        try {
            // A failure here is ignored, so the app still starts with the default look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (_: Exception) {
        }

        // Compose's application call blocks until the application exits, so the catch below also
        // covers failures after the first window appears.
        startApplication()

    } catch (e: Throwable) {
        // The event is reported before the log file is written, so it reaches Sentry even if
        // writeText throws.
        Sentry.captureException(e)
        val sw = StringWriter()
        e.printStackTrace(PrintWriter(sw))

        val errorMessage = "SVD Startup Error:\n${e.message}\n\nStack trace:\n$sw"
        errorLog.writeText(errorMessage)

        // Show error dialog AFTER writing the log file
        JOptionPane.showMessageDialog(
            null,
            "SVD failed to start.\nError log saved to: ${errorLog.absolutePath}\n\nError: ${e.message}",
            "SVD Error",
            JOptionPane.ERROR_MESSAGE
        )
    }
}

private fun initSentry() {
    // Uncaught exceptions on every thread are reported, beyond the ones caught in main, and
    // Sentry's own diagnostics are limited to WARNING and above.
    Sentry.init { options ->
        options.dsn = SENTRY_DSN
        // "development" when run with app.resources.dir set, otherwise "production".
        options.environment = if (System.getProperty("app.resources.dir") != null) "development" else "production"
        options.release = "svd@${VersionService.CURRENT_VERSION}"
        options.isEnableUncaughtExceptionHandler = true
        options.setDiagnosticLevel(SentryLevel.WARNING)
        // Returning null drops the event. Otherwise each event gets OS and Java tags, and
        // "unknown" is used when a property is missing.
        options.setBeforeSend { event, _ ->
            // Drop events coming from the developer's own OS account.
            if (System.getProperty("user.name")?.lowercase() == "devuser") return@setBeforeSend null

            // Tag the OS so crashes from macOS vs Windows vs Linux are distinguishable.
            event.setTag("os.name", System.getProperty("os.name") ?: "unknown")
            event.setTag("os.version", System.getProperty("os.version") ?: "unknown")
            event.setTag("java.version", System.getProperty("java.version") ?: "unknown")
            event
        }
    }
}

private fun startApplication() = application {
    Main()
}

/**
 * The SVD window: the update notice, when there is one, above the download form. A forced update
 * keeps the form closed; closing the window stops a running job and ends the program.
 */
@Composable
private fun ApplicationScope.Main() {
    val downloader = remember { YtDlpDownloader() }
    val versionService = remember { VersionService() }
    val scope = rememberCoroutineScope()
    var url by remember { mutableStateOf("") }
    var fileName by remember { mutableStateOf("") }
    var impersonate by remember { mutableStateOf(false) }
    var folder by remember { mutableStateOf(File(System.getProperty("user.home"), "Downloads").path) }
    var running by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var update by remember { mutableStateOf<VersionCheckResult?>(null) }
    var progress by remember { mutableStateOf<Float?>(null) }

    LaunchedEffect(Unit) {
        val result = versionService.checkForUpdate(Locale.getDefault().language)
        if (!result.success) DebugLog.log("Update", "Update check failed: ${result.error}")
        else if (result.updateAvailable) update = result
    }

    Window(onCloseRequest = { downloader.stop(); exitApplication() }, title = "SVD ${VersionService.CURRENT_VERSION}") {
        MaterialTheme(typography = Typography(defaultFontFamily = svdFonts)) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    update?.versionInfo?.let { info ->
                        Text("SVD ${info.latestVersion} is available", style = MaterialTheme.typography.h6)
                        Text(info.releaseNotes)
                        val fraction = progress
                        if (fraction != null) {
                            LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth())
                        } else {
                            Button(onClick = {
                                progress = 0f
                                scope.launch {
                                    val installer = versionService.downloadInstaller(info.installerUrl) { progress = it }
                                    if (installer == null) {
                                        progress = null
                                        status = "The update download failed"
                                    } else try {
                                        Desktop.getDesktop().open(installer)
                                        exitApplication()
                                    } catch (e: Exception) {
                                        status = "Could not open the installer ${installer.path}: ${e.message}"
                                    }
                                }
                            }) { Text("Update") }
                        }
                    }
                    val formOpen = update?.forceUpdate != true
                    val editable = formOpen && !running
                    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), editable,
                        label = { Text("URL") }, singleLine = true)
                    OutlinedTextField(fileName, { fileName = it }, Modifier.fillMaxWidth(), editable,
                        label = { Text("File name (optional)") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(impersonate, { impersonate = it }, enabled = editable)
                        Text("Impersonate browser")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(folder, Modifier.weight(1f))
                        Button(onClick = { selectFolder(folder, "Download folder")?.let { folder = it } }, enabled = editable) {
                            Text("Choose…")
                        }
                        Button(onClick = { openFolder(folder) }) { Text("Open") }
                    }
                    Button(onClick = {
                        if (running) {
                            downloader.stop()
                        } else {
                            running = true
                            status = "Starting…"
                            scope.launch {
                                status = try {
                                    downloader.download(url.trim(), File(folder), fileName.trim(), impersonate) { status = it }
                                } catch (e: Exception) {
                                    "Error: ${e.message}"
                                }
                                running = false
                            }
                        }
                    }, enabled = formOpen) { Text(if (running) "Stop" else "Download") }
                    Text(status)
                }
            }
        }
    }
}

/**
 * Bundled UI fonts, loaded lazily on first use.
 */
private val svdFonts by lazy { loadBundledFonts() }

/**
 * Returns an absolute folder path, or null when the dialog is cancelled. macOS uses the native
 * FileDialog and other systems use JFileChooser.
 */
private fun selectFolder(currentDir: String, title: String): String? {
    val os = System.getProperty("os.name").lowercase()
    
    return if (os.contains("mac")) {
        // macOS: Use AWT FileDialog in directory-selection mode
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        // The property set above switches the native dialog to folder selection. The dialog is
        // modal, so showing it blocks until it closes, and the property is then reset so later
        // file dialogs pick files again.
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
        dialog.directory = currentDir
        dialog.isVisible = true
        
        // Reset property
        System.setProperty("apple.awt.fileDialogForDirectories", "false")
        
        // Return the selected directory
        if (dialog.directory != null && dialog.file != null) {
            // User selected something (directory or file within directory)
            File(dialog.directory, dialog.file).absolutePath
        } else if (dialog.directory != null) {
            // Only a directory came back, so it is returned as it stands.
            dialog.directory
        } else {
            null
        }
    } else {
        // Windows/Linux: Use JFileChooser with directory-only mode
        val chooser = JFileChooser(currentDir)
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = title
        
        // Cancel or close returns null. Only APPROVE_OPTION yields a path.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile.absolutePath
        } else {
            null
        }
    }
}

/**
 * Does nothing when the path is missing or is not a directory. Errors from Desktop, such as an
 * unsupported platform, are printed and swallowed.
 */
private fun openFolder(path: String) {
    try {
        val file = File(path)
        if (file.exists() && file.isDirectory) {
            val desktop = Desktop.getDesktop()
            desktop.open(file)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

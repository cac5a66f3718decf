/*
 * Starts the desktop app: it sets the macOS appearance, installs Sentry error reporting, logs OS
 * and Java details, removes leftover cookie files, then sets the Swing look and feel and launches
 * the Compose application. Any throwable that escapes startup is sent to Sentry, written with its
 * stack trace to svd-error.log in the home directory and shown in an error dialog. Native folder
 * picking and folder opening are also provided for the desktop UI.
 */
package com.melnevio

import androidx.compose.ui.window.application
import com.melnevio.data.CookieArgs
import com.melnevio.data.DebugLog
import com.melnevio.ui.loadBundledFonts
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.UIManager

private const val SENTRY_DSN = "YOUR_SENTRY_DSN"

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
        "SVD 3.0.29 starting. os=${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
            "java=${System.getProperty("java.version")}",
    )
    DebugLog.log("App", "Debug log path: ${DebugLog.path}")

    // Remove cookie files left over from earlier runs
    CookieArgs.cleanupLeftovers()

    // The log path is resolved before the try block so the catch block can write to it.
    val errorLog = java.io.File(System.getProperty("user.home"), "svd-error.log")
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
        options.release = "svd@3.0.29"
        options.isEnableUncaughtExceptionHandler = true
        options.diagnosticLevel = SentryLevel.WARNING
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

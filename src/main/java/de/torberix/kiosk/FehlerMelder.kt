package de.torberix.kiosk

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Faengt nicht abgefangene Fehler ab und merkt sie sich in einer Datei fuer
 * den naechsten Start. Der Fehler wird danach an den vorherigen Handler
 * weitergereicht, die App stuerzt also wie gewohnt ab.
 */
object FehlerMelder {

    private const val DATEI = "letzter_fehler.txt"

    /** Richtet den Handler fuer nicht abgefangene Fehler aller Threads ein. */
    fun einrichten(context: Context) {
        // The application context is captured so the handler holds no reference to a short-lived
        // context such as an activity.
        val app = context.applicationContext
        val vorheriger = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, fehler ->
            try {
                val schreiber = StringWriter()
                fehler.printStackTrace(PrintWriter(schreiber))
                merke(app, schreiber.toString())
            } catch (e: Exception) {
                // Schlimmstenfalls fehlt dieser eine Eintrag.
            }
            // The previous handler still runs after the file is written, so the normal crash
            // behaviour stays the same; with no previous handler the error ends here.
            vorheriger?.uncaughtException(thread, fehler)
        }
    }

    /** Legt den Fehlertext ab (ueberschreibt einen aelteren, ungesehenen). */
    fun merke(context: Context, text: String) {
        try {
            // MODE_PRIVATE truncates the file, so only the most recent error is kept and an
            // earlier unread one is lost.
            context.openFileOutput(DATEI, Context.MODE_PRIVATE).use {
                it.write(text.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {}
    }

    /** Gibt einen gemerkten Fehler zurueck UND loescht ihn (null = keiner). */
    fun holeUndLoesche(context: Context): String? {
        return try {
            val text = context.openFileInput(DATEI).bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The file is deleted right after reading, so each stored error is returned at most
            // once.
            context.deleteFile(DATEI)
            // Blank content counts as no error, and a missing file ends in the catch, also
            // returning null.
            if (text.isNotBlank()) text else null
        } catch (e: Exception) {
            null
        }
    }
}

/*
 * Stores a parents' PIN on the device and shows the dialogs that set or ask for it. setzen stores
 * only the hex SHA-256 of a fixed prefix plus the trimmed PIN in shared preferences, and pruefen
 * hashes the input the same way and compares the two strings. festlegenDialog checks two entries
 * before calling setzen, and abfragenDialog calls pruefen on each press of its positive button.
 * Both dialogs run their callback only on success.
 */
package de.torberix.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest

/**
 * Eltern-PIN für den Ausstieg aus dem Kiosk
 * (Öffner: 5× schnell die obere rechte Ecke).
 *
 * Eltern-PIN setzen/ändern/prüfen — geräteseitig, als SHA-256-Hash gespeichert.
 * Robust: jeder Dialog-Start ist in try/catch (kein App-Absturz).
 */
object ElternPin {

    /**
     * GeraeteVerwaltung and the setup activity use the same preferences file name, so all kiosk
     * state lives in one file.
     */
    private const val PREFS = "torberix_kiosk"
    private const val SCHLUESSEL = "eltern_pin_hash"
    private const val MINDESTLAENGE = 4

    fun istGesetzt(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SCHLUESSEL, null) != null

    fun setzen(ctx: Context, pin: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(SCHLUESSEL, hash(pin)).apply()
    }

    fun pruefen(ctx: Context, pin: String): Boolean {
        // With no hash stored, every input is rejected here, whereas abfragenDialog skips the
        // check entirely in that case.
        val gespeichert = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(SCHLUESSEL, null) ?: return false
        return gespeichert == hash(pin)
    }

    private fun hash(pin: String): String {
        // Trimming happens inside the hash, so " 1234 " and "1234" give the same value both when
        // saving and when checking.
        val bytes = MessageDigest.getInstance("SHA-256").digest("torberix-kiosk|${pin.trim()}".toByteArray())
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string that is compared as plain text.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun pinFeld(ctx: Context, hinweis: String): EditText = EditText(ctx).apply {
        this.hint = hinweis
        // This gives a numeric keyboard with masked input; MINDESTLAENGE is checked only as a
        // length.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        textSize = 22f
    }

    /** Dialog zum Festlegen/Ändern. Ruft danach nur bei Erfolg auf. */
    fun festlegenDialog(activity: Activity, abbrechbar: Boolean = false, danach: () -> Unit) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val info = TextView(activity).apply {
            text = "Mit dieser PIN kommen Eltern aus dem Kiosk heraus (5× schnell in die obere rechte Ecke tippen). Mindestens ${MINDESTLAENGE} Ziffern."
            textSize = 15f
        }
        val eins = pinFeld(activity, "PIN")
        val zwei = pinFeld(activity, "PIN wiederholen")
        box.addView(info); box.addView(eins); box.addView(zwei)

        val builder = AlertDialog.Builder(activity)
            .setTitle(if (istGesetzt(activity)) "Eltern-PIN ändern" else "Eltern-PIN festlegen")
            .setView(box)
            .setCancelable(abbrechbar)
            .setPositiveButton("Speichern", null)
        // With no cancel button and setCancelable(false), the dialog can only be left by saving a
        // valid PIN.
        if (abbrechbar) builder.setNegativeButton("Abbrechen", null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            // getButton returns the button only after show, so the handler is attached here. A
            // failed check only shows a toast and leaves the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val a = eins.text.toString().trim()
                val b = zwei.text.toString().trim()
                when {
                    // The check uses the trimmed first entry, so for example "123" is refused
                    // before the two entries are compared.
                    a.length < MINDESTLAENGE ->
                        Toast.makeText(activity, "Mindestens $MINDESTLAENGE Ziffern.", Toast.LENGTH_SHORT).show()
                    a != b ->
                        Toast.makeText(activity, "Die beiden Eingaben sind verschieden.", Toast.LENGTH_SHORT).show()
                    else -> {
                        setzen(activity, a)
                        dialog.dismiss()
                        Toast.makeText(activity, "Eltern-PIN gespeichert.", Toast.LENGTH_SHORT).show()
                        danach()
                    }
                }
            }
        }
        // If show throws, the dialog never appears and danach is never called.
        try { dialog.show() } catch (e: Exception) { }
    }

    /** PIN abfragen; ruft danach nur bei richtiger PIN auf. Ohne gesetzte PIN sofort OK. */
    fun abfragenDialog(activity: Activity, danach: () -> Unit) {
        // With no PIN set, the callback runs at once and synchronously, and no dialog is built.
        if (!istGesetzt(activity)) { danach(); return }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
        }
        val feld = pinFeld(activity, "Eltern-PIN")
        box.addView(feld)
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Eltern-PIN")
            .setView(box)
            .setPositiveButton("Weiter", null)
            .setNegativeButton("Abbrechen", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (pruefen(activity, feld.text.toString())) {
                    dialog.dismiss()
                    danach()
                } else {
                    // A wrong PIN clears the field and keeps the dialog open for another try.
                    feld.setText("")
                    Toast.makeText(activity, "Falsche PIN.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        try { dialog.show() } catch (e: Exception) { }
    }
}

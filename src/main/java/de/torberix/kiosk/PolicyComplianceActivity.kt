package de.torberix.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Policy-Compliance-Schritt beim Provisioning. Wendet die Kiosk-Richtlinien an,
 * lässt danach die Eltern-PIN festlegen und startet anschließend die StartActivity.
 */
class PolicyComplianceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Einfacher Hinweisbildschirm während der Einrichtung.
        setContentView(TextView(this).apply {
            text = "TorbeRix Kiosk wird eingerichtet …"
            setTextColor(Color.WHITE)
            textSize = 22f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1e1e2e"))
        })
        GeraeteVerwaltung.richtlinienAnwenden(this)
        // PIN-Dialog leicht verzögert zeigen.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                ElternPin.festlegenDialog(this, false) { fertig() }
            }
        }, 400)
    }

    private fun fertig() {
        // Einrichtung als erledigt merken und direkt in den Kiosk-Start wechseln.
        getSharedPreferences("torberix_kiosk", MODE_PRIVATE).edit().putBoolean("einrichtung_erledigt", true).apply()
        setResult(Activity.RESULT_OK)
        try {
            startActivity(Intent(this, StartActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            })
        } catch (e: Exception) { }
        finish()
    }
}

package de.torberix.kiosk

import android.app.admin.DeviceAdminReceiver

/** Geräteadministrator-Empfänger; GeraeteVerwaltung setzt über ihn die Kiosk-Richtlinien. */
class KioskAdmin : DeviceAdminReceiver()

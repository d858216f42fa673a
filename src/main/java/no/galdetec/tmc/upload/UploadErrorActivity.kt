/*
 * Shows an upload error message and offers a button that leads back to MainActivity.
 */
package no.galdetec.tmc.upload

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import no.galdetec.tmc.MainActivity
import no.galdetec.tmc.R

class UploadErrorActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_error_activity)
        val messageView = findViewById<TextView>(R.id.uploadErrorMessage)
        val errorText = intent.getStringExtra("errorMessage")
        // The text comes from the "errorMessage" extra; when that extra is absent, a stock
        // missing-info string is shown instead.
        messageView.text = errorText ?: getString(R.string.tmc_upload_notif_missing_info)


        val button = findViewById<Button>(R.id.uploadErrorBackButton)
        button.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP reuses an existing MainActivity and removes the activities above it,
                // and finish() also closes this screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
        }
    }
}

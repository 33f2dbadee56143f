/*
 * Builds a text report from the environment, the sent and pending device data and any saved log
 * files, then sends it to Crashlytics before the exception itself.
 */
package com.ralnotor.troposphere.utils

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.ralnotor.troposphere.BaseApp

class FabricErrorProvider {
    companion object {
        @JvmStatic
        fun sendException(e: Exception) {
            // With no app yet there is no data manager; the report then goes without its data.
            val dataManager = DeviceDataManager.getInstance()
            val message = StringBuilder()

            val sentData = dataManager?.getSent()

            val environment = Environment.env
            // Each section is added only when its data exists and, for the two data lists, is
            // non-empty; an empty report is still sent.
            if (environment != null) {
                message.append("#ENV: \n").append(environment.toString()).append("\n\n")
            }

            if (sentData != null && !sentData.isEmpty()) {
                message.append("#SENT: \n").append(sentData.toString()).append("\n\n")
            }

            val dataToSend = dataManager?.getToSend()
            if (dataToSend != null && !dataToSend.isEmpty()) {
                message.append("#TO_SEND: \n").append(dataToSend.toString()).append("\n\n")
            }

            val context = BaseApp.getInstance() as Context?
            val directory = if (context == null) null else IOUtil.getDocumentDir(context, "logs")
            if (directory != null && directory.exists()) {
                // Every file in the logs directory is read in full and appended under its name; no
                // separator follows its text.
                for (file in directory.listFiles()!!) {
                    val fileText = file.readText()
                    message.append("#LOG FILE: ").append(file.name).append(":\n")
                    message.append(fileText)
                }
            }

            // Logging the text before logException lets Crashlytics attach it to that exception's
            // report.
            Crashlytics.log(message.toString())
            Crashlytics.logException(e)
        }
    }
}

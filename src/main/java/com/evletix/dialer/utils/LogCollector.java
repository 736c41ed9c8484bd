/*
 * collect runs logcat in dump mode and keeps its output lines in mLines. hasForceCloseHappened
 * collects again and scans those lines, and sendLog mails whatever the last collect left behind.
 * sendLog does not collect on its own, so a caller must run collect or hasForceCloseHappened
 * first, or only the preface is sent. Each instance keeps the pid it was built with, where 0 means
 * the whole log.
 */
package com.evletix.dialer.utils;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the system log, of one process when a process id is given, tells whether it shows a
 * crash of this app, and sends it by e-mail.
 */
public class LogCollector {
    private final Context mContext;
    /**
     * 0 selects the whole log; any other value limits logcat to that process.
     */
    private final int mPid;
    private final List<String> mLines = new ArrayList<String>();

    public LogCollector(Context context, int pid) {
        mContext = context;
        mPid = pid;
    }

    /**
     * Reads the log through logcat; false when the device has no log to give.
     */
    public boolean collect() {
        mLines.clear();
        List<String> command = new ArrayList<String>();
        command.add("logcat");
        // -d dumps the current buffer and exits, so the read loop ends at end of stream instead of
        // waiting for new lines.
        command.add("-d");
        command.add("-v");
        // The time format adds a timestamp to each line.
        command.add("time");
        if (mPid != 0) {
            command.add("--pid=" + mPid);
        }
        try {
            // Merging stderr into stdout means logcat's own error messages also end up in mLines.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null;) {
                mLines.add(line);
            }
            reader.close();
        } catch (IOException e) {
            // If logcat cannot be started or read, any lines read so far stay in mLines, but false
            // is returned.
            return false;
        }
        // Empty output counts as failure.
        return !mLines.isEmpty();
    }

    /**
     * True when the log holds a fatal exception of this app's process.
     */
    public boolean hasForceCloseHappened() {
        // Each call runs logcat again and replaces the lines from any earlier collect.
        if (!collect()) {
            return false;
        }
        for (String line : mLines) {
            // Either marker is enough: any fatal exception in the collected log matches, and so
            // does any line naming this package's process.
            if (line.contains("FATAL EXCEPTION") || line.contains("Process: " + mContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The signing certificate this build should carry is not part of this source, so no
     * certificate passes.
     */
    public boolean checkCert() {
        return false;
    }

    public void sendLog(String email, String subject, String preface) {
        // The preface comes first, followed by each log line on its own line.
        StringBuilder text = new StringBuilder(preface);
        for (String line : mLines) {
            text.append('\n').append(line);
        }
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        mContext.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

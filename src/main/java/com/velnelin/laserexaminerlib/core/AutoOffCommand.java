/*
 * Reads the device's auto-off timer over the shared streams. getAutoOffSeconds sends GET_AUTO_OFF
 * and, when executeCommand reports success, returns the remaining time from the two counters that
 * readBytes parsed from the reply. The counters stay as instance state between the two steps, so
 * one instance should serve one request at a time.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AutoOffCommand extends Command {

    private int currentTime, totalTime;

    AutoOffCommand(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
    }

    CommandOutput<Integer> getAutoOffSeconds() {
        if (executeCommand(null, CommandEnum.GET_AUTO_OFF)) {
            // Remaining time is total minus elapsed. For example a current value of 120 and a
            // total of 600 give 480. It can be negative if the reply has current greater than
            // total.
            int seconds = totalTime - currentTime;
            return new CommandOutput<>(true, seconds);
        } else
            return new CommandOutput<>();
    }

    @Override
    protected boolean readBytes() {
        boolean read = true;
        byte[] bytes = new byte[3000];

        try {
            receiveBytes(bytes, 1000);
        } catch (IOException | InterruptedException e) {
            read = false;
        }

        if (read) {
            byte[] response = getResponse(bytes);
            // The reply needs at least 8 bytes, two 32-bit values at offsets 0 and 4. A shorter or
            // missing response leaves the old counters untouched and reports failure.
            if (response != null && response.length >= 8) {
                currentTime = CommunicationUtils.read32(response, 0);
                totalTime = CommunicationUtils.read32(response, 4);
                return true;
            }
        }

        return false;
    }
}

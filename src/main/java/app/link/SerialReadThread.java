/*
 * Background reader for SerialPortDriver: while the driver's running flag is set, it reads serial
 * bytes in small chunks and passes each chunk to the driver's FrameParser.
 */
package app.link;

import com.hoho.android.usbserial.driver.SerialTimeoutException;

public final class SerialReadThread extends Thread {

    public final SerialPortDriver driver;
    public final byte[] buffer = new byte[64];

    public SerialReadThread(SerialPortDriver driver) {
        this.driver = driver;
    }

    @Override
    public void run() {
        super.run();
        final SerialPortDriver driver = this.driver;

        while (true) {
            if (!driver.running) {
                return;
            }

            try {
                // The 2 ms timeout keeps each read short, so running is checked again soon. Each
                // chunk is copied out because buffer is reused by the next read. Errors are
                // ignored and the loop keeps going.
                int len = driver.serialPort.read(buffer, 2);
                if (len > 0) {
                    byte[] buff = new byte[len];
                    System.arraycopy(buffer, 0, buff, 0, len);
                    driver.parser.feed(buff);
                }
            } catch (SerialTimeoutException e) {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * One thread class with three jobs, chosen by mode. Mode 0 is SerialPortDriver's writer: it drains
 * writeQueue to the port until running is cleared. Mode 1 loops over a FrameQueue, dispatching
 * each pending frame once its timestamp has passed and putting back any that are not due. Any
 * other mode reads a version string from a web page and, when it is newer than the installed
 * version, asks the MainActivity passed as target to show it. Each branch casts target, so target
 * must have the type its mode expects.
 */
package app.link;

import android.content.pm.PackageInfo;
import android.util.Log;

import app.util.FrameQueue;
import app.util.PendingFrame;
import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.talberex.app.activity.DisplayUpdater;
import com.talberex.app.activity.MainActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public final class TaskThread extends Thread {

    public final int mode;
    public final Object target;


    public TaskThread(Object target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        Object target = this.target;
        switch (mode) {
            case 0: {
                super.run();
                byte[] data;
                // This loop only exits through return, so control never falls through into case 1.
                while (true) {
                    SerialPortDriver driver = (SerialPortDriver) target;
                    if (!driver.running) {
                        return;
                    }
                    try {
                        // take blocks until a frame arrives. When close interrupts this thread,
                        // take throws InterruptedException, the catch below logs it, and the next
                        // pass sees running false and returns.
                        data = driver.writeQueue.take().raw;
                        driver.serialPort.write(data, 10);
                    } catch (SerialTimeoutException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            case 1: {
                super.run();
                while (true) {
                    // The frame is taken and put back under the FrameQueue's lock, which
                    // FrameQueue.remove takes too, so a removal never misses the frame held here.
                    synchronized (target) {
                        try {
                            // poll waits at most 10 ms, so on an empty queue the lock is held for
                            // no more than about that long on each pass.
                            PendingFrame pendingFrame = (PendingFrame) (((ArrayBlockingQueue) ((FrameQueue) target).queue)).poll(10, TimeUnit.MILLISECONDS);
                            // A frame with no callback has already been removed by poll and is not
                            // put back, so it is dropped.
                            if (pendingFrame != null && pendingFrame.callback != null) {
                                // timestamp is an absolute due time in milliseconds. A frame that
                                // is not yet due goes to the tail of the queue, so frames behind
                                // it are still checked.
                                if (System.currentTimeMillis() >= pendingFrame.timestamp) {
                                    pendingFrame.callback.dispatch(pendingFrame.frame);
                                    ConcurrentLinkedQueue<Object> readQueue = BufferPool.readQueue;
                                    // Dispatched frames are kept for reuse, up to 200 entries;
                                    // past that they are just released.
                                    if (readQueue.size() < 200) {
                                        readQueue.offer(pendingFrame);
                                    }
                                } else {
                                    // not due yet, queue it again
                                    (((ArrayBlockingQueue) ((FrameQueue) target).queue)).put(pendingFrame);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Lets a waiting FrameQueue.remove take the lock.
                    Thread.yield();
                }
            }
            default: {
                super.run();
                try {
                    final String VERSION_URL = "https://vendor.example/blog/171.html";
                    Element element = Jsoup.connect(VERSION_URL).get().getElementById("last_version");

                    if (element != null) {
                        String remoteVersionCode = element.text();
                        MainActivity context = (MainActivity) target;
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                        String currentVersionCode = packageInfo.versionName;
                        if (null == currentVersionCode) {
                            throw new IllegalArgumentException("Version can not be null");
                        }
                        // Both versions must be dot-separated digit groups, such as 1.2.10. A
                        // value like 1.2-beta throws here, and the catch below only logs it.
                        if (!currentVersionCode.matches("[0-9]+(\\.[0-9]+)*")) {
                            throw new IllegalArgumentException("Invalid version format");
                        }

                        if (null == remoteVersionCode) {
                            throw new IllegalArgumentException("Version can not be null");
                        }
                        if (!remoteVersionCode.matches("[0-9]+(\\.[0-9]+)*")) {
                            throw new IllegalArgumentException("Invalid version format");
                        }

                        String[] parts1 = currentVersionCode.split("\\.");
                        String[] parts2 = remoteVersionCode.split("\\.");

                        // The shorter version is padded with zeros: installed 1.2 against remote
                        // 1.2.1 compares 1=1, then 2=2, then 0<1, so the update is shown. Parts
                        // are compared as numbers, so 1.10 counts as newer than 1.9.
                        int length = Math.max(parts1.length, parts2.length);
                        for (int i = 0; i < length; ++i) {
                            int v1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                            int v2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
                            if (v1 < v2) {
                                // a newer version is available
                                context.runOnUiThread(new DisplayUpdater(4, this, remoteVersionCode));
                                return;
                            }
                            if (v1 > v2) {
                                // The installed version is newer, so nothing is shown; equal
                                // versions run through the loop and also show nothing.
                                return;
                            }
                        }

                    } else {
                        Log.e("MainActivity", "未读取到版本号!");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

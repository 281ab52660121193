/*
 * Shows a short toast on the view's context. Kind 0 confirms that a command was sent, and kind 1
 * says an option was sent and asks for a refresh. Other kinds show nothing.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

public final class FeedbackRunnable implements Runnable {
    public final int kind;
    public final View view;

    public FeedbackRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Toast.makeText(view.getContext(), "命令已发送!", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                Toast.makeText(view.getContext(), "选项已发送，请刷新确认!", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}

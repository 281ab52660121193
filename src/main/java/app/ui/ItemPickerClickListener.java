/*
 * Opens a list dialog of a text-selection entry's options and hands the tapped index, with the
 * entry's parameter number, to CommandDialogListener.
 */
package app.ui;

import param.TextSelectionEntry;
import table.ParamEntry;

import android.app.AlertDialog;
import android.view.View;

import com.talberex.qgbftoy.adapter.MyExpandRVAdapter;

public final class ItemPickerClickListener implements View.OnClickListener {
    public final MyExpandRVAdapter adapter;
    public final ParamEntry holder;
    public final TextSelectionEntry info;

    public ItemPickerClickListener(MyExpandRVAdapter adapter, ParamEntry holder,
                                   TextSelectionEntry info) {
        this.adapter = adapter;
        this.holder = holder;
        this.info = info;
    }

    @Override
    public final void onClick(View view) {
        byte param = holder.extPayload[0];
        // split drops trailing empty strings but keeps inner ones, so "a;;b" gives three items
        // with "-" in the middle, keeping list positions equal to option indexes.
        String[] items = info.options.split(";");
        for (int i = 0; i < items.length; i++) {
            if ("".equals(items[i])) items[i] = "-";
        }
        new AlertDialog.Builder(view.getContext())
                .setItems(items, new CommandDialogListener(param, view)).setTitle("请选择").show();
    }
}

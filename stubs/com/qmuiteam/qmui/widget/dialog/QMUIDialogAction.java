// A stand-in for the project's QMUI fork: QMUIDialogAction, one button of a QMUIDialog.
package com.qmuiteam.qmui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public class QMUIDialogAction {
    public interface ActionListener {
        /**
         * index is the action's position in the order the actions were added.
         */
        void onClick(QMUIDialog dialog, int index);
    }

    private final CharSequence text;
    private final ActionListener listener;

    QMUIDialogAction(CharSequence text, ActionListener listener) {
        this.text = text;
        this.listener = listener;
    }

    Button buildButton(Context context, final QMUIDialog dialog, final int index) {
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(dialog, index);
                }
            }
        });
        return button;
    }
}

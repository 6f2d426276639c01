package io.visualised.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class Helper {
    static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

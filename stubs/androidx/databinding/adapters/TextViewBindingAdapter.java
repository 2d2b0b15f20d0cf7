// Stand-in for the AndroidX data-binding adapters (androidx.databinding:databinding-adapters),
// which no registry here serves. Only what the project's generated binding classes call.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        // Null over empty text still calls setText, unlike the real adapter.
        if (!TextUtils.equals(text, view.getText())) {
            view.setText(text);
        }
    }
}

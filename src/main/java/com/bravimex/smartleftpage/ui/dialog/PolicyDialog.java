/*
 * Shows a centered popup with a privacy policy notice and two buttons. It stores the choice under
 * private_policy in the "private" SharedPreferences file and reports the choice to the caller
 * through the content view's tag. The latest popup is kept in a static field so dismiss can close
 * it from elsewhere. textHtmlClick and MyURLSpan turn link spans in a TextView into clicks that
 * open the URL through an ACTION_VIEW intent.
 */
package com.bravimex.smartleftpage.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravimex.smartleftpage.R;

public class PolicyDialog {
    /**
     * Holds the most recently created popup and is overwritten on each show call.
     */
    static private PopupWindow sPopupWindow;

    /**
     * Rebuilds the TextView's current text with each URLSpan replaced by a MyURLSpan over the same
     * range, and enables LinkMovementMethod so the spans receive clicks; text that is not
     * Spannable is left unchanged.
     */
    private static void textHtmlClick(Context context, TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence charSequence = textView.getText();

        if (charSequence instanceof Spannable) {
            int end = charSequence.length();
            Spannable spannable = (Spannable) charSequence;
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(charSequence);
            // Clearing drops the copied spans so the original URLSpans do not sit alongside their
            // replacements; spans of every other type are dropped as well.
            spannableStringBuilder.clearSpans();
            for (URLSpan url : urlSpans) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), context);
                int start = spannable.getSpanStart(url);
                int end1 = spannable.getSpanEnd(url);
                // SPAN_EXCLUSIVE_INCLUSIVE makes the span grow over text inserted at its end but
                // not at its start.
                spannableStringBuilder.setSpan(myURLSpan, start, end1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(spannableStringBuilder);
        }
    }

    public static void show(final Context context, final ViewGroup rootView, final View.OnClickListener clickListener) {
        final PopupWindow popupWindow = new PopupWindow();
        sPopupWindow = popupWindow;
        // rootView is passed only to resolve layout params; false keeps the view out of rootView,
        // since the popup hosts it.
        final View contentView = LayoutInflater.from(context).inflate(R.layout.taboola_private_policy_layout, rootView, false);
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = (TextView) contentView.findViewById(R.id.text);
        textHtmlClick(context, textView);
        // The second string resource takes the anchor markup as a format argument, and the
        // combined HTML is parsed into spanned text; FROM_HTML_MODE_COMPACT requires API level 24
        // or higher.
        textView.setText(Html.fromHtml(context.getString(R.string.taboola_private_policy) + context.getString(R.string.taboola_private_policy2, "<a href=\"https://www.cyratra.com/privacy-policy\">" + "Taboola's Privacy Policy " + "</a>"), Html.FROM_HTML_MODE_COMPACT));

        contentView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("private", Context.MODE_PRIVATE);
                // 1 records acceptance; apply updates the in-memory value at once and writes it to
                // disk asynchronously.
                sharedPreferences.edit().putInt("private_policy", 1).apply();
                if (clickListener != null) {
                    // The tag carries the choice, 1 here and 0 for cancel, and the listener
                    // receives the content view rather than the button.
                    contentView.setTag(1);
                    clickListener.onClick(contentView);
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        contentView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("private", Context.MODE_PRIVATE);
                sharedPreferences.edit().putInt("private_policy", 0).apply();
                if (clickListener != null) {
                    contentView.setTag(0);
                    clickListener.onClick(contentView);
                }
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });

        // A freshly created popup is not showing yet, so this shows it at the center of rootView's
        // window.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
    }

    public static void dismiss() {
        // Does nothing until show has run at least once.
        if (sPopupWindow != null) {
            sPopupWindow.dismiss();
        }
    }

    /**
     * Keeps the URL and a context so a click can start the viewing activity without looking either
     * up again.
     */
    private static class MyURLSpan extends ClickableSpan {
        private String mUrl;
        private Context mContext;

        MyURLSpan(String url, Context context) {
            this.mContext = context;
            this.mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            // The URL is handed to whatever app handles ACTION_VIEW for it, such as a browser for
            // http links.
            Uri uri = Uri.parse(mUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mContext.startActivity(intent);
        }
    }
}

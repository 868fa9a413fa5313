/*
 * Two text helpers: one turns whole seconds into a zero-padded minutes:seconds string, and the
 * other rebuilds a TextView's text so its links stay clickable but show no underline.
 */
package com.sollatra.voicerecorder.utils;

import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

public class TextFormatUtils {

	/**
	 * Example: 125 gives 2 minutes and 5 seconds, so "02:05". Minutes are not capped, so 3725
	 * gives "62:05".
	 */
	public static String formatDuration(int duration){

        int minutes = duration / 60;
        int seconds = duration % 60;

        StringBuilder text = new StringBuilder();
        if (minutes < 10) {
            text.append("0");
        }
        text.append(minutes);
        text.append(":");
        if (seconds < 10) {
            text.append("0");
        }
        text.append(seconds);

        return text.toString();
    }

    public static void stripLinkUnderlines(TextView textView) {
        SpannableString s = new SpannableString(textView.getText());
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Each URLSpan is replaced by an underline-free span over the same start and end.
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new Utils.URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }
}

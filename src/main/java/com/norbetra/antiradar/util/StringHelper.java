/*
 * Builds display text for the UI: mailto URIs with encoded fields, a number and its unit in two
 * sizes, byte counts in MB or GB, locale-independent formatting and plural review counts. All
 * methods are static and keep no state; unit labels and plural forms come from app resources.
 */
package com.norbetra.antiradar.util;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;

import java.util.Locale;

public abstract class StringHelper {
	/**
	 * Each part passes through Uri.encode, so a space, '&' or '?' in the subject or body can't end
	 * a field early or start a new query parameter.
	 */
	public static Uri mailtoUri(String toEmail, String subject, String body) {
		return Uri.parse("mailto:"+
				Uri.encode(toEmail)+"?"+
				"subject="+ Uri.encode(subject)+"&"+
				"body="+ Uri.encode(body));
	}

	public static class SimpleTextWatcher implements TextWatcher {
		@Override public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void 	onTextChanged	(CharSequence s, int start, int before, int count) {}
		@Override public void 	afterTextChanged(Editable s) {}
	}

	/**
	 * The text is value, a space, then unit; the first span covers only the value and the second
	 * runs from the space to the end. With dip set to false the sizes are pixels, here taken from
	 * UIHelper.getDimensionPixelSize2. Example: "60" and "km/h" give spans 0–2 and 2–7.
	 */
	public static SpannableStringBuilder buildSizedSpannable(Context context, int valueDp, int unitDp, String value, String unit) {
		SpannableStringBuilder str = new SpannableStringBuilder(value).append(" ").append(unit);
		str.setSpan(new AbsoluteSizeSpan(UIHelper.getDimensionPixelSize2(context, valueDp)		,false), 0, 			value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new AbsoluteSizeSpan(UIHelper.getDimensionPixelSize2(context, unitDp)		,false), value.length(),str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return str;
	}

	public static SpannableStringBuilder buildSpannable(int valuePx, int unitPx, String value, String unit) {
		SpannableStringBuilder str = new SpannableStringBuilder(value).append(" ").append(unit);
		str.setSpan(new AbsoluteSizeSpan(valuePx, false), 0,	value.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		str.setSpan(new AbsoluteSizeSpan(unitPx, false), value.length(),	str.length(),	Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return str;
	}

	/**
	 * A name as an item of a comma-separated list: without surrounding blanks.
	 */
	public static String formatListItem(String item) {
		return item.trim();
	}

	public static String formatByteSize(long size) {
		final long GB_TRESHOLD = 1024 * 1024 * 1024L;

		if (size < GB_TRESHOLD) {
			// Below 1 GiB the size is rounded to whole MiB: 1,572,864 bytes is 1.5 + 0.5 = 2.0,
			// cast to 2. Anything that rounds to 0 shows as 1, so a small file never reads as
			// zero.
			int mb = (int) (size / (1024f * 1024f) + 0.5f);
			if (mb == 0) { mb = 1; }
			return String.format(Locale.US, "%1$d %2$s", mb, NavApplication.get().getString(R.string.s_mb));
		} else {
			// From 1 GiB up one decimal is shown: 1,610,612,736 bytes gives 1.5, with a dot
			// whatever the locale.
			return String.format(Locale.US, "%1$.1f %2$s", size / (1024f * 1024f * 1024f),NavApplication.get().getString(R.string.s_gb));
		}
	}

	public static SpannableStringBuilder buildSizedText(Context context, int valueDp, int unitDp, String value, String unit) {
		return buildSizedSpannable(context, valueDp, unitDp, value, unit);
	}

	public static String formatSize(long size) {
		return formatByteSize(size);
	}

	/** "12 reviews", with the plural the language needs. */
	public static String formatReviewCount(Context context, int count) {
		return context.getResources().getQuantityString(R.plurals.review_count, count, count);
	}

	/** String.format with the dot as the decimal separator, whatever the locale. */
	public static String format(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}
}

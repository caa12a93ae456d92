/*
 * Builds styled CharSequences by attaching foreground colour spans or HTML bold markup to strings,
 * and formats numbers with an explicit sign.
 */
package com.synodor.library.util;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CharSequence相关工具类
 */
public class CharSequenceUtil {

	/**
	 * 按规则匹配字符串并将匹配项标记颜色
	 */
	public static CharSequence highlight(String s, Pattern pattern,
			int color) {
		// A null pattern, or a null or empty string, returns the input unchanged as a plain String
		// with no spans.
		if (pattern == null || TextUtils.isEmpty(s))
			return s;
		SpannableStringBuilder style = new SpannableStringBuilder(s);
		Matcher matcher = pattern.matcher(s);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			// Each match gets its own span object, and EXCLUSIVE_EXCLUSIVE keeps text inserted
			// later at either edge uncoloured.
			style.setSpan(new ForegroundColorSpan(color), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return style;
	}

	/**
	 * 设置字体颜色
	 */
	public static CharSequence color(String s, int color) {
		// Colours the whole string; a null string throws when the builder is constructed.
		SpannableStringBuilder style = new SpannableStringBuilder(s);
		style.setSpan(new ForegroundColorSpan(color), 0, s.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}

	public static CharSequence bold(String s, boolean bold) {
		return bold ? Html.fromHtml(String.format("<b>%s</b>", s)) : s;
	}
	
	public static String numberWithSign(long number){
		// Zero counts as non-negative, so 0 gives "+0", 5 gives "+5" and -3 gives "-3".
		return number >= 0 ? ("+" + number) : String.valueOf(number);
	}

	public static String numberWithSign(double number){
		return number >= 0 ? ("+" + number) : String.valueOf(number);
	}
}

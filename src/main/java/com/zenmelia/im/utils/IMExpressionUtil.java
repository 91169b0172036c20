/*
 * Turns face codes in a text into image spans. Every code on every page of IMConfig.faceContent is
 * searched for in the text, and each match is covered by the drawable that getFaceResId resolves
 * for that page and index.
 */
package com.zenmelia.im.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.zenmelia.im.IMConfig;

/**
 * 表情：文字中的表情代码显示为表情图片
 */
public class IMExpressionUtil {

	public static SpannableString getExpressionString(Context context, String str) {
		SpannableString spannable = new SpannableString(str);
		for (int page = 0; page < IMConfig.faceContent.length; page++) {
			for (int index = 0; index < IMConfig.faceContent[page].length; index++) {
				String face = IMConfig.faceContent[page][index];
				// The search resumes after the end of each match, so a repeated code gets one span
				// per occurrence and no match is counted twice.
				for (int start = str.indexOf(face); start >= 0; start = str.indexOf(face, start + face.length())) {
					spannable.setSpan(new ImageSpan(context, getFaceResId(context, page, index)), start,
							start + face.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return spannable;
	}

	/**
	 * 表情图片im_face_N，N为表情在IMConfig.faceContent中按页展开的序号(每页17个)
	 */
	public static int getFaceResId(Context context, int page, int index) {
		// For example, page 1, index 3 gives the name im_face_20.
		return context.getResources().getIdentifier("im_face_" + (page * 17 + index), "drawable",
				context.getPackageName());
	}
}

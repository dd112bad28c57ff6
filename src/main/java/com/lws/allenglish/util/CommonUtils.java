package com.lws.allenglish.util;

public class CommonUtils {

    /** The HTML without its img tags, ready for Html.fromHtml. */
    public static String replaceImgTag(String html) {
        return html.replaceAll("(?i)<img[^>]*>", "");
    }
}

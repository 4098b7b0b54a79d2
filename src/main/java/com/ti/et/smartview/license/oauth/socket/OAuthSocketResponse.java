package com.ti.et.smartview.license.oauth.socket;

import com.ti.et.smartview.license.config.TILicenseResourceBundle;

import java.util.ResourceBundle;

/**
 * The page the browser shows after the sign-in redirect.
 */
public final class OAuthSocketResponse {

    private OAuthSocketResponse() {
    }

    /**
     * @param closeHint whether to tell the user to close the window
     * @param success whether the sign-in went through
     */
    public static StringBuffer createHTML(boolean closeHint, boolean success) {
        ResourceBundle texts = TILicenseResourceBundle.BUNDLE;
        StringBuffer html = new StringBuffer("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
        html.append(texts.getString("oauth.page.title")).append("</title></head><body><p>");
        html.append(texts.getString(success ? "oauth.page.success" : "oauth.page.failure"));
        html.append("</p>");
        if (closeHint) {
            html.append("<p>").append(texts.getString("oauth.page.close")).append("</p>");
        }
        return html.append("</body></html>");
    }
}

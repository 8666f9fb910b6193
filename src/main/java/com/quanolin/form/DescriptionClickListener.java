/*
 * Handles taps on the login dialog's description text. When the rendered text mentions http, it
 * opens a fixed web page in a browser activity; otherwise it only logs.
 */
package com.quanolin.form;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

class DescriptionClickListener implements View.OnClickListener {
    final LoginDialog dialog;

    DescriptionClickListener(LoginDialog loginDialog) {
        this.dialog = loginDialog;

    }

    @Override
    public void onClick(final View v) {
        AppUtils.log(3,"STARTING: DIALOG_DESC_TV_Listener",dialog.context);
        try {
            // Finds the description view by the id LoginDialog gives it. That view, and this
            // listener on it, exist only when the description is non-empty. The text is
            // lower-cased so "HTTP" also matches.
            TextView descriptionView = dialog.findViewById(300023);
            String descriptionText = descriptionView.getText().toString().toLowerCase();
            if (descriptionText.contains("http")) {
                AppUtils.log(3, "need to launch website!", dialog.context);
                // The tags are stripped before parsing, so the Uri gets a plain https scheme.
                String link = "<b>https</b>://www.survey-portal.example/dash?sc=" + "gp";link = link.replace("<b>", ""); link = link.replace("</b>", "");
                Uri siteUri = Uri.parse(link);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, siteUri);
                webIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                dialog.context.startActivity(webIntent);
            } else {
                AppUtils.log(3, "nothing to do", dialog.context);
            }
        } catch (Exception ex) { AppUtils.log(3, "EXCEPTION.DIALOG_DESC_TV_Listener: " + ex.toString(), dialog.context); ex.printStackTrace(); }

    }
}

/*
 * Builds a contact request for the account name saved in preferences and offers it two ways in one
 * dialog: a QR code that encodes a mailto link, and a button that opens a mail app with that same
 * link. draft assembles the body from localized field labels, mailto adds the subject and body to
 * the address, and show renders both. Nothing is sent from here; the user completes the message in
 * a mail client or scans the code with another device.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class RttvContact {
    private RttvContact() {}

    /**
     * Only labels are written, separated by blank lines so the user can type each answer beneath
     * its label; no user data is filled in.
     */
    public static String draft(Activity activity) {
        StringBuilder body = new StringBuilder();
        body.append(activity.getString(R.string.contact_full_name)).append("\n\n");
        body.append(activity.getString(R.string.contact_phone)).append("\n\n");
        body.append(activity.getString(R.string.contact_email)).append("\n\n");
        body.append(activity.getString(R.string.contact_device)).append("\n");
        body.append(activity.getString(R.string.contact_tv)).append("\n");
        body.append(activity.getString(R.string.contact_mobile)).append("\n");
        body.append(activity.getString(R.string.contact_computer)).append("\n\n");
        body.append(activity.getString(R.string.contact_model)).append("\n\n\n");
        body.append(activity.getString(R.string.contact_details)).append("\n\n");
        return body.toString();
    }

    public static Uri mailto(Activity activity) {
        // Falls back to "unknown" when no username was saved, so the subject reads User Account:
        // unknown Contact / Request.
        String email = activity.getSharedPreferences("rttv_profile", Activity.MODE_PRIVATE).getString("username", "unknown");
        String subject = "User Account: " + email + " Contact / Request.";
        // Subject and body are percent-encoded so spaces and newlines survive inside the URI as
        // %20 and %0A.
        return Uri.parse("mailto:contact@streamhub.example?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(draft(activity)));
    }

    public static void show(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels: on a screen with density 2.0 this gives 32px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView info = new TextView(activity);
        info.setText(R.string.contact_info);
        info.setTextSize(16);
        root.addView(info);
        try {
            // If encoding throws, for example when the text does not fit in a QR code, the catch
            // replaces the info text and the dialog opens without an image.
            BitMatrix matrix = new QRCodeWriter().encode(mailto(activity).toString(), BarcodeFormat.QR_CODE, 360, 360);
            Bitmap bitmap = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
            // Copies the 360x360 matrix pixel by pixel: set modules become black and all others
            // white.
            for (int y = 0; y < 360; y++)
                for (int x = 0; x < 360; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            ImageView qr = new ImageView(activity);
            qr.setImageBitmap(bitmap);
            qr.setAdjustViewBounds(true);
            // Shown full width and 280dp tall; adjustViewBounds keeps the square bitmap's aspect
            // ratio when it is scaled.
            root.addView(qr, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (280 * activity.getResources().getDisplayMetrics().density)));
        } catch (Exception error) {
            info.setText(R.string.contact_qr_unavailable);
        }
        new AlertDialog.Builder(activity).setTitle(R.string.contact_title).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.contact_open, (dialog, value) -> {
                    // mailto is rebuilt on click, so it uses the username saved at that moment.
                    // ACTION_SENDTO with a mailto URI only matches mail apps; when none is
                    // installed, a second dialog says so.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, mailto(activity));
                    try { activity.startActivity(intent); }
                    catch (ActivityNotFoundException error) {
                        new AlertDialog.Builder(activity).setMessage(R.string.contact_missing)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }).show();
    }
}

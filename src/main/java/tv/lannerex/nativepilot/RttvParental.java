/*
 * Keeps a parental control whose on/off flag, random salt and PIN hash live in the private
 * "rttv_parental" preferences, and hides adult content by matching titles and categories against a
 * keyword pattern. show is the entry point. When the control is off it offers create, which stores
 * a new salt and hash and then switches the control on. When it is on, askPin must succeed before
 * the disable dialog appears. verify recomputes the hash from the stored salt, so no PIN can pass
 * before create has run.
 */
package tv.lannerex.nativepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Control parental nativo. El PIN se guarda como hash PBKDF2-HMAC-SHA256 con sal
 * aleatoria y no se transmite. Los títulos y categorías se evalúan localmente
 * para ocultar contenido marcado como +18/adulto.
 */
public final class RttvParental {
    private RttvParental() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rttv_parental", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Accents are removed by NFD decomposition and by dropping the marks, and the text is
     * lowercased. A keyword only matches as a whole token bounded by non-alphanumerics or the
     * ends. "Cine XXX" matches, and so does "Sexo Explícito", which becomes "sexo explicito".
     * "Essex" does not match, because the "s" before "sex" is a letter. A null value gives false.
     */
    public static boolean adultName(String value) {
        if (value == null) return false;
        String s = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        return s.matches(".*(^|[^a-z0-9])(18\\+|adultos?|xxx|porn(o|ografia)?|erotic(o|a|s)?|"
                + "sex(o|ual)?)([^a-z0-9]|$).*");
    }

    /**
     * Returns false whenever the control is off, whatever the names are. Otherwise the category is
     * checked first, and the title only if the category does not match.
     */
    public static boolean blocked(Context context, String title, String category) {
        return enabled(context) && (adultName(category) || adultName(title));
    }

    /**
     * Derives a 256-bit key with 120,000 PBKDF2 iterations and returns it as 44 Base64 characters
     * without line breaks. Any failure yields an empty string, which callers treat as no hash.
     */
    private static String hash(char[] pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin, salt, 120_000, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
            spec.clearPassword();
            return Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Hashes the entered PIN with the stored salt. Missing preferences or any exception end in
     * false.
     */
    private static boolean verify(Context context, String pin) {
        try {
            SharedPreferences p = prefs(context);
            byte[] salt = Base64.decode(p.getString("salt", ""), Base64.DEFAULT);
            byte[] expected = Base64.decode(p.getString("pin_hash", ""), Base64.DEFAULT);
            byte[] actual = Base64.decode(hash(pin.toCharArray(), salt), Base64.DEFAULT);
            // Constant-time comparison of the stored hash and the hash derived from the entered
            // PIN. An empty hash means the derivation failed, and never matches.
            return expected.length > 0 && MessageDigest.isEqual(expected, actual);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The length filter stops typing after four characters, but shorter input is still possible,
     * so create checks the exact format again.
     */
    private static EditText input(Activity activity) {
        EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        edit.setHint("4 digits");
        edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        return edit;
    }

    /**
     * changed runs only after the stored state has actually switched. Cancelling any of the
     * dialogs leaves the state untouched.
     */
    public static void show(Activity activity, Runnable changed) {
        if (!enabled(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.parental_setting)
                    .setMessage(R.string.parental_explanation)
                    .setPositiveButton(R.string.parental_enable, (d, w) -> create(activity, changed))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        askPin(activity, () -> new AlertDialog.Builder(activity)
                .setTitle(R.string.parental_setting)
                .setMessage(R.string.parental_enabled)
                .setPositiveButton(R.string.parental_disable, (d, w) -> {
                    // Only the flag is cleared. The salt and hash stay stored until create
                    // overwrites them on the next enable.
                    prefs(activity).edit().putBoolean("enabled", false).apply();
                    changed.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    /**
     * Each new PIN gets a fresh 16-byte salt. The hash is computed before anything is written, so
     * a failed derivation leaves the previous state as it was.
     */
    private static void create(Activity activity, Runnable changed) {
        EditText edit = input(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.parental_create_pin)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String pin = edit.getText().toString();
                    if (!pin.matches("[0-9]{4}")) {
                        Toast.makeText(activity, R.string.parental_bad_pin,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    byte[] salt = new byte[16];
                    new SecureRandom().nextBytes(salt);
                    String pinHash = hash(pin.toCharArray(), salt);
                    // Without a hash no PIN could be checked, so the control stays off.
                    if (pinHash.isEmpty()) return;
                    // Salt, hash and flag are written through one editor, so they are applied
                    // together.
                    prefs(activity).edit()
                            .putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                            .putString("pin_hash", pinHash)
                            .putBoolean("enabled", true)
                            .apply();
                    changed.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * success runs only on a matching PIN. A wrong PIN shows a toast and closes the dialog without
     * a retry, and cancel runs nothing.
     */
    public static void askPin(Activity activity, Runnable success) {
        EditText edit = input(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.parental_enter_pin)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (verify(activity, edit.getText().toString())) success.run();
                    else Toast.makeText(activity, R.string.parental_wrong_pin,
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

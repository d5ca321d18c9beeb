/*
 * Launcher screen whose layout is built entirely in code. Once the views exist, checkSession asks
 * RttvApi.account on the RttvApi.WORK executor. A 2xx result opens CatalogActivity and finishes
 * this screen, 401 reveals the username and password form, and anything else offers retry. signIn
 * posts the form to login.php and then repeats the account call; only that second answer stores
 * the username and opens the catalog. Background results come back through runOnUiThread into
 * show(), which drops them once the activity is finishing or destroyed. onResume continues an
 * update install that was waiting for the install permission screen.
 */
package tv.lannerex.nativepilot;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * The launcher: checks the stored session first and opens the catalog when it is still valid,
 * otherwise asks for username and password.
 */
public final class LoginActivity extends Activity {
    private TextView status;
    private LinearLayout form;
    private EditText username, password;
    private Button showPassword, signIn, retry;
    private boolean passwordShown = false;

    /**
     * Wrapping the base context here means every getString in onCreate already uses the language
     * RttvLocaleController picks.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(RttvLocaleController.wrap(base)); }

    @Override public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        DeviceProfile profile = DeviceProfile.from(this);
        LinearLayout root = Ui.vertical(this);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Only non-television devices go through RttvMobileInsets; on a TV the root is left as
        // Ui.vertical built it.
        if (!profile.tv) RttvMobileInsets.apply(this, root, 24, 24, 24, 24);
        setContentView(root);
        LinearLayout column = Ui.vertical(this);
        // On a TV the column is 480 dp wide and centred by the root's horizontal gravity; on other
        // devices it fills the width.
        root.addView(column, new LinearLayout.LayoutParams(profile.tv ? Ui.dp(this, 480) : MATCH_PARENT, WRAP_CONTENT));
        TextView title = Ui.text(this, getString(R.string.sign_in_title), 24, true);
        title.setTextColor(Ui.ACCENT);
        column.addView(title);
        status = Ui.text(this, getString(R.string.checking_session), 15, false);
        status.setTextColor(Ui.MUTED);
        column.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The form must exist before field() is called, because field() adds each EditText to it.
        // This puts both fields above the show-password and sign-in buttons.
        form = Ui.vertical(this);
        form.setPadding(0, Ui.dp(this, 8), 0, 0);
        username = field(R.string.username, InputType.TYPE_CLASS_TEXT);
        password = field(R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        showPassword = Ui.button(this, getString(R.string.show_password));
        showPassword.setOnClickListener(v -> togglePassword());
        form.addView(showPassword);
        signIn = Ui.button(this, getString(R.string.sign_in));
        signIn.setOnClickListener(v -> signIn());
        form.addView(signIn);
        column.addView(form);

        retry = Ui.button(this, getString(R.string.retry));
        retry.setOnClickListener(v -> checkSession());
        column.addView(retry);
        Button updates = Ui.button(this, getString(R.string.check_updates));
        updates.setOnClickListener(v -> UpdateChecker.check(this));
        column.addView(updates);
        // The check runs last because show() touches status, form, retry and signIn, which must
        // all exist by then.
        checkSession();
    }

    @Override protected void onResume() {
        super.onResume();
        // Coming back from the install permission screen continues a parked update.
        NativePilotUpdater.resumePendingInstall(this);
    }

    private EditText field(int hint, int type) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setInputType(type);
        edit.setTextColor(Ui.TEXT);
        edit.setHintTextColor(Ui.MUTED);
        form.addView(edit, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return edit;
    }

    private void togglePassword() {
        passwordShown = !passwordShown;
        // Both variations keep TYPE_CLASS_TEXT. After the type change, setSelection puts the
        // cursor back at the end of the text.
        password.setInputType(InputType.TYPE_CLASS_TEXT | (passwordShown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        password.setSelection(password.length());
        showPassword.setText(passwordShown ? R.string.hide_password : R.string.show_password);
    }

    private void show(int message, boolean showForm, boolean showRetry) {
        // A late result from the worker after the user has left, or after openCatalog, is ignored.
        if (isFinishing() || isDestroyed()) return;
        status.setText(message);
        form.setVisibility(showForm ? View.VISIBLE : View.GONE);
        retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        // This re-enables the button that signIn() disables while its request runs.
        signIn.setEnabled(true);
    }

    /** 2xx opens the catalog, 401 asks for the account, anything else offers a retry. */
    private void checkSession() {
        show(R.string.checking_session, false, false);
        RttvApi.WORK.execute(() -> {
            try {
                RttvApi.Response response = RttvApi.account();
                // In this check a 403 or 5xx gives the retry button, not the form, unlike signIn,
                // which treats 403 as bad credentials.
                if (response.ok()) runOnUiThread(this::openCatalog);
                else if (response.status == 401) runOnUiThread(() -> show(R.string.login_message, true, false));
                else runOnUiThread(() -> show(R.string.connection_failed, false, true));
            } catch (Exception error) {
                runOnUiThread(() -> show(R.string.connection_failed, false, true));
            }
        });
    }

    private void signIn() {
        // The username is trimmed but the password is not, so spaces inside the password are sent
        // as typed.
        String user = username.getText().toString().trim(), pass = password.getText().toString();
        // An empty field stops here without a request, and the sign-in button stays enabled.
        if (user.isEmpty() || pass.isEmpty()) { status.setText(R.string.login_missing); return; }
        status.setText(R.string.authenticating);
        signIn.setEnabled(false);
        RttvApi.WORK.execute(() -> {
            try {
                // URLEncoder escapes "&" and "=" inside the values, so a password containing them
                // cannot split the form fields. The checked exception for the "UTF-8" name is
                // caught below with everything else.
                RttvApi.Response login = RttvApi.postForm("https://streamhub.example/apps/tv/login.php",
                        "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8"));
                // Only 401 and 403 from login.php end the attempt early. Any other status, even a
                // 500, still goes on to the account check, and that check decides the outcome.
                if (login.status == 401 || login.status == 403) { runOnUiThread(() -> show(R.string.login_failed, true, false)); return; }
                runOnUiThread(() -> status.setText(R.string.checking_auth));
                RttvApi.Response account = RttvApi.account();
                if (account.ok()) {
                    // The username is saved only after the account call confirms the session. It
                    // is written from the worker thread, and apply() writes asynchronously.
                    getSharedPreferences("rttv_profile", MODE_PRIVATE).edit().putString("username", user).apply();
                    runOnUiThread(this::openCatalog);
                } else if (account.status == 401 || account.status == 403) runOnUiThread(() -> show(R.string.login_failed, true, false));
                else runOnUiThread(() -> show(R.string.connection_failed, true, false));
            } catch (Exception error) {
                runOnUiThread(() -> show(R.string.connection_failed, true, false));
            }
        });
    }

    private void openCatalog() {
        // This stops a second CatalogActivity from starting if two results both arrive here.
        if (isFinishing()) return;
        startActivity(new Intent(this, CatalogActivity.class));
        // finish() removes the login screen from the back stack, so pressing back in the catalog
        // does not return to it.
        finish();
    }
}

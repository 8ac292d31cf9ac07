package dev.pages.slgrace_bass_guitar.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

/**
 * Premium: the packs and ad-free, each owned or for sale. Buying opens the payment server's hosted
 * checkout and leaves the purchase pending; only the server's word, through Entitlement, grants it.
 */
public final class PremiumActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Prefs.init(this);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF7EFDD);
        root.addView(Ui.header(this, "Premium", "Packs and ad-free - yours for good", true));

        ScrollView sv = new ScrollView(this);
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 20));
        sv.addView(body);

        for (int i = 0; i < BassData.PACK_NAMES.length; i++) {
            String id = BassData.PACK_NAMES[i];
            body.addView(offer(BassData.PACK_TITLES[i], BassData.PACK_BLURBS[i], Prefs.packOwned(id), "pack:" + id),
                    Ui.cardParams(this, i == 0 ? 10 : 12));
        }
        body.addView(offer("Ad-free", "No house ads anywhere in the app.", Entitlement.adFree(this), "adfree"),
                Ui.cardParams(this, 12));

        LinearLayout pc = Ui.card(this);
        pc.addView(Ui.heading(this, "Already paid?"));
        pc.addView(Ui.body(this, "After the checkout, confirm here. A purchase made before can be restored by its reference."));
        Button confirm = Ui.navyButton(this, "I have paid - confirm");
        confirm.setOnClickListener(v -> Entitlement.recheckPending(this, granted -> {
            if (granted) { Toast.makeText(this, "Payment confirmed - it is yours.", Toast.LENGTH_LONG).show(); recreate(); }
            else Toast.makeText(this, "That payment has not been confirmed yet.", Toast.LENGTH_LONG).show();
        }));
        Button restore = Ui.quietButton(this, "Restore a purchase");
        restore.setOnClickListener(v -> restore());
        pc.addView(confirm); pc.addView(restore);
        body.addView(pc, Ui.cardParams(this, 12));

        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    private LinearLayout offer(String title, String blurb, boolean owned, String kind) {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.heading(this, title));
        c.addView(Ui.body(this, blurb));
        if (owned) c.addView(Ui.small(this, "Owned", 0xFF5A6478));
        else {
            Button buy = Ui.goldButton(this, "Buy");
            buy.setOnClickListener(v -> buy(kind));
            c.addView(buy);
        }
        return c;
    }

    private void buy(final String kind) {
        final EditText email = new EditText(this); email.setHint("Email for the receipt");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(this).setTitle("Buy").setView(email)
                .setPositiveButton("Go to checkout", (d, w) -> {
                    String e = email.getText().toString().trim();
                    String visitor = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    PaystackClient.InitCallback cb = new PaystackClient.InitCallback() {
                        @Override public void onReady(String url, String ref) {
                            Entitlement.beginPending(PremiumActivity.this, kind, ref);
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        @Override public void onError(String message) {
                            Toast.makeText(PremiumActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    };
                    if (kind.equals("adfree")) PaystackClient.initAdFree(e, visitor, cb);
                    else PaystackClient.initPack(e, visitor, kind.substring(5), cb);
                }).setNegativeButton("Cancel", null).show();
    }

    private void restore() {
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL);
        final EditText ref = new EditText(this); ref.setHint("Payment reference");
        final EditText email = new EditText(this); email.setHint("Email");
        v.addView(ref); v.addView(email);
        new AlertDialog.Builder(this).setTitle("Restore a purchase").setView(v)
                .setPositiveButton("Restore", (d, w) -> {
                    Entitlement.verifyRestore(this, ref.getText().toString().trim(), email.getText().toString().trim(), granted -> {
                        if (granted) { Toast.makeText(this, "Purchase restored.", Toast.LENGTH_LONG).show(); recreate(); }
                        else Toast.makeText(this, "That reference could not be confirmed.", Toast.LENGTH_LONG).show();
                    });
                }).setNegativeButton("Cancel", null).show();
    }
}

// Stand-in for com.google.zxing.client.android.CaptureActivity, the app's customised ZXing barcode scanner
// (no registry serves it). In place of the camera it takes the barcode number from a text field (built in code,
// no layout resource), looks it up through the app's itemSearch path (DataServiceHelper.getOfferByBarcode) and
// returns result code 8 with the BarcodeSearchResponse under CartwheelAPIIntentService.RETURN_DATA_KEY.
package com.google.zxing.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivik.socsav.dialog.BarcodeSearchSimilarDialogFragment;
import com.elvivik.socsav.model.BarcodeSearchResponse;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;

public class CaptureActivity extends FragmentActivity {

    /** The result code that carries a barcode search response. */
    private static final int RESULT_BARCODE_SEARCH = 8;

    private static final String PROMPT = "Type the number under the barcode.";

    private final Handler handler = new Handler();
    private EditText codeField;
    private Button searchButton;
    private TextView statusView;
    private boolean receiverRegistered;

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_COMPLETE.equals(intent.getAction())) {
                onSearchComplete(intent);
            } else {
                showReady("The barcode could not be looked up. Please try again.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        statusView = new TextView(this);
        layout.addView(statusView);

        codeField = new EditText(this);
        codeField.setHint("Barcode number");
        // Digits are typed in, not decoded from camera frames as ZXing's scanner does, and any
        // length is sent without the UPC or EAN check-digit test that ZXing applies.
        codeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        codeField.setSingleLine();
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        layout.addView(codeField);

        searchButton = new Button(this);
        searchButton.setText("Look up");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(searchButton);

        setContentView(layout);
        showReady(PROMPT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_FAILED);
            registerReceiver(searchReceiver, filter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(searchReceiver);
            receiverRegistered = false;
        }
    }

    /** Returns the search response to the activity that started the scan, and closes. */
    public void handleGetOfferByBarcodeResponse(Intent data) {
        setResult(RESULT_BARCODE_SEARCH, data);
        finish();
    }

    /** Makes the field ready for a new code after the delay (in place of restarting the camera preview). */
    public void restartPreviewAfterDelay(long delayMS) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                codeField.setText("");
                showReady(PROMPT);
                codeField.requestFocus();
            }
        }, delayMS);
    }

    private void search() {
        String code = codeField.getText().toString().trim();
        if (code.length() == 0 || !searchButton.isEnabled()) {
            return;
        }
        searchButton.setEnabled(false);
        statusView.setText("Looking up " + code + "...");
        DataServiceHelper.getInstance(this).getOfferByBarcode(code, Boolean.TRUE);
    }

    private void onSearchComplete(Intent intent) {
        Bundle extras = intent.getExtras();
        BarcodeSearchResponse response = extras == null ? null
                : (BarcodeSearchResponse) extras.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
        Intent resultIntent = new Intent();
        resultIntent.putExtra(CartwheelAPIIntentService.RETURN_DATA_KEY, response);
        if (response != null && response.offers != null && !response.offers.isEmpty()) {
            handleGetOfferByBarcodeResponse(resultIntent);
        } else if (response != null && response.suggestedOffers != null && !response.suggestedOffers.isEmpty()) {
            showReady("No exact match.");
            BarcodeSearchSimilarDialogFragment.showIfNecessary(getSupportFragmentManager(), resultIntent);
        } else {
            showReady("No offers were found for this barcode.");
        }
    }

    private void showReady(String status) {
        statusView.setText(status);
        searchButton.setEnabled(true);
    }
}

/*
 * Stand-in for Google Play's purchase screen, which the buy intent of the billing service
 * stand-in (InAppBillingService) opens. It asks the user nothing: it ends at once with what the
 * stand-in answers (cancelled, unless a test approved the purchase).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent result = InAppBillingService.bind(this).finishPurchase(getIntent());
		setResult(result.getIntExtra("RESPONSE_CODE", 0) == InAppBillingService.RESULT_OK ? RESULT_OK : RESULT_CANCELED,
				result);
		finish();
	}
}

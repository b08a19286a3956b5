/*
 * Shows the finished order, read from the user's cart in the shared config singleton: deal title,
 * quantity, total in euros and order number, followed by the one-shot checkout codes. onCreate
 * fills the fixed texts and then configuraIdPools shows the shared code pool and clears it. The
 * button and the back key both go through goHome, so every way out of the screen ends on the same
 * Home instance.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvetix.v4.model.Carro;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * Thank-you screen after a purchase. It is started with no extras: the order is the user's cart,
 * whose deal already holds the order id. The codes a free or ticket checkout hands out (id pools
 * and their instructions) are shown once and then cleared, so they do not reappear after a
 * later purchase. Leaving the screen returns to Home, closing the purchase screens.
 */
public class GraciasActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gracias);

		// The cart comes from the singleton, not the intent, so getMiCarro() and its getDeal()
		// must be non-null here or onCreate throws before the texts are set.
		Carro carro = JalvetixConfig.getInstance().getUser().getMiCarro();
		((TextView) findViewById(R.id.gracias_deal)).setText(carro.getDeal().getTitle());
		((TextView) findViewById(R.id.gracias_cantidad)).setText("Cantidad: " + carro.getQuantity());
		((TextView) findViewById(R.id.gracias_total)).setText("Total: "
				+ JalvetixConfig.getInstance().decimalFunction(carro.getTotal()) + " "
				+ getString(R.string.euro));
		((TextView) findViewById(R.id.gracias_pedido)).setText("N\u00famero de pedido: "
				+ carro.getDeal().getIncrementId());

		// Runs once per onCreate and clears the shared codes, so if this screen is created again
		// it finds none and hides the code block.
		configuraIdPools();

		Button inicio = (Button) findViewById(R.id.gracias_inicio);
		inicio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
	}

	private void configuraIdPools() {
		ArrayList<String> idPools = JalvetixConfig.getInstance().getIdPools();
		final String instrucciones = JalvetixConfig.getInstance().getInstructionIdPool();
		View layout = findViewById(R.id.gracias_idpool_layout);
		// Null and an empty list both hide the whole block, and the early return skips the
		// clearing at the end.
		if (idPools == null || idPools.isEmpty()) {
			layout.setVisibility(View.GONE);
			return;
		}
		layout.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.gracias_idpool_codigos)).setText(TextUtils.join("\n", idPools));

		TextView link = (TextView) findViewById(R.id.gracias_idpool_instrucciones);
		// A null or empty instruction text hides only the link line; the codes above stay visible.
		if (instrucciones != null && instrucciones.length() > 0) {
			link.setText(instrucciones);
			// As on the coupon screen, only an http or https address opens the browser.
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (instrucciones.startsWith("http://") || instrucciones.startsWith("https://")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(instrucciones)));
					}
				}
			});
		} else {
			link.setVisibility(View.GONE);
		}

		// The click listener holds its own final copy of the instructions, so clearing the shared
		// values after the views are filled does not stop the link from working.
		JalvetixConfig.getInstance().setIdPools(null);
		JalvetixConfig.getInstance().setInstructionIdPool(null);
	}

	/**
	 * Back to the Home already open below the purchase screens, which are closed on the way.
	 */
	private void goHome() {
		// SINGLE_TOP together with CLEAR_TOP hands the intent to the Home instance that already
		// exists instead of creating a new one.
		Intent intent = new Intent(this, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
		// Called after finish() so this screen slides out to the right while Home does not
		// animate.
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the button, so it does not stop on the purchase screens below.
		goHome();
	}
}

/*
 * Shows the payment screen for the current cart. It reads the deal and total from the user held by
 * the config singleton. It shows the formatted price, an underlined link that opens the legal
 * conditions, and an info text whose visibility depends on the deal's serviticket flag. The buy
 * button hands the purchase to the config singleton. The screen registers itself in the
 * singleton's shared list of shopping activities.
 */
package com.jalvetix.jalvetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.emma.android.eMMa;
import com.jalvetix.v4.utils.RobotoButton;
import com.jalvetix.v4.utils.RobotoTextView;
import com.jalvetix.v4.webservice.JalvetixConfig;

public class ServiTicketActivity extends Activity {

	private RobotoButton comprar;
	private RobotoTextView aceptarText, price, serviticket_infotext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serviticket_layout);
		// Added on every creation, so each instance of this screen ends up in the shared list.
		JalvetixConfig.getInstance().shoppingActivitys.add(this);

		RobotoTextView title = (RobotoTextView) findViewById(R.id.navbar_title);
		title.setText(this.getResources().getString(R.string.serviticket_titulopantalla));
		
		ImageButton back = (ImageButton) findViewById(R.id.back_navbar);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configBack();
			}
		});

        aceptarText = (RobotoTextView) findViewById(R.id.serviticket_acepto_text);
        // OR-ing keeps the existing paint flags and adds underline, so the text looks like a link.
        aceptarText.setPaintFlags(aceptarText.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		serviticket_infotext = (RobotoTextView) findViewById(R.id.texto);
		
		// The flag is a string: "1" or "true", in any letter case, hides the info text, while null
		// or any other value shows the costing text. The chain assumes user, cart and deal are all
		// non-null.
		if (JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket() != null && (JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket().equalsIgnoreCase("1") ||
				JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getServiticket().equalsIgnoreCase("true"))){

			serviticket_infotext.setVisibility(RobotoTextView.GONE);
			}
		else{
			serviticket_infotext.setText(this.getString(R.string.textocosteo));
		}

        aceptarText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(ServiTicketActivity.this, CondicionesActivity.class);
                // Passes "legal" under the "text" key for CondicionesActivity to read.
                i.putExtra("text", "legal");
                startActivity(i);
                ServiTicketActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
            }
        });

		this.price = (RobotoTextView) findViewById(R.id.pricetextview);
		// The total is formatted by decimalFunction, and the euro string is appended after a
		// space.
		this.price.setText(JalvetixConfig.getInstance().decimalFunction(JalvetixConfig.getInstance()
				.getUser().getMiCarro().getTotal()) + " "+ this.getResources().getString(R.string.euro));


        this.comprar =(RobotoButton) findViewById(R.id.buttoncomprar);
        this.comprar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The whole purchase is delegated to the config singleton with this activity as
                // context.
                JalvetixConfig.getInstance().startDummyCompra(ServiTicketActivity.this, false);
            }
        });
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	public void configBack() {
		// finish comes first, so the override sets the animation for this closing transition.
		this.finish();
		overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_right);
	}

	// e m m a

	@Override
	protected void onStart() {
		super.onStart();
		eMMa.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		eMMa.onStop(this);
	}
}

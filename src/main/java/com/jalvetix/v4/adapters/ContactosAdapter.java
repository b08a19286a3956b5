/*
 * Binds Contact rows in one of two modes chosen by the public tipo field. tipo is read on every
 * getView, so changing it and refreshing switches every row. In the "agenda" mode the selection
 * does not live in this adapter but in the config singleton's chosen-contacts list, so whatever
 * edits that list also controls the ticks and the e-mail shown.
 */
package com.jalvetix.v4.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.model.Contact;
import com.jalvetix.v4.utils.GrpImageLoader;
import com.jalvetix.v4.webservice.JalvetixConfig;

import java.util.ArrayList;

/**
 * Friends to invite. With tipo "agenda" the rows are phone-book contacts: their photo, the
 * e-mail that will be used and a tick while the contact is among the chosen ones. Otherwise they
 * are Facebook friends with their profile picture. The caller swaps contacts and then calls
 * notifyDataSetChanged().
 */
public class ContactosAdapter extends BaseAdapter {

	private Activity ctx;
	private LayoutInflater mInflater;

	public ArrayList<Contact> contacts;
	/**
	 * Only the exact string "agenda" picks the phone-book mode; null or any other value gives the
	 * picture-only layout.
	 */
	public String tipo;

	private class ViewHolder {
		ImageView foto;
		TextView name;
		TextView mail;
		CheckBox tick;
	}

	public ContactosAdapter(Activity context, ArrayList<Contact> contacts) {
		this.ctx = context;
		this.contacts = contacts;
		this.mInflater = context.getLayoutInflater();
	}

	public int getCount() {
		return contacts != null ? contacts.size() : 0;
	}

	public Contact getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.row_contacto, null);
			holder.foto = (ImageView) convertView.findViewById(R.id.contacto_foto);
			holder.name = (TextView) convertView.findViewById(R.id.contacto_name);
			holder.mail = (TextView) convertView.findViewById(R.id.contacto_mail);
			holder.tick = (CheckBox) convertView.findViewById(R.id.contacto_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Contact contact = getItem(position);
		holder.name.setText(contact.getName());

		if ("agenda".equals(tipo)) {
			// The drawable is taken ready-made from the model; nothing is loaded here.
			holder.foto.setImageDrawable(contact.getdFoto());
			boolean seleccionado = isSeleccionado(contact);
			// A chosen contact shows the address picked for the invitation, and an unchosen one
			// shows its default getMail().
			holder.mail.setText(seleccionado ? contact.getMailSeleccionado() : contact.getMail());
			holder.mail.setVisibility(View.VISIBLE);
			holder.tick.setChecked(seleccionado);
			holder.tick.setVisibility(View.VISIBLE);
		} else {
			GrpImageLoader.loadUrlOnImageView(holder.foto, contact.getUrlFoto(), 0, ctx);
			// Hidden explicitly so that a row reused after a mode change does not keep the agenda
			// mail and tick.
			holder.mail.setVisibility(View.GONE);
			holder.tick.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * The chosen contacts are kept in JalvetixConfig.getContactos(), matched by identificador as
	 * the invite screen does.
	 */
	private boolean isSeleccionado(Contact contact) {
		// A linear scan for every row bound, so the cost grows with the number of chosen contacts;
		// getContactos() must not return null here.
		for (Contact elegido : JalvetixConfig.getInstance().getContactos()) {
			if (elegido.getIdentificador() == contact.getIdentificador()) {
				return true;
			}
		}
		return false;
	}
}

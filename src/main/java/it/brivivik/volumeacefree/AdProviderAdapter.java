/*
 * Backs a list view with consent ad providers, one row per provider, each showing the provider's
 * name as a tappable link to its privacy policy URL. The row layout is inflated once, and its
 * TextView is filled for each position.
 */
package it.brivivik.volumeacefree;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;

import java.util.List;

class AdProviderAdapter extends BaseAdapter {
	private List<AdProvider> providers; // ad providers to list
	private Context context;

	public AdProviderAdapter(Context context, List<AdProvider> providers) {
		this.context = context;
		this.providers = providers;
	}

	@Override
	public AdProvider getItem(int position) {
		return providers.get(position);
	}

	@Override
	public int getCount() {
		return providers.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
		// A recycled row is reused as it is, and only its text is replaced. A new row is inflated
		// only when the list passes no view to recycle.
		if (convertView == null) {
			new View(context);
			// inflate the row layout
			v = inflater.inflate( R.layout.row_ad_provider, null);															
		} 
		// get the TextView from row layout
		TextView name = (TextView) v
				.findViewById(R.id.tv_network_provider);
		// show the provider name linked to its privacy policy
		name.setText(Html.fromHtml("<a href=" +  providers.get(position).getPrivacyPolicyUrlString() + ">" +  providers.get(position).getName() + "</a>"));			
		// LinkMovementMethod makes the anchor in the text respond to taps; without it the link
		// would be drawn but would not open.
		name.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}

}

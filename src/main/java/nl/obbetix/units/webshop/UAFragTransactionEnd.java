/*
 * Shows the end-of-transaction screen: the status message passed in under "message" appears on a
 * white background. Arguments must be set before the view is created; a missing message key leaves
 * the status text empty.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragTransactionEnd extends Unit
{
	private TextView status;
	private String statusText;
	
	protected static boolean transactionEndFlag;
	
	protected static final String MESSAGE_TAG = "message";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		rootView = inflater.inflate(R.layout.webshop_transaction_end, container, false);
		
		setStatusText();
		
		setBackgroundColour(Color.WHITE);
		
		return rootView;
	}
	
	private void setStatusText()
	{
		this.status = (TextView) this.rootView.findViewById(R.id.webshop_transaction_end_status);
		this.statusText = this.getArguments().getString(MESSAGE_TAG);
		this.status.setText(this.statusText);
	}
}

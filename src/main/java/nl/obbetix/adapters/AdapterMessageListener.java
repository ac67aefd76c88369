/*
 * Callback that lets an implementer fill a row view for a given position.
 */
package nl.obbetix.adapters;

import android.view.View;

public interface AdapterMessageListener {

	void setMessage(View root, int pos, int shownUnitID);

}

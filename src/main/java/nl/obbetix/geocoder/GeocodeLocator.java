package nl.obbetix.geocoder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Finds the current address, from a cached GPS fix or fresh location updates, and sends it to a
 * handler.
 */
public class GeocodeLocator
{
	LocationManager locationManager;
	Context context;

	public GeocodeLocator(Context context)
	{
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void makeCurrentLocation(Handler handler)
	{
		boolean gps_enabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
		// Stays above 20 m when GPS is off or has no fix, which forces live updates below.
		float accuracy = Float.MAX_VALUE;
		if(gps_enabled)
		{
			Location loc = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(loc != null)
			{
				accuracy = loc.getAccuracy();
				// Only a cached fix of 20 m or finer is geocoded at once.
				if(accuracy <= 20L)
				{
					new AddressFromCoordinatesTask(this.context, handler, loc.getLatitude(), loc.getLongitude()).execute();
				}
			}
		}
		
		if (accuracy > 20)
		{
			// Both providers get their own listener; the first fix removes both, so the handler
			// receives one address.
			SuggestionsFromCoordinatesListener network = new SuggestionsFromCoordinatesListener(handler);
			SuggestionsFromCoordinatesListener gps = new SuggestionsFromCoordinatesListener(handler);
			network.other = gps;
			gps.other = network;
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, network);
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps);
		}
	}

	class SuggestionsFromCoordinatesListener implements LocationListener
	{
		Handler handler;
		SuggestionsFromCoordinatesListener other;

		public SuggestionsFromCoordinatesListener(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void onLocationChanged(Location loc)
		{
			// Remove the updates of both listeners immediately so only this fix is used.
			GeocodeLocator.this.locationManager.removeUpdates(this);
			GeocodeLocator.this.locationManager.removeUpdates(other);
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();

			new AddressFromCoordinatesTask(GeocodeLocator.this.context, handler, latitude, longitude).execute();
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	}
}

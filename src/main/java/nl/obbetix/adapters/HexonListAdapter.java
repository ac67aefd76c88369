/*
 * List adapter that draws each car from the given list into a recycled row: title, price, a thumb
 * loaded by Picasso, and arrow glyphs. Colors come from the shared color scheme and are read once
 * in the constructor. A failed thumb load reports through an ImageFail callback bound to the same
 * row, which shows the error marker and hides the progress view. The list is held by reference, so
 * getCount always reports its current size.
 */
package nl.obbetix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.hexon.ModelHexonCar;
import nl.obbetix.volvoniham.R;

public class HexonListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ModelHexonCar> cars;

    // Icon & text ColorSchemes
	private ColorSchemeModel color;

	/**
	 * These are int copies taken in the constructor, so a later change to the scheme does not
	 * reach an existing adapter.
	 */
	int fgColor;
	int customColor;
	int customButtColor;

	public HexonListAdapter(Context context, ArrayList<ModelHexonCar> cars) {
		this.context = context;
		this.cars = cars;

		color = UAModel.getInstance(context).getColorSchemeModel();

		fgColor = color.getElemenInactFGColour();
		customColor = color.getHeaderBGColour();
        // Get colors from colorScheem
		customButtColor = color.getButtDefaultBG();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ModelHexonCar car = cars.get(position);
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.hexon_list_view_item, parent, false);
		}

        // Set the car title, plus set it's color
		if (car.getTitle() != null) {
			TextView carName = (TextView) convertView.findViewById(R.id.hexon_car_name);
			carName.setText(car.getTitle());
            carName.setTextColor(fgColor);
		} else {
			((TextView) convertView.findViewById(R.id.hexon_car_name)).setText("");
		}

        // Set the car price, plus set it's color
		if (car.getPrice() != null) {
			TextView carPrice = (TextView) convertView.findViewById(R.id.hexon_car_price);
            carPrice.setTextColor(fgColor);
			carPrice.setText(car.getPrice());
            // This second call replaces the fgColor set two lines up, so the price ends up in the
            // header background color.
            carPrice.setTextColor(customColor);
		} else {
			((TextView) convertView.findViewById(R.id.hexon_car_price)).setText("");
		}


        // Set the car thumb picture
		ImageView imageView = ((ImageView) convertView.findViewById(R.id.hexon_car_thumb));
		// Clearing first keeps a recycled row from showing the previous car's thumb while the new
		// load runs or when this car has none.
		imageView.setImageDrawable(null);

		if (car.getThumb() != null) {
			// Picasso cancels an earlier request into the same ImageView when a new one starts, so
			// a recycled row shows only this car's thumb.
			Picasso.with(context).load(cars.get(position).getThumb()).into(imageView, new ImageFail(convertView));
			convertView.findViewById(R.id.hexon_thumb_error).setVisibility(View.INVISIBLE);
		} else {
			// With no thumb URL no load starts, so the error marker shows at once and the progress
			// view is hidden.
			convertView.findViewById(R.id.hexon_thumb_error).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.hexon_thumb_progress).setVisibility(View.INVISIBLE);
		}

        // Set arrows to the icon color
		TextView arrow = (TextView) convertView.findViewById(R.id.hexon_list_next_arrow);
		TextView bg = (TextView) convertView.findViewById(R.id.hexon_list_next_background);

		arrow.setTextColor(customButtColor);
		bg.setTextColor(customButtColor);

		return convertView;
	}

	/**
	 * Picasso callback bound to one row, holding that row's error and progress views, which are
	 * looked up once when the load starts.
	 */
	class ImageFail implements Callback {

		private View errorView;
		private View progress;

		private ImageFail(View view) {
			errorView = view.findViewById(R.id.hexon_thumb_error);
			progress = view.findViewById(R.id.hexon_thumb_progress);
		}

		@Override
		public void onSuccess() {

		}

		@Override
		public void onError() {
			errorView.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getCount() {
		return cars.size();
	}

	/**
	 * Returns null for every position, and getItemId returns 0, so hosts must map rows to cars
	 * through their own list.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}

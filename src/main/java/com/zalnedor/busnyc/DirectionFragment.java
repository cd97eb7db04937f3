package com.zalnedor.busnyc;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DirectionFragment extends Fragment {
	OnDirectionSelectedListener mListener;

	public DirectionFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(DirectionFragment.class.getName(),
				"Fragment called onCreateView");
		View view = inflater.inflate(R.layout.direction_picker, container,
				false);

		// Get selected button and highlight it if there is a direction already
		// set.
		String direction = AppData.getInstance().getDirection();
		// The stored direction is reset to "1" before the buttons are highlighted, so
		// pickDirection sees no match with the saved value and selects the button instead of
		// toggling it off.
		AppData.getInstance().setDirection(AppData.NO_DIRECTION);
		if (direction.equals("Uptown")) {
			Log.v(DirectionFragment.class.getName(),
					"Setting Direction to Uptown.");
			pickDirection(view.findViewById(R.id.button_uptown));
		}
		if (direction.equals("Downtown"))
			pickDirection(view.findViewById(R.id.button_downtown));
		if (direction.equals("East")) {
			pickDirection(view.findViewById(R.id.button_east));
		}
		if (direction.equals("West")) {
			pickDirection(view.findViewById(R.id.button_west));
		}

		// Set OnClickListeners for direction picker buttons.
		int[] dirIds = { R.id.button_uptown, R.id.button_downtown,
				R.id.button_east, R.id.button_west };
		for (int dirId : dirIds) {
			view.findViewById(dirId).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							pickDirection(v);
							// mListener is set in onAttach, so a click is expected only while the
							// fragment is attached.
							mListener.onDirectionSelected();
						}
					});
		}

		return view;
	}

	/**
	 * Checks that the activity implements the OnDirectionSelectedListener
	 * Interface and saves the a reference to the listener for later use.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a clearer message if the host activity does not implement the
			// listener.
			mListener = (OnDirectionSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDirectionSelectedListener");
		}
	}

	/* The activity that creates an instance of this fragment must implement
	 * this interface to receive callbacks when a direction is selected. */
	public interface OnDirectionSelectedListener {
		void onDirectionSelected();
	}

	/* Changes the background of the pressed button and saves the direction
	 * parameter to the AppData singleton for access by the rest of the app.*/
	public void pickDirection(View button) {
		Log.v(DirectionFragment.class.getName(), "pickDirection called.");
		int directionId = button.getId();
		String direction = "";
		switch (directionId) {
		case R.id.button_uptown:
			direction = "Uptown";
			break;
		case R.id.button_downtown:
			direction = "Downtown";
			break;
		case R.id.button_east:
			direction = "East";
			break;
		case R.id.button_west:
			direction = "West";
			break;
		}
		// Pressing the already selected button deselects it: the direction becomes "1" and the
		// button returns to its plain background.
		if (direction.equals(AppData.getInstance().getDirection())) {
			direction = AppData.NO_DIRECTION;
			button.setBackgroundResource(R.drawable.direction_button);
		} else {
			button.setBackgroundResource(R.drawable.direction_button_selected);
		}
		AppData.getInstance().setDirection(direction);

		// Reset background of non-selected buttons
		int[] dirIds = { R.id.button_uptown, R.id.button_downtown,
				R.id.button_east, R.id.button_west };
		View view = null;
		for (int dirId : dirIds) {
			if (directionId != dirId) {
				// The other buttons are looked up through the pressed button's parent, so all four
				// buttons must share that parent.
				view = (View) button.getParent();
				view.findViewById(dirId).setBackgroundResource(
						R.drawable.direction_button);
			}
		}
	}
}

/*
 * First screen of the capture flow. It shows the unit's message over a transparent overlay, with a
 * camera button that opens UAFragCaptureCamera and keeps this screen in history. The template's
 * overlay is made transparent on creation and is given the content background colour again in
 * onDestroy.
 */
package nl.obbetix.units.capture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UARelativeLayout;
import nl.obbetix.units.Unit;
import nl.obbetix.volvoniham.R;

public class UAFragCapture extends Unit {

    private UAModelCapture captureModel;
    private TextView captureText;
    private Fontastic nextButton;
    private String message;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.capture_unit, container, false);
        // The "unit_model" argument must be a UAModelCapture, or this cast throws.
        captureModel = (UAModelCapture) this.getUnitModel();
        initCapture();
        return rootView;
    }

    private void initCapture() {
        setText();
        setNextButton();
        // Runs even when setText has already navigated to the camera, so the overlay is
        // transparent in either case.
        setBackground(true);
    }

    private void setText() {
        // An empty or missing message skips this screen and goes straight to the camera with
        // history kept.
        message = captureModel.getMessage();

        if (message == null || message.trim().equals("")) {
            final UAFragCaptureCamera uaFragCaptureCamera = new UAFragCaptureCamera();
            navigateTo(uaFragCaptureCamera, null, true);
        } else {
            captureText = (TextView) rootView.findViewById(R.id.capture_text);
            captureText.setText(captureModel.getMessage());
            captureText.setTextColor(getResources().getColor(R.color.white));
        }
    }

    private void setNextButton() {
        nextButton = (Fontastic) rootView.findViewById(R.id.capture_next_button);
        nextButton.setText(getString(R.string.icon_camera));
        nextButton.setTextSize(80);
        nextButton.setTextColor(getResources().getColor(R.color.white));

        // Each tap builds a new camera fragment and adds this screen to the back stack, so the
        // back key returns here.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final UAFragCaptureCamera uaFragCaptureCamera = new UAFragCaptureCamera();
                navigateTo(uaFragCaptureCamera, null, true);
            }
        });
    }

    private void setBackground(final boolean transparent) {
        final UARelativeLayout view =
                (UARelativeLayout) getActivity().findViewById(R.id.template_rootlayout);
        // The overlay belongs to the activity's template layout, not to this fragment, so its
        // colour outlives the fragment unless it is reset.
        final RelativeLayout overlay = (RelativeLayout) view.getLayoutOverlay();

        if (transparent) {
            overlay.setBackgroundColor(getResources().getColor(R.color.transparent));
        } else {
            overlay.setBackgroundColor(csModel.getContentBGColour());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the scheme's content background so later units are not left over a transparent
        // overlay.
        setBackground(false);
    }
}

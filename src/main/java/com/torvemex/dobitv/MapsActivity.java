/*
 * Shows a map centred on the device's last known location and marks nearby places that match a
 * keyword taken from the launching intent. onCreate reads the keyword, and onStart and onStop
 * connect and disconnect the location client. The client's onConnected callback drives
 * moveToCurrentLocation, which moves the camera once and sends a single nearby search. The search
 * callback then adds a marker for each result and fits the camera around them. The map is fetched
 * lazily by setUpMapIfNeeded, and Play services failures are shown through ErrorDialogFragment; a
 * resolved failure reconnects via onActivityResult.
 */
package com.torvemex.dobitv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torvemex.dobitv.client.FoundPlaces;
import com.torvemex.dobitv.client.PlacesClient;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@EActivity(R.layout.activity_maps)
public class MapsActivity extends FragmentActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Request code passed to the resolution flow; onActivityResult reacts only to this code.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final String DIALOG_TAG = "MAPS_ACTIVITY_DIALOG_TAG";
	/**
	 * Search radius sent with the nearby request.
	 */
	private static final int RADIUS_IN_METER = 5000;

	@Bean PlacesClient mPlacesClient;

    @FragmentById(R.id.map) SupportMapFragment mMapFragment; 
    @ViewById TextView pageTitleText;
    
	private String mKeyword;
	private GoogleMap mMap;
	private LocationClient mLocationClient;
	/**
	 * Stays true until the camera has moved and the search has been sent. onConnected acts only
	 * while it is set, so reconnecting after each onStart does not repeat the search or add the
	 * markers again.
	 */
	private boolean mUpdateRequested;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mUpdateRequested = true;
        
		Intent intent = getIntent();
		if (intent != null) {
			mKeyword = intent.getStringExtra("keyword");
			if (mKeyword != null) {
				// Turns '+' into spaces, e.g. "coffee+shop" becomes "coffee shop", before the
				// keyword is shown as the title and used as the search keyword.
				mKeyword = mKeyword.replace("+", " ");
			}
		}
		
		// The activity serves as both the connection and the failure listener; connecting is left
		// to onStart.
		mLocationClient = new LocationClient(this, this, this);
    }

    // Android 15's Activity.findViewById is generic; the generated subclass needs the plain form.
    @Override
    public android.view.View findViewById(int id) {
        return super.findViewById(id);
    }

    @AfterViews void initializeViews() {
    	pageTitleText.setText(mKeyword);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Connecting is asynchronous; onConnected or onConnectionFailed reports the outcome.
    	mLocationClient.connect();
    }
    
    @Override
    protected void onResumeFragments() {
    	super.onResumeFragments();
    	        
        setUpMapIfNeeded();
    }
    
    @Override
    protected void onStop() {
    	// Paired with connect in onStart, so the client is connected only while the activity is
    	// started.
    	mLocationClient.disconnect();
    	
    	super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful resolution for CONNECTION_FAILURE_RESOLUTION_REQUEST retries the
    	// connection; any other request code or result is ignored.
    	switch (requestCode) {
    	case CONNECTION_FAILURE_RESOLUTION_REQUEST:
    		switch (resultCode) {
    		case Activity.RESULT_OK:
    			mLocationClient.connect();
    			break;
    		}
    		break;
    	}
    }
    
    @Click(R.id.closeButton)
    protected void onClick_close() {
    	finish();
    }
    
    /**
     * getMap can still return null while the fragment's map is not ready; mMap then stays null and
     * the next call tries again. Once the map is set it is kept, and the my-location layer is
     * enabled just that once.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }
    }
    
	@Override
	public void onConnected(Bundle bundle) {
		if (mUpdateRequested) {
			moveToCurrentLocation();
		}
	}
	
	private void moveToCurrentLocation() {
		// When Play services are unavailable, servicesConnected shows its own error dialog, so
		// this method then does nothing.
		if (servicesConnected()) {
			setUpMapIfNeeded();
			
			Location here = mLocationClient.getLastLocation();
			// Without a last location or a map nothing moves yet; the next connect from onStart tries
			// again, since mUpdateRequested stays true.
			if (here == null || mMap == null) {
				return;
			}
			// Declared final so the search callback can use it to build the bounds.
			final LatLng hereLatLng = new LatLng(here.getLatitude(), here.getLongitude());
			
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hereLatLng, 13));
			
			// Cleared only after the camera has moved, so each activity instance sends the search
			// at most once.
			mUpdateRequested = false;
			
			// The location is sent as "lat,lng" with Locale.US, so the decimal separator is always
			// a dot; e.g. 37.5 and 127.0 become "37.500000,127.000000".
			mPlacesClient.getPlaces().nearby(
                String.format(Locale.US, "%f,%f", here.getLatitude(), here.getLongitude())
                ,RADIUS_IN_METER
                ,mKeyword
                ,new Callback<FoundPlaces>() {
					@Override
					public void success(FoundPlaces foundPlaces, Response response) {
						// ZERO_RESULTS is handled like OK, so the camera is still fitted; any
						// other status is only logged.
						if ("OK".equals(foundPlaces.status) || "ZERO_RESULTS".equals(foundPlaces.status)) {
							LatLngBounds.Builder builder = new LatLngBounds.Builder();
							builder.include(hereLatLng);
							
							for(FoundPlaces.Place place : foundPlaces.results) {
								mMap.addMarker(new MarkerOptions().position(place.geometry).title(place.name));
								
								builder.include(place.geometry);
								
								// 현재 위치를 기준으로 특정 장소의 반대위치에 있는 위치도 포함
								double counterLat = hereLatLng.latitude + (hereLatLng.latitude - place.geometry.latitude);
								// Example: here at (37.50, 127.00) and a place at (37.52, 127.03)
								// give the mirror point (37.48, 126.97). With every place
								// mirrored, the bounds are symmetric about here, so the current
								// location stays in the centre.
								double counterLng = hereLatLng.longitude + (hereLatLng.longitude - place.geometry.longitude);
								
								LatLng counter = new LatLng(counterLat, counterLng);
								builder.include(counter);
							}
							
							// Gap in pixels kept between the bounds and the map edges.
							int padding = 20;
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
							
							// 너무 확대되었을 경우 줌레밸로 제한
							if (mMap.getCameraPosition().zoom > 13) {
								// When no place was included, the bounds hold only the current
								// point and newLatLngBounds zooms in as far as it can. This step
								// brings the camera back to the level used for the first move.
								mMap.moveCamera(CameraUpdateFactory.zoomTo(13));
							}
						} else {
				    		Log.d(TAG, "result: " + foundPlaces.status);
						}
					}
		
					@Override
					public void failure(RetrofitError error) {
						// A failed request leaves the map on the current location with no markers
						// added.
						Log.d(TAG, "Failed");
					}
				});
			
		}
	}

	@Override
	public void onDisconnected() {
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With a resolution, Play services starts its own activity, and the result comes back to
		// onActivityResult under CONNECTION_FAILURE_RESOLUTION_REQUEST. Otherwise an error dialog
		// is shown, if one exists for the error code.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			if (errDialog != null) {
				ErrorDialogFragment fragment = new ErrorDialogFragment();
				fragment.setDialog(errDialog);
				fragment.show(getSupportFragmentManager(), DIALOG_TAG);
			}
		}
	}
	
	private boolean servicesConnected() {
		int resCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// Request code 0 matches no case in onActivityResult, so nothing the user does in this
			// dialog triggers a reconnect.
			Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(resCode, this, 0);
			if (errDialog != null) {
				ErrorDialogFragment fragment = new ErrorDialogFragment();
				fragment.setDialog(errDialog);
				fragment.show(getSupportFragmentManager(), DIALOG_TAG);
			}
			return false;
		}
	}
	
	/**
	 * Wraps a ready-made Dialog in a DialogFragment so it can be shown through the support
	 * fragment manager. setDialog must be called before show, because onCreateDialog just returns
	 * the stored dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;
		
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstance) {
			return mDialog;
		}
	}
}

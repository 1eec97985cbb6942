package slide.carFrenzy;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoding service, for every Geocoder the app makes: it answers with the addresses
 * a test gives it. Set for all tests in robolectric.properties, so they share one sandbox.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
	static final List<Address> ADDRESSES = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return ADDRESSES;
	}
}

/*
 * Tests the Binder path of a licence check: the request and the store's answer both travel through
 * a Proxy and a Parcel, not direct calls.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.os.IInterface;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ILicensingServiceTest {

	@Test
	public void checkLicenseAndItsAnswerCrossTheProxies() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Both binders hide their local interface, so each call goes through a Proxy and a Parcel.
		ILicenseResultListener listener = new ILicenseResultListener.Stub() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			public void verifyLicense(int code, String signedData, String signature, String dialog) {
				calls.add(code + " " + signedData + " " + signature + " " + dialog);
			}
		};
		ILicensingService.Stub store = new ILicensingService.Stub() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}

			public void checkLicense(long nonce, String packageName, String requestMap, ILicenseResultListener answer)
					throws RemoteException {
				calls.add(nonce + " " + packageName + " " + requestMap);
				// The answer goes back through the listener's proxy, so its four arguments are
				// written to a Parcel and read back out by onTransact.
				answer.verifyLicense(1, "1|42|com.example.app|3||5", "c2ln", "{}");
			}
		};

		// Because queryLocalInterface returns null, asInterface wraps the store in a Proxy. The
		// assertion expects both calls to be recorded by the time checkLicense returns, the
		// request first and the answer second, with every argument unchanged.
		ILicensingService.Stub.asInterface(store).checkLicense(42L, "com.example.app", "{\"app_name\":\"App\"}", listener);
		assertEquals(Arrays.asList("42 com.example.app {\"app_name\":\"App\"}", "1 1|42|com.example.app|3||5 c2ln {}"), calls);
	}
}

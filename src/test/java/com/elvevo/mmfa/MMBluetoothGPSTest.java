/*
 * Checks MMBluetoothGPS as the native side drives it: listing bonded devices, opening a connection
 * by address, passing received bytes to gotBytes and writing with Output. pairGps grants
 * BLUETOOTH_CONNECT, enables the default adapter and bonds one device; device() then reaches the
 * socket onOpen connected, whose input feeder plays the GPS and whose output sink shows what was
 * sent. The reader runs on gps.thread, so awaitGotBytes polls for its calls and close joins it.
 */
package com.elvevo.mmfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** Bluetooth GPS, driven as the native side does, with Robolectric's socket as the device. */
@RunWith(RobolectricTestRunner.class)
public class MMBluetoothGPSTest
{
	static final String ADDRESS = "00:11:22:33:44:55";

	@Before
	public void pairGps()
	{
		NativeSide.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice gps = adapter.getRemoteDevice(ADDRESS);
		shadowOf(gps).setName("GPS 10");
		shadowOf(adapter).setBondedDevices(Set.of(gps));
	}

	/** The device end of the socket onOpen connects (Robolectric hands one socket until reset). */
	static ShadowBluetoothSocket device() throws Exception
	{
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		return shadowOf(socket);
	}

	static String received(ShadowBluetoothSocket device, int n) throws Exception
	{
		byte[] bytes = new byte[n];
		// Exactly n bytes must be waiting: fewer or more means Output sent something else.
		assertEquals(n, device.getOutputStreamSink().available());
		device.getOutputStreamSink().read(bytes);
		return new String(bytes);
	}

	static List<String> gotBytes()
	{
		return NativeSide.calls.stream().filter(c -> c.startsWith("gotBytes")).collect(Collectors.toList());
	}

	void awaitGotBytes(int count) throws InterruptedException
	{
		// Waits up to 500 rounds of 10 ms for count gotBytes calls, idling the main looper each
		// round; it returns without failing and leaves the check to the caller.
		for (int i = 0; i < 500 && gotBytes().size() < count; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** onClose, and the device's end goes too: Robolectric's socket close leaves the reader blocked. */
	static void close(MMBluetoothGPS gps, ShadowBluetoothSocket device) throws Exception
	{
		gps.onClose();
		device.getInputStreamFeeder().close();
		((Thread) gps.thread).join(5000);
	}

	@Test
	public void listsReadsWritesAndWritesAgainAfterReconnect() throws Exception
	{
		MMBluetoothGPS gps = new MMBluetoothGPS();
		assertNull(gps.status);
		gps.getDeviceList(RuntimeEnvironment.getApplication());
		assertArrayEquals(new String[] {"GPS 10"}, gps.device_names);
		assertArrayEquals(new String[] {ADDRESS}, gps.device_addresses);

		gps.onOpen(ADDRESS);
		ShadowBluetoothSocket device = device();
		// Each line is fed and awaited before the next, so each arrives as its own call; 10 is the
		// line's byte count with its CR LF.
		device.getInputStreamFeeder().write("$GPGGA,1\r\n".getBytes());
		awaitGotBytes(1);
		device.getInputStreamFeeder().write("$GPRMC,2\r\n".getBytes());
		awaitGotBytes(2);
		assertEquals(List.of("gotBytes($GPGGA,1\r\n, 10)", "gotBytes($GPRMC,2\r\n, 10)"), gotBytes());
		// Output sends the first 5 bytes and answers true while connected.
		assertTrue(gps.Output("PMTK1".getBytes(), 5));
		assertEquals("PMTK1", received(device, 5));

		close(gps, device);
		ShadowBluetoothDevice.reset();			// a new connection gets a new socket
		gps.onOpen(ADDRESS);
		device = device();
		assertTrue(gps.Output("PMTK2".getBytes(), 5));
		assertEquals("PMTK2", received(device, 5));
		close(gps, device);
	}

	@Test
	public void disabledAdapterAndMalformedAddress()
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// With the adapter off, status is already set once the object is built.
		assertEquals("Bluetooth is disabled", new MMBluetoothGPS().status);

		MMBluetoothGPS gps = new MMBluetoothGPS();
		gps.onOpen("not an address");
		// A malformed address starts no reader thread, and Output then answers false.
		assertNull(gps.thread);
		assertFalse(gps.Output(new byte[] {1}, 1));
	}
}

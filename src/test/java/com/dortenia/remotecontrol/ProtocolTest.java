package com.dortenia.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.protocol.impl.GameKeyControlRequest;
import com.dortenia.remotecontrol.protocol.impl.JoyStickControlRequest;
import com.dortenia.remotecontrol.protocol.impl.MotionControlRequest;
import com.dortenia.remotecontrol.protocol.impl.ScrollControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SensorControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SoftKeyControlRequest;
import com.dortenia.remotecontrol.tv.TvBox;
import com.dortenia.remotecontrol.util.DataTypesConvert;
import com.dortenia.remotecontrol.util.ResponseControlUtil;
import com.dortenia.remotecontrol.voice.VoiceControlRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each request decodes to the fields it was encoded with; the byte conversions round-trip.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/**
	 * Pairs the encoded bytes with a sender address, as a received datagram would arrive. Each
	 * decoding constructor therefore reads exactly the bytes that encode() produced.
	 */
	private static UDPPacket wire(RemoteControlRequest request) {
		return new UDPPacket(request.encode(), "127.0.0.1");
	}

	@Test
	public void everyRequestDecodesToWhatWasEncoded() {
		SoftKeyControlRequest key = new SoftKeyControlRequest();
		key.setKeyCode(36);
		key.setLongPress(true);
		key.setCapsOn(true);
		SoftKeyControlRequest key2 = new SoftKeyControlRequest(wire(key));
		// The control type is never set here, so encode() writes it. 513 is also the value TvBox
		// switches on to choose SoftKeyControlRequest, so changing it on one side breaks the
		// other.
		assertEquals(513, key2.getControlType());
		assertEquals(36, key2.getKeyCode());
		assertTrue(key2.isLongPress() && key2.isCapsOn());

		MotionControlRequest motion = new MotionControlRequest();
		// Using 261, which is 0x105, checks that the action keeps its upper bits and not just its
		// low byte. The negative and fractional coordinates check the float encoding.
		motion.setMotion(261, true, 300, 200, new int[] {0, 1}, new float[] {1.5f, -2f}, new float[] {3f, 4.25f});
		MotionControlRequest motion2 = new MotionControlRequest(wire(motion));
		assertEquals(261, motion2.getAction());
		assertTrue(motion2.isTouchMode());
		assertEquals(300, motion2.getZoneWidth());
		assertEquals(200, motion2.getZoneHeight());
		assertArrayEquals(new int[] {0, 1}, motion2.getPointerIds());
		// A delta of 0 demands exact float equality, so the encoding must carry the float's full
		// value without any rounding.
		assertArrayEquals(new float[] {1.5f, -2f}, motion2.getX(), 0);
		assertArrayEquals(new float[] {3f, 4.25f}, motion2.getY(), 0);

		ScrollControlRequest scroll = new ScrollControlRequest();
		scroll.setScroll(2, -7.5f, 480, 2);
		ScrollControlRequest scroll2 = new ScrollControlRequest(wire(scroll));
		assertEquals(2, scroll2.getOrientation());
		assertEquals(-7.5f, scroll2.getOffset(), 0);
		assertEquals(480, scroll2.getBarLength());
		assertEquals(2, scroll2.getAction());

		JoyStickControlRequest stick = new JoyStickControlRequest();
		stick.setJoyStick(1, 0, new int[] {9, 8}, new int[] {0, 1}, new float[] {5f, 6f}, new float[] {-5f, 0f}, new int[] {96, 48});
		JoyStickControlRequest stick2 = new JoyStickControlRequest(wire(stick));
		// Each array given above has two entries, yet the decoded request is expected to hold only
		// the first entry of each. The encoding therefore carries one widget, not both.
		assertArrayEquals(new int[] {9}, stick2.getWidgetIds());
		assertArrayEquals(new int[] {0}, stick2.getPointerIds());
		assertArrayEquals(new float[] {5f}, stick2.getX(), 0);
		assertArrayEquals(new float[] {-5f}, stick2.getY(), 0);
		assertArrayEquals(new int[] {96}, stick2.getSize());

		SensorControlRequest sensor = new SensorControlRequest();
		sensor.setSensor(4, SensorControlRequest.COMMAND_VALUES, new float[] {0.1f, -9.8f, 3f});
		SensorControlRequest sensor2 = new SensorControlRequest(wire(sensor));
		assertEquals(4, sensor2.getSensorType());
		assertEquals(SensorControlRequest.COMMAND_VALUES, sensor2.getCommand());
		assertArrayEquals(new float[] {0.1f, -9.8f, 3f}, sensor2.getValues(), 0);

		GameKeyControlRequest game = new GameKeyControlRequest();
		game.setKeyCode(96);
		game.setAction(1);
		GameKeyControlRequest game2 = new GameKeyControlRequest(wire(game));
		// 770 is the game-key type that TvBox dispatches on.
		assertEquals(770, game2.getControlType());
		assertEquals(96, game2.getKeyCode());
		assertEquals(1, game2.getAction());

		VoiceControlRequest voice = new VoiceControlRequest();
		voice.setControlType(3);
		// The phrase mixes Chinese and ASCII, so the round trip only passes if encode and decode
		// use the same multi-byte charset.
		voice.setmVoiceStr("打开 weather");
		VoiceControlRequest voice2 = new VoiceControlRequest(wire(voice));
		assertEquals(3, voice2.getControlType());
		assertEquals("打开 weather", voice2.getmVoiceStr());
	}

	@Test
	public void intsRoundTripAtTheEdges() {
		// -1 and MIN_VALUE exercise the sign bit, while 255 and 256 exercise a carry into the next
		// byte.
		for (int value : new int[] {0, 1, -1, 255, 256, Integer.MAX_VALUE, Integer.MIN_VALUE, 0x12345678}) {
			// The last two arguments are inclusive start and end indices, so 0 to 3 covers all
			// four bytes.
			assertEquals(value, DataTypesConvert.changeByteToInt(DataTypesConvert.int2byte(value), 0, 3));
		}
		// The most significant byte comes first.
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, DataTypesConvert.int2byte(0x12345678));
		byte[] bytes = {9, 0, 0, 1, 0, 7};
		// Indices 2 through 5 of {9,0,0,1,0,7} are 0, 0, 1, 0 in the high half and 0, 7 in the low
		// half, giving 0x00010007. The leading 9 is ignored, which shows the start offset is
		// honoured.
		assertEquals(0x00010007, DataTypesConvert.changeByteToInt(bytes, 2, 5));
	}

	@Test
	public void withoutADeviceNothingIsSent() throws Exception {
		TvBox tv = TestSupport.tv("Living room TV", "127.0.0.2");
		try {
			ResponseControlUtil.setConnectDevice(null);
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
			assertFalse(ResponseControlUtil.PostSoftKeyEvent(3, false, false));
			assertFalse(ResponseControlUtil.PostMotionEvent(event, false, 10, 10));
			assertFalse(ResponseControlUtil.PostScrollEvent(1, 2f, 10, 2));
			assertFalse(ResponseControlUtil.PostJoyStickEvent(1, 0, new int[1], new int[1], new float[1], new float[1], new int[1]));
			assertFalse(ResponseControlUtil.EnableGsensorControl());
			// This gives the listener threads time to print anything that arrived, so the empty
			// list that follows means nothing was sent.
			Thread.sleep(300);
			assertTrue(tv.lines().isEmpty());
		} finally {
			// Closing in finally frees the fixed ports even when an assertion fails, so the next
			// test can bind the same address.
			tv.close();
		}
	}
}

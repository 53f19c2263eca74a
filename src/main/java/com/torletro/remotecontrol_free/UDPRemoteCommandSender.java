/*
 * Builds fixed-size binary command datagrams and sends them over one UDP socket opened in the
 * constructor. setAddress must run before any send so both reusable packets carry a destination.
 * Each send method zeroes and refills a byte buffer that its packet wraps, then sends it. The
 * mouse helpers and sendRemoteCommand use the 32-byte mCmd32 with a CRC32 of bytes 4..31 in bytes
 * 0..3, while the V2 methods use the 36-byte mCmd36 with a byte-wise XOR check at the end. Every
 * send rewrites these instance buffers in place, so calls on one instance must not overlap.
 */
package com.torletro.remotecontrol_free;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

public class UDPRemoteCommandSender {
	private static final String TAG = UDPRemoteCommandSender.class.getSimpleName();
	
	public static final int MOUSEEVENTF_MOVE = 0x01;
	public static final int MOUSEEVENTF_LEFTDOWN = 0x02;
	public static final int MOUSEEVENTF_LEFTUP = 0x04;
	
	public static final int INPUT_MOUSE=0;
    public static final int INPUT_KEYBOARD=1;
    public static final int INPUT_HARDWARE=2;

	protected DatagramSocket       mClientSocket;
	protected InetAddress          mIPAddr;
	/**
	 * mPacket wraps mCmd32 and mPacket36 wraps mCmd36 directly, so refilling the arrays changes
	 * what the next send transmits without rebuilding the packets.
	 */
	protected DatagramPacket       mPacket;
	protected DatagramPacket       mPacket36;

	/**
	 * Read once at class load; packageMouseRemoteCommand picks its byte order from it, while
	 * sendRemoteCommand writes little-endian whatever this holds.
	 */
	protected static boolean       mIsLittleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	
	byte[] mCmd32 = new byte[32];
	byte[] mCmd36 = new byte[36];
	/**
	 * Scratch copy of mCmd32 bytes 4..31, the 28 bytes the CRC32 covers.
	 */
	byte[] mCmdOriginal = new byte[28];

	/**
	 * DatagramSocket() binds to any free local port; a SocketException maps to
	 * ERROR_SOCKET_BIND_FAILED, anything else to ERROR_UNKNOWN.
	 */
	public UDPRemoteCommandSender() throws UDPRemoteCommandSenderException {
		try
		{
			mClientSocket = new DatagramSocket();
			mPacket = new DatagramPacket(mCmd32, mCmd32.length);
			mPacket36 = new DatagramPacket(mCmd36, mCmd36.length);
		}
		catch (SocketException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_SOCKET_BIND_FAILED, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();					
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN, e.getMessage());
		}
	}	
	/**
	 * Coordinates are cast to int, truncating toward zero: 12.9 becomes 12 and -3.7 becomes -3.
	 * Any exception from send is wrapped as ERROR_IO.
	 */
	public void sendMouseMoveCommand(float x, float y) throws UDPRemoteCommandSenderException {
		packageMouseRemoteCommand(MOUSEEVENTF_MOVE, (int)x, (int)y);

		try {
			mClientSocket.send(mPacket);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}
	}

	/**
	 * Same packet as the move command except for the left-button-down value in the flags word.
	 */
	public void sendMouseLDownCommand(float x, float y) throws UDPRemoteCommandSenderException {
		packageMouseRemoteCommand(MOUSEEVENTF_LEFTDOWN, (int)x, (int)y);

		try {
			mClientSocket.send(mPacket);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}
	}

	public void sendMouseLUpCommand(float x, float y) throws UDPRemoteCommandSenderException {
		packageMouseRemoteCommand(MOUSEEVENTF_LEFTUP, (int)x, (int)y);

		try {
			mClientSocket.send(mPacket);				
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}
	}
	
	/**
	 * Queries the native order afresh on each call, unlike the cached mIsLittleEndian.
	 */
	public static boolean isLittleEndian() {
		Log.d(TAG, "ByteOrder: " + ByteOrder.nativeOrder());
		return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}

	/**
	 * getByName may block on a DNS lookup. A port that isn't a decimal int, or is out of range,
	 * lands in the generic catch as ERROR_UNKNOWN; the port is parsed only after mPacket takes the
	 * new address, so mPacket then keeps that address with its old port.
	 */
	public void setAddress(String server, String port) throws UDPRemoteCommandSenderException {
		try
		{
			mIPAddr = InetAddress.getByName(server);
			mPacket.setAddress(mIPAddr);
			mPacket.setPort(Integer.parseInt(port));

			mPacket36.setAddress(mIPAddr);
			mPacket36.setPort(Integer.parseInt(port));
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();					
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN_HOST, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();					
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_UNKNOWN, e.getMessage());
		}

	}

	/**
	 * Packs seven ints little-endian into bytes 4..31 of mCmd32, then puts the CRC32 of those 28
	 * bytes little-endian in bytes 0..3. Example: dx = 0x12345678 gives bytes 12..15 = 78 56 34
	 * 12, and dx = -1 gives FF FF FF FF.
	 */
	public void sendRemoteCommand(int type,
							int auth_id, 
							int dx, 
							int dy, 
							int mouse_data, 
							int dwFlags, 
							int time
                    		) throws UDPRemoteCommandSenderException {
		Arrays.fill(mCmd32, (byte) 0);
		Arrays.fill(mCmdOriginal, (byte) 0);

		byte[] buf = mCmd32;
		
		buf[7] = (byte) (type >>> 24);
        buf[6] = (byte) (type >>> 16);
        buf[5] = (byte) (type >>> 8);
        buf[4] = (byte) type;

        buf[11] = (byte) (auth_id >>> 24);
        buf[10] = (byte) (auth_id >>> 16);
        buf[9] = (byte) (auth_id >>> 8);
        buf[8] = (byte) auth_id;

        buf[15] = (byte) (dx >>> 24);
        buf[14] = (byte) (dx >>> 16);
        buf[13] = (byte) (dx >>> 8);
        buf[12] = (byte) dx;

        buf[19] = (byte) (dy >>> 24);
        buf[18] = (byte) (dy >>> 16);
        buf[17] = (byte) (dy >>> 8);
        buf[16] = (byte) dy;

        buf[23] = (byte) (mouse_data >>> 24);
        buf[22] = (byte) (mouse_data >>> 16);
        buf[21] = (byte) (mouse_data >>> 8);
        buf[20] = (byte) mouse_data;

        buf[27] = (byte) (dwFlags >>> 24);
        buf[26] = (byte) (dwFlags >>> 16);
        buf[25] = (byte) (dwFlags >>> 8);
        buf[24] = (byte) dwFlags;

        buf[31] = (byte) (time >>> 24);
        buf[30] = (byte) (time >>> 16);
        buf[29] = (byte) (time >>> 8);
        buf[28] = (byte) time;
        
		// The CRC must be taken after all seven fields are written, since it covers bytes 4..31
		// and not the checksum bytes themselves.
		System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);	
		long crc = crc32ChecksumGenerator(mCmdOriginal);

        // CRC32 values fit in 32 bits, so these four bytes hold the value whole; 0xCBF43926 is
        // written as 26 39 F4 CB.
        buf[3] = (byte) (crc >>> 24);
        buf[2] = (byte) (crc >>> 16);
        buf[1] = (byte) (crc >>> 8);
        buf[0] = (byte) crc;
        
        // Only IOException is wrapped as ERROR_IO here; unchecked exceptions from send pass up
        // unchanged, unlike in the mouse methods, which catch Exception.
        try {
			mClientSocket.send(mPacket);				
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}
        
        
	}
	
	/**
	 * 36-byte layout: a fixed two-byte header at 0..1, a 16-bit length at 2..3, seven 32-bit
	 * little-endian fields at 4..31, and a four-byte XOR check at 32..35. unused is never written.
	 */
	public void sendRemoteCommandV2(int unused,
									int length,
									int token, 
									int type,
									int dx,
									int dy,
									int mouse_data,
									int dwFlags, 
									int time
									) throws UDPRemoteCommandSenderException {
		
		Arrays.fill(mCmd36, (byte) 0);
		Arrays.fill(mCmdOriginal, (byte) 0);

		byte[] buf = mCmd36;

		// Set Header
		buf[1] = (byte) 0x4D;
		buf[0] = (byte) 0x4B;

		// Only the low 16 bits of length are sent.
		buf[3] = (byte) (length >>> 8);
        // Example: length 36 (0x24) gives bytes 2..3 = 24 00, and length 0x12345 gives 45 23.
        buf[2] = (byte) length;

        buf[7] = (byte) (token >>> 24);
        buf[6] = (byte) (token >>> 16);
        buf[5] = (byte) (token >>> 8);
        buf[4] = (byte) token;

        buf[11] = (byte) (type >>> 24);
        buf[10] = (byte) (type >>> 16);
        buf[9] = (byte) (type >>> 8);
        buf[8] = (byte) type;

        buf[15] = (byte) (dx >>> 24);
        buf[14] = (byte) (dx >>> 16);
        buf[13] = (byte) (dx >>> 8);
        buf[12] = (byte) dx;

        buf[19] = (byte) (dy >>> 24);
        buf[18] = (byte) (dy >>> 16);
        buf[17] = (byte) (dy >>> 8);
        buf[16] = (byte) dy;

        buf[23] = (byte) (mouse_data >>> 24);
        buf[22] = (byte) (mouse_data >>> 16);
        buf[21] = (byte) (mouse_data >>> 8);
        buf[20] = (byte) mouse_data;

        buf[27] = (byte) (dwFlags >>> 24);
        buf[26] = (byte) (dwFlags >>> 16);
        buf[25] = (byte) (dwFlags >>> 8);
        buf[24] = (byte) dwFlags;

        buf[31] = (byte) (time >>> 24);
        buf[30] = (byte) (time >>> 16);
        buf[29] = (byte) (time >>> 8);
        buf[28] = (byte) time;
        
        // Byte k of the check is the XOR of byte k of every 4-byte word in 0..31, header word
        // included, so XOR-ing all nine words of the packet gives zero. Example: if buf[0] = 0x4B
        // and buf[4] = 0x01 are the only nonzero bytes in that lane, buf[32] = 0x4A.
        buf[32] = (byte) (buf[0] ^ buf[4] ^ buf[8] ^ buf[12] ^ buf[16] ^ buf[20] ^ buf[24] ^ buf[28]);
        buf[33] = (byte) (buf[1] ^ buf[5] ^ buf[9] ^ buf[13] ^ buf[17] ^ buf[21] ^ buf[25] ^ buf[29]);
        buf[34] = (byte) (buf[2] ^ buf[6] ^ buf[10] ^ buf[14] ^ buf[18] ^ buf[22] ^ buf[26] ^ buf[30]);
        buf[35] = (byte) (buf[3] ^ buf[7] ^ buf[11] ^ buf[15] ^ buf[19] ^ buf[23] ^ buf[27] ^ buf[31]);
        

        try {
			mClientSocket.send(mPacket36);				
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}                                                     
	}

	/**
	 * Keyboard form of the 36-byte V2 packet: the same header, length, token and type words, then
	 * wVK and wScan as 16-bit little-endian halves of bytes 12..15, dwFlags at 16..19 and time at
	 * 20..23. Bytes 24..31 stay zero from the fill, so they add nothing to the XOR check.
	 */
	public void sendRemoteKeyboardCommandV2(int unused,
			int length,
			int token, 
			int type,
			int wVK,
			int wScan,
			int dwFlags,
			int time) throws UDPRemoteCommandSenderException {

		Arrays.fill(mCmd36, (byte) 0);
		Arrays.fill(mCmdOriginal, (byte) 0);

		byte[] buf = mCmd36;

		// Set Header
		buf[1] = (byte) 0x4D;
		buf[0] = (byte) 0x4B;

		buf[3] = (byte) (length >>> 8);
		buf[2] = (byte) length;

		buf[7] = (byte) (token >>> 24);
		buf[6] = (byte) (token >>> 16);
		buf[5] = (byte) (token >>> 8);
		buf[4] = (byte) token;

		buf[11] = (byte) (type >>> 24);
		buf[10] = (byte) (type >>> 16);
		buf[9] = (byte) (type >>> 8);
		buf[8] = (byte) type;

		// wVK and wScan are 16-bit fields, so only their low 16 bits are sent.
		buf[13] = (byte) (wVK >>> 8);
		// Example: wVK = 0x0041 gives buf[12] = 0x41 and buf[13] = 0x00.
		buf[12] = (byte) wVK;

		buf[15] = (byte) (wScan >>> 8);
		buf[14] = (byte) wScan;

		buf[19] = (byte) (dwFlags >>> 24);
		buf[18] = (byte) (dwFlags >>> 16);
		buf[17] = (byte) (dwFlags >>> 8);
		buf[16] = (byte) dwFlags;

		buf[23] = (byte) (time >>> 24);
		buf[22] = (byte) (time >>> 16);
		buf[21] = (byte) (time >>> 8);
		buf[20] = (byte) time;

		buf[32] = (byte) (buf[0] ^ buf[4] ^ buf[8] ^ buf[12] ^ buf[16] ^ buf[20] ^ buf[24] ^ buf[28]);
		buf[33] = (byte) (buf[1] ^ buf[5] ^ buf[9] ^ buf[13] ^ buf[17] ^ buf[21] ^ buf[25] ^ buf[29]);
		buf[34] = (byte) (buf[2] ^ buf[6] ^ buf[10] ^ buf[14] ^ buf[18] ^ buf[22] ^ buf[26] ^ buf[30]);
		buf[35] = (byte) (buf[3] ^ buf[7] ^ buf[11] ^ buf[15] ^ buf[19] ^ buf[23] ^ buf[27] ^ buf[31]);


		try {
			mClientSocket.send(mPacket36);				
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
			throw new UDPRemoteCommandSenderException(UDPRemoteCommandSenderException.ERROR_IO, e.getMessage());
		}                                                     
	}


	/**
	 * Fills only dx, dy and dwFlags, leaving bytes 4..11, 20..23 and 28..31 zero, then adds the
	 * CRC32 of bytes 4..31; the caller sends mPacket afterwards. On little-endian devices the
	 * layout matches sendRemoteCommand, and on big-endian ones every field and the CRC are written
	 * most significant byte first.
	 */
	protected void packageMouseRemoteCommand(int dwFlags, int dx, int dy) {
		Arrays.fill(mCmd32, (byte) 0);
		Arrays.fill(mCmdOriginal, (byte) 0);
		
		// Example: dx = 0x00000102 gives bytes 12..15 = 00 00 01 02 in this branch and 02 01 00 00
		// in the other.
		if (!mIsLittleEndian) {
			byte[] buf = mCmd32;
			
			buf[12] = (byte) (dx >>> 24);
	        buf[13] = (byte) (dx >>> 16);
	        buf[14] = (byte) (dx >>> 8);
	        buf[15] = (byte) dx;

	        buf[16] = (byte) (dy >>> 24);
	        buf[17] = (byte) (dy >>> 16);
	        buf[18] = (byte) (dy >>> 8);
	        buf[19] = (byte) dy;

	        buf[24] = (byte) (dwFlags >>> 24);
	        buf[25] = (byte) (dwFlags >>> 16);
	        buf[26] = (byte) (dwFlags >>> 8);
	        buf[27] = (byte) dwFlags;
	        
			System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);	
			long crc = crc32ChecksumGenerator(mCmdOriginal);

	        buf[0] = (byte) (crc >>> 24);
	        buf[1] = (byte) (crc >>> 16);
	        buf[2] = (byte) (crc >>> 8);
	        buf[3] = (byte) crc;
		}
		else {
			byte[] buf = mCmd32;
			
			buf[15] = (byte) (dx >>> 24);
	        buf[14] = (byte) (dx >>> 16);
	        buf[13] = (byte) (dx >>> 8);
	        buf[12] = (byte) dx;

	        buf[19] = (byte) (dy >>> 24);
	        buf[18] = (byte) (dy >>> 16);
	        buf[17] = (byte) (dy >>> 8);
	        buf[16] = (byte) dy;

	        buf[27] = (byte) (dwFlags >>> 24);
	        buf[26] = (byte) (dwFlags >>> 16);
	        buf[25] = (byte) (dwFlags >>> 8);
	        buf[24] = (byte) dwFlags;
	        
			System.arraycopy(mCmd32, 4, mCmdOriginal, 0, 28);	
			long crc = crc32ChecksumGenerator(mCmdOriginal);

	        buf[3] = (byte) (crc >>> 24);
	        buf[2] = (byte) (crc >>> 16);
	        buf[1] = (byte) (crc >>> 8);
	        buf[0] = (byte) crc;
		}
	}
	
	/**
	 * Encodes the string with the platform default charset before hashing, so the result depends
	 * on that charset for non-ASCII text.
	 */
	public long crc32ChecksumGenerator(String str) {
		return crc32ChecksumGenerator(str.getBytes());
	}
	
	/**
	 * Static, so it needs no socket; returns the unsigned 32-bit CRC in a long and logs the input
	 * length and result on each call. Example: the ASCII bytes of "123456789" give 0xCBF43926.
	 */
	public static long crc32ChecksumGenerator(byte[] bytes) {
		CRC32 crc32 = new CRC32();
		crc32.update(bytes);
		Log.d(TAG, "crc32ChecksumGenerator, length="+bytes.length);
		Log.d(TAG, "crc32ChecksumGenerator, crc32="+(crc32.getValue()));
		
		return crc32.getValue();
	}

}

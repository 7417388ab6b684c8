/*
 * Asks an NTP server for the current time over UDP, with one request and one reply. requestTime
 * stamps the outgoing packet with the local wall-clock time and times the exchange with the
 * monotonic elapsedRealtime clock. It then derives the server-corrected time from the four
 * timestamps. getNtpTime returns the last result, which is 0 until a call succeeds.
 */
package unnamed;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpTimeSync {
    /**
     * Estimated true time in Unix milliseconds at the moment the reply arrived.
     */
    private long ntpTime;
    /**
     * elapsedRealtime value when the reply arrived, the instant that ntpTime refers to.
     */
    private long syncRealtime;
    /**
     * Round-trip network delay in milliseconds, not counting the server's processing time.
     */
    private long roundTripDelay;

    /**
     * Returns false on any failure, including no reply within timeout milliseconds, and the fields
     * then keep their earlier values. The socket is closed on every path.
     */
    public boolean requestTime(String ntpHost, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(ntpHost);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);

            // LI = 0, VN = 3, Mode = 3 (client)
            buffer[0] = 0x1b;

            // Both clocks are sampled together, so the arrival time can later be rebuilt from
            // monotonic elapsed time.
            long localRequestTime = System.currentTimeMillis();
            long realTimeBeforeRequest = SystemClock.elapsedRealtime();

            //Send request.
            writeTimestamp(buffer, 40, localRequestTime); //Transmit Timestamp
            socket.send(request);

            //receive
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // The reply overwrites the shared buffer. Offset 24 then holds the transmit time this
            // client sent, which the server echoes back.
            socket.receive(response);

            long responseRealtime = SystemClock.elapsedRealtime();
            // Built from the monotonic clock, so a wall-clock change during the exchange does not
            // shift the arrival time.
            long localResponseTime = localRequestTime + (responseRealtime - realTimeBeforeRequest);

            long requestTimestamp = readTimestamp(buffer, 24); //Originate Timestamp //客户端发送包时间
            long responseRequestTimeStamp = readTimestamp(buffer, 32);  // Receive Timestamp  NTP服务器接收请求时间
            long responseSendTimeStamp = readTimestamp(buffer, 40); //Transmit Timestamp  NTP服务器发送响应时间
            long responseReceivedTime = localResponseTime;
            // Clock offset plus arrival time. Take send 1000, server receive 1600, server send
            // 1610 and arrival 1030: ((1610-1030)+(1600-1000))/2 = 590, so ntpTime = 1620.
            ntpTime = (responseSendTimeStamp - responseReceivedTime + (responseRequestTimeStamp - requestTimestamp)) / 2 + responseReceivedTime;
            syncRealtime = responseRealtime;
            // Elapsed local time minus server processing time: 30 - 10 = 20 ms with the numbers
            // above.
            roundTripDelay = responseRealtime - realTimeBeforeRequest - (responseSendTimeStamp - responseRequestTimeStamp);

        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return true;
    }

    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * Reads four big-endian bytes as an unsigned 32-bit value. Each sign-extended negative byte is
     * mapped back into 128-255, e.g. 0xFF read as -1 becomes 255.
     */
    private long readUInt32(byte[] buffer, int offset) {
        int i0 = buffer[offset];
        int i1 = buffer[offset + 1];
        int i2 = buffer[offset + 2];
        int i3 = buffer[offset + 3];
        i0 = ((i0 & 0x80) == 0x80) ? (i0 & 0x7F) + 0x80 : i0;
        i1 = ((i1 & 0x80) == 0x80) ? (i1 & 0x7F) + 0x80 : i1;
        i2 = ((i2 & 0x80) == 0x80) ? (i2 & 0x7F) + 0x80 : i2;
        i3 = ((i3 & 0x80) == 0x80) ? (i3 & 0x7F) + 0x80 : i3;
        return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + i3;
    }

    // 2208988800 is the number of seconds from 1900 (NTP epoch) to 1970 (Unix epoch).
    //organized as two 32-bit long words, 32 bits are equivalent to 10 decimal digits. The first is the integer part of seconds
    // with the specified epoch and the second the fractional part of a second.
    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUInt32(buffer, offset);
        long fraction = readUInt32(buffer, offset + 4);
        long minusSeconds = 2208988800L;
        // Converts to Unix milliseconds, scaling the fraction by 1000/2^32; e.g. 0x80000000 gives
        // 500 ms.
        return ((seconds - minusSeconds) * 1000L) + ((fraction * 1000L) / 0x100000000L);
    }

    // Write ntp time to buffer offset
    private void writeTimestamp(byte[] buffer, int offset, long time) {
        // Inverse of readTimestamp: 1500 ms becomes 1 second plus the NTP offset and a fraction of
        // 500 * 2^32 / 1000 = 0x80000000.
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;

        long plusSeconds = 2208988800L;
        long timeSeconds = seconds + plusSeconds;
        long timeFraction = (milliseconds * 0x100000000L) / 1000L;

        buffer[offset++] = (byte) (timeSeconds >> 24);
        buffer[offset++] = (byte) (timeSeconds >> 16);
        buffer[offset++] = (byte) (timeSeconds >> 8);
        buffer[offset++] = (byte) (timeSeconds >> 0);

        // The top three fraction bytes come from timeFraction. The random lowest byte is worth
        // under 1/2^24 of a second, far below the millisecond resolution read back.
        buffer[offset++] = (byte) (timeFraction >> 24);
        buffer[offset++] = (byte) (timeFraction >> 16);
        buffer[offset++] = (byte) (timeFraction >> 8);

        // Lowest fraction byte is filled with a random value
        buffer[offset++] = (byte) (Math.random() * 255.0);
    }
}

package net.lanbebex.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads no faster than a given bandwidth (bytes per second). A bandwidth of
 * 0 or less means no limit.
 */
public class LimitedBandwidthStream extends FilterInputStream {

	private int bandwidth;
	private long startTime = -1;
	private long bytesRead = 0;

	public LimitedBandwidthStream(InputStream in, int bandwidth) {
		super(in);
		this.bandwidth = bandwidth;
	}

	public int read() throws IOException {
		throttle(1);
		int b = super.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Below 10 bytes a second a tenth rounds down to 0; the max keeps each read at one byte or
		// more.
		if (bandwidth > 0) {
			// read at most a tenth of a second's worth at a time
			len = Math.max(1, Math.min(len, bandwidth / 10));
		}
		throttle(len);
		int n = super.read(b, off, len);
		if (n > 0) {
			bytesRead += n;
		}
		return n;
	}

	/**
	 * Sleeps until reading len more bytes keeps the average rate within the bandwidth.
	 */
	private void throttle(int len) throws IOException {
		if (bandwidth <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		// The clock starts at the first read, so time between construction and reading earns no
		// credit.
		if (startTime < 0) {
			startTime = now;
		}
		// The rate is averaged over the whole stream: at 1000 bytes a second with 500 read, asking
		// for 100 more waits until 600 ms after the first read. Idle time lets later reads catch
		// up without sleeping.
		long due = startTime + ((bytesRead + len) * 1000L) / bandwidth;
		if (due > now) {
			try {
				Thread.sleep(due - now);
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException("bandwidth wait interrupted");
			}
		}
	}
}

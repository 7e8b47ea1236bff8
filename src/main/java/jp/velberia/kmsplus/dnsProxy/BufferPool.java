/*
 * Static pool of 16384-byte direct ByteBuffers shared across threads. obtain reuses a recycled
 * buffer or allocates a new one, and recycle clears a buffer and queues it again.
 */
package jp.velberia.kmsplus.dnsProxy;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferPool {

	private static ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<ByteBuffer>();

	public static ByteBuffer obtain() {
		ByteBuffer buffer = pool.poll();
		if(buffer == null) {
			buffer = ByteBuffer.allocateDirect(16384);
		}
		return buffer;
	}
	
	public static void recycle(ByteBuffer buffer) {
		buffer.clear();
		pool.offer(buffer);
	}

	public static void clearPool() {
		pool.clear();
	}
}

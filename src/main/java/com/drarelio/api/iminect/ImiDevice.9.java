package com.drarelio.api.iminect;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class ImiDevice {
	/**
	 * Values are single bits; fromNative matches one exact value, so a combined mask such as 0x03
	 * throws NoSuchElementException.
	 */
	public enum ImiStreamType {
		COLOR(0x01),/// RGB image
		DEPTH(0x02),/// Depth image
		IR(0x04),/// IR image
		DEPTH_SKELETON(0x08),/// Skeleton image
		USER_INDEX_SKELETON(0x10),/// User index image
		SKELETON(0x20),/// Skeleton
		DEPTH_IR(0x40),/// Depth+IR image
		FLOOD_IR(0x80); /// Flood IR

		private final int mValue;

		private ImiStreamType(int value) {
			mValue = value;
		}

		public int toNative() {
			return mValue;
		}

		public static ImiStreamType fromNative(int value) {

			for (ImiStreamType type : ImiStreamType.values()) {
				if (type.mValue == value) {
					return type;
				}
			}

			throw new NoSuchElementException();
		}

	}

	 public enum ImiGroupFrameType
	    {
	        NONE,
	        DEPTH_COLOR,           ///<Depth frame + Color frame
	        IR_COLOR,              ///<IR frame + Color frame
	        COLOR,                 ///<Color frame Only
	        IR,                    ///<IR frame Only
	        DEPTH,                 ///<Depth frame Only
	    }
	 
	
	 /**
	  * depthIrFrame holds depth for DEPTH_COLOR and IR for IR_COLOR, and stays null for COLOR
	  * groups.
	  */
	 public static class ImiGroupFrames
	    {
	        public ImiFrame depthIrFrame = null;
	        public ImiFrame colorFrame = null;
	        public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;
	    }
	
	 /**
	  * Reads one depth frame, copies it into the stream's reusable direct buffer and reports
	  * through the latch.
	  */
	 private class DepthFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.DEPTH).m_multiBuffer;
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != imiFrame.getData()
								.capacity()) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer
							.allocateDirect(imiFrame.getData().capacity());
					multilImiBuffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				// Byte order only affects later multi-byte reads; position is reset after the copy
				// so readers start at byte 0.
				multilImiBuffer.order(ByteOrder.nativeOrder());
				multilImiBuffer.put(imiFrame.getData());
				((Buffer) multilImiBuffer).position(0);

				m_multiFrames.depthFrame = imiFrame;
				m_multiFrames.depthFrame.setData(multilImiBuffer);
				m_multiUpdateDepthorIR = true;
			}

			// Counts down even when no frame arrived, so the waiter is not left blocked; only
			// m_multiUpdateDepthorIR tells whether data came.
			m_multiLatch.countDown();

		}
	}

	/**
	 * Splits one combined depth+IR frame into a depth frame and an IR frame, each half its size.
	 */
	private class DepthIRFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH_IR,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer tempBuffer = imiFrame.getData();

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.DEPTH).m_multiBuffer;
				// E.g. a 1228800-byte combined frame needs a 614400-byte depth buffer.
				if (multilImiBuffer.capacity() != tempBuffer.capacity() / 2) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer
							.allocateDirect(tempBuffer.capacity() / 2);
					multilImiBuffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}

				// The first half of the frame holds depth data, the second half IR data
				byte[] m_data = new byte[tempBuffer.capacity()];
                tempBuffer.get(m_data);
                ((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(m_data, 0, tempBuffer.capacity() / 2);
				((Buffer) multilImiBuffer).position(0);

				// A new frame is built with half the size, since the combined frame's size and
				// buffer cover both halves.
				m_multiFrames.depthFrame = new ImiFrame(
						ImiStreamType.DEPTH.toNative(),
						imiFrame.getmPixelFormat(), imiFrame.getFrameNum(),
						imiFrame.getFps(), imiFrame.getWidth(),
						imiFrame.getHeight(), imiFrame.getSize() / 2,
						imiFrame.getTimeStamp(), multilImiBuffer, null,
						imiFrame.getRotationAngle().toNative(), imiFrame
								.getBitPerPixelType().toNative(), imiFrame
								.getPictureType().toNative());

				multilImiBuffer = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != tempBuffer.capacity() / 2) {
					m_Streams.get(ImiStreamType.IR).m_multiBuffer = ByteBuffer
							.allocateDirect(tempBuffer.capacity() / 2);
					multilImiBuffer = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(m_data, tempBuffer.capacity() / 2, tempBuffer.capacity() / 2);
				((Buffer) multilImiBuffer).position(0);

				m_multiFrames.irFrame = new ImiFrame(
						ImiStreamType.IR.toNative(), imiFrame.getmPixelFormat(),
						imiFrame.getFrameNum(), imiFrame.getFps(),
						imiFrame.getWidth(), imiFrame.getHeight(),
						imiFrame.getSize() / 2, imiFrame.getTimeStamp(),
						multilImiBuffer, null, imiFrame.getRotationAngle()
								.toNative(), imiFrame.getBitPerPixelType()
								.toNative(), imiFrame.getPictureType()
								.toNative());

				m_multiUpdateDepthorIR = true;
			}

			m_multiLatch.countDown();

		}
	}

	/**
	 * Same as DepthFrameThread, but for the flood IR stream, stored as the IR frame.
	 */
	private class FloodIRFrameThread implements Runnable {

		@Override
		public void run() {

			ImiFrame imiFrame = readNextFrame(ImiStreamType.FLOOD_IR,
					m_readMutilFrameOtherTimeOut);
			if (imiFrame != null) {

				ByteBuffer multilImiBuffer = m_Streams
						.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				if (multilImiBuffer == null
						|| multilImiBuffer.capacity() != imiFrame.getData()
								.capacity()) {
					m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer = ByteBuffer
							.allocateDirect(imiFrame.getData().capacity());
					multilImiBuffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				}

				((Buffer) multilImiBuffer).position(0);
				multilImiBuffer.order(ByteOrder.nativeOrder());
				multilImiBuffer.put(imiFrame.getData());
				((Buffer) multilImiBuffer).position(0);

				m_multiFrames.irFrame = imiFrame;
				m_multiFrames.irFrame.setData(multilImiBuffer);
				m_multiUpdateDepthorIR = true;
			}

			m_multiLatch.countDown();

		}
	}

	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	/**
	 * Scratch copy of the combined frame, reused while its size stays the same.
	 */
	private byte[] depthirBuffer = null;
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;
	
	private Queue<ImiFrame> colorFrameQueue = new LinkedList<ImiFrame>();
	private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<ImiGroupFrames>();
	/**
	 * Pools of recycled direct buffers, always accessed under their own monitor.
	 */
	private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<ByteBuffer>();
	private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<ByteBuffer>();
	/**
	 * Groups ready for consumers; accessed under its own monitor, which is notified on each offer.
	 */
	private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiGroupFrames>();

	private ImiMultiFrames m_multiFrames = new ImiMultiFrames();
	private int m_readMutilFrameOtherTimeOut;
	private CountDownLatch m_multiLatch;
	private boolean m_multiUpdateDepthorIR;
	
	
	private class GetFramesTask extends TimerTask {
		@Override
		public void run() {
			
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			// Nothing is read unless the device or the camera is open.
			if(!b_DeviceOpened && !b_CameraOpened)
				return;
			if(  m_Streams == null)
				return;
			ImiStream color = m_Streams.get(ImiStreamType.COLOR);
			if (b_CameraOpened == true && color != null && color.isOpened()) {
				ImiFrame imiFrameColor = readNextFrame(ImiStreamType.COLOR, 0);
				if( imiFrameColor != null) {
                ByteBuffer tempBuffer = imiFrameColor.getData();
                ByteBuffer multilImiBuffer = null;
                synchronized(colorDataQueueFree){
                    multilImiBuffer = colorDataQueueFree.poll();
                }
                
                // A pooled buffer is reused only when its capacity matches; otherwise a new direct
                // buffer is allocated and the polled one is not returned.
                if(multilImiBuffer == null || multilImiBuffer.capacity() != tempBuffer.capacity())
                    multilImiBuffer =ByteBuffer.allocateDirect(tempBuffer.capacity());
                ((Buffer) multilImiBuffer).position(0);
                multilImiBuffer.order(ByteOrder.nativeOrder());
                multilImiBuffer.put(tempBuffer);
                ((Buffer) multilImiBuffer).position(0);
                
                ImiFrame imiFrame2 =new ImiFrame(ImiStreamType.COLOR.toNative(),imiFrameColor.getmPixelFormat(),imiFrameColor.getFrameNum(),imiFrameColor.getFps(), imiFrameColor.getWidth(),
                        imiFrameColor.getHeight(), imiFrameColor.getSize(), imiFrameColor.getTimeStamp(), multilImiBuffer, null, imiFrameColor.getRotationAngle().toNative(), 
                        imiFrameColor.getBitPerPixelType().toNative(), imiFrameColor.getPictureType().toNative());
                
                // When the queue already holds more than 6 frames, the oldest leaves unpaired as a
                // COLOR group, so at most 7 remain after the offer below.
                if (colorFrameQueue.size() > 6) {
                	ImiGroupFrames groupFramesTx =  new ImiGroupFrames();
                	groupFramesTx.colorFrame = colorFrameQueue.poll();
                	groupFramesTx.frameType = ImiGroupFrameType.COLOR;
                	// Trimming to 6 before the offer keeps the back queue at 7 entries or fewer;
                	// trimmed groups are dropped here, not passed to pushbackFreeBuffer.
                	while(groupFramesQueueback.size() > 6){
                		groupFramesQueueback.poll();
					}
                	groupFramesQueueback.offer(groupFramesTx);
				}
                colorFrameQueue.offer(imiFrame2);
                // One finished group moves to the front queue per color frame read.
                if (groupFramesQueueback.size() > 0) {
                	ImiGroupFrames groupFramesTx = null;
                	synchronized (groupFramesQueueFront) {
                		// The front queue is capped at 7 entries; the evicted group is passed to
                		// pushbackFreeBuffer after the lock is released.
                		if(groupFramesQueueFront.size() > 6 ){
                			groupFramesTx = groupFramesQueueFront.poll();
            			}
                		ImiGroupFrames groupFramesTxBack = groupFramesQueueback.poll();
                		groupFramesQueueFront.offer(groupFramesTxBack);
                		// Wakes one thread waiting on groupFramesQueueFront.
                		groupFramesQueueFront.notify();
					}
                	if(groupFramesTx !=null)
                		pushbackFreeBuffer(groupFramesTx);
				}
				}
			}
			ImiStream depthIR = m_Streams.get(ImiStreamType.DEPTH_IR);
			if (b_DeviceOpened == true && depthIR != null && depthIR.isOpened()) {
				ImiFrame imiFrame = readNextFrame(ImiStreamType.DEPTH_IR, 0);
				// Without a depth+IR frame the tick ends here; color was already handled above.
				if( imiFrame == null)
					return;
				ByteBuffer tempBuffer = imiFrame.getData();
				if( depthirBuffer == null || depthirBuffer.length !=tempBuffer.capacity() )
                    depthirBuffer = new byte[tempBuffer.capacity()];
                
                // Reading the whole capacity needs the frame buffer at position 0 with its limit
                // at capacity, or a BufferUnderflowException is thrown.
                tempBuffer.get(depthirBuffer);
                
                ByteBuffer multilImiBuffer = null;
                ByteBuffer multilImiBuffer2 = null;
                // Both halves take pooled buffers in one locked step; each is reused only if it is
                // half the frame's capacity, e.g. a 1228800-byte frame needs two 614400-byte
                // buffers.
                synchronized(depthirDataQueueFree){
                    multilImiBuffer = depthirDataQueueFree.poll();
                    if(multilImiBuffer == null || multilImiBuffer.capacity() != tempBuffer.capacity()/2)
                        multilImiBuffer = ByteBuffer.allocateDirect(tempBuffer.capacity()/2);
                    
                    multilImiBuffer2 = depthirDataQueueFree.poll();
                    if(multilImiBuffer2 == null || multilImiBuffer2.capacity() != tempBuffer.capacity()/2)
                        multilImiBuffer2 = ByteBuffer.allocateDirect(tempBuffer.capacity()/2);
                }
                
                ((Buffer) multilImiBuffer).position(0);
                multilImiBuffer.order(ByteOrder.nativeOrder());
                // The first half is depth and the second half is IR, the same split as in
                // DepthIRFrameThread.
                multilImiBuffer.put(depthirBuffer,0,tempBuffer.capacity()/2);
                ((Buffer) multilImiBuffer).position(0);
                ImiFrame imiFrameDepth = new ImiFrame( ImiStreamType.DEPTH.toNative(),imiFrame.getmPixelFormat(),imiFrame.getFrameNum(),imiFrame.getFps(),
                        imiFrame.getWidth(),imiFrame.getHeight(),imiFrame.getSize()/2, imiFrame.getTimeStamp(), multilImiBuffer, null, imiFrame.getRotationAngle().toNative(),
                        imiFrame.getBitPerPixelType().toNative(), imiFrame.getPictureType().toNative());
                ((Buffer) multilImiBuffer2).position(0);
                multilImiBuffer2.order(ByteOrder.nativeOrder());
                multilImiBuffer2.put(depthirBuffer,tempBuffer.capacity()/2,tempBuffer.capacity()/2);
                ((Buffer) multilImiBuffer2).position(0);
                // The IR timestamp is shifted back by frameNum, so IR is matched against color at
                // that offset time; e.g. timestamp 500000 with frameNum 30000 gives 470000.
                ImiFrame imiFrameIr = new ImiFrame( ImiStreamType.IR.toNative(),imiFrame.getmPixelFormat(),imiFrame.getFrameNum(),imiFrame.getFps(),
                        imiFrame.getWidth(),imiFrame.getHeight(),imiFrame.getSize()/2, imiFrame.getTimeStamp()-imiFrame.frameNum, multilImiBuffer2, null, imiFrame.getRotationAngle().toNative(),
                        imiFrame.getBitPerPixelType().toNative(), imiFrame.getPictureType().toNative());
                // This clamp runs after the IR timestamp was derived, so it does not change that
                // timestamp; the sign is kept, so the pairing order chosen below stays the same.
                if (Math.abs(imiFrame.frameNum) > (100000)) {
					imiFrame.frameNum = imiFrame.frameNum>0?(36*1000):(-36*1000);
				}
				// Pair the depth and IR frames with queued color frames by timestamp
				ImiGroupFrames groupFramesTxIR = new ImiGroupFrames();
				ImiGroupFrames groupFramesTxDepth = new ImiGroupFrames();
				boolean isMatchedIR = false;
				boolean isMatchedDepth = false;
				// Each pass looks at the oldest queued color frame. With no queued color frame the
				// loop does not run, and neither the depth nor the IR frame is queued.
				while (colorFrameQueue.size() >0) {

					if (isMatchedIR && isMatchedDepth) {
						ImiLog.d("### match both break");
						return;
					}
					ImiFrame imiFrameColortemp = colorFrameQueue.peek();

					ImiLog.d("###colorsize-color-ir-depth-dif "+ colorFrameQueue.size()+" "+ imiFrameColortemp.getTimeStamp() / 1000 + " " + imiFrameIr.getTimeStamp()
								/ 1000 + " " + imiFrameDepth.getTimeStamp() / 1000 + " "
								+ imiFrameDepth.getFrameNum() / 1000 + " "
								+ (imiFrameIr.getTimeStamp() / 1000-imiFrameColortemp.getTimeStamp() / 1000) + " "
								+ (imiFrameDepth.getTimeStamp() / 1000-imiFrameColortemp.getTimeStamp()/ 1000 ));

					// irmath is IR time minus color time minus 20000, so IR pairs when it is 0 to
					// 40000 units after the color frame; e.g. IR 130000 and color 100000 give
					// 10000, a match.
					int irmath = (int) (imiFrameIr.getTimeStamp()
							- imiFrameColortemp.getTimeStamp() - 1000 * 20);
					// Depth pairs when its time is from 10000 before to 20000 after the color
					// frame; e.g. depth 95000 and color 100000 give -5000, a match.
					int colormath = (int) (imiFrameDepth.getTimeStamp()
							- imiFrameColortemp.getTimeStamp());
					// A positive frameNum pairs IR with the oldest color frame first, then depth;
					// zero or negative pairs depth first, then IR.
					if (imiFrame.frameNum > 0) {
						if (Math.abs(irmath) <= 1000 * 20 && !isMatchedIR) {
							ImiLog.d("### ir front matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " irFrame pts is "
									+ imiFrameIr.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxIR.depthIrFrame = imiFrameIr;
							groupFramesTxIR.frameType = ImiGroupFrameType.IR_COLOR;
							groupFramesTxIR.colorFrame = imiFrameColortemp;
							groupFramesQueueback.offer(groupFramesTxIR);
							// Depth takes the next color frame without a colormath check.
							imiFrameColortemp = colorFrameQueue.poll();
							if (imiFrameColortemp != null) {
								ImiLog.d("### depth front-second matched color pts is ["
										+ colorFrameQueue.size()
										+ "] "
										+ imiFrameColortemp.getTimeStamp()/ 1000
										+ " depthFrame pts is "
										+ imiFrameDepth.getTimeStamp() / 1000);
								groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
								groupFramesTxDepth.colorFrame = imiFrameColortemp;
								groupFramesTxDepth.depthIrFrame = imiFrameDepth;
								groupFramesQueueback.offer(groupFramesTxDepth);								
								return;
							} else {
								isMatchedIR = true;
								continue;
							}

						} else if (-irmath > 1000 * 20 && !isMatchedIR) {
							// The color frame is newer than the IR window, so this IR frame gets
							// no partner and is not queued; the color frame stays for depth.
							isMatchedIR = true;
						} else if (irmath >= 1000 * 20) {
							// The color frame is older than the IR window; it goes out alone so
							// the next one can be tried.
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;
						}
						if ((!isMatchedDepth)
								&& (colormath >= -1 * 1000 * 10 && colormath <= 1000 * 20)) {
							ImiLog.d("### depth second matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " depthFrame pts is "
									+ imiFrameDepth.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
							groupFramesTxDepth.colorFrame = imiFrameColortemp;
							groupFramesTxDepth.depthIrFrame = imiFrameDepth;
							groupFramesQueueback.offer(groupFramesTxDepth);
							return;							
						} else if (!isMatchedDepth && colormath < -1 * 1000 * 10) {
							// The color frame is newer than the depth window: depth is not queued
							// and the color frame stays for the next tick.
							return;							
						} else {
							if (!isMatchedDepth) {
								// The color frame is too old for depth; it goes out alone and the
								// next one is tried.
								imiFrameColortemp = colorFrameQueue.poll();
								ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
								groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
					        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
								groupFramesQueueback.offer(groupFramesTxONlyColor);
								continue;								
							} else if (colorFrameQueue.size() >= 5) {
								imiFrameColortemp = colorFrameQueue.poll();
								ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
								groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
					        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
								groupFramesQueueback.offer(groupFramesTxONlyColor);
								continue;								
							}

						}
					} else {
						if ((!isMatchedDepth)
								&& (colormath >= -1 * 1000 * 10 && colormath <= 1000 * 20)) {
							ImiLog.d("### depth front matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " ir pts is "
									+ imiFrameDepth.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxDepth.frameType = ImiGroupFrameType.DEPTH_COLOR;
							groupFramesTxDepth.colorFrame = imiFrameColortemp;
							groupFramesTxDepth.depthIrFrame = imiFrameDepth;
							groupFramesQueueback.offer(groupFramesTxDepth);
							// Depth is paired; IR is then tried against the next color frame.
							isMatchedDepth = true;
							continue;
						} else if (!isMatchedDepth && colormath < -1 * 1000 * 10) {
							// Depth gets no partner; IR is still tried against this same color
							// frame.
							isMatchedDepth = true;
						} else if (!isMatchedDepth && colormath > 1000 * 20) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							ImiLog.d("### Only single Color ="
									+ imiFrameColortemp.getTimeStamp() / 1000);
							continue;
						}

						if ((!isMatchedIR) && (Math.abs(irmath) <= 1000 * 20)) {
							ImiLog.d("### ir second matched color pts is ["
									+ colorFrameQueue.size() + "] "
									+ imiFrameColortemp.getTimeStamp() / 1000
									+ " ir pts is "
									+ imiFrameIr.getTimeStamp() / 1000);
							imiFrameColortemp = colorFrameQueue.poll();
							groupFramesTxIR.depthIrFrame = imiFrameIr;
							groupFramesTxIR.frameType = ImiGroupFrameType.IR_COLOR;
							groupFramesTxIR.colorFrame = imiFrameColortemp;
							groupFramesQueueback.offer(groupFramesTxIR);
							return;
						} else if ((!isMatchedIR) && (-irmath > 1000 * 20)) {
							// The color frame is newer than the IR window: stop and keep it for
							// the next tick.
							return;
						}
						if (!isMatchedIR) {
							// The color frame is too old for IR; it goes out alone.
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;
						} else if (colorFrameQueue.size() >= 5) {
							imiFrameColortemp = colorFrameQueue.poll();
							ImiGroupFrames groupFramesTxONlyColor =  new ImiGroupFrames();
							groupFramesTxONlyColor.colorFrame = imiFrameColortemp;
				        	groupFramesTxONlyColor.frameType = ImiGroupFrameType.COLOR;
							groupFramesQueueback.offer(groupFramesTxONlyColor);
							continue;							
						}

					}

				}
			}
		
		}
	}
	

}

package com.drarelio.api.iminect;
import android.content.Context;
import android.os.AsyncTask;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

public class ImiDevice
{
	//private class member
	private Context m_context = null;
	private ImiUsbPermissionHelper m_UsbHelper = null;
	private long m_deviceHandle = -1;
	private long m_cameraHandle = -1;
	private ImiDeviceAttribute m_DeviceAttribute = null;
	private boolean bSupportUVC = false;
	private boolean bSupportColorStream = true;
	
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	private boolean b_DeviceOpenning = false;
	private volatile  boolean b_DeviceClosing = false;
	private boolean b_EnableFramesSync = true;
	private boolean b_SyncFramesOn = false;
	private boolean b_SyncFramesExecuting = false;
	private int m_CameraAEMode = 0;
	private int tmp_CameraErrorCode = -1;
	private int tmp_DeviceErrorCode = -1;
	private DeviceStateListener m_deviceStateListener = null;
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
	private CountDownLatch m_openDeviceLatch = null;
	private CountDownLatch m_startStreamLatch = null;
	private CountDownLatch m_stopStreamLatch = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private Timer m_timer = null;
    private boolean bGroupFrame = false;
    private Queue<ImiFrame> colorFrameQueue = new LinkedList<ImiFrame>();
    private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<ImiDevice.ImiGroupFrames>();
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiDevice.ImiGroupFrames>();
    private final int MAX_STREAM_FLAGS;
    private long tmpDeviceTime = 0;
    private long tmpCameraTime = 0;
    
    public enum ImiStreamType
    {
    	COLOR(1),
    	DEPTH(2),
    	IR(4),
    	DEPTH_SKELETON(8),
    	USER_INDEX_SKELETON(16),
    	SKELETON(32),
    	DEPTH_IR(64),
    	FLOOD_IR(128);
    	
    	private final int mValue;
    	
    	public int toNative()
    	{
    		return mValue;
    	}
    	
    	/**
    	 * Accepts only a single type value. A combined mask such as 3 throws
    	 * NoSuchElementException.
    	 */
    	public static ImiStreamType fromNative(int value)
    	{
    		for(ImiStreamType type : values())
    		{
    			if(type.mValue == value)
    			{
    				return type;
    			}
    		}
    		
    		throw new NoSuchElementException();
    	}
    	
    	ImiStreamType(int mValue)
    	{
    		this.mValue = mValue;
    	}
    }
    
    /**
	 *
	 * Close device
	 * @return Return zero means success, otherwise means fail.
	 *
	 */
	public int close()
	{
		synchronized (this) 
		{
			if(b_DeviceClosing)
			{
				ImiLog.w("Device is closing !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			
			if(b_DeviceOpenning)
			{
				ImiLog.w("Device is openning !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			
			// The flag is set while holding the lock, so a second close sees it and returns. The
			// rest of the teardown runs outside the lock.
			b_DeviceClosing = true;

			// Nothing is open. A camera opened without UVC support does not count as open for this
			// check.
			if(!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))
			{
				if(m_UsbHelper != null)
				{
					m_UsbHelper.close();
					m_UsbHelper.destroy();
					m_UsbHelper = null;
				}
				
				b_DeviceClosing = false;
				return ImiErrorCode.IMI_NOT_OPEN.toNative();
			}
		}
		
		
		m_deviceStateListener = null;
		long tmp = System.currentTimeMillis();
		// All streams are stopped before the camera and device handles are closed below.
		stopStream(MAX_STREAM_FLAGS);
		ImiLog.d("stopStream all use " + (System.currentTimeMillis() - tmp));
		if(b_CameraOpened)
		{
			tmpCameraTime = System.currentTimeMillis();
			int ret = NativeMethods.nativeCloseCamera(m_cameraHandle);

			if (ret == 0) 
			{
                ImiLog.d("Camera Closed use " + (System.currentTimeMillis() - tmpCameraTime));
			} 
			else
			{
                ImiLog.e("Camera Close failed ret = " + ret);
			}
		}
		
		if(b_DeviceOpened)
		{
            tmpDeviceTime = System.currentTimeMillis();
            int ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseDevice(m_deviceHandle));

            if (ret == ImiErrorCode.IMI_OK.toNative()) 
            {
				ImiLog.d("Device Closed use " + (System.currentTimeMillis() - tmpDeviceTime));
			} 
            else 
            {
                ImiLog.e("Device Close failed ret = " + ret);
			}
		}
		
		m_context = null;

		if(m_UsbHelper != null)
		{
			if(!b_DeviceOpenning)
			{
				m_UsbHelper.close();
			}
			
			m_UsbHelper.destroy();
			m_UsbHelper = null;
		}
		
		m_CurDeviceWrapper = null;
		
		bSupportColorStream = true;
		b_EnableFramesSync = true;
		b_SyncFramesOn = false;
		b_SyncFramesExecuting = false;
		m_CameraAEMode = 0;
		tmp_CameraErrorCode = -1;
		tmp_DeviceErrorCode = -1;
		
		m_DeviceAttribute = null;
		m_deviceHandle = -1;
		b_DeviceOpened = false;
		m_cameraHandle = -1;
		b_CameraOpened = false;
		bSupportUVC = false;
		
		// m_Streams must be populated by now, because a null map throws here.
		for(ImiStream stream:m_Streams.values()){
			stream.reset();
		}
		m_openDeviceLatch = null;
		m_startStreamLatch = null;
		m_stopStreamLatch = null;
		
		b_DeviceClosing = false;
		// Stops the group timer if it is running.
		setEnableGroup(false);
		ImiLog.d("close end");
		
		return 0;
	}
	
	private void startDeviceStreamInTask(ImiDevice device, final int streamFlags)
	{
		// Runs on the shared thread pool, so device and camera tasks can run at once. Each task
		// counts m_startStreamLatch down once, so the latch must exist and its count must match
		// the number of tasks launched.
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask startDeviceStream");
				// 10 is Thread.MAX_PRIORITY.
				Thread.currentThread().setPriority(10);
				int ret = -1;
				
				try
				{
					// only one depth-like stream is opened
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
					}
					else if(isFlagOn(streamFlags, ImiStreamType.SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.SKELETON).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.IR))
					{
						ret = m_Streams.get(ImiStreamType.IR).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
					{
						ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
					}
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException start Device stream");
				}
				
				tmp_DeviceErrorCode = ret;
				// The result is stored before countDown, so a thread that returns from await on
				// this latch sees it. Only IllegalStateException is caught; any other exception
				// skips this countDown.
				m_startStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	private void startCameraStreamInTask(ImiDevice device)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				Thread.currentThread().setPriority(10);
				ImiLog.d("ImiLoaderTask startColorStream");
				int ret;
				
				try
				{
					ret = m_Streams.get(ImiStreamType.COLOR).open();
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException start Camera stream");
					ret = -1;
				}
				
				tmp_CameraErrorCode = ret;
				m_startStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	private void stopDeviceStreamInTask(ImiDevice device, final int streamFlags)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask stopDepthStream");
				Thread.currentThread().setPriority(10);
				int ret = -1;
				
				try
				{
					// Unlike the start task, every requested stream is closed, with no single
					// depth-like choice.
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.SKELETON))
					{
						ret = m_Streams.get(ImiStreamType.SKELETON).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.IR))
					{
						ret = m_Streams.get(ImiStreamType.IR).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
					{
						ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
					}
					
					if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
					{
						ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
					}
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException stop Device stream");
				}
				
				// Counted down even when a stream fails to close, so the waiter is always released
				// by this task.
				m_stopStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	private void stopCameraStreamInTask(ImiDevice device)
	{
		new ImiLoaderTask()
		{
			@Override
			protected int doTask() throws IOException
			{
				ImiLog.d("ImiLoaderTask stopColorStream");
				Thread.currentThread().setPriority(10);
				int ret;
				
				try
				{
					ret = m_Streams.get(ImiStreamType.COLOR).close();
				}
				catch(IllegalStateException e)
				{
					ImiLog.e("IllegalStateException stop Camera stream");
					ret = -1;
				}
				
				m_stopStreamLatch.countDown();
				return ret;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	private ImiCameraFrameMode FrameModeToCameraFrameMode(ImiFrameMode mode)
	{
		// Formats without a case fall back to RGB888.
		ImiCameraPixelFormat format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
		
		switch(mode.getFormat())
		{
			case IMI_PIXEL_FORMAT_IMAGE_YUV422:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUYV;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_RGB24:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_YUV420SP:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUV420SP;
				break;
			case IMI_PIXEL_FORMAT_IMAGE_MJPEG:
				format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_MJPEG;
				break;
			default:
				break;
		}
		
		return new ImiCameraFrameMode(format, mode.getResolutionX(), mode.getResolutionY(), mode.getFramerate());
	}
	
	private ImiFrameMode CameraFrameModeToFrameMode(ImiCameraFrameMode mode)
	{
		// Camera formats without a case fall back to RGB24, the counterpart of the RGB888 default
		// above.
		ImiPixelFormat format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
		
		switch(mode.getPixelFormat())
		{
			case IMI_CAMERA_PIXEL_FORMAT_YUYV:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV422;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_RGB888:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_YUV420SP:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV420SP;
				break;
			case IMI_CAMERA_PIXEL_FORMAT_MJPEG:
				format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_MJPEG;
				break;
			default:
				break;
		}
		
		return new ImiFrameMode(format, mode.getWidth(), mode.getHeight(), mode.getFps());
	}
	
	private boolean isFlagOn(int flags, ImiStreamType type)
	{
		// Testing for > 0 is enough because every type value is a single positive bit no larger
		// than 128.
		return (flags & type.toNative()) > 0;
	}
	
	private boolean isFlagOff(int flags, ImiStreamType type)
	{
		return (flags & type.toNative()) == 0;
	}
	
	// true when every stream requested in flags is opened
	private boolean isStreamOn(int flags)
	{
		return (isFlagOff(flags, ImiStreamType.DEPTH)
				|| isFlagOn(flags, ImiStreamType.DEPTH) && m_Streams.get(ImiStreamType.DEPTH).isOpened())
			&& (isFlagOff(flags, ImiStreamType.COLOR)
				|| isFlagOn(flags, ImiStreamType.COLOR) && m_Streams.get(ImiStreamType.COLOR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.IR)
				|| isFlagOn(flags, ImiStreamType.IR) && m_Streams.get(ImiStreamType.IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_SKELETON)
				|| isFlagOn(flags, ImiStreamType.DEPTH_SKELETON) && m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.USER_INDEX_SKELETON)
				|| isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON) && m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.SKELETON)
				|| isFlagOn(flags, ImiStreamType.SKELETON) && m_Streams.get(ImiStreamType.SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_IR)
				|| isFlagOn(flags, ImiStreamType.DEPTH_IR) && m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.FLOOD_IR)
				|| isFlagOn(flags, ImiStreamType.FLOOD_IR) && m_Streams.get(ImiStreamType.FLOOD_IR).isOpened());
	}
	
	// true when every stream requested in flags is closed
	private boolean isStreamOff(int flags)
	{
		return (isFlagOff(flags, ImiStreamType.DEPTH)
				|| isFlagOn(flags, ImiStreamType.DEPTH) && !m_Streams.get(ImiStreamType.DEPTH).isOpened())
			&& (isFlagOff(flags, ImiStreamType.COLOR)
				|| isFlagOn(flags, ImiStreamType.COLOR) && !m_Streams.get(ImiStreamType.COLOR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.IR)
				|| isFlagOn(flags, ImiStreamType.IR) && !m_Streams.get(ImiStreamType.IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_SKELETON)
				|| isFlagOn(flags, ImiStreamType.DEPTH_SKELETON) && !m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.USER_INDEX_SKELETON)
				|| isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON) && !m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.SKELETON)
				|| isFlagOn(flags, ImiStreamType.SKELETON) && !m_Streams.get(ImiStreamType.SKELETON).isOpened())
			&& (isFlagOff(flags, ImiStreamType.DEPTH_IR)
				|| isFlagOn(flags, ImiStreamType.DEPTH_IR) && !m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
			&& (isFlagOff(flags, ImiStreamType.FLOOD_IR)
				|| isFlagOn(flags, ImiStreamType.FLOOD_IR) && !m_Streams.get(ImiStreamType.FLOOD_IR).isOpened());
	}
	
	// more than one depth-like stream requested at once is invalid
	private boolean isStreamFlagsInvalid(int flags)
	{
		int count = isFlagOn(flags, ImiStreamType.DEPTH) ? 1 : 0;
		
		if(isFlagOn(flags, ImiStreamType.DEPTH_SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.USER_INDEX_SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.SKELETON))
		{
			count++;
		}
		
		if(isFlagOn(flags, ImiStreamType.DEPTH_IR))
		{
			count++;
		}
		
		// DEPTH_IR and FLOOD_IR count as depth-like here, but IR does not. DEPTH|IR = 6 is valid,
		// while DEPTH|DEPTH_IR = 66 is invalid.
		return (isFlagOn(flags, ImiStreamType.FLOOD_IR) ? count + 1 : count) > 1;
	}
	
	public int setFramesSync(boolean b_EnableFramesSync)
	{
		// Always returns 0.
		this.b_EnableFramesSync = b_EnableFramesSync;
		return 0;
	}
	
	public boolean isFramesSyncEnable()
	{
		return b_EnableFramesSync;
	}
	
	public void setEnableGroup(boolean enable)
	{
		// A cancelled Timer cannot be rescheduled, so each enable creates a new one. It fires
		// immediately and then every 15 ms. Repeating the current state does nothing.
		if(enable && !bGroupFrame)
		{
			m_timer = new Timer();
			m_timer.schedule(new GetFramesTask(), 0L, 15L);
			bGroupFrame = true;
		}
		else if(!enable && bGroupFrame)
		{
			m_timer.cancel();
			bGroupFrame = false;
		}
	}
	
	private void clearGroupBuffers()
	{
		colorFrameQueue.clear();
		groupFramesQueueback.clear();
		groupFramesQueueFront.clear();
	}
	
	public boolean isGroupFramesEnable()
	{
		return bGroupFrame;
	}
	
	public int hotStartOrStopStream(int streamFlags, boolean start)
	{
		ImiErrorCode.IMI_INVALID_OPERATION.toNative();
		int mode;
		
		if(isFlagOn(streamFlags, ImiStreamType.IR) && m_Streams.get(ImiStreamType.IR).isOpened())
		{
			mode = 3;
		}
		else
		{
			mode = 0;
		}
		
		// Later checks override earlier ones, so mode follows the last opened stream in the order
		// IR, DEPTH, DEPTH_IR, FLOOD_IR. For example, IR|DEPTH with both opened gives mode 1.
		if(isFlagOn(streamFlags, ImiStreamType.DEPTH) && m_Streams.get(ImiStreamType.DEPTH).isOpened())
		{
			mode = 1;
		}
		
		boolean depthIrOn = isFlagOn(streamFlags, ImiStreamType.DEPTH_IR);
		int stopCode = 4;
		
		if(depthIrOn && m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())
		{
			mode = 4;
		}
		
		if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR) && m_Streams.get(ImiStreamType.FLOOD_IR).isOpened())
		{
			mode = 5;
		}
		
		// If none of the requested streams is opened, mode stays 0 and nothing is sent.
		if(mode > 0)
		{
			// raw command packet sent through the generic property interface
			ByteBuffer buffer = ByteBuffer.allocateDirect(10);
			buffer.order(ByteOrder.nativeOrder());
			buffer.put((byte) 1);
			buffer.put((byte) 0);
			buffer.put((byte) 50);
			buffer.put((byte) 2);
			buffer.put((byte) 0);
			buffer.put((byte) 4);
			buffer.put((byte) mode);
			buffer.put((byte) (start ? 5 : stopCode));
			buffer.put((byte) -1);
			buffer.put((byte) -1);
			setProperty(4095, buffer);
			
			// Colour is toggled only after the packet is sent. A request for COLOR alone never
			// reaches the camera.
			if(isFlagOn(streamFlags, ImiStreamType.COLOR) && m_Streams.get(ImiStreamType.COLOR).isOpened())
			{
				return NativeMethods.nativeStartOrStopCameraStream(m_cameraHandle, start);
			}
			
			return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
		}
		
		return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
	}
}

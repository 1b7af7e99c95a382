/*
 * Builds the home page in init: the registration entry, the stored-record count, an event-bus
 * subscription and the camera preview. Bus events posted elsewhere refresh the entry and the count
 * on the main thread. For the preview, the device's open callback starts a reader thread. The
 * reader turns frames into bitmaps and posts them to the image view. On onDestroyView the shared
 * volatile flag is cleared, and a separate thread waits for the reader before it closes the device
 * and the SDK.
 */
package com.torbenex.attendance.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarelio.api.iminect.ImiDevice;
import com.drarelio.api.iminect.ImiNect;
import com.torbenex.attendance.R;
import com.torbenex.attendance.data.EngConfigManager;
import com.torbenex.attendance.event.MessageEvent;
import com.torbenex.lib_common.base.BasePresenter;
import com.torbenex.lib_common.base.BaseViewImpl;
import com.torbenex.lib_common.base.MVPBaseLazyFragment;
import com.torbenex.lib_common.db.DaoManager;
import com.torbenex.lib_common.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.nio.ByteBuffer;

/**
 * 页面描述：首页。Registration entry while the device is unregistered, the count of stored
 * (offline) attendance records, and the depth camera's colour preview.
 */
public class HomeFragment extends MVPBaseLazyFragment {

    private TextView tvRegister;

    private TextView tvOfflineNum;

    private ImageView ivPreview;

    private ImiDevice imiDevice;

    /**
     * Shared by the main thread and the frame reader: it is set before open so the reader's loop
     * runs, and stopPreview clears it to end that loop.
     */
    private volatile boolean previewing;

    /**
     * Written in the open callback and read by the closing thread, hence volatile; it stays null
     * if the device never opened, and then the join is skipped.
     */
    private volatile Thread frameReader;

    @Override
    public void init(View view) {
        tvRegister = view.findViewById(R.id.tvRegister);
        tvOfflineNum = view.findViewById(R.id.tvOfflineNum);
        ivPreview = view.findViewById(R.id.ivPreview);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.actionStart(mContext);
            }
        });
        // Registered here and unregistered in onDestroyView; the two calls must stay paired.
        EventBus.getDefault().register(this);
        updateRegisterEntry();
        updateOffLineAttendanceNum();
        startPreview();
    }

    /**
     * Each subscriber is picked by its event type. All three run on the main thread, so they may
     * touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent.RegisterSucceedEvent event) {
        updateRegisterEntry();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent.UnRegisterSucceedEvent event) {
        updateRegisterEntry();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent.UpdateOffLineAttendanceNum event) {
        updateOffLineAttendanceNum();
    }

    /**
     * The entry shows only while no registration config is stored.
     */
    private void updateRegisterEntry() {
        tvRegister.setVisibility(EngConfigManager.getInstance().getEngConfig() == null ? View.VISIBLE : View.GONE);
    }

    private void updateOffLineAttendanceNum() {
        // Queries the database on the calling thread each time, so the text always matches the
        // current row count.
        tvOfflineNum.setText("离线考勤记录：" + DaoManager.getFaceResultInfoEntityListCount());
    }

    /**
     * Opens the depth camera with its colour stream; frames are read on a thread of our own. Without
     * a device the open fails and the page keeps its plain background.
     */
    private void startPreview() {
        ImiNect.initialize();
        imiDevice = ImiDevice.getInstance();
        // Raised before open so the reader thread enters its loop as soon as it starts.
        previewing = true;
        imiDevice.open(mContext.getApplicationContext(), ImiDevice.ImiStreamType.COLOR.toNative(), new ImiDevice.OpenDeviceListener() {
            @Override
            public void onOpenDeviceSuccess() {
                frameReader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readColorFrames();
                    }
                });
                frameReader.start();
            }

            @Override
            public void onOpenDeviceFailed(String message) {
                LogUtils.e("打开相机失败：" + message);
            }
        });
    }

    private void readColorFrames() {
        while (previewing) {
            // Waits with a timeout of 100; a null frame just loops again, so the flag is still
            // rechecked while no frames arrive.
            ImiDevice.ImiFrame frame = imiDevice.readNextFrame(ImiDevice.ImiStreamType.COLOR, 100);
            if (frame == null) {
                continue;
            }
            // RGB24: three bytes per pixel, row by row; the buffer is reused by the next read.
            int width = frame.getWidth();
            int height = frame.getHeight();
            ByteBuffer data = frame.getData();
            // One ARGB int per pixel: a 640×480 frame gives 307200 ints, built from 921600 bytes.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // Packs opaque alpha with the three bytes as red, green and blue, so the bytes
                // 0x10, 0x20, 0x30 give 0xFF102030; the & 0xFF stops a byte such as 0x80 from
                // sign-extending into the upper bits, and get(index) leaves the buffer position
                // unchanged.
                pixels[i] = 0xFF000000 | (data.get(3 * i) & 0xFF) << 16 | (data.get(3 * i + 1) & 0xFF) << 8 | (data.get(3 * i + 2) & 0xFF);
            }
            // A fresh bitmap for every frame, built from the pixel array, so the posted update
            // never shares the frame buffer that the next read reuses.
            final Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            // Views may only be changed on the main thread, so the bitmap goes through the view's
            // message queue.
            ivPreview.post(new Runnable() {
                @Override
                public void run() {
                    ivPreview.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Ends the frame loop, then closes the device and the SDK off the main thread.
     */
    private void stopPreview() {
        // The reader sees this on its next pass, after at most one more read and conversion.
        previewing = false;
        final ImiDevice device = imiDevice;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (frameReader != null) {
                        // The join keeps any readNextFrame call from running while the device
                        // closes; running it on its own thread keeps the main thread from blocking
                        // for that time.
                        frameReader.join();
                    }
                } catch (InterruptedException ignored) {
                }
                // Shut down in reverse order of opening: the device, then its singleton, then the
                // SDK that startPreview initialised.
                device.close();
                ImiDevice.destroy();
                ImiNect.destroy();
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        stopPreview();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    @Override
    public BaseViewImpl createView() {
        return null;
    }
}
